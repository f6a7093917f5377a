/*
 * Binds a list of Shop objects to rows inflated from a layout the caller chooses, which must
 * contain the shop_name, shop_times, shop_status and shop_image views. Each bind writes the name,
 * an "open - close" time text, an availability label and an image that Picasso loads from
 * IMAGE_BASE_URL followed by the shop's image name. The click listener is set after construction
 * through setOnItemClickListener and read by each holder at tap time.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landatia.bcvegcart.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import app.ApiConstants;
import app.models.Shop;
import app.shop.core.listeners.ItemClickListener;

/**
 * Shows one shop per row: image, name, opening and closing time, and "not available" while the
 * shop takes no orders (order accept other than "1"). A tap goes to the listener with the row
 * position, which indexes the list given here.
 */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopHolder> {

    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;
    private ItemClickListener listener;
    private List<Shop> items;
    private int layoutId;
    private Context context;

    public ShopAdapter(List<Shop> items, int layoutId, Context context) {
        this.items = items;
        this.layoutId = layoutId;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return (null != items ? items.size() : 0);
    }

    @Override
    public void onBindViewHolder(ShopHolder holder, final int position) {

        Shop shop = items.get(position);

        holder.nameText.setText(shop.getName());
        holder.timeText.setText(shop.getOpenTime() + " - " + shop.getCloseTime());
        // Calling equalsIgnoreCase on the literal keeps a null orderAccept from throwing; null or
        // any value other than "1" (case ignored) shows the label.
        if ("1".equalsIgnoreCase(shop.getOrderAccept())) {
            // Both branches set visibility because holders are reused: a row once marked
            // unavailable would otherwise keep its label when bound to a shop that accepts orders.
            holder.statusText.setVisibility(View.GONE);
        } else {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(context.getResources().getString(R.string.notavailablestr));
        }

        RequestCreator requestCreator = Picasso.with(context).load(imageBaseUrl + shop.getImage());
        // The placeholder shows until the download finishes, and it also covers the previous
        // shop's image on a reused holder.
        requestCreator.placeholder(R.drawable.placeholder);
        requestCreator.into(holder.imageView);
    }

    @Override
    public ShopHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ShopHolder(v);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * An inner class, so onClick reads the adapter's current listener; a listener set after rows
     * exist still receives their taps.
     */
    public class ShopHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameText;
        public TextView timeText;
        public TextView statusText;
        public ImageView imageView;

        public ShopHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.shop_name);
            timeText = itemView.findViewById(R.id.shop_times);
            statusText = itemView.findViewById(R.id.shop_status);
            imageView = itemView.findViewById(R.id.shop_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            } else {
                Log.d("NO", "Click");
            }
        }
    }
}
