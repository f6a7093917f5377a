/*
 * Shows one past order that arrives as JSON in the "order" intent extra, and lets the customer
 * cancel it, pay for it online or ask about it. onCreate decodes the order once into the order
 * field, fills the header views, picks which actions to show from the status and payment type, and
 * inflates one row per item. Cancelling is a chain: a yes/no warning, then a reason dialog, then
 * cancelOrder, whose POST reads the reason field and on success changes the shared order and the
 * status views. A localization delegate built in the constructor is consulted for the context,
 * resources and resume.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.ApiConstants;
import app.models.Order;
import app.models.OrderItem;
import app.models.User;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in view fields bound in onCreate; the click handlers and cancelOrder use them
 * later, so they are usable only after onCreate has run.
 */
public class UserShopOrderItems extends AppCompatActivity {

    /**
     * Receives this activity's lifecycle and context calls so that its locale setting applies to
     * resources and the application context.
     */
    private com.akexorcist.localizationactivity.core.LocalizationActivityDelegate languageManager;
    /**
     * Holds the latest dialog from showProgress; it is null until the first request starts.
     */
    private SweetAlertDialog progressDialog;

    /**
     * Replaced in onCreate by the order's own item list before the row loop reads it.
     */
    List<OrderItem> orderItems = new ArrayList<>();

    /**
     * Decoded from the intent in onCreate; cancelOrder later changes its status and posts its
     * order id.
     */
    Order order;

    TextView mobileText;
    TextView addressText;
    TextView dateText;

    TextView totalPriceText;
    TextView statusText;
    TextView cancelStatusText;
    TextView deliveryDateText;
    TextView deliveryChargeText;
    TextView discountAmountText;
    TextView discountLabelText;
    LinearLayout itemsContainer;
    LinearLayout queryLayout,cartActionLayout;
    Button cancelButton;
    Button queryButton;
    /**
     * Created anew by each showReasonDialog call; cancelOrder's getParams reads its text when the
     * request body is built, so it must exist before cancelOrder runs.
     */
    EditText reasonEditText;
    LinearLayout deliveryChargeLayout;
    ImageButton payOnlineButton;


    /**
     * The delegate is built here rather than in onCreate because attachBaseContext runs before
     * onCreate and already calls it.
     */
    public UserShopOrderItems() {
        languageManager = new com.akexorcist.localizationactivity.core.LocalizationActivityDelegate(this);
    }
    /**
     * cancelOrder joins baseUrl and cancelEndpoint for its target, and each item's image name is
     * appended to imageBaseUrl.
     */
    public static final String baseUrl = ApiConstants.BASE_URL;
    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;
    public static final String cancelEndpoint = ApiConstants.CANCEL_ENDPOINT;

