/*
 * Runs the first-launch welcome slides, or skips straight to MainActivity once the "isFlaunch"
 * preference is true. Slides live in a ViewPager with dot indicators and skip and next buttons.
 * With no saved "culan" language there are four slides, and the first has language buttons that
 * save a code and switch locale through the delegate. With a saved language the picker slide is
 * left out. slideLayouts and language are set in onCreate and then read by the adapter, the dot
 * builder and the page listener, so onCreate must set them before any of those run.
 */
package com.landatia.bcvegcart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.models.User;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;

import com.google.gson.Gson;
import com.landatia.bcvegcart.R;

public class WelcomeActivity extends AppCompatActivity implements OnLocaleChangedListener {
    private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] slideLayouts;
    private Button skipButton, nextButton;
    /**
     * Both are read from preferences once, in onCreate.
     */
    boolean userLoggedIn, firstLaunchDone;
    /**
     * Read once in onCreate. setLanguage does not update it, so the adapter keeps seeing the value
     * from launch.
     */
    String language;
    private LocalizationActivityDelegate localeHelper = new LocalizationActivityDelegate(this);

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            Log.d("Debug", position + "");
        }

        @Override
        public void onPageSelected(int position) {
            // Dots are rebuilt on every page change. With four slides, position 3 is the last one:
            // next reads startstr and skip is hidden.
            updateDots(position);
            // changing the next button text
            if (position == slideLayouts.length - 1) {
                // last page
                nextButton.setText(getResources().getString(R.string.startstr));
                skipButton.setVisibility(View.GONE);
            } else {
                // still pages are left
                nextButton.setText(getResources().getString(R.string.nextstr));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // From Lollipop on, the window draws its own system bar background, which lets the
            // status bar be made transparent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void openMainActivity() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Once set, this flag sends every later launch of this activity straight to MainActivity.
        preferences.edit().putBoolean("isFlaunch", true).apply();
        preferences.edit().commit();

        // Every branch opens MainActivity and finishes. The logged-in branch also parses the
        // stored "user" JSON and reads its type, but both outcomes of that check start the same
        // activity.
        if (userLoggedIn) {
            final SharedPreferences preferences3 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String jsondata = preferences3.getString("user", "");
            Gson gson = new Gson();
            User user = gson.fromJson(jsondata, User.class);
            if (user.getType().equalsIgnoreCase("0")) {
                Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            } else {
                Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }

        } else {
            Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }


    }

    @Override
    protected void attachBaseContext(Context context) {
        // Same locale setup as the other activities. On API 17 and later the override is applied
        // before the context is attached, and older versions get a wrapped context instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeHelper.updateConfigurationLocale(context));
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(localeHelper.attachBaseContext(context));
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localeHelper.addOnLocaleChangedListener(this);
        localeHelper.onCreate();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        userLoggedIn = preferences.getBoolean("isuserlogin", false);
        firstLaunchDone = preferences.getBoolean("isFlaunch", false);
        // finish() only marks the activity for closing and does not return, so the rest of
        // onCreate still runs after this.
        if (firstLaunchDone) {
            openMainActivity();
            finish();
        }
        // Let the layout extend behind the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Stable, fullscreen layout flags let the slides draw under the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }


        setContentView(R.layout.activity_welcome);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);

        language = preferences.getString("culan", "");

        // An empty "culan" means no language has been chosen yet, so four slides are used with the
        // picker first. Otherwise three are used. This sets both the page count and the number of
        // dots.
        if (language.equalsIgnoreCase("")) {
            slideLayouts = new int[]{
                    R.layout.welcome_slide1,
                    R.layout.welcome_slide2,
                    R.layout.welcome_slide3,
                    R.layout.welcome_slide4
            };
        } else {
            slideLayouts = new int[]{
                    R.layout.welcome_slide2,
                    R.layout.welcome_slide3,
                    R.layout.welcome_slide4
            };
        }

        // Build the page indicator dots
        updateDots(0);

        // Make notification bar transparent
        setTransparentStatusBar();

        // Created only after slideLayouts is set, since getCount and instantiateItem read it.
        pagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Skip leaves from any page, without needing to reach the last slide.
        skipButton.setOnClickListener(v -> openMainActivity());

        nextButton.setOnClickListener(v -> {
            // With four slides and the pager on page 3, next is 4. That is not below 4, so the
            // last press opens MainActivity instead of paging.
            int next = offsetCurrentItem(+1);
            if (next < slideLayouts.length) {
                viewPager.setCurrentItem(next);
            } else {
                openMainActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        localeHelper.onResume(this);
    }


    /**
     * Both locale callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onAfterLocaleChanged() {

    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    /**
     * Inflates slideLayouts[position] into each page. Language buttons are wired only on page 0,
     * and only when no language was saved at launch.
     */
    public class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        Button englishButton, teluguButton, hindiButton;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(slideLayouts[position], container, false);
            // This branch needs language to be empty, the same condition that put welcome_slide1
            // at position 0. The three buttons are therefore found in the view inflated just
            // above.
            if (position == 0 && language.equalsIgnoreCase("")) {
                View v1 = inflater.inflate(R.layout.welcome_slide1, null);
                englishButton = view.findViewById(R.id.eng);
                teluguButton = view.findViewById(R.id.tel);
                hindiButton = view.findViewById(R.id.hin);

                // Because language is empty inside this block, the chain falls through to the
                // final branch: English is shown as selected and "en" is saved as culan.
                if (language.equalsIgnoreCase("en")) {
                    englishButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                    englishButton.setTextColor(getResources().getColor(R.color.white));
                } else if (language.equalsIgnoreCase("te")) {
                    teluguButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                    teluguButton.setTextColor(getResources().getColor(R.color.white));
                } else if (language.equalsIgnoreCase("hi")) {

                    hindiButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                    hindiButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    englishButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                    englishButton.setTextColor(getResources().getColor(R.color.white));

                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    preferences.edit().putString("culan", "en").apply();
                    preferences.edit().commit();

                }

                // Each button marks itself selected and the other two unselected, then saves its
                // code through setLanguage.
                englishButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        englishButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                        englishButton.setTextColor(getResources().getColor(R.color.white));
                        teluguButton.setBackgroundResource(R.drawable.loginbutton_selector);
                        teluguButton.setTextColor(getResources().getColor(R.color.colorAccent));
                        hindiButton.setBackgroundResource(R.drawable.loginbutton_selector);
                        hindiButton.setTextColor(getResources().getColor(R.color.colorAccent));

                        setLanguage("English", "en");

                    }
                });

                teluguButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        teluguButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                        teluguButton.setTextColor(getResources().getColor(R.color.white));
                        englishButton.setBackgroundResource(R.drawable.loginbutton_selector);
                        englishButton.setTextColor(getResources().getColor(R.color.colorAccent));
                        hindiButton.setBackgroundResource(R.drawable.loginbutton_selector);
                        hindiButton.setTextColor(getResources().getColor(R.color.colorAccent));
                        setLanguage("తెలుగు", "te");
                    }
                });

                hindiButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hindiButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                        hindiButton.setTextColor(getResources().getColor(R.color.white));
                        englishButton.setBackgroundResource(R.drawable.loginbutton_selector);
                        englishButton.setTextColor(getResources().getColor(R.color.colorAccent));
                        teluguButton.setBackgroundResource(R.drawable.loginbutton_selector);
                        teluguButton.setTextColor(getResources().getColor(R.color.colorAccent));
                        setLanguage("हिंदी", "hi");
                    }
                });
            }
            // The page view itself serves as the key object, which is why isViewFromObject
            // compares by identity.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // This is 4 or 3, depending on whether a language was saved at launch.
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the view that instantiateItem added, since the view is its own key.
            container.removeView(view);
        }


    }

    /**
     * Rebuilds every dot on each call. Both color arrays are indexed by currentPage, so each needs
     * at least slideLayouts.length entries, for example 4. All inactive dots on a page share that
     * page's inactive color.
     */
    private void updateDots(int currentPage) {
        dots = new TextView[slideLayouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // The guard matters only for an empty slide list. Otherwise currentPage picks the dot to
        // highlight.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private int offsetCurrentItem(int offset) {
        // Not clamped, so callers compare the result with slideLayouts.length themselves, as the
        // next button does.
        return viewPager.getCurrentItem() + offset;
    }

    /**
     * Saves the code under "culan", the key WareHouseActivity sends as "lang", and then asks the
     * delegate to switch to that locale.
     */
    private void setLanguage(final String languageName, final String languageCode) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String prevlan = preferences.getString("culan", "");
        preferences.edit().putString("culan", languageCode).apply();
        preferences.edit().commit();
        localeHelper.setLanguage(this, languageCode);
        prevlan.equalsIgnoreCase(languageCode);
    }

}
