/*
 * Runs the checkout flow from cart rows to a placed order, with every step driven by a click, a
 * dialog button or a network reply. The Place order button checks login and the delivery charge or
 * minimum order. It then either looks up the device position (checkLocationPermission, then
 * fetchLocation, then the map picker) or opens the address bottom sheet at once through
 * showAddressDialog. The sheet's button runs validateAddress, then checkDelivery, then
 * showDeliveryDialog, and finally submitOrder, which posts the order. The fields latitude,
 * longitude, the address check boxes and the delivery date, slot and charge carry each step's
 * result to the next, and the request bodies read them when sent. Row actions from CartAdapter
 * arrive in onItemAction, which rewrites quantities and recomputes the shared totals.
 */
package com.landatia.bcvegcart.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApiConstants;
import app.adapters.CartAdapter;
import app.models.AuthUser;
import app.models.CartVariant;
import app.models.DeliveryCharge;
import app.models.OrderItem;
import app.models.SavedAddress;
import app.models.Shop;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;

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

/**
 * Cart screen: lists cart rows, recomputes totals, applies a coupon or cashback, collects a saved
 * or new delivery address with a map position, checks delivery with the server and places the
 * order. Shared state lives in BaseApplication: the cart total, the discount, the cashback
 * discount, and the city id compared with delivery-charge city ids.
 */
public class CartActivity extends AppCompatActivity implements CartAdapter.CartViewHolder.CartActionListener{

    /**
     * Each request URL is baseUrl joined with one of these paths. mapApiKey is passed only to the
     * location picker built in fetchLocation.
     */
    public static final String baseUrl = ApiConstants.BASE_URL;
    public static final String placeOrderPath = ApiConstants.placeOrderPath;
    public static final String deliveryCheckPath = ApiConstants.deliveryCheckPath;
    public static final String mapApiKey = ApiConstants.MAP_API_KEY;
    public static final String couponPath = ApiConstants.couponPath;

    /**
     * Built in fetchLocation once a position arrives. onActivityResult passes every result to it
     * when it is set, so the picker's onSuccess and onFailed callbacks can run.
     */
    private com.loginext.easylocationpicker.EasyLocation locationPicker;


