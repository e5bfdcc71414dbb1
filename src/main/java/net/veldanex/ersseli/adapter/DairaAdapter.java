/*
 * Lists Daira names, one row_simple_name row per element, by putting each Daira's name into the
 * row's single text view.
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
import net.veldanex.ersseli.model.Daira;

/**
 * Row order and count follow the list passed to the constructor. The adapter holds that list by
 * reference, so outside changes to it appear only after a notify call.
 */
public class DairaAdapter extends RecyclerView.Adapter<DairaAdapter.MyViewHolder> {

    private List<Daira> dairaList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
        }
    }


    public DairaAdapter(Context mContext, List<Daira> dairaList) {
        this.mContext = mContext;
        this.dairaList = dairaList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_simple_name, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Daira daira = dairaList.get(position);
        holder.name.setText(daira.getName());
    }

    @Override
    public int getItemCount() {
        return dairaList.size();
    }
}
