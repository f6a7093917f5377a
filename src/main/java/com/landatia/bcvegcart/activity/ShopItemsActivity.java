/*
 * Shows one shop category's products, filtered by a row of sub category buttons, and lets the user
 * change quantities that feed a cart held in BaseApplication. onCreate reads the category, shop
 * and sub categories from the intent and builds the buttons. It then calls loadItems, which posts
 * to the items endpoint and fills allItems, after which populateItemList shows the first sub
 * category's items. Button taps go through highlightSubCategory, which restyles the row and
 * refills filteredItems. Quantity taps come back through onItemAction, which edits the item, syncs
 * it into the shared cart list and recomputes the stored total and count; the total text, badge
 * and cart button are refreshed in onResume and reset when leaving through onBackPressed.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApiConstants;
import app.adapters.ProductAdapter;
import app.models.OrderItem;
import app.models.Shop;
import app.models.SubCategory;
import app.models.User;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProductActionListener so ProductAdapter can report row actions; onItemAction treats
 * the reported position as an index into filteredItems.
 */
public class ShopItemsActivity extends AppCompatActivity implements ProductAdapter.ProductHolder.ProductActionListener {
    /**
     * Filled from the "category" and "categoryname" extras. categoryId stays empty when the intent
     * lacks "category", and loadItems sends it as both cid and shopid.
     */
    String categoryId = "", categoryName = "";
    RecyclerView recyclerView;
    ProductAdapter adapter;
    TextView cartTotalText, badgeText;
    Button placeOrderButton;
    ImageButton ordersDetailsButton;
    private SweetAlertDialog progressDialog;
    /**
     * allItems holds every product loaded for the category, and filteredItems holds those of the
     * selected sub category. loadItems adds the same OrderItem instances to both, so a quantity
     * change made through one list is seen through the other.
     */
    List<OrderItem> filteredItems = new ArrayList<>(), allItems = new ArrayList<>();
    /**
     * Parsed from the "subcats" extra; each entry becomes one button whose view id is the sub
     * category id.
     */
    List<SubCategory> subCategories = new ArrayList<>();
    LinearLayout subCategoryLayout;
    HorizontalScrollView horizontalScroll;
    /**
     * Display width in pixels, read once in onCreate and used to center a tapped sub category
     * button.
     */
    private int screenWidth;
    /**
     * Localization delegate; the lifecycle and context overrides below forward to it so the screen
     * uses the chosen app language.
     */
    private LocalizationActivityDelegate localeManager= new LocalizationActivityDelegate(this);
    /**
     * Deserialized from the "shop" extra and serialized again into the intent that opens
     * ShopCartActivity.
     */
    private Shop shop;
    public static final String apiBaseUrl = ApiConstants.BASE_URL;
    public static final String imageBaseUrl = ApiConstants.IMAGE_BASE_URL;
    public static final String itemsEndpoint = ApiConstants.SHOP_ITEMS;
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 17 the locale is applied as an override configuration on the unchanged base
        // context; older versions get a base context wrapped by the delegate instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(this.localeManager.updateConfigurationLocale(newBase));
            super.attachBaseContext(newBase);
        } else
            super.attachBaseContext(this.localeManager.attachBaseContext(newBase));
    }

    @Override
    public Context getApplicationContext() {
        return this.localeManager.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // The delegate is given the resources before they are returned, so string and color
        // lookups through getResources follow the chosen locale.
        this.localeManager.getResources(resources);
        return resources;
    }

    /**
     * On confirm, the shared cart state is reset before leaving: count 0, total 0, cart
     * category id "0" and enabled true.
     */
    @Override
    public void onBackPressed() {
        // Leaving must be confirmed first; only the confirm button resets the cart, while the
        // cancel button just closes the dialog and the screen stays open.
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText(getResources().getString(R.string.areyousurestr));
        pDialog.setContentText(getResources().getString(R.string.ifexit));
        pDialog.setConfirmText(getResources().getString(R.string.yesstr));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                BaseApplication.getInstance().setCartCategoryId("0");
                BaseApplication.getInstance().setEnabled(true);
                badgeText.setVisibility(View.GONE);
                badgeText.setText("" + BaseApplication.getInstance().getCartCount());
                ordersDetailsButton.setVisibility(View.GONE);
                DecimalFormat newFormat = new DecimalFormat("0.00");
                BaseApplication.getInstance().setCartTotal(0D);
                // filteredItems is emptied and then set as the cart list itself, so the shared
                // cart ends up empty.
                filteredItems.clear();
                BaseApplication.getInstance().setCartItems(filteredItems);
                BaseApplication.getInstance().setCartCount(0);
                // Calls the default back handling directly, since calling this class's
                // onBackPressed here would show the dialog again.
                ShopItemsActivity.super.onBackPressed();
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the locale is in place before the layout is inflated.
        localeManager.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_items);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        
        Gson gson = new Gson();
        // All three extras are read only when "category" is present; otherwise categoryId and
        // categoryName stay empty and shop stays null.
        if (getIntent().hasExtra("category")) {
            categoryId = getIntent().getStringExtra("category");
            categoryName = getIntent().getStringExtra("categoryname");
            shop = gson.fromJson(getIntent().getStringExtra("shop"), Shop.class);
        }
        if (ab != null) {
            ab.setTitle(categoryName);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String userJson = prefs.getString("user", "");
        User user = null;
        // An empty stored string means no user is saved, and parsing is skipped.
        if(!userJson.equalsIgnoreCase("")) {
            user = gson.fromJson(prefs.getString("user", ""), User.class);
        }
        // Reopened in a new process, the screen finds no config: restore it as MainActivity does.
        BaseApplication.getInstance().restoreConfig(prefs);
        // The TypeToken keeps the generic element type, so Gson builds SubCategory objects rather
        // than plain maps.
        TypeToken<List<SubCategory>> token = new TypeToken<List<SubCategory>>() {};
        subCategories = gson.fromJson(getIntent().getStringExtra("subcats"), token.getType());

        badgeText = findViewById(R.id.badge_notification_2);
        badgeText.setVisibility(View.GONE);
        ordersDetailsButton = findViewById(R.id.ordersdetails);
        ordersDetailsButton.setVisibility(View.GONE);

        subCategoryLayout = findViewById(R.id.btnview);
        horizontalScroll = findViewById(R.id.hscroll);        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        if(subCategories.size() > 0) {
            final LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            
            // One shared LayoutParams gives each button 10 pixels of margin on the left and right.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            param.setMargins(10, 0, 10, 0);
            
            for (int i=0; i<subCategories.size(); i++){
                final SubCategory cat = subCategories.get(i);
                View view = layoutInflater.inflate(R.layout.hscrollbtns, null);
                // The view id is the sub category id parsed as an int, so sub category ids must be
                // numeric; highlightSubCategory later matches buttons by this id in decimal form.
                view.setId(Integer.parseInt(cat.getId()));
                ImageView imgView = view.findViewById(R.id.subimg);

                // Icons load asynchronously from the image base URL plus the icon path, with a
                // placeholder shown until they arrive.
                RequestCreator requestCreator = Picasso.with(this).load(imageBaseUrl + cat.getIcon());
                requestCreator.placeholder(R.drawable.placeholder);
                requestCreator.into(imgView);

                TextView textView = view.findViewById(R.id.subname);
                textView.setText(cat.getName());

                // Returning true for down and move events keeps this view receiving the gesture so
                // that ACTION_UP arrives. On ACTION_UP the tapped sub category is highlighted and
                // filtered, and false is returned.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            highlightSubCategory("" +v.getId(), true);
                            // Center the selected button in the scroll view
                            int scrollX = (screenWidth - v.getWidth()) / 2;
                            horizontalScroll.scrollTo((v.getLeft() - scrollX),v.getTop());
                            return false;
                        }
                        return true;
                    }
                });
                view.setLayoutParams(param);
                subCategoryLayout.addView(view);
                
                // The first button is styled as selected without filtering, because the items are
                // not loaded yet; populateItemList applies the matching filter once they arrive.
                if(i == 0){
                    highlightSubCategory("" +cat.getId(), false);
                }
            }
        }
        
        cartTotalText = findViewById(R.id.cart_total);
        recyclerView = findViewById(R.id.recyclerView);

        DecimalFormat newFormat = new DecimalFormat("0.00");
        // The total shown on open comes from the shared cart, so it carries over items chosen
        // earlier in the same process.
        cartTotalText.setText(getResources().getString(R.string.totalrstr) + newFormat.format(BaseApplication.getInstance().getCartTotal()));

        ordersDetailsButton = findViewById(R.id.ordersdetails);
        ordersDetailsButton.setVisibility(View.GONE);
        ordersDetailsButton.setTag("open");

        placeOrderButton = findViewById(R.id.placeorder);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the cart needs at least one item. The shared enabled flag is set to
                // false first, and the cart screen receives the shop as JSON; the details button
                // below behaves the same way.
                if (BaseApplication.getInstance().getCartCount() > 0) {
                    BaseApplication.getInstance().setEnabled(false);
                    Gson gson = new Gson();
                    Intent intent = new Intent(ShopItemsActivity.this, ShopCartActivity.class);
                    intent.putExtra("shop", gson.toJson(shop));
                    startActivity(intent);
                } else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(ShopItemsActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.pleaseadditemstr));
                    pDialog.show();
                }
            }
        });
        ordersDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(BaseApplication.getInstance().getCartCount() > 0){
                    BaseApplication.getInstance().setEnabled(false);
                    Gson gson = new Gson();
                    Intent intent = new Intent(ShopItemsActivity.this, ShopCartActivity.class);
                    intent.putExtra("shop", gson.toJson(shop));
                    startActivity(intent);
                }else{
                    SweetAlertDialog pDialog = new SweetAlertDialog(ShopItemsActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.pleaseadditemstr));
                    pDialog.show();
                }
            }
        });
        // Loading starts last, after restoreConfig, because the request parameters read the stored
        // config's id.
        loadItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        localeManager.onResume(this);
        DecimalFormat newFormat = new DecimalFormat("0.00");
        // Total and badge are recomputed from the shared state on every resume, so they match the
        // shared cart on return from another screen.
        cartTotalText.setText(getResources().getString(R.string.totalrstr) + newFormat.format(BaseApplication.getInstance().getCartTotal()));

        // No cart views are updated while no config is stored.
        if(BaseApplication.getInstance().getConfig() != null){
            if(BaseApplication.getInstance().getCartCount() > 0 ){
                // A non-empty filteredItems here means populateItemList has already attached the
                // adapter; rows are redrawn so changes made to the shared items show.
                if(filteredItems.size() > 0){
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                ordersDetailsButton.setVisibility(View.VISIBLE);
                badgeText.setVisibility(View.VISIBLE);
                badgeText.setText("" + BaseApplication.getInstance().getCartCount());
            }else{
                ordersDetailsButton.setVisibility(View.GONE);
                badgeText.setVisibility(View.GONE);
                badgeText.setText("" + BaseApplication.getInstance().getCartCount());
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up button goes through the same confirmation as the back button.
        onBackPressed();
        return true;
    }
    
    /**
     * Restyles every button, marking the one whose id equals catId in decimal form. When
     * applyFilters is true, it also rebuilds filteredItems from allItems for that sub category;
     * comparisons ignore case.
     */
    private void highlightSubCategory(String catId, boolean applyFilters){
        int totalScrollViews = subCategoryLayout.getChildCount();
        for (int j = 0; j < totalScrollViews; j++) {
            View view = subCategoryLayout.getChildAt(j);
            if(catId.equalsIgnoreCase("" + view.getId())){
                view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                TextView textView = view.findViewById(R.id.subname);
                textView.setTextColor(getResources().getColor(R.color.white));
                ImageView imgView = view.findViewById(R.id.subimg);
                imgView.setColorFilter(getResources().getColor(R.color.white));
            }else {
                view.setBackground(getResources().getDrawable(R.drawable.loginbutton_selector));
                TextView textView = view.findViewById(R.id.subname);
                textView.setTextColor(getResources().getColor(R.color.colorAccent));
                ImageView imgView = view.findViewById(R.id.subimg);
                imgView.setColorFilter(getResources().getColor(R.color.colorAccent));
            }
        }
        if(applyFilters){
            // filteredItems is cleared and refilled in place rather than replaced, so the list
            // object handed to ProductAdapter in populateItemList stays the one that changes.
            filteredItems.clear();
            for (OrderItem item : allItems) {
                if (catId.equalsIgnoreCase(item.getSubCategoryId())) {
                    filteredItems.add(item);
                }
            }
            // Before loading finishes there is no adapter yet, so only the list is updated.
            if (adapter != null) {
                if (recyclerView != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles a row action: "plus" adds minQty to the quantity, "mius" subtracts it, and "imagev"
     * is ignored. Any other action changes no quantity but still resyncs the cart. Afterwards the
     * item replaces its entry in the shared cart, the total and count are recomputed and stored,
     * and the badge, cart button and list are refreshed.
     */
    @Override
    public void onItemAction(int pos, View view, String action) {
        DecimalFormat newFormat;
        OrderItem orderItem = filteredItems.get(pos);
        String counter;
        double textCounter, total = 0.0;
        int count = 0;
        if (!action.equalsIgnoreCase("imagev")) {
            counter = orderItem.getQuantity();
            // Quantities are strings, and parsing throws NumberFormatException on a non-numeric
            // value.
            textCounter = Double.parseDouble(counter);
            if (action.equalsIgnoreCase("plus")) {
                Log.d("Print", "if");

                // Type "1" items are sold by weight and use decimal quantities
                if (orderItem.getType().equalsIgnoreCase("1")) {
                    if (textCounter >= 0) {
                        // Example: quantity "0.5", minQty "0.5" and price "40" give "1.0" with
                        // total "40.0".
                        textCounter = Double.parseDouble(orderItem.getQuantity()) + Double.parseDouble(orderItem.getMinQty());
                        orderItem.setQuantity(Double.toString(textCounter));
                        orderItem.setTotalPrice(Double.toString(textCounter * Double.parseDouble(orderItem.getPrice())));
                    }

                } else {
                    // Other types hold whole numbers, so quantity and minQty must parse as ints
                    // here. Example: quantity "2", minQty "1" and price "15" give "3" with total
                    // "45.0".
                    textCounter = (int) Double.parseDouble(counter);

                    if (textCounter >= 0) {
                        textCounter = Integer.parseInt(orderItem.getQuantity()) + Integer.parseInt(orderItem.getMinQty());
                        orderItem.setQuantity("" + (int) textCounter);
                        orderItem.setTotalPrice(Double.toString(textCounter * Double.parseDouble(orderItem.getPrice())));
                    }
                }
            } else if (action.equalsIgnoreCase("mius")) {
                if (orderItem.getType().equalsIgnoreCase("1")) {
                    // A weighed item at or below one step drops to "0" instead of going negative.
                    // Example with minQty "0.5" and price "40": "1.0" becomes "0.5" with total
                    // "20.0", and "0.5" becomes "0" with total "0".
                    if (textCounter > Double.parseDouble(orderItem.getMinQty())) {
                        textCounter = Double.parseDouble(orderItem.getQuantity()) - Double.parseDouble(orderItem.getMinQty());
                        orderItem.setQuantity(Double.toString(textCounter));
                        orderItem.setTotalPrice(Double.toString(textCounter * Double.parseDouble(orderItem.getPrice())));
                    } else {
                        orderItem.setQuantity("0");
                        orderItem.setTotalPrice("0");
                    }
                } else {
                    textCounter = (int) Double.parseDouble(counter);
                    // A whole-number item at "0" is left unchanged. Example: quantity "1" with
                    // minQty "1" becomes "0" with total "0.0".
                    if (textCounter > 0) {
                        textCounter = Integer.parseInt(orderItem.getQuantity()) - Integer.parseInt(orderItem.getMinQty());
                        orderItem.setQuantity("" + (int) textCounter);
                        orderItem.setTotalPrice(Double.toString(textCounter * Double.parseDouble(orderItem.getPrice())));
                    }
                }
            }

            // orderItem was changed in place, so this stores the same object back; allItems, and
            // any cart entry for this item, share that object.
            filteredItems.set(pos, orderItem);
            // Replace this item's previous entry in the cart
            for (OrderItem orderItem2 : BaseApplication.getInstance().getCartItems()) {
                if (orderItem.getId().equalsIgnoreCase(orderItem2.getId())) {
                    BaseApplication.getInstance().getCartItems().remove(orderItem2);
                    break;
                }
            }

            // An item whose quantity became "0" stays out of the cart; any other quantity is added
            // back.
            if (!orderItem.getQuantity().equalsIgnoreCase("0")) {
                BaseApplication.getInstance().getCartItems().add(orderItem);
            }

            total = 0.0;
            count = 0;
            // The branch uses the count stored before this edit. If it was above zero, the total
            // is summed over the cart list; otherwise it is summed over filteredItems, the visible
            // sub category. count is the number of items with a quantity above zero, not the sum
            // of quantities. Example: 1.5 of one weighed item at "60.0" plus 2 of another at
            // "30.0" gives total 90.0 and count 2.
            if(BaseApplication.getInstance().getCartCount() > 0 ) {
                for (OrderItem orderItem2 : BaseApplication.getInstance().getCartItems()) {
                    counter = orderItem2.getQuantity();
                    if (orderItem2.getType().equalsIgnoreCase("1")) {
                        if (Double.parseDouble(counter) > 0) {
                            total = total + Double.parseDouble(orderItem2.getTotalPrice());
                            count++;
                        }
                    } else {
                        if (Integer.parseInt(counter) > 0) {
                            total = total + Double.parseDouble(orderItem2.getTotalPrice());
                            count++;
                        }
                    }
                }
            }else {
                for (OrderItem orderItem2 : filteredItems) {
                    counter = orderItem2.getQuantity();
                    if (orderItem2.getType().equalsIgnoreCase("1")) {
                        if (Double.parseDouble(counter) > 0) {
                            total = total + Double.parseDouble(orderItem2.getTotalPrice());
                            count++;
                        }
                    } else {
                        if (Integer.parseInt(counter) > 0) {
                            total = total + Double.parseDouble(orderItem2.getTotalPrice());
                            count++;
                        }
                    }
                }
            }
            newFormat = new DecimalFormat("0.00");
            BaseApplication.getInstance().setCartTotal(total);
            BaseApplication.getInstance().setCartCount(count);
            // The "0.00" pattern shows exactly two decimals, so a total of 90.0 appears as 90.00
            // after the total label.
            cartTotalText.setText(getResources().getString(R.string.totalrstr) + newFormat.format(BaseApplication.getInstance().getCartTotal()));

            if (BaseApplication.getInstance().getCartCount() > 0 ) {
                // While the cart is non-empty, the cart category id follows the category of the last
                // edited item. An empty cart sets it back to "0", as onBackPressed does.
                BaseApplication.getInstance().setCartCategoryId(orderItem.getCategoryId());
                badgeText.setVisibility(View.VISIBLE);
                badgeText.setText("" + BaseApplication.getInstance().getCartCount());
                ordersDetailsButton.setVisibility(View.VISIBLE);
            }else {
                BaseApplication.getInstance().setCartCategoryId("0");
                badgeText.setVisibility(View.GONE);
                badgeText.setText("" + BaseApplication.getInstance().getCartCount());
                ordersDetailsButton.setVisibility(View.GONE);
            }
            // Every handled row action sets the shared enabled flag to false, whatever the
            // resulting count.
            BaseApplication.getInstance().setEnabled(false);
            // The whole list is redrawn rather than one row, since quantities and totals may have
            // changed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    
    /**
     * Shows the progress dialog and queues a POST for the category's products. The reply must be
     * JSON with a boolean "error" and a "message", plus a "data" array when error is false. Each
     * product starts at quantity "0" unless the shared cart holds an item with the same id, and is
     * added to both filteredItems and allItems before populateItemList shows the first sub
     * category.
     */
    private void loadItems() {
        showLoading();        
        Request<String> requestOne = new StringRequest(Request.Method.POST, apiBaseUrl + itemsEndpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    Boolean error = jsonObj.getBoolean("error");
                    String message = jsonObj.getString("message");
                    if(!error){
                        JSONArray productsArray = jsonObj.getJSONArray("data");
                        OrderItem product;
                        for(int i = 0; i < productsArray.length(); i++){
                            JSONObject jobj = productsArray.getJSONObject(i);
                            product = new OrderItem();

                            String pname = jobj.getString("name");
                            String pid = jobj.getString("id");
                            String cid = jobj.getString("cid");
                            String sid = jobj.getString("sid");
                            String prc = jobj.getString("price");
                            String type = jobj.getString("type");
                            String img = jobj.getString("img");

                            String stock = jobj.getString("status");
                            String sellId = jobj.getString("sellid");

                            String minqty = jobj.getString("minqty");

                            product.setSellerId(sellId);
                            product.setName(pname);
                            product.setPrice(prc);
                            product.setCategoryId(cid);
                            product.setSubCategoryId(sid);
                            product.setImage(img);
                            product.setUnit(jobj.getString("vegweight"));
                            product.setId(pid);
                            product.setAvailability(stock);
                            product.setQuantity("0");
                            product.setVegNonVeg(jobj.getString("vegnonveg"));

                            // Restore quantity and total of items already in the cart
                            for (OrderItem orderItem2 : BaseApplication.getInstance().getCartItems()) {
                                if (orderItem2.getId().equalsIgnoreCase(pid)) {
                                    product.setQuantity(orderItem2.getQuantity());
                                    product.setTotalPrice(orderItem2.getTotalPrice());
                                    break;
                                }
                            }

                            product.setType(type);
                            product.setMinQty(minqty);
                            filteredItems.add(product);
                            allItems.add(product);
                        }
                        populateItemList(filteredItems);
                    }else {
                        SweetAlertDialog pDialog = new SweetAlertDialog(ShopItemsActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        // When the server reports an error, its message is shown to the user as
                        // received.
                        pDialog.setContentText(message);
                        pDialog.show();
                    }
                    dismissProgress();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures only close the dialog and log the error. No message is shown to
                // the user, and there are no retries beyond the policy below.
                dismissProgress();
                Log.d("error", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  headers = new HashMap<String, String>();
                // Every request carries the app version in a "Version" header.
                headers.put("Version", BaseApplication.getInstance().getAppVersion());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Built when Volley prepares the request body, reading the stored "ftoken" and
                // "culan" preferences. cid and shopid both carry categoryId, and whid needs a
                // stored config, which onCreate restores before loading.
                Map<String, String>  params = new HashMap<String, String>();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                params.put("token", prefs.getString("ftoken", ""));
                params.put("uid", "0");
                params.put("cid", categoryId);
                params.put("shopid",  categoryId);
                params.put("whid", BaseApplication.getInstance().getConfig().getId());
                params.put("lang", prefs.getString("culan", ""));
                return params;
            }
        };
        // The socket timeout is raised to 60 seconds, with Volley's default retry count and
        // backoff multiplier.
        requestOne.setRetryPolicy(new DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BaseApplication.getInstance().addToRequestQueue(requestOne);
    }    
    
    /**
     * Requires at least one sub category, since it reads the first one. filteredItems becomes a
     * new list of allItems' entries for that sub category, and a new ProductAdapter over it is
     * attached with a vertical LinearLayoutManager.
     */
    private void populateItemList(List<OrderItem> listItems){
        // Start with the items of the first sub category
        String catId = subCategories.get(0).getId();
        filteredItems = new ArrayList<>();
        for (OrderItem item : allItems) {
            if (catId.equalsIgnoreCase(item.getSubCategoryId())) {
                filteredItems.add(item);
            }
        }
        adapter = new ProductAdapter(this, this, filteredItems, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }
    
    private void showLoading() {
        // A new non-cancelable dialog is created on each call, and the field keeps only the latest
        // one for dismissProgress.
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    private void dismissProgress() {
        // These checks let every outcome of loadItems call this, even when no dialog was created
        // or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
