/*
 * Binds a list of towns to rows that show only each town's name.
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
import net.veldanex.ersseli.model.Town;

public class TownAdapter extends RecyclerView.Adapter<TownAdapter.MyViewHolder> {

    private Context mContext;
    private List<Town> townList;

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
    public TownAdapter(Context mContext, List<Town> rTownList) {
        this.mContext = mContext;
        this.townList = rTownList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the shared row_simple_name layout; attachToRoot is false because RecyclerView adds
        // rows itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_simple_name, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // RecyclerView passes a position from 0 to getItemCount() minus 1.
        Town mTown = townList.get(position);

        holder.name.setText(mTown.getName());

    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size.
        return townList.size();
    }

}
