/*
 * Keeps app-wide mutable state in one Application object: cart contents, totals, discounts,
 * cashback points, city, config and a single Volley request queue. Screens reach it through
 * getInstance, which returns the object stored in onCreate. onCreate also starts an
 * install-referrer lookup that saves the utm_campaign value as "refcode" in default shared
 * preferences. restoreConfig refills config and city from preferences when the process has been
 * recreated. getRequestQueue creates the queue on first use, and addToRequestQueue tags each
 * request before adding it.
 */
package com.landatia.bcvegcart.utils;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.models.OrderItem;
import app.models.ImageItem;
import app.models.DeliverySlot;
import app.models.CashbackPoint;
import app.models.AuthUser;

import com.akexorcist.localizationactivity.ui.LocalizationApplication;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide state shared across screens: cart, discounts, cashback points, city, config and
 * one Volley request queue.
 */
public class BaseApplication extends LocalizationApplication {
   /**
    * Stays null until onCreate runs, so getInstance returns null before the application has been
    * created.
    */
   private static BaseApplication instance;
    public AuthUser config;
    /**
     * The list getters return these live lists, so a caller's changes alter the shared state
     * directly.
     */
    public List<OrderItem> cartItems = new ArrayList<>();
    public List<ImageItem> categories = new ArrayList<>();
    public List<DeliverySlot> banners = new ArrayList<>();
    public String cityName;
    public String cityId;
    public double cartTotal = 0.0;

    public void setEnabled(boolean enabled) {
    }

    public double getDiscount() {
        return discount;
    }

    public double discount = 0.0;
    public int cartCount = 0;
    /**
     * Stored as a string, with "0" as its starting value.
     */
    public String cartCategoryId = "0";
    public List<CashbackPoint> cashbackPoints = new ArrayList<>();
    public List<CashbackPoint> globalCashbackPoints = new ArrayList<>();
    public int cashbackDiscount = 0;

    /**
     * Created on the first getRequestQueue call and then reused for the life of the process.
     */
    private RequestQueue requestQueue;
    public String appVersion;

    public BaseApplication() {
        new com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate();
    }

    public void setAccuracy(double accuracy) {
    }



    /**
     * Opens a connection to the install referrer service and reads the referrer string
     * asynchronously. Every handled response code, and a disconnect, ends the connection, and
     * nothing is retried.
     */
    private void initReferralTracking(){
        InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // When the service is unavailable or unsupported, the connection is closed
                    // without reading anything, so no "refcode" is saved.
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        mReferrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        mReferrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response;
                            response = mReferrerClient.getInstallReferrer();
                            String rawReferrerString = response.getInstallReferrer();

                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long installBeginTimestampSeconds = response
                                    .getInstallBeginTimestampSeconds();
                            boolean googlePlayInstant = response
                                    .getGooglePlayInstantParam();

                            String utmSource = "";
                            String utmCampaign = "";
                            String utmContent = "";
                            if (!TextUtils.isEmpty(rawReferrerString)) {
                                // Splits the query-style referrer on "&" and takes everything
                                // after the first "=" of each parameter whose text contains a key.
                                // For "utm_source=store&utm_campaign=spring", utmCampaign becomes
                                // "spring". If a key appears more than once, the last match wins.
                                // A parameter with no "=" gives indexOf of -1, so the whole
                                // parameter is kept.
                                String[] params = rawReferrerString.split("&");
                                for (String param : params) {
                                    if (param.contains("utm_source")) {
                                        utmSource = param.substring(param.indexOf("=") + 1);
                                    }
                                    if (param.contains("utm_campaign")) {
                                        utmCampaign = param.substring(param.indexOf("=") + 1);
                                    }
                                    if (param.contains("utm_content")) {
                                        utmContent = param.substring(param.indexOf("=") + 1);
                                    }
                                }
                                // Only a non-empty campaign value is written to "refcode", so an
                                // earlier saved code is not cleared.
                                if(!utmCampaign.equalsIgnoreCase("")){
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    prefs.edit().putString("refcode",utmCampaign).apply();
                                    prefs.edit().commit();
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        mReferrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                mReferrerClient.endConnection();
            }
        });
    }

    /**
     * Returns the instance assigned in onCreate.
     */
    public static synchronized BaseApplication getInstance() {
        return instance;
    }



    public void setCashbackDiscount(int cashbackDiscount) {
        this.cashbackDiscount = cashbackDiscount;
    }

    public void setGlobalCashbackPoints(List<CashbackPoint> globalCashbackPoints) {
        this.globalCashbackPoints = globalCashbackPoints;
    }

    public void setCashbackPoints(List<CashbackPoint> cashbackPoints) {
        this.cashbackPoints = cashbackPoints;
    }

    public int getCashbackDiscount() {
        return cashbackDiscount;
    }

    public List<ImageItem> getCategories() {
        return categories;
    }

    public String getCityName() { return cityName; }

    public String getCityId() { return cityId; }

    public List<CashbackPoint> getGlobalCashbackPoints() {
        return globalCashbackPoints;
    }

    /**
     * Built with the application context, so the queue is not tied to any single screen. The first
     * call creates it and later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public List<DeliverySlot> getBanners() {
        return banners;
    }

    public List<CashbackPoint> getCashbackPoints() {
        return cashbackPoints;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCartCategoryId() {
        return cartCategoryId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before referral tracking starts, so getInstance is already non-null when the
        // referrer callback runs.
        instance =this;
        appVersion = "2.45";
        initReferralTracking();
    }

    public AuthUser getConfig() {
        return config;
    }

    public void setCityName(String cityName) { this.cityName = cityName; }

    public void setDiscount(double discount){
        this.discount = discount;
    }
    public void setCartCategoryId(String cartCategoryId) {
        this.cartCategoryId = cartCategoryId;
    }

    public List<OrderItem> getCartItems() {
        return cartItems;
    }
    public void setConfig(AuthUser config) {
        this.config = config;
    }

    /**
     * A screen reopened in a new process finds no config: it is restored, with the city's name and
     * id, from what WareHouseActivity stored, as MainActivity does.
     */
    public void restoreConfig(SharedPreferences prefs) {
        // Only fills in values when config is missing, so a config already in memory is never
        // overwritten. If "warehouse" is absent, Gson returns null for the empty string and config
        // stays null, so a later call tries again. The city name and id default to "".
        if (config == null) {
            config = new Gson().fromJson(prefs.getString("warehouse", ""), AuthUser.class);
            cityName = prefs.getString("cityname", "");
            cityId = prefs.getString("cityid", "");
        }
    }

    public void setCityId(String cityId) { this.cityId = cityId; }

    public double getCartTotal() {
        return cartTotal;
    }
    public void setCartCount(int cartCount) {
        this.cartCount = cartCount;
    }
    public int getCartCount() {
        return cartCount;
    }
    /**
     * Replaces the list reference, so code still holding the old list no longer sees the shared
     * cart.
     */
    public void setCartItems(List<OrderItem> cartItems) {
        this.cartItems = cartItems;
    }
    public void setCategories(List<ImageItem> categories) {
        this.categories = categories;

    }
    public void setCartTotal(double cartTotal) {
        this.cartTotal = cartTotal;
    }

    /**
     * Every request gets the same tag, so Volley's cancelAll with that tag can cancel them
     * together.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag("ConsultInstaQuizzApp");
        getRequestQueue().add(req);
    }
    /**
     * Language selection
     */
    @Override
    public Locale getDefaultLanguage() {

         // English is the default locale for the localization library until the user picks another
         // language.
         return Locale.ENGLISH;
    }
}
