/*
 * Lets the user pick a delivery area under a warehouse. On creation it POSTs once to the list
 * endpoint, parses the JSON into AuthUser groups that each hold DeliveryCharge children, and shows
 * them in an ExpandableListView. Tapping a child opens a confirm dialog. Confirming stores the
 * group and the chosen child in default shared preferences and in BaseApplication, clears the cart
 * when a different warehouse was configured, and finishes with RESULT_OK. allWarehouses is shared
 * between the response parser and the click handler, which indexes it by group position, so its
 * order has to match the adapter's headers.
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
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ApiConstants;
import app.adapters.NearPlacesAdapter;
import app.models.AuthUser;
import app.models.DeliveryCharge;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;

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

public class WareHouseActivity extends AppCompatActivity {

    /**
     * Joined with listPath to form the single POST URL used by loadWarehouses.
     */
    public static final String baseUrl = ApiConstants.BASE_URL;
    /**
     * Declared final without an initializer, so the static block below must assign it exactly
     * once.
     */
    public static final String listPath;
    ExpandableListView listView;
    NearPlacesAdapter adapter;//custom Adapter class for ExpandableListView
    private SweetAlertDialog progressDialog;
    /**
     * Filled by the response parser in server order. The child click handler reads it by
     * groupPosition, which lines up only because showWarehouses builds headerList from this same
     * list in the same order.
     */
    List<AuthUser> allWarehouses = new ArrayList<>();
    /**
     * Holds copies carrying only id and name, one per warehouse, in allWarehouses order.
     */
    List<AuthUser> headerList;//to store all the groups
    /**
     * Keyed by warehouse id. If two warehouses shared an id, the later one's charges would replace
     * the earlier one's here.
     */
    HashMap<String, List<DeliveryCharge>> childMap;//to store all the group's items
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);

    static {
        String host = ApiConstants.host;
        String apiKey = ApiConstants.apiKey;
        // Runs once at class load and gives the static final listPath its value.
        listPath = ApiConstants.listPath;
    }

    /**
     * Back is ignored, so this screen closes only after a confirmed choice or through the update
     * dialog's link.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void attachBaseContext(Context context) {
        // On API 17 and later, the delegate's locale configuration is applied as an override
        // before the base context is attached, because it must be in place before any resources
        // are fetched. Older versions get a wrapped base context instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(context));
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(localeHelper.attachBaseContext(context));
        }
    }

    @Override
    public Context getApplicationContext() {
        // Every caller gets the context after localeHelper.getApplicationContext, including the
        // preference lookups in this class.
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // The delegate is handed the resources to adjust for the current locale. The same object
        // is then returned.
        localeHelper.getResources(resources);
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale delegate starts before the activity's own onCreate, so setContentView already
        // sees the selected locale.
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ware_house);
        listView = findViewById(R.id.lvExp);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // to get a child's id
                long childid = adapter.getChildId(groupPosition, childPosition);
                // groupPosition indexes allWarehouses directly. This works because headers were
                // built from that list in the same order.
                final AuthUser group = allWarehouses.get(groupPosition);
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(WareHouseActivity.this, SweetAlertDialog.WARNING_TYPE);
                // The message wraps the chosen child's name between two strings: yourstr1, then
                // the name, then yourstr2.
                sweetAlertDialog.setTitleText(getResources().getString(R.string.warningstr))
                        .setContentText(getResources().getString(R.string.yourstr1)
                                + " " + group.getDeliveryCharges().get(childPosition).getName() + " " + getResources().getString(R.string.yourstr2))
                        .setConfirmText(getResources().getString(R.string.yesstr))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog lDialog) {
                                lDialog.dismiss();
                                long childid = adapter.getChildId(groupPosition, childPosition);
                                // The cart, its total and the discount are reset only when a
                                // config already exists and its id differs from the chosen
                                // warehouse, ignoring case. With no prior config, or with the same
                                // warehouse chosen again, the cart is kept.
                                if (BaseApplication.getInstance().getConfig() != null) {
                                    if (!BaseApplication.getInstance().getConfig().getId().equalsIgnoreCase(group.getId())) {
                                        BaseApplication.getInstance().setCartCount(0);
                                        BaseApplication.getInstance().getCartItems().clear();
                                        BaseApplication.getInstance().setCartTotal(0);
                                        BaseApplication.getInstance().setDiscount(0);

                                    }
                                }


                                Gson gson = new Gson();
                                // The whole group is serialized, including every delivery charge
                                // it holds. cityname and cityid, by contrast, keep only the child
                                // the user picked.
                                String json = gson.toJson(group);
                                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                // Each key is written through its own editor with apply, so the
                                // three values are queued as separate writes.
                                preferences.edit().putString("warehouse", json).apply();
                                preferences.edit().putString("cityname", group.getDeliveryCharges().get(childPosition).getName()).apply();
                                preferences.edit().putString("cityid", group.getDeliveryCharges().get(childPosition).getId()).apply();
                                preferences.edit().commit();


                                // The same choice is mirrored into BaseApplication, so the
                                // in-memory state matches what was just written to preferences.
                                BaseApplication.getInstance().setConfig(group);
                                BaseApplication.getInstance().setCityName(group.getDeliveryCharges().get(childPosition).getName());
                                BaseApplication.getInstance().setCityId(group.getDeliveryCharges().get(childPosition).getId());

                                Intent i = new Intent();
                                // The result intent carries no extras. A caller learns the choice
                                // from preferences or from BaseApplication.
                                setResult(RESULT_OK, i);
                                finish();

                            }
                        }).setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog lDialog) {
                                lDialog.dismiss();
                            }
                        }).show();
                // Returns false whether or not the user confirms. The choice is acted on later, in
                // the dialog's confirm listener.
                return false;
            }
        });
        headerList = new ArrayList<AuthUser>();
        childMap = new HashMap<String, List<DeliveryCharge>>();
        loadWarehouses();
    }

    @Override
    public void onResume() {
        super.onResume();
        localeHelper.onResume(this);
    }

    // builds the group headers and the child lists, then attaches the adapter
    private void showWarehouses(List<AuthUser> allWarehouses) {
        // Headers are appended to headerList rather than replacing it. onCreate creates that list
        // empty, so each call adds one full set.
        for (AuthUser group : allWarehouses) {
            AuthUser header = new AuthUser();
            header.setId(group.getId());
            header.setName(group.getName());
            headerList.add(header);
        }
        // Each warehouse's charge list goes in under its id. The adapter looks up children through
        // this map.
        for (AuthUser content : allWarehouses) {
            childMap.put(content.getId(), content.getDeliveryCharges());
        }
        adapter = new NearPlacesAdapter(this, headerList, childMap, this);
        listView.setAdapter(adapter);
    }

    private void loadWarehouses() {
        // The progress dialog is non-cancelable and is hidden first thing in both the response
        // listener and the error listener.
        showProgress();
        StringRequest strReq;
        strReq = new StringRequest(Request.Method.POST,
                baseUrl + listPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();
                try {
                    final JSONObject jObj = new JSONObject(response);
                    // Every response must carry "error" and "message". If either is missing, the
                    // JSONException below is only printed and the list stays empty.
                    Boolean error = jObj.getBoolean("error");
                    String errorMsg = jObj.getString("message");


                    if (!error) {
                        JSONArray warehousesArray = jObj.getJSONArray("data");
                        for (int i = 0; i < warehousesArray.length(); i++) {
                            JSONObject wobj = warehousesArray.getJSONObject(i);
                            AuthUser warehouse = new AuthUser();

                            // Each field is read with getString, which throws if the key is
                            // absent. One bad entry ends the loop, so warehouses already parsed
                            // stay in allWarehouses but are never shown.
                            String warehouseName = wobj.getString("name");
                            String warehouseId = wobj.getString("id");
                            String vlati = wobj.getString("vlati");
                            String vlong = wobj.getString("vlong");
                            String minorder = wobj.getString("minorder");
                            String radius = wobj.getString("radius");
                            String defaultdelcharge = wobj.getString("defaultdelcharge");

                            warehouse.setName(warehouseName);
                            // A defaultdelcharge of "1" marks the charge as not applicable. Any
                            // other value, for example "0", marks it applicable.
                            if (defaultdelcharge.equalsIgnoreCase("1")) {
                                warehouse.setChargeApplicable(false);
                            } else {
                                warehouse.setChargeApplicable(true);
                            }
                            warehouse.setLatitude(vlati);
                            warehouse.setId(warehouseId);
                            warehouse.setLongitude(vlong);
                            warehouse.setMinOrder(minorder);
                            warehouse.setRadius(radius);
                            warehouse.setContact(wobj.getString("contact"));


                            // The "subarr" entries become this warehouse's DeliveryCharge children
                            // in server order. That is the order childPosition indexes in the
                            // click handler.
                            JSONArray categoriesArray = wobj.getJSONArray("subarr");
                            List<DeliveryCharge> deliveryCharges = new ArrayList<>();
                            for (int j = 0; j < categoriesArray.length(); j++) {
                                JSONObject categoryObj = categoriesArray.getJSONObject(j);
                                DeliveryCharge refrerral = new DeliveryCharge();
                                refrerral.setId(categoryObj.getString("id"));
                                refrerral.setName(categoryObj.getString("name"));
                                refrerral.setWarehouseId(categoryObj.getString("whid"));
                                refrerral.setCharge(categoryObj.getString("charge"));
                                refrerral.setIsLocal(categoryObj.getString("islocal"));
                                deliveryCharges.add(refrerral);
                            }
                            warehouse.setDeliveryCharges(deliveryCharges);
                            allWarehouses.add(warehouse);

                        }
                        // The list is built only after every entry has parsed.
                        showWarehouses(allWarehouses);

                    } else {
                        // An error response that carries an "app" key shows the message in a
                        // success-style dialog. Confirming clears the config, marks the user
                        // logged out, removes the stored warehouse, and opens "link" in a new task
                        // that clears the current one.
                        if (jObj.has("app")) {
                            final String link = jObj.getString("link");
                            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(WareHouseActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr))
                                    .setContentText(errorMsg)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog lDialog) {
                                            lDialog.dismiss();
                                            BaseApplication.getInstance().setConfig(null);
                                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            preferences.edit().putBoolean("isuserlogin", false).apply();
                                            preferences.edit().remove("warehouse").apply();
                                            preferences.edit().commit();
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);

                                            finish();


                                        }
                                    }).show();
                        } else {
                            // Without "app", the message is only shown in a dialog. Since back is
                            // ignored, the user stays on an empty list.
                            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(WareHouseActivity.this, SweetAlertDialog.ERROR_TYPE);
                            sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr))
                                    .setContentText(errorMsg)
                                    .show();

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgress();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are told in a dialog whose confirm loads the list again, since
                // back does not leave this screen.
                hideProgress();
                Log.d("error", error.toString());
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(WareHouseActivity.this, SweetAlertDialog.ERROR_TYPE);
                // The dialog cannot be dismissed by back or an outside tap, so confirming, and
                // with it a retry, is the only way forward.
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr))
                        .setContentText(getResources().getString(R.string.networkerrorstr))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog lDialog) {
                                lDialog.dismiss();
                                // The retry posts a fresh request, which opens a new progress
                                // dialog.
                                loadWarehouses();
                            }
                        }).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request carries the app version as a "Version" header.
                headers.put("Version", BaseApplication.getInstance().getAppVersion());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Without a stored ftoken the server gets "0" as the token. uid is always "0", and
                // lang is the saved "culan", or empty if none was saved.
                String ftoken = preferences.getString("ftoken", null);
                if (ftoken == null) {
                    params.put("token", "0");
                } else {
                    params.put("token", ftoken);
                }
                params.put("uid", "0");
                params.put("lang", preferences.getString("culan", ""));
                return params;
            }

        };

        // Volley's DefaultRetryPolicy takes an initial timeout, a retry count and a backoff
        // multiplier. Each retry adds timeout × multiplier to the timeout, so the single retry
        // waits 60000 + 60000 × 1 = 120000 ms. Before the error listener fires, that adds up to
        // 180 s at most.
        int socketTimeout = 60000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1);

        strReq.setRetryPolicy(policy);
        // Adding request to volley request queue
        BaseApplication.getInstance().addToRequestQueue(strReq);
    }

    private void showProgress() {
        // Each call makes a new dialog and keeps only the latest in progressDialog. Callers hide
        // the previous one before showing another, as the retry path does.
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // Checking for null and for isShowing lets this be called before any dialog exists or
        // after one has been dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
