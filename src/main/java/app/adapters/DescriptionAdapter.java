/*
 * Binds image items into rows of a layout chosen by the caller. That layout must contain views
 * with the ids description and img. Each row shows the item's name and a Picasso-loaded image. A
 * tap on a row is passed to an optional ItemClickListener together with the holder's adapter
 * position, or is logged when no listener has been set.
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
import app.shop.core.listeners.ItemClickListener;
import app.models.ImageItem;

public class DescriptionAdapter  extends RecyclerView.Adapter<DescriptionAdapter.DescriptionHolder>{

    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;
    private ItemClickListener listener;
    private List<ImageItem> items;
    /**
     * A layout resource id, inflated for every row, which lets one adapter serve different row
     * designs.
     */
    private int layoutId;
    private Context context;

    public DescriptionAdapter(List<ImageItem> items, int layoutId, Context context) {
        this.items = items;
        this.layoutId = layoutId;
        this.context = context;
    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows instead of throwing.
        return (null != items ? items.size() : 0);
    }

    @Override
    public void onBindViewHolder(DescriptionHolder holder, final int position) {

        ImageItem item = items.get(position);

        holder.descriptionText.setText(item.getName());
        // The size depends on the whole list rather than on the row: with more than 3 items every
        // row uses 20sp, and with 3 or fewer the layout's own size is kept.
        if(items.size() >3){
            holder.descriptionText.setTextSize(20);
        }

        // The URL is the base URL plus the item's image path. The launcher foreground icon is
        // shown while the request runs.
        RequestCreator requestCreator = Picasso.with(context).load(imageBaseUrl + item.getImage());

        requestCreator.placeholder(R.mipmap.ic_launcher_foreground);

        requestCreator.into(holder.imageView);

    }

    @Override
    public DescriptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId,parent ,false);

        return new DescriptionHolder(v);
    }

    /**
     * The listener may be set or replaced at any time, because onClick reads the field when the
     * tap happens.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }


    public class DescriptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView descriptionText;
        public ImageView imageView;


        public DescriptionHolder(View itemView) {
            super(itemView);
            descriptionText = itemView.findViewById(R.id.description);
            imageView = itemView.findViewById(R.id.img);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)   {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // changing. That value is passed on unchanged.
                listener.onItemClick(v, getAdapterPosition());

            } else {
                Log.d("NO", "Click");

            }
        }
    }
}
