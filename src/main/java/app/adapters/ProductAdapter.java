/*
 * Binds order items into product-list rows built from the itemsback layout. Each row shows a veg
 * or non-veg indicator, the name, a two-decimal unit price and the quantity. A subtotal line is
 * built from the quantity, unit, price and total. Availability decides whether the stepper and
 * price are shown or the not-found layout is. Taps on plus and minus go to a ProductActionListener
 * as the position and an event string, and taps on the indicator image open ViewImageActivity.
 * getItemViewType returns 1 for every row, so every row is a ProductHolder.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.activity.ViewImageActivity;

import java.text.DecimalFormat;
import java.util.List;

import app.ApiConstants;
import app.models.OrderItem;

public class ProductAdapter extends RecyclerView.Adapter {

    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;

    /**
     * Receives plus and minus taps for every row. It is set once in the constructor.
     */
    private final ProductHolder.ProductActionListener listener;
    List<OrderItem> items;


    Context context;
    Activity activity;

    public ProductAdapter(Context context, Activity activity, List<OrderItem> items, ProductHolder.ProductActionListener listener) {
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
     * Every position reports type 1, so onCreateViewHolder always builds a ProductHolder.
     */
    @Override
    public int getItemViewType(int position) {
        OrderItem product = items.get(position);
        return 1;

    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EmptyHolder) {
            EmptyHolder emptyHolder = (EmptyHolder) holder;
        }
        else {
            final ProductHolder productHolder = (ProductHolder) holder;
            // In this adapter productImageView shows a veg icon for "0" and a non-veg icon for any
            // other value. It does not show a product photo.
            if( items.get(position).getVegNonVeg().equalsIgnoreCase("0")) {
                productHolder.productImageView.setImageResource(R.drawable.vegsicon);
            }else{
                productHolder.productImageView.setImageResource(R.drawable.nonvegsicon);
            }
            productHolder.codeText.setText(items.get(position).getName());
            DecimalFormat precision = new DecimalFormat("0.00");
            // getPrice must parse as a double. For example, "40.5" with unit "kg" gives "1 kg "
            // plus the rsstr text plus "40.50".
            Double price = Double.parseDouble(items.get(position).getPrice());
            productHolder.priceText.setText("1 "+items.get(position).getUnit()+" "+context.getResources().getString(R.string.rsstr)+precision.format(price));
            productHolder.quantityText.setText(items.get(position).getQuantity());
            // A quantity of "0" shows no subtotal, or the not-available text if the item is
            // unavailable.
            if (items.get(position).getQuantity().equalsIgnoreCase("0")) {
                if(items.get(position).getAvailability().equalsIgnoreCase("0")){
                    productHolder.subtotalText.setText(context.getResources().getString(R.string.notavailablestr));
                }else {
                    productHolder.subtotalText.setText("");
                }
            } else {
                // The total is parsed as a double and printed with two decimals in the subtotal
                // line below.
                Double subtotal = Double.parseDouble(items.get(position).getTotalPrice());

                if(items.get(position).getAvailability().equalsIgnoreCase("0")){
                    productHolder.subtotalText.setText(context.getResources().getString(R.string.notavailablestr));
                }else{
                    // Type "1" quantities are parsed as doubles, so "1.5" is accepted. Other types
                    // use Integer.parseInt, so a fractional quantity throws NumberFormatException.
                    // For quantity "2", unit "kg", price "30" and total "60", the text is "2(kg"
                    // plus the lustr text plus "30 = " plus the rsstr text plus "60.00". For
                    // quantity "1" it is "1(kg)x30 = " plus the rsstr text plus "30.00".
                    if(items.get(position).getType().equalsIgnoreCase("1")){
                        if(Double.parseDouble(items.get(position).getQuantity()) > 1){
                            productHolder.subtotalText.setText(items.get(position).getQuantity()+"("+items.get(position).getUnit()+context.getResources().getString(R.string.lustr)+items.get(position).getPrice()+" = "+context.getResources().getString(R.string.rsstr)+precision.format(subtotal));
                        }else {
                            productHolder.subtotalText.setText(items.get(position).getQuantity()+"("+items.get(position).getUnit()+")"+"x"+items.get(position).getPrice()+" = "+context.getResources().getString(R.string.rsstr)+precision.format(subtotal));
                        }
                    }else {
                        if(Integer.parseInt(items.get(position).getQuantity()) > 1){
                            productHolder.subtotalText.setText(items.get(position).getQuantity()+"("+items.get(position).getUnit()+context.getResources().getString(R.string.lustr)+items.get(position).getPrice()+" = "+context.getResources().getString(R.string.rsstr)+precision.format(subtotal));
                        }else {
                            productHolder.subtotalText.setText(items.get(position).getQuantity()+"("+items.get(position).getUnit()+")"+"x"+items.get(position).getPrice()+" = "+context.getResources().getString(R.string.rsstr)+precision.format(subtotal));
                        }

                    }


                }
            }
            // Availability "0" hides the stepper and price and shows the not-found layout.
            // Otherwise the reverse applies. All three visibilities are set on every bind because
            // holders are recycled.
            if(items.get(position).getAvailability().equalsIgnoreCase("0")){
                productHolder.incrementLayout.setVisibility(View.GONE);
                productHolder.priceText.setVisibility(View.GONE);
                productHolder.notFoundLayout.setVisibility(View.VISIBLE);
            }
            else {
                productHolder.incrementLayout.setVisibility(View.VISIBLE);
                productHolder.priceText.setVisibility(View.VISIBLE);
                productHolder.notFoundLayout.setVisibility(View.GONE);
            }
            // Listeners are set again on each bind with the position from that bind. The listener
            // tells events apart by the exact strings "plus" and "mius".
            productHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(position, v, "plus");
                }
            });

            // The viewer opens only for available items. Type "1" items show their price per the
            // kgtxtstr unit, and other types use the item's own unit. The price is unformatted
            // here.
            productHolder.productImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!items.get(position).getAvailability().equalsIgnoreCase("0")) {
                        if (items.get(position).getType().equalsIgnoreCase("1")) {
                            startImageActivity(activity, imageBaseUrl + items.get(position).getImage(), "", productHolder.productImageView, items.get(position).getName(),"1 "+context.getResources().getString(R.string.kgtxtstr)+" "+context.getResources().getString(R.string.rsstr)+items.get(position).getPrice()
                            );
                        } else {
                            startImageActivity(activity, imageBaseUrl + items.get(position).getImage(), "", productHolder.productImageView, items.get(position).getName(),"1 "+items.get(position).getUnit()+" "+context.getResources().getString(R.string.rsstr)+items.get(position).getPrice()
                            );
                        }
                    }
                }
            });


            productHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(position, v, "mius");

                }
            });
         }


    }

    /**
     * The id equals the adapter position, so it shifts when rows before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Both recognised view types inflate itemsback. Only the holder class differs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;



        if (viewType == 0) {
            v = inflater.inflate(R.layout.itemsback, parent, false);
            return new EmptyHolder(v);
        } else if (viewType == 1) {
            v = inflater.inflate(R.layout.itemsback, parent, false);
            return new ProductHolder(v,listener);
        }
        return null;
    }


    public class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }


   /**
    * Passes the image URL, name and price as the extras "image", "name" and "price". The image URL
    * is used as the shared-element transition name. context must be an Activity. Any exception is
    * caught and printed, so a failure leaves the tap without effect.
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
     * Caches the product row's views by id once per holder, so binding only fills values and sets
     * listeners.
     */
    public static class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        LinearLayout incrementLayout,notFoundLayout;
        ImageView productImageView;
        ImageView plusButton;
        ImageView minusButton;
        TextView quantityText;
        TextView subtotalText;
        TextView priceText;
        TextView codeText;


        public ProductHolder(@NonNull View itemView, final ProductActionListener listener) {
            super(itemView);
            codeText = itemView.findViewById(R.id.product_cart_code);
            priceText = itemView.findViewById(R.id.product_cart_price);
            // The font is loaded from assets for each new holder. Typeface.createFromAsset throws
            // if the asset is missing.
            Typeface face = Typeface.createFromAsset(itemView.getContext().getAssets(),"ramabhadra.ttf");
            codeText.setTypeface(face);//calling our defined font
            productImageView = itemView.findViewById(R.id.list_image_cart);
            plusButton = itemView.findViewById(R.id.cart_increment);
            minusButton = itemView.findViewById(R.id.cart_decrement);
            quantityText = itemView.findViewById(R.id.cart_product_quantity_tv);
            subtotalText = itemView.findViewById(R.id.subtotal_item);
            LinearLayout thumnilLayout = itemView.findViewById(R.id.thumbnail);
            incrementLayout = itemView.findViewById(R.id.increment);
             notFoundLayout = itemView.findViewById(R.id.notfound);
            // A tap on the whole row reaches the empty onClick below. Only the plus, minus and
            // image listeners act on taps.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
        /**
         * Implemented by the owning screen. It receives the row position, the tapped view and an
         * event name, with no extra int, unlike the cart listener.
         */
        public interface ProductActionListener {
            void onItemAction(int position, View v, String Eventname);
        }
    }
}