    static {
        String zorderUrl = ApiConstants.ORDER_URL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is told of creation before the superclass sets up the activity.
        languageManager.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_user_order_items);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.navorderitems));
        ActionBar actionBar = getSupportActionBar();
        Intent intent = getIntent();
        Bundle sentBundle = intent.getExtras();
        // The extra is expected to hold an Order as JSON; every later step in onCreate reads from
        // the decoded order.
        String passedOrderString = sentBundle.getString("order", "");
        Gson gson2 = new Gson();
        order = gson2.fromJson(passedOrderString, Order.class);
        //order will be available here
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.navorderitems));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        User user;
        // The stored user is decoded only when the "user" preference is non-empty; an empty string
        // skips parsing.
        if (!appPref.getString("user", "").equalsIgnoreCase("")) {
            user = gson.fromJson(appPref.getString("user", ""), User.class);
        }
        deliveryChargeLayout = (LinearLayout) findViewById(R.id.datedeliverychargelay);
        // This is a text comparison, so only a charge stored exactly as "0" hides the row; a value
        // such as "0.00" still shows it.
        if (!order.getDeliveryCharge().equalsIgnoreCase("0")) {
            deliveryChargeLayout.setVisibility(View.VISIBLE);
        } else {
            deliveryChargeLayout.setVisibility(View.GONE);
        }
        deliveryChargeText = (TextView) findViewById(R.id.datedeliverycharge);
        discountAmountText = (TextView) findViewById(R.id.discounttxt1);
        discountLabelText = (TextView) findViewById(R.id.discounttxt);
        discountAmountText.setVisibility(View.GONE);
        discountLabelText.setVisibility(View.GONE);

        // All three amounts arrive as strings and are parsed here; a non-numeric value throws
        // NumberFormatException and onCreate stops.
        double tPrice = Double.parseDouble(order.getTotalPrice());
        double deliveryCharges = Double.parseDouble(order.getDeliveryCharge());
        double discountAmount = Double.parseDouble(order.getDiscount());
        DecimalFormat df2 = new DecimalFormat("0.00");

        // Payable total: a price of 250, delivery of 30 and discount of 20 give 250 + 30 - 20 =
        // 260, shown as "260.00".
        double totalAmount = tPrice + deliveryCharges;
        // Nothing is subtracted and the discount rows stay hidden unless the discount is positive.
        if (discountAmount > 0) {
            totalAmount = totalAmount - discountAmount;
            discountAmountText.setText(getResources().getString(R.string.rsstr) + df2.format(discountAmount));
            discountAmountText.setVisibility(View.VISIBLE);
            discountLabelText.setVisibility(View.VISIBLE);
        }

        deliveryChargeText.setText(getResources().getString(R.string.rsstr) + df2.format(deliveryCharges));
        queryLayout = (LinearLayout) findViewById(R.id.query_leyout);
        cartActionLayout = (LinearLayout) findViewById(R.id.cart_plus_minus_layout);
        LinearLayout hideStatusDateLayout = (LinearLayout) findViewById(R.id.hidestatdate);
        mobileText = (TextView) findViewById(R.id.mobile);
        mobileText.setText(order.getMobile());
        addressText = (TextView) findViewById(R.id.adress);
        addressText.setText(order.getAddress());
        dateText = (TextView) findViewById(R.id.date);
        // formatDate returns an empty string for text it cannot parse, so the date view is then
        // blank.
        String dateFormatted = formatDate(order.getDate());
        dateText.setText(dateFormatted);
        deliveryDateText = (TextView) findViewById(R.id.datedelivery);
        deliveryDateText.setText(order.getDeliveryDate());
        totalPriceText = (TextView) findViewById(R.id.tprice);
        // Unlike the delivery and discount rows, the total is shown without the currency prefix.
        totalPriceText.setText(df2.format(totalAmount));
        statusText = (TextView) findViewById(R.id.status);
        cancelStatusText = (TextView) findViewById(R.id.cancelstatus);
        payOnlineButton = (ImageButton) findViewById(R.id.payonline);
        // The shake starts on every screen open; the status branch below decides whether the
        // button is visible.
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shakebtn);
        payOnlineButton.startAnimation(shakeAnimation);

        // A cancel date of "0" marks an order that was never cancelled; only other values are
        // formatted into the cancel status view.
        if (!order.getCancelDate().equalsIgnoreCase("0")) {
            String dateFormattedCancel = formatDate(order.getCancelDate());
            cancelStatusText.setText(dateFormattedCancel);
        }

        cancelButton = (Button) findViewById(R.id.cancelbtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling takes two steps: this yes/no warning, then on yes the reason dialog,
                // which alone can send the request.
                final SweetAlertDialog dialog = new SweetAlertDialog(UserShopOrderItems.this, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText(getResources().getString(R.string.areyousurestr));
                dialog.setContentText(getResources().getString(R.string.rucancelorderstr));
                dialog.setConfirmText(getResources().getString(R.string.yesstr));
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        showReasonDialog();
                    }
                });
                dialog.setCancelButton(getResources().getString(R.string.nostr), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
                dialog.show();
            }
        });

        payOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SweetAlertDialog dialog = new SweetAlertDialog(UserShopOrderItems.this, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText(getResources().getString(R.string.areyousurestr));
                dialog.setContentText(getResources().getString(R.string.rupayonlinestr));
                dialog.setConfirmText(getResources().getString(R.string.yesstr));
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // PaymentActivity receives only the order id under "oid".
                        Intent intent = new Intent(UserShopOrderItems.this, PaymentActivity.class);
                        intent.putExtra("oid", order.getOrderId());
                        startActivity(intent);
                    }
                });
                dialog.setCancelButton(getResources().getString(R.string.nostr), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
                dialog.show();


            }
        });

        // The cancel button starts hidden and is shown again only for open orders in the branch
        // below.
        cancelButton.setVisibility(View.GONE);
        if (order.getCancelDate().equalsIgnoreCase("0")) {
            //canceldate ==0 hd it
            hideStatusDateLayout.setVisibility(View.GONE);
        }
        /* status: 0 or 1 -> open, 2 -> delivered, anything else -> cancelled */
        if (order.getStatus().equalsIgnoreCase("0") || order.getStatus().equalsIgnoreCase("1")) {
            // Open orders (status 0 or 1) can be cancelled; payment type "1" gets the pay-online
            // button, any other type the query section instead.
            statusText.setText(getResources().getString(R.string.orderconfirmstr));
            cancelButton.setVisibility(View.VISIBLE);
            cartActionLayout.setVisibility(View.VISIBLE);
            //if order type is pay online
            if (order.getPaymentType().equalsIgnoreCase("1")) {
                queryLayout.setVisibility(View.GONE);
                payOnlineButton.setVisibility(View.VISIBLE);

            } else {
                queryLayout.setVisibility(View.VISIBLE);
                payOnlineButton.setVisibility(View.GONE);

            }
        } else if (order.getStatus().equalsIgnoreCase("2")) {
            // Delivered orders can only be queried; neither cancel nor payment is offered.
            statusText.setText(getResources().getString(R.string.orderdliverystr));
            cartActionLayout.setVisibility(View.GONE);
            queryLayout.setVisibility(View.VISIBLE);
            payOnlineButton.setVisibility(View.GONE);

        } else {
            // Every other status, including the "3" that cancelOrder sets, hides all actions.
            statusText.setText(getResources().getString(R.string.ordercancelstr));
            cartActionLayout.setVisibility(View.GONE);
            queryLayout.setVisibility(View.GONE);
            payOnlineButton.setVisibility(View.GONE);

        }

        // Runs after the status branch, so the cart action layout ends hidden whatever status the
        // order has.
        cartActionLayout.setVisibility(View.GONE);

        queryButton = (Button) findViewById(R.id.querybtn);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queries open the contact screen with this order's id.
                openContactUs();
            }
        });

        /****set all the itemlist*/
        itemsContainer = (LinearLayout) findViewById(R.id.addynamc);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //now that orderItems are ready lets set them here
        orderItems = order.getItems();
        //fonts
        Typeface customTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "ramabhadra.ttf");
        // One row per item is inflated and appended in list order; the typeface is loaded once
        // above and reused by every row.
        for (OrderItem item : orderItems) {
            final View addView = inflater.inflate(R.layout.order_item_row, null);
            ImageView cartImage = (ImageView) addView.findViewById(R.id.list_image_cart);
            // Each image loads asynchronously from imageBaseUrl plus the item's image name, with
            // the placeholder shown until the load completes.
            RequestCreator creator = Picasso.with(getApplicationContext()).load(imageBaseUrl + item.getImage());
            creator.placeholder(R.drawable.placeholder);
            creator.into(cartImage);
            TextView itemName = (TextView) addView.findViewById(R.id.product_cart_code);
            itemName.setTypeface(customTypeface);
            itemName.setText(item.getName());
            TextView qtyPrice = (TextView) addView.findViewById(R.id.qtyprice);
            qtyPrice.setTypeface(customTypeface);
            String price = item.getPrice();
            DecimalFormat priceFormat = new DecimalFormat("0.00");
            // The unit price is reformatted to two decimals, so "40" becomes "40.00".
            price = priceFormat.format(Double.parseDouble(price));
            // Type "1" quantities are parsed as decimals; other types are parsed as integers,
            // where a value such as "1.5" throws NumberFormatException.
            if (item.getType().equalsIgnoreCase("1")) { //kg
                if (Double.parseDouble(item.getQuantity()) > 1) {
                    // Quantities above one put the lustr text between unit and price; a quantity
                    // of 1 with unit "kg" and price 40 renders as "1 (kg)x40.00".
                    qtyPrice.setText(item.getQuantity() + " (" + item.getUnit() + getResources().getString(R.string.lustr) + price);
                } else {
                    qtyPrice.setText(item.getQuantity() + " (" + item.getUnit() + ")x" + price);
                }
            } else {
                if (Integer.parseInt(item.getQuantity()) > 1) {
                    qtyPrice.setText(item.getQuantity() + " (" + item.getUnit() + getResources().getString(R.string.lustr) + price);
                } else {
                    qtyPrice.setText(item.getQuantity() + " (" + item.getUnit() + ")x" + price);
                }

            }
            TextView subTotal = (TextView) addView.findViewById(R.id.subtotal);
            subTotal.setTypeface(customTypeface);
            // The row subtotal comes from the item's own total price, not from quantity times
            // price.
            double doublePrice = Double.parseDouble(item.getTotalPrice());
            subTotal.setText(getResources().getString(R.string.rsstr) + df2.format(doublePrice));

            itemsContainer.addView(addView);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // On API 17 and above the locale is applied as an override configuration before the base
        // is attached; older versions attach a context wrapped by the delegate instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(languageManager.updateConfigurationLocale(base));
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(languageManager.attachBaseContext(base));
        }
    }

    @Override
    public Context getApplicationContext() {
        // Every use of getApplicationContext in this class, including preferences and Picasso,
        // gets the context as returned by languageManager.getApplicationContext.
        return languageManager.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        // Each lookup passes the Resources through languageManager.getResources before returning them.
        Resources res = super.getResources();
        languageManager.getResources(res);
        return res;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onResume() {
        super.onResume();
        languageManager.onResume(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts as a back press and reports the event as handled.
        onBackPressed();
        return true;
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" timestamp to "EEE d MMM, hh:mm a" in the default locale.
     * Text that does not parse prints a stack trace and returns "" instead of throwing.
     */
    public static String formatDate(String dateToString) {
        String oldstring = dateToString;
        // Formatters are built per call, since SimpleDateFormat is not thread-safe and this method
        // is static.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = s.parse(oldstring);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return "";
        }
        // hh with the a marker gives a 12-hour clock followed by an AM/PM label.
        s = new SimpleDateFormat("EEE d MMM, hh:mm a");
        String newstring = s.format(date);
        return newstring;
    }


    private void showProgress() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        // Not cancelable, so the user cannot close it while a request runs; both response
        // listeners of cancelOrder dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        // Does nothing when no progress dialog exists yet or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showReasonDialog() {
        // Each call replaces the shared field, so cancelOrder always reads the reason typed into
        // the most recent dialog.
        reasonEditText = new EditText(this);
        reasonEditText.setBackgroundResource(R.drawable.edittextborder);
        reasonEditText.setHint(getResources().getString(R.string.reasonstr));
        reasonEditText.setTextColor(Color.BLACK);

        LinearLayout parent = new LinearLayout(getApplicationContext());
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.addView(reasonEditText);

        final SweetAlertDialog dialog = new SweetAlertDialog(UserShopOrderItems.this, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText(getResources().getString(R.string.reasonstr1));
        dialog.setCustomView(parent);
        dialog.setConfirmText(getResources().getString(R.string.yesstr));
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                // An empty reason leaves the dialog open and sends nothing; only a non-empty
                // reason sends status "3" and closes the dialog.
                if (!reasonEditText.getText().toString().equalsIgnoreCase("")) {
                    cancelOrder("3");
                    sDialog.dismiss();
                }
            }
        });
        dialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });
        dialog.show();
    }


    private void openContactUs() {
        Intent intent = new Intent(UserShopOrderItems.this, ContactusActivity.class);
        intent.putExtra("oid", order.getOrderId());
        startActivity(intent);
    }

    /**
     * Posts the status change for this order as form fields. On success the status text, the
     * stored copy and the cancel and pay-online buttons change.
     */
    private void cancelOrder(final String statusStr) {
        showProgress();
        // The target is baseUrl followed by cancelEndpoint.
        String bUrl = baseUrl + cancelEndpoint;
        StringRequest cancelRequest;
        cancelRequest = new StringRequest(Request.Method.POST, bUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        try {
                            // The reply must be JSON with a boolean "error" and a string
                            // "message"; a reply without them ends in the catch below, which only
                            // prints a stack trace after the progress dialog has closed.
                            JSONObject jObj = new JSONObject(response);
                            Boolean error = jObj.getBoolean("error");
                            final String errorMsg = jObj.getString("message");

                            if (!error) {
                                //order  cancelled set current layout
                                order.setStatus("3");
                                statusText.setText(getResources().getString(R.string.ordercancelstr));
                                cancelButton.setVisibility(View.GONE);
                                payOnlineButton.setVisibility(View.GONE);
                                Gson gson = new Gson();
                                // The updated order is stored as JSON under "orderItems" in the
                                // default preferences.
                                String orderItemsStr = gson.toJson(order);
                                SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                appPref.edit().putString("orderItems", orderItemsStr).apply();
                                appPref.edit().commit();
                                final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserShopOrderItems.this, SweetAlertDialog.SUCCESS_TYPE);
                                sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                sweetAlertDialog.setContentText(errorMsg);
                                sweetAlertDialog.show();

                            } else {
                                // The server's message is shown on both success and error replies.
                                final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserShopOrderItems.this, SweetAlertDialog.ERROR_TYPE);
                                sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                sweetAlertDialog.setContentText(errorMsg);
                                sweetAlertDialog.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and HTTP error codes arrive here; a generic network
                        // error text is shown instead of any server message.
                        dismissProgress();
                        Log.d("error", error.toString());
                        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserShopOrderItems.this, SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        sweetAlertDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                        sweetAlertDialog.show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Each request carries the app version in a Version header.
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls this when it builds the request body, so the token, language and
                // reason text are read at that moment.
                SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String ftoken = appPref.getString("ftoken", "");
                //add params
                params.put("token", ftoken);
                params.put("orderid", order.getOrderId());
                // The status is sent exactly as passed; the reason dialog is the only caller and
                // passes "3".
                params.put("status", statusStr);
                params.put("tty", "us");
                params.put("reason", reasonEditText.getText().toString());
                params.put("lang", appPref.getString("culan", ""));

                return params;
            }
        };

        // Each attempt waits up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 60000;//60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        cancelRequest.setRetryPolicy(policy);
        // Adding request to request queue
        BaseApplication.getInstance().addToRequestQueue(cancelRequest);
    }

}
