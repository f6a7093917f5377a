/*
 * Lists the shops of one category and opens a shop's item screen when it is tapped. onCreate reads
 * the category id and name from the intent, restores the shared config, hides the cart badge and
 * starts loadShops. loadShops POSTs the category, stored token, language and config id. Its
 * response listener parses each shop, with its sub-categories, UPI methods and delivery charges,
 * into the shops list and hands that list to a ShopAdapter. onItemClick indexes the same list by
 * adapter position. onResume refreshes the cart badge from BaseApplication and sends the user to
 * MainActivity when no category id arrived.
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApiConstants;
import app.adapters.ShopAdapter;
import app.shop.core.listeners.ItemClickListener;
import app.models.DeliveryCharge;
import app.models.Shop;
import app.models.SubCategory;
import app.models.UpiMethod;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsRestaurantsActivity extends AppCompatActivity implements ItemClickListener {

    public static final String baseUrl = ApiConstants.BASE_URL;
    public static final String shopsPath = ApiConstants.SHOPS_PATH;
    /**
     * Locale delegate; the overrides below route context, application context and resources
     * through it so text follows the chosen app language.
     */
    private LocalizationActivityDelegate localeWrapper = new LocalizationActivityDelegate(this);
    TextView badgeText;
    ShopAdapter adapter;
    ImageButton ordersButton;
    /**
     * Stays "" when the intent has no "category" extra; onResume treats that empty value as the
     * signal to leave for MainActivity.
     */
    String categoryId = "";
    String categoryName = "";
    RecyclerView recyclerView;
    /**
     * Filled only by the response listener and shared by reference with the adapter, so adapter
     * positions in onItemClick index straight into it.
     */
    List<Shop> shops = new ArrayList<>();
    @Override
    protected void attachBaseContext(Context base) {

        // From API 17 the locale goes in as an override configuration on the unchanged base
        // context; older versions get a wrapped context from the delegate instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeWrapper.updateConfigurationLocale(base));
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(localeWrapper.attachBaseContext(base));
        }

    }

    @Override
    public Context getApplicationContext() {
        return localeWrapper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources()
    {
        Resources resources = super.getResources();
        // The delegate adjusts the returned Resources object itself, so every string lookup in
        // this screen uses the app locale.
        localeWrapper.getResources(resources);
        return resources;
    }

    @Override
    public void onBackPressed(){

        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The delegate is told of creation before super.onCreate so the locale is in place before
        // any view is inflated.
        localeWrapper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shops_restaurants);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if(getIntent().hasExtra("category")) {
            categoryId = getIntent().getStringExtra("category");
            categoryName = getIntent().getStringExtra("categoryname");
        }
        if (ab != null) {
            // Without the extras categoryName is still "", so the bar shows an empty title.
            ab.setTitle(categoryName);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        User user;
        com.google.gson.Gson gson = new com.google.gson.Gson();
        if(!sharedPreferences.getString("user", "").equalsIgnoreCase("")) {
            String userJson = sharedPreferences.getString("user", "");
            user = gson.fromJson(userJson, User.class);
        }
        // Reopened in a new process, the screen finds no config: restore it as MainActivity does.
        BaseApplication.getInstance().restoreConfig(sharedPreferences);
        badgeText = (TextView)findViewById(R.id.badge_notification_2);
        // Badge and orders button start hidden; onResume, which follows onCreate, decides whether
        // they show.
        badgeText.setVisibility(View.GONE);
        ordersButton = (ImageButton)findViewById(R.id.ordersdetails);

        ordersButton.setVisibility(View.GONE);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // The row list fills the fixed RecyclerView area.
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.VISIBLE);
        loadShops();

    }

    @Override
    protected void onResume(){
        super.onResume();
        localeWrapper.onResume(this);
        // With no config the badge and button keep whatever visibility they already had. With a
        // cart count of 3 both show and the badge reads "3"; with 0 both are hidden.
        if(BaseApplication.getInstance().getConfig() != null){
            if(BaseApplication.getInstance().getCartCount() > 0){
                ordersButton.setVisibility(View.VISIBLE);
                badgeText.setVisibility(View.VISIBLE);
                badgeText.setText("" + BaseApplication.getInstance().getCartCount());
            }
            else {
                ordersButton.setVisibility(View.GONE);
                badgeText.setVisibility(View.GONE);
                badgeText.setText("" + BaseApplication.getInstance().getCartCount());
            }
        }
        // The request from onCreate is already queued at this point; finishing here only leaves
        // the screen, and MainActivity is started to replace it.
        if(categoryId.equalsIgnoreCase("")){
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    private void loadShops(){
        // The dialog is not cancelable, so it blocks the screen until one of the two listeners
        // calls dismissProgress.
        showProgress();
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                baseUrl+shopsPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the dialog closes even when the JSON turns
                        // out to be malformed.
                        dismissProgress();
                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(response);
                            // getBoolean and getString throw JSONException on a missing key; the
                            // catch below then ends parsing with no message to the user.
                            Boolean error = jsonObj.getBoolean("error");
                            String msg = jsonObj.getString("message");
                            if(!error) {
                                    // getString is used for every field, so one shop lacking a key
                                    // aborts the whole loop. Shops added before it stay in the
                                    // list, but showShops is never reached and nothing is
                                    // displayed.
                                    JSONArray shopsArray = jsonObj.getJSONArray("data");
                                    for (int i = 0; i < shopsArray.length(); i++) {
                                        JSONObject booking = shopsArray.getJSONObject(i);
                                        Shop shop = new Shop();
                                        String title = booking.getString("name");
                                        String sid = booking.getString("id");
                                        String cid = booking.getString("cid");
                                        String img = booking.getString("img");
                                        String orderaccept = booking.getString("orderaccept");
                                        String open = booking.getString("open");
                                        String close = booking.getString("close");
                                        shop.setId(sid);
                                        shop.setName(title);
                                        shop.setCategoryId(cid);
                                        shop.setImage(img);
                                        shop.setOrderAccept(orderaccept);
                                        shop.setOpenTime(open);
                                        shop.setCloseTime(close);
                                        JSONArray catsArray = booking.getJSONArray("subcats");
                                        List<SubCategory> subCategoryList = new ArrayList<>();
                                        for (int c = 0; c < catsArray.length(); c++) {
                                            JSONObject catObj = catsArray.getJSONObject(c);
                                            SubCategory subCategory = new SubCategory();
                                            String catId = catObj.getString("id");
                                            String catName = catObj.getString("name");
                                            String caticon = catObj.getString("icon");
                                            subCategory.setId(catId);
                                            subCategory.setName(catName);
                                            subCategory.setIcon(caticon);
                                            subCategoryList.add(subCategory);
                                        }
                                        shop.setSubCategories(subCategoryList);
                                        List<UpiMethod> upiMethods = new ArrayList<>();
                                        JSONArray upisArray = booking.getJSONArray("upis");
                                        for (int u = 0; u < upisArray.length(); u++) {
                                            JSONObject upiObj = upisArray.getJSONObject(u);
                                            UpiMethod upiMethod = new UpiMethod();
                                            String upiid = upiObj.getString("id");
                                            String upiname = upiObj.getString("name");
                                            String upiicon = upiObj.getString("icon");
                                            String upi = upiObj.getString("upid");
                                            String mid = upiObj.getString("marid");
                                            upiMethod.setId(upiid);
                                            upiMethod.setName(upiname);
                                            upiMethod.setIcon(upiicon);
                                            upiMethod.setUpiId(upi);
                                            upiMethod.setMerchantId(mid);
                                            upiMethods.add(upiMethod);
                                        }
                                        shop.setPaymentMethods(upiMethods);

                                        List<DeliveryCharge> deliveryCharges = new ArrayList<>();
                                        // Each charge entry's "cityid" is stored through
                                        // setCountry.
                                        JSONArray delObj = booking.getJSONArray("delchages");
                                        for (int d = 0; d < delObj.length(); d++) {
                                            JSONObject delObj2 = delObj.getJSONObject(d);
                                            DeliveryCharge deliveryCharge = new DeliveryCharge();
                                            String cityid = delObj2.getString("cityid");
                                            String dcid = delObj2.getString("id");
                                            String charge = delObj2.getString("charge");

                                            deliveryCharge.setCountry(cityid);
                                            deliveryCharge.setId(dcid);
                                            deliveryCharge.setCharge(charge);

                                            deliveryCharges.add(deliveryCharge);
                                        }
                                        shop.setDeliveryCharges(deliveryCharges);
                                        shops.add(shop);
                                    }
                                    // Called once, after every shop is added, so the adapter
                                    // receives the complete list.
                                    showShops(shops);
                            }
                            else {
                                // An error response that carries "app" also needs a "link" string.
                                // Its dialog uses the success style but shows the server message.
                                if(jsonObj.has("app")) {
                                    String link = jsonObj.getString("link");
                                    SweetAlertDialog appDailog = new SweetAlertDialog(ShopsRestaurantsActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                    appDailog.setTitleText(getResources().getString(R.string.thanksstr));
                                    appDailog.setContentText(msg);
                                    appDailog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            // Confirming clears the in-memory config and the login
                                            // flag and removes the stored "warehouse" before the
                                            // link opens.
                                            BaseApplication.getInstance().setConfig(null);
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            sharedPreferences.edit().putBoolean("isuserlogin", false).apply();
                                            sharedPreferences.edit().remove("warehouse").apply();
                                            sharedPreferences.edit().commit();
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            // NEW_TASK together with CLEAR_TASK opens the link in
                                            // a fresh task, so the app's existing screens are
                                            // cleared first.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();

                                        }
                                    });
                                    appDailog.show();
                                }
                                else {
                                    // Any other error response shows only the server message and
                                    // leaves the list empty.
                                    SweetAlertDialog pDialog = new SweetAlertDialog(ShopsRestaurantsActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                    pDialog.setContentText(msg);
                                    pDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network failures and timeouts are only logged. The progress dialog
                        // closes, but the user sees no message and the list stays empty.
                        dismissProgress();
                        Log.d("error", error.toString());

                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The app version goes out as a "Version" header on every shop request.
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("cid", categoryId);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Missing preferences are sent as empty strings. getConfig() must be non-null here
                // or building the body throws.
                params.put("token", sharedPreferences.getString("ftoken", ""));
                params.put("lang", sharedPreferences.getString("culan", ""));
                params.put("whid", BaseApplication.getInstance().getConfig().getId());

                return params;
            }
        };
        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Holds the most recent progress dialog; showProgress replaces it on every call.
     */
    private SweetAlertDialog progDailog;

    private void showProgress(){
        progDailog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progDailog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progDailog.setTitleText(getResources().getString(R.string.loadingstr));
        progDailog.setCancelable(false);
        progDailog.show();
    }

    private void dismissProgress(){
        // Guards against a dialog that was never created or is already gone, so calling this twice
        // does nothing harmful.
        if(progDailog!= null && progDailog.isShowing()) {
            progDailog.dismiss();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Shop shop = shops.get(position);
        // Only shops whose orderAccept equals "1" (case ignored) react to a tap; every other value
        // leaves the tap without effect.
        if(shop.getOrderAccept().equalsIgnoreCase("1")) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            Intent intent = new Intent(this, ShopItemsActivity.class);
            intent.putExtra("category", shop.getCategoryId());

            // The whole shop, including its payment methods and delivery charges, travels as a
            // Gson JSON string. Its sub-categories are also sent separately, and its name goes in
            // as the next screen's "categoryname".
            String shopJson = gson.toJson(shop);
            intent.putExtra("shop", shopJson);
            intent.putExtra("categoryname", shop.getName());
            String subcats = gson.toJson(shop.getSubCategories());
            intent.putExtra("subcats", subcats);
            startActivity(intent);
        }
    }

    private void showShops(List<Shop> shops) {
        // The adapter gets the same list instance that onItemClick reads, so the two stay in step.
        adapter = new ShopAdapter(shops, R.layout.shop_row, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // The click listener is attached after the adapter is set on the RecyclerView, and this
        // activity receives the taps.
        adapter.setOnItemClickListener(this);
    }
}
