/*
 * Shows the signed-in user's orders in a list and fetches them from the server whenever the screen
 * resumes or is pulled to refresh. loadOrders posts the stored user's id and mobile, a saved token
 * and a language code. It parses the JSON reply into Order objects, each with its own OrderItem
 * list, and passes the shared orders list to OrderAdapter through showOrders. A progress dialog
 * opens when a load starts and closes on a reply, an error or a pause. Tapping an order with the
 * "phone" click type opens one of two detail screens, chosen by the order's status.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ApiConstants;
import app.adapters.OrderAdapter;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import app.models.Order;
import app.models.OrderItem;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own item click listener; the adapter reports taps through onOrderClick with
 * a position that indexes into orders.
 */
public class UserOrdersActivity extends AppCompatActivity implements OrderAdapter.ViewHolder.OnItemClickListener {


    /**
     * loadOrders joins BASE_URL and ORDERS_PATH into one URL for the POST.
     */
    public static final String BASE_URL = ApiConstants.BASE_URL;
    public static final String ORDERS_PATH = ApiConstants.USER_ORDERS;

    /**
     * showProgress replaces this with a new dialog on each call, so dismissProgress can only close
     * the most recent one.
     */
    private SweetAlertDialog progressDialog;
    /**
     * Created during field initialisation with this activity, so it exists before
     * attachBaseContext and the context and resources overrides run.
     */
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    OrderAdapter adapter;
    /**
     * A single list object is reused for every load: it is cleared and refilled in place, and the
     * same object is passed to showOrders each time.
     */
    List<Order> orders=new ArrayList<>();
    /**
     * Holds only the most recent request, reassigned by each loadOrders call, so onPause can
     * cancel it.
     */
    StringRequest request;

    /**
     * Read from preferences in onCreate; getParams takes its id and mobile for every request.
     */
    User user;

