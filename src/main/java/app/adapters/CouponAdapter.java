/*
 * Shows coupons as rows with an icon, a title and a message in the language picked by
 * languageCode. Tapping a title stores that row's position in a static selectedPosition and
 * rebinds every row. On rebind, each row hides its expandable container, except the selected one,
 * which is shown with a slide-down animation. Because selectedPosition is static, the expanded row
 * is shared by all instances of the adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landatia.bcvegcart.R;

import java.util.List;

import app.models.Coupon;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponHolder> {

    private Context context;
    private List<Coupon> items;
    /**
     * Static, so one value is shared by every CouponAdapter instance. Java's default of 0 makes
     * the first coupon start expanded.
     */
    static private int selectedPosition;
    private String languageCode;



    public CouponAdapter(List<Coupon> coupons, Context context,String languageCode) {
        this.items = coupons;
        this.context = context;
        this.languageCode=languageCode;
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CouponHolder holder, final int position) {
        final Coupon coupon = items.get(position);
        String  title = null;
        String message = null;

        // "te" (any case) uses the base title and message fields, "hi" uses the Hi fields, and any
        // other code uses the En fields. A null languageCode throws NullPointerException here.
        if(languageCode.equalsIgnoreCase("te")){

            title = coupon.getTitle();
            message= coupon.getMessage();
        }else if(languageCode.equalsIgnoreCase("hi")){

            title= coupon.getTitleHi();
            message = coupon.getMsgHi();
        }else{

            title = coupon.getTitleEn();
            message = coupon.getMsgEn();
        }


        // typeIcon "coupon" in any case selects the coupon icon, and every other value selects the
        // discount icon.
        int res=coupon.getTypeIcon().equalsIgnoreCase("coupon")? R.drawable.ic_coupon1:R.drawable.ic_discount;
        holder.iconView.setImageResource(res);
        holder.titleText.setText(title);
        holder.subtitleText.setText(message);
        // The container is hidden first so a recycled row never stays expanded. Only the selected
        // row is then shown, and its animation replays every time it is bound.
        holder.containerLayout.setVisibility(View.GONE);
        if(selectedPosition == position){
            Animation animation = AnimationUtils.loadAnimation(context,R.anim.slide_down);
            holder.containerLayout.setVisibility(View.VISIBLE);
            holder.containerLayout.startAnimation(animation);
        }
        holder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every row, which collapses the previously selected
                // one and expands this one.
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }
    @Override
    public CouponHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_heroes, parent, false);
        return new CouponHolder(v);
    }

    class CouponHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView subtitleText;
        ImageView iconView;
        LinearLayout containerLayout;
        CouponHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.couponimg);
            titleText = (TextView) itemView.findViewById(R.id.textViewName);
            subtitleText = (TextView) itemView.findViewById(R.id.textViewRealName);
            containerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
        }
    }
}
