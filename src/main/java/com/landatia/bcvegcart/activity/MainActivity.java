/*
 * Runs the home screen of a shop app. It restores the saved warehouse config and signed-in user
 * from default shared preferences, asks for permissions, and after a one-second delay posts to the
 * server for categories, cashback points, delivery settings and saved addresses. Each successful
 * reply refills the fields categories, cashbackPoints and globalCashbackPoints, hands them to the
 * BaseApplication singleton, and then showCategories replaces the shimmer placeholder with the
 * category grid. Category taps come back through onItemClick, which checks payment, permission and
 * cart-mixing rules before opening a listing screen. A LocalizationActivityDelegate hooks into
 * context creation, resources and the lifecycle so the chosen language applies, and when no config
 * exists, onResume opens the city picker, whose OK result starts a reload.
 */
package com.landatia.bcvegcart.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApiConstants;
import app.adapters.DescriptionAdapter;
import app.shop.core.listeners.ItemClickListener;
import app.models.AuthUser;
import app.models.CashbackPoint;
import app.models.Coupon;
import app.models.ImageItem;
import app.models.SavedAddress;
import app.models.User;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ItemClickListener for the category adapter and as the OnLocaleChangedListener for
 * localeManager. Most state lives in fields shared between the view setup in initViews, the
 * network callbacks in loadHomeData and the click handlers.
 */
public class MainActivity extends AppCompatActivity implements ItemClickListener, OnLocaleChangedListener {

   /**
    * The home request is posted to baseUrl followed by endpointPath, and imageBaseUrl is put in
    * front of the user's image path when the profile picture is loaded.
    */
   public static final String baseUrl = ApiConstants.BASE_URL;
    public static final String imageBaseUrl=ApiConstants.IMAGE_BASE_URL;
    public static final String endpointPath = ApiConstants.ENDPOINT_PATH;

    static {
        String mapApiKey = ApiConstants.MAP_API_KEY;
    }

    ImageButton notificationButton;
    Button placeOrderButton;
    private RecyclerView categoryRecycler;
    private DescriptionAdapter categoryAdapter;
    private LinearLayout selectCityLayout;
    private TextView cityText;
    /**
     * Read from the "warehouse" preference in onCreate; the "app" reply branch sets it to null
     * together with the app-wide config.
     */
    private AuthUser warehouse;
    Button registerButton;
    ImageButton ordersButton;
    /**
     * Language code read from "culan" in onCreate. It picks the language icon in initViews and the
     * preselected radio button in showLanguageDialog, and applyLanguage does not update it.
     */
    String currentLanguage;
    ImageButton languageButton;
    /**
     * Rebuilt in place by each successful loadHomeData reply and shared by
     * BaseApplication.setCategories, the adapter and the cart-category lookup in onItemClick.
     */
    List<ImageItem> categories=new ArrayList<>();
    private ShimmerFrameLayout shimmerLayout;
    RelativeLayout notShimmerLayout;
    TextView cashbackPointsText;
    /**
     * Read from "isuserlogin" in initViews. It decides whether the FAB menu is wired up, which uid
     * is posted and whether saved addresses are written onto the stored user.
     */
    boolean loggedIn;
    FloatingActionButton signInButton,orderFab,profileFab,contactFab,ratingFab,shareFab;
private LinearLayout orderLayout,profileLayout,contactLayout,ratingLayout,shareLayout;
    PermissionListener permissionListener;
    /**
     * Set only by the permission listeners. It stays false until a grant is reported, so category
     * taps before that start a new permission request instead of opening a screen.
     */
    boolean permissionGranted;
    TextView badgeCountText,cartTotalText;
    private FrameLayout fabFrame;
    /**
     * Lets the sign-in button toggle between openFabMenu and closeFabMenu.
     */
    private boolean fabMenuOpen = false;
    /**
     * Shared by both startActivityForResult calls for WareHouseActivity, so onActivityResult can
     * recognise the city picker's result.
     */
    private int cityRequestCode = 1001;

    /**
     * Created with this activity when the object is constructed, so it can already be used in
     * attachBaseContext, which runs before onCreate.
     */
    private LocalizationActivityDelegate localeManager = new LocalizationActivityDelegate(this);
    /**
     * Filled from the reply's "points" array; its entries are summed into cashbackPointsText.
     */
    List<CashbackPoint> cashbackPoints=new ArrayList<>();
    /**
     * Filled from the "gpoints" array and passed to setGlobalCashbackPoints on each successful
     * reply, even when that array is empty.
     */
    List<CashbackPoint> globalCashbackPoints=new ArrayList<>();
    /**
     * Deserialized from the "user" preference in initViews. It is null when nothing is stored, and
     * the code reads it wherever loggedIn is true.
     */
    User user;
    /**
     * Picasso holds a Target only weakly, so the one loading the member's picture is kept here.
     */
    Target userImageTarget;
    /**
     * Set by the language dialog's listener, also when the dialog checks the current language on
     * opening. applyLanguage stores whatever it holds.
     */
    String pendingLanguage;

