/*
 * Shows transactions as dated rows with a deposit or payment marker and a signed amount, and
 * left-aligns the amount when the selected locale is Arabic.
 */
package net.veldanex.ersseli.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Transaction;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.MyViewHolder> {

    private Context mContext;
    private List<Transaction> transactions;
    /**
     * Read on every bind to get the selected locale.
     */
    private PrefManager prefManager;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView date, currency, amount;
        public View deposit, payment;

        public MyViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.date);
            currency = view.findViewById(R.id.currency);
            amount = view.findViewById(R.id.amount);
            deposit = view.findViewById(R.id.deposit);
            payment = view.findViewById(R.id.payment);
        }
    }

    public TransactionAdapter(List<Transaction> rTransactions, Context context) {
        this.mContext = context;
        prefManager = new PrefManager(mContext);
        this.transactions = rTransactions;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_transaction, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Transaction mTransaction = transactions.get(position);
        holder.date.setText(mTransaction.getDate());

        // Only "ar" sets LEFT gravity, and other locales keep the layout's own gravity. The locale
        // is the same for every row, so recycled rows stay consistent.
        if (prefManager.getSelectedLocale().equals("ar")) {
            holder.amount.setGravity(Gravity.LEFT);
        }

        // Only the string "1" counts as a deposit, and any other value shows as a payment.
        if (mTransaction.getIsDeposit().equals("1")) {
            holder.deposit.setVisibility(View.VISIBLE);
            holder.payment.setVisibility(View.GONE);
            // Deposits get a "+" in front of the stored amount.
            holder.amount.setText("+" + String.valueOf(mTransaction.getAmount()));
        } else {
            holder.deposit.setVisibility(View.GONE);
            holder.payment.setVisibility(View.VISIBLE);
            // Payments are negated in double arithmetic, e.g. a stored 25 shows "-25.0".
            holder.amount.setText(String.valueOf(mTransaction.getAmount() * (-1.0)));
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

}
