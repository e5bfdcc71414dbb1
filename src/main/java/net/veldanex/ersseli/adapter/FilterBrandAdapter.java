/*
 * Lists Brand names in row_simple_name rows, one per element, with each name written into the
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
import net.veldanex.ersseli.model.Brand;

/**
 * Shares its row layout and view lookup with DairaAdapter and FilterFamilyAdapter; only the item
 * type differs.
 */
public class FilterBrandAdapter extends RecyclerView.Adapter<FilterBrandAdapter.MyViewHolder> {

    private List<Brand> brands;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
        }
    }


    public FilterBrandAdapter(Context mContext, List<Brand> brands) {
        this.mContext = mContext;
        this.brands = brands;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_simple_name, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Brand brand = brands.get(position);
        holder.name.setText(brand.getName());
    }

    @Override
    public int getItemCount() {
        return brands.size();
    }
}
