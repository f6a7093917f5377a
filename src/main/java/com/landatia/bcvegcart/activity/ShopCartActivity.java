/*
 * Shows one shop's cart and takes the user from quantity changes through coupon, address, delivery
 * details and UPI payment to order submission. onCreate reads the user from preferences and the
 * shop from the intent, then builds a bottom sheet for address and payment choice. The place-order
 * button leads to showAddressDialog, whose sheet button runs validateAndPlaceOrder, then
 * requestDeliveryInfo, showDeliveryChargeDialog and startPayment; only a SUCCESS status in
 * onTransactionCompleted reaches submitOrder. Cart total, count, items and discount live in the
 * BaseApplication singleton, while fields such as paymentType, deliveryCharge, deliveryDate,
 * deliverySlot and couponCode carry the user's choices from one step to the next.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.ApiConstants;
import app.adapters.ProductAdapter;
import app.models.DeliveryCharge;
import app.models.OrderItem;
import app.models.SavedAddress;
import app.models.Shop;
import app.models.UpiMethod;
import app.models.User;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.shreyaspatil.easyupipayment.EasyUpiPayment;
import com.shreyaspatil.easyupipayment.model.PaymentApp;
import com.shreyaspatil.easyupipayment.model.TransactionDetails;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCartActivity extends AppCompatActivity implements ProductAdapter.ProductHolder.ProductActionListener, com.shreyaspatil.easyupipayment.listener.PaymentStatusListener {
    /**
     * Endpoint paths from ApiConstants; each request URL is formed as baseUrl plus one of these
     * paths, and image paths are appended to imageBaseUrl.
     */
    public static final String baseUrl = ApiConstants.BASE_URL;
    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;
    public static final String submitOrderUrl = ApiConstants.PLACE_ORDER;
    public static final String deliveryInfoUrl = ApiConstants.DELIVERY_INFO;
    public static final String mapApiKey = ApiConstants.MAP_API_KEY;
    public static final String couponUrl = ApiConstants.APPLY_COUPON;
    RecyclerView cartRecycler;
    ProductAdapter cartAdapter;
    TextView cartTotal;
    /**
     * Free-text address typed in the bottom sheet; submitOrder sends it as "address" when the
     * new-address checkbox is chosen, and stores it as a SavedAddress after success.
     */
    EditText newAddressInput;
    LinearLayout newAddressLayout;
    BottomSheetDialog bottomSheet;
    /**
     * The two checkboxes are kept mutually exclusive by their listeners in onCreate; which one is
     * checked decides the "isnew" flag sent to the server.
     */
    CheckBox savedAddressCheck;
    CheckBox newAddressCheck;
    /**
     * Filled by showAddressDialog with one RadioButton per saved address in the current city; each
     * button's view id is the address id, so getCheckedRadioButtonId yields the id sent to the
     * server.
     */
    RadioGroup addressGroup;
    RadioGroup addressGroupHidden;
    /**
     * Deserialized from the "user" preference; its id, mobile and addresses feed the address list
     * and every request body.
     */
    User user;
    boolean orderEnabled;
    boolean isLoggedIn;
    /**
     * Replaced in onCreate by the list from BaseApplication; onItemAction edits it in place and
     * hands it back through setCartItems.
     */
    List<OrderItem> cartItems = new ArrayList<>();
    /**
     * Rebuilt by submitOrder just before its request, and read by that request's getParams when
     * the body is built.
     */
    JSONArray itemsJson = new JSONArray();
    /**
     * Sent as "newlati"; reset to "0" whenever the address mode changes, when the sheet opens and
     * after an order.
     */
    String latitude = "0";
    /**
     * Charge string taken from the shop's DeliveryCharge entry for the current city in
     * showDeliveryChargeDialog; startPayment parses it as a double, so it must hold a plain
     * number.
     */
    String deliveryCharge = "0";
    private Button placeOrderButton;
    private Button placeOrderSheetButton;
    /**
     * Replaced by each showLoading call, so dismissLoading closes only the most recent progress
     * dialog.
     */
    private SweetAlertDialog progressDialog;
    private List<DeliveryCharge> deliveryCharges = new ArrayList<>();
    private ImageButton couponButton;
    /**
     * deliveryDate, deliverySlot and deliveryText start as "0" and are filled from the
     * delivery-info response keys ndeliverydate, ndeliveryslot and dtxt.
     */
    private String deliveryDate = "0";
    private String deliverySlot = "0";
    private String deliveryText = "0";
    /**
     * Parsed from the "shop" intent extra; supplies shop id, category id, delivery charges and
     * payment methods.
     */
    private Shop shopInfo;
    /**
     * Coupon identifier from the "wcid" key of a successful coupon response; sent as "couponCode"
     * with the order, "0" when no coupon was applied.
     */
    private String couponCode = "0";
    private LinearLayout paymentIconsLayout;
    /**
     * Id of the UpiMethod whose icon was last tapped; "0" means no choice yet, and
     * validateAndPlaceOrder refuses to continue in that case. It is not reset when the sheet
     * reopens, so an earlier choice carries over.
     */
    String paymentType = "0";
    private EasyUpiPayment upiPayment;
    private double subtotal;
    private double discountAmount;

    /**
     * Locale delegate; attachBaseContext, getApplicationContext, getResources, onCreate and
     * onResume all route through it so the chosen language applies to this screen.
     */
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);
    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 17 the delegate's locale configuration is applied as an override before the
        // base context attaches; older versions get a wrapped base context instead.
        if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(newBase));
            super.attachBaseContext(newBase);
        }else {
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
        // The delegate adjusts the Resources object in place, and the same instance is returned to
        // the caller.
        localeHelper.getResources(resources);
        return resources;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissLoading();
        }

        if (requestCode == 1020) {
            // A picker closed without a result delivers null data; without this return,
            // getParcelableExtra would be called on null and throw.
            if (data == null) {
                return;
            }
            com.sucho.placepicker.AddressData address = data.getParcelableExtra("ADDRESS_INTENT");

            address.getLatitude();
            address.getLongitude();
            Log.d("Add:-","Test");

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale delegate is told about creation before super.onCreate so the inflated views
        // pick up its language.
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.navorderitems));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Storage permissions are requested only when both are missing, under request code 100;
        // onRequestPermissionsResult acts only on code 1001, so this request has no follow-up
        // here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        sharedPreferences.getString("culan","");
        // The user is stored as JSON under "user"; later steps read its id, mobile and address
        // list.
        String userjson = sharedPreferences.getString("user", "");
        user = gson.fromJson(userjson, User.class);
        // Reopened in a new process, the screen finds no config: restore it as MainActivity does.
        BaseApplication.getInstance().restoreConfig(sharedPreferences);
        // The caller passes the shop as a JSON string extra named "shop".
        shopInfo = gson.fromJson(getIntent().getStringExtra("shop"), Shop.class);
        // The bottom-sheet layout is inflated without a parent, so its widgets are looked up
        // through this view rather than through the activity's findViewById.
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_fragment, null);
        couponButton = (ImageButton) findViewById(R.id.icoupon);
        // The coupon button starts hidden and is made visible further down only when the user is
        // logged in.
        couponButton.setVisibility(View.GONE);
        couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A coupon needs a non-zero cart total; a stored discount above zero means a
                // coupon is already in effect, so a second one is refused with an error dialog.
                if (BaseApplication.getInstance().getCartTotal() != 0) {

                    if (BaseApplication.getInstance().getDiscount() > 0) {
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        sweetAlertDialog.setContentText(getResources().getString(R.string.couponapplied));
                        sweetAlertDialog.show();
                    } else {
                        showCouponDialog();
                    }
                } else {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    sweetAlertDialog.setContentText(getResources().getString(R.string.pleaseadditemstr));
                    sweetAlertDialog.show();
                }
            }
        });
        savedAddressCheck = (CheckBox) view.findViewById(R.id.caddress);
        newAddressCheck = (CheckBox) view.findViewById(R.id.naddress);
        paymentIconsLayout = (LinearLayout) view.findViewById(R.id.paysico);


        // The sheet's own place-order button starts the validation chain that leads to delivery
        // info, payment and submission.
        placeOrderSheetButton = view.findViewById(R.id.placeorderdiolo);
        placeOrderSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndPlaceOrder();
            }
        });
        addressGroupHidden = (RadioGroup) view.findViewById(R.id.rg1);
        // The second radio group stays hidden; showAddressDialog only clears and empties it.
        addressGroupHidden.setVisibility(View.GONE);

        addressGroup = (RadioGroup) view.findViewById(R.id.rg);
        addressGroup.setVisibility(View.VISIBLE);
        newAddressInput = (EditText) view.findViewById(R.id.newadd);
        newAddressLayout = (LinearLayout) view.findViewById(R.id.newaddliner);
        newAddressLayout.setVisibility(View.GONE);
        // Created once per activity and reused; showAddressDialog rebuilds its contents and shows
        // it each time.
        bottomSheet = new BottomSheetDialog(ShopCartActivity.this);
        bottomSheet.setContentView(view);
        // Saved-address mode is the default until showAddressDialog finds no address for the city.
        savedAddressCheck.setChecked(true);
        newAddressCheck.setChecked(false);
        // The two listeners mirror each other, so one checkbox stays checked. Because
        // CompoundButton.setChecked notifies only on a real state change, the calls stop after one
        // round. Trace: the user checks "new", its listener unchecks "saved", the saved listener
        // calls setChecked(true) on "new", which is already checked and fires nothing; views
        // switch to the new-address layout.
        savedAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    newAddressCheck.setChecked(false);
                    addressGroup.setVisibility(View.VISIBLE);
                    newAddressLayout.setVisibility(View.GONE);
                    // Clearing the selection keeps an address picked before a mode switch from
                    // being sent after switching back.
                    addressGroup.clearCheck();
                } else {
                    newAddressCheck.setChecked(true);
                    addressGroup.setVisibility(View.GONE);
                    newAddressLayout.setVisibility(View.VISIBLE);
                    // Switching to a typed address drops any coordinate value so only "0" or a
                    // fresh value is sent.
                    latitude = "0";
                }
            }
        });
        newAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    savedAddressCheck.setChecked(false);
                    addressGroup.setVisibility(View.GONE);
                    newAddressLayout.setVisibility(View.VISIBLE);
                    addressGroup.clearCheck();
                } else {
                    savedAddressCheck.setChecked(true);
                    addressGroup.setVisibility(View.VISIBLE);
                    newAddressLayout.setVisibility(View.GONE);
                    latitude = "0";
                }
            }
        });
        // The "isuserlogin" flag decides both the coupon button and which branch the place-order
        // button takes.
        isLoggedIn = sharedPreferences.getBoolean("isuserlogin", false);
        if (isLoggedIn) {
            couponButton.setVisibility(View.VISIBLE);
            Animation sparkleAnim = AnimationUtils.loadAnimation(this, R.anim.shakebtn);
            // The shake animation draws attention to the coupon button for logged-in users.
            couponButton.startAnimation(sparkleAnim);
        }
        cartRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        cartTotal = (TextView) findViewById(R.id.cart_total);
        placeOrderButton = (Button) findViewById(R.id.placeordernew);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The item count is read from BaseApplication, which onItemAction keeps in step
                // with the list.
                if (BaseApplication.getInstance().getCartCount() > 0) {


                    BaseApplication.getInstance().getConfig();
                    if (isLoggedIn) {
                        // Finds the first delivery-charge entry whose country equals the current
                        // city id and whose charge is not "0". The charge is parsed as an int, so
                        // a value such as "20.5" would throw NumberFormatException. Example:
                        // entries (city "5", "0") and (city "5", "30") with city "5" skip the
                        // first and yield 30, shown as "₹30" plus the charge message.
                        int charge = 0;
                        for (DeliveryCharge d : shopInfo.getDeliveryCharges()
                        ) {
                            if (d.getCountry().equalsIgnoreCase(BaseApplication.getInstance().getCityId())) {
                                if (!d.getCharge().equalsIgnoreCase("0")) {
                                    charge = Integer.parseInt(d.getCharge());
                                    break;
                                }
                            }
                        }

                        // A positive charge must be confirmed in a warning dialog before the
                        // address sheet opens; otherwise the sheet opens directly.
                        if (charge > 0) {
                            SweetAlertDialog sweetalert = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.WARNING_TYPE);
                            sweetalert.setTitleText(getResources().getString(R.string.warningstr));
                            sweetalert.setContentText("₹" + charge + getResources().getString(R.string.applydeliverychargestr));
                            sweetalert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    showAddressDialog();

                                }
                            });

                            sweetalert.show();
                        } else {
                            showAddressDialog();
                        }

                    } else {
                        // A guest is offered login: confirming empties the cart in BaseApplication
                        // (category, enabled flag, total, items, count) before opening
                        // NewLoginActivity, while cancelling just closes the dialog.
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.WARNING_TYPE);
                        sweetAlertDialog.setTitleText(getResources().getString(R.string.warningstr));
                        sweetAlertDialog.setContentText(getResources().getString(R.string.enteryouraccountstr));
                        sweetAlertDialog.setConfirmText(getResources().getString(R.string.yesstr));
                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                BaseApplication.getInstance().setCartCategoryId("0");
                                BaseApplication.getInstance().setEnabled(true);
                                final DecimalFormat df = new DecimalFormat("0.00");
                                BaseApplication.getInstance().setCartTotal(0);
                                cartItems.clear();
                                BaseApplication.getInstance().setCartItems(cartItems);
                                BaseApplication.getInstance().setCartCount(0);

                                Intent homeIntent = new Intent(ShopCartActivity.this, NewLoginActivity.class);
                                startActivity(homeIntent);
                            }
                        });
                        sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });

                        sweetAlertDialog.show();
                    }
                } else {
                    orderEnabled = false;
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    sweetAlertDialog.setContentText(getResources().getString(R.string.addsomeitemstr));
                    sweetAlertDialog.show();
                }

            }

        });
        cartRecycler.setVisibility(View.VISIBLE);
        Double minOrder = Double.parseDouble(BaseApplication.getInstance().getConfig().getMinOrder());
        DecimalFormat df = new DecimalFormat("0.00");
        // The total label is the resource prefix plus the cart total with two decimals, for
        // example 123.4 is shown as "123.40".
        cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + df.format(BaseApplication.getInstance().getCartTotal()));
        // From here on the activity works on the list held by BaseApplication.
        cartItems = BaseApplication.getInstance().getCartItems();
        BaseApplication.getInstance().getBanners();

        // The adapter is attached only when the cart has items.
        if (cartItems.size() > 0) {
            setupCartList(cartItems);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the payment library from calling back into this activity after it is
        // destroyed.
        if (upiPayment != null) {
            upiPayment.removePaymentStatusListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1001 is handled; when its first permission is granted, the device
        // location is fetched and the place picker follows.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        localeHelper.onResume(this);
        // Returning from another app or screen may leave a progress dialog open, so it is closed
        // here.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissLoading();
        }
        // When the shared cart still has items, the list is redrawn so it shows the current
        // quantities.
        if (BaseApplication.getInstance().getCartCount() > 0) {
            if (cartItems.size() > 0) {
                cartRecycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }
    /**
     * showFailure, showPending and showSuccess are the toasts onTransactionCompleted picks by
     * transaction status.
     */
    private void showFailure() {
        showToast("Failed");
    }

    private void showPending() {
        showToast("Pending | Submitted");
    }

    private void showSuccess() {
        showToast("Success");
    }

    private void showLoading() {
        // Each call builds a new non-cancelable progress dialog; callers are expected to close it
        // through dismissLoading once their async work ends.
        progressDialog = new SweetAlertDialog(ShopCartActivity.this,
                SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Posts the chosen address and shop details to the delivery-info endpoint. A success fills
     * deliveryDate, deliverySlot and deliveryText, copies the shop's charges into deliveryCharges
     * and opens showDeliveryChargeDialog. An error response either sends the user to an external
     * link (when it carries "app") or shows the message, unless it carries "showplace".
     */
    private void requestDeliveryInfo() {
        showLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + deliveryInfoUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The progress dialog closes before parsing so it goes away on every
                        // response branch.
                        dismissLoading();
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // getBoolean and getString throw JSONException when "error" or
                            // "message" is missing, which lands in the catch below.
                            Boolean isError = responseObject.getBoolean("error");
                            String message = responseObject.getString("message");
                            if (!isError) {
                                // Clearing first stops repeated calls from adding the shop's
                                // charges twice.
                                if (deliveryCharges.size() > 0) {
                                    deliveryCharges.clear();
                                }
                                deliveryDate = responseObject.getString("ndeliverydate");
                                deliverySlot = responseObject.getString("ndeliveryslot");
                                deliveryText = responseObject.getString("dtxt");
                                for (int i = 0; i < shopInfo.getDeliveryCharges().size(); i++
                                ) {
                                    deliveryCharges.add(shopInfo.getDeliveryCharges().get(i));

                                }
                                showDeliveryChargeDialog(deliveryDate);

                            } else {
                                // A response carrying "app" shows the message as a success dialog;
                                // confirming clears the config, marks the user logged out, removes
                                // "warehouse", opens the "link" value in a new cleared task and
                                // finishes this screen.
                                if (responseObject.has("app")) {
                                    final String link = responseObject.getString("link");
                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                    sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                    sweetAlertDialog.setContentText(message);
                                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            BaseApplication.getInstance().setConfig(null);
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            sharedPreferences.edit().putBoolean("isuserlogin", false).apply();
                                            sharedPreferences.edit().remove("warehouse").apply();
                                            sharedPreferences.edit().commit();
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    sweetAlertDialog.show();
                                } else {
                                    // When "showplace" is present the error is not shown to the
                                    // user.
                                    if (!responseObject.has("showplace")) {
                                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                                        sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                        sweetAlertDialog.setContentText(message);
                                        sweetAlertDialog.show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissLoading();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                dismissLoading();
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
                Map<String, String> map = new HashMap<String, String>();

                // The checked id is the saved address id assigned in showAddressDialog, or -1 when
                // nothing is checked.
                int checkedRadioButtonId = addressGroup.getCheckedRadioButtonId();
                // Saved mode sends isnew "0" with the address id; new mode sends isnew "1" with
                // address "0", since the typed text goes only with the final order.
                if (savedAddressCheck.isChecked()) {
                    map.put("isnew", "0");
                    map.put("address", "" + checkedRadioButtonId);
                    map.put("newlati", latitude);
                } else {
                    map.put("isnew", "1");
                    map.put("address", "0");
                    map.put("newlati", latitude);
                }
                map.put("userid", user.getId());
                map.put("mobile", user.getMobile());
                map.put("whid", BaseApplication.getInstance().getConfig().getId());
                map.put("shopid", shopInfo.getId());
                map.put("cid", BaseApplication.getInstance().getCityId());
                map.put("catid", shopInfo.getCategoryId());
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                map.put("token", sharedPreferences.getString("ftoken", ""));
                map.put("lang", sharedPreferences.getString("culan",""));
                return map;
            }
        };
        // 60-second timeout with Volley's default retry count and backoff multiplier; the same
        // policy is used for the coupon and order requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BaseApplication.getInstance().addToRequestQueue(stringRequest);

    }
    /**
     * Requests high-accuracy location updates on the main looper when fine or coarse permission is
     * held. The callback unregisters itself on its first result and opens the place picker at the
     * newest fix; the progress dialog stays up until onActivityResult closes it, or is closed here
     * when no location arrives.
     */
    private void requestLocation() {
        showLoading();
        LocationRequest request = new LocationRequest();
        request.setInterval(100);
        request.setFastestInterval(3000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)

                == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,

                android.Manifest.permission.ACCESS_COARSE_LOCATION)

                == PackageManager.PERMISSION_GRANTED) {

            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(request, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // Removing the callback at once turns the update stream into a single reading.
                    LocationServices.getFusedLocationProviderClient(getApplicationContext()).removeLocationUpdates(this);
                    if (locationResult != null && locationResult.getLocations().size() > 0) {

                        // The last entry is the newest fix; with three locations the index is 2.
                        int latestLocationIndex = locationResult.getLocations().size() - 1;

                        double latitude = locationResult.getLocations().get(latestLocationIndex).getLatitude();

                        double longitude = locationResult.getLocations().get(latestLocationIndex).getLongitude();

                        openPlacePicker(latitude, longitude);
                    } else {
                        dismissLoading();
                    }
                }

            }, Looper.getMainLooper());
        }
    }


    private void dismissLoading() {
        // Calling this when no dialog is showing does nothing, so it can be called from several
        // paths.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up the shop's payment method whose id matches requestType; the loop does not stop at
     * the first match, so the last matching entry wins. When none matches, no payment is started.
     */
    private void startPayment(String requestType) {
        showLoading();
        UpiMethod method = null;
        for (UpiMethod payment : shopInfo.getPaymentMethods()
        ) {
            if (payment.getId().equalsIgnoreCase(requestType)) {
                method = payment;

            }
        }
        if (method == null) {
            return;
        }
        String payeeVpa = method.getUpiId();
        String payeeName = method.getName();
        // Transaction id is "FID" plus the current time in milliseconds, and the reference appends
        // "000"; for a time value 12345 they are "FID12345" and "FID12345000".
        String fid = "FID" + System.currentTimeMillis();
        String transactionReference = fid + "000";
        String amount = "" + BaseApplication.getInstance().getCartTotal();
        String description = "Shop Online Payment";
        // Amount charged is delivery charge plus cart total minus discount, formatted with two
        // decimals. Example: charge "30", cart 250.5, discount 20 gives 260.5, sent as "260.50".
        Double totalAmount = Double.parseDouble(deliveryCharge) + BaseApplication.getInstance().getCartTotal() - BaseApplication.getInstance().getDiscount();
        final DecimalFormat df = new DecimalFormat("0.00");
        amount = "" + df.format(totalAmount);

        PaymentApp paymentApp;
        // Method id "2" maps to GOOGLE_PAY, "3" to PHONE_PE and "4" to PAYTM; any other id throws
        // IllegalStateException, which is raised before the try block below.
        switch (method.getId()) {
            case "2":
                paymentApp = PaymentApp.GOOGLE_PAY;
                break;
            case "3":
                paymentApp = PaymentApp.PHONE_PE;
                break;
            case "4":
                paymentApp = PaymentApp.PAYTM;
                break;
            default:
                throw new IllegalStateException("Unexpected value: ");
        }

        EasyUpiPayment.Builder builder = new EasyUpiPayment.Builder(ShopCartActivity.this)
                .with(paymentApp);

        builder.setPayeeVpa(payeeVpa);
        builder.setPayeeName(payeeName);

        builder.setTransactionId(fid);
        builder.setTransactionRefId(transactionReference);
        builder.setDescription(description);
        builder.setAmount(amount);

        // Build instance
        try {
            // Building can throw on unacceptable payee or amount values; the catch closes the
            // progress dialog and shows the exception message in a toast.
            upiPayment = builder.build();

            // Register Listener for Transaction
            upiPayment.setPaymentStatusListener(this);

            upiPayment.startPayment();
        } catch (Exception exception) {
            exception.printStackTrace();
            dismissLoading();
            Toast.makeText(ShopCartActivity.this, "Error" + exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Picks the first delivery-charge entry whose country equals the current city id, stores its
     * charge in the deliveryCharge field, and shows it with the server's delivery text. If no
     * entry matches, the field keeps its earlier value. Confirming starts payment with the
     * selected paymentType; cancelling just closes the dialog.
     */
    private void showDeliveryChargeDialog(String date) {
        final LayoutInflater inflater2 = (LayoutInflater) getApplicationContext().getSystemService(
                LAYOUT_INFLATER_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(ShopCartActivity.this);
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.NORMAL_TYPE);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        View v = inflater.inflate(R.layout.chargepop, null);
        TextView dcharge = (TextView) v.findViewById(R.id.deliverycharge);
        TextView deliveryTimeText = (TextView) v.findViewById(R.id.deliverytimedate);

        for (DeliveryCharge deliveryCharge : shopInfo.getDeliveryCharges()
        ) {
            if (deliveryCharge.getCountry().equalsIgnoreCase(BaseApplication.getInstance().getCityId())) {
                // The loop variable shadows the field, so the field is reached through this.
                this.deliveryCharge = deliveryCharge.getCharge();
                break;
            }
        }
        // After the loop the name refers to the field again; a charge of "0" hides the charge line
        // and uses the time-only title.
        if (deliveryCharge.equalsIgnoreCase("0")) {
            dcharge.setVisibility(View.GONE);
            sweetAlertDialog.setTitleText(getResources().getString(R.string.deliverytimestr));
        } else {
            dcharge.setVisibility(View.VISIBLE);
            // A charge of "30" is shown as the label, "30.00 " and the applied label.
            dcharge.setText(getResources().getString(R.string.delivertchangesstr) + deliveryCharge + ".00 " + getResources().getString(R.string.appliedstr));
            sweetAlertDialog.setTitleText(getResources().getString(R.string.deliverytimeandcoststr));
        }


        SmartMaterialSpinner spinner1 = (SmartMaterialSpinner) v.findViewById(R.id.spinner1);
        // The slot spinner stays hidden; the delivery slot comes from the server response instead.
        spinner1.setVisibility(View.GONE);
        deliveryTimeText.setText(deliveryText);

        layout.addView(v);
        sweetAlertDialog.setCustomView(layout);
        sweetAlertDialog.setConfirmText(getResources().getString(R.string.continuestr));
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                // Payment starts only from this confirm button, after delivery info is known, so
                // deliveryCharge is set before startPayment reads it.
                startPayment(paymentType);
            }
        });
        sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlertDialog.show();

    }
    private void showAddressDialog() {

        // Both radio groups are emptied and rebuilt on each opening, so reopening the sheet does
        // not duplicate address buttons.
        addressGroupHidden.clearCheck();
        addressGroupHidden.removeAllViews();
        Date currentTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);
        // Builds a year-month-day string with zero padding; month 3 and day 5 become "-03-05".
        String dateToStr = "" + cal.get(Calendar.YEAR);
        String month = "" + (cal.get(Calendar.MONTH) + 1);
        if (Integer.parseInt(month) < 10) {
            month = "0" + month;
        }
        String day = "" + cal.get(Calendar.DATE);
        if (Integer.parseInt(day) < 10) {
            day = "0" + day;
        }
        dateToStr += "-" + month;
        dateToStr += "-" + day;
        addressGroup.clearCheck();
        addressGroup.removeAllViews();
        boolean isadded = false;
        for (int i = 0; i < user.getAddresses().size(); i++) {
            SavedAddress savedAddress = user.getAddresses().get(i);
            RadioButton rb = new RadioButton(getApplicationContext());
            rb.setText(savedAddress.getAddress());
            rb.setTag(savedAddress.getId());
            rb.setPadding(0, 0, 0, 15);
            rb.setButtonTintList(ContextCompat.getColorStateList(this, R.color.colorPrimary));
            // The address id becomes the view id, so it must be a numeric string or parseInt
            // throws; validateAndPlaceOrder treats id 0 like no selection.
            rb.setId(Integer.parseInt(savedAddress.getId()));
            rb.setTextColor(Color.BLACK);
            // only addresses in the selected city are offered
            if (BaseApplication.getInstance().getCityId().equalsIgnoreCase(savedAddress.getCity())) {
                addressGroup.addView(rb);
                isadded = true;
            }
        }
        // Payment icons are rebuilt every time the sheet opens, from the shop's current payment
        // methods.
        loadPaymentIcons();


        // With no saved address in this city, unchecking the saved box makes its listener switch
        // to new-address mode, and disabling the new box stops the user from unchecking it.
        if (!isadded) {
            savedAddressCheck.setVisibility(View.GONE);
            savedAddressCheck.setChecked(false);
            newAddressCheck.setEnabled(false);
            addressGroup.setVisibility(View.GONE);
            newAddressLayout.setVisibility(View.VISIBLE);
            addressGroup.clearCheck();
        }
        // Coordinate value is reset each time the sheet opens.
        latitude = "0";
        bottomSheet.show();
    }
    /**
     * Checks run in order: a payment method must be chosen, then either a checked saved address
     * (id not 0 or -1) or a non-empty typed address. Only then is the delivery-info request sent.
     */
    private void validateAndPlaceOrder() {
        if (paymentType.equalsIgnoreCase("0")) {
            SweetAlertDialog sweetalert = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
            sweetalert.setTitleText(getResources().getString(R.string.oopsstr));
            sweetalert.setContentText(getResources().getString(R.string.selpaymethod));
            sweetalert.show();
        } else {
            if (savedAddressCheck.isChecked()) {
                int id = addressGroup.getCheckedRadioButtonId();
                // RadioGroup reports -1 when nothing is checked; 0 is refused as well.
                if (id == 0 || id == -1) {
                    SweetAlertDialog sweetalert = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sweetalert.setTitleText(getResources().getString(R.string.oopsstr));
                    sweetalert.setContentText(getResources().getString(R.string.selectnewaddressstr));
                    sweetalert.show();
                } else {

                    String amount = cartTotal.getText().toString();
                    String[] delimAmount = amount.split(" ");
                    amount = delimAmount[0];
                    requestDeliveryInfo();

                }
            } else {
                // Only a completely empty field is refused; text made of spaces passes this check.
                if (newAddressInput.getText().toString().equalsIgnoreCase("")) {
                    SweetAlertDialog sweetalert = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sweetalert.setTitleText(getResources().getString(R.string.oopsstr));
                    sweetalert.setContentText(getResources().getString(R.string.writenewaddstr1));
                    sweetalert.show();
                } else {
                    requestDeliveryInfo();
                }
            }
        }
    }

    /**
     * Adds one inflated icon per shop payment method, tagged with the method id and loaded with
     * Picasso from imageBaseUrl plus the icon path. Tapping an icon stores its id in paymentType
     * and re-highlights the row.
     */
    private void loadPaymentIcons() {

        paymentIconsLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (UpiMethod method : shopInfo.getPaymentMethods()
        ) {
            final View view = inflater.inflate(R.layout.paymenticons, null);
            ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setTag(method.getId());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentType = v.getTag().toString();
                    highlightSelectedPayment();

                }
            });

            Picasso.with(ShopCartActivity.this).load(imageBaseUrl + method.getIcon()).placeholder(R.drawable.placeholder).into(imageView);

            paymentIconsLayout.addView(view);
        }

    }

    /**
     * Walks the icon row and marks the icon whose tag equals paymentType with a border and accent
     * tint, greying the others. Only children whose root is a LinearLayout are considered, so the
     * paymenticons layout root must be one.
     */
    private void highlightSelectedPayment() {
        int childCount = paymentIconsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = paymentIconsLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                ImageView imageView = child.findViewById(R.id.imageView);
                ImageView imageView1 = child.findViewById(R.id.imageView1);
                if (imageView.getTag().toString().equalsIgnoreCase(paymentType)) {
                    imageView.setBackground(getResources().getDrawable(R.drawable.imageborder));
                    imageView1.setColorFilter(getResources().getColor(R.color.colorAccent));
                } else {
                    imageView.setBackgroundResource(android.R.color.transparent);
                    imageView1.setColorFilter(getResources().getColor(R.color.grey));
                }
            }
        }
    }

    @Override
    public void onTransactionCancelled() {
        showToast("Cancelled by user");
    }

    @Override
    public void onTransactionCompleted(TransactionDetails transactionDetails) {
        dismissLoading();
        Log.d("TransactionDetails", transactionDetails.toString());
        String transactionId = transactionDetails.getTransactionId();
        switch (transactionDetails.getTransactionStatus()) {
            case SUCCESS:
                showSuccess();
                submitOrder(transactionId, "0", "SUCCESS");
                break;
            case FAILURE:
                showFailure();
                break;
            case SUBMITTED:
                showPending();
                break;
            default:
                break;
        }
    }

    /**
     * Collects a coupon code in a custom dialog; confirming with an empty field does nothing and
     * keeps the dialog open, otherwise the dialog closes and applyCoupon runs.
     */
    private void showCouponDialog() {

        final LayoutInflater inflater2 = (LayoutInflater) getApplicationContext().getSystemService(
                LAYOUT_INFLATER_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(ShopCartActivity.this);
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.NORMAL_TYPE);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        View v = inflater.inflate(R.layout.couponpopup, null);
        EditText copontext = (EditText) v.findViewById(R.id.copondostr);
        sweetAlertDialog.setTitleText(getResources().getString(R.string.coupondiscountstr));
        layout.addView(v);
        sweetAlertDialog.setCustomView(layout);
        sweetAlertDialog.setConfirmText(getResources().getString(R.string.continuestr));
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {

                if (!copontext.getText().toString().equalsIgnoreCase("")) {
                    sweetAlertDialog.dismiss();
                    applyCoupon(copontext.getText().toString());
                }
            }
        });
        sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();

            }
        });
        sweetAlertDialog.show();
    }

    /**
     * Posts the code with the cart total to the coupon endpoint. On success the numeric "data"
     * value becomes the stored discount and "wcid" becomes couponCode; both later change the
     * payment amount and order body, and the stored discount blocks a second coupon.
     */
    private void applyCoupon(final String couponText) {
        showLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + couponUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        dismissLoading();
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            Boolean isError = responseObject.getBoolean("error");
                            String message = responseObject.getString("message");

                            if (!isError) {


                                // "data" must be a numeric string; "25" gives a discount of 25.0,
                                // which startPayment subtracts from the amount charged.
                                double discount = Double.parseDouble(responseObject.getString("data"));
                                BaseApplication.getInstance().setDiscount(discount);
                                couponCode = responseObject.getString("wcid");


                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                sweetAlertDialog.setContentText(message);
                                sweetAlertDialog.show();

                            } else {
                                // Same "app" handling as in requestDeliveryInfo: logout, open the
                                // link in a new cleared task, finish.
                                if (responseObject.has("app")) {
                                    final String link = responseObject.getString("link");
                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                    sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                    sweetAlertDialog.setContentText(message);
                                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            BaseApplication.getInstance().setConfig(null);
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            sharedPreferences.edit().putBoolean("isuserlogin", false).apply();
                                            sharedPreferences.edit().remove("warehouse").apply();
                                            sharedPreferences.edit().commit();
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    sweetAlertDialog.show();
                                } else {
                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                    sweetAlertDialog.setContentText(message);
                                    sweetAlertDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissLoading();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                dismissLoading();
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
                Map<String, String> map = new HashMap<String, String>();
                map.put("userid", user.getId());
                map.put("mobile", user.getMobile());
                map.put("whid", BaseApplication.getInstance().getConfig().getId());
                map.put("shopid", shopInfo.getId());
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                map.put("token", sharedPreferences.getString("ftoken", ""));
                map.put("coupon", couponText);
                // The total is sent without formatting, so 250.0 goes as "250.0".
                map.put("amt", "" + BaseApplication.getInstance().getCartTotal());
                map.put("lang", sharedPreferences.getString("culan",""));
                return map;


            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BaseApplication.getInstance().addToRequestQueue(stringRequest);

    }

    private void showToast(String msg) {
        // Short toast used for the payment status messages.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the place picker centred on the given coordinates at zoom 15, with a search bar keyed
     * by mapApiKey and an address required; the result comes back to onActivityResult under code
     * 1020.
     */
    private void openPlacePicker(double latitude, double longitude) {
        com.sucho.placepicker.PlacePicker.IntentBuilder builder = new com.sucho.placepicker.PlacePicker.IntentBuilder();
        builder.setLatLong(latitude, longitude);
        builder.setMapRawResourceStyle(R.raw.map_style);
        builder.setMapType(com.sucho.placepicker.MapType.TERRAIN);
        builder.setPlaceSearchBar(true, mapApiKey);
        builder.setMapZoom(15f);
        builder.setAddressRequired(true);
        startActivityForResult(builder.build(this), 1020);
    }

    @Override
    public void onItemAction(int position, View view, String action) {
        OrderItem item = cartItems.get(position);
        String stringQty = item.getQuantity();
        Double doubleQty = Double.parseDouble(stringQty);
        // The integer copy is truncated from the parsed value; it only gates the non-fractional
        // branches.
        int intQty = (int) (double) doubleQty;
        if (action.equalsIgnoreCase("plus")) {
            Log.d("Print", "if");
            // item type "1" allows fractional quantities
            if (item.getType().equalsIgnoreCase("1")) {

                if (doubleQty >= 0) {

                    // Example for type "1": quantity "0.5", step "0.25", price "40" gives 0.75 and
                    // a line total of 30.0.
                    double qty = Double.parseDouble(item.getQuantity()) + Double.parseDouble(item.getMinQty());
                    stringQty = Double.toString(qty);
                    item.setQuantity(stringQty);
                    double tprice = qty * Double.parseDouble(item.getPrice());
                    item.setTotalPrice(Double.toString(tprice));
                }
            } else {
                if (intQty >= 0) {
                    // Integer.parseInt needs a whole-number string here, so a quantity stored as
                    // "2.0" would throw NumberFormatException.
                    int qty = Integer.parseInt(item.getQuantity()) + Integer.parseInt(item.getMinQty());
                    stringQty = "" + qty;
                    item.setQuantity(stringQty);
                    double tprice = qty * Double.parseDouble(item.getPrice());
                    item.setTotalPrice(Double.toString(tprice));
                }
            }

        }
        else if (action.equalsIgnoreCase("mius")) {

            if (item.getType().equalsIgnoreCase("1")) {
                // A fractional quantity at or below one step drops to "0"; quantity 0.5 with step
                // 0.5 is not greater, so the line is zeroed.
                if (doubleQty > Double.parseDouble(item.getMinQty())) {
                    double qty = Double.parseDouble(item.getQuantity()) - Double.parseDouble(item.getMinQty());
                    stringQty = Double.toString(qty);
                    item.setQuantity(stringQty);
                    double tprice = qty * Double.parseDouble(item.getPrice());
                    item.setTotalPrice(Double.toString(tprice));
                } else {
                    item.setQuantity("0");
                    item.setTotalPrice("0");
                }
            } else {
                if (intQty > 0) {
                    // Example: quantity "2", step "1", price "15" becomes 1 with a line total of
                    // 15.0.
                    int qty = Integer.parseInt(item.getQuantity()) - Integer.parseInt(item.getMinQty());
                    stringQty = "" + qty;
                    item.setQuantity(stringQty);
                    double tprice = qty * Double.parseDouble(item.getPrice());
                    item.setTotalPrice(Double.toString(tprice));
                }
            }
        }
        // Sums the line totals of every item with a positive quantity; the count is the number of
        // such lines, not units. Lines totalling 30.0 and 15.0 give 45.0 and a count of 2.
        double totalPrice = 0;
        int counts = 0;
        for (OrderItem itemPrice : cartItems
        ) {
            String qty = itemPrice.getQuantity();
            if (itemPrice.getType().equalsIgnoreCase("1")) {
                if (Double.parseDouble(qty) > 0) {
                    totalPrice += Double.parseDouble(itemPrice.getTotalPrice());
                    counts++;
                }

            } else {
                if (Integer.parseInt(qty) > 0) {
                    totalPrice += Double.parseDouble(itemPrice.getTotalPrice());
                    counts++;
                }

            }
        }
        final DecimalFormat df = new DecimalFormat("0.00");
        // A zero sum stores a count of 0 too, even if positive-quantity lines exist with a zero
        // price.
        if (totalPrice == 0) {
            BaseApplication.getInstance().setCartTotal(0);
            BaseApplication.getInstance().setCartCount(0);
        } else {
            BaseApplication.getInstance().setCartTotal(totalPrice);
            BaseApplication.getInstance().setCartCount(counts);
        }
        cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + df.format(BaseApplication.getInstance().getCartTotal()));
        // A line whose quantity reached zero is removed from the list; otherwise the edited item
        // is written back at the same position.
        stringQty = item.getQuantity();
        if (item.getType().equalsIgnoreCase("1")) {
            if (Double.parseDouble(stringQty) > 0) {
                cartItems.set(position, item);
            } else {
                cartItems.remove(position);
            }
        } else {
            if (Integer.parseInt(stringQty) > 0) {
                cartItems.set(position, item);
            } else {
                cartItems.remove(position);
            }
        }

        cartRecycler.getAdapter().notifyDataSetChanged();
        // An empty cart sends the user to MainActivity in a fresh task and closes this screen;
        // otherwise the edited list is stored back in BaseApplication.
        if (cartItems.size() == 0) {
            Intent homeIntent = new Intent(ShopCartActivity.this, MainActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
            finish();
        } else {
            BaseApplication.getInstance().setCartItems(cartItems);
        }
    }

    /**
     * Serializes every positive-quantity line into itemsJson and posts the order with address,
     * delivery, totals, coupon and payment details. On success it updates the stored user's
     * addresses, clears the shared cart and discount, closes the sheet and offers a return to
     * MainActivity. Error responses and network failures show dialogs and keep the cart.
     */
    private void submitOrder(final String txnid, final String orderid, final String status) {
        showLoading();
        // A fresh array on each call keeps a second attempt from carrying lines from the first.
        itemsJson = new JSONArray();
        for (OrderItem item : cartItems
        ) {
            try {
                String qty = item.getQuantity();
                if (item.getType().equalsIgnoreCase("1")) {
                    if (Double.parseDouble(qty) > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", item.getId());
                        jsonObject.put("qty", item.getQuantity());
                        jsonObject.put("sprice", item.getPrice());
                        jsonObject.put("tprice", item.getTotalPrice());
                        jsonObject.put("iname", item.getName());
                        jsonObject.put("image", item.getImage());
                        jsonObject.put("itype", item.getType());
                        jsonObject.put("seller", item.getSellerId());
                        itemsJson.put(jsonObject);
                    }
                } else {
                    if (Integer.parseInt(qty) > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", item.getId());
                        jsonObject.put("qty", item.getQuantity());
                        jsonObject.put("sprice", item.getPrice());
                        jsonObject.put("tprice", item.getTotalPrice());
                        jsonObject.put("iname", item.getName());
                        jsonObject.put("image", item.getImage());
                        jsonObject.put("itype", item.getType());
                        jsonObject.put("seller", item.getSellerId());
                        itemsJson.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + submitOrderUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        dismissLoading();
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            Boolean isError = responseObject.getBoolean("error");
                            String message = responseObject.getString("message");
                            if (!isError) {
                                Gson gson;
                                JSONObject address = responseObject.getJSONObject("data");
                                // For a new address the server returns its id under "add"; the
                                // typed text is saved as a SavedAddress for the current city and
                                // the user JSON is written back to preferences.
                                if (address.getString("isnew").equalsIgnoreCase("1")) {
                                    SavedAddress savedAddress = new SavedAddress();

                                    savedAddress.setId(address.getString("add"));
                                    savedAddress.setCity(BaseApplication.getInstance().getCityId());
                                    savedAddress.setAddress(newAddressInput.getText().toString());
                                    List<SavedAddress> listAdd = user.getAddresses();
                                    // A new list with the old entries plus the new one replaces
                                    // the user's address list.
                                    List<SavedAddress> updatedAddresses = new ArrayList<>();
                                    for (SavedAddress sd : listAdd
                                    ) {
                                        updatedAddresses.add(sd);

                                    }
                                    updatedAddresses.add(savedAddress);
                                    user.setAddresses(updatedAddresses);
                                    gson = new Gson();
                                    String userjson = gson.toJson(user);
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    sharedPreferences.edit().putString("user", userjson).apply();
                                    sharedPreferences.edit().commit();
                                } else {
                                    // For a saved address, the entry matching the returned id gets
                                    // the current city id before the user is stored again.
                                    for (SavedAddress savedAddress : user.getAddresses()
                                    ) {
                                        if (address.getString("add").equalsIgnoreCase(savedAddress.getId())) {
                                            savedAddress.setCity(BaseApplication.getInstance().getCityId());
                                        }
                                    }
                                    gson = new Gson();
                                    String userjson = gson.toJson(user);
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    sharedPreferences.edit().putString("user", userjson).apply();
                                    sharedPreferences.edit().commit();
                                }
                                // After a successful order the local and shared cart state is
                                // reset, so counts, totals, discount and category start empty for
                                // the next order.
                                subtotal = 0;
                                discountAmount = 0;
                                latitude = "0";
                                BaseApplication.getInstance().setCartCount(0);
                                BaseApplication.getInstance().getCartItems().clear();
                                BaseApplication.getInstance().setCartTotal(0);
                                BaseApplication.getInstance().setDiscount(0);
                                BaseApplication.getInstance().setCartCategoryId("0");
                                BaseApplication.getInstance().setEnabled(true);
                                final DecimalFormat df = new DecimalFormat("0.00");
                                cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + df.format(BaseApplication.getInstance().getCartTotal()));
                                bottomSheet.dismiss();

                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                sweetAlertDialog.setContentText(message);
                                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        Intent homeIntent = new Intent(ShopCartActivity.this, MainActivity.class);
                                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(homeIntent);
                                        finish();
                                    }
                                });

                                sweetAlertDialog.show();
                            } else {
                                if (responseObject.has("app")) {
                                    final String link = responseObject.getString("link");
                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                    sweetAlertDialog.setTitleText(getResources().getString(R.string.thanksstr));
                                    sweetAlertDialog.setContentText(message);
                                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            BaseApplication.getInstance().setConfig(null);
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            sharedPreferences.edit().putBoolean("isuserlogin", false).apply();
                                            sharedPreferences.edit().remove("warehouse").apply();
                                            sharedPreferences.edit().commit();
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    sweetAlertDialog.show();
                                } else {
                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                                    sweetAlertDialog.setContentText(message);
                                    sweetAlertDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissLoading();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                dismissLoading();
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ShopCartActivity.this, SweetAlertDialog.ERROR_TYPE);
                sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                sweetAlertDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                sweetAlertDialog.show();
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
                Map<String, String> map = new HashMap<String, String>();
                int checkedRadioButtonId = addressGroup.getCheckedRadioButtonId();
                // The coordinate is reset before use, so this request sends "0" as newlati.
                latitude = "0";
                if (savedAddressCheck.isChecked()) {
                    map.put("isnew", "0");
                    // Unlike requestDeliveryInfo, new-address mode sends the typed text here
                    // instead of "0".
                    map.put("address", "" + checkedRadioButtonId);
                    map.put("newlati", latitude);
                } else {
                    map.put("isnew", "1");
                    map.put("address", "" + newAddressInput.getText().toString());
                    map.put("newlati", latitude);
                }
                map.put("delverytime", "" + deliverySlot);
                map.put("delverydate", "" + deliveryDate);
                map.put("userid", user.getId());
                map.put("mobile", user.getMobile());
                final DecimalFormat df = new DecimalFormat("0.00");
                map.put("checkdeli", deliveryCharge);
                map.put("selectedcity", BaseApplication.getInstance().getCityId());
                map.put("whid", BaseApplication.getInstance().getConfig().getId());
                // "total" is the cart total alone with two decimals; the delivery charge and
                // discount travel separately in "checkdeli" and "discount".
                map.put("total", "" + df.format(BaseApplication.getInstance().getCartTotal()));
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                map.put("token", sharedPreferences.getString("ftoken", ""));
                map.put("items", itemsJson.toString());
                // A positive discount is sent unformatted, for example 25.0 as "25.0"; otherwise
                // "0".
                if (BaseApplication.getInstance().getDiscount() > 0) {
                    map.put("discount", "" + BaseApplication.getInstance().getDiscount());
                } else {
                    map.put("discount", "0");
                }
                map.put("lang", sharedPreferences.getString("culan",""));
                map.put("couponCode", couponCode);
                // tranid, apprno and status are the values onTransactionCompleted passed in.
                map.put("tranid", txnid);
                map.put("apprno", orderid);
                map.put("status",status);
                map.put("shopid", shopInfo.getId());
                map.put("paytypel", paymentType);
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BaseApplication.getInstance().addToRequestQueue(stringRequest);

    }
    /**
     * The adapter receives this activity as its action listener, so its plus and minus taps arrive
     * in onItemAction; items are laid out in a vertical list.
     */
    private void setupCartList(List<OrderItem> list) {
        cartAdapter = new ProductAdapter(this, ShopCartActivity.this, list, this);
        cartRecycler.setLayoutManager(new LinearLayoutManager(this));
        cartRecycler.setItemAnimator(new DefaultItemAnimator());

        cartRecycler.setAdapter(cartAdapter);
    }

}
