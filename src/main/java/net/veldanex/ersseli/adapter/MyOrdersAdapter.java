/*
 * Shows the user's orders in row_my_orders rows, each with an id label, a total, a delivery date,
 * a state name and one state marker. The state arrives as a string, and onBindViewHolder parses it
 * to an integer twice. The first parse picks the name from the order_state string array, and the
 * second chooses which of the five marker views is visible. A PrefManager is built from the
 * context in the constructor.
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
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Order;

public class MyOrdersAdapter extends RecyclerView.Adapter<MyOrdersAdapter.MyViewHolder> {

    private List<Order> orderList;
    private Context mContext;
    private PrefManager prefManager;
    private String url;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView orderId, total, date, state;
        /**
         * Five marker views, one for each state value from 0 to 4; after binding one of those
         * states exactly one of them is visible.
         */
        private View pendding, confirmed, readyToDeliver, canceled, delivered;

        public MyViewHolder(View view) {
            super(view);

            orderId = view.findViewById(R.id.order_address);
            total = view.findViewById(R.id.order_total);
            date = view.findViewById(R.id.date_picker);
            state = view.findViewById(R.id.order_state);

            pendding = view.findViewById(R.id.pendding);
            confirmed = view.findViewById(R.id.confirmed);
            readyToDeliver = view.findViewById(R.id.ready_to_deliver);
            canceled = view.findViewById(R.id.canceled);
            delivered = view.findViewById(R.id.delivered);
        }
    }


    public MyOrdersAdapter(List<Order> orderList, Context mContext) {
        this.orderList = orderList;
        this.mContext = mContext;
        prefManager = new PrefManager(mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_my_orders, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Order order = orderList.get(position);

        // The id is shown with a leading "#", so an id of 17 reads "#17".
        holder.orderId.setText(String.valueOf("#" + order.getId()));
        // The displayed total is the value of getTotal() + getExtra() + getDprice(), converted
        // with String.valueOf.
        holder.total.setText(String.valueOf(order.getTotal() + order.getExtra() + order.getDprice()));
        holder.date.setText(order.getDeleverdate());
        // The parsed state is used directly as an index into order_state, so a state of 2 shows
        // the third name. A non-numeric state makes Integer.parseInt throw NumberFormatException.
        holder.state.setText(mContext.getResources().getStringArray(R.array.order_state)[Integer.parseInt(order.getState())]);


        // Each case sets all five markers, making one visible and the rest GONE, so a recycled row
        // cannot show the marker of its previous order.
        switch (Integer.parseInt(order.getState())) {
            case 0:
                holder.pendding.setVisibility(View.VISIBLE);
                holder.confirmed.setVisibility(View.GONE);
                holder.readyToDeliver.setVisibility(View.GONE);
                holder.canceled.setVisibility(View.GONE);
                holder.delivered.setVisibility(View.GONE);
                break;
            case 1:
                holder.pendding.setVisibility(View.GONE);
                holder.confirmed.setVisibility(View.VISIBLE);
                holder.readyToDeliver.setVisibility(View.GONE);
                holder.canceled.setVisibility(View.GONE);
                holder.delivered.setVisibility(View.GONE);
                break;
            case 2:
                holder.pendding.setVisibility(View.GONE);
                holder.confirmed.setVisibility(View.GONE);
                holder.readyToDeliver.setVisibility(View.VISIBLE);
                holder.canceled.setVisibility(View.GONE);
                holder.delivered.setVisibility(View.GONE);
                break;
            case 3:
                holder.pendding.setVisibility(View.GONE);
                holder.confirmed.setVisibility(View.GONE);
                holder.readyToDeliver.setVisibility(View.GONE);
                holder.canceled.setVisibility(View.VISIBLE);
                holder.delivered.setVisibility(View.GONE);
                break;
            case 4:
                holder.pendding.setVisibility(View.GONE);
                holder.confirmed.setVisibility(View.GONE);
                holder.readyToDeliver.setVisibility(View.GONE);
                holder.canceled.setVisibility(View.GONE);
                holder.delivered.setVisibility(View.VISIBLE);
                break;
            // A state outside 0 to 4 changes no marker, leaving them as the layout or an earlier
            // bind set them.
            default:
                break;
        }

    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }
}
