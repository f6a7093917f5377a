/*
 * Shows recent notifications that are stored as a JSON list of Coupon under the "allsavednoti"
 * preference. onCreate parses that list, keeps the entries that are under 24 hours old, and shows
 * them through CouponAdapter or shows the no-data layout. onBackPressed writes the kept list back,
 * or an empty string when nothing remains, so older entries are dropped from storage when the user
 * leaves. The toolbar up arrow takes the same path.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CouponAdapter;
import app.models.Coupon;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landatia.bcvegcart.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PushNotificationActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    RelativeLayout noDataLayout;
    CouponAdapter adapter;

    /**
     * Holds only the entries kept by the 24-hour filter in onCreate; onBackPressed saves exactly
     * this list.
     */
    private List<Coupon> notifications = new ArrayList<>();

    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context base) {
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
        return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        localeHelper.getResources(resources);
        return resources;
    }

    /**
     * Overwrites the stored list with the filtered one, so entries hidden for age are also removed
     * from preferences. An empty list is stored as an empty string, which onCreate treats as no
     * data.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (notifications.size() > 0) {
            Gson gson = new Gson();
            prefs.edit().putString("allsavednoti", gson.toJson(notifications)).apply();
            prefs.edit().commit();
        } else {
            prefs.edit().putString("allsavednoti", "").apply();
            prefs.edit().commit();
        }
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localeHelper.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.notificationstr));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        noDataLayout = (RelativeLayout) findViewById(R.id.nodata);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson g = new Gson();

        // Passed to the adapter; it defaults to an empty string when unset.
        String lang = prefs.getString("culan", "");

        Coupon placeholder = new Coupon();

        String jsonNoti = prefs.getString("allsavednoti", "");

        if (!jsonNoti.equalsIgnoreCase("")) {
            List<Coupon> savedNotifications = g.fromJson(jsonNoti, new TypeToken<List<Coupon>>(){}.getType());

            if (savedNotifications.size() > 0) {

                // keep only notifications from the last 24 hours
                for (Coupon pn: savedNotifications) {
                    Calendar cal = Calendar.getInstance();
                    // Timestamps are stored as seconds in a string and converted here to
                    // milliseconds.
                    cal.setTimeInMillis(Long.parseLong(pn.getTimestamp()) * 1000);

                    long timestamp = cal.getTimeInMillis();

                    long currentTime = Calendar.getInstance().getTimeInMillis();

                    // Counts whole hours elapsed, truncated: 23 h 59 min gives 23 and the entry is
                    // kept, while exactly 24 h gives 24 and it is dropped. A timestamp in the
                    // future gives a negative value and is kept.
                    long interval = (currentTime - timestamp) / (60 * 60 * 1000);

                    if (interval < 24) {
                        notifications.add(pn);
                    }
                }

                // The adapter receives the filtered list, not the stored one.
                adapter = new CouponAdapter(notifications, getApplicationContext(), lang);
                recyclerView.setAdapter(adapter);

                // All of them may be older than 24 hours; the no-data layout then shows.
                recyclerView.setVisibility(notifications.size() > 0 ? View.VISIBLE : View.GONE);
                noDataLayout.setVisibility(notifications.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        localeHelper.onResume(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
