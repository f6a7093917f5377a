/*
 * Shows a contact form where the user picks one of four reasons, types a message and posts it to
 * the contact endpoint with Volley. onCreate fills the name and phone from the "user" JSON in
 * default preferences and shows the configured contact number. It also wires the reason spinner,
 * which writes queryOption, and the submit button; the optional "oid" extra sets orderId. Submit
 * checks the reason and message, asks for confirmation, and only then calls sendContactRequest,
 * whose getParams reads user, the edit texts, orderId and queryOption when Volley builds the body.
 * The server reply selects one of three dialogs, one of which clears the stored login flag and
 * opens a link, while the context, resources and lifecycle overrides route locale handling through
 * LocalizationActivityDelegate.
 */
package com.landatia.bcvegcart.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import app.ApiConstants;
import app.models.AuthUser;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactusActivity extends AppCompatActivity {
    /**
     * Parsed from the "user" preference in onCreate; it stays null when that preference is empty,
     * and then getParams sends the typed name and phone instead.
     */
    User user;
    /**
     * Sent as "odid"; onCreate replaces it with the "oid" intent extra when present, otherwise "0"
     * is sent.
     */
    String orderId = "0";
    /**
     * Reason index as a string, written by the spinner listener; "0" means no reason is chosen and
     * makes the submit button show an error instead of sending.
     */
    String queryOption = "0";

    /**
     * Built at field initialization because attachBaseContext runs before onCreate and already
     * calls into it.
     */
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);

    public static final String apiBaseUrl = ApiConstants.BASE_URL;
    public static final String contactEndpoint = ApiConstants.CONTACT_ENDPOINT;
    EditText phoneEdit;
    EditText nameEdit;
    TextView contactText;
    EditText messageEdit;
    Button submitButton;
    private SweetAlertDialog progressDialog;
    private List<String> options;
    private SmartMaterialSpinner reasonSpinner;
    Bitmap image;
    /**
     * Written by permissionListener with the outcome of the storage and camera permission check
     * started in onCreate.
     */
    boolean permissionGranted;
    PermissionListener permissionListener;

    /**
     * Shows the non-cancelable progress dialog, then queues a POST. Both the response and error
     * listeners dismiss it before showing a result dialog. Parameters come from getParams when
     * Volley builds the body, so they reflect the fields and queryOption at that moment.
     */
    private void sendContactRequest() {
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiBaseUrl + contactEndpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        try {
                            // The reply must be a JSON object with a boolean "error" and a string
                            // "message". If the body is not JSON or either key is missing, the
                            // JSONException is only printed and no result dialog appears, though
                            // the progress dialog is already gone.
                            JSONObject jsonObject = new JSONObject(response);
                            Boolean error = jsonObject.getBoolean("error");
                            String message = jsonObject.getString("message");


                            // On success only the message box is cleared; name, phone, reason and
                            // orderId stay as they were, so a second submit reuses them.
                            if(!error){
                                SweetAlertDialog pDialog = new SweetAlertDialog(ContactusActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                pDialog.setContentText(message);
                                pDialog.show();
                                image = null;
                                messageEdit.setText("");

                            } else if(jsonObject.has("app")){
                                String link = jsonObject.getString("link");
                                SweetAlertDialog pDialog = new SweetAlertDialog(ContactusActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                pDialog.setContentText(message);
                                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        // Confirming clears the in-memory config, sets
                                        // "isuserlogin" to false and removes "warehouse" from
                                        // default preferences before opening the link and
                                        // finishing this screen.
                                        BaseApplication.getInstance().setConfig(null);
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        preferences.edit().putBoolean("isuserlogin", false).apply();
                                        preferences.edit().remove("warehouse").apply();
                                        preferences.edit().commit();
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                                        // FLAG_ACTIVITY_NEW_TASK, so the two are added as a pair.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        ContactusActivity.this.finish();
                                    }
                                });
                                pDialog.show();

                            }else{
                                // Any other error reply shows the server's message and leaves the
                                // form as typed, so the user can correct it and submit again.
                                SweetAlertDialog pDialog = new SweetAlertDialog(ContactusActivity.this, SweetAlertDialog.ERROR_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                pDialog.setContentText(message);
                                pDialog.show();
                            }
                        }catch (JSONException jex){
                            jex.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("error",error.toString());
                        dismissProgress();
                        SweetAlertDialog pDialog = new SweetAlertDialog(ContactusActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                        pDialog.show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders()  {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Version", BaseApplication.getInstance().getAppVersion());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {

                // Posting parameters to post url.
                HashMap<String, String> params = new HashMap<>();
                // user is null when no "user" JSON was saved in preferences. The typed phone and
                // name are then sent, and userid falls back to "0".
                params.put("mobile", user != null ? user.getMobile() : phoneEdit.getText().toString());
                params.put("name", user != null ? user.getName() : nameEdit.getText().toString());
                params.put("message", messageEdit.getText().toString());
                if(user != null){
                    params.put("userid", user.getId());
                }else{
                    params.put("userid", "0");
                }


                params.put("odid", orderId);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContactusActivity.this);
                // Token saved under "ftoken". When nothing is stored, an empty string is sent.
                params.put("token", preferences.getString("ftoken", ""));

                // Sent as the 1-based reason; for example, choosing the third spinner entry sends
                // "3".
                params.put("queryOption", queryOption);
                // Language code stored under "culan"; an empty string is sent when it is unset.
                params.put("lang", preferences.getString("culan", ""));


                // imgp is always "0" here, since no image data is added to the parameters.
                params.put("imgp", "0");

                return params;
            }

        };

        // DefaultRetryPolicy(60000, 1, 1f) allows one retry and grows the timeout by the
        // multiplier: the first try waits 60 s, the retry 60000 + 60000 × 1 = 120000 ms. The
        // progress dialog can therefore stay up about three minutes before the error listener
        // runs.
        int socketTimeout = 60000; // 60 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        stringRequest.setRetryPolicy(policy);

        // add the request object to the queue to be executed

        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * The null and isShowing checks let both listeners call this whether or not the dialog was
     * created or is still open.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Each call creates a new dialog and overwrites progressDialog, so dismissProgress closes only
     * the most recent one. setCancelable(false) keeps the back key from hiding it while the
     * request runs.
     */
    private void showProgress() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper()
                .setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // On API 17 and newer the delegate's locale configuration is applied as an override before
        // the base context is attached; older versions attach a context already wrapped by the
        // delegate.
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
        // Passes the real application context through the delegate, so preference reads and other
        // calls here that use getApplicationContext get the app's locale as well.
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        // The Resources are handed to the delegate before being returned, so every getString call
        // in this activity goes through it.
        Resources resources = super.getResources();
        localeHelper.getResources(resources);
        return resources;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's onCreate runs before super.onCreate and before the layout is inflated, so
        // the strings loaded below use the selected locale.
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactus);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only records the outcome; the callback arrives after the user answers the system prompt
        // or the rationale and denied dialogs built below.
        permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                permissionGranted = true;
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                permissionGranted = false;
            }
        };
        TedPermission.Builder builder = TedPermission.with(this);
        builder.setPermissionListener(permissionListener);
        builder.setRationaleTitle(getResources().getString(R.string.requirpermission));
        builder.setRationaleMessage(getResources().getString(R.string.acceptallperstr));
        builder.setDeniedTitle(getResources().getString(R.string.perdeniedstr));
        builder.setDeniedMessage(getResources().getString(R.string.perdeniedphotostr));
        builder.setGotoSettingButtonText(getResources().getString(R.string.settingstr));
        // check() starts the permission request at once, so the prompt can appear over the form as
        // soon as it opens.
        builder.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)
                .check();


        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.contactustr));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // A caller that passes "oid" ties this message to that order; without the extra, "0" is
        // sent.
        if(getIntent().hasExtra("oid")){
            orderId = getIntent().getStringExtra("oid");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        // An empty or missing "user" preference leaves user null, so the name and phone fields
        // stay empty for manual entry.
        if(!preferences.getString("user", "").equalsIgnoreCase("")){
            user = gson.fromJson(preferences.getString("user", ""),User.class);
        }
        phoneEdit = findViewById(R.id.phone);
        nameEdit = findViewById(R.id.name);
        contactText = findViewById(R.id.contactno);
        // getConfig() must return non-null here, because getContact is called without a check.
        AuthUser authUser = BaseApplication.getInstance().getConfig();
        contactText.setText(getResources().getString(R.string.callsusstr) + authUser.getContact());
        messageEdit = findViewById(R.id.message);
        if(user != null){
            phoneEdit.setText(user.getMobile());
            nameEdit.setText(user.getName());
        }
        reasonSpinner = findViewById(R.id.spinner1);
        options = new ArrayList<>();
        options.add(getResources().getString(R.string.contactoptionsstr1));
        options.add(getResources().getString(R.string.contactoptionsstr2));
        options.add(getResources().getString(R.string.contactoptionsstr3));
        options.add(getResources().getString(R.string.contactoptionsstr4));
        reasonSpinner.setItem(options);
        // Positions are 0-based and stored plus one, so the first reason becomes "1". This keeps
        // "0" free to mean that nothing is selected, which the submit check rejects.
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                queryOption = (position+1)+"";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                queryOption = "0";
            }
        });
        submitButton = findViewById(R.id.submitcontact);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: reason first, then message. Only when both pass is the
                // confirmation shown, and the message test looks only at length, so text made only
                // of spaces passes.
                if(queryOption.equalsIgnoreCase("0")){
                    SweetAlertDialog pDialog = new SweetAlertDialog(ContactusActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.errorproblemstr));
                    pDialog.show();
                }else if(messageEdit.getText().length() == 0){
                    SweetAlertDialog pDialog = new SweetAlertDialog(ContactusActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.enteryourproblemstr));
                    pDialog.show();
                }else{
                    SweetAlertDialog pDialog = new SweetAlertDialog(ContactusActivity.this, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.areyousurestr));
                    pDialog.setContentText(getResources().getString(R.string.sendreantoustr));
                    pDialog.setConfirmText(getResources().getString(R.string.yesstr));
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The request is sent only from this confirm callback; choosing the
                            // cancel button closes the dialog and sends nothing.
                            sDialog.dismissWithAnimation();
                            sendContactRequest();
                        }
                    });
                    pDialog.setCancelButton(getResources().getString(R.string.nostr), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    });

                    pDialog.show();
                }
            }
        });




    }

    @Override
    public void onResume(){
        super.onResume();
        // The delegate gets the resumed activity after the framework's own onResume has run.
        localeHelper.onResume(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
