/*
 * Binds a list of wilayas to rows that show only each one's name.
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
import net.veldanex.ersseli.model.Wilaya;

public class WilayaAdapter extends RecyclerView.Adapter<WilayaAdapter.MyViewHolder> {

    private Context mContext;
    private List<Wilaya> wilayaList;

    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
        }
    }


    /**
     * Keeps the caller's list itself rather than a copy, so rows show later edits once the adapter
     * is notified.
     */
    public WilayaAdapter(Context mContext, List<Wilaya> rWilayaList) {
        this.mContext = mContext;
        this.wilayaList = rWilayaList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Shares row_simple_name with TownAdapter; attachToRoot is false because RecyclerView
        // attaches each row.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_simple_name, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The position always lies between 0 and getItemCount() minus 1.
        Wilaya mWilaya = wilayaList.get(position);

        holder.name.setText(mWilaya.getName());

    }

    @Override
    public int getItemCount() {
        // The number of rows equals the list's current size.
        return wilayaList.size();
    }

}