    /**
     * Waits about one second with a CountDownTimer whose onTick does nothing, then calls
     * loadHomeData once from onFinish. onCreate and onActivityResult both load through here, and
     * in both cases the shimmer is showing until the reply arrives.
     */
    private void startDelayedLoad() {
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                loadHomeData();
            }
        }.start();
    }

    // Binds the FAB menu views and their click actions
    private void setupFabListeners() {
        // Called only from initViews when loggedIn is true, so for a signed-out user these layouts
        // and buttons stay unbound. openFabMenu and closeFabMenu read the five layout fields, so
        // this must run before either of them.
        orderLayout = findViewById(R.id.layoutorder);
        profileLayout = findViewById(R.id.layoutprofile);
        contactLayout = findViewById(R.id.layoutcontact);
        ratingLayout = findViewById(R.id.layoutrating);
        shareLayout = findViewById(R.id.layoutshare);

        orderFab = findViewById(R.id.faborder);
        orderFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action closes the menu first, hiding the frame and restoring the button
                // picture before the next screen opens.
                closeFabMenu();
                Intent intent = new Intent(MainActivity.this, UserOrdersActivity.class);

                startActivity(intent);
            }
        });

        profileFab = findViewById(R.id.fabprofile);
        profileFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabMenu();
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);

                startActivity(intent);

            }
        });

        contactFab = findViewById(R.id.fabcontact);
        contactFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabMenu();
                Intent intent = new Intent(MainActivity.this, ContactusActivity.class);

                startActivity(intent);

            }
        });
        ratingFab = findViewById(R.id.fabrating);
        ratingFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabMenu();
                final String appPackageName = "com.landatia.bcvegcart"; // package name of the app
                // Tries the store app's details page first. If no activity handles that scheme,
                // ActivityNotFoundException falls back to the same details page in a browser.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        shareFab = findViewById(R.id.fabshare);
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabMenu();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // When a user is stored, their referral code is appended to the end of the
                // campaign parameter; with no user, the parameter is left empty.
                if(user==null) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharef2htstr) + " https://play.google.com/store/apps/details?id=com.landatia.bcvegcart&referrer=utm_source%3Dgoogle%26utm_campaign%3D");
                }else {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharef2htstr) + " https://play.google.com/store/apps/details?id=com.landatia.bcvegcart&referrer=utm_source%3Dgoogle%26utm_campaign%3D" + user.getReferralCode());
                }
                sendIntent.setType("text/plain");
                // createChooser makes the user pick a sharing app each time, with the given string
                // as the chooser title.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.shareggstr))); // Message shown in chooser dialog
            }
        });
    }


    /**
     * Posts the token, warehouse id, user id and language to the home endpoint and handles three
     * kinds of reply. When error is false, it fills the config, categories, points and addresses.
     * An error that carries an "app" key sends the user to a link, and any other error shows the
     * server's message. Volley delivers the callbacks on the main thread, where they use the views
     * bound in initViews.
     */
    private void loadHomeData() {

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    baseUrl + endpointPath, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    try {
                        // A missing key or a non-JSON reply throws JSONException, which is caught
                        // at the end. Parsing stops at that point, no dialog is shown, and if
                        // showCategories has not been reached yet, the shimmer stays in place.
                        JSONObject jObj = new JSONObject(response);
                        Boolean error;
                        String message;
                        error = jObj.getBoolean("error");
                        message = jObj.getString("message");

                        if (!error) {
                            JSONArray array = jObj.getJSONArray("data");

                            // A defaultdelcharge of "1" marks delivery charges as not applicable;
                            // any other value, including "0", makes them applicable.
                            String deliverycharge = jObj.getString("defaultdelcharge");
                            String minorderamt = jObj.getString("minorder");
                            // The app-wide config object is changed in place and set back, then
                            // serialized with Gson into the "warehouse" preference. onCreate and
                            // onResume restore it from there, including the new minimum order.
                            AuthUser authUser = BaseApplication.getInstance().getConfig();
                            authUser.setMinOrder(minorderamt);
                            if (deliverycharge.equalsIgnoreCase("1")) {
                                authUser.setChargeApplicable(false);
                            } else {
                                authUser.setChargeApplicable(true);
                            }
                            BaseApplication.getInstance().setConfig(authUser);
                            Gson gson = new Gson();
                            String json1 = gson.toJson(authUser);
                            SharedPreferences sender = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            sender.edit().putString("warehouse", json1).apply();
                            sender.edit().commit();
                            // categories is reused on every reload, for
                            // example after a city change. It is cleared first so the new
                            // categories replace the old ones instead of being appended.
                            if(categories.size()>0){
                                categories.clear();
                            }
                            // Each entry must carry name, id, img, status, ispayonline and
                            // iseperateorder as strings. The array order becomes the order of the
                            // grid and therefore of tap positions.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject cartObj = array.getJSONObject(i);
                                ImageItem p = new ImageItem();

                                String name = cartObj.getString("name");
                                String id = cartObj.getString("id");
                                String img = cartObj.getString("img");
                                String status = cartObj.getString("status");
                                String payOnline = cartObj.getString("ispayonline");

                                p.setName(name);
                                String separateOrdr=cartObj.getString("iseperateorder");
                                p.setSeparateOrder(separateOrdr);
                                p.setImage(img);
                                p.setId(id);
                                p.setStatus(status);
                                p.setPayOnline(payOnline);
                                categories.add(p);

                            }
                            String discount=jObj.getString("discountamt");
                            // discountamt must be a whole-number string such as "20". The value is
                            // kept through setCashbackDiscount, and a value above 0 shows the discount
                            // dialog below.
                            BaseApplication.getInstance().setCashbackDiscount(Integer.parseInt(discount));
                            // Both arrays are required keys, and each entry carries a points
                            // string and a type string.
                            JSONArray pointsArray = jObj.getJSONArray("points");
                            JSONArray gpointsArray = jObj.getJSONArray("gpoints");
                            int cashback = 0;
                            if(cashbackPoints.size()>0){
                                cashbackPoints.clear();
                            }
                            if(globalCashbackPoints.size()>0){
                                globalCashbackPoints.clear();
                            }
                            // setCashbackPoints is only called when "points" has entries. With an empty
                            // array, the app-wide list is not replaced by this response.
                            if (pointsArray.length() > 0) {

                                for (int i = 0; i < pointsArray.length(); i++) {
                                    JSONObject c = pointsArray.getJSONObject(i);
                                    CashbackPoint p = new CashbackPoint();
                                    p.setPoints(c.getString("points"));
                                    p.setType(c.getString("type"));
                                    // Points are parsed as whole numbers and summed. For example,
                                    // entries of "10" and "25" show 35 in the label.
                                    cashback = cashback + Integer.parseInt(c.getString("points"));
                                    cashbackPoints.add(p);
                                }
                                BaseApplication.getInstance().setCashbackPoints(cashbackPoints);
                            }

                            // The label is set on every successful reply, so an empty points array
                            // shows 0 instead of leaving the previous total.
                            cashbackPointsText.setText(getResources().getString(R.string.cashbackpoints) + ":- " + cashback);
                            for (int i = 0; i < gpointsArray.length(); i++) {
                                JSONObject c = gpointsArray.getJSONObject(i);
                                CashbackPoint p = new CashbackPoint();
                                p.setPoints(c.getString("points"));
                                p.setType(c.getString("type"));
                                globalCashbackPoints.add(p);
                            }
                            BaseApplication.getInstance().setGlobalCashbackPoints(globalCashbackPoints);
                            // onItemClick looks up taps by position in getCategories(), so the
                            // app-wide list and the adapter's list must be the same list in the
                            // same order; both use categories here.
                            BaseApplication.getInstance().setCategories(categories);
                            showCategories(categories);
                            // Saved addresses come from "uaddarr", where each entry maps addid,
                            // address, addlati, addlongi and addcity onto a SavedAddress.
                            JSONArray savedarrayaddressarray = jObj.getJSONArray("uaddarr");
                            List<SavedAddress> addresses = new ArrayList<>();
                            for (int j = 0; j < savedarrayaddressarray.length(); j++) {
                                JSONObject savedarrayaddressarrayjobj = savedarrayaddressarray.getJSONObject(j);
                                SavedAddress savedAddress = new SavedAddress();

                                savedAddress.setId(savedarrayaddressarrayjobj.getString("addid"));
                                savedAddress.setAddress(savedarrayaddressarrayjobj.getString("address"));
                                savedAddress.setLatitude(savedarrayaddressarrayjobj.getString("addlati"));
                                savedAddress.setLongitude(savedarrayaddressarrayjobj.getString("addlongi"));
                                savedAddress.setCity(savedarrayaddressarrayjobj.getString("addcity"));
                                addresses.add(savedAddress);

                            }
                            if (loggedIn) {

                                if (user != null) {
                                    if (addresses.size() > 0) {
                                        // The stored user is rewritten only when addresses
                                        // arrived, so an empty list leaves the addresses already
                                        // saved on the user untouched.
                                        user.setAddresses(addresses);
                                        Gson gson2 = new Gson();
                                        String json = gson2.toJson(user);
                                        sender.edit().putString("user", json).apply();
                                        sender.edit().commit();
                                    }
                                }

                            }
                            // The discount dialog shows the discount amount and the minimum
                            // order from the just-updated config.
                            if (BaseApplication.getInstance().getCashbackDiscount() > 0) {
                                // Appears after every successful load while the discount is above
                                // zero, including each reload after a city change.
                                SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.NORMAL_TYPE);
                                pDialog.setTitleText(getResources().getString(R.string.congratstxt));
                                pDialog.setContentText(getResources().getString(R.string.discounttxt) + " " + getResources().getString(R.string.rsstr) + BaseApplication.getInstance().getCashbackDiscount() + " " + getResources().getString(R.string.discounttxt1) + " " + getResources().getString(R.string.rsstr) + authUser.getMinOrder() + " " + getResources().getString(R.string.discounttxt2));

                                pDialog.setConfirmText(getResources().getString(R.string.oktxtstr));
                                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });

                                pDialog.show();
                            }

                        }else if(jObj.has("app")){
                            // The server asks for another app version: sign out and open the given link
                            String link = jObj.getString("link");
                            // A success-styled dialog shows the server's message, and only its
                            // confirm click leaves the app.
                            SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                            pDialog.setContentText(message);


                            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    // Clearing the app-wide config and the "warehouse" preference
                                    // and storing "isuserlogin" as false means the next start has
                                    // no warehouse, so onResume opens the city picker and
                                    // initViews treats the user as signed out.
                                    BaseApplication.getInstance().setConfig(null);
                                    warehouse = null;
                                    SharedPreferences sender1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    sender1.edit().putBoolean("isuserlogin", false).apply();
                                    sender1.edit().remove("warehouse").apply();
                                    sender1.edit().commit();
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    // NEW_TASK together with CLEAR_TASK opens the link's handler
                                    // in a fresh task, and this activity then finishes itself.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    MainActivity.this.finish();

                                }
                            });
                            pDialog.show();
                        }
                        else {
                            // Any other error reply shows the server's message. The shimmer stays,
                            // and nothing here sends the request again.
                            SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                            pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                            pDialog.setContentText(message);
                            pDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network errors are logged and told. The shimmer stays and the request is not
                    // repeated.
                    Log.d("error", "" + error.toString());
                    SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.networkerrorstr));
                    pDialog.show();

                }
            }) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Each attempt sends the app version from BaseApplication in the Version
                    // header.
                    headers.put("Version", BaseApplication.getInstance().getAppVersion());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to the url
                    Map<String, String> params = new HashMap<String, String>();
                    SharedPreferences sender = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The push token is read from "ftoken", and an empty string is posted when
                    // none is stored.
                    String token = sender.getString("ftoken", "");
                    params.put("token", token);
                    // getConfig() must be non-null when the parameters are built, because its id
                    // is posted as whid.
                    params.put("whid", BaseApplication.getInstance().getConfig().getId());
                    // A signed-in user posts their id as uid, and anyone else posts "0". When
                    // loggedIn is true, user must be non-null here.
                    if(loggedIn) {
                        params.put("uid", user.getId());
                    }else {
                        params.put("uid", "0");
                    }
                    // The language comes from "culan", so a choice saved by applyLanguage is used
                    // by the next load.
                    params.put("lang", sender.getString("culan", ""));
                    return params;

                }

            };
        // Volley's DefaultRetryPolicy with a 60000 ms timeout, one retry and a backoff multiplier
        // of 1.0. The retry's timeout grows to 60000 plus 60000 × 1.0, which is 120000 ms, before
        // the error listener runs.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1,
                1.0f));

            // The request goes onto BaseApplication's shared request queue instead of being sent
            // directly.
            BaseApplication.getInstance().addToRequestQueue(strReq);


    }

    // Opens the FAB menu with animation
    private void openFabMenu() {
        // Shows the frame, then animates each layout's translationY back to 0 from the negative
        // offsets set by closeFabMenu. The sign-in button becomes a close icon until the menu
        // closes again.
        fabFrame.setVisibility(View.VISIBLE);
        orderLayout.animate().translationY(0);
        profileLayout.animate().translationY(0);
        contactLayout.animate().translationY(0);
        ratingLayout.animate().translationY(0);
        shareLayout.animate().translationY(0);
        signInButton.setImageResource(R.drawable.ic_close_black_24dp1);
        fabMenuOpen = true;
    }

    /**
     * Called from showCategories after the adapter is set, so the content replaces the placeholder
     * only after a successful load.
     */
    private void hideShimmer(){
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
        notShimmerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog lists the app-wide points from getCashbackPoints() first, then those from
     * getGlobalCashbackPoints(). The first header is hidden when the first list is empty.
     */
    private void showCashbackDialog(){
        LayoutInflater inflater = null;
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater = LayoutInflater.from(this);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        final LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0,20,0,0);
        // The first header reuses the gpointsview layout with its second text hidden. Whether it
        // is visible is decided after both lists have been added.
        final View b = inflater.inflate(R.layout.gpointsview, null);
        TextView deliveryTextview1 = (TextView) b.findViewById(R.id.deliverytimedate);
        deliveryTextview1.setTextSize(18);
        deliveryTextview1.setTextColor(getResources().getColor(R.color.mdtp_dark_gray));
        TextView deliveryTextview2 = (TextView) b.findViewById(R.id.deliverytimedate1);
        deliveryTextview2.setVisibility(View.GONE);
        deliveryTextview1.setText(getResources().getString(R.string.cashbackpoints1));
        layout.addView(b);
        // Personal points use the pointsview layout, with the type in the first text and the
        // points in the second, in list order.
        List<CashbackPoint> points = BaseApplication.getInstance().getCashbackPoints();
        for(CashbackPoint point:points) {
            final View b1 = inflater.inflate(R.layout.pointsview, null);

            TextView textViewdate1 = (TextView) b1.findViewById(R.id.deliverytimedate);
            TextView textViewdate2 = (TextView) b1.findViewById(R.id.deliverytimedate1);
            textViewdate1.setText(point.getType());
            textViewdate2.setText(point.getPoints());

            layout.addView(b1);
        }
        // A second header comes before the global points and is shown even when that list is
        // empty.
        final View b2 = inflater.inflate(R.layout.gpointsview, null);
        b2.setPadding(0,15,0,0);
        TextView deliveryTextview3 = (TextView) b2.findViewById(R.id.deliverytimedate);
        deliveryTextview3.setTextColor(getResources().getColor(R.color.colorPrimary));
        TextView deliveryTextview4 = (TextView) b2.findViewById(R.id.deliverytimedate1);
        deliveryTextview4.setVisibility(View.GONE);
        deliveryTextview3.setText(getResources().getString(R.string.cashbackpoints2));
        layout.addView(b2);
        List<CashbackPoint> globalPoints = BaseApplication.getInstance().getGlobalCashbackPoints();
        for(CashbackPoint point:globalPoints) {
            final View b3 = inflater.inflate(R.layout.gpointsview, null);
            TextView textViewdate3 = (TextView) b3.findViewById(R.id.deliverytimedate);
            TextView textViewdate4 = (TextView) b3.findViewById(R.id.deliverytimedate1);
            textViewdate3.setText(point.getType());
            textViewdate4.setText(point.getPoints());
            layout.addView(b3);
        }
        if(BaseApplication.getInstance().getCashbackPoints().size()>0) {
            deliveryTextview1.setVisibility(View.VISIBLE);
        }else {
            deliveryTextview1.setVisibility(View.GONE);
        }
        builder1.setView(layout);
        // The positive button shares the same referral link as the FAB share action and appends
        // the user's referral code when a user is stored.
        builder1.setPositiveButton(getResources().getString(R.string.referrtxt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                if(user==null) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharef2htstr) + " https://play.google.com/store/apps/details?id=com.landatia.bcvegcart&referrer=utm_source%3Dgoogle%26utm_campaign%3D");
                }else {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharef2htstr) + " https://play.google.com/store/apps/details?id=com.landatia.bcvegcart&referrer=utm_source%3Dgoogle%26utm_campaign%3D" + user.getReferralCode());
                }
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.shareggstr))); // Message shown in chooser dialog
            }
        });
        AlertDialog alert11 = builder1.create();

        // Touching outside dismisses the dialog, which has no cancel button.
        alert11.setCanceledOnTouchOutside(true);
        alert11.show();

        // getButton only returns the button once the dialog is shown, so all button styling comes
        // after show().
        alert11.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        alert11.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));

        alert11.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);

        alert11.getButton(DialogInterface.BUTTON_POSITIVE).setPadding(15,0,15,0);
    }

    /**
     * Writes pendingLanguage under "culan", the key read in onCreate and by the request
     * parameters, then asks localeManager to switch this activity to that language.
     * currentLanguage is not changed here.
     */
    private void applyLanguage() {
        SharedPreferences sender = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentLang = sender.getString("culan", "");

        sender.edit().putString("culan", pendingLanguage).apply();
        sender.edit().commit();

        localeManager.setLanguage(MainActivity.this, pendingLanguage);

        currentLang.equalsIgnoreCase(pendingLanguage);
    }
    /**
     * Runs before onCreate. From API 17, the locale-adjusted configuration from localeManager is
     * applied as an override and the plain base context is attached. On older versions,
     * localeManager wraps the base context instead.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = localeManager.updateConfigurationLocale(newBase);

            applyOverrideConfiguration(config);
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(localeManager.attachBaseContext(newBase));
        }

    }

    /**
     * This and getResources are both overridden so that strings loaded anywhere in the activity,
     * including in request callbacks and dialogs, go through localeManager for the chosen
     * language.
     */
    @Override
    public Context getApplicationContext() {
        return this.localeManager.getApplicationContext(super.getApplicationContext());
    }

    /**
     * Passes the base resources to localeManager before returning them; every getString call in
     * this class goes through here.
     */
    @Override
    public Resources getResources() {

        Resources resources = super.getResources();
        localeManager.getResources(resources);
        return resources;
    }

    /**
     * Only a RESULT_OK from the city picker starts a reload. getCityName() holds the city name, as
     * set from "cityname" in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == cityRequestCode) {
            if (resultCode == RESULT_OK) {

                BaseApplication.getInstance().getConfig();
                cityText.setText(BaseApplication.getInstance().getCityName());
                // The shimmer restarts and the content hides before the delayed reload, so the
                // previous city's categories are not shown while the request runs.
                shimmerLayout.startShimmer();
                shimmerLayout.setVisibility(View.VISIBLE);
                notShimmerLayout.setVisibility(View.GONE);
                startDelayedLoad();


            }
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering the listener and calling localeManager.onCreate both happen before
        // super.onCreate and setContentView.
        localeManager.addOnLocaleChangedListener(this);

        localeManager.onCreate();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation click closes the screen, and the home-as-up arrow is switched
        // off just below.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Only records the outcome in permissionGranted. onItemClick replaces this listener with a
        // new one when it asks again.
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
        SharedPreferences sender = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        // "warehouse" holds the JSON written by loadHomeData. With no stored value, Gson returns
        // null and the config stays unset, which makes onResume open the city picker.
        String json1 = sender.getString("warehouse", null);
        warehouse = gson.fromJson(json1, AuthUser.class);
        currentLanguage = sender.getString("culan", "");
        // Saved notifications are a JSON list of Coupon under "allsavednoti". The button is made
        // visible and shaken only when that list is non-empty; otherwise it keeps the visibility
        // from the layout.
        String savednotifications=sender.getString("allsavednoti","");
        notificationButton=findViewById(R.id.shownotifi);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(MainActivity.this, PushNotificationActivity.class);

                startActivity(intent);
            }
        });
        if(!savednotifications.equalsIgnoreCase("")) {
            List<Coupon> notifis = gson.fromJson(savednotifications, new TypeToken<List<Coupon>>() {
            }.getType());
            if (notifis.size() > 0) {
                notificationButton.setVisibility(View.VISIBLE);

                Animation startAnimation = AnimationUtils.loadAnimation(this, R.anim.shakebtn);
                notificationButton.startAnimation(startAnimation);
            }
        }
        if (warehouse != null) {
            BaseApplication.getInstance().setConfig(warehouse);
            // The city name and id are restored only together with a stored warehouse, and
            // initViews then shows the saved name in cityText.
            BaseApplication.getInstance().setCityName(sender.getString("cityname",""));
            BaseApplication.getInstance().setCityId(sender.getString("cityid", ""));
        }





        // The result only sets permissionGranted, which onItemClick checks before opening a
        // category.
        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setRationaleTitle(getResources().getString(R.string.requirpermission))
                .setRationaleMessage(getResources().getString(R.string.acceptallperstr))
                .setGotoSettingButtonText(getResources().getString(R.string.settingstr))
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
                .check();

        // Must run after the config is restored, because it reads getConfig() for the city text,
        // and before startDelayedLoad, because the reply writes into the views it binds.
        initViews();


        if(BaseApplication.getInstance().getConfig() != null) {


            // Without a config, nothing loads here; onResume sends the user to WareHouseActivity,
            // and the load starts from its result.
            startDelayedLoad();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every extra is logged by key and value.
        Log.d("Application.APPTAG", "onNewIntent - starting");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.d("Application.APPTAG", "Extras received at onNewIntent:  Key: " + key + " Value: " + extras.get(key));
            }
            extras.getString("title");
            String body = extras.getString("body");
            if(body != null && body.length() > 0) {
                // getIntent() still returns the intent the activity started with, since setIntent
                // is not called, so "body" is removed from that intent and not from the new one.
                getIntent().removeExtra("body");
            }

        }
    }
    @Override
    public void onPause() {
        // Stops the shimmer only when a config exists, matching onResume, which starts it only in
        // that case.
        if(BaseApplication.getInstance().getConfig() != null) {

            shimmerLayout.stopShimmer();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        localeManager.onResume(this);
        super.onResume();
        SharedPreferences sender = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        // The warehouse is reread on every resume so changes persisted elsewhere take effect.
        // getMinOrder() must be a numeric string, because it is parsed as a double.
        AuthUser wareHouse = gson.fromJson(sender.getString("warehouse", null), AuthUser.class);
        if(wareHouse!=null) {
            BaseApplication.getInstance().setConfig(wareHouse);
            // For example, a minimum order of "150" becomes 150.0 for setAccuracy, and a
            // non-numeric value throws NumberFormatException here.
            BaseApplication.getInstance().setAccuracy(Double.parseDouble(wareHouse.getMinOrder()));

        }
        if(BaseApplication.getInstance().getConfig() != null) {





            // The shimmer animation restarts on every resume that has a config, even when the
            // placeholder is already hidden.
            shimmerLayout.startShimmer();
            // "0.00" always shows two decimals; for example, 12.5 becomes "12.50". The amount
            // comes from getCartTotal().
            DecimalFormat myformatter = new DecimalFormat("0.00");
            cartTotalText.setText(getResources().getString(R.string.totalrstr) + myformatter.format(BaseApplication.getInstance().getCartTotal()));
            // The orders button and badge show only while the cart holds items, and the badge text
            // is the count; for example, three items show "3".
            if(BaseApplication.getInstance().getCartCount()>0){
                ordersButton.setVisibility(View.VISIBLE);
                badgeCountText.setVisibility(View.VISIBLE);
                badgeCountText.setText(""+BaseApplication.getInstance().getCartCount());
            }else {
                ordersButton.setVisibility(View.GONE);
                badgeCountText.setVisibility(View.GONE);
                badgeCountText.setText(""+BaseApplication.getInstance().getCartCount());
            }

        }else {
            // With no config, the city picker opens with cityRequestCode, and its OK result in
            // onActivityResult sets the city and starts a load.
            Intent sa = new Intent(MainActivity.this, WareHouseActivity.class);
            startActivityForResult(sa, cityRequestCode);
        }
    }

    /**
     * This is a separate method which can be used to
     * initialize views on MainActivity
     */
    private void initViews() {
        selectCityLayout = (LinearLayout) findViewById(R.id.select_city);
        cityText = findViewById(R.id.citytxt);
        // The city name is shown only once a config exists; otherwise, it is filled in after the
        // picker returns.
        if(BaseApplication.getInstance().getConfig() != null) {
            BaseApplication.getInstance().getConfig();
            cityText.setText(BaseApplication.getInstance().getCityName());
        }
        languageButton = findViewById(R.id.seleanguage);
        registerButton = findViewById(R.id.registerbtn);
        cashbackPointsText = findViewById(R.id.cashbackpoints);
        cashbackPointsText.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showCashbackDialog();
                    }
                });
        notShimmerLayout = (RelativeLayout) this.findViewById(R.id.notshimmer);
        // Both containers start with the placeholder visible and the content gone, and hideShimmer
        // reverses this after a successful load.
        shimmerLayout = (ShimmerFrameLayout) this.findViewById(R.id.shimmer_view_container);
        notShimmerLayout.setVisibility(View.GONE);
        shimmerLayout.setVisibility(View.VISIBLE);
        LinearLayout cartLayout = (LinearLayout) findViewById(R.id.cart_layout);
        SharedPreferences sender = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        // With nothing stored, the default "" makes Gson return null, so user stays null for
        // someone who never signed in.
        String json = sender.getString("user", "");
        user = gson.fromJson(json, User.class);
        selectCityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(MainActivity.this, WareHouseActivity.class);

                startActivityForResult(intent, cityRequestCode);
            }
        });

        // The codes "en", "te" and "hi" pick their icons, and an empty code shows the English
        // icon. Any other code leaves the image from the layout.
        if (!currentLanguage.equalsIgnoreCase("")) {

            if (currentLanguage.equalsIgnoreCase("en")) {
                languageButton.setImageResource(R.drawable.englishlanguage);
            } else if (currentLanguage.equalsIgnoreCase("te")) {
                languageButton.setImageResource(R.drawable.telugulanguage);
            } else if (currentLanguage.equalsIgnoreCase("hi")) {
                languageButton.setImageResource(R.drawable.hindilanguage);
            }

        } else {
            languageButton.setImageResource(R.drawable.englishlanguage);
        }
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();


            }
        });
        // loggedIn is set here, before setupFabListeners, the picture loading and the first
        // request read it.
        loggedIn = sender.getBoolean("isuserlogin", false);
        signInButton = findViewById(R.id.signinbtn);
        if (loggedIn) {
            registerButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);

        } else {
            registerButton.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
        }
        // When signed in, the button toggles the FAB menu; when signed out, it opens the login
        // screen, just as registerButton does.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loggedIn) {
                    signInButton.setVisibility(View.VISIBLE);
                    if (fabMenuOpen) {
                        closeFabMenu();
                    } else {
                        openFabMenu();
                    }
                } else {

                    Intent intent = new Intent(MainActivity.this, NewLoginActivity.class);

                    startActivity(intent);

                }


            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, NewLoginActivity.class);

                startActivity(intent);

            }
        });

        fabFrame = findViewById(R.id.fabFrame);

