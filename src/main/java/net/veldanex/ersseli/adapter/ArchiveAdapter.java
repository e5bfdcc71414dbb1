/*
 * Binds a list of ArchiveProduct entries into rows of the row_archive layout, with one row per
 * list element. onCreateViewHolder inflates a row, and MyViewHolder looks up its six text views
 * once. onBindViewHolder then fills them from the product at that position. It reads the name and
 * unit from the nested Product and the money figures from the ArchiveProduct itself.
 */
package net.veldanex.ersseli.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.ArchiveProduct;

public class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.MyViewHolder> {

    private List<ArchiveProduct> productList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name, count, price, minAmount, unit, extra;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.archive_row_name);
            price = view.findViewById(R.id.archive_row_price);
            count = view.findViewById(R.id.archive_row_count);
            unit = view.findViewById(R.id.archive_row_unit);
            minAmount = view.findViewById(R.id.archive_row_min_amount);
            extra = view.findViewById(R.id.archive_row_extra);
        }
    }


    public ArchiveAdapter(List<ArchiveProduct> productList, Context mContext) {
        this.productList = productList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_archive, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ArchiveProduct product = productList.get(position);
        holder.name.setText(product.getProduct().getName());
        // Multiplies the price by the reciprocal of the step, so a price of 200 with a step of 4
        // shows "50.0"; the 1.0 literal makes this floating-point division.
        holder.price.setText(String.valueOf(product.getPrice() * (1.0 / product.getStep())));
        holder.unit.setText(product.getProduct().getUnit());
        holder.minAmount.setText("1 ");
        // The line total is amount times price, followed by a space and the currency string.
        holder.count.setText(String.valueOf(product.getAmount() * product.getPrice()) + " " + mContext.getString(R.string.currency));
        // A nonzero extra shows the extra view with the extra scaled by price over step. A zero
        // extra hides the view with GONE, which also resets a recycled row that showed an extra
        // before.
        if (product.getExtra() != 0) {
            holder.extra.setVisibility(View.VISIBLE);
            // Only positive values get an explicit plus sign, since a negative number already
            // carries its minus sign.
            if (product.getExtra() > 0)
                holder.extra.setText("+" + (String.valueOf(product.getExtra() * product.getPrice() / product.getStep()) + mContext.getString(R.string.currency)));
            else
                holder.extra.setText(String.valueOf(product.getExtra() * product.getPrice() / product.getStep()) + mContext.getString(R.string.currency));
        } else {
            holder.extra.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return productList.size();
    }
}
