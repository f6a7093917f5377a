/*
 * Shows one order and its items, and lets the user cancel it or pay online depending on the
 * order's status and payment type. onCreate parses the Order from the JSON string in the launching
 * intent's "order" extra. It then fills the header views and sets visibility from the status
 * codes, then inflates one row per item into itemsLayout. Cancelling runs through a confirm dialog
 * and then a reason dialog. cancelOrder then posts the request and, on success, marks the order as
 * status "3" on screen and in default preferences. A LocalizationActivityDelegate is hooked into
 * context attachment, application context, resources, onCreate and onResume so the screen follows
 * the app's chosen language.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import app.ApiConstants;
import app.models.Order;
import app.models.OrderItem;
import app.models.User;

public class UserOrderItems extends AppCompatActivity {

    /**
     * Copied from ApiConstants once at class load; cancelOrder joins API_BASE_URL and
     * CANCEL_ORDER_PATH, and each item row joins IMAGE_BASE_URL with the item's image path.
     */
    public static final String API_BASE_URL= ApiConstants.BASE_URL;
    public static final String IMAGE_BASE_URL= ApiConstants.IMAGE_BASE_URL;
    public static final String CANCEL_ORDER_PATH = ApiConstants.CANCEL_ORDER_PATH;
    /**
     * Holds the most recent progress dialog; each showProgress call replaces the reference, so
     * dismissProgress only closes the last one shown.
     */
    private SweetAlertDialog progressDialog;
    TextView mobileText;
    TextView addressText;
    TextView dateText;
    TextView totalPriceText;
    TextView deliveryChargeText;
    TextView deliveryDateText;
    TextView statusText;
    TextView cancelStatusText;
    LinearLayout itemsLayout;

    LinearLayout queryLayout;
    LinearLayout quantityLayout;
    Button queryButton;
    Button cancelButton;
    LinearLayout deliveryChargeLayout;
    /**
     * Parsed once in onCreate and shared by every click handler; cancelOrder's success path
     * changes its status in place before serializing it.
     */
    Order order;
    List<OrderItem> itemList=new ArrayList<>();
    /**
     * Created anew each time the reason dialog opens; cancelOrder's getParams reads it when Volley
     * builds the request body, so it must already exist before cancelOrder runs.
     */
    EditText reasonEdit;
    TextView discountText1;
    TextView discountText;
    ImageButton payOnlineButton;
    /**
     * The null and isShowing checks let this run from either Volley callback even if no dialog was
     * created or it is already closed.
     */
    private void dismissProgress(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

    }
    /**
     * Not cancelable, so the user cannot close the spinner before the cancel request answers and
     * dismissProgress closes it.
     */
    private void showProgress(){
        progressDialog = new SweetAlertDialog(UserOrderItems.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Second step of cancelling, opened from the confirm dialog in onCreate; only a non-empty
     * reason lets it call cancelOrder.
     */
    private void showCancelReasonDialog(){
        reasonEdit = new EditText(this);
        reasonEdit.setBackgroundResource(R.drawable.edittextborder);
        reasonEdit.setHint(getResources().getString(R.string.reasonstr));
        reasonEdit.setTextColor(Color.BLACK);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(reasonEdit);
        SweetAlertDialog reasonDialog = new SweetAlertDialog(UserOrderItems.this, SweetAlertDialog.NORMAL_TYPE);
        reasonDialog.setTitleText(getResources().getString(R.string.reasonstr1));
        reasonDialog.setCustomView(layout);
        reasonDialog.setConfirmText(getResources().getString(R.string.yesstr));
        reasonDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // An empty reason makes the confirm button do nothing and leaves the dialog open;
                // any other text, even a single space, passes.
                if(!reasonEdit.getText().toString().equalsIgnoreCase("")) {
                    // "3" is the same code the success path writes into the order, and onCreate's
                    // final else branch shows it as cancelled.
                    cancelOrder("3");
                    sweetAlertDialog.dismiss();

                }
            }
        })
        .setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

           reasonDialog.show();
    }
    /**
     * Hands the order id to ContactusActivity under the "oid" key, the same key the payment screen
     * receives.
     */
    private void openContactUs(){
        Intent contactusIntent=new Intent(UserOrderItems.this, ContactusActivity.class);
        contactusIntent.putExtra("oid", order.getOrderId());
        startActivity(contactusIntent);
    }
    private LocalizationActivityDelegate localeHelper;

    /**
     * The delegate is built here rather than in onCreate because attachBaseContext runs earlier
     * and already needs it.
     */
    public UserOrderItems(){
        super();
        this.localeHelper = new LocalizationActivityDelegate(this);
    }
    @Override
    protected void attachBaseContext(Context base) {
        // From API 17 the delegate's locale is applied as an override configuration; on older
        // versions the base context itself is wrapped instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final Configuration configuration = this.localeHelper.updateConfigurationLocale(base);
            applyOverrideConfiguration(configuration);
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(this.localeHelper.attachBaseContext(base));
        }
    }

    @Override
    public Context getApplicationContext() {
        Context context = super.getApplicationContext();
        return this.localeHelper.getApplicationContext(context);
    }

    /**
     * Lets the delegate adjust the resources, then returns the same object super supplied.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        this.localeHelper.getResources(resources);
        return resources;
    }


    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is told about creation before super.onCreate so layouts inflate under the
        // chosen locale.
        this.localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_items);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.navorderitems));
        ActionBar actionBar=getSupportActionBar();


        Bundle extras = getIntent().getExtras();
        String orderStr = extras.getString("order","");
        Gson gson = new Gson();
        // Every later step in onCreate reads this parsed order, so its string fields such as
        // prices, status and dates are expected to be present.
        order = gson.fromJson(orderStr, Order.class);


        if(actionBar!=null) {

            actionBar.setTitle(getResources().getString(R.string.navorderitems));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        User user =null;
        if (!prefs.getString("user", "").equalsIgnoreCase("")){
            user = gson.fromJson(prefs.getString("user", ""), User.class);
        }
        deliveryChargeLayout = (LinearLayout) findViewById(R.id.datedeliverychargelay);
        // The check is an exact text match against "0", so a charge sent as "0.00" still shows the
        // layout with a zero amount.
        if(!order.getDeliveryCharge().equalsIgnoreCase("0")){
            deliveryChargeLayout.setVisibility(View.VISIBLE);

        }else{

            deliveryChargeLayout.setVisibility(View.GONE);
        }
        deliveryChargeText= (TextView) findViewById(R.id.datedeliverycharge);

        discountText1=(TextView) findViewById(R.id.discounttxt1);
        discountText=(TextView) findViewById(R.id.discounttxt);
        // Both discount views start hidden and become visible only when the discount is above
        // zero.
        discountText1.setVisibility(View.GONE);
        discountText.setVisibility(View.GONE);
        double actualPrice = Double.parseDouble(order.getTotalPrice());

        double deliveryCharge=Double.parseDouble(order.getDeliveryCharge());
        double discount= Double.parseDouble(order.getDiscount());

        // Always prints two decimals, for example 5 becomes "5.00" and 12.5 becomes "12.50".
        DecimalFormat pricewtoutfloating = new DecimalFormat("0.00");

        // The shown total is the order total plus delivery minus any positive discount, for
        // example total "200", delivery "20", discount "15" gives 205.00.
        double totalPrice=actualPrice+deliveryCharge;
        if(discount>0){
            totalPrice=totalPrice-discount;
            discountText1.setText(getResources().getString(R.string.rsstr)+pricewtoutfloating.format(discount));


            discountText1.setVisibility(View.VISIBLE);
            discountText.setVisibility(View.VISIBLE);
        }

        deliveryChargeText.setText(getResources().getString(R.string.rsstr)+pricewtoutfloating.format(deliveryCharge));
        queryLayout = (LinearLayout) findViewById(R.id.query_leyout);
        quantityLayout = (LinearLayout) findViewById(R.id.cart_plus_minus_layout);
        LinearLayout cancelDateLayout = (LinearLayout) findViewById(R.id.hidestatdate);
        mobileText = (TextView) findViewById(R.id.mobile);
        mobileText.setText(order.getMobile());
        addressText = (TextView) findViewById(R.id.adress);
        addressText.setText(order.getAddress());
        dateText = (TextView) findViewById(R.id.date);
        dateText.setText(formatDate(order.getDate()));
        deliveryDateText = (TextView) findViewById(R.id.datedelivery);
        deliveryDateText.setText(order.getDeliveryDate());
        totalPriceText = (TextView) findViewById(R.id.tprice);
        totalPriceText.setText(pricewtoutfloating.format(totalPrice));
        statusText = (TextView) findViewById(R.id.status);
        cancelStatusText = (TextView) findViewById(R.id.cancelstatus);
        payOnlineButton = (ImageButton) findViewById(R.id.payonline);
        // The shake animation starts on the pay button whatever its final visibility, which is
        // decided further down by status.
        Animation shakeAnimation = AnimationUtils.loadAnimation(this,
                R.anim.shakebtn);
        payOnlineButton.startAnimation(shakeAnimation);
        // A cancel date of "0" means the order has none; the matching layout is hidden a few lines
        // below.
        if(!order.getCancelDate().equalsIgnoreCase("0")){
            cancelStatusText.setText(formatDate(order.getCancelDate()));
        }
        cancelButton = (Button) findViewById(R.id.cancelbtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserOrderItems.this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText(getResources().getString(R.string.areyousurestr));
                sweetAlertDialog.setContentText(getResources().getString(R.string.rucancelorderstr));
                sweetAlertDialog.setConfirmText(getResources().getString(R.string.yesstr))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                showCancelReasonDialog();

                            }
                        })
                        .setCancelButton(getResources().getString(R.string.nostr), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });
        payOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserOrderItems.this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText(getResources().getString(R.string.areyousurestr));
                sweetAlertDialog.setContentText(getResources().getString(R.string.rupayonlinestr));
                sweetAlertDialog.setConfirmText(getResources().getString(R.string.yesstr))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                Intent paymentIntent=new Intent(UserOrderItems.this, PaymentActivity.class);
                                paymentIntent.putExtra("oid", order.getOrderId());
                                startActivity(paymentIntent);

                            }
                        })
                        .setCancelButton(getResources().getString(R.string.nostr), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });
        // Cancel starts hidden and is shown again only in the status "0" or "1" branch.
        cancelButton.setVisibility(View.GONE);
       if(order.getCancelDate().equalsIgnoreCase("0")){
           cancelDateLayout.setVisibility(View.GONE);
        }

        // Status "0" or "1" is treated as confirmed and still cancellable, where payment type "1"
        // offers online payment instead of the query link. Status "2" is delivered, with only the
        // query link. Any other value is shown as cancelled, with neither.
        if(order.getStatus().equalsIgnoreCase("0") || order.getStatus().equalsIgnoreCase("1")){
            statusText.setText(getResources().getString(R.string.orderconfirmstr));
            cancelButton.setVisibility(View.VISIBLE);
            quantityLayout.setVisibility(View.VISIBLE);
            if(order.getPaymentType().equalsIgnoreCase("1")){
                queryLayout.setVisibility(View.GONE);
                payOnlineButton.setVisibility(View.VISIBLE);

            }else{
                queryLayout.setVisibility(View.VISIBLE);
                payOnlineButton.setVisibility(View.GONE);
            }
        }else if(order.getStatus().equalsIgnoreCase("2")){
            statusText.setText(getResources().getString(R.string.orderdliverystr));
            quantityLayout.setVisibility(View.GONE);
            queryLayout.setVisibility(View.VISIBLE);
            payOnlineButton.setVisibility(View.GONE);

        }else{
            statusText.setText(getResources().getString(R.string.ordercancelstr));
            quantityLayout.setVisibility(View.GONE);
            queryLayout.setVisibility(View.GONE);
            payOnlineButton.setVisibility(View.GONE);
        }
        queryButton = (Button) findViewById(R.id.querybtn);
        // The query link opens the contact screen for this order through openContactUs.
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactUs();

            }
        });
        itemsLayout = (LinearLayout) findViewById(R.id.addynamc);
        LayoutInflater inflater = null;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemList = order.getItems();
        // Loaded once outside the loop and shared by the text views of every row.
        Typeface face=Typeface.createFromAsset(getApplicationContext().getAssets(), "ramabhadra.ttf");
        for(OrderItem item : itemList) {

            // Each row is inflated without a parent and attached to itemsLayout at the end of the
            // loop, so rows appear in the order of the item list.
            View parentView = inflater.inflate(R.layout.order_item_row, null);
            ImageView itemImage   = (ImageView) parentView.findViewById(R.id.list_image_cart);
            // Picasso loads the image asynchronously, showing the placeholder until the download
            // finishes.
            RequestCreator imgReq=Picasso.with(getApplicationContext()).load(IMAGE_BASE_URL+item.getImage());
            imgReq.placeholder(R.drawable.placeholder);
            imgReq.into(itemImage);

            TextView itemName   = (TextView) parentView.findViewById(R.id.product_cart_code);
            itemName.setTypeface(face);
            itemName.setText(item.getName());


           TextView qtyPrice= (TextView) parentView.findViewById(R.id.qtyprice);
            qtyPrice.setTypeface(face);

            double unitPrice= Double.parseDouble(item.getPrice());

            String pricewtoutfloatingstr = pricewtoutfloating.format(unitPrice);

            // The line reads weight, unit, unit price with the rsstr prefix, then quantity. For
            // weight "500", unit "g", price "40" and quantity "2" this gives "500 g(" + rsstr +
            // "40.00) x2".
            qtyPrice.setText(item.getWeight()+" "+item.getUnit()+"("+ getResources().getString(R.string.rsstr)+pricewtoutfloatingstr+") x"+item.getQuantity());

            TextView subTotal   = (TextView) parentView.findViewById(R.id.subtotal);
            subTotal.setTypeface(face);
            // The row subtotal comes from the item's own totalPrice rather than being recomputed
            // from price times quantity.
            double subtotalD= Double.parseDouble(item.getTotalPrice());
            subTotal.setText(getResources().getString(R.string.rsstr)+pricewtoutfloating.format(subtotalD));


            itemsLayout.addView(parentView);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Lets the delegate react to a language change made while this screen was in the
        // background.
        this.localeHelper.onResume(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * This parses the server pattern with a 24-hour field and reformats it as weekday, day, short
     * month, 12-hour time and AM/PM marker. Text that does not parse gives an empty string instead
     * of an exception.
     */
    public static String formatDate(String dateStr){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date orderDate = null;
        try {
            orderDate = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(orderDate==null){
            return "";
        }
        // Both patterns use the default locale and time zone, so weekday, month names and the
        // AM/PM marker follow the device language and no time zone shift occurs.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM, hh:mm a");

        return sdf.format(orderDate);

    }
    /**
     * Posts a status change for this order; the only caller passes "3" after a non-empty reason is
     * entered. The progress dialog is shown before queuing, and both callbacks close it.
     */
    private void cancelOrder(final String status){
        showProgress();

        StringRequest postRequest = new StringRequest(Request.Method.POST, API_BASE_URL+ CANCEL_ORDER_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first so the spinner closes on every response path, including
                        // a body that fails to parse.
                        dismissProgress();

                        try {
                            JSONObject resObj = new JSONObject(response);
                            Boolean error = resObj.getBoolean("error");
                            String msg = resObj.getString("message");
                            // The server signals success with "error" false, and its "message"
                            // text is shown in either dialog.
                            if(!error){
                                // Only the in-memory order and the visible status, cancel and pay
                                // views are updated; the screen is not reloaded.
                                order.setStatus("3");
                                statusText.setText(getResources().getString(R.string.ordercancelstr));
                                cancelButton.setVisibility(View.GONE);
                                payOnlineButton.setVisibility(View.GONE);


                                Gson gson = new Gson();
                                String orderJson = gson.toJson(order);
                                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                // The updated order, as Gson JSON, replaces any earlier value
                                // stored under "orderItems" in default preferences.
                                prefs.edit().putString("orderItems", orderJson).apply();
                                prefs.edit().commit();

                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserOrderItems.this, SweetAlertDialog.SUCCESS_TYPE);
                                sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                sweetAlertDialog.setContentText(msg);
                                sweetAlertDialog.show();
                            }else{
                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserOrderItems.this, SweetAlertDialog.ERROR_TYPE);
                                sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                sweetAlertDialog.setContentText(msg);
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
                        Log.d("error", error.toString());
                        dismissProgress();
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(UserOrderItems.this, SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        sweetAlertDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                        sweetAlertDialog.show();
                    }

                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Version", BaseApplication.getInstance().getAppVersion());
                return headers;
            }
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                // "ftoken" may be absent, in which case an empty token is sent.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = prefs.getString("ftoken", "");
                params.put("token",token);
                params.put("orderid",order.getOrderId());
                params.put("status",status);
                params.put("tty","us");
                params.put("reason",reasonEdit.getText().toString());
                // Sends the stored "culan" value as the language, or an empty string when it was
                // never saved.
                String culan=prefs.getString("culan","");
                params.put("lang",culan);

                return params;
            }
        };
        // DefaultRetryPolicy with 60000 ms, one retry and multiplier 1 means the first attempt
        // waits 60 s. The retry then waits 60000 + 60000 × 1 = 120 s before the error listener
        // runs.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        postRequest.setRetryPolicy(policy);
        // Sent through the application-wide queue, which delivers both callbacks on the main
        // thread so they can touch the views directly.
        BaseApplication.getInstance().addToRequestQueue(postRequest);
    }


}
