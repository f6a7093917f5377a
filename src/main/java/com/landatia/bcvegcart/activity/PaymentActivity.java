/*
 * Runs the online UPI payment screen for one order. onCreate reads the stored user and the "oid"
 * intent extra, binds the views and posts the order to the payment-info endpoint. A successful
 * reply sets the two-decimal total and fills upiApps, and addPaymentIcons turns each entry into a
 * tappable icon. A tap calls launchUpiApp, which builds an EasyUpiPayment for the matching app
 * with this activity as status listener. onTransactionCompleted shows the outcome, and only a
 * SUCCESS status is posted to the status endpoint through verifyTransaction.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ApiConstants;
import app.models.UpiMethod;
import app.models.User;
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
import com.shreyaspatil.easyupipayment.EasyUpiPayment;
import com.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import com.shreyaspatil.easyupipayment.model.PaymentApp;
import com.shreyaspatil.easyupipayment.model.TransactionDetails;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the PaymentStatusListener handed to the UPI library in launchUpiApp, so payment
 * results arrive in onTransactionCompleted and onTransactionCancelled.
 */
public class PaymentActivity extends AppCompatActivity implements PaymentStatusListener {

    /**
     * Deserialized from the "user" preference in onCreate; its id is sent in both server requests.
     */
    User userInfo;

    /**
     * totalAmount is set from the payment-info reply and reformatted to two decimals; it is the
     * amount handed to the UPI app.
     */
    String totalAmount, transactionId, transactionRefId;
    /**
     * Overwritten in onCreate by the "oid" intent extra; it is shown on screen, sent in both
     * requests and appended to each generated transaction id.
     */
    String orderId = "0";

    LinearLayout iconContainer;

    /**
     * Filled from the "upis" array of the payment-info reply; entries are appended and never
     * cleared, and launchUpiApp searches it by id.
     */
    List<UpiMethod> upiApps = new ArrayList<>();

    /**
     * Holds only the most recent loader; showLoader replaces it, so hideLoader can dismiss only
     * that one.
     */
    private SweetAlertDialog progressDialog;

    /**
     * Kept so onDestroy can detach the status listener.
     */
    private EasyUpiPayment upiPayment;

    public static final String baseUrl = ApiConstants.BASE_URL;
    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;
    public static final String paymentUrl = ApiConstants.PAYMENT_INFO;
    public static final String statusUrl = ApiConstants.PAYMENT_STATUS;

    private ImageView statusImage;
    private TextView amountText;
    private TextView orderIdText;
    /**
     * Sent as "paytypel" when verifying; starts as "1" and becomes the chosen app's id ("2", "3"
     * or "4") once launchUpiApp picks one.
     */
    String payType = "1";

