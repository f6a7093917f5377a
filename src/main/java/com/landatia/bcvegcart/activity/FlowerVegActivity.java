/*
 * Shows one category's items from a server, lets the user pick a price variant and quantity for
 * each, and mirrors quantity changes into the cart held by BaseApplication. About a second after
 * onCreate, fetchItems posts the category id from the launching Intent, merges the reply with
 * items already in the cart, and showItems binds the list to a new CartAdapter, whose row events
 * return through onItemAction. The cart buttons open CartActivity, while validateOrder and
 * placeOrder check a bottom-sheet address and slot form, post the order and clear quantities. A
 * language dialog stores the chosen locale and recreates the activity when it differs.
 */
package com.landatia.bcvegcart.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import app.ApiConstants;
import app.adapters.CartAdapter;
import app.models.CartVariant;
import app.models.DeliverySlot;
import app.models.OrderItem;
import app.models.SavedAddress;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing CartActionListener lets the adapter built in showItems report row taps to
 * onItemAction as an operation string plus a row position, and onItemAction looks that position up
 * in items.
 */
public class FlowerVegActivity extends AppCompatActivity implements CartAdapter.CartViewHolder.CartActionListener {

    /**
     * Requests are built as BASE_URL joined with a path: BASE_URL + ITEMS_URL for the item list
     * and BASE_URL + ORDER_URL for the order, while MAP_API_KEY is handed to the location picker
     * builder.
     */
    public static final String BASE_URL = ApiConstants.BASE_URL;
    public static final String ITEMS_URL = ApiConstants.ITEMS_URL;
    public static final String ORDER_URL = ApiConstants.ORDER_URL;
    public static final String MAP_API_KEY = ApiConstants.MAP_API_KEY;
    /**
     * Replaced by a new CartAdapter on each showItems call; placeOrder's success path notifies
     * this field directly, while the other methods reach the adapter through
     * itemList.getAdapter().
     */
    CartAdapter adapter;
    RecyclerView itemList;
    RelativeLayout noDataLayout;
    ProgressDialog progressDialog;
    TextView cartTotal;
    Button placeOrderDialogButton, placeOrderButton;
    EditText newAddressInput;
    /**
     * cartButton's tag holds "open" or "close"; onCreate, toggleCart and placeOrder's success path
     * set it, and only the cart-view flags follow it.
     */
    ImageButton cartButton, languageButton;
    /**
     * The rows and the total of the order being placed; placeOrder fills both anew on each attempt.
     */
    JSONArray orderJson = new JSONArray();
    /**
     * Kept as a two-decimal string, such as "125.00" for a cart total of 125.0, because getParams
     * posts it unchanged as the total parameter.
     */
    String orderTotal = "0.00";
    private ShimmerFrameLayout shimmerLayout;
    RelativeLayout contentLayout;
    LinearLayout newAddressLayout;

    // Items of the category
    List<OrderItem> items = new ArrayList<>();
    // Items shown while the cart is open
    List<OrderItem> selectedItems = new ArrayList<>();
    // Delivery slots
    List<DeliverySlot> slots = new ArrayList<>();

    //bottom sheet dialog
    BottomSheetDialog bottomSheetDialog;
    /**
     * The two checkboxes act as one choice between a saved address (addressGroup) and a typed one
     * (newAddressInput); their listeners in onCreate keep exactly one of them checked.
     */
    CheckBox currentAddressCheck, newAddressCheck;
    RadioGroup addressGroup, deliveryTimeGroup;
    User user;
    TextView cartBadge;
    /**
     * cartOpen is true while the list shows selectedItems; checkoutMode decides whether
     * validateOrder places the order or first switches to the cart view; isUserLoggedIn is read
     * from the "isuserlogin" preference in onCreate.
     */
    boolean cartOpen = false, checkoutMode = false, isUserLoggedIn;
    /**
     * validateOrder compares this with the number read back from the cartTotal text, and an order
     * goes ahead only when that number is strictly greater than it.
     */
    double minimumOrderAmount;

