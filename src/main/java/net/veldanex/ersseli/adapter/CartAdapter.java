/*
 * Shows the cart's Product list in row_cart rows: the product name, the unit price per step, the
 * unit, a line total and a thumbnail. The constructor builds a CartManager and a PrefManager from
 * the given context and activity. The viewholder caches the row views once, so onBindViewHolder
 * only has to fill them. Picasso fetches the thumbnail asynchronously, and the row's progress bar
 * is hidden when that fetch ends, whether it succeeds or fails.
 */
package net.veldanex.ersseli.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.helper.CartManager;
import net.veldanex.ersseli.helper.PrefManager;
import net.veldanex.ersseli.model.Product;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.MyViewHolder> {

    private List<Product> productList;
    private Context mContext;
    private int count;
    private CartManager cartManager;
    private PrefManager prefManager;
    private Activity activity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name, count, price, minAmount, unit;
        private ImageView image, outOfStock;
        public ProgressBar progress;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.cart_row_image);
            outOfStock = view.findViewById(R.id.out_of_stock);
            name = view.findViewById(R.id.cart_row_name);
            price = view.findViewById(R.id.cart_row_price);
            progress = view.findViewById(R.id.progress);
            count = view.findViewById(R.id.cart_row_count);
            unit = view.findViewById(R.id.cart_row_unit);
            minAmount = view.findViewById(R.id.cart_row_min_amount);
        }
    }


    public CartAdapter(List<Product> productList, Context mContext, final Activity activity) {
        this.productList = productList;
        this.mContext = mContext;
        cartManager = new CartManager(mContext, activity);
        prefManager = new PrefManager(mContext);
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_cart, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Product product = productList.get(position);
        holder.name.setText(product.getName());
        // Uses the same per-step price as the archive rows, price times one over step, so 120 with
        // a step of 2 gives "60.0".
        holder.price.setText(String.valueOf(product.getPrice() * (1.0 / product.getStep())));
        holder.unit.setText(product.getUnit());
        holder.minAmount.setText("1 ");

        // The image URL joins the server_host_imges string with a fixed image.php query that asks
        // for a 100 by 100 product image named after the product id plus ".jpg".
        Picasso.get()
                .load(mContext.getString(R.string.server_host_imges)
                        + "image.php?type=product&width=100&height=100&src=" + product.getId() + ".jpg")
                .into(holder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progress.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.progress.setVisibility(View.GONE);
                    }
                });
        // The line total is price times amount with the currency string appended directly, with no
        // space between them; price 250 and amount 2 give 500 followed by the currency.
        String count = String.valueOf(product.getPrice() * product.getAmount()) + mContext.getString(R.string.currency);

        holder.count.setText(count);

    }

    @Override
    public int getItemCount() {
        return productList.size();
    }
}
