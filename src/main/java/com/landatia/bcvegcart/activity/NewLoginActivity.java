/*
 * Runs a phone-number login and sign-up screen that talks to a server through three Volley POST
 * calls: login, resend OTP and verify OTP. The login call marks the number as an existing or new
 * user and loads a list of selectable entries, each with its own city list. It also moves the form
 * from the mobile step to the OTP step through startSmsRetriever, and a 70 second countdown gates
 * the resend button. Fields such as isExistingUser, mobileNumber, the selected ids and the
 * coordinates are written by the login response, the spinners and the location callback, then read
 * when verifyOtp builds its parameters. A successful verification stores the user, the chosen
 * entry and the city in default shared preferences and in BaseApplication, then opens MainActivity
 * in a fresh task.
 */
package com.landatia.bcvegcart.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;

import app.ApiConstants;
import app.store.common.listener.SmsListener;
import app.models.AuthUser;
import app.models.DeliveryCharge;
import app.models.SavedAddress;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.receiver.SmsBroadcastReceiver;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks for the credentials client built in onCreate. It also
 * implements SmsListener so the SMS broadcast receiver can hand the OTP text back to this screen.
 */
public class NewLoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, SmsListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Each request URL is BASE_URL followed by one of these paths, joined by plain string
     * concatenation.
     */
    public static final String BASE_URL = ApiConstants.BASE_URL, VERIFY_OTP_URL = ApiConstants.VERIFY_OTP, LOGIN_URL = ApiConstants.LOGIN,
            RESEND_OTP_URL = ApiConstants.RESEND_OTP;
    private static final String EXTRA_VALUE = ApiConstants.EXTRA_VALUE;
    /**
     * Request code that onActivityResult checks to recognise a phone-number hint result; any other
     * code is forwarded to locationPicker.
     */
    private static final int HINT_REQUEST_CODE = 2;
    LinearLayout loginLayout, registerLayout, newAddressLayout;
    EditText mobileEdit, fullNameEdit, addressEdit, referralCodeEdit, otpEdit;
    TextView termsText;
    Button otpButton;
    Button loginButton;
    /**
     * Set from the login response's type field; it decides which checks the OTP button runs and
     * which parameter set verifyOtp sends.
     */
    boolean isExistingUser = false;
    SmsBroadcastReceiver smsReceiver;
    ImageView logoImage;
    /**
     * Both stay 0.0 until requestLocation gets a fix, so login and resend calls made before that
     * send 0.0 for each.
     */
    double latitude = 0.0, longitude = 0.0;
    TextView timerText;
    Button resendButton;
    boolean isLocationGranted = false;
    /**
     * Replaced by every showProgress call, so hideProgress acts only on the most recently created
     * dialog.
     */
    private SweetAlertDialog progressDialog;
    private com.loginext.easylocationpicker.EasyLocation locationPicker;
    /**
     * Overwritten by the mobile value the login response returns; verifyOtp sends this value, not
     * the edit text contents.
     */
    private String mobileNumber = "0";
    private SmartMaterialSpinner warehouseSpinner, citySpinner;
    /**
     * Filled by the login response in the same element order as the names given to the first
     * spinner, which lets a spinner position index into this list.
     */
    List<AuthUser> warehouses = new ArrayList<>();
    /**
     * "0" marks no selection. The OTP button refuses a new-user submission while either id is
     * still "0", and verifyOtp sends them as whid and whcyid.
     */
    String selectedWarehouseId = "0", selectedCityId = "0";
    private AuthUser selectedWarehouse;
    /**
     * Locale delegate hooked into attachBaseContext, getApplicationContext, getResources, onCreate
     * and onResume.
     */
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);
    /**
     * Receives the outcome of a TedPermission check and does nothing beyond setting
     * isLocationGranted.
     */
    PermissionListener permissionListener;

    /**
     * Asks the server to send the OTP again for the number in the mobile field. A success response
     * restarts the resend countdown; otherwise the server's message or a network error dialog is
     * shown.
     */
    private void resendOtp() {
        showProgress();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, BASE_URL + RESEND_OTP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is dismissed before parsing, so it closes even when
                        // the body is not valid JSON.
                        hideProgress();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // getBoolean and getString throw JSONException if a key is missing or
                            // of the wrong type; the catch below only prints the trace and shows
                            // the user nothing.
                            Boolean error = obj.getBoolean("error");
                            String  message = obj.getString("message");
                            // Only the error flag decides the branch; the message is read either
                            // way but shown only on failure.
                            if (!error) {
                                startTimer();
                            }else{
                                SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                pDialog.setContentText(message);
                                pDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("error", error.toString());
                        hideProgress();
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                        pDialog.show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                // Every request in this screen carries the app version in a Version header.
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The mobile number is sent under the key email.
                params.put("email", mobileEdit.getText().toString());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The token is empty when none has been stored yet.
                String ftoken=prefs.getString("ftoken","");
                params.put("token", ftoken);
                // Coordinates are sent as decimal strings built by concatenation; 12.5 becomes
                // "12.5", and before any fix the value is "0.0".
                params.put("clati",""+latitude);
                params.put("clongi",""+longitude);
                // The language is read from the same preferences, and an empty string is sent if
                // none is stored.
                String curLang = prefs.getString("culan","");
                params.put("lang",curLang);
                return params;
            }
        };
        /****
         Retry policy with a 60 second timeout
         ***/
        int socketTimeout = 60000;
        // Keeps the library's default retry count and backoff multiplier and raises only the
        // initial timeout, to 60000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Queued on the application-wide request queue; Volley runs the listeners above on the
        // main thread, which is why they can touch views directly.
        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Sends the typed mobile number to the login endpoint. On success it records the number the
     * server returns, switches the form between existing and new user, and starts SMS retrieval
     * and the resend timer. If a data array is present, it appends one entry per element to
     * warehouses and shows their names in the first spinner.
     */
    private void login() {
        showProgress();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, BASE_URL + LOGIN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        try {
                            JSONObject obj = new JSONObject(response);
                            Boolean error = obj.getBoolean("error");
                            String  message = obj.getString("message");
                            if (!error) {
                                String mobile=obj.getString("mobile");
                                mobileNumber=mobile;
                                String userType= obj.getString("type");
                                // A type of "0", compared ignoring case, marks an existing user:
                                // the sign-up fields are hidden and only the OTP is needed. Any
                                // other value shows the name, address, referral and selection
                                // fields and hides the logo.
                                if(userType.equalsIgnoreCase("0")){
                                    //This is an existing user
                                    isExistingUser=true;
                                    newAddressLayout.setVisibility(View.GONE);
                                    fullNameEdit.setVisibility(View.GONE);
                                    addressEdit.setVisibility(View.GONE);
                                    referralCodeEdit.setVisibility(View.GONE);
                                    termsText.setVisibility(View.GONE);
                                    logoImage.setVisibility(View.VISIBLE);
                                }else{
                                    isExistingUser=false;
                                    newAddressLayout.setVisibility(View.VISIBLE);
                                    fullNameEdit.setVisibility(View.VISIBLE);
                                    addressEdit.setVisibility(View.VISIBLE);
                                    referralCodeEdit.setVisibility(View.VISIBLE);
                                    termsText.setVisibility(View.VISIBLE);
                                    logoImage.setVisibility(View.GONE);
                                }
                                // Starting the retriever is what reveals the OTP step, and it does
                                // so whether the retriever starts or fails.
                                startSmsRetriever();
                                //start resend countdown
                                startTimer();
                                // Entries are appended to warehouses rather than replacing them,
                                // while the spinner receives only the names collected in this
                                // call.
                                if(obj.has("data")){
                                    JSONArray data=obj.getJSONArray("data");
                                    List<String> warehouseNames = new ArrayList<>();

                                    // Each element must carry name, id, vlati, vlong, minorder,
                                    // radius, contact and a city array. A missing key throws and
                                    // ends the loop, which leaves the entries added so far but
                                    // skips the spinner update.
                                    for (int i=0;i<data.length();i++){
                                        JSONObject dataobj=data.getJSONObject(i);
                                        AuthUser user=new AuthUser();
                                        String name=dataobj.getString("name");
                                        String id=dataobj.getString("id");
                                        user.setName(name);
                                        warehouseNames.add(name);
                                        user.setId(id);
                                        String vlati=dataobj.getString("vlati");
                                        String vlong=dataobj.getString("vlong");
                                        String minorder=dataobj.getString("minorder");
                                        String radius=dataobj.getString("radius");
                                        user.setLatitude(vlati);
                                        user.setLongitude(vlong);
                                        user.setMinOrder(minorder);
                                        user.setRadius(radius);
                                        user.setContact(dataobj.getString("contact"));
                                        JSONArray city=dataobj.getJSONArray("city");
                                        List<DeliveryCharge> deliveryCharges=new ArrayList<>();
                                        // Each city becomes a DeliveryCharge in response order, so
                                        // a later city spinner position maps to the same index in
                                        // this list.
                                        for(int j=0;j<city.length();j++){
                                            JSONObject cityobj=city.getJSONObject(j);
                                            DeliveryCharge dc=new DeliveryCharge();
                                            dc.setId(cityobj.getString("id"));
                                            dc.setName(cityobj.getString("name"));
                                            dc.setWarehouseId(cityobj.getString("whid"));
                                            dc.setCharge(cityobj.getString("charge"));
                                            dc.setIsLocal(cityobj.getString("islocal"));
                                            // This second setWarehouseId runs after the whid
                                            // value, so each charge ends up with the id of its
                                            // enclosing element.
                                            dc.setWarehouseId(id);
                                            deliveryCharges.add(dc);
                                        }
                                        user.setDeliveryCharges(deliveryCharges);
                                        warehouses.add(user);
                                    }
                                    // Names are in the order of this response's elements, the same
                                    // order used for the entries appended above.
                                    warehouseSpinner.setItem(warehouseNames);
                                }
                            }else{
                                // For a refusal from the server, the response message is shown and
                                // the form stays on the mobile step.
                                SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                pDialog.setContentText(message);
                                pDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("error", error.toString());
                        hideProgress();
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                        pDialog.show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", mobileEdit.getText().toString());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String ftoken=prefs.getString("ftoken","");
                params.put("token", ftoken);
                params.put("clati",""+latitude);
                params.put("clongi",""+longitude);
                String curLang = prefs.getString("culan","");
                params.put("lang",curLang);
                return params;
            }
        };
        /****
         Retry policy with a 60 second timeout
         ***/
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Creates a new non-cancelable progress dialog on each call and stores it in progressDialog,
     * which always points at the latest one.
     */
    private void showProgress() {
        progressDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    /**
     * Submits the OTP together with mobileNumber from the login response. An existing user sends
     * "0" placeholders for the sign-up fields. A new user sends the typed name, address and
     * referral code, the coordinates from requestLocation and the selected ids. On success the
     * user, entry and city are saved, and a success dialog leads to MainActivity.
     */
    private void verifyOtp() {
        showProgress();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, BASE_URL + VERIFY_OTP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        try {
                            JSONObject obj = new JSONObject(response);
                            Boolean error = obj.getBoolean("error");
                            String  message = obj.getString("message");
                            if (!error) {
                                // The data object must hold uid, uname, utype, umob, procode, img
                                // and an address array. Any missing key jumps to the catch before
                                // anything is saved.
                                JSONObject data=obj.getJSONObject("data");
                                String uid=data.getString("uid");
                                String uname=data.getString("uname");
                                String utype=data.getString("utype");
                                String umob=data.getString("umob");
                                String procode=data.getString("procode");
                                String img=data.getString("img");
                                User user=new User();
                                user.setId(uid);
                                user.setName(uname);
                                user.setType(utype);
                                user.setMobile(umob);
                                //parse addresses
                                JSONArray address = data.getJSONArray("address");
                                List<SavedAddress> addresses=new ArrayList<>();
                                for(int i=0;i<address.length();i++){
                                    JSONObject add=address.getJSONObject(i);
                                    SavedAddress sa=new SavedAddress();
                                    sa.setId(add.getString("addid"));
                                    sa.setAddress(add.getString("address"));
                                    sa.setLatitude(add.getString("addlati"));
                                    sa.setLongitude(add.getString("addlongi"));
                                    sa.setCity(add.getString("addcity"));
                                    addresses.add(sa);
                                }
                                //set addresses on the user object
                                user.setAddresses(addresses);
                                user.setReferralCode(procode);
                                user.setImage(img);
                                //serialize user to json
                                Gson gson = new Gson();
                                // The whole User, address list included, is stored as one JSON
                                // string under the user key.
                                String json = gson.toJson(user);
                                //save user info
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                sharedPreferences.edit().putString("user", json).apply();
                                // Clearing the stored referral code means onCreate will no longer
                                // pre-fill and lock the referral field on a later visit.
                                sharedPreferences.edit().putString("refcode", "").apply();
                                sharedPreferences.edit().putBoolean("isuserlogin", true).apply();
                                sharedPreferences.edit().commit();
                                //save warehouse info
                                for (AuthUser wh : warehouses){
                                    if(wh.getId().equalsIgnoreCase(selectedWarehouseId)){ //wh found
                                        // setConfig makes the entry available app-wide at once,
                                        // while the preferences copy keeps it after the process
                                        // ends.
                                        BaseApplication.getInstance().setConfig(wh);
                                        String jsonw = gson.toJson(wh);
                                        sharedPreferences.edit().putString("warehouse", jsonw).apply();
                                        sharedPreferences.edit().commit();
                                        break;
                                    }
                                }
                                // The break below leaves only the inner loop, so every entry is
                                // scanned. If several entries hold a city with the selected id,
                                // the last one found supplies the saved name and id.
                                for (AuthUser wh : warehouses){
                                    //check for city
                                    for (DeliveryCharge deliveryCharge : wh.getDeliveryCharges()){
                                        if(deliveryCharge.getId().equalsIgnoreCase(selectedCityId)){
                                            //city found
                                            BaseApplication.getInstance().setCityName(deliveryCharge.getName());
                                            BaseApplication.getInstance().setCityId(deliveryCharge.getId());
                                            sharedPreferences.edit().putString("cityname",deliveryCharge.getName()).apply();
                                            sharedPreferences.edit().putString("cityid",deliveryCharge.getId()).apply();
                                            sharedPreferences.edit().commit();
                                            break;
                                        }
                                    }
                                }

                                // Navigation waits for the confirm button, although the login data
                                // is already saved by this point.
                                SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                pDialog.setContentText(message);
                                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        //Redirect to main screen here
                                        Intent intent = new Intent(NewLoginActivity.this, MainActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes this screen
                                        // and everything under it from the back stack, so going
                                        // back from MainActivity does not return here.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();

                                    }
                                });
                                pDialog.show();
                            }else{
                                SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                pDialog.setContentText(message);
                                pDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("error", error.toString());
                        hideProgress();
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                        pDialog.show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String ftoken=prefs.getString("ftoken","");
                params.put("token", ftoken);
                params.put("mobile",mobileNumber);
                // The OTP text is read when the request is sent, so text filled in by
                // onOtpReceived is included.
                params.put("otp",otpEdit.getText().toString());
                // The branch follows isExistingUser as last set by the login response.
                if(isExistingUser){
                    //existing user
                    params.put("islogin","0");
                    params.put("name","0");
                    params.put("address","0");
                    params.put("refcode","0");
                    // Existing users send 0 for both coordinates instead of the stored latitude
                    // and longitude.
                    params.put("clati",""+0);
                    params.put("clongi",""+0);
                    params.put("whid","0");
                    params.put("whcyid","0");
                }else{
                    //new user
                    params.put("islogin","1");
                    params.put("name",fullNameEdit.getText().toString());
                    params.put("address",addressEdit.getText().toString());
                    params.put("refcode",referralCodeEdit.getText().toString());
                    // newlatilogi is sent only on the new-user path, and always as "0".
                    params.put("newlatilogi","0");
                    params.put("clati",""+latitude);
                    params.put("clongi",""+longitude);
                    params.put("whid",selectedWarehouseId);
                    params.put("whcyid",selectedCityId);
                }
                String curLang = prefs.getString("culan","");
                params.put("lang",curLang);
                return params;
            }
        };
        /****
         Retry policy with a 60 second timeout
         ***/
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    // wrap the base context with the selected locale
    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 17 the locale is applied as an override configuration before the unchanged base
        // context is attached. Earlier versions attach a context already wrapped by the delegate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // override the configuration with the selected locale
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(newBase));
            super.attachBaseContext(newBase);
        } else {
            // older versions wrap the base context instead
            super.attachBaseContext(localeHelper.attachBaseContext(newBase));
        }
    }

    // application context with the selected locale
    @Override
    public Context getApplicationContext() {
        // Returns the delegate's context, so the preference reads and the receiver registration in
        // this class all go through it.
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    // apply the selected locale to the app resources
    @Override
    public Resources getResources() {
        // The delegate is handed the framework Resources, and that same object is returned.
        Resources resources = super.getResources();
        localeHelper.getResources(resources);
        return resources;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A hint result fills the mobile field with the credential id, but only when the result is
        // OK and carries data.
        if (requestCode == HINT_REQUEST_CODE) {
            //Results from reading hints.
            if (resultCode == RESULT_OK && data != null) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                mobileEdit.setText(credential.getId());
            }
        } else if (locationPicker != null) {
            locationPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       // The delegate's onCreate runs before super.onCreate.
       localeHelper.onCreate();
       super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);
        //custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The title is blanked and the up arrow is shown; onSupportNavigateUp routes the arrow to
        // back handling.
        if (ab != null) {
            ab.setTitle("");
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // These are the mobile step and the OTP step, whose visibility startSmsRetriever swaps.
        loginLayout = (LinearLayout) findViewById(R.id.login_layout);
        registerLayout = (LinearLayout) findViewById(R.id.reglayout);
        newAddressLayout = (LinearLayout) findViewById(R.id.newaddliner);
        logoImage = (ImageView) findViewById(R.id.logoimg);
        timerText = (TextView) findViewById(R.id.timertxt);
        resendButton = (Button) findViewById(R.id.resendotp);
        // Resend asks for confirmation first, and only the confirm button calls resendOtp.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog sDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText(getResources().getString(R.string.warningstr));
                sDialog.setContentText(getResources().getString(R.string.resentstrtxt));
                sDialog.setConfirmText(getResources().getString(R.string.yesstr));
                sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        resendOtp();
                    }
                });
                sDialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
                sDialog.show();
            }
        });
        mobileEdit = (EditText) findViewById(R.id.logMobile);
        fullNameEdit = (EditText) findViewById(R.id.fullName);
        addressEdit = (EditText) findViewById(R.id.location);
        referralCodeEdit = (EditText) findViewById(R.id.referalcode);
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String refcode=prefs.getString("refcode","");
        // A stored referral code is shown and locked against editing. Any other case leaves the
        // field editable.
        if(!refcode.equalsIgnoreCase("")){
            referralCodeEdit.setText(refcode);
            referralCodeEdit.setEnabled(false);
            referralCodeEdit.setFocusable(false);
            referralCodeEdit.setCursorVisible(false);
            referralCodeEdit.setKeyListener(null);
        }else{
            referralCodeEdit.setEnabled(true);
        }
        otpEdit = (EditText) findViewById(R.id.login_OTP);
        termsText = (TextView) findViewById(R.id.terms_conditions);
        otpButton = (Button) findViewById(R.id.otpBtn);
        loginButton = (Button) findViewById(R.id.loginBtn);
        // Both spinners start empty: the first is filled by the login response, and the second by
        // a selection in the first.
        warehouseSpinner = (SmartMaterialSpinner) findViewById(R.id.spinner1);
        citySpinner = (SmartMaterialSpinner) findViewById(R.id.spinner2);
        // Choosing an entry resets selectedCityId to "0" and refills the city spinner from that
        // entry's charges in list order.
        warehouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                //get selected warehouse and fill its cities
                AuthUser warehouse = warehouses.get(position);
                selectedWarehouse = warehouse;
                selectedWarehouseId = warehouse.getId();
                selectedCityId = "0";
                List<String> cities=new ArrayList<>();
                for(DeliveryCharge dc:warehouse.getDeliveryCharges()){
                    cities.add(dc.getName());
                }
                // The city items are replaced for the new warehouse, and selectedCityId stays "0"
                // until the city spinner reports a selection of its own.
                citySpinner.setItem(cities);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Only the entry id is reset here; the city id keeps its last value.
                selectedWarehouseId ="0";
            }
        });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the charges of the entry that matches selectedWarehouseId,
                // in the same order the city names were added.
                for(AuthUser wh : warehouses){
                    if(wh.getId().equalsIgnoreCase(selectedWarehouseId)){
                        //get selected city
                        DeliveryCharge dc = wh.getDeliveryCharges().get(position);
                        selectedCityId=dc.getId();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedCityId ="0";
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = mobileEdit.getText().toString();
                // Both checks reject the same case, an empty field, so any non-empty text, even
                // spaces, goes to login.
                if (!mobile.equals("") && mobile.length() != 0) {
                    login();
                } else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.entermobilehintstr));
                    pDialog.show();
                }
            }
        });
        otpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fullName = fullNameEdit.getText().toString();
                String address = addressEdit.getText().toString();
                String otp = otpEdit.getText().toString();
                // An existing user needs only a non-empty OTP.
                if(isExistingUser){
                    if (!otp.equalsIgnoreCase("") && otp.length() != 0) {
                        verifyOtp();
                    } else {
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.enterotphintstr));
                        pDialog.show();
                    }
                }else{
                    //new user
                    if (fullName.equalsIgnoreCase("") || fullName.length() == 0) {
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.enternamehintstr));
                        pDialog.show();
                    } else if (address.equalsIgnoreCase("") || address.length() == 0) {
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.enterhnohintstr));
                        pDialog.show();
                    }  else if (selectedWarehouseId.equalsIgnoreCase("0")){
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.entercityhintstr));
                        pDialog.show();
                    } else if(selectedCityId.equalsIgnoreCase("0")){
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.entervillhintstr));
                        pDialog.show();
                    }else if (otp.equalsIgnoreCase("") || otp.length() == 0) {
                        SweetAlertDialog pDialog = new SweetAlertDialog(NewLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.enterotphintstr));
                        pDialog.show();
                    } else {
                        // With permission already recorded, submission waits for a location fix,
                        // because requestLocation calls verifyOtp once a location arrives.
                        if(isLocationGranted) {
                            //already granted
                            requestLocation();
                        }else{
                            // Without permission, a new listener is installed and the check runs
                            // again. Granting only sets the flag, so the user has to tap again to
                            // submit.
                            if(permissionListener!=null){
                                //release listener
                                permissionListener = null;
                            }
                            permissionListener = new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    isLocationGranted = true;
                                }
                                @Override
                                public void onPermissionDenied(List<String> deniedPermissions) {
                                    isLocationGranted = false;
                                }
                            };
                            TedPermission.Builder builder = TedPermission.with(NewLoginActivity.this);
                            builder.setPermissionListener(permissionListener);
                            builder.setRationaleTitle(getResources().getString(R.string.requirpermission));
                            builder.setRationaleMessage(getResources().getString(R.string.acceptallperstr));
                            builder.setGotoSettingButtonText(getResources().getString(R.string.settingstr));
                            builder.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                            builder.check();
                        }
                    }
                }
            }
        });
        // The screen starts on the mobile step, and the OTP step appears once the SMS retriever
        // starts or fails to start.
        loginLayout.setVisibility(View.VISIBLE);
        registerLayout.setVisibility(View.GONE);
        //auto read sms
        smsReceiver = new SmsBroadcastReceiver();
        // enableAutoManage ties the credentials client's connect and disconnect to this activity's
        // lifecycle and reports failures to onConnectionFailed.
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.enableAutoManage(this, this);
        apiClientBuilder.addApi(Auth.CREDENTIALS_API);
        apiClientBuilder.build();
        smsReceiver.setSmsListener(NewLoginActivity.this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The receiver is registered on the application context for SMS_RETRIEVED_ACTION only,
        // until onDestroy.
        getApplicationContext().registerReceiver(smsReceiver, filter);
        //request location permission
        permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                isLocationGranted = true;
            }
            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                isLocationGranted = false;
            }
        };
        TedPermission.Builder builder = TedPermission.with(NewLoginActivity.this);
        builder.setPermissionListener(permissionListener);
        builder.setRationaleTitle(getResources().getString(R.string.requirpermission));
        builder.setRationaleMessage(getResources().getString(R.string.acceptallperstr));
        builder.setGotoSettingButtonText(getResources().getString(R.string.settingstr));
        builder.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        builder.check();
        //end request permission
    }

    @Override
    public void onResume() {
        super.onResume();
        localeHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered through the same application context used for registration in onCreate,
        // before the framework teardown.
        getApplicationContext().unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the framework the up press was handled.
        onBackPressed();
        return true;
    }

    /**
     * Each call starts a new 70 second countdown that ticks once a second. While it runs, the
     * timer text is shown and the resend button is hidden; when it finishes, the two swap.
     */
    private void startTimer() {
        new CountDownTimer(70000, 1000) {
            // With 65000 ms left, minutes are 1 minus 0 whole hours, which is 1, and seconds are
            // 65 minus 60, which is 5, giving 01:05. The hour term is 0 for any value under an
            // hour.
            public void onTick(long millisUntilFinished) {
                timerText.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
                // remaining time as mm:ss
                timerText.setText(""+String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            public void onFinish() {
                timerText.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }
    /**
     * Gets a single location fix and then submits. It asks for high-accuracy updates every 10 s,
     * at most every 3 s, on the current thread's looper, and the callback removes itself on its
     * first result.
     */
    private void requestLocation() {
        showProgress();
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // If neither fine nor coarse location is granted, the progress dialog is closed and
        // nothing is submitted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hideProgress();
            return;
        }
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                LocationServices.getFusedLocationProviderClient(NewLoginActivity.this).removeLocationUpdates(this);
                if (locationResult != null) {
                    if (locationResult.getLocations().size() > 0) {
                        // The last location in the batch is the newest one, so its coordinates are
                        // used.
                        int index = locationResult.getLocations().size() - 1;
                        latitude = locationResult.getLocations().get(index).getLatitude();
                        longitude = locationResult.getLocations().get(index).getLongitude();
                        // This progress dialog is hidden before verifyOtp opens its own.
                        hideProgress();
                        verifyOtp();
                    }
                }
            }
        }, Looper.myLooper());
    }
    private void hideProgress() {
        // Does nothing when no dialog has been created or the latest one is already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Left empty, so connection outcomes of the credentials client are not acted on.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    @Override
    public void onConnectionSuspended(int cause) {

    }
    @Override
    public void onOtpTimeout() {
        // Called through SmsListener. It only shows a message, and the resend button still follows
        // the countdown.
        Toast.makeText(this, "Time out, please resend", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onOtpReceived(String messageText) {
        // The received text is placed as-is into the OTP field; submission still needs the OTP
        // button.
        otpEdit.setText(messageText);
    }
    @Override
    public void onConnected(Bundle bundle) {

    }
    /**
     * Starts SMS retrieval. It switches from the mobile step to the OTP step on both success and
     * failure, so the step change does not depend on the retriever starting.
     */
    public void startSmsRetriever() {
        // Get an instance of the SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // Start listening for a matching SMS message; it is delivered via a Broadcast Intent
        // with action SmsRetriever#SMS_RETRIEVED_ACTION.
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Retriever started, show the OTP layout
                registerLayout.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.GONE);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Without the retriever the OTP is typed by hand, so the OTP layout is shown
                registerLayout.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.GONE);
            }
        });
    }
}