// Setup FAB listeners
        if (loggedIn) {
            setupFabListeners();
            closeFabMenu();
        } else {
            fabMenuOpen = false;
            fabFrame.setVisibility(View.GONE);
        }
        ordersButton = findViewById(R.id.ordersdetails);
        badgeCountText = findViewById(R.id.badge_notification_2);
        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both cart entry points open CartActivity only when the count is above zero; an
                // empty cart shows an error dialog instead.
                if(BaseApplication.getInstance().getCartCount()>0) {
                    Intent intent = new Intent(MainActivity.this, CartActivity.class);
                    startActivity(intent);
                }else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.addsomeitemstr));
                    pDialog.show();
                }
            }
        });
        cartTotalText=findViewById(R.id.cart_total);

        placeOrderButton = (Button) findViewById(R.id.placeorder);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(BaseApplication.getInstance().getCartCount()>0) {
                    Intent intent = new Intent(MainActivity.this, CartActivity.class);
                    startActivity(intent);
                }else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                    pDialog.setContentText(getResources().getString(R.string.addsomeitemstr));
                    pDialog.show();

                }
            }
        });
        if(loggedIn) {
            // user must be non-null whenever loggedIn is true, because its image path is read
            // directly. An empty path keeps the default icon.
            if(user.getImage().equalsIgnoreCase("")) {
                signInButton.setImageResource(R.drawable.ic_user1);
            } else {
                RequestCreator requestCreator = Picasso.with(this).load(imageBaseUrl + user.getImage());
                requestCreator.placeholder(com.landatia.bcvegcart.R.drawable.ic_user1);
                // On load, the bitmap is wrapped in a circular RoundedBitmapDrawable and set on
                // the sign-in button. A failed load leaves the button as it was.
                requestCreator.into(userImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        circularBitmapDrawable.setCircular(true);


                        signInButton.setImageDrawable(circularBitmapDrawable);

                    }


                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            }
        }else {
            signInButton.setImageResource(R.drawable.ic_user1);
        }
        // The recycler is bound last, and showCategories sets its layout manager and adapter once
        // data arrives.
        categoryRecycler=(RecyclerView)findViewById(R.id.recyclerView);

    }

    /**
     * Wraps the languagepop layout in a SweetAlertDialog, preselects the stored language and calls
     * applyLanguage on confirm. Cancel only dismisses the dialog, so "culan" keeps its old value.
     */
    private void showLanguageDialog() {
        LayoutInflater inflater = null;
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater = LayoutInflater.from(this);
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        final LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final View b = inflater.inflate(R.layout.languagepop, null);
        RadioGroup radioGroup=(RadioGroup)b.findViewById(R.id.langradioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                radioGroup.getCheckedRadioButtonId();

                // find which radio button is selected
                int i = radioGroup.indexOfChild((RadioButton) radioGroup.findViewById(checkedId));
                if (i == 0) {
                    pendingLanguage = "en";

                } else if (i == 1) {
                    pendingLanguage = "te";

                } else {
                    pendingLanguage = "hi";

                }
                Log.d("lang", "lang");
            }
        });
        // An empty or "en" stored code preselects engrg, and "te" and "hi" pick their own buttons.
        // Any other code leaves nothing checked, so pendingLanguage stays unset until the user
        // taps a button.
        if (!currentLanguage.equalsIgnoreCase("")) {

            if (currentLanguage.equalsIgnoreCase("en")) {
                radioGroup.check(R.id.engrg);
            } else if (currentLanguage.equalsIgnoreCase("te")) {
                radioGroup.check(R.id.telrg);
            } else if (currentLanguage.equalsIgnoreCase("hi")) {
                radioGroup.check(R.id.hinrg);
            }
        } else {
            radioGroup.check(R.id.engrg);
        }

        layout.addView(b);
        pDialog.setCustomView(layout);

        pDialog.setConfirmText(getResources().getString(R.string.continuestr));


        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog iDialog) {
                iDialog.dismiss();
                applyLanguage();

            }
        });
        pDialog.setCancelButton(getResources().getString(R.string.cancelsstr),new SweetAlertDialog.OnSweetClickListener(){
            @Override
            public void onClick(SweetAlertDialog iDialog){
                iDialog.dismiss();
            }
        });
        pDialog.show();
    }

    // Closes the FAB menu with animation and restores the profile picture on the button
    private void closeFabMenu() {
        // Each layout slides up by minus its fab1 to fab5 dimension, the offsets that openFabMenu
        // clears by animating back to 0.
        orderLayout.animate().translationY(-getResources().getDimension(R.dimen.fab1));
        profileLayout.animate().translationY(-getResources().getDimension(R.dimen.fab2));
        contactLayout.animate().translationY(-getResources().getDimension(R.dimen.fab3));
        ratingLayout.animate().translationY(-getResources().getDimension(R.dimen.fab4));
        shareLayout.animate().translationY(-getResources().getDimension(R.dimen.fab5));
        if(loggedIn) {
            // Both an empty path and the text "null" count as no picture and keep the default
            // icon.
            if(user.getImage().equalsIgnoreCase("")||user.getImage().equalsIgnoreCase("null")) {
                signInButton.setImageResource(R.drawable.ic_user1);
            } else{
                // A new Target replaces userImageTarget each time the menu closes, so a new load
                // starts every time. A failure is only logged.
                Picasso.with(this).load(imageBaseUrl +  user.getImage()).placeholder(com.landatia.bcvegcart.R.drawable.ic_user1).into(userImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        circularBitmapDrawable.setCircular(true);


                        signInButton.setImageDrawable(circularBitmapDrawable);

                    }


                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                        Log.d("TAG", "no img");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            }
        }else {
            signInButton.setImageResource(R.drawable.ic_user1);
        }
        // The open flag and the frame are reset after the slide animations have started.
        fabMenuOpen = false;
        fabFrame.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(View v, int pos) {
        // The position indexes getCategories(), the app-wide list set in loadHomeData.
        ImageItem inf = BaseApplication.getInstance().getCategories().get(pos);
        // An ispayonline value of "0" stops here with a sorry dialog, before any permission or
        // cart check.
        if (inf.getPayOnline().equalsIgnoreCase("0")) {
            SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
            pDialog.setTitleText(getResources().getString(R.string.sorrystr));

            pDialog.setContentText(getResources().getString(R.string.weadditemslaterstr));


            pDialog.show();
        } else {
            if (permissionGranted) {

                // Name of the category whose items are already in the cart
                String seperateOrderSellerName = "";
                boolean cartIsSeperateOrder = false;
                // This finds the name of the category whose id equals getCartCategoryId(), which is
                // used in the message below, and whether it is a separate-order one. The name
                // stays "" when no category matches.
                for (ImageItem category : categories) {
                    if (BaseApplication.getInstance().getCartCategoryId().equalsIgnoreCase(category.getId())) {
                        seperateOrderSellerName = category.getName();
                        cartIsSeperateOrder = category.getSeparateOrder().equalsIgnoreCase("1");
                        break;

                    }
                }
                // A separate-order category is blocked when the cart already holds items and
                // getCartCategoryId() names a different category. An empty cart, or one from the same
                // category, opens it.
                if (inf.getSeparateOrder().equalsIgnoreCase("1")) {
                    // A separate-order category can't be mixed with items of another category in the cart
                    if (BaseApplication.getInstance().getCartCount() > 0 && !BaseApplication.getInstance().getCartCategoryId().equalsIgnoreCase(inf.getId())) {
                        // For example, with two items from category "4" in the cart, tapping
                        // separate-order category "9" lands here, and the message names category
                        // "4" found by the lookup above.
                        SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.sorrystr));

                        pDialog.setContentText(getResources().getString(R.string.seperateorderstr) + " " + seperateOrderSellerName + " " + getResources().getString(R.string.seperateorderstr1));


                        pDialog.show();
                    } else {
                        // Separate-order categories open ShopsRestaurantsActivity and ordinary
                        // ones open FlowerVegActivity, each with the category id and name as
                        // extras.
                        Intent i = new Intent(MainActivity.this, ShopsRestaurantsActivity.class);
                        i.putExtra("category", inf.getId());
                        i.putExtra("categoryname", inf.getName());
                        startActivity(i);
                    }
                } else {
                    // An ordinary category is blocked while the cart holds items of a
                    // separate-order category.
                    if (BaseApplication.getInstance().getCartCount() > 0 && cartIsSeperateOrder) {
                        // For example, a cart holding items of separate-order category "4" blocks
                        // a tap on ordinary category "2". An empty cart, or one whose category is
                        // ordinary or not found, lets the tap through.
                        SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.sorrystr));

                        pDialog.setContentText(getResources().getString(R.string.seperateorderstr) + " " + seperateOrderSellerName + " " + getResources().getString(R.string.seperateorderstr1));


                        pDialog.show();
                    } else {

                        Intent i = new Intent(MainActivity.this, FlowerVegActivity.class);
                        i.putExtra("category", inf.getId());
                        i.putExtra("categoryname", inf.getName());
                        startActivity(i);
                    }

                }
            } else {
                if (permissionListener != null) {
                    // The old listener is dropped and replaced before asking again, this time also
                    // for camera and phone-call access. The tap that started the request opens
                    // nothing, even if permission is then granted.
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

                // This request also sets a denied title and message, which the request in onCreate
                // does not.
                TedPermission.with(MainActivity.this)
                        .setPermissionListener(permissionListener)
                        .setRationaleTitle(getResources().getString(R.string.requirpermission))
                        .setRationaleMessage(getResources().getString(R.string.acceptallperstr))
                        .setDeniedTitle(getResources().getString(R.string.perdeniedstr))
                        .setDeniedMessage(getResources().getString(R.string.perdeniedphotostr))
                        .setGotoSettingButtonText(getResources().getString(R.string.settingstr))
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
                        .check();
            }
        }
    }
    private void showCategories(List<ImageItem> data) {

        // A new adapter is built on every load from the same categories list.
        categoryAdapter = new DescriptionAdapter(data, R.layout.category_row, this);




        // More than three categories use a two-column grid, so four give two rows of two. Three or
        // fewer use a single-column list.
        if(data.size()>3) {
            categoryRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        }
        categoryRecycler.setItemAnimator(new DefaultItemAnimator());
        categoryRecycler.setAdapter(categoryAdapter);
        // Taps on adapter rows come back to onItemClick.
        categoryAdapter.setListener(this);
        hideShimmer();
    }

    /**
     * Both locale callbacks are required by OnLocaleChangedListener and do nothing here.
     */
    @Override
    public void onAfterLocaleChanged() {

    }

    @Override
    public void onBeforeLocaleChanged() {

    }
}
