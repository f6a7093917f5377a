/*
 * Binds a list of Order objects to rows inflated from order_row, with one row per list entry.
 * onCreateViewHolder builds a ViewHolder that looks up the four text views once and registers
 * itself as the row's click handler. onBindViewHolder then fills those views from the order at the
 * bound position. A tap travels from the row view to ViewHolder.onClick and on to the listener
 * given to the adapter's constructor, which is handed to every holder.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landatia.bcvegcart.R;

import java.util.List;

import app.models.Order;

/**
 * Shows one order per row: order number, date, total and status. A tap on a row reports the
 * click type "phone" with the row position, which indexes the list given here.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    /**
     * Held by reference, not copied: a change to this list shows only after the caller notifies
     * the adapter, and getItemCount reads its size directly.
     */
    List<Order> items;
    Context context;
    Activity activity;

    /**
     * Passed into each holder when it is created; if it is null, taps do nothing.
     */
    private final ViewHolder.OnItemClickListener listener;

    public OrderAdapter(Context context, Activity activity, List<Order> items, ViewHolder.OnItemClickListener listener) {
        this.context = context;
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Order order = items.get(position);
        holder.numberText.setText(order.getDummyOrderId());
        holder.dateText.setText(order.getDate());
        // The currency string is joined straight to the total text with no space or formatting, so
        // a total of "120" shows as that string followed by 120.
        holder.totalText.setText(context.getResources().getString(R.string.rsstr) + order.getTotalPrice());
        // The same status words as the order screens: "0" and "1" confirmed, "2" delivered,
        // anything else cancelled.
        if (order.getStatus().equalsIgnoreCase("0") || order.getStatus().equalsIgnoreCase("1")) {
            holder.statusText.setText(context.getResources().getString(R.string.orderconfirmstr));
        } else if (order.getStatus().equalsIgnoreCase("2")) {
            holder.statusText.setText(context.getResources().getString(R.string.orderdliverystr));
        } else {
            holder.statusText.setText(context.getResources().getString(R.string.ordercancelstr));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_row, parent, false);
        return new ViewHolder(v, listener);
    }

    /**
     * Static, so a holder keeps no link to the adapter; it gets the listener through its
     * constructor instead.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView numberText;
        TextView dateText;
        TextView totalText;
        TextView statusText;
        private final OnItemClickListener listener;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            numberText = itemView.findViewById(R.id.order_number);
            dateText = itemView.findViewById(R.id.order_date);
            totalText = itemView.findViewById(R.id.order_total);
            statusText = itemView.findViewById(R.id.order_status);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and the listener receives that value as it stands.
            if (listener != null) {
                listener.onOrderClick(getAdapterPosition(), v, "phone");
            }
        }

        public interface OnItemClickListener {
            void onOrderClick(int position, View view, String clickType);
        }
    }
}
