/*
 * Fills product cards in a RecyclerView from a list of Product objects that the adapter holds by
 * reference. Each bind shows either the add-to-cart button or the amount stepper, shows the brand
 * and an offer with a struck-through old price when they exist, and prices one step in the
 * currency string. It also loads a 250 by 250 image from the image server through Picasso while a
 * progress bar spins. Every visibility is set on each bind, so a recycled card never keeps another
 * product's state.
 */
package net.veldanex.ersseli.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.veldanex.ersseli.R;
import net.veldanex.ersseli.model.Product;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> {

    private Context mContext;
    private List<Product> productList;

    /**
     * Looks up the card's views once per inflated card, so binding does no repeated lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        private TextView name, price, unit, brand, oldPrice, offer, productAmount;
        public ProgressBar progress;
        private ImageView image, plus, minus;
        private LinearLayout addToCart, changeAmount;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.product_name);
            price = view.findViewById(R.id.price);
            unit = view.findViewById(R.id.unit);
            progress = view.findViewById(R.id.progress);
            image = view.findViewById(R.id.product_image);
            productAmount = view.findViewById(R.id.product_amount);
            brand = view.findViewById(R.id.brand);
            offer = view.findViewById(R.id.offer);
            oldPrice = view.findViewById(R.id.old_price);
            addToCart = view.findViewById(R.id.add_to_cart);
            changeAmount = view.findViewById(R.id.change_amount);
            plus = view.findViewById(R.id.plus);
            minus = view.findViewById(R.id.minus);
        }

    }


    public ProductAdapter(Context mContext, List<Product> rProductList) {
        this.mContext = mContext;
        this.productList = rProductList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_product, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Product mProduct = productList.get(position);
        holder.name.setText(mProduct.getName());

        holder.unit.setText("1 " + mProduct.getUnit());
        
        // A zero amount means the product is not in the cart, so only the add button shows; any
        // other amount shows the stepper with plus and minus.
        if(mProduct.getAmount() == 0) {
            holder.addToCart.setVisibility(View.VISIBLE);
            holder.changeAmount.setVisibility(View.GONE);
            holder.plus.setVisibility(View.GONE);
            holder.minus.setVisibility(View.GONE);
        } else {
            holder.changeAmount.setVisibility(View.VISIBLE);
            holder.plus.setVisibility(View.VISIBLE);
            holder.minus.setVisibility(View.VISIBLE);
            holder.addToCart.setVisibility(View.GONE);
        }
        // Shows amount times step, e.g. amount 3 with step 2 shows the value 6.
        holder.productAmount.setText(String.valueOf(mProduct.getAmount() * mProduct.getStep()));

        if(mProduct.getBrand() != null) {
            holder.brand.setText(mProduct.getBrand().getName());
            holder.brand.setVisibility(View.VISIBLE);
        } else {
            holder.brand.setVisibility(View.GONE);
        }

        // A non-zero new price marks an offer, and the regular price then moves, struck through,
        // into oldPrice.
        if(mProduct.getNewPrice() != 0) {
            holder.offer.setVisibility(View.VISIBLE);
            holder.oldPrice.setVisibility(View.VISIBLE);
            // The unit price is price divided by step in double arithmetic, e.g. price 300 with
            // step 2 gives "150.0 " plus the currency; a step of 0 yields Infinity rather than an
            // exception.
            SpannableString spannableString = new SpannableString(mProduct.getPrice() * (1.0 / mProduct.getStep()) + " " + mContext.getString(R.string.currency));
            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
            holder.oldPrice.setText(spannableString);
            holder.price.setText(mProduct.getNewPrice() * (1.0 / mProduct.getStep()) + " " + mContext.getString(R.string.currency));
        } else {
            holder.offer.setVisibility(View.GONE);
            holder.oldPrice.setVisibility(View.GONE);
            holder.price.setText(mProduct.getPrice() * (1.0 / mProduct.getStep()) + " " + mContext.getString(R.string.currency));
        }


        // load product image
        holder.image.setVisibility(View.GONE);
        // The image stays hidden and the spinner shows until Picasso reports back, so a recycled
        // card does not show the previous product's picture meanwhile.
        holder.progress.setVisibility(View.VISIBLE);
        // Asks the image script for a 250 by 250 copy named after the product id, e.g. id 42
        // appends "image.php?type=product&width=250&height=250&src=42.jpg" to the host.
        Picasso.get().load(mContext.getString(R.string.server_host_imges) + "image.php?type=product&width=250" +
            "&height=250&src=" + mProduct.getId() + ".jpg").into(holder.image, new Callback() {
                @Override
                public void onSuccess() {
                    holder.progress.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    // On failure only the spinner goes, so the card is left with no visible image.
                    holder.progress.setVisibility(View.GONE);
                }
            });

    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Returns the adapter's own list, so edits to it show only after refresh.
     */
    public List<Product> getItems(){
        return productList;
    }

    /**
     * Redraws every row, since the adapter does not track which items changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

}
