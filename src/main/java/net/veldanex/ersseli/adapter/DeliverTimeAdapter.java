/*
 * Lists the time intervals of one delivery date, one row_deliver_time row each, and strikes
 * through the text of intervals marked reserved. DeliverDateAdapter creates one of these for each
 * date row and handles the taps itself.
 */
package net.veldanex.ersseli.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Interval;

public class DeliverTimeAdapter extends RecyclerView.Adapter<DeliverTimeAdapter.MyViewHolder> {

    private List<Interval> intervals;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView interval;

        public MyViewHolder(View view) {
            super(view);
            interval = view.findViewById(R.id.interval);
        }
    }


    public DeliverTimeAdapter(List<Interval> intervals, Context mContext) {
        this.intervals = intervals;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_deliver_time, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Interval interval = intervals.get(position);
        // A fresh SpannableString on each bind means a recycled row never keeps the strikethrough
        // of the interval it showed before.
        SpannableString spannableString = new SpannableString(interval.getTime());
        // Only a reserved value of 1 is struck through; a reserved interval "10:00-12:00", for
        // example, is drawn with a line through all of its characters.
        if (interval.getReserved() == 1) {
            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
        }
        holder.interval.setText(spannableString);
    }

    @Override
    public int getItemCount() {
        return intervals.size();
    }
}
