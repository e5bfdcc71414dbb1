/*
 * Lists Family names in plain row_simple_name rows, one per element, writing each name into the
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
import net.veldanex.ersseli.model.Family;

/**
 * Uses the same Family type as FamilyAdapter, but shows it in the simple row layout rather than
 * the card.
 */
public class FilterFamilyAdapter extends RecyclerView.Adapter<FilterFamilyAdapter.MyViewHolder> {

    private List<Family> families;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
        }
    }


    public FilterFamilyAdapter(Context mContext, List<Family> families) {
        this.mContext = mContext;
        this.families = families;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_simple_name, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Family family = families.get(position);
        holder.name.setText(family.getName());
    }

    @Override
    public int getItemCount() {
        return families.size();
    }
}
