/*
 * Binds a list of cart items into RecyclerView rows. Each row shows a Picasso-loaded product
 * image, the name, a two-decimal unit price and the quantity. A weight button shows the first
 * price variant, or the variant whose index matches the item's selected index, and a subtotal line
 * reflects the quantity and availability. Taps on the plus, minus, add and weight controls are
 * passed to a CartActionListener as the row position and an event string. Taps on the image open
 * ViewImageActivity with a shared-element transition. getItemViewType returns 1 for every row, so
 * every row is built as a CartViewHolder from the foodbacknew layout.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.activity.ViewImageActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.ApiConstants;
import app.models.CartVariant;
import app.models.OrderItem;

public class CartAdapter extends RecyclerView.Adapter {

    /**
     * Prefixed to each item's image path to build both the Picasso load URL and the URL handed to
     * the image viewer.
     */
    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;

    /**
     * The caller's list is stored by reference and read again at bind time and inside click
     * handlers. Changes made by the caller become visible after the caller notifies the adapter.
     */
    List<OrderItem> items;


    Context context;
    Activity activity;

    /**
     * Receives every control tap from every row. It is set once in the constructor and shared with
     * each CartViewHolder.
     */
    private final CartViewHolder.CartActionListener listener;



    /**
     * context is used for resources and drawables. activity is used as the Picasso context and as
     * the Activity that launches the image viewer.
     */
    public CartAdapter(Context context, Activity activity, List<OrderItem> items, CartViewHolder.CartActionListener listener, CartViewHolder.CartClickCallback callback) {
        this.context = context;
        this.activity = activity;
        this.items = items;
        this.listener = listener;


    }



    @Override
    public int getItemCount() {
        return items.size();
    }



    /**
     * Every position reports type 1, so onCreateViewHolder always takes its CartViewHolder branch.
     */
    @Override
    public int getItemViewType(int position) {
        OrderItem item = items.get(position);
        return 1;

    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EmptyHolder) {
            EmptyHolder emptyHolder = (EmptyHolder) holder;
        }
        else {

            final CartViewHolder cartHolder = (CartViewHolder) holder;

            // Loads base URL plus the item's image name into the row image, showing the
            // placeholder drawable while the request runs.
            RequestCreator requestCreator = Picasso.with(activity).load(imageBaseUrl + items.get(position).getImage());

            requestCreator.placeholder(R.drawable.placeholder);

            requestCreator.into(cartHolder.productImageView);

            // The accent-tinted drop-down arrow goes in the right-hand slot of the weight button.
            // The other three slots are cleared by passing null.
            Drawable arrowDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_baseline_arrow_drop_down_24);
            arrowDrawable.setTint(context.getResources().getColor(R.color.colorAccent));
            cartHolder.weightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);

            cartHolder.codeText.setText(items.get(position).getName());

            // getPrice must parse as a double or binding throws NumberFormatException. For
            // example, price "25" with unit "kg" gives "1 kg " plus the rsstr text plus "25.00".
            DecimalFormat precision = new DecimalFormat("0.00");
            Double price = Double.parseDouble(items.get(position).getPrice());

            cartHolder.priceText.setText("1 "+items.get(position).getUnit()+" "+context.getResources().getString(R.string.rsstr)+precision.format(price));

            // The quantity is shown as the raw string, with no number formatting.
            cartHolder.quantityText.setText(items.get(position).getQuantity());
            String  quntity=items.get(position).getQuantity();
             List<CartVariant> itemvarients=items.get(position).getPrices();

            // This is the default label, taken from the first variant. An item with an empty
            // prices list throws IndexOutOfBoundsException here. The variant price is appended
            // unformatted, so weight "500", unit "g" and price "30" give "500 g " plus the rsstr
            // text plus "30".
            String stringvarient=itemvarients.get(0).getWeight()+" "+ itemvarients.get(0).getUnit()+" "+context.getResources().getString(R.string.rsstr)+itemvarients.get(0).getPrice();
            cartHolder.weightButton.setText(stringvarient);

            if(items.get(position).getSelectedPriceIndex().equalsIgnoreCase("0")){

           }else{

           }

            // A quantity of "0" means the item is not in the cart, so the add-button layout
            // replaces the plus/minus layout. Both visibilities are set on every bind because
            // holders are recycled between rows.
            if(quntity.equalsIgnoreCase("0")){
                cartHolder.addButtonLayout.setVisibility(View.VISIBLE);
                cartHolder.incrementLayout.setVisibility(View.GONE);
                // The subtotal is explicitly cleared when the item is available, so a recycled row
                // cannot keep another item's subtotal.
                if(items.get(position).getAvailability().equalsIgnoreCase("0")){
                   cartHolder.subtotalText.setText(context.getResources().getString(R.string.notavailablestr));
               }else {
                    cartHolder.subtotalText.setText("");
                    }
            }else{
                // A non-zero quantity shows the plus/minus stepper and hides the add button.
                cartHolder.addButtonLayout.setVisibility(View.GONE);
                cartHolder.incrementLayout.setVisibility(View.VISIBLE);
                // getTotalPrice must parse as a double here, otherwise binding throws
                // NumberFormatException.
                Double subtotal = Double.parseDouble(items.get(position).getTotalPrice());
                if(items.get(position).getAvailability().equalsIgnoreCase("0")){
                   cartHolder.subtotalText.setText(context.getResources().getString(R.string.notavailablestr));
                }
                else {
                  OrderItem item = items.get(position);
                    // Show the selected variant on the weight button and in the subtotal; without
                    // one the subtotal is left empty, not as a recycled row showed it.
                    cartHolder.subtotalText.setText("");
                    // Variant indexes are compared case-insensitively with the selected index. If
                    // several variants match, the last one wins. If none match, the button keeps
                    // the first-variant label and the subtotal stays empty. For example, weight
                    // "1", unit "kg", quantity "2" and total "60" give "1 kg x 2 = " plus the
                    // rsstr text plus "60".
                    for (CartVariant itemvarient : item.getPrices()) {

                     if(itemvarient.getIndex().equalsIgnoreCase(item.getSelectedPriceIndex())){
                         String selectgedVarient=itemvarient.getWeight()+" "+itemvarient.getUnit()+" "+context.getResources().getString(R.string.rsstr)+itemvarient.getPrice();
                         cartHolder.weightButton.setText(selectgedVarient);
                         String showPrice=itemvarient.getWeight()+" "+itemvarient.getUnit()+" x "+item.getQuantity()+" = "+context.getResources().getString(R.string.rsstr)+item.getTotalPrice();
                         cartHolder.subtotalText.setText(showPrice);
                     }
                    }

                }
            }
            // Listeners are set again on every bind and capture the position from that bind. The
            // listener tells events apart by these exact strings, "plus", "viewwights", "mius" and
            // "changeweight", so they must keep their spelling. The last argument is always 0.
            cartHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(position, v, "plus",0);
                }
            });
            // The add button does not add directly. It sends "viewwights" so the listener can
            // offer the weight variants first.
            cartHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(position, v, "viewwights",0);
                }
            });

            // The viewer opens only for available items. Type "1" items show their price per the
            // kgtxtstr unit, and other types use the item's own unit. Here the price is
            // unformatted, unlike the row's priceText.
            cartHolder.productImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!items.get(position).getAvailability().equalsIgnoreCase("0")) {
                        if (items.get(position).getType().equalsIgnoreCase("1")) {
                            startImageActivity(activity, imageBaseUrl + items.get(position).getImage(), "", cartHolder.productImageView, items.get(position).getName(),"1 "+context.getResources().getString(R.string.kgtxtstr)+" "+context.getResources().getString(R.string.rsstr)+items.get(position).getPrice()
                            );
                        } else {
                            startImageActivity(activity, imageBaseUrl + items.get(position).getImage(), "", cartHolder.productImageView, items.get(position).getName(),"1 "+items.get(position).getUnit()+" "+context.getResources().getString(R.string.rsstr)+items.get(position).getPrice()
                            );
                        }
                    }
                }
            });


            cartHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(position, v, "mius",0);
                }
            });

            // Sends "changeweight" so the listener can let the user pick a different variant for
            // this row.
            cartHolder.weightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(position, v, "changeweight",0);
                }
            });
         }


    }

    /**
     * The id equals the adapter position, so an item's id changes whenever rows are inserted,
     * removed or moved before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Both recognised view types inflate the same foodbacknew layout. Only the holder class
     * differs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;



        if (viewType == 0) {
            v = inflater.inflate(R.layout.foodbacknew, parent, false);
            return new EmptyHolder(v);
        } else if (viewType == 1) {
            v = inflater.inflate(R.layout.foodbacknew, parent, false);
            return new CartViewHolder(v,listener);
        }
        return null;
    }


    public class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Passes the image URL, name and price as the extras "image", "name" and "price". The image
     * URL doubles as the shared-element transition name. context must be an Activity for the cast.
     * Any exception, including a failed cast or a failed start, is caught and printed, so the tap
     * then does nothing visible.
     */
    public static void startImageActivity(Context context, String imageUrl, String transitionName, View view, String name,String price) {
        try {
            Intent intent = new Intent(context, ViewImageActivity.class);
            intent.putExtra("image", imageUrl);
            intent.putExtra("name", name);
            intent.putExtra("price", price);
            Pair<View, String> pair = Pair.create(view, imageUrl);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair);
            ContextCompat.startActivity(context, intent, options.toBundle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's views by id once per holder so that binding only sets values and listeners.
     */
    public static class CartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        Button weightButton;
        LinearLayout incrementLayout,addButtonLayout;
        ImageView productImageView;
        ImageView plusButton;
        ImageView minusButton;
        TextView quantityText;
        TextView subtotalText;
        TextView priceText;
        TextView codeText;
        ImageButton addButton;


        public CartViewHolder(@NonNull View itemView, final CartActionListener listener) {
            super(itemView);
            codeText = itemView.findViewById(R.id.product_cart_code);
            priceText = itemView.findViewById(R.id.product_cart_price);
            // The font is loaded from assets each time a holder is created.
            // Typeface.createFromAsset throws if ramabhadra.ttf is missing from the assets.
            Typeface face = Typeface.createFromAsset(itemView.getContext().getAssets(),"ramabhadra.ttf");
            codeText.setTypeface(face);//calling our defined font

            productImageView = itemView.findViewById(R.id.list_image_cart);
            plusButton = itemView.findViewById(R.id.cart_increment);
            minusButton = itemView.findViewById(R.id.cart_decrement);
            quantityText = itemView.findViewById(R.id.cart_product_quantity_tv);
            subtotalText = itemView.findViewById(R.id.subtotal_item);
            LinearLayout thumnilLayout = itemView.findViewById(R.id.thumbnail);

            incrementLayout = itemView.findViewById(R.id.increment);
            LinearLayout notfoundLayout = itemView.findViewById(R.id.notfound);
             // The view with id spinner1 is assigned to a Button field, so the layout must declare
             // a Button or a subclass there, or a ClassCastException is thrown.
             weightButton=itemView.findViewById(R.id.spinner1);

            addButton=itemView.findViewById(R.id.plusadd);
            addButtonLayout=itemView.findViewById(R.id.addbtnnn);

           new ArrayList<CartVariant>();

            // A tap on the whole row reaches the empty onClick below. Only the per-control
            // listeners set in onBindViewHolder act on taps.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

        public interface CartClickCallback {
        }

        /**
         * Implemented by the screen that owns the cart. It receives the row position, the tapped
         * view, an event name and an extra int.
         */
        public interface CartActionListener {
            void onItemAction(int position, View v, String Eventname, int i);
        }
    }
}
