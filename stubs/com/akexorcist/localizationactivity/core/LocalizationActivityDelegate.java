// Stand-in for Localization 1.2.9 (com.akexorcist:localization, not served here): the activity side.
// It applies the stored language to its activity's configuration, stores a newly chosen language,
// recreates the activity when the language differs from the one it was created with, and tells
// its OnLocaleChangedListeners before and after.
package com.akexorcist.localizationactivity.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationActivityDelegate {
    private final Activity activity;
    private final List<OnLocaleChangedListener> localeChangedListeners = new ArrayList<>();
    // The language this activity was created with.
    private Locale currentLanguage;

    public LocalizationActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    public void addOnLocaleChangedListener(OnLocaleChangedListener onLocaleChangedListener) {
        localeChangedListeners.add(onLocaleChangedListener);
    }

    public void onCreate() {
        currentLanguage = LanguageSetting.getLanguage(activity);
    }

    /** The override configuration for applyOverrideConfiguration(..): only the locale is set. */
    public Configuration updateConfigurationLocale(Context context) {
        currentLanguage = LanguageSetting.getLanguage(context);
        Configuration config = new Configuration();
        config.setLocale(currentLanguage);
        return config;
    }

    /** The base context wrapped with a configuration that carries the stored language. */
    public Context attachBaseContext(Context context) {
        currentLanguage = LanguageSetting.getLanguage(context);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(currentLanguage);
        return context.createConfigurationContext(config);
    }

    public Context getApplicationContext(Context applicationContext) {
        LanguageSetting.applyLanguage(applicationContext.getResources(), LanguageSetting.getLanguage(applicationContext));
        return applicationContext;
    }

    public Resources getResources(Resources resources) {
        if (currentLanguage != null) {
            LanguageSetting.applyLanguage(resources, currentLanguage);
        }
        return resources;
    }

    /** Recreates the activity when the language was changed while it was away. */
    public void onResume(Context context) {
        Locale language = LanguageSetting.getLanguage(context);
        if (currentLanguage != null && !language.equals(currentLanguage)) {
            currentLanguage = language;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    applyNewLanguage();
                }
            });
        }
    }

    public void setLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        if (locale.equals(LanguageSetting.getLanguage(context))) {
            return;
        }
        LanguageSetting.setLanguage(context, locale);
        LanguageSetting.applyLanguage(context.getApplicationContext().getResources(), locale);
        currentLanguage = locale;
        applyNewLanguage();
    }

    private void applyNewLanguage() {
        for (OnLocaleChangedListener listener : localeChangedListeners) {
            listener.onBeforeLocaleChanged();
        }
        activity.recreate();
        for (OnLocaleChangedListener listener : localeChangedListeners) {
            listener.onAfterLocaleChanged();
        }
    }
}