    /**
     * Applies the app's chosen locale; it is wired into attachBaseContext, onCreate, onResume,
     * getResources and getApplicationContext.
     */
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);

    /**
     * Adds one icon view to iconContainer per entry in upiApps, in list order, without removing
     * existing views, so each call appends a full set. Each icon carries its method id as tag, and
     * the click handler passes that tag to launchUpiApp.
     */
    private void addPaymentIcons() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (UpiMethod mtd : upiApps) {
            // Inflated with no parent; it is attached to the container by addView below.
            View addView = inflater.inflate(R.layout.paymenticons, null);
            ImageView selectedImage = (ImageView) addView.findViewById(R.id.imageView);
            selectedImage.setTag(mtd.getId());
            selectedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = v.getTag().toString();
                    launchUpiApp(tag);
                }
            });

            // The icon URL is the image base URL followed by the method's icon path; the
            // placeholder drawable shows until the image loads.
            Picasso.with(this)
                    .load(imageBaseUrl + mtd.getIcon())
                    .placeholder(R.drawable.placeholder)
                    .into(selectedImage);

            iconContainer.addView(addView);
        }
    }

    /**
     * Launch UPI Application according to id
     *
     * @param id id of paymet App
     */
    private void launchUpiApp(String id) {
        // The loop does not break, so if several entries share an id (compared ignoring case) the
        // last one is used; with no match the method returns without starting anything.
        UpiMethod currentUpiApp = null;
        for (UpiMethod app : upiApps) {
            if (app.getId().equalsIgnoreCase(id)) {
                currentUpiApp = app;
            }
        }
        if (currentUpiApp == null) {
            return;
        }

        /*
         * STEP 1: Configure Payment App
         */
        PaymentApp paymentApp;
        String upiId = currentUpiApp.getUpiId();
        // Built on each tap from the current time in milliseconds and the order id, e.g. time
        // 123456 and order "57" give "FID12345657"; the same string is passed as the reference id.
        String transactionId = "FID" + System.currentTimeMillis() + orderId;

        String transacionRefId = transactionId;
        String description = "Online Payment";
        String amount = totalAmount;

        // Maps the method id to an app: "2" Google Pay, "3" PhonePe, "4" Paytm, and records that
        // id in payType for verifyTransaction. Any other id throws IllegalStateException before a
        // payment is built.
        switch (currentUpiApp.getId()) {
            case "2":
                paymentApp = PaymentApp.GOOGLE_PAY;
                payType = "2";
                break;
            case "3":
                paymentApp = PaymentApp.PHONE_PE;
                payType = "3";
                break;
            case "4":
                paymentApp = PaymentApp.PAYTM;
                payType = "4";
                break;
            default:
                throw new IllegalStateException("Unexpected value: ");
        }

        /*
         * STEP 2: Create instance of EasyUpiPayment
         */
        EasyUpiPayment.Builder builder = new EasyUpiPayment.Builder(this);
        // The payee VPA comes from the selected method's upi id, and the amount is the two-decimal
        // totalAmount string, e.g. "150.00".
        builder.with(paymentApp);
        builder.setPayeeVpa(upiId);
        builder.setPayeeName("greenbasket.example");
        builder.setTransactionId(transactionId);
        builder.setTransactionRefId(transacionRefId);
        builder.setDescription(description);
        builder.setAmount(amount);

        /*
         * STEP 3: Get instance of EasyUpiPayment
         */
        try {
            // If build or startPayment throws, the exception is printed and shown as a short toast
            // prefixed with "Error".
            upiPayment = builder.build();
            /*
             * STEP 4: Display Upi Payment Dialog
             */
            upiPayment.setPaymentStatusListener(this);
            // The listener is set before the payment starts so the result reaches
            // onTransactionCompleted or onTransactionCancelled.
            upiPayment.startPayment();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error" + e.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Must run after setContentView and after orderId is read, because it writes orderId into its
     * text view; the payment-info reply later fills amountText and iconContainer.
     */
    private void bindViews() {
        statusImage = (ImageView) findViewById(R.id.imageView);
        amountText = (TextView) findViewById(R.id.totalpayble);

        orderIdText = (TextView) findViewById(R.id.orderIdtxt);
        orderIdText.setText(orderId);

        iconContainer = (LinearLayout) findViewById(R.id.lm3);
    }

    /**
     * Posts token, order id, user id and language to the payment-info endpoint behind a loader.
     * With "error" false it reads total, transid, transrefid and the "upis" list, then draws the
     * icons. With "error" true it shows either the logout-and-redirect dialog, when an "app" key
     * is present, or an error dialog with the server message. Network failures only hide the
     * loader and log.
     */
    private void requestPayment() {
        showLoader();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl + paymentUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideLoader();
                        try {
                            JSONObject obj = new JSONObject(response);
                            Boolean error = obj.getBoolean("error");
                            String message = obj.getString("message");

                            if (!error) {
                                // getString returns JSON text whether "data" is a nested object or
                                // a JSON string, and that text is parsed again here.
                                JSONObject resData = new JSONObject(obj.getString("data"));
                                DecimalFormat df = new DecimalFormat("0.00");

                                // Reformats the total to two decimals, e.g. "150" becomes "150.00"
                                // and "99.5" becomes "99.50", before it is shown and used as the
                                // UPI amount.
                                totalAmount = resData.getString("total");
                                double dbVal = Double.parseDouble(totalAmount);
                                totalAmount = df.format(dbVal);

                                transactionId = resData.getString("transid");
                                transactionRefId = resData.getString("transrefid");

                                amountText.setText(totalAmount);

                                // Each entry needs id, name, icon, upid and marid. A missing key
                                // throws JSONException, which stops the loop, keeps the entries
                                // already added and skips drawing the icons.
                                JSONArray upis = resData.getJSONArray("upis");
                                for (int i = 0; i < upis.length(); i ++) {
                                    JSONObject up = upis.getJSONObject(i);

                                    UpiMethod um = new UpiMethod();
                                    um.setId(up.getString("id"));
                                    um.setName(up.getString("name"));
                                    um.setIcon(up.getString("icon"));
                                    um.setUpiId(up.getString("upid"));
                                    um.setMerchantId(up.getString("marid"));

                                    upiApps.add(um);
                                }

                                addPaymentIcons();
                            } else {
                                // An "app" key leads to a success-style dialog whose confirm
                                // button clears the stored config, marks the user logged out,
                                // drops the saved warehouse, opens "link" in a new cleared task
                                // and finishes this screen.
                                if (obj.has("app")) {
                                    final String link = obj.getString("link");
                                    SweetAlertDialog pDialog;
                                    pDialog = new SweetAlertDialog(PaymentActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                    pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                    pDialog.setContentText(message);
                                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();

                                            /* Reset Config */
                                            BaseApplication.getInstance().setConfig(null);

                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            prefs.edit().putBoolean("isuserlogin", false).apply();
                                            prefs.edit().remove("warehouse").apply();
                                            prefs.edit().commit();

                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            webIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(webIntent);
                                            finish();
                                        }
                                    });
                                    pDialog.show();
                                } else {
                                    SweetAlertDialog pDialog;
                                    pDialog = new SweetAlertDialog(PaymentActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                    pDialog.setContentText(message);
                                    pDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideLoader();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoader();
                Log.d("error", error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request carries the app version in a "Version" header.
                headers.put("Version", BaseApplication.getInstance().getAppVersion());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Token and language default to empty strings when they are not stored.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String fToken = prefs.getString("ftoken", "");
                String lang = prefs.getString("culan", "");

                params.put("token", fToken);
                params.put("orderid", orderId);
                params.put("userid", userInfo.getId());
                params.put("lang", lang);

                return params;
            }
        };
        // Sets a 60-second initial timeout and one retry. Volley adds timeout × multiplier (1.0)
        // before retrying, so the second attempt allows 120 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * On Success of payment
     */
    private void showSuccess() {
        showToast("Success");
        statusImage.setImageResource(R.drawable.ic_success);
    }

    /**
     * On Failure of payment
     */
    private void showFailure() {
        showToast("Failed");
        statusImage.setImageResource(R.drawable.ic_failed);
    }

    /**
     * On Submission of UPI Payment
     */
    private void showPending() {
        showToast("Pending | Submitted");
        // A submitted payment reuses the success icon; only the toast text differs.
        statusImage.setImageResource(R.drawable.ic_success);
    }

    /**
     * On Cancelled UPI Payment
     */
    @Override
    public void onTransactionCancelled() {
        showToast("Cancelled by user");
        statusImage.setImageResource(R.drawable.ic_failed);
    }

    /**
     * Listener which receiveds Transaction Response
     *
     * @param transactionDetails details of Transaction
     */
    @Override
    public void onTransactionCompleted(TransactionDetails transactionDetails) {
        // Only SUCCESS is reported to the server, with approval number "0" and status "SUCCESS".
        // FAILURE and SUBMITTED only update the screen, and other statuses do nothing.
        Log.d("TransactionDetails", transactionDetails.toString());
        // Uses the id reported back by the UPI app rather than any stored field.
        String transactionId = transactionDetails.getTransactionId();
        switch (transactionDetails.getTransactionStatus()) {
            case SUCCESS:
                showSuccess();
                verifyTransaction(transactionId, "0", "SUCCESS");
                break;
            case FAILURE:
                showFailure();
                break;
            case SUBMITTED:
                showPending();
                break;
        }
    }

    /**
     * Posts the payment result with token, order id, user id, language and payType to the status
     * endpoint. A success reply leads, after confirmation, to MainActivity in a cleared task.
     * Error replies get the same "app" or message handling as requestPayment, and network failures
     * show a network-error dialog.
     */
    private void verifyTransaction(final String tranId, final String apprNo, final String status) {
        showLoader();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl + statusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideLoader();
                        try {
                            JSONObject obj = new JSONObject(response);
                            Boolean error = obj.getBoolean("error");
                            String message = obj.getString("message");

                            if (!error) {
                                SweetAlertDialog pDialog;
                                pDialog = new SweetAlertDialog(PaymentActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                pDialog.setContentText(message);
                                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        Intent intent = new Intent(PaymentActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                pDialog.show();
                            } else {
                                if (obj.has("app")) {
                                    final String link = obj.getString("link");
                                    SweetAlertDialog pDialog;
                                    pDialog = new SweetAlertDialog(PaymentActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                    pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                    pDialog.setContentText(message);
                                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();

                                            /* Reset Config */
                                            BaseApplication.getInstance().setConfig(null);

                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            prefs.edit().putBoolean("isuserlogin", false).apply();
                                            prefs.edit().remove("warehouse").apply();
                                            prefs.edit().commit();

                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            webIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(webIntent);
                                            finish();
                                        }
                                    });
                                    pDialog.show();
                                } else {
                                    SweetAlertDialog pDialog;
                                    pDialog = new SweetAlertDialog(PaymentActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                    pDialog.setContentText(message);
                                    pDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideLoader();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoader();
                Log.d("error", error.toString());
                SweetAlertDialog pDialog;
                pDialog = new SweetAlertDialog(PaymentActivity.this, SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                pDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                pDialog.show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Version", BaseApplication.getInstance().getAppVersion());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String fToken = prefs.getString("ftoken", "");
                String lang = prefs.getString("culan", "");

                params.put("token", fToken);
                params.put("orderid", orderId);
                params.put("userid", userInfo.getId());
                params.put("tranid", tranId);
                params.put("apprno", apprNo);
                params.put("status", status);
                params.put("lang", lang);
                params.put("paytypel", payType);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        BaseApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Showing toast
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no loader was ever created or the latest one is already closed; both the
     * reply path and the catch path call it.
     */
    private void hideLoader () {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the status listener so a late payment result is not delivered to this destroyed
        // activity.
        if (upiPayment != null)
            upiPayment.removePaymentStatusListener();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's onCreate runs before super.onCreate so the locale is in place before any
        // views are created.
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.payonlinestr));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson g = new Gson();
        // Gson yields null for an empty string, so the "user" preference has to be stored before
        // this screen opens.
        userInfo = g.fromJson(prefs.getString("user", ""), User.class);

        // Read before bindViews, which shows it, and before requestPayment, which sends it.
        orderId = getIntent().getStringExtra("oid");
        bindViews();
        requestPayment();
    }

    private void showLoader() {
        // Creates a new non-cancelable progress dialog on each call and replaces the reference to
        // any earlier one.
        progressDialog = new SweetAlertDialog(PaymentActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));

        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // API 17 and above apply the delegate's locale as an override configuration on the
        // unchanged base; older versions receive a wrapped base context instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(base));
            super.attachBaseContext(base);
        }
        else {
            Context newContext = localeHelper.attachBaseContext(base);
            super.attachBaseContext(newContext);
        }
    }

    @Override
    public Context getApplicationContext() {
        // Returns the delegate's locale-aware application context; every preference read here goes
        // through it.
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Lets the delegate update the locale of the same Resources object that is returned.
        localeHelper.getResources(resources);
        return resources;
    }

    @Override
    public void onResume() {
        super.onResume();
        localeHelper.onResume(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like the back key.
        onBackPressed();
        return true;
    }
}