    /**
     * cartButton and cartCountText are changed only by addItemToCart, which shows the count badge
     * while the stored count is above zero.
     */
    ImageButton cartButton;
    TextView cartCountText;
    BottomSheetDialog bottomSheetDialog;
    /**
     * Read from the "culan" preference. "" or "en" selects the English under-minimum message, "te"
     * and "hi" select their own, and any other value leaves that message empty.
     */
    String language;
    TextView totalText;
    RecyclerView cartRecyclerView;
    TextView paymentMethodText;
    private Button placeOrderButton;
    private Button placeOrderDialogButton;
    private LinearLayout paymentLayout;
    EditText newAddressEdit;
    LinearLayout newAddressLayout;
    LocationRequest locationRequest;
    FusedLocationProviderClient locationClient;
    LocationCallback locationCallback;
    CheckBox currentAddressCheck, newAddressCheck;
    CartAdapter cartAdapter;
    User user;
    /**
     * Compared with a strict greater-than everywhere, so a cart total equal to the minimum is
     * treated as below it: with 200 as the minimum, 200.0 is below and 200.01 is above.
     */
    double minOrderValue;
    /**
     * Replaced in onCreate by the list from getCartItems. onItemAction edits it by row position
     * and stores it back through setCartItems.
     */
    List<OrderItem> cartItems = new ArrayList<>();
    /**
     * loggedIn is read from "isuserlogin" only in onCreate, so a login done from the prompt here
     * takes effect on this screen only when it is created again.
     */
    boolean orderPending, loggedIn;
    JSONArray itemsJson = new JSONArray();
    // "0" when no coordinates are known, otherwise "latitude===longitude"
    private String latLngKey = "0";
    /**
     * Sent as "checkdeli". showDeliveryDialog sets it from the charge of the city matching
     * getCityId, or to "0".
     */
    String deliveryCharge = "0";
    /**
     * Cleared and refilled from the config's delivery charges on each successful delivery check.
     */
    private List<DeliveryCharge> deliveryList = new ArrayList<>();
    /**
     * All three stay "0" until checkDelivery succeeds. Then they hold the server's
     * "ndeliverydate", "ndeliveryslot" and "dtxt". The first two are sent with the order as
     * "delverydate" and "delverytime", and the text is shown in the delivery dialog.
     */
    private String deliveryDate = "0", deliverySlot = "0", deliveryText = "0";
    private String couponCode = "0";
    /**
     * Locale delegate. attachBaseContext, getApplicationContext, getResources, onCreate and
     * onResume all route through it, so strings come from the language chosen in the app.
     */
    private com.akexorcist.localizationactivity.core.LocalizationActivityDelegate localeHelper = new com.akexorcist.localizationactivity.core.LocalizationActivityDelegate(this);
    /**
     * Holds only the newest progress dialog from showLoading. hideLoading dismisses that one.
     */
    private SweetAlertDialog loadingDialog;
    /**
     * The radio ids in addressGroup are the parsed saved-address ids set in showAddressDialog, so
     * getCheckedRadioButtonId returns an address id, or -1 when nothing is checked.
     */
    RadioGroup addressGroup, slotGroup;
    /**
     * 0.0 means no position. validateAddress needs both at zero to refuse a new address, while
     * getParams in checkDelivery and submitOrder sends "0" whenever latitude alone is zero.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Set only by the TedPermission listeners. checkLocationPermission starts a lookup only while
     * it is true. Otherwise it just asks for permission, and the user's action has to be repeated
     * after granting.
     */
    boolean permissionGranted = false;
    /**
     * Id of the saved address being placed on the map. showAddressDialog checks the radio whose id
     * matches it. A change on either address check box resets it to 0.
     */
    private int selectedAddressId = 0;
    private ImageButton couponButton;
    PermissionListener permissionListener;
    /**
     * Starts true and is only ever set to false, when a logged-in user has at least one saved
     * address. After that, Place order opens the address sheet directly, without a location
     * lookup, for the rest of this screen's life.
     */
    boolean useLocationFlow = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = localeHelper.updateConfigurationLocale(newBase);
            applyOverrideConfiguration(configuration);
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(localeHelper.attachBaseContext(newBase));
        }
    }

    @Override
    public Context getApplicationContext() {
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        // The delegate updates the resources object in place, and the same object is returned.
        Resources resources = super.getResources();
        localeHelper.getResources(resources);
        return resources;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loadingDialog != null && loadingDialog.isShowing())
            hideLoading();
        // Request 1020 returns a place-picker result whose "ADDRESS_INTENT" extra carries the
        // chosen coordinates. They overwrite latitude and longitude, which validateAddress and the
        // request bodies read.
        if(requestCode == 1020) {
            if(data != null) {
                com.sucho.placepicker.AddressData placeAddress = data.getParcelableExtra("ADDRESS_INTENT");
                latitude = placeAddress.getLatitude();
                longitude = placeAddress.getLongitude();
                Log.d("Add:-", "Test");
            }
        }
        // Passing the result on lets the picker deliver its selection to the callbacks registered
        // in fetchLocation.
        if (locationPicker != null)
            locationPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart);
        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.navorderitems));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Requested with code 100 only when both storage permissions are missing.
        // onRequestPermissionsResult acts only on 1001, so no follow-up runs for this request.
        int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED && permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        language = prefs.getString("culan", "");
        String userInfo = prefs.getString("user", "");
        // The user parsed from the "user" JSON preference supplies the saved addresses, id and
        // mobile read by the dialogs and request bodies.
        user = gson.fromJson(userInfo, User.class);

        String shopInfo = prefs.getString("shop", "");
        Shop shop = gson.fromJson(shopInfo, Shop.class);

        @SuppressLint("InflateParams")
        View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_fragment, null);
        couponButton = findViewById(R.id.icoupon);
        couponButton.setVisibility(View.GONE);
        couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one deduction can be taken. A stored discount above zero, whether from a
                // coupon or from cashback (both go through setDiscount), blocks the coupon dialog,
                // as does a cart total of exactly 0.0.
                if (BaseApplication.getInstance().getCartTotal() == 0.0) {
                    SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                    dialogPlaceholder.setContentText(getResources().getString(R.string.pleaseadditemstr));
                    dialogPlaceholder.show();
                } else if (BaseApplication.getInstance().getDiscount() > 0.0) {
                    SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                    dialogPlaceholder.setContentText(getResources().getString(R.string.couponapplied));
                    dialogPlaceholder.show();
                } else {
                    showCouponDialog();
                }
            }
        });
        // These views are looked up in the sheet's layout, not the activity's, because they live
        // inside the bottom sheet.
        currentAddressCheck = (CheckBox) dialogView.findViewById(R.id.caddress);
        newAddressCheck = (CheckBox) dialogView.findViewById(R.id.naddress);
        paymentMethodText = (TextView) dialogView.findViewById(R.id.selpaymethod);
        paymentMethodText.setVisibility(View.GONE);
        paymentLayout = (LinearLayout) dialogView.findViewById(R.id.paysico);
        paymentLayout.setVisibility(View.GONE);
        placeOrderDialogButton = (Button) dialogView.findViewById(R.id.placeorderdiolo);
        placeOrderDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateAddress checks the sheet's inputs and, when they pass, starts the
                // delivery check.
                validateAddress();
            }
        });
        slotGroup = (RadioGroup) dialogView.findViewById(R.id.rg1);
        slotGroup.setVisibility(View.VISIBLE);
        addressGroup = (RadioGroup) dialogView.findViewById(R.id.rg);
        addressGroup.setVisibility(View.VISIBLE);
        newAddressEdit = (EditText) dialogView.findViewById(R.id.newadd);
        newAddressLayout = (LinearLayout) dialogView.findViewById(R.id.newaddliner);
        newAddressLayout.setVisibility(View.GONE);
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(dialogView);
        // Set before the listeners below are attached, so this starting state (saved-address mode)
        // fires neither of them.
        currentAddressCheck.setChecked(true);
        newAddressCheck.setChecked(false);
        LinearLayout contentV = (LinearLayout) findViewById(R.id.addcontent);
        // The two check boxes are kept opposite. Each listener sets the other box, which runs the
        // other listener once. setChecked to a box's current state does not notify, so the chain
        // stops after one hop.
        currentAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedAddressId = 0;
                if (isChecked) {
                    newAddressCheck.setChecked(false);
                    addressGroup.setVisibility(View.VISIBLE);
                    newAddressLayout.setVisibility(View.GONE);
                    addressGroup.clearCheck();
                } else {
                    // Checking the other box runs its listener, which zeroes latitude and
                    // longitude and calls checkLocationPermission.
                    newAddressCheck.setChecked(true);
                    addressGroup.setVisibility(View.GONE);
                    newAddressLayout.setVisibility(View.VISIBLE);
                    // getParams rebuilds latLngKey from latitude before each request, so this
                    // reset matters only to reads made before then.
                    latLngKey = "0";
                }
            }
        });
        newAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedAddressId = 0;
                if (isChecked) {
                    currentAddressCheck.setChecked(false);
                    // Choosing a new address drops any earlier position and then starts a fresh
                    // location lookup.
                    latitude = 0;
                    longitude = 0;
                    addressGroup.setVisibility(View.GONE);
                    newAddressLayout.setVisibility(View.VISIBLE);
                    addressGroup.clearCheck();
                    if(latitude == 0) {
                        // With permission granted, this shows the loading dialog and checks
                        // location settings. Without it, it only asks for permission.
                        checkLocationPermission();
                    }
                } else {
                    currentAddressCheck.setChecked(true);
                    addressGroup.setVisibility(View.VISIBLE);
                    newAddressLayout.setVisibility(View.GONE);
                    latLngKey = "0";
                }
            }
        });
        loggedIn = prefs.getBoolean("isuserlogin", false);
        if (loggedIn) {
            // Only logged-in users see the coupon button. The shake animation draws attention to
            // it.
            couponButton.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.shakebtn);
            couponButton.startAnimation(anim);
        }
        cartRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        totalText = (TextView) findViewById(R.id.cart_total);
        cartCountText = (TextView) findViewById(R.id.badge_notification_2);
        cartButton = (ImageButton) findViewById(R.id.ordersdetails);
        placeOrderButton = (Button) findViewById(R.id.placeordernew);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs at least one item. A logged-in user reaches either the location lookup or
                // the address sheet on every path, possibly after a notice. A logged-out user is
                // only offered the login screen.
                if (BaseApplication.getInstance().getCartCount() > 0) {
                    AuthUser config = BaseApplication.getInstance().getConfig();
                    if (loggedIn) {
                        // Having any saved address switches the flow to the address sheet for
                        // good, since useLocationFlow is never set back to true.
                        if (user.getAddresses().size() > 0) {
                            useLocationFlow = false;
                        }
                        if (config.isChargeApplicable()) {
                            int charge = 0;
                            // The charge is taken from the config's delivery charges by city id,
                            // using the same city id that showAddressDialog filters addresses by.
                            for (DeliveryCharge deliveryCharge : BaseApplication.getInstance().getConfig().getDeliveryCharges()) {
                                if (deliveryCharge.getId().equalsIgnoreCase(BaseApplication.getInstance().getCityId())) {
                                    // Only the first city whose id matches getCityId counts, and
                                    // the charge stays 0 if none does. Integer.parseInt needs a
                                    // whole number: "30" works, "30.50" throws
                                    // NumberFormatException.
                                    charge = Integer.parseInt(deliveryCharge.getCharge());
                                    break;
                                }
                            }
                            SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.WARNING_TYPE);
                            dialogPlaceholder.setTitleText(getResources().getString(R.string.warningstr));
                            // Example: a charge of 30 gives "₹30" followed by the
                            // applydeliverychargestr text.
                            dialogPlaceholder.setContentText("₹" + charge + getResources().getString(R.string.applydeliverychargestr));
                            dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog popupDialog) {
                                    popupDialog.dismiss();
                                    if(useLocationFlow) {
                                        checkLocationPermission();
                                    } else {
                                        showAddressDialog();
                                    }
                                }
                            });
                            dialogPlaceholder.show();
                        } else {
                            // With no charge rule in force, a total above the minimum goes
                            // straight on. Otherwise the under-minimum notice is shown first, and
                            // confirming it continues the same way.
                            if (BaseApplication.getInstance().getCartTotal() > minOrderValue) {
                                if(useLocationFlow) {
                                    checkLocationPermission();
                                } else {
                                    showAddressDialog();
                                }
                            } else {
                                String message = "";
                                if (language.equalsIgnoreCase("") || language.equalsIgnoreCase("en")) {
                                    // minOrderValue is a double, so it prints with a decimal: 200
                                    // shows as "₹200.0".
                                    message = "Delivery changes are added as the order value is below ₹" + minOrderValue + " Order Value";
                                } else if (language.equalsIgnoreCase("te")) {
                                    message = "₹" + minOrderValue + getResources().getString(R.string.applydeliverychargestr1);
                                } else if (language.equalsIgnoreCase("hi")) {
                                    // A fixed message for "hi" with minOrderValue inserted into
                                    // it, printed as a double in the same way.
                                    message = "\u0935\u093f\u0924\u0930\u0923 \u0936\u0941\u0932\u094d\u0915 \u0906\u092a \u092a\u0930 \u0932\u093e\u0917\u0942 \u0939\u094b\u0902\u0917\u0947, \u0928\u094d\u092f\u0942\u0928\u0924\u092e \u20b9 " + minOrderValue + " \u0911\u0930\u094d\u0921\u0930 \u092e\u0942\u0932\u094d\u092f \u0915\u093e \u0906\u0926\u0947\u0936 \u0928\u0939\u0940\u0902 \u0926\u0947\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f";
                                }
                                SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                                dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                                dialogPlaceholder.setContentText(message);
                                // Confirming the notice does not block the order; it continues to
                                // the lookup or the address sheet as if the total were above the
                                // minimum.
                                dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog popupDialog) {
                                        popupDialog.dismiss();
                                        if(useLocationFlow) {
                                            checkLocationPermission();
                                        } else {
                                            showAddressDialog();
                                        }
                                    }
                                });
                                dialogPlaceholder.show();
                            }
                        }
                    } else {
                        // Logged out: Yes opens NewLoginActivity over this screen, and Cancel only
                        // closes the warning.
                        SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.WARNING_TYPE);
                        dialogPlaceholder.setTitleText(getResources().getString(R.string.warningstr));
                        dialogPlaceholder.setContentText(getResources().getString(R.string.enteryouraccountstr));
                        dialogPlaceholder.setConfirmText(getResources().getString(R.string.yesstr));
                        dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog popupDialog) {
                                popupDialog.dismiss();
                                Intent intent = new Intent(CartActivity.this, NewLoginActivity.class);
                                startActivity(intent);
                            }
                        });
                        dialogPlaceholder.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog popupDialog) {
                                popupDialog.dismiss();
                            }
                        });
                        dialogPlaceholder.show();
                    }
                } else {
                    orderPending = false;
                    SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                    dialogPlaceholder.setContentText(getResources().getString(R.string.addsomeitemstr));
                    dialogPlaceholder.show();
                }
            }
        });
        // Parsed with Double.parseDouble, so "200" gives 200.0. A non-numeric minimum order throws
        // here and onCreate fails.
        minOrderValue = Double.parseDouble(BaseApplication.getInstance().getConfig().getMinOrder());
        // The total is summed from the cart rows: the stored one may already be reduced by the
        // cashback below, when this screen was opened before and left to the home screen.
        double cartTotal = 0.0;
        for (OrderItem row : BaseApplication.getInstance().getCartItems()) {
            cartTotal = cartTotal + Double.parseDouble(row.getTotalPrice());
        }
        BaseApplication.getInstance().setCartTotal(cartTotal);

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Two decimals after the totalrstr prefix: 450 shows as "450.00".
        totalText.setText(getResources().getString(R.string.totalrstr) + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));
        addressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // clearCheck also fires this listener with id -1, for which findViewById returns
                // null. The null check skips those calls.
                RadioButton rb = (RadioButton) radioGroup.findViewById(i);
                if (null != rb && rb.isChecked()) {
                    for (int a = 0; a < user.getAddresses().size(); a++) {
                        // The radio id was set from the parsed address id, so this match finds the
                        // address behind the checked radio. An address id that is not an integer
                        // throws here.
                        if (i == Integer.parseInt(user.getAddresses().get(a).getId())) {
                            // A latitude of "null", "0", "" or "0.0" marks an address with no map
                            // position. Yes keeps selectedAddressId so showAddressDialog can
                            // re-check this radio after the map pick. No clears the selection and
                            // the position.
                            if (user.getAddresses().get(a).getLatitude().equalsIgnoreCase("null") || user.getAddresses().get(a).getLatitude().equalsIgnoreCase("0") || user.getAddresses().get(a).getLatitude().equalsIgnoreCase("") || user.getAddresses().get(a).getLatitude().equalsIgnoreCase("0.0")) {
                                SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.WARNING_TYPE);
                                dialogPlaceholder.setTitleText(getResources().getString(R.string.warningstr));
                                dialogPlaceholder.setContentText(getResources().getString(R.string.showmapadd));
                                dialogPlaceholder.setConfirmText(getResources().getString(R.string.yesstr));
                                dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog popupDialog) {
                                        popupDialog.dismiss();
                                        selectedAddressId = i;
                                        checkLocationPermission();
                                    }
                                });
                                dialogPlaceholder.setCancelButton(getResources().getString(R.string.nostr), new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog popupDialog) {
                                        popupDialog.dismiss();
                                        addressGroup.clearCheck();
                                        latitude = 0.0;
                                        longitude = 0.0;
                                        selectedAddressId = 0;
                                    }
                                });
                                dialogPlaceholder.show();
                            } else {
                                // Stored coordinates are parsed into the fields. Example: latitude
                                // "17.38" and longitude "78.48" give latLngKey "17.38===78.48".
                                latitude = Double.parseDouble(user.getAddresses().get(a).getLatitude());
                                longitude = Double.parseDouble(user.getAddresses().get(a).getLongitude());
                                latLngKey = user.getAddresses().get(a).getLatitude() + "===" + user.getAddresses().get(a).getLongitude();
                            }
                        }
                    }
                }
            }
        });

        // The adapter is attached only when rows exist. onResume checks cartItems.size() before
        // touching the adapter for this reason.
        cartItems = BaseApplication.getInstance().getCartItems();
        BaseApplication.getInstance().getBanners();
        if (cartItems.size() > 0) {
            setupRecycler(cartItems);
        }

        // Cashback applies only above the minimum. Example: total 500, minOrderValue 200,
        // getCashbackDiscount 50 gives 450.00 shown and stored as the cart total, and 50 is stored
        // through setDiscount, the same slot applyCoupon fills with a coupon discount.
        if (BaseApplication.getInstance().getCartTotal() > minOrderValue && (BaseApplication.getInstance().getCashbackDiscount() > 0)) {
            Double totalAmount = (BaseApplication.getInstance().getCartTotal()) - (BaseApplication.getInstance().getCashbackDiscount());
            String message = getResources().getString(R.string.rsstr) + BaseApplication.getInstance().getCashbackDiscount() + " " + getResources().getString(R.string.discountappli);
            SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
            dialogPlaceholder.setTitleText(getResources().getString(R.string.congratstxt));
            dialogPlaceholder.setContentText(message);
            dialogPlaceholder.show();
            totalText.setText(getResources().getString(R.string.totalrstr) + decimalFormat.format(totalAmount));
            String sub = String.valueOf(BaseApplication.getInstance().getCashbackDiscount());
            BaseApplication.getInstance().setDiscount(Double.parseDouble(sub));
            BaseApplication.getInstance().setCartTotal(totalAmount);
        }
        // Asking at start-up means permissionGranted is usually settled before the user taps Place
        // order or the new-address box.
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
        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setRationaleTitle(getResources().getString(R.string.requirpermission))
                .setRationaleMessage(getResources().getString(R.string.acceptallperstr))
                .setGotoSettingButtonText(getResources().getString(R.string.settingstr))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .check();

        // Initialize Location Client
        if(locationClient == null) {
            // One fused client per activity instance. fetchLocation and stopLocationUpdates both
            // use it.
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[]
                    permissions, int[] grantResults) {
        // Only code 1001 is handled. A grant reruns checkLocationPermission so the lookup starts
        // without another tap.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationPermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        localeHelper.onResume(this);
        // The adapter is refreshed only when both the shared count and the local list are
        // non-empty, because no adapter exists when onCreate saw no rows.
        if (BaseApplication.getInstance().getCartCount() > 0) {
            if (cartItems.size() > 0) {
                cartRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * The location request asks for high accuracy, a 30 s interval, 15 s fastest and 50 m minimum
     * movement. The device settings are checked against it first, and success hands over to
     * fetchLocation.
     */
    private void checkLocationPermission() {
        if(permissionGranted) {
            showLoading();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            locationRequest = new LocationRequest();
            locationRequest.setInterval(30000);
            locationRequest.setFastestInterval(15000);
            locationRequest.setSmallestDisplacement(50f);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Check location settings before requesting location
            builder.addLocationRequest(locationRequest);
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    fetchLocation();
                }
            });
            // Handle any errors
            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The failure is cast to ApiException to read its status. Only
                    // RESOLUTION_REQUIRED gets a settings dialog (request code 1); any other
                    // status just hides the loading dialog.
                    int statusCode = ((ApiException) e).getStatusCode();
                    hideLoading();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                                // The resolution result returns to onActivityResult, which only
                                // hides the loading dialog, so the lookup begins again only when
                                // the user repeats the action.
                                resolvableApiException.startResolutionForResult(CartActivity.this, 1);
                            } catch (IntentSender.SendIntentException sendIntentException) {
                            }
                            break;
                    }

                }
            });
        } else {
            // A fresh listener replaces the old one. On a grant it only sets the flag and starts
            // no lookup itself.
            if (permissionListener != null) {
                permissionListener = null;
            }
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
            TedPermission.with(this)
                    .setPermissionListener(permissionListener)
                    .setDeniedMessage(getResources().getString(R.string.requirpermission))
                    .setRationaleTitle(getResources().getString(R.string.requirpermission))
                    .setRationaleMessage(getResources().getString(R.string.acceptallperstr))
                    .setGotoSettingButtonText(getResources().getString(R.string.settingstr))
                    .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .check();
        }
    }


    /**
     * Does nothing when no dialog was created or the newest one is already closed.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Posts the order. On success it updates the saved addresses, clears the shared cart and
     * returns to MainActivity. An error reply with "app" logs the user out and opens a link. Any
     * other error reply shows the server's message and keeps the cart, so the order can be placed
     * again.
     */
    private void submitOrder() {
        showLoading();
        // Each cart row becomes one JSON object in itemsJson, which getParams sends as the "items"
        // string. A JSONException skips only that row. It starts empty on every attempt, so an
        // order placed again after a failure or an error answer sends each row once.
        itemsJson = new JSONArray();
        for (OrderItem orderItem : cartItems) {
            try {
                orderItem.getQuantity();
                JSONObject object = new JSONObject();
                object.put("id", orderItem.getId());
                object.put("qty", orderItem.getQuantity());
                object.put("vegweight", orderItem.getUnit());
                object.put("sprice", orderItem.getPrice());
                object.put("tprice", orderItem.getTotalPrice());
                object.put("iname", orderItem.getName());
                object.put("image", orderItem.getImage());
                object.put("itype", orderItem.getType());
                object.put("seller", orderItem.getSellerId());
                itemsJson.put(object);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // The body is filled by getParams below, and the reply is a JSON object with "error",
        // "message" and, on success, "data".
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + placeOrderPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Boolean error = jsonObject.getBoolean("error");
                    String message = jsonObject.getString("message");
                    if (!error) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String isNew = data.getString("isnew");
                        // "isnew" of "1" means the server stored the typed address. "add" is its
                        // new id, which is appended with the current city and the typed text. No
                        // coordinates are set on it here.
                        if (isNew.equalsIgnoreCase("1")) {
                            SavedAddress savedAddress = new SavedAddress();
                            savedAddress.setId(data.getString("add"));
                            savedAddress.setCity(BaseApplication.getInstance().getCityId());
                            savedAddress.setAddress(newAddressEdit.getText().toString());

                            // The addresses are copied into a new list with the new one at the
                            // end, and the user is saved back to the "user" preference so later
                            // screens see it.
                            List<SavedAddress> savedAddresses = user.getAddresses();
                            List<SavedAddress> neDuplAddress = new ArrayList<>();
                            for (SavedAddress chkAddress : savedAddresses) {
                                neDuplAddress.add(chkAddress);
                            }
                            neDuplAddress.add(savedAddress);

                            user.setAddresses(neDuplAddress);

                            Gson gson = new Gson();
                            String json = gson.toJson(user);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            prefs.edit().putString("user", json).apply();
                            prefs.edit().commit();
                        } else {
                            // For an existing address, the one whose id equals "add" is tagged
                            // with the current city, so showAddressDialog offers it for this city
                            // from then on.
                            for (SavedAddress address : user.getAddresses()) {
                                if (data.getString("add").equalsIgnoreCase(address.getId())) {
                                    address.setCity(BaseApplication.getInstance().getCityId());
                                }
                            }
                            Gson gson = new Gson();
                            String json = gson.toJson(user);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            prefs.edit().putString("user", json).apply();
                            prefs.edit().commit();

                        }
                        // Clear the cart
                        BaseApplication.getInstance().setCartCount(0);
                        // The row list from getCartItems is emptied together with the count set
                        // just above.
                        BaseApplication.getInstance().getCartItems().clear();
                        // Total, discount and cashback discount are zeroed together so the next
                        // cart starts without carried-over deductions; the total text below then
                        // shows 0.00.
                        BaseApplication.getInstance().setCartTotal(0.0);
                        BaseApplication.getInstance().setDiscount(0.0);
                        BaseApplication.getInstance().setCashbackDiscount(0);
                        BaseApplication.getInstance().setCartCategoryId("0");
                        BaseApplication.getInstance().setEnabled(true);
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        totalText.setText(getResources().getString(R.string.totalrstr) + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));
                        bottomSheetDialog.dismiss();
                        SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                        dialogPlaceholder.setTitleText(getResources().getString(R.string.thanksstr));
                        dialogPlaceholder.setContentText(message);
                        dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog popupDialog) {
                                popupDialog.dismiss();
                                // NEW_TASK together with CLEAR_TASK starts MainActivity as the
                                // only screen, so Back cannot return to the emptied cart.
                                Intent intent = new Intent(CartActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        });
                        dialogPlaceholder.show();
                    } else {
                        // An error reply carrying "app" follows a fixed path. Confirming it clears
                        // the config, sets "isuserlogin" false, removes "warehouse", opens the
                        // reply's "link" in a new cleared task, and finishes this screen.
                        if (jsonObject.has("app")) {
                            String url = jsonObject.getString("link");

                            SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            dialogPlaceholder.setTitleText(getResources().getString(R.string.thanksstr));
                            dialogPlaceholder.setContentText(message);
                            dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog popupDialog) {
                                    popupDialog.dismiss();
                                    BaseApplication.getInstance().setConfig(null);
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    prefs.edit().putBoolean("isuserlogin", false).apply();
                                    prefs.edit().remove("warehouse").apply();
                                    prefs.edit().commit();

                                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    browse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(browse);
                                    finish();
                                }
                            });
                            dialogPlaceholder.show();
                        } else {
                            SweetAlertDialog dialogPlaceholder;
                            dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                            dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                            dialogPlaceholder.setContentText(message);
                            dialogPlaceholder.show();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    hideLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                hideLoading();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // This is the saved address id. validateAddress refused -1 and 0 before the order
                // could reach this point.
                int addressId = addressGroup.getCheckedRadioButtonId();
                // Example: latitude 17.4 and longitude 78.5 give "17.4===78.5". A latitude of 0
                // gives "0" even when longitude is non-zero.
                if(latitude ==  0) {
                    latLngKey = "0";
                } else {
                    latLngKey = latitude + "===" + longitude;
                }
                // Saved-address mode sends the address id, and new-address mode sends the typed
                // text as "address". Both send the position key.
                if (currentAddressCheck.isChecked()) {
                    params.put("isnew", "0");
                    params.put("address", addressId + "");
                    params.put("newlati", latLngKey);
                } else {
                    params.put("isnew", "1");
                    params.put("address", newAddressEdit.getText().toString());
                    params.put("newlati", latLngKey);
                }
                params.put("delverytime", deliverySlot + "");
                params.put("delverydate", deliveryDate + "");
                params.put("userid", user.getId());
                params.put("mobile", user.getMobile());
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                params.put("checkdeli", deliveryCharge);
                params.put("selectedcity", BaseApplication.getInstance().getCityId());
                params.put("whid", BaseApplication.getInstance().getConfig().getId());
                // Formatted with two decimals, so 449.5 becomes "449.50". This is the stored
                // total, which is already reduced by cashback when that was applied.
                params.put("total", decimalFormat.format(BaseApplication.getInstance().getCartTotal()) + "");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = prefs.getString("ftoken", "");
                params.put("token", token);
                params.put("items", itemsJson.toString());
                // Sent as a raw double, e.g. 50.0 gives "50.0". When cashback was applied, the
                // same amount appears both here and as "cashbackdisc", because onCreate stored it
                // through setDiscount too.
                if (BaseApplication.getInstance().getDiscount() > 0) {
                    params.put("discount", BaseApplication.getInstance().getDiscount() + "");
                } else {
                    params.put("discount", "0");
                }
                params.put("lang", prefs.getString("culan", ""));
                params.put("couponCode", couponCode);
                if (BaseApplication.getInstance().getCashbackDiscount() > 0) {
                    params.put("cashbackdisc", BaseApplication.getInstance().getCashbackDiscount() + "");
                } else {
                    params.put("cashbackdisc", "0");
                }
                return params;
            }
        };
        // 60 s timeout, one retry, backoff multiplier 1.0. checkDelivery and applyCoupon use the
        // same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        BaseApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Each call creates a new non-cancelable progress dialog and overwrites the field, so only the
     * newest one can be closed by hideLoading.
     */
    private void showLoading() {
        loadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadingDialog.setTitleText(getResources().getString(R.string.loadingstr));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Asks for a coupon code. Continue with an empty field does nothing and leaves the dialog
     * open. Any other text, unchanged and untrimmed, goes to applyCoupon.
     */
    private void showCouponDialog() {
        LayoutInflater factory = (LayoutInflater) this.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        LinearLayout linearView = new LinearLayout(this.getApplicationContext());
        linearView.setOrientation(LinearLayout.VERTICAL);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.couponpopup, null);
        EditText couponEdit = (EditText) view.findViewById(R.id.copondostr);
        dialogPlaceholder.setTitleText(getResources().getString(R.string.coupondiscountstr));
        linearView.addView(view);

        dialogPlaceholder.setCustomView(linearView);
        dialogPlaceholder.setConfirmText(getResources().getString(R.string.continuestr));
        dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog popupDialog) {
                if (!couponEdit.getText().toString().equalsIgnoreCase("")) {
                    popupDialog.dismiss();
                    applyCoupon(couponEdit.getText().toString());
                }
            }
        });
        dialogPlaceholder.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog popupDialog) {
                popupDialog.dismiss();
            }
        });
        dialogPlaceholder.show();
    }

    /**
     * Rebuilds the sheet's contents and shows it. The slot group is emptied, and the saved
     * addresses for the current city become radios.
     */
    private void showAddressDialog() {
        slotGroup.clearCheck();
        slotGroup.removeAllViews();
        Date currentTime = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        // Builds a zero-padded year-month-day string: month 3 and day 5 become "03" and "05".
        String year = calendar.get(Calendar.YEAR) + "";
        String month = (calendar.get(Calendar.MONTH) + 1) + "";
        if (Integer.parseInt(month) < 10) {
            month = "0" + month;
        }
        String day = calendar.get(Calendar.DAY_OF_MONTH) + "";
        if (Integer.parseInt(day) < 10) {
            day = "0" + day;
        }
        String dateform = year + "-" + month + "-" + day;
        addressGroup.clearCheck();
        // The radios are recreated on every call from user's addresses, so an address added after
        // an order appears the next time.
        addressGroup.removeAllViews();
        boolean cityFound = false;
        for (int i = 0; i < user.getAddresses().size(); i++) {
            SavedAddress selectedAddress = user.getAddresses().get(i);
            RadioButton rb = new RadioButton(getApplicationContext());
            rb.setText(selectedAddress.getAddress());
            rb.setTag(selectedAddress.getId());
            rb.setPadding(0, 0, 0, 15);
            rb.setButtonTintList(ContextCompat.getColorStateList(this, R.color.colorPrimary));
            // The radio id is the parsed address id, which ties this radio to the addressGroup
            // listener and to submitOrder's "address" value. A non-numeric id throws here.
            rb.setId(Integer.parseInt(selectedAddress.getId()));
            rb.setTextColor(Color.BLACK);
            // Re-checks the address the user just placed on the map, whose id was kept in
            // selectedAddressId.
            if (selectedAddress.getId().equalsIgnoreCase(selectedAddressId + "")) {
                rb.setChecked(true);
            }
            // Only addresses in the currently selected city are offered
            if (BaseApplication.getInstance().getCityId().equalsIgnoreCase(selectedAddress.getCity())) {
                addressGroup.addView(rb);
                cityFound = true;
            }
        }
        // With no address in this city, only new-address mode is left. If currentAddressCheck was
        // checked, unchecking it runs its listener, which checks newAddressCheck; that listener
        // then zeroes the position and calls checkLocationPermission. Nothing here makes these
        // views visible or enabled again, so later openings keep this state.
        if (!cityFound) {
            currentAddressCheck.setVisibility(View.GONE);
            currentAddressCheck.setChecked(false);
            newAddressCheck.setEnabled(false);
            addressGroup.setVisibility(View.GONE);
            newAddressLayout.setVisibility(View.VISIBLE);
            addressGroup.clearCheck();
        }
        bottomSheetDialog.show();
    }

    /**
     * Takes one position reading and opens the map picker on it. Choosing a point stores its
     * coordinates and opens the address sheet. A picker failure clears the position and both check
     * boxes, and each of those changes runs the pair listeners set up in onCreate.
     */
    private void fetchLocation() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Updates stop on the first result, so each call yields at most one reading. Of
                // the readings delivered together, the last one is used.
                stopLocationUpdates();
                if (locationResult != null) {
                    if (locationResult.getLocations().size() > 0) {
                        int latestLocationIndex = locationResult.getLocations().size() - 1;
                        // Only the coordinates are copied into a fresh Location, which becomes the
                        // picker's starting point.
                        Location dummy = new Location("dummyprovider");
                        dummy.setLatitude(locationResult.getLocations().get(latestLocationIndex).getLatitude());
                        dummy.setLongitude(locationResult.getLocations().get(latestLocationIndex).getLongitude());
                        latitude = locationResult.getLocations().get(latestLocationIndex).getLatitude();
                        longitude = locationResult.getLocations().get(latestLocationIndex).getLongitude();
                        com.loginext.easylocationpicker.EasyLocation.Builder builder = new com.loginext.easylocationpicker.EasyLocation.Builder(CartActivity.this, mapApiKey);
                        builder.showCurrentLocation(true);
                        builder.useGeoCoder(false);
                        builder.setResultOnBackPressed(false);
                        builder.withLocation(dummy);
                        builder.setCallbacks(new com.loginext.easylocationpicker.EasyLocationCallbacks() {
                            @Override
                            public void onSuccess(com.loginext.easylocationpicker.SelectedLocation selectedLocation) {
                                latitude = selectedLocation.getSelectedLatitude();
                                longitude = selectedLocation.getSelectedLongitude();
                                showAddressDialog();
                            }

                            @Override
                            public void onFailed(String error) {
                                addressGroup.clearCheck();
                                latitude = 0.0;
                                longitude = 0.0;
                                currentAddressCheck.setChecked(false);
                                newAddressCheck.setChecked(false);
                            }
                        });
                        // The loading dialog from checkLocationPermission is hidden once the
                        // picker is built. If no reading ever arrives, it stays showing.
                        locationPicker = builder.build();
                        hideLoading();
                    }
                }
            }
        };


        // Updates are requested when at least one of the two location permissions is held. Without
        // both, the loading dialog is hidden and no reading is taken.
        boolean fineDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        boolean coarseDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (fineDenied && coarseDenied) {
            hideLoading();
            return;
        }
        // A null looper makes the fused client deliver results on the calling thread's looper, the
        // main thread here.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopLocationUpdates() {
        // Removes the callback object built by the latest fetchLocation. Each call replaces that
        // object.
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Works out the delivery charge, shows it with the server's delivery text, and places the
     * order on Continue. Cancel leaves the bottom sheet open so the user can change the address.
     */
    private void showDeliveryDialog(String deliveryDate) {
        LayoutInflater factory = (LayoutInflater) this.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        LinearLayout linearView = new LinearLayout(this.getApplicationContext());
        linearView.setOrientation(LinearLayout.VERTICAL);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.chargepop, null);
        TextView deliveryChargeText = (TextView) view.findViewById(R.id.deliverycharge);
        TextView dateSlotText = (TextView) view.findViewById(R.id.deliverytimedate);
        // Without a charge rule, the matching city's charge applies only when the total is at or
        // below the minimum. When the config's charge flag is set, the loop below replaces it with
        // the city charge whatever the total. If no city matches, the earlier value stays.
        for (DeliveryCharge charge : BaseApplication.getInstance().getConfig().getDeliveryCharges()) {
            if (charge.getId().equalsIgnoreCase(BaseApplication.getInstance().getCityId())) {
                if (BaseApplication.getInstance().getCartTotal() > minOrderValue) {
                    deliveryCharge = "0";
                } else {
                    deliveryCharge = charge.getCharge();
                }
            }
        }
        AuthUser config = BaseApplication.getInstance().getConfig();
        if (config.isChargeApplicable()) {
            for (DeliveryCharge charge : BaseApplication.getInstance().getConfig().getDeliveryCharges()) {
                if (charge.getId().equalsIgnoreCase(BaseApplication.getInstance().getCityId())) {
                    deliveryCharge = charge.getCharge();
                }
            }
        }

        // Example with minimum 200 and city charge "30": a total of 250 and no charge rule hides
        // the charge line; a total of 150 shows "30.00" after the delivertchangesstr label.
        if (config.isChargeApplicable()) {
            deliveryChargeText.setVisibility(View.VISIBLE);
            deliveryChargeText.setText((getResources().getString(R.string.delivertchangesstr) + deliveryCharge + ".00 " + getResources().getString(R.string.appliedstr)));
            dialogPlaceholder.setTitleText(getResources().getString(R.string.deliverytimeandcoststr));
        } else if (BaseApplication.getInstance().getCartTotal() > minOrderValue) {
            deliveryChargeText.setVisibility(View.GONE);
            dialogPlaceholder.setTitleText(getResources().getString(R.string.deliverytimestr));
        } else {
            deliveryChargeText.setVisibility(View.VISIBLE);
            deliveryChargeText.setText((getResources().getString(R.string.delivertchangesstr) + deliveryCharge + ".00 " + getResources().getString(R.string.appliedstr)));
            dialogPlaceholder.setTitleText(getResources().getString(R.string.deliverytimeandcoststr));
        }
        SmartMaterialSpinner spinner = (SmartMaterialSpinner) view.findViewById(R.id.spinner1);
        spinner.setVisibility(View.GONE);
        // deliveryText holds the server's "dtxt" from the successful check that opened this
        // dialog.
        dateSlotText.setText(deliveryText);
        linearView.addView(view);

        dialogPlaceholder.setCustomView(linearView);
        dialogPlaceholder.setConfirmText(getResources().getString(R.string.continuestr));
        dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog popupDialog) {
                popupDialog.dismiss();
                // submitOrder reads deliveryDate, deliverySlot and deliveryCharge as they stand
                // now.
                submitOrder();
            }
        });
        dialogPlaceholder.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog popupDialog) {
                popupDialog.dismiss();
            }
        });
        dialogPlaceholder.show();
    }

    /**
     * Saved-address mode needs a checked radio: -1 means none, and 0 is refused as well.
     * New-address mode needs typed text and a non-zero map position. Passing both leads to the
     * server-side delivery check.
     */
    private void validateAddress() {
        if (currentAddressCheck.isChecked()) {
            //validate address
            int addressId = addressGroup.getCheckedRadioButtonId();
            if (addressId == 0 || addressId == -1) {
                SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                dialogPlaceholder.setContentText(getResources().getString(R.string.selectnewaddressstr));
                dialogPlaceholder.show();
                return;
            }
        } else {
            if (newAddressEdit.getText().toString().equalsIgnoreCase("")) {
                SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                dialogPlaceholder.setContentText(getResources().getString(R.string.writenewaddstr1));
                dialogPlaceholder.show();
                return;
            } else {
                if(latitude == 0 && longitude == 0) {
                    SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                    dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                    dialogPlaceholder.setContentText(getResources().getString(R.string.showmapadd));
                    dialogPlaceholder.show();
                    return;
                }
            }
        }
        totalText.getText().toString().split(" ");
        checkDelivery();
    }

    /**
     * Asks the server whether the address can be served. Success stores the delivery date, slot
     * and text and opens showDeliveryDialog. An error reply with "app" logs out and opens a link.
     * An error reply with "showplace" shows nothing. Any other error shows the server's message.
     */
    private void checkDelivery() {
        showLoading();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + deliveryCheckPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Boolean error = jsonObject.getBoolean("error");
                    String message = jsonObject.getString("message");
                    if (!error) {
                        // The list is emptied first so repeated checks do not pile up duplicate
                        // charge rows.
                        if (deliveryList.size() > 0) {
                            deliveryList.clear();
                        }
                        deliveryDate = jsonObject.getString("ndeliverydate");
                        deliverySlot = jsonObject.getString("ndeliveryslot");
                        deliveryText = jsonObject.getString("dtxt");
                        for (int i = 0; i < BaseApplication.getInstance().getConfig().getDeliveryCharges().size(); i++) {
                            deliveryList.add(BaseApplication.getInstance().getConfig().getDeliveryCharges().get(i));
                        }
                        showDeliveryDialog(deliveryDate);
                    } else {
                        if (jsonObject.has("app")) {
                            String url = jsonObject.getString("link");

                            SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            dialogPlaceholder.setTitleText(getResources().getString(R.string.thanksstr));
                            dialogPlaceholder.setContentText(message);
                            dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog popupDialog) {
                                    popupDialog.dismiss();
                                    BaseApplication.getInstance().setConfig(null);
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    prefs.edit().putBoolean("isuserlogin", false).apply();
                                    prefs.edit().remove("warehouse").apply();
                                    prefs.edit().commit();

                                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    browse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(browse);
                                    finish();
                                }
                            });
                            dialogPlaceholder.show();
                        } else if (!jsonObject.has("showplace")) {
                            SweetAlertDialog dialogPlaceholder;
                            dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                            dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                            dialogPlaceholder.setContentText(message);
                            dialogPlaceholder.show();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    hideLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                hideLoading();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            // latLngKey is rebuilt from the coordinates, as in submitOrder, so a new address is
            // located by the position taken for it.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                int addressId = addressGroup.getCheckedRadioButtonId();
                if(latitude ==  0) {
                    latLngKey = "0";
                } else {
                    latLngKey = latitude + "===" + longitude;
                }
                if (currentAddressCheck.isChecked()) {
                    params.put("isnew", "0");
                    params.put("address", addressId + "");
                    params.put("newlati", latLngKey);
                } else {
                    params.put("isnew", "1");
                    // In new-address mode only the position key identifies the place. The typed
                    // text is sent later, with the order.
                    params.put("address", "0");
                    params.put("newlati", latLngKey);
                }
                params.put("userid", user.getId());
                params.put("mobile", user.getMobile());
                params.put("whid", BaseApplication.getInstance().getConfig().getId());
                // "cid" is the same city id that filters addresses and picks the delivery charge.
                params.put("cid", BaseApplication.getInstance().getCityId());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = prefs.getString("ftoken", "");
                params.put("token", token);
                params.put("lang", prefs.getString("culan", ""));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        BaseApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Buttons of the dialog currently open. Cleared when showPriceDialog or onItemAction starts,
     * so a click restyles only the current dialog's buttons.
     */
    private List<Button> priceButtons = new ArrayList<>();
    /**
     * Lets the user switch a row's variant, weight and price. The three values shown at opening
     * are kept so No can restore them. Yes recomputes the row and the totals through
     * toggleItemSelection at position pos.
     */
    private void showPriceDialog(final OrderItem orderItem, int pos) {
        if (priceButtons.size() > 0) {
            priceButtons.clear();
        }
        final String shownIndex = orderItem.getSelectedPriceIndex(), shownWeight = orderItem.getWeight(), shownPrice = orderItem.getPrice();
        LayoutInflater factory = (LayoutInflater) this.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        LinearLayout linearView = new LinearLayout(this.getApplicationContext());
        linearView.setOrientation(LinearLayout.VERTICAL);
        linearView.setPadding(0, 20, 0, 0);
        for (CartVariant price : orderItem.getPrices()) {
            View view = inflater.inflate(R.layout.row_prices, null);
            Button button = (Button) view.findViewById(R.id.button1);
            button.setTag(price.getIndex());
            // The selected variant gets the selected background and a check icon at its end, and
            // all other variants get the plain style.
            if (orderItem.getSelectedPriceIndex().equalsIgnoreCase(price.getIndex())) {
                button.setBackground(getResources().getDrawable(R.drawable.selectprice));
                Drawable drawableStart = null;
                Drawable drawableTop = null;
                Drawable drawableEnd = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_baseline_check_circle_outline_24);
                Drawable drawableBottom = null;

                button.setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.unselectprice));
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // Example: weight "500", unit "g" and price "40" give "500 g ", then the rsstr text,
            // then "40".
            button.setText(price.getWeight() + " " + price.getUnit() + " " + getResources().getString(R.string.rsstr) + price.getPrice());
            priceButtons.add(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen variant is written to orderItem at once; No puts back the variant
                    // the dialog opened with.
                    for (CartVariant price : orderItem.getPrices()) {
                        if (price.getIndex().equalsIgnoreCase(view.getTag().toString())) {
                            orderItem.setSelectedPriceIndex(view.getTag().toString());
                            orderItem.setWeight(price.getWeight());
                            orderItem.setPrice(price.getPrice());
                            break;
                        }
                    }
                    // Restyles every button of this dialog, so exactly the tapped variant shows as
                    // selected.
                    for (Button button : priceButtons) {
                        if (button.getTag().toString().equalsIgnoreCase(view.getTag().toString())) {
                            button.setBackground(getResources().getDrawable(R.drawable.selectprice));
                            Drawable drawableStart = null;
                            Drawable drawableTop = null;
                            Drawable drawableEnd = androidx.appcompat.content.res.AppCompatResources.getDrawable(CartActivity.this, R.drawable.ic_baseline_check_circle_outline_24);
                            Drawable drawableBottom = null;

                            button.setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);
                        } else {
                            button.setBackground(getResources().getDrawable(R.drawable.unselectprice));
                            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }
                    }
                }
            });
            linearView.addView(view);
        }
        builder.setTitle(getResources().getString(R.string.selectpricepop));
        builder.setView(linearView);
        builder.setPositiveButton(getResources().getString(R.string.yesstr), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                toggleItemSelection(orderItem, pos);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.nostr), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                orderItem.setSelectedPriceIndex(shownIndex);
                orderItem.setWeight(shownWeight);
                orderItem.setPrice(shownPrice);
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.setTitle(getResources().getString(R.string.selectpricepop));
        // Touches outside do not close the dialog, so the choice ends through Yes or No.
        alert11.setCanceledOnTouchOutside(false);
        alert11.show();
        Button pButton = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
        pButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        pButton.setTextColor(getResources().getColor(R.color.white));
        pButton.setTextSize(17);
        pButton.setPadding(15, 0, 15, 0);
        Button nButton = alert11.getButton(DialogInterface.BUTTON_NEUTRAL);
        nButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        nButton.setTextColor(getResources().getColor(R.color.white));
        nButton.setTextSize(17);
        nButton.setPadding(15, 0, 15, 0);
        // pButton's layout params, with weight 10, are set on both buttons, so they share one
        // LayoutParams object and take equal widths.
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) pButton.getLayoutParams();
        parameters.weight = 10;
        pButton.setLayoutParams(parameters);
        nButton.setLayoutParams(parameters);
    }

    @Override
    public void onItemAction(int position, View v, String action, int itemType) {
        OrderItem orderItem = cartItems.get(position);
        if (priceButtons.size() > 0) {
            priceButtons.clear();
        }
        String countStr = orderItem.getQuantity();
        // A quantity that is not a number throws NumberFormatException here, before any row is
        // changed.
        Double.parseDouble(countStr);
        if (action.equalsIgnoreCase("viewwights")) {
            LayoutInflater factory = (LayoutInflater) this.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LayoutInflater inflater = LayoutInflater.from(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LinearLayout linearView = new LinearLayout(this.getApplicationContext());
            linearView.setOrientation(LinearLayout.VERTICAL);
            linearView.setPadding(0, 20, 0, 0);
            for (CartVariant price : orderItem.getPrices()) {
                View view = inflater.inflate(R.layout.row_prices, null);
                Button button = (Button) view.findViewById(R.id.button1);
                button.setTag(price.getIndex());
                button.setBackground(getResources().getDrawable(R.drawable.unselectprice));
                button.setText(price.getWeight() + " " + price.getUnit() + " " + getResources().getString(R.string.rsstr) + price.getPrice());

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (CartVariant price : orderItem.getPrices()) {
                            if (price.getIndex().equalsIgnoreCase(view.getTag().toString())) {
                                orderItem.setSelectedPriceIndex(view.getTag().toString());
                                orderItem.setWeight(price.getWeight());
                                orderItem.setPrice(price.getPrice());
                                break;
                            }
                        }
                        for (int i = 0; i < linearView.getChildCount(); i++) {
                            linearView.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.unselectprice));
                        }
                        view.setBackground(getResources().getDrawable(R.drawable.selectprice));
                    }
                });
                linearView.addView(view);
            }
            builder.setTitle(getResources().getString(R.string.selectpricepop));
            builder.setView(linearView);
            builder.setPositiveButton(getResources().getString(R.string.yesstr), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // addItemToCart appends orderItem to the application's cart list and adds its
                    // selected variant's total to the stored total.
                    addItemToCart(orderItem);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.nostr), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.setCanceledOnTouchOutside(false);
            alert11.show();
            Button pButton = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
            pButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            pButton.setTextColor(getResources().getColor(R.color.white));
            pButton.setTextSize(17);
            pButton.setPadding(15, 0, 15, 0);
            Button nButton = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
            nButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            nButton.setTextColor(getResources().getColor(R.color.white));
            nButton.setTextSize(17);
            nButton.setPadding(15, 0, 15, 0);
        } else if (action.equalsIgnoreCase("changeweight")) {
            showPriceDialog(orderItem, position);
        } else {
            if (action.equalsIgnoreCase("plus")) {
                Log.d("Print", "if");
                String price = "";
                // The unit price comes from the variant whose index equals the selected one, not
                // from the row's stored price.
                for (CartVariant push : orderItem.getPrices()) {
                    if (push.getIndex().equalsIgnoreCase(orderItem.getSelectedPriceIndex())) {
                        price = push.getPrice();
                        break;
                    }
                }
                // Example: selected variant price "40", quantity 2 becomes 3 and the row total
                // 120.0 is stored as "120.0". If no variant matches the selected id, price stays
                // "" and parseDouble throws. A fractional quantity ("0.5", from a shop's item of
                // type 1) keeps its decimal form, a whole one stays whole.
                double qty = Double.parseDouble(countStr) + 1;
                orderItem.setQuantity(countStr.contains(".") ? qty + "" : (int) qty + "");
                double total = qty * Double.parseDouble(price);
                orderItem.setPrice(price);
                orderItem.setTotalPrice(Double.toString(total));
            } else if (action.equalsIgnoreCase("mius")) {
                String price = "";
                for (CartVariant push : orderItem.getPrices()) {
                    if (push.getIndex().equalsIgnoreCase(orderItem.getSelectedPriceIndex())) {
                        price = push.getPrice();
                        break;
                    }
                }
                // Math.max keeps the quantity at zero or above, so the check below always passes.
                // Example: "1" becomes "0" with a row total of 0.0, and the row is removed further
                // down. "0.5" becomes "0.0".
                double qty = Math.max(Double.parseDouble(countStr) - 1, 0);
                if (qty >= 0) {
                    orderItem.setQuantity(countStr.contains(".") ? qty + "" : (int) qty + "");
                    double total = qty * Double.parseDouble(price);
                    orderItem.setPrice(price);
                    orderItem.setTotalPrice(Double.toString(total));
                }
            }
        }
        double totalAmount = 0.0;
        int count1 = 0;
        for (OrderItem orders : cartItems) {
            String quantity = orders.getQuantity();
            // Rows of type "1" are parsed as doubles and all others with Integer.parseInt, so a
            // fractional quantity on any other type throws here. Only rows with a quantity above
            // zero count toward the total and the count.
            if (orders.getType().equalsIgnoreCase("1")) {
                if (Double.parseDouble(quantity) > 0) {
                    totalAmount = totalAmount + Double.parseDouble(orders.getTotalPrice());
                    count1++;
                }
            } else {
                if (Integer.parseInt(quantity) > 0) {
                    totalAmount = totalAmount + Double.parseDouble(orders.getTotalPrice());
                    count1++;
                }
            }
        }

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // An all-zero total also sets the count to zero, whatever the number of rows.
        if (totalAmount == 0.0) {
            BaseApplication.getInstance().setCartTotal(0.0);
            BaseApplication.getInstance().setCartCount(0);
        } else {
            BaseApplication.getInstance().setCartTotal(totalAmount);
            BaseApplication.getInstance().setCartCount(count1);
        }
        Double totalAmount1;
        // Cashback is subtracted from the freshly summed total, so it is taken once per recompute.
        // Example: rows of 300 and 250 with minimum 200 and cashback 50 show 500.00. At or below
        // the minimum nothing is subtracted, and the stored discount is left as it is.
        if ((BaseApplication.getInstance().getCartTotal() > minOrderValue) && BaseApplication.getInstance().getCashbackDiscount() > 0) {
            totalAmount1 = (BaseApplication.getInstance().getCartTotal()) - (BaseApplication.getInstance().getCashbackDiscount());
            BaseApplication.getInstance().setCartTotal(totalAmount1);
        } else {
            totalAmount1 = BaseApplication.getInstance().getCartTotal();
            BaseApplication.getInstance().setCartTotal(totalAmount1);
        }
        totalText.setText(getResources().getString(R.string.totalrstr) + decimalFormat.format(totalAmount1));
        // position still indexes the row acted on, because removal happens only here, after the
        // totals.
        String s = orderItem.getQuantity();
        if (orderItem.getType().equalsIgnoreCase("1")) {
            if (Double.parseDouble(s) > 0) {
                cartItems.set(position, orderItem);
            } else {
                cartItems.remove(position);
            }
        } else {
            if (Integer.parseInt(s) > 0) {
                cartItems.set(position, orderItem);
            } else {
                cartItems.remove(position);
            }
        }
        // An empty cart returns to MainActivity as the only screen.
        if (cartItems.size() == 0) {
            Intent intent = new Intent(CartActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // The edited list is stored back before the adapter redraws, so other screens read the
            // same rows.
            BaseApplication.getInstance().setCartItems(cartItems);
            cartRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * enteredCode is the coupon code typed by the user. "amt" sends the current total without
     * formatting, e.g. 449.5 gives "449.5".
     */
    private void applyCoupon(final String enteredCode) {
        showLoading();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + couponPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Boolean error = jsonObject.getBoolean("error");
                    String message = jsonObject.getString("message");
                    if (!error) {
                        // "data" is the discount amount, stored through setDiscount. The shown
                        // total is not reduced here; the discount travels with the order as
                        // "discount". couponCode from "wcid" replaces "0" and is sent as
                        // "couponCode".
                        String off = jsonObject.getString("data");
                        double sub = Double.parseDouble(off);
                        BaseApplication.getInstance().setDiscount(sub);
                        // "wcid" is the identifier the server gives the applied coupon, replacing
                        // "0".
                        couponCode = jsonObject.getString("wcid");
                        SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                        dialogPlaceholder.setTitleText(getResources().getString(R.string.thanksstr));
                        dialogPlaceholder.setContentText(message);
                        dialogPlaceholder.show();
                    } else {
                        // An error reply carrying "app" takes the same logout-and-open-link path
                        // as in submitOrder and checkDelivery.
                        if (jsonObject.has("app")) {
                            String url = jsonObject.getString("link");

                            SweetAlertDialog dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            dialogPlaceholder.setTitleText(getResources().getString(R.string.thanksstr));
                            dialogPlaceholder.setContentText(message);
                            dialogPlaceholder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog popupDialog) {
                                    popupDialog.dismiss();
                                    BaseApplication.getInstance().setConfig(null);
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    prefs.edit().putBoolean("isuserlogin", false).apply();
                                    prefs.edit().remove("warehouse").apply();
                                    prefs.edit().commit();

                                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    browse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(browse);
                                    finish();
                                }
                            });
                            dialogPlaceholder.show();
                        } else {
                            SweetAlertDialog dialogPlaceholder;
                            dialogPlaceholder = new SweetAlertDialog(CartActivity.this, SweetAlertDialog.ERROR_TYPE);
                            dialogPlaceholder.setTitleText(getResources().getString(R.string.oopsstr));
                            dialogPlaceholder.setContentText(message);
                            dialogPlaceholder.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                hideLoading();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", user.getId());
                params.put("mobile", user.getMobile());
                params.put("whid", BaseApplication.getInstance().getConfig().getId());
                // The shop id is always sent as "0" from this screen.
                params.put("shopid", "0");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = prefs.getString("ftoken", "");
                params.put("token", token);
                params.put("coupon", enteredCode);
                params.put("amt", BaseApplication.getInstance().getCartTotal() + "");
                params.put("lang", prefs.getString("culan", ""));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        BaseApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Sets a row's quantity to 1 when it was "0" and appends it to the application's cart list. It
     * then recomputes the row total from the selected variant and replaces the row at pos. Totals
     * are summed over the application's list with no cashback subtracted, so the shown total is
     * the raw sum.
     */
    private void toggleItemSelection(OrderItem orderItem, int pos) {
        boolean isAdded = false;
        if (orderItem.getQuantity().equalsIgnoreCase("0")) {
            orderItem.setQuantity("1");
            isAdded = true;
        } else {
            orderItem.setQuantity(orderItem.getQuantity());
        }
        for (CartVariant push : orderItem.getPrices()) {
            if (push.getIndex().equalsIgnoreCase(orderItem.getSelectedPriceIndex())) {
                String price = push.getPrice();
                // Example: quantity 1 and price "40" store "40.0"; a fractional quantity works
                // the same way.
                double total = Double.parseDouble(orderItem.getQuantity()) * Double.parseDouble(price);
                orderItem.setPrice(price);
                orderItem.setTotalPrice(Double.toString(total));
                break;
            }
        }
        double totalAmount = 0;
        int count = 0;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        if (isAdded) {
            // Add the item to the cart list
            BaseApplication.getInstance().getCartItems().add(orderItem);
        }

        cartItems.set(pos, orderItem);

        // Sum up the totals of all cart items
        for (OrderItem i : BaseApplication.getInstance().getCartItems()) {
            String quantity = i.getQuantity();
            if (i.getType().equalsIgnoreCase("1")) {
                if (Double.parseDouble(quantity) > 0) {
                    totalAmount = totalAmount + Double.parseDouble(i.getTotalPrice());
                    count++;
                }
            } else {
                if (Integer.parseInt(quantity) > 0) {
                    totalAmount = totalAmount + Double.parseDouble(i.getTotalPrice());
                    count++;
                }
            }
        }

        BaseApplication.getInstance().setCartTotal(totalAmount);
        BaseApplication.getInstance().setCartCount(count);
        totalText.setText(getResources().getString(R.string.totalrstr) + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));
        if (BaseApplication.getInstance().getCartCount() > 0) {
            // While the cart is not empty the cart category id follows the category of the item just
            // changed; an empty cart resets it to "0".
            BaseApplication.getInstance().setCartCategoryId(orderItem.getCategoryId());
        } else {
            BaseApplication.getInstance().setCartCategoryId("0");
        }
        cartRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Adds the item incrementally. It starts from the stored total and count, adds the selected
     * variant's total once, and appends the item. Example: stored 300 with count 2, plus quantity
     * 2 at "40", gives 380.00 and count 3. With no matching variant the item is appended and the
     * total and count stay the same.
     */
    private void addItemToCart(OrderItem orderItem) {
        double totalAmount = BaseApplication.getInstance().getCartTotal();
        int count = BaseApplication.getInstance().getCartCount();
        for (CartVariant push : orderItem.getPrices()) {
            if (push.getIndex().equalsIgnoreCase(orderItem.getSelectedPriceIndex())) {
                String price = push.getPrice();
                // Integer.parseInt needs a whole quantity here. "0.5" throws
                // NumberFormatException.
                double total = Integer.parseInt(orderItem.getQuantity()) * Double.parseDouble(price);
                orderItem.setPrice(price);
                totalAmount = totalAmount + total;
                count = count + 1;
                orderItem.setTotalPrice(Double.toString(total));
                break;
            }
        }
        BaseApplication.getInstance().getCartItems().add(orderItem);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        BaseApplication.getInstance().setCartTotal(totalAmount);
        BaseApplication.getInstance().setCartCount(count);
        totalText.setText(getResources().getString(R.string.totalrstr) + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));
        // The badge and the cart button follow the stored count: both are shown above zero and
        // hidden at zero.
        if (BaseApplication.getInstance().getCartCount() > 0) {
            BaseApplication.getInstance().setCartCategoryId(orderItem.getCategoryId());
            cartCountText.setVisibility(View.VISIBLE);
            cartCountText.setText(BaseApplication.getInstance().getCartCount() + "");
            cartButton.setVisibility(View.VISIBLE);
        } else {
            BaseApplication.getInstance().setCartCategoryId("0");
            cartCountText.setVisibility(View.GONE);
            cartCountText.setText(BaseApplication.getInstance().getCartCount() + "");
            cartButton.setVisibility(View.GONE);
        }
        cartRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * This activity is passed as context, as host and as the row-action listener, so adapter
     * actions arrive in onItemAction. The click callback has no members of its own. Rows are laid
     * out in a vertical list.
     */
    private void setupRecycler(List<OrderItem> cartItems) {
        cartAdapter = new CartAdapter(this, this, cartItems, this,
                new CartAdapter.CartViewHolder.CartClickCallback() {
                });

        cartRecyclerView.setLayoutManager(new LinearLayoutManager(CartActivity.this));
        cartRecyclerView.setItemAnimator(new DefaultItemAnimator());
        cartRecyclerView.setAdapter(cartAdapter);
    }

}
