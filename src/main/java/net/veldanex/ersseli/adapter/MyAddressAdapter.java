/*
 * Lists saved addresses in row_address rows, showing the address text joined with the town's full
 * name and the coordinates to five decimals. The toOrder flag decides whether the choose-address
 * view stays in each row.
 */
package net.veldanex.ersseli.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Address;

public class MyAddressAdapter extends RecyclerView.Adapter<MyAddressAdapter.MyViewHolder> {

    private List<Address> adressList;
    /**
     * Fixed for the adapter's lifetime, so all rows either keep the choose-address view or hide it
     * together.
     */
    private boolean toOrder;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView marker;
        public TextView address, longitude, latitude, chooseAddress;

        public MyViewHolder(View view) {
            super(view);
            marker = view.findViewById(R.id.marker);
            address = view.findViewById(R.id.address);
            longitude = view.findViewById(R.id.longitude);
            latitude = view.findViewById(R.id.latitude);
            chooseAddress = view.findViewById(R.id.choose_address);
        }
    }


    public MyAddressAdapter(List<Address> adressList, boolean toOrder) {
        this.adressList = adressList;
        this.toOrder = toOrder;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_address, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        Address address = adressList.get(position);
        holder.address.setText(address.getAddress() + ", " + address.getTown().getFullName());

        // String.format rounds to five decimals using the default locale, so 3.123456 shows as
        // "3.12346" and the decimal separator follows the device language.
        holder.longitude.setText(String.format("%.5f", address.getLongitude()));
        holder.latitude.setText(String.format("%.5f", address.getLatitude()));
        // When toOrder is true, the view keeps the visibility given in row_address.
        if (!toOrder)
            holder.chooseAddress.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return adressList.size();
    }
}