    @Override
    protected void attachBaseContext(Context base) {
        // On API 17 and above, the delegate's locale is applied as an override configuration and
        // the base context is attached unchanged. Older versions attach the context wrapped by the
        // delegate instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(
                    base));
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(localeHelper.attachBaseContext(base));
        }
    }

    @Override
    public Context getApplicationContext() {
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // The delegate's return value is ignored; the same Resources object that super returned
        // goes back to the caller.
        localeHelper.getResources(resources);
        return resources;
    }

    /**
     * Only defers to super; onSupportNavigateUp sends the toolbar Up arrow through here, so both
     * exits behave the same.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is notified before super.onCreate and before the layout is inflated.
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_orders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(getResources().getString(R.string.yourorderstr));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The user was stored as JSON under "user", and Gson rebuilds it into a User object here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = prefs.getString("user", "");
        user = gson.fromJson(json,User.class);

        recyclerView =  findViewById(R.id.recyclerView);
        // Item changes are expected not to change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        swipeRefresh =  findViewById(R.id.refreshView);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is turned off at once, because the progress dialog opened by
                // loadOrders shows that loading is in progress.
                swipeRefresh.setRefreshing(false);
                loadOrders();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        localeHelper.onResume(this);
        // onResume also follows onCreate, so this call performs the first load as well as
        // reloading after returning from a detail screen.
        loadOrders();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume loads the orders again, so a pending load and its dialog end here.
        request.cancel();
        dismissProgress();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void loadOrders(){
        // A new blocking dialog is shown for each load, including loads started by
        // pull-to-refresh.
        showProgress();
        request=new StringRequest(
                Request.Method.POST,
                BASE_URL+ORDERS_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is closed before parsing, so it closes even when the reply
                        // fails to parse.
                        dismissProgress();
                        try {
                            JSONObject object=new JSONObject(response);
                            // Both "error" and "message" must be present; a missing key throws
                            // JSONException, which the catch below only logs.
                            Boolean error=object.getBoolean("error");
                            String message=object.getString("message");

                            if(!error){
                                // Clearing before refilling keeps repeated loads from appending
                                // duplicate orders.
                                if(orders.size()>0){
                                    orders.clear();
                                }
                                JSONArray jsonArray=object.getJSONArray("data");
                                // Each element of "data" becomes one Order. A missing key in any
                                // element throws and ends the whole loop, so showOrders is not
                                // reached for that reply.
                                for (int i=0;i<jsonArray.length();i++){
                                    JSONObject obj=jsonArray.getJSONObject(i);
                                    Order order = new Order();
                                    String oid = obj.getString("oid");
                                    String name = obj.getString("name");
                                    String price = obj.getString("price");
                                    String mobile = obj.getString("mobile");
                                    String date = obj.getString("date");
                                    String address= obj.getString("address");
                                    String qty= obj.getString("qty");
                                    String status= obj.getString("status");
                                    String statusDate= obj.getString("statusdate");
                                    String deliveryTime= obj.getString("deliverytime");
                                    String deliveryCharge=obj.getString("delcharge");
                                    String cityname=obj.getString("cityname");
                                    String dummyOrderId=obj.getString("dummyoid");
                                    // "isedit" is optional, and only the value "1" (case ignored)
                                    // makes an order editable. For example, "1" gives true, while
                                    // "0", "yes" or an absent key give false.
                                    if(obj.has("isedit")){
                                        String isedit=obj.getString("isedit");
                                        if(isedit.equalsIgnoreCase("1")){
                                            order.setEditable(true);
                                        }else{
                                            order.setEditable(false);
                                        }
                                    }else{
                                        order.setEditable(false);
                                    }

                                    JSONArray items=obj.getJSONArray("items");
                                    List<OrderItem> itemList=new ArrayList<>();
                                    // Each order carries a nested "items" array, turned into a
                                    // fresh OrderItem list per order.
                                    for (int j=0;j<items.length();j++){
                                        JSONObject jsonObject=items.getJSONObject(j);
                                        OrderItem item=new OrderItem();
                                        String itemName = jsonObject.getString("iname");
                                        String itemType= jsonObject.getString("itype");
                                        String image= jsonObject.getString("img");
                                        String orderItemId= jsonObject.getString("oii");
                                        String itemId= jsonObject.getString("iid");
                                        String quantity=jsonObject.getString("qty");
                                        String vegweight=jsonObject.getString("vegweight");
                                        String weight=jsonObject.getString("item_weight");
                                        String itemPrice=jsonObject.getString("price");
                                        String itemTotal=jsonObject.getString("total");
                                        // The item's "vegweight" value is stored as its unit, and
                                        // "item_weight" is stored as its weight.
                                        item.setUnit(vegweight);
                                        item.setOrderItemId(orderItemId);
                                        item.setWeight(weight);
                                        item.setQuantity(quantity);
                                        item.setPrice(itemPrice);
                                        item.setTotalPrice(itemTotal);
                                        item.setType(itemType);
                                        item.setName(itemName);
                                        item.setImage(image);
                                        item.setItemId(itemId);

                                        itemList.add(item);
                                    }

                                    // The payment fields are read only after the items loop has
                                    // finished.
                                    String payType=obj.getString("paytypel");
                                    String typeName=obj.getString("paytypelname");
                                    String discount=obj.getString("discount");
                                    order.setPaymentType(payType);
                                    order.setPayTypeName(typeName);
                                    order.setDiscount(discount);
                                    order.setCityName(cityname);
                                    order.setDeliveryCharge(deliveryCharge);
                                    order.setItems(itemList);
                                    order.setStatus(status);
                                    order.setShopId(obj.getString("shopid"));
                                    order.setOrderId(oid);
                                    order.setName(name);
                                    order.setTotalPrice(price);
                                    order.setMobile(mobile);
                                    order.setQuantity(qty);
                                    order.setDate(date);
                                    // The server's "statusdate" value is stored as the order's
                                    // cancel date.
                                    order.setCancelDate(statusDate);
                                    order.setAddress(address);
                                    order.setDeliveryDate(deliveryTime);
                                    order.setDummyOrderId(dummyOrderId);
                                    orders.add(order);
                                }
                                // The same orders list object is passed to showOrders on every
                                // successful load.
                                showOrders(orders);
                            }else{
                                // Only the presence of an "app" key is checked; its value is never
                                // read, and the target comes from "link".
                                if(object.has("app")){
                                    // Server sent a link to open: clear the login state and leave for it
                                    String link=object.getString("link");
                                    SweetAlertDialog pMessage = new SweetAlertDialog(UserOrdersActivity.this,SweetAlertDialog.SUCCESS_TYPE);
                                    pMessage.setTitleText(getResources().getString(R.string.thanksstr));
                                    pMessage.setContentText(message);
                                    pMessage.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog pDialog) {
                                            pDialog.dismiss();
                                            // Clears the application's config, marks the user as
                                            // logged out and removes the stored "warehouse" entry.
                                            // Each edit is applied separately.
                                            BaseApplication.getInstance().setConfig(null);
                                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            defaultSharedPreferences.edit().putBoolean("isuserlogin", false).apply();
                                            defaultSharedPreferences.edit().remove("warehouse").apply();
                                            defaultSharedPreferences.edit().commit();
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            // NEW_TASK together with CLEAR_TASK starts the link in
                                            // a fresh task in place of the current one, and
                                            // finish() also closes this screen.
                                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(browserIntent);
                                            finish();
                                        }
                                    });
                                    pMessage.show();
                                }else{
                                    // Any other failure shows the server's message in an error
                                    // dialog and leaves the current list unchanged.
                                    SweetAlertDialog pMessage = new SweetAlertDialog(UserOrdersActivity.this,SweetAlertDialog.ERROR_TYPE);
                                    pMessage.setTitleText(getResources().getString(R.string.oopsstr));
                                    pMessage.setContentText(message);
                                    pMessage.show();
                                }
                            }
                        } catch (JSONException e) {
                            // Parse failures only print a stack trace; the user sees no message,
                            // and the list keeps whatever it held.
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error the dialog closes and the error is only
                        // logged, so the previous list stays on screen.
                        dismissProgress();
                        Log.d("error", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Each request carries a "Version" header with the app version reported by
                // BaseApplication.
                Map<String, String> headers = new HashMap<>();
                String version = BaseApplication.getInstance().getAppVersion();
                headers.put("Version", version);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // The parameters are sent as the POST form body. The token comes from "ftoken" and
                // the language from "culan", and both default to an empty string when missing.
                Map<String, String> params = new HashMap<>();
                SharedPreferences defaultSharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token=defaultSharedPreferences.getString("ftoken", "");
                params.put("token", token);
                params.put("userid",user.getId());
                params.put("mobile",user.getMobile());
                String sellanguage=defaultSharedPreferences.getString("culan", "");
                params.put("lang", sellanguage);
                return params;
            }

        };
        // Volley's DefaultRetryPolicy waits 60000 ms and allows 1 retry. With the default
        // multiplier of 1, the timeout grows by 60000 × 1, so the retry gets 120000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the application-wide Volley queue, and its listeners run on the main
        // thread.
        BaseApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onOrderClick(int position,View view,String clickType) {
        // The position comes from the adapter and is used directly as an index into orders.
        Order order=orders.get(position);
        // Only the "phone" click type does anything here; any other click type is ignored.
        if(clickType.equalsIgnoreCase("phone")){
            // Status "0" opens UserOrderItems, and any other status, such as "1", opens
            // UserShopOrderItems. Both receive the whole order as Gson JSON under the "order"
            // extra.
            if(order.getStatus().equalsIgnoreCase("0")){
                Intent intent=new Intent(this,UserOrderItems.class);
                String order_str=new Gson().toJson(order);
                intent.putExtra("order",order_str);
                startActivity(intent);
            }else{
                Intent intent=new Intent(this,UserShopOrderItems.class);
                String order_str=new Gson().toJson(order);
                intent.putExtra("order",order_str);
                startActivity(intent);
            }

        }
    }

    private void showOrders(List<Order> data){
        // The adapter is built once, on the first successful load; later calls reuse it and only
        // signal a data change.
        if (adapter == null) {
            adapter = new OrderAdapter(this,this,data, this);
        }

        // The animator is replaced and the adapter set again on every call, even when the adapter
        // is unchanged.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void showProgress(){
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        // The progress bar colour is parsed from a hex colour string.
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        // Because the dialog cannot be cancelled, the back key does not close it; only
        // dismissProgress does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress(){
        // The null check covers a call before any dialog has been created. The isShowing check
        // lets this run twice, as on a reply followed by onPause, without closing an already
        // closed dialog.
        if(progressDialog!=null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }
}
