/*
 * Builds the delivery-slot picker. Each outer row shows one DeliverDate and holds a nested
 * RecyclerView that lists that date's intervals through a DeliverTimeAdapter. Tapping a free
 * interval starts PaymentMethodActivity for a result on the given activity, forwarding the
 * caller's extras together with the chosen date and time. Tapping a reserved interval only shows a
 * toast. The express flag changes only the label of the first date.
 */
package net.veldanex.ersseli.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.activity.PaymentMethodActivity;
import net.veldanex.ersseli.helper.RecyclerItemClickListener;
import net.veldanex.ersseli.model.DeliverDate;
import net.veldanex.ersseli.model.Interval;

public class DeliverDateAdapter extends RecyclerView.Adapter<DeliverDateAdapter.MyViewHolder> {

    private List<DeliverDate> deliverDates;
    private Context mContext;
    /**
     * Extras from the caller, copied into every payment intent this adapter starts.
     */
    private Bundle extras;
    private Activity activity;
    private boolean express;
    /**
     * Request code passed to startActivityForResult; the hosting activity receives it back in
     * onActivityResult.
     */
    private static final int ORDER_REQUEST_CODE = 1;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public RecyclerView recyclerView;
        /**
         * The touch listener currently attached to this row's inner list, kept so that the next
         * bind can remove it before adding its own.
         */
        public RecyclerItemClickListener slotListener;

        public MyViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.deliver_date);
            recyclerView = view.findViewById(R.id.recycler_view);
        }
    }


    public DeliverDateAdapter(List<DeliverDate> deliverDates, Context mContext, Bundle extras, Activity activity, boolean express) {
        this.deliverDates = deliverDates;
        this.mContext = mContext;
        this.extras = extras;
        this.activity = activity;
        this.express = express;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_deliver_date, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final DeliverDate deliverDate = deliverDates.get(position);

        // Only the first date gets a suffix: "today" when express is true, otherwise "tomorrow".
        // Later dates show the bare date.
        if (position == 0) {
            if (express) {
                holder.date.setText(deliverDate.getDate() + " " + mContext.getString(R.string.today));
            } else {
                holder.date.setText(deliverDate.getDate() + " " + mContext.getString(R.string.tomorrow));
            }
        } else {
            holder.date.setText(deliverDate.getDate());
        }

        // A new inner adapter and layout manager are created on every bind, so a recycled row
        // always lists the intervals of the date it now shows.
        DeliverTimeAdapter deliverTimeAdapter = new DeliverTimeAdapter(deliverDate.getIntervals(), mContext);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        holder.recyclerView.setLayoutManager(mLayoutManager);
        holder.recyclerView.setAdapter(deliverTimeAdapter);
        // The position passed here is the index within this date's intervals, not the outer date
        // position. The listener of the date this row showed before is dropped.
        holder.recyclerView.removeOnItemTouchListener(holder.slotListener);
        holder.recyclerView.addOnItemTouchListener(holder.slotListener = new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent e) {
                // A reserved value of exactly 1 blocks the slot, which matches the strikethrough
                // rule in DeliverTimeAdapter; any other value lets the tap through.
                if (deliverDate.getIntervals().get(position).getReserved() == 1)
                    Toast.makeText(mContext, mContext.getString(R.string.sry_time_full), Toast.LENGTH_SHORT).show();
                else {
                    // deliverDate is captured separately for each bind, so the intent always
                    // carries the date and time of the row that was tapped.
                    activity.startActivityForResult(new Intent(mContext, PaymentMethodActivity.class)
                            .putExtras(extras)
                            .putExtra("deliver_date", deliverDate.getDate())
                            .putExtra("deliver_time", deliverDate.getIntervals().get(position).getTime()), ORDER_REQUEST_CODE);
                }

            }
        }));
        deliverTimeAdapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return deliverDates.size();
    }
}
