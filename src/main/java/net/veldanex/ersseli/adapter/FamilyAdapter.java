/*
 * Shows Family entries as card_family cards, each displaying the family's name in its family_name
 * text view.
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
 * FilterFamilyAdapter shows the same Family type in plain row_simple_name rows, whereas this
 * adapter inflates the card layout.
 */
public class FamilyAdapter extends RecyclerView.Adapter<FamilyAdapter.MyViewHolder> {

    private List<Family> familyList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.family_name);
        }
    }


    public FamilyAdapter(Context mContext, List<Family> familyList) {
        this.mContext = mContext;
        this.familyList = familyList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_family, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Family family = familyList.get(position);
        holder.name.setText(family.getName());
    }

    @Override
    public int getItemCount() {
        return familyList.size();
    }
}