    private com.loginext.easylocationpicker.EasyLocation locationPicker;
    private boolean isOldAddressLocation;
    /**
     * Holds "0" until the location picker reports a point, then "latitude===longitude";
     * validateOrder rejects a typed address while it is "0", placeOrder splits it on "===" to
     * store coordinates, and resetOrderForm sets it back to "0".
     */
    private String newLocation = "0";
    /**
     * categoryId comes from the "category" extra and categoryName from "categoryname"; while
     * categoryId stays empty, onResume sends the user to MainActivity and finishes this screen.
     */
    String categoryId = "", categoryName = "";
    /**
     * currentLanguage is the code stored under "culan" when the screen was created;
     * selectedLanguage is set by the radio listener in showLanguageDialog and written by
     * applyLanguage.
     */
    String currentLanguage, selectedLanguage;
    /**
     * Built as a field initializer so it already exists when attachBaseContext runs, which happens
     * before onCreate.
     */
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);
    /**
     * Shared by the two variant dialogs in onItemAction and showWeightDialog; each dialog clears
     * it before adding its own buttons, so the highlight loop in a click handler touches only the
     * buttons of the dialog on screen.
     */
    private List<Button> priceButtons = new ArrayList<>();

    /**
     * From API 17 the delegate's locale is applied as an override configuration on the unchanged
     * base context; on older versions the base context is replaced by the one the delegate wraps.
     * In both branches super.attachBaseContext runs exactly once.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(newBase));
            super.attachBaseContext(newBase);
            return;
        }
        super.attachBaseContext(localeHelper.attachBaseContext(newBase));
    }

    /**
     * Passes the application context through the locale delegate before returning it; the
     * PreferenceManager lookups and LinearLayout constructions in this class use this result.
     */
    @Override
    public Context getApplicationContext() {
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    /**
     * The value returned by the delegate is ignored: the same Resources object that super returned
     * is handed back after the delegate has been given it.
     */
    @Override
    public Resources getResources() {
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
        // localeHelper.onCreate is called before super.onCreate and before setContentView, so the
        // delegate acts before the layout is inflated.
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_flower_veg);

        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Without a "category" extra both fields stay "", the title is set to an empty string, and
        // onResume then leaves for MainActivity.
        if (getIntent().hasExtra("category")) {
            categoryId = getIntent().getStringExtra("category");
            categoryName = getIntent().getStringExtra("categoryname");
        }
        toolbar.setTitle(categoryName);
        if (actionBar != null) {
            actionBar.setTitle(categoryName);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The request is made only when both storage permissions are denied, because the two
        // checks are joined with &&; if either one is granted nothing is asked. Request code 100
        // is not read anywhere in this class.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 100);

        // The shimmer placeholder is shown and the real content hidden until showContent swaps
        // them, which happens when showItems first binds a list.
        contentLayout = findViewById(R.id.notshimmer);
        shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        contentLayout.setVisibility(View.GONE);
        shimmerLayout.setVisibility(View.VISIBLE);

        // The same default preferences hold the language ("culan"), the stored profile ("user"),
        // the login flag ("isuserlogin") and, in the request code, the "ftoken" value.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        currentLanguage = sharedPreferences.getString("culan", "");
        // user is the profile decoded from the "user" JSON; the address listener reads its
        // addresses, and placeOrder reads its id and mobile and writes it back with new
        // coordinates.
        user = gson.fromJson(sharedPreferences.getString("user", ""), User.class);

        // The bottom-sheet layout is inflated without a parent, so its widgets must be found
        // through this view rather than through the activity; addcontent, by contrast, is looked
        // up in the activity layout.
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_dialog_fragment, null);
        currentAddressCheck = view.findViewById(R.id.caddress);
        newAddressCheck = view.findViewById(R.id.naddress);
        LinearLayout addContent = findViewById(R.id.addcontent);
        //place order
        placeOrderDialogButton = view.findViewById(R.id.placeorderdiolo);
        placeOrderDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateOrder();
            }
        });

        // Both radio groups start visible and the new-address block hidden, matching the default
        // choice of a saved address that is checked just below.
        deliveryTimeGroup = view.findViewById(R.id.rg1);
        deliveryTimeGroup.setVisibility(View.VISIBLE);
        addressGroup = view.findViewById(R.id.rg);
        addressGroup.setVisibility(View.VISIBLE);
        newAddressInput = view.findViewById(R.id.newadd);
        newAddressLayout = view.findViewById(R.id.newaddliner);
        newAddressLayout.setVisibility(View.GONE);
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(view);
        // The defaults are set before the listeners are attached, so these two calls trigger no
        // visibility changes.
        currentAddressCheck.setChecked(true);
        newAddressCheck.setChecked(false);

        // Checking one box unchecks the other, and unchecking one checks the other, so exactly one
        // stays checked. The nested setChecked fires the partner's listener, which sets this box
        // to the state it already has; CompoundButton notifies only on a real change, so the
        // back-and-forth ends there.
        currentAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    newAddressCheck.setChecked(false);
                    addressGroup.setVisibility(View.VISIBLE);
                    newAddressLayout.setVisibility(View.GONE);
                } else {
                    newAddressCheck.setChecked(true);
                    addressGroup.setVisibility(View.GONE);
                    newAddressLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Mirror of the listener above: when the new-address box is checked, saved addresses are
        // hidden and the text field is shown; when it is unchecked, the reverse happens.
        newAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    currentAddressCheck.setChecked(false);
                    addressGroup.setVisibility(View.GONE);
                    newAddressLayout.setVisibility(View.VISIBLE);
                } else {
                    currentAddressCheck.setChecked(true);
                    addressGroup.setVisibility(View.VISIBLE);
                    newAddressLayout.setVisibility(View.GONE);
                }
            }
        });

        sharedPreferences.getString("orderItems", "");
        isUserLoggedIn = sharedPreferences.getBoolean("isuserlogin", false);

        //cart button
        cartButton = findViewById(R.id.ordersdetails);
        cartBadge = findViewById(R.id.badge_notification_2);
        cartBadge.setVisibility(View.GONE);
        cartButton.setVisibility(View.GONE);
        cartButton.setTag("open");
        // The shared cart count, not this category's items, decides whether CartActivity opens;
        // with an empty cart an error dialog is shown instead. setEnabled(true) is called on
        // BaseApplication before leaving.
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BaseApplication.getInstance().getCartCount() > 0)
                {
                    BaseApplication.getInstance().setEnabled(true);
                    Intent cartIntent = new Intent(FlowerVegActivity.this, CartActivity.class);
                    startActivity(cartIntent);
                } else {
                    // No Order
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    sweetAlertDialog.setContentText(getResources().getString(R.string.pleaseadditemstr));
                    sweetAlertDialog.show();
                }
            }
        });
        // The button is hidden, but its icon still tracks currentLanguage: "" or "en" gives
        // English, "te" Telugu and "hi" Hindi, and any other code keeps the layout's own image.
        languageButton = findViewById(R.id.seleanguage);
        languageButton.setVisibility(View.GONE);

        if (currentLanguage.equalsIgnoreCase("") || currentLanguage.equalsIgnoreCase("en")) {
            languageButton.setImageResource(R.drawable.englishlanguage);
        } else {
            if (currentLanguage.equalsIgnoreCase("te")) {
                languageButton.setImageResource(R.drawable.telugulanguage);
            } else if (currentLanguage.equalsIgnoreCase("hi")) {
                languageButton.setImageResource(R.drawable.hindilanguage);
            }
        }
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });

        itemList = (RecyclerView) findViewById(R.id.recyclerView);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
        // Not cancelable, so the user cannot dismiss it; placeOrder shows it, and both of that
        // request's listeners dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait ...");
        progressDialog.setCancelable(false);

        cartTotal = (TextView) findViewById(R.id.cart_total);

        // Does the same as cartButton: CartActivity opens only when the shared cart count is above
        // zero.
        placeOrderButton = (Button) findViewById(R.id.placeorder);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseApplication.getInstance().getCartCount() > 0)
                {
                    BaseApplication.getInstance().setEnabled(true);
                    Intent cartIntent = new Intent(FlowerVegActivity.this, CartActivity.class);
                    startActivity(cartIntent);
                }
                else {
                    // No Order
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    sweetAlertDialog.setContentText(getResources().getString(R.string.pleaseadditemstr));
                    sweetAlertDialog.show();
                }
            }
        });
        noDataLayout.setVisibility(View.GONE);

        // The layout manager set here is replaced by a new one on each showItems call.
        itemList.setHasFixedSize(true);
        itemList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        noDataLayout.setVisibility(View.GONE);
        // The total text is the totalrstr string followed by the shared cart total in "0.00" form,
        // so 125.5 appears as "125.50". validateOrder later reads the number back from this text,
        // which means the format matters.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));

        // Radio button ids in addressGroup are saved address ids, so the checked id is matched
        // against each address id parsed as an int. For example, a checked id of 42 matches the
        // address with id "42"; if its latitude is "null", "0" or empty, a warning offers the
        // location picker. The cancel path's clearCheck calls this listener again with -1,
        // findViewById(-1) returns null, and the first test skips it.
        addressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton nextbutton = group.findViewById(checkedId);
                if (nextbutton != null && nextbutton.isChecked()) {
                    for (int n = 0; n < user.getAddresses().size(); n++) {
                        if(checkedId == Integer.parseInt(user.getAddresses().get(n).getId())){
                            if(user.getAddresses().get(n).getLatitude().equalsIgnoreCase("null") ||
                                    user.getAddresses().get(n).getLatitude().equalsIgnoreCase("0") || user.getAddresses().get(n).getLatitude().equalsIgnoreCase("")){
                                SweetAlertDialog dialog = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.WARNING_TYPE);
                                dialog.setTitleText(getResources().getString(R.string.warningstr));
                                dialog.setContentText(getResources().getString(R.string.informyourlocation));
                                dialog.setConfirmText("" + getResources().getString(R.string.yesstr));
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        // "oldadd" tells the picker callback that the point
                                        // belongs to a saved address, which sets
                                        // isOldAddressLocation to true.
                                        openLocationPicker("oldadd");
                                    }
                                });
                                dialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        addressGroup.clearCheck();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                }
            }
        });

        // Delays fetchItems by about one second. onTick is empty because only onFinish matters.
        new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                fetchItems();
            }

        }.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops the placeholder animation while the screen is paused; onResume starts it again.
        shimmerLayout.stopShimmer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // localeHelper.onResume is handed the activity on each resume, after super.onResume.
        localeHelper.onResume(this);
        shimmerLayout.startShimmer();
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The shared discount goes back to 0 on each resume before the total is recomputed.
        BaseApplication.getInstance().setDiscount(0);
        double gtotalquntity = 0;
        int gtotalitems = 0;
        // Rebuilds the shared total and count from the cart items so that the badge and total
        // match the cart list after it has changed elsewhere. Type "1" quantities are parsed as
        // decimals and the rest as integers, and rows whose quantity is not positive are skipped.
        // Example: line totals "50.0" (quantity 2) and "30.0" (quantity 1), plus one row at
        // quantity 0, give a total of 80.00 and a count of 2.
        for (OrderItem order : BaseApplication.getInstance().getCartItems()) {
            String quntity = order.getQuantity();
            double amount = 0;
            if (order.getType().equalsIgnoreCase("1")) {
                if(Double.parseDouble(quntity) > 0){
                    amount = Double.parseDouble(order.getTotalPrice());
                }
                else {
                    continue;
                }
            } else {
                if(Integer.parseInt(quntity) > 0){
                    amount = Double.parseDouble(order.getTotalPrice());
                }
                else {
                    continue;
                }
            }
            gtotalquntity = gtotalquntity + amount;
            gtotalitems = gtotalitems + 1;
        }
        BaseApplication.getInstance().setCartTotal(gtotalquntity);
        BaseApplication.getInstance().setCartCount(gtotalitems);
        cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));

        if (BaseApplication.getInstance().getCartCount() > 0) {
            // The adapter exists only after fetchItems has called showItems. Before that,
            // getAdapter() returns null, which is why the notify is skipped while items is empty.
            if (items.size() > 0) {
                itemList.getAdapter().notifyDataSetChanged();
            }
            cartButton.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText("" + BaseApplication.getInstance().getCartCount());
        } else {
            cartButton.setVisibility(View.GONE);
            cartBadge.setVisibility(View.GONE);
            cartBadge.setText("" + 0);
        }

        // The empty-category check runs after the badge work on each resume; it ends this activity
        // instead of letting fetchItems post an empty cid.
        if (categoryId.equalsIgnoreCase("")) {
            startActivity(new Intent(FlowerVegActivity.this, MainActivity.class));
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void fetchItems() {

        // Posts the category and warehouse ids from getParams and, once the reply parses without
        // error, fills slots and items before handing items to showItems.
        Request<String> jsonreq = new StringRequest(Request.Method.POST, BASE_URL + ITEMS_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Boolean error = jsonObject.getBoolean("error");
                    String message = jsonObject.getString("message");
                    if (!error) {
                        // Slots and items are appended to the existing lists rather than replacing
                        // them; in this class fetchItems is called only from the timer in
                        // onCreate.
                        JSONArray slotsData = jsonObject.getJSONArray("slots");
                        for (int i = 0; i < slotsData.length(); i++) {
                            DeliverySlot bag = new DeliverySlot();
                            JSONObject jsonObject1 = slotsData.getJSONObject(i);
                            bag.setId(jsonObject1.getString("sid"));
                            bag.setStartTime(jsonObject1.getString("start"));
                            bag.setEndTime(jsonObject1.getString("end"));
                            bag.setType(jsonObject1.getString("type"));
                            slots.add(bag);
                        }
                        JSONArray propsData = jsonObject.getJSONArray("data");
                        for (int i = 0; i < propsData.length(); i++) {
                            JSONObject jsonObject1 = propsData.getJSONObject(i);
                            OrderItem itemm = new OrderItem();
                            String name = jsonObject1.getString("name");
                            String id = jsonObject1.getString("id");
                            String cid = jsonObject1.getString("cid");
                            String sid = jsonObject1.getString("sid");
                            String price = jsonObject1.getString("price");
                            String type = jsonObject1.getString("type");
                            String img = jsonObject1.getString("img");
                            String status = jsonObject1.getString("status");
                            String sellid = jsonObject1.getString("sellid");
                            String minqty = jsonObject1.getString("minqty");
                            itemm.setSellerId(sellid);
                            itemm.setName(name);
                            itemm.setPrice(price);
                            itemm.setCategoryId(cid);
                            itemm.setSubCategoryId(sid);
                            itemm.setImage(img);
                            itemm.setUnit(jsonObject1.getString("vegweight"));
                            itemm.setId(id);
                            itemm.setAvailability(status);
                            itemm.setQuantity("0");
                            // Every row starts at quantity "0" and selected index "0"; the cart
                            // merge below overrides both for items already in the cart.
                            itemm.setSelectedPriceIndex("0");

                            JSONArray prices = jsonObject1.getJSONArray("prices");
                            List<CartVariant> variants = new ArrayList<>();
                            for (int p = 0; p < prices.length(); p++) {
                                JSONObject jsonObject2 = prices.getJSONObject(p);

                                // The weight of the first price entry becomes the row's default
                                // weight; the index, price, weight and unit of each entry become a
                                // CartVariant.
                                if (p == 0) {
                                    itemm.setWeight(jsonObject2.getString("weigh"));
                                }
                                CartVariant variant = new CartVariant();
                                variant.setIndex(jsonObject2.getString("index"));
                                variant.setPrice(jsonObject2.getString("price"));
                                variant.setWeight(jsonObject2.getString("weigh"));
                                variant.setUnit(jsonObject2.getString("vegweight"));
                                variants.add(variant);
                            }
                            itemm.setPrices(variants);
                            // When the cart already holds an item with this id, the variant whose
                            // index equals the cart entry's selected index restores index, weight,
                            // price, quantity and line total. For example, a cart entry at index
                            // "2" with quantity "3" brings back variant 2's price and weight with
                            // quantity "3". With no matching index, the defaults set above stay.
                            for (OrderItem orderItem: BaseApplication.getInstance().getCartItems()) {
                                if(orderItem.getId().equalsIgnoreCase(id)){
                                    for (CartVariant variant: orderItem.getPrices()) {
                                        if(variant.getIndex().equalsIgnoreCase(orderItem.getSelectedPriceIndex())){
                                            itemm.setSelectedPriceIndex(variant.getIndex());
                                            itemm.setWeight(variant.getWeight());
                                            itemm.setPrice(variant.getPrice());
                                            itemm.setQuantity(orderItem.getQuantity());
                                            itemm.setTotalPrice(orderItem.getTotalPrice());
                                            break;
                                        }
                                    }
                                }
                            }
                            itemm.setType(type);
                            itemm.setMinQty(minqty);
                            items.add(itemm);
                        }
                        // showItems is reached only after both arrays have been read; a
                        // JSONException on any row skips it, which leaves the shimmer showing.
                        showItems(items);
                    } else {
                        // An error reply that carries an "app" key is handled by showing its
                        // message. On confirm, the config is set to null, "isuserlogin" is set to
                        // false, "warehouse" is removed, and the "link" URL is opened in a new,
                        // cleared task before this screen finishes. Any other error reply only
                        // shows its message.
                        if (jsonObject.has("app")) {
                            final String web = jsonObject.getString("link");
                            SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            sweetAlertDialog1.setTitleText(getResources().getString(R.string.thanksstr));
                            sweetAlertDialog1.setContentText(message);
                            sweetAlertDialog1.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    BaseApplication.getInstance().setConfig(null);
                                    SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    sharedPreferences1.edit().putBoolean("isuserlogin", false).apply();
                                    sharedPreferences1.edit().remove("warehouse").apply();
                                    // commit on a fresh, empty editor writes nothing new; the
                                    // values were already saved by the two apply calls above.
                                    sharedPreferences1.edit().commit();
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                }
                            });
                            sweetAlertDialog1.show();
                        } else {
                            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.ERROR_TYPE);
                            sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                            sweetAlertDialog.setContentText(message);
                            sweetAlertDialog.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is logged and told; the shimmer stays on screen.
                Log.d("error", error.toString());
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.ERROR_TYPE);
                sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                sweetAlertDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                sweetAlertDialog.show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The app version is sent as a "Version" header with both requests in this class.
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // uid is sent as a fixed "0", and whid comes from BaseApplication's config, which
                // must be set before this request is built. The token and language are read from
                // preferences when Volley asks for the body.
                HashMap<String, String> params = new HashMap<>();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                params.put("token", sharedPreferences.getString("ftoken", ""));
                params.put("uid", "0");
                params.put("cid", categoryId);
                params.put("whid", BaseApplication.getInstance().getConfig().getId());
                params.put("lang", sharedPreferences.getString("culan", ""));
                return params;
            }
        };
        // A 60-second socket timeout is combined with Volley's default retry count and backoff
        // multiplier; placeOrder uses the same policy.
        int socketTimeout = 60000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonreq.setRetryPolicy(policy);
        BaseApplication.getInstance().addToRequestQueue(jsonreq);
    }

    /**
     * Stops and hides the placeholder and shows the content. Repeated calls from later showItems
     * calls change nothing that is already visible.
     */
    private void showContent() {
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * "open" switches to checkout mode and shows only rows with a positive quantity, using the
     * same parsing as elsewhere: type "1" rows are parsed as decimals and the rest as integers.
     * Any other action goes back to the full items list. Each branch rebuilds the adapter through
     * showItems.
     */
    private void toggleCart(String action) {
        if (action.equalsIgnoreCase("open")) {
            checkoutMode = true;
            cartButton.setTag("close");
            placeOrderButton.setText(R.string.placeordertxt);
            cartButton.setImageResource(R.drawable.ic_remove_shopping_cart_black_24dp);
            cartOpen = true;
            // selectedItems is rebuilt from items each time, so rows whose quantity dropped to
            // zero since the last opening do not come back.
            selectedItems.clear();
            for (OrderItem obm : items) {
                String quntity = obm.getQuantity();
                if (obm.getType().equalsIgnoreCase("1")) {
                    double amount = 0;
                    if(Double.parseDouble(quntity) > 0){
                        amount = Double.parseDouble(obm.getTotalPrice());
                    }
                    else {
                        continue;
                    }
                    selectedItems.add(obm);
                } else {
                    double amount = 0;
                    if(Integer.parseInt(quntity) > 0){
                        amount = Double.parseDouble(obm.getTotalPrice());
                    }
                    else {
                        continue;
                    }
                    selectedItems.add(obm);
                }
            }
            showItems(selectedItems);
            itemList.getAdapter().notifyDataSetChanged();
        } else {
            placeOrderButton.setText(R.string.placeordertxt1);
            checkoutMode = false;
            cartButton.setTag("open");
            cartButton.setImageResource(R.drawable.ic_shopping_cart_black_24dp);
            showItems(items);
            cartOpen = false;
            itemList.getAdapter().notifyDataSetChanged();
        }
    }

    private void validateOrder() {
        // The address is checked first, whichever mode is active. The radio group returns -1 when
        // nothing is checked, and 0 is rejected as well. The messages here are literal strings,
        // not resources.
        if (currentAddressCheck.isChecked()) {
            int selectedId = addressGroup.getCheckedRadioButtonId();
            if (selectedId == 0 || selectedId == -1) {
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                dialog.setTitleText(getResources().getString(R.string.oopsstr));
                dialog.setContentText("దయచేసి ప్రస్తుత అడ్రస్ ని ఎంచుకోండి.");
                dialog.show();
                return;
            }
        } else {
            if (newAddressInput.getText().toString().equalsIgnoreCase("")) {
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                dialog.setTitleText(getResources().getString(R.string.oopsstr));
                dialog.setContentText("దయచేసి కొత్త అడ్రస్ ని రాయండి.");
                dialog.show();
                return;
            }
            // A typed address also needs a map point: while newLocation is still "0", the picker
            // has not reported a location.
            if (newLocation.equalsIgnoreCase("0")) {
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                dialog.setTitleText(getResources().getString(R.string.oopsstr));
                dialog.setContentText("దయచేసి మ్యాప్ ద్వారా మీ లొకేషన్ తెలియచేయగలరు.");
                dialog.show();
                return;
            }
        }
        // Outside checkout mode the first press only opens the cart view through toggleCart, which
        // sets checkoutMode; a second press then checks the total and slot and calls placeOrder.
        if (checkoutMode) {
            // The number is taken as the third space-separated piece of the cartTotal text, so
            // that text must split into at least three pieces with the amount third; a text ending
            // in "125.00" in that position yields 125.0.
            String total = cartTotal.getText().toString();
            String[] output = total.split(" ");
            double sums = Double.parseDouble(output[2]);
            if (sums > minimumOrderAmount) {
                // A delivery slot must be checked in deliveryTimeGroup; its radio id is later sent
                // as delverytime.
                int selectedid = deliveryTimeGroup.getCheckedRadioButtonId();
                if (selectedid == 0 || selectedid == -1) {
                    SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                    dialog.setTitleText(getResources().getString(R.string.oopsstr));
                    dialog.setContentText("దయచేసి డెలివరీ సమయాన్ని ఎంచుకోండి.");
                    dialog.show();
                    return;
                }
                placeOrder();
            } else {
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                dialog.setTitleText(getResources().getString(R.string.oopsstr));
                dialog.setContentText("దయచేసి " + minimumOrderAmount + " రూ. పైన ఆర్డర్ చెయ్యండి.");
                dialog.show();
            }
        } else {
            toggleCart("open");
        }
    }

    /**
     * Only rows with a positive quantity go into orderJson: type "1" rows are parsed as decimals,
     * the rest as integers. The rows come from this category's items list. orderJson starts empty
     * on every attempt, so an order placed again after a failure sends each row once; orderTotal
     * is the cart total shown.
     */
    private void placeOrder() {
        // The progress dialog opens before the rows are built and stays until one of the request
        // listeners dismisses it.
        progressDialog.show();
        orderJson = new JSONArray();
        orderTotal = new DecimalFormat("0.00").format(BaseApplication.getInstance().getCartTotal());
        for (OrderItem obm : items) {
            // Each row is wrapped in its own try, so a JSONException on one item is printed and
            // the loop goes on with the next.
            try {
                String quntity = obm.getQuantity();
                if (obm.getType().equalsIgnoreCase("1")) {
                    if(Double.parseDouble(quntity) > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", obm.getId());
                        jsonObject.put("qty", obm.getQuantity());
                        jsonObject.put("sprice", obm.getPrice());
                        jsonObject.put("tprice", obm.getTotalPrice());
                        jsonObject.put("iname", obm.getName());
                        jsonObject.put("image", obm.getImage());
                        jsonObject.put("itype", obm.getType());
                        jsonObject.put("seller", obm.getSellerId());
                        orderJson.put(jsonObject);
                    }
                } else {
                    if(Integer.parseInt(quntity) > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", obm.getId());
                        jsonObject.put("qty", obm.getQuantity());
                        jsonObject.put("sprice", obm.getPrice());
                        jsonObject.put("tprice", obm.getTotalPrice());
                        jsonObject.put("iname", obm.getName());
                        jsonObject.put("image", obm.getImage());
                        jsonObject.put("itype", obm.getType());
                        jsonObject.put("seller", obm.getSellerId());
                        orderJson.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Posts the address choice, slot, user, total and item rows; a successful reply can carry
        // the id of a new or updated address, which is written into the stored profile.
        Request<String> jsonreq = new StringRequest(Request.Method.POST, BASE_URL + ORDER_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Boolean error = jsonObject.getBoolean("error");
                    String message = jsonObject.getString("message");
                    if (!error) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        // "isnew" of "1" means the server saved the typed address under the id in
                        // "add"; that address is stored with the coordinates from newLocation. For
                        // example, "12.5===77.25" splits into latitude "12.5" and longitude
                        // "77.25".
                        if (jsonObject1.getString("isnew").equalsIgnoreCase("1")) {
                            String[] output = newLocation.split("===");
                            SavedAddress iii = new SavedAddress();
                            iii.setId(jsonObject1.getString("add"));
                            iii.setLatitude(output[0]);
                            iii.setLongitude(output[1]);
                            iii.setAddress(newAddressInput.getText().toString());
                            List<SavedAddress> bba = user.getAddresses();
                            // The saved addresses are copied into a new ArrayList before the new
                            // one is appended, and the list that setAddresses receives is that
                            // copy.
                            List<SavedAddress> bb1 = new ArrayList<>();
                            for (SavedAddress bm : bba) {
                                bb1.add(bm);
                            }
                            bb1.add(iii);
                            user.setAddresses(bb1);
                            Gson gson = new Gson();
                            String userJson = gson.toJson(user);
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // The updated profile is written back as JSON under "user", which is
                            // the key onCreate reads it from.
                            sharedPreferences.edit().putString("user", userJson).apply();
                            sharedPreferences.edit().commit();
                        } else {
                            // For a saved address, coordinates are written only when the picker
                            // produced a point; the address whose id equals "add" gets them, and
                            // then the profile is stored again.
                            if (!newLocation.equalsIgnoreCase("0")) {
                                String[] output = newLocation.split("===");
                                List<SavedAddress> bb = user.getAddresses();
                                for (SavedAddress ba : bb) {
                                    if (jsonObject1.getString("add").equalsIgnoreCase(ba.getId())) {
                                        ba.setLatitude(output[0]);
                                        ba.setLongitude(output[1]);
                                    }
                                }
                                Gson gson = new Gson();
                                String userJson = gson.toJson(user);
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                sharedPreferences.edit().putString("user", userJson).apply();
                                sharedPreferences.edit().commit();
                            }
                        }
                        // After success the cart-view flags return to the list state, even though
                        // the place-order button had put the screen into checkout mode.
                        if (cartOpen) {
                            cartOpen = false;
                            cartButton.setTag("open");
                            cartButton.setImageResource(R.drawable.ic_shopping_cart_black_24dp);
                        }
                        orderJson = new JSONArray();
                        selectedItems.clear();
                        // The full list is bound again, and the quantities are then zeroed; the
                        // adapter.notifyDataSetChanged below runs after the zeroing so that the
                        // rows redraw showing 0.
                        showItems(items);
                        itemList.getAdapter().notifyDataSetChanged();
                        // Only this category's rows are reset here, with quantity and line total
                        // set to "0" on each of them.
                        for (OrderItem obm : items) {
                            obm.setQuantity("0");
                            obm.setTotalPrice("0");
                        }
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + decimalFormat.format(0));
                        adapter.notifyDataSetChanged();
                        // resetOrderForm also dismisses the bottom sheet and removes the
                        // saved-address buttons from addressGroup.
                        resetOrderForm();
                        cartBadge.setVisibility(View.GONE);
                        cartBadge.setText("0");
                        cartButton.setVisibility(View.GONE);
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                        sweetAlertDialog1.setTitleText(getResources().getString(R.string.thanksstr));
                        sweetAlertDialog1.setContentText(message);
                        sweetAlertDialog1.show();
                    } else {
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        sweetAlertDialog.setContentText(message);
                        sweetAlertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                progressDialog.dismiss();
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FlowerVegActivity.this, SweetAlertDialog.ERROR_TYPE);
                sweetAlertDialog.setTitleText(getResources().getString(R.string.oopsstr));
                sweetAlertDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                sweetAlertDialog.show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Version", BaseApplication.getInstance().getAppVersion());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, after placeOrder has
                // returned, so the widgets and fields are read at send time. With a saved address,
                // "address" is the checked radio id and "isnew" is "0"; with a typed one, it is
                // the text and "isnew" is "1". newlati is sent in both cases.
                HashMap<String, String> params = new HashMap<>();
                int selId = addressGroup.getCheckedRadioButtonId();
                if (currentAddressCheck.isChecked()) {
                    params.put("isnew", "0");
                    params.put("address", "" + selId);
                    params.put("newlati", newLocation);
                } else {
                    params.put("isnew", "1");
                    params.put("address", newAddressInput.getText().toString());
                    params.put("newlati", newLocation);
                }
                // The delivery slot is sent as the checked radio id, which validateOrder has
                // already required to be neither 0 nor -1.
                params.put("delverytime", "" + deliveryTimeGroup.getCheckedRadioButtonId());
                params.put("userid", user.getId());
                params.put("mobile", user.getMobile());
                params.put("total", orderTotal);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                params.put("token", sharedPreferences.getString("ftoken", ""));
                // items is the JSONArray built at the start of placeOrder, serialized to a string.
                params.put("items", orderJson.toString());
                params.put("lang", sharedPreferences.getString("culan", ""));
                return params;
            }
        };
        int socketTimeout = 60000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonreq.setRetryPolicy(policy);
        BaseApplication.getInstance().addToRequestQueue(jsonreq);
    }

    private void resetOrderForm() {
        // removeAllViews drops the saved-address radio buttons, so addressGroup has none left to
        // choose from after an order.
        addressGroup.clearCheck();
        addressGroup.removeAllViews();
        checkoutMode = false;
        // Because of the mirroring listeners, these two calls do not leave both boxes unchecked.
        // Unchecking the saved-address box checks the new one, and unchecking the new one checks
        // the saved one again, so the form ends with the saved-address box checked and the
        // new-address block hidden.
        currentAddressCheck.setChecked(false);
        newAddressCheck.setChecked(false);
        newAddressInput.setText("");
        // Clearing newLocation makes the next typed address require a new map point in
        // validateOrder.
        newLocation = "0";
        placeOrderButton.setText(R.string.placeordertxt);
        bottomSheetDialog.dismiss();
    }

    private void showLanguageDialog() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The dialog's body is the languagepop layout wrapped in a vertical LinearLayout and set
        // as the SweetAlertDialog's custom view.
        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        View view = layoutInflater.inflate(R.layout.languagepop, null);
        final RadioGroup languageGroup = view.findViewById(R.id.langradioGroup);
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedid = languageGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // The language is taken from the button's position in the languagepop layout: 0 is
                // "en", 1 is "te", and anything else is "hi". Reordering the layout changes this
                // mapping. The listener is set before the current language is checked below, so
                // selectedLanguage holds the checked language even when the user changes nothing.
                int idx = group.indexOfChild(radioButton);
                if (idx == 0) {
                    selectedLanguage = "en";
                } else if (idx == 1) {
                    selectedLanguage = "te";
                } else {
                    selectedLanguage = "hi";
                }
                Log.d("lang", "lang");
            }
        });
        // The radio is pre-checked from currentLanguage, with "" treated as English. Any other
        // code leaves nothing checked, and selectedLanguage keeps whatever value it had before the
        // dialog opened.
        if (currentLanguage.equalsIgnoreCase("") || currentLanguage.equalsIgnoreCase("en")) {
            languageGroup.check(R.id.engrg);
        } else {
            if (currentLanguage.equalsIgnoreCase("te")) {
                languageGroup.check(R.id.telrg);
            } else if (currentLanguage.equalsIgnoreCase("hi")) {
                languageGroup.check(R.id.hinrg);
            }
        }
        layout.addView(view);
        dialog.setCustomView(layout);
        dialog.setConfirmText(getResources().getString(R.string.continuestr));
        // Continue dismisses the dialog and hands selectedLanguage to applyLanguage, while Cancel
        // only dismisses it, leaving the preference as it was.
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                applyLanguage();
            }
        });
        dialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        dialog.show();
    }

    private void applyLanguage() {
        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The old value is read before the new one is written, so it can be compared afterwards;
        // for example, going from "te" to "hi" recreates the activity, and "en" to "en" does
        // nothing more than write.
        String lan = userPreferences.getString("culan", "");
        userPreferences.edit().putString("culan", selectedLanguage).apply();
        userPreferences.edit().commit();
        if (!lan.equalsIgnoreCase(selectedLanguage)) {
            // recreate rebuilds the activity, so attachBaseContext and the locale delegate run
            // again with the stored code.
            recreate();
        }
    }

    private void openLocationPicker(final String source) {

        Location dummylocation = new Location("dummyprovider");
        dummylocation.setLatitude(17.123184);
        dummylocation.setLongitude(79.208824);
        // The picker is built with the map key, the current location shown, geocoding on, and no
        // result delivered when the user backs out.
        com.loginext.easylocationpicker.EasyLocation.Builder builder = new com.loginext.easylocationpicker.EasyLocation.Builder(this, MAP_API_KEY);
        builder.showCurrentLocation(true);
        builder.useGeoCoder(true);
        builder.setResultOnBackPressed(false);
        builder.setCallbacks(new com.loginext.easylocationpicker.EasyLocationCallbacks() {
            @Override
            public void onSuccess(com.loginext.easylocationpicker.SelectedLocation locationResult) {
                //On Address Selected.
                //locationResult = Selected Address.

                if (source.equalsIgnoreCase("oldadd")) {
                    isOldAddressLocation = true;
                } else {
                    isOldAddressLocation = false;
                }

                // The geocoded address fills the text field only when it is empty, so text the
                // user typed is kept.
                if (newAddressInput.getText().toString().equalsIgnoreCase("")) {
                    newAddressInput.setText(locationResult.getSelectedAddress());
                }

                // Stored as latitude, then "===", then longitude, which is the form placeOrder
                // splits.
                newLocation = locationResult.getSelectedLatitude() + "===" + locationResult.getSelectedLongitude();
            }

            @Override
            public void onFailed(String error) {
                //On Address Selection Error
                //error = Error String
                Toast.makeText(FlowerVegActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });

        locationPicker = builder.build();

    }

    @Override
    public void onItemAction(final int position, View v, String opration, int index) {
        // The row is looked up in items by adapter position, and every branch below works on that
        // OrderItem.
        final OrderItem item = items.get(position);

        if (priceButtons.size() > 0) {
            priceButtons.clear();
        }
        // "viewwights" opens a variant picker whose Yes adds one to the quantity through
        // incrementQuantity; "changeweight" opens showWeightDialog; "select" changes the variant
        // only; any other operation goes to the plus or minus branch.
        if (opration.equalsIgnoreCase("viewwights")) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            LinearLayout layout = new LinearLayout(getApplicationContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(0, 20, 0, 0);

            // Each button is tagged with its variant's index and labelled with weight, unit and
            // price. None is highlighted at first, unlike in showWeightDialog, and a tap changes
            // the item's index, weight and price at once.
            for (final CartVariant obm : item.getPrices()) {
                View view = layoutInflater.inflate(R.layout.row_prices, null);
                Button button = view.findViewById(R.id.button1);
                button.setTag(obm.getIndex());
                button.setBackground(getResources().getDrawable(R.drawable.unselectprice));
                button.setText(obm.getWeight() + " " + obm.getUnit() + " " + getResources().getString(R.string.rsstr) + obm.getPrice());
                priceButtons.add(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (CartVariant cc : item.getPrices()) {
                            if (cc.getIndex().equalsIgnoreCase(v.getTag().toString())) {
                                item.setSelectedPriceIndex(v.getTag().toString());
                                item.setWeight(cc.getWeight());
                                item.setPrice(cc.getPrice());
                                break;
                            }
                        }
                        for (Button btbut : priceButtons) {
                            if (btbut.getTag().toString().equalsIgnoreCase(v.getTag().toString())) {
                                btbut.setBackground(getResources().getDrawable(R.drawable.selectprice));
                                btbut.setCompoundDrawablesWithIntrinsicBounds(null, null, androidx.appcompat.content.res.AppCompatResources.getDrawable(FlowerVegActivity.this, R.drawable.ic_baseline_check_circle_outline_24), null);
                            } else {
                                btbut.setBackground(getResources().getDrawable(R.drawable.unselectprice));
                                btbut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            }
                        }
                    }
                });
                layout.addView(view);
            }
            builder.setTitle(getResources().getString(R.string.selectpricepop));
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.yesstr), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    incrementQuantity(item);
                    dialog.dismiss();
                }
            });
            // No only dismisses here, so a variant tapped before pressing No stays on the item.
            builder.setNegativeButton(getResources().getString(R.string.nostr), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.selectpricepop));
            alert.setCanceledOnTouchOutside(false);
            alert.show();

            // The buttons are restyled after show() because AlertDialog.getButton returns null
            // until the dialog has been shown.
            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            pbutton.setTextColor(getResources().getColor(R.color.white));
            pbutton.setTextSize(17);
            pbutton.setPadding(15, 0, 15, 0);

            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            nbutton.setTextColor(getResources().getColor(R.color.white));
            nbutton.setTextSize(17);
            nbutton.setPadding(15, 0, 15, 0);

            // Both buttons get the same LayoutParams object with weight 10, so they share the
            // button row with equal weight.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pbutton.getLayoutParams();
            layoutParams.weight = 10;
            pbutton.setLayoutParams(layoutParams);
            nbutton.setLayoutParams(layoutParams);
        } else if (opration.equalsIgnoreCase("changeweight")) {
            showWeightDialog(item, position);
        } else if (opration.equalsIgnoreCase("select")) {
            // index is one-based against the prices list: an index of 2 reads prices.get(1).
            // Quantity, line total and the shared cart are not updated in this branch.
            item.setSelectedPriceIndex("" + index);
            item.setPrice(item.getPrices().get(index - 1).getPrice());
        } else {
            String quntity = item.getQuantity();
            Double.parseDouble(quntity);
            String sprice = "";
            // The unit price comes from the variant whose index matches the item's selected index.
            for (CartVariant jsonObject2 : item.getPrices()) {
                if (jsonObject2.getIndex().equalsIgnoreCase(item.getSelectedPriceIndex())) {
                    sprice = jsonObject2.getPrice();
                    break;
                }
            }

            // Example: quantity "2" with a variant price of "25" becomes "3", with a line total of
            // Double.toString(75.0), which is "75.0".
            if (opration.equalsIgnoreCase("plus")) {
                Log.d("Print", "if");
                int qunqual = Integer.parseInt(quntity) + 1;
                item.setQuantity("" + qunqual);
                double amount = qunqual * Double.parseDouble(sprice);
                item.setPrice(sprice);
                item.setTotalPrice(Double.toString(amount));
            } else if (opration.equalsIgnoreCase("mius")) {
                int qunqual = Integer.parseInt(quntity) - 1;
                if (qunqual >= 0) {
                    item.setQuantity("" + qunqual);
                    double amount = qunqual * Double.parseDouble(sprice);
                    item.setPrice(sprice);
                    item.setTotalPrice(Double.toString(amount));
                }
            }
            items.set(position, item);
            // The first cart entry with the same id is removed, and the item is added back only if
            // its quantity is not "0". The break right after remove is needed, because continuing
            // a for-each over a list after removing from it throws
            // ConcurrentModificationException.
            for (OrderItem ordds : BaseApplication.getInstance().getCartItems()) {
                if (item.getId().equalsIgnoreCase(ordds.getId())) {
                    BaseApplication.getInstance().getCartItems().remove(ordds);
                    break;
                }
            }
            if (!item.getQuantity().equalsIgnoreCase("0")) {
                // The object added is the same OrderItem held in items, so later changes made to
                // it through this list also show in the cart entry.
                BaseApplication.getInstance().getCartItems().add(item);
            }
            double gtotalquntity = 0;
            int gtotalitems = 0;
            // getCartCount here is still the count from before this tap. When it is 0, the sum
            // runs over this category's items instead; for example, the first plus on an empty
            // cart finds this one row at quantity 1 and sets the count to 1.
            if (BaseApplication.getInstance().getCartCount() > 0) {
                for (OrderItem order : BaseApplication.getInstance().getCartItems()) {
                    String quntity1 = order.getQuantity();
                    double amount = 0;
                    if (order.getType().equalsIgnoreCase("1")) {
                        if(Double.parseDouble(quntity1) > 0){
                            amount = Double.parseDouble(order.getTotalPrice());
                        }
                        else {
                            continue;
                        }
                    } else {
                        if(Integer.parseInt(quntity1) > 0){
                            amount = Double.parseDouble(order.getTotalPrice());
                        }
                        else {
                            continue;
                        }
                    }
                    gtotalquntity = gtotalquntity + amount;
                    gtotalitems = gtotalitems + 1;
                }
            } else {
                for (OrderItem order : items) {
                    String quntity1 = order.getQuantity();
                    double amount = 0;
                    if (order.getType().equalsIgnoreCase("1")) {
                        if(Double.parseDouble(quntity1) > 0){
                            amount = Double.parseDouble(order.getTotalPrice());
                        }
                        else {
                            continue;
                        }
                    } else {
                        if(Integer.parseInt(quntity1) > 0){
                            amount = Double.parseDouble(order.getTotalPrice());
                        }
                        else {
                            continue;
                        }
                    }
                    gtotalquntity = gtotalquntity + amount;
                    gtotalitems = gtotalitems + 1;
                }
            }
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            BaseApplication.getInstance().setCartTotal(gtotalquntity);
            BaseApplication.getInstance().setCartCount(gtotalitems);
            cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));
            // The cart's category id follows the last changed item while the cart is not empty,
            // and becomes "0" once it is empty.
            if (BaseApplication.getInstance().getCartCount() > 0) {
                BaseApplication.getInstance().setCartCategoryId(item.getCategoryId());
                cartBadge.setVisibility(View.VISIBLE);
                cartBadge.setText("" + BaseApplication.getInstance().getCartCount());
                cartButton.setVisibility(View.VISIBLE);
            } else {
                BaseApplication.getInstance().setCartCategoryId("0");
                cartBadge.setVisibility(View.GONE);
                cartBadge.setText("" + BaseApplication.getInstance().getCartCount());
                cartButton.setVisibility(View.GONE);
            }
            BaseApplication.getInstance().setEnabled(true);

            this.itemList.getAdapter().notifyDataSetChanged();

        }
    }



    /**
     * Opens with the item's current variant highlighted. Yes passes the item to
     * confirmVariant.
     */
    private void showWeightDialog(OrderItem item, int position) {
        if (priceButtons.size() > 0) {
            priceButtons.clear();
        }
        // Only index, weight and price are captured, since the variant taps change only those;
        // quantity and line total stay untouched until confirmVariant runs.
        final String shownIndex = item.getSelectedPriceIndex(), shownWeight = item.getWeight(), shownPrice = item.getPrice();
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 20, 0, 0);

        for (final CartVariant obm : item.getPrices()) {
            View view = layoutInflater.inflate(R.layout.row_prices, null);
            Button button = (Button) view.findViewById(R.id.button1);
            button.setTag(obm.getIndex());
            // The variant currently selected on the item opens highlighted, with a check icon on
            // the right.
            if(item.getSelectedPriceIndex().equalsIgnoreCase(obm.getIndex())) {
                button.setBackground(getResources().getDrawable(R.drawable.selectprice));
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_baseline_check_circle_outline_24), null);
            }else {
                button.setBackground(getResources().getDrawable(R.drawable.unselectprice));
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            button.setText(obm.getWeight() + " " + obm.getUnit() + " " + getResources().getString(R.string.rsstr) + obm.getPrice());
            priceButtons.add(button);
            // Tapping a variant changes the item at once; pressing No afterwards puts back the
            // variant the dialog opened with.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (CartVariant cc : item.getPrices()) {
                        if (cc.getIndex().equalsIgnoreCase(v.getTag().toString())) {
                            item.setSelectedPriceIndex(v.getTag().toString());
                            item.setWeight(cc.getWeight());
                            item.setPrice(cc.getPrice());
                            break;
                        }
                    }
                    for (Button btbut : priceButtons) {
                        if (btbut.getTag().toString().equalsIgnoreCase(v.getTag().toString())) {
                            btbut.setBackground(getResources().getDrawable(R.drawable.selectprice));
                            btbut.setCompoundDrawablesWithIntrinsicBounds(null, null, androidx.appcompat.content.res.AppCompatResources.getDrawable(FlowerVegActivity.this, R.drawable.ic_baseline_check_circle_outline_24), null);
                        } else {
                            btbut.setBackground(getResources().getDrawable(R.drawable.unselectprice));
                            btbut.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }
                    }
                }
            });
            layout.addView(view);
        }
        builder.setTitle(getResources().getString(R.string.selectpricepop));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.yesstr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Yes keeps the variant tapped last and recomputes the line total and cart through
                // confirmVariant.
                confirmVariant(item, position);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.nostr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                item.setSelectedPriceIndex(shownIndex);
                item.setWeight(shownWeight);
                item.setPrice(shownPrice);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        alert.setTitle(getResources().getString(R.string.selectpricepop));
        alert.setCanceledOnTouchOutside(false);
        alert.show();

        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        pbutton.setTextColor(getResources().getColor(R.color.white));
        pbutton.setTextSize(17);
        pbutton.setPadding(15, 0, 15, 0);

        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        nbutton.setTextColor(getResources().getColor(R.color.white));
        nbutton.setTextSize(17);
        nbutton.setPadding(15, 0, 15, 0);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pbutton.getLayoutParams();
        layoutParams.weight = 10;
        pbutton.setLayoutParams(layoutParams);
        nbutton.setLayoutParams(layoutParams);
    }

    /**
     * A quantity of "0" becomes "1" and the item is added to the cart; otherwise the quantity is
     * kept. The line total is recomputed from the selected variant, for example quantity 3 at a
     * price of 40 gives "120.0", and the shared total and count are then summed again over the
     * whole cart.
     */
    private void confirmVariant(OrderItem item, int position) {

        double total = 0.0;
        int count = 0;
        String sprice = "";
        boolean selected = false;
        if (item.getQuantity().equalsIgnoreCase("0")) {
            item.setQuantity("1");
            selected = true;
        } else {
            item.setQuantity(item.getQuantity());
        }
        for (CartVariant jsonObject2 : item.getPrices()) {
            if (jsonObject2.getIndex().equalsIgnoreCase(item.getSelectedPriceIndex())) {
                sprice = jsonObject2.getPrice();
                double amount = Integer.parseInt(item.getQuantity()) * Double.parseDouble(sprice);
                item.setPrice(sprice);
                item.setTotalPrice(Double.toString(amount));
                break;
            }
        }

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        if (selected) {
            BaseApplication.getInstance().getCartItems().add(item);
        }
        items.set(position, item);
        // The sum follows the same rules as onResume: type "1" quantities are parsed as decimals
        // and the rest as integers, and rows whose quantity is not positive are skipped.
        for (OrderItem order : BaseApplication.getInstance().getCartItems()) {
            String quntity1 = order.getQuantity();
            double amount = 0;
            if (order.getType().equalsIgnoreCase("1")) {
                if(Double.parseDouble(quntity1) > 0){
                    amount = Double.parseDouble(order.getTotalPrice());
                }
                else {
                    continue;
                }
            } else {
                if(Integer.parseInt(quntity1) > 0){
                    amount = Double.parseDouble(order.getTotalPrice());
                }
                else {
                    continue;
                }
            }
            total = total + amount;
            count = count + 1;
        }
        BaseApplication.getInstance().setCartTotal(total);
        BaseApplication.getInstance().setCartCount(count);
        cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));
        if (BaseApplication.getInstance().getCartCount() > 0) {
            BaseApplication.getInstance().setCartCategoryId(item.getCategoryId());
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText("" + BaseApplication.getInstance().getCartCount());
            cartButton.setVisibility(View.VISIBLE);
        } else {
            BaseApplication.getInstance().setCartCategoryId("0");
            cartBadge.setVisibility(View.GONE);
            cartBadge.setText("" + BaseApplication.getInstance().getCartCount());
            cartButton.setVisibility(View.GONE);
        }
        itemList.getAdapter().notifyDataSetChanged();

    }

    /**
     * The whole line amount is added to the stored running total, and the count rises by one. An
     * item already in the cart is first taken out with its old line amount, so it stays in the
     * cart once. For example, a stored total of 100.00 with quantity going from 1 to 2 at price 25
     * takes out 25 and adds 50, giving 125.00.
     */
    private void incrementQuantity(OrderItem item) {
        // The quantity must be a whole-number string, since Integer.parseInt reads it before one
        // is added.
        String quntity = item.getQuantity();
        int qunqual = 1;
        qunqual = Integer.parseInt(quntity);
        qunqual = qunqual + 1;
        item.setQuantity("" + qunqual);

        String sprice = "";
        double total = BaseApplication.getInstance().getCartTotal();
        int count = BaseApplication.getInstance().getCartCount();
        for (OrderItem ordds : BaseApplication.getInstance().getCartItems()) {
            if (item.getId().equalsIgnoreCase(ordds.getId())) {
                total = total - Double.parseDouble(ordds.getTotalPrice());
                count = count - 1;
                // The break right after remove keeps the for-each from reading on past the change,
                // which would throw ConcurrentModificationException.
                BaseApplication.getInstance().getCartItems().remove(ordds);
                break;
            }
        }
        // The unit price and line total come from the variant whose index matches the item's
        // selected index; Double.toString stores the total, so 2 × 25 is kept as "50.0".
        for (CartVariant jsonObject2 : item.getPrices()) {
            if (jsonObject2.getIndex().equalsIgnoreCase(item.getSelectedPriceIndex())) {
                sprice = jsonObject2.getPrice();
                double amount = Integer.parseInt(item.getQuantity()) * Double.parseDouble(sprice);
                item.setPrice(sprice);
                total = total + amount;
                count = count + 1;
                item.setTotalPrice(Double.toString(amount));
                break;
            }
        }
        // The item is appended after any old entry has been removed, so its single cart entry
        // moves to the end of the list.
        BaseApplication.getInstance().getCartItems().add(item);

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        BaseApplication.getInstance().setCartTotal(total);
        BaseApplication.getInstance().setCartCount(count);
        cartTotal.setText(getResources().getString(R.string.totalrstr) + "" + decimalFormat.format(BaseApplication.getInstance().getCartTotal()));
        if (BaseApplication.getInstance().getCartCount() > 0) {
            BaseApplication.getInstance().setCartCategoryId(item.getCategoryId());
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText("" + BaseApplication.getInstance().getCartCount());
            cartButton.setVisibility(View.VISIBLE);
        } else {
            BaseApplication.getInstance().setCartCategoryId("0");
            cartBadge.setVisibility(View.GONE);
            cartBadge.setText("" + BaseApplication.getInstance().getCartCount());
            cartButton.setVisibility(View.GONE);
        }
        itemList.getAdapter().notifyDataSetChanged();
    }

    private void showItems(List<OrderItem> orderItems) {
        // A new adapter is built on each call, with an empty click callback; row actions reach
        // this activity through the CartActionListener argument.
        adapter = new CartAdapter(this, FlowerVegActivity.this, orderItems, this, new CartAdapter.CartViewHolder.CartClickCallback() {

        });
        itemList.setLayoutManager(new LinearLayoutManager(FlowerVegActivity.this));
        itemList.setItemAnimator(new DefaultItemAnimator());
        itemList.setAdapter(adapter);

        // Binding a list is what reveals the content, so the first successful fetch ends the
        // shimmer.
        showContent();
    }

}
