/*
 * Shows one order, passed in as JSON in the "order" intent extra, and lets the viewer mark it
 * delivered or cancel it with a reason. onCreate parses the order, fills the header fields and a
 * status label, and inflates one row per item with its image, name, quantity with a unit suffix
 * chosen by type, and line total. The deliver button confirms and calls updateOrderStatus with
 * "2". The cancel button confirms, then showReasonDialog collects a reason and calls it with "3".
 * updateOrderStatus posts the new status to the update endpoint and shows the server's message,
 * leaving the rest of the screen unchanged.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import app.ApiConstants;
import app.models.Order;
import app.models.OrderItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItems extends AppCompatActivity {

    /**
     * Replaced by order.getItems() in onCreate; the initial empty list is never shown.
     */
    List<OrderItem> items = new ArrayList<>();
    /**
     * Parsed from the "order" extra. onCreate dereferences it without a check, so callers must
     * supply that extra.
     */
    Order order;

    LinearLayout itemsContainer;
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);
    TextView mobileText;
    TextView addressText;
    TextView dateText;
    TextView totalPriceText;
    TextView statusText;
    public static final String apiBaseUrl = ApiConstants.BASE_URL;
    public static final String updateEndpoint = ApiConstants.UPDATE_ENDPOINT;
    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;
    Button cancelButton;
    Button deliverButton;
    /**
     * Created anew by each showReasonDialog call and read by getParams only when the status is
     * "3".
     */
    EditText reasonEdit;
    private SweetAlertDialog progressDialog;

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void showProgress() {
        progressDialog = new SweetAlertDialog(OrderItems.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper()
                .setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * status is the code sent to the server: "2" from the deliver button and "3" from the reason
     * dialog. Both listeners dismiss the progress dialog first. The status label and buttons on
     * this screen keep their old values after a successful update.
     */
    private void updateOrderStatus(final String status){
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiBaseUrl + updateEndpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        try {
                            // The reply must be JSON with a boolean "error" and a string
                            // "message"; otherwise the exception is only printed and no result
                            // dialog appears.
                            JSONObject jsonObject = new JSONObject(response);
                            Boolean error = jsonObject.getBoolean("error");
                            String message = jsonObject.getString("message");


                            if (!error) {
                                SweetAlertDialog pDialog = new SweetAlertDialog(OrderItems.this, SweetAlertDialog.SUCCESS_TYPE);
                                pDialog.setTitleText("Success");
                                pDialog.setContentText(message);
                                pDialog.show();

                            } else {
                                SweetAlertDialog pDialog = new SweetAlertDialog(OrderItems.this, SweetAlertDialog.ERROR_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                pDialog.setContentText(message);
                                pDialog.show();
                            }
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("error",error.toString());
                        dismissProgress();
                        SweetAlertDialog pDialog = new SweetAlertDialog(OrderItems.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                        pDialog.show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders()  {

                Map<String, String> headers = new HashMap<String, String>();
                // Every update request carries the app version in a "Version" header.
                headers.put("Version", BaseApplication.getInstance().getAppVersion());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {

                // Posting parameters to post url.
                HashMap<String, String> params = new HashMap<>();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                params.put("token", preferences.getString("ftoken", ""));
                params.put("orderid", order.getOrderId());
                params.put("status", status);
                // "tty" is sent with the fixed value "ad" for every status, alongside the stored
                // token and order id.
                params.put("tty", "ad");
                // The reason is added only for cancellation. On a delivery update reasonEdit may
                // still be null, and this check keeps it from being read.
                if(status.equalsIgnoreCase("3")){
                    params.put("reason", reasonEdit.getText().toString());
                }
                // Language code stored under "culan"; an empty string is sent when it is unset.
                params.put("lang", preferences.getString("culan", ""));


                return params;
            }

        };

        // One retry with multiplier 1: the first try waits 60 s and the retry 120 s, about three
        // minutes in total before the network error dialog.
        int socketTimeout = 60000; // 60 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        stringRequest.setRetryPolicy(policy);

        // add the request object to the queue to be executed

        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Builds a vertical layout holding a new EditText and shows it as the dialog's custom view.
     * The confirm button only sends when text was entered.
     */
    private void showReasonDialog(){
        final LinearLayout layout = new LinearLayout(getApplicationContext());
        reasonEdit = new EditText(this);
        reasonEdit.setBackgroundResource(R.drawable.edittextborder);
        reasonEdit.setHint("కారణం");
        reasonEdit.setTextColor(Color.BLACK);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(reasonEdit);
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);

        pDialog.setTitleText("దయచేసి కారణం చెప్పండి.");

        pDialog.setCustomView(layout);

        pDialog.setConfirmText(getResources().getString(R.string.yesstr));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                // An empty reason leaves the dialog open and sends nothing. Any other text, even
                // spaces, sends status "3" and then closes the dialog, while getParams later reads
                // the same reasonEdit.
                if (!reasonEdit.getText().toString().equalsIgnoreCase("")) {
                    updateOrderStatus("3");
                    sDialog.dismiss();
                }


            }
        });
        pDialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });

        pDialog.show();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Apply app specific locale configuration
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(newBase));
            super.attachBaseContext(newBase);
        } else {
            // Wrap the base context with the app locale
            super.attachBaseContext(localeHelper.attachBaseContext(newBase));
        }
    }

    @Override
    public Context getApplicationContext() {
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        localeHelper.getResources(resources);
        return resources;
    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's onCreate runs before super.onCreate and before the layout is inflated, so
        // the strings below follow the selected locale.
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_items);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // When the action bar exists, ab.setTitle below replaces this title.
        toolbar.setTitle("Green Basket Orders");
        final ActionBar ab = getSupportActionBar();
        if(getIntent().hasExtra("order")){
            String jOrder = getIntent().getStringExtra("order");

            Gson gson = new Gson();
            order = gson.fromJson(jOrder, Order.class);
        }
        if (ab != null) {
            // The title is the order's display id followed by " Order"; for example, an id of
            // "A12" gives "A12 Order".
            ab.setTitle(order.getDummyOrderId() + " Order");
            ab.setDisplayHomeAsUpEnabled(true);
        }
        mobileText = findViewById(R.id.mobile);
        mobileText.setText(order.getMobile());
        addressText = findViewById(R.id.adress);
        addressText.setText(order.getAddress());
        dateText = findViewById(R.id.date);
        dateText.setText(order.getDate());
        totalPriceText = findViewById(R.id.tprice);
        totalPriceText.setText(order.getTotalPrice());
        statusText = findViewById(R.id.status);
        cancelButton = findViewById(R.id.cancelbtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog pDialog = new SweetAlertDialog(OrderItems.this, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText("Are you sure?");
                pDialog.setContentText("Do you want to Cancel the Order.");
                pDialog.setConfirmText("Yes,cancel it!");
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // Cancelling takes two steps: this confirmation, then the reason dialog,
                        // which sends the request only when a reason is typed.
                        showReasonDialog();

                    }
                });
                pDialog.setCancelButton("No", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });

                pDialog.show();

            }
        });
        deliverButton = findViewById(R.id.deliverbtn);
        deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog pDialog = new SweetAlertDialog(OrderItems.this, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText("Are you sure?");
                pDialog.setContentText("Do you completed delivery of this Order.");
                pDialog.setConfirmText("Yes,done it!");
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // Delivery needs no reason, so the update is sent straight from this
                        // confirmation with status "2".
                        updateOrderStatus("2");

                    }
                });
                pDialog.setCancelButton("No", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });

                pDialog.show();
            }
        });
        // Status codes map to labels: "0" and "1" show as pending, "2" as delivered, and any other
        // value, including an unknown one, as canceled.
        if(order.getStatus().equalsIgnoreCase("0") || order.getStatus().equalsIgnoreCase("1")){
            statusText.setText("Pending");
        }else if(order.getStatus().equalsIgnoreCase("2")){
            statusText.setText("Delivered");
        }else{
            statusText.setText("Canceled");
        }
        itemsContainer = findViewById(R.id.addynamc);
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getItems must return a non-null list; an empty list adds no rows.
        items = order.getItems();
        // The font asset is loaded once and shared by the three text views of every row.
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "ramabhadra.ttf");
        for (final OrderItem item:items) {
            // inflate a row for each ordered item
            View addView = inflater.inflate(R.layout.order_item_row, null);

            // Each row is inflated without a parent and appended to itemsContainer at the end of
            // the loop, so rows appear in list order.
            ImageView itemimage = (ImageView) addView.findViewById(R.id.list_image_cart);

            // The image URL is imageBaseUrl followed by the item's image path, and the placeholder
            // stays until Picasso's load finishes.
            RequestCreator picasso = Picasso.with(getApplicationContext()).load(imageBaseUrl + item.getImage());
            picasso.placeholder(R.drawable.placeholder);

            picasso.into(itemimage);

            TextView productname = (TextView) addView.findViewById(R.id.product_cart_code);
            productname.setTypeface(tf);
            productname.setText(item.getName());

            TextView qtyprice = (TextView) addView.findViewById(R.id.qtyprice);
            qtyprice.setTypeface(tf);

            // Type "1" and "2" each pick their own unit suffix; any other type value, including an
            // unknown one, gets the third suffix.
            if(item.getType().equalsIgnoreCase("1")){
                qtyprice.setText(item.getQuantity() + " (కేజి)");
            }else if(item.getType().equalsIgnoreCase("2")){
                qtyprice.setText(item.getQuantity() + " (కట్ట/కట్టలు)");
            }else{
                qtyprice.setText(item.getQuantity() + " (కాయ/కాయలు)");
            }


            TextView subtotalText = (TextView) addView.findViewById(R.id.subtotal);
            subtotalText.setTypeface(tf);
            // The line total comes from the item as given, followed by a fixed currency suffix,
            // and nothing here recomputes it from quantity.
            subtotalText.setText(item.getTotalPrice() + " రూ.");



            itemsContainer.addView(addView);

        }


    }

    @Override
    public void onResume(){
        super.onResume();
        // The delegate gets the resumed activity after the framework's own onResume has run.
        localeHelper.onResume(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back key and closes this screen.
        onBackPressed();
        return true;
    }
}
