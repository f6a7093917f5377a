// Stand-in for Localization 1.2.9 (com.akexorcist:localization, not served here): keeps the chosen
// language in SharedPreferences and applies a language to a Resources' configuration.
package com.akexorcist.localizationactivity.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.akexorcist.localizationactivity.ui.LocalizationApplication;

import java.util.Locale;

public class LanguageSetting {
    private static final String PREFERENCE_NAME = "localization_activity";
    private static final String KEY_LANGUAGE = "language";

    /** The stored language, or the application's default language when none has been chosen. */
    public static Locale getLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String language = preferences.getString(KEY_LANGUAGE, null);
        if (language != null) {
            return Locale.forLanguageTag(language);
        }
        Context application = context instanceof LocalizationApplication ? context : context.getApplicationContext();
        return ((LocalizationApplication) application).getDefaultLanguage();
    }

    public static void setLanguage(Context context, Locale locale) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, locale.toLanguageTag())
                .apply();
    }

    /** Puts the locale into the resources' configuration unless it is there already. */
    public static void applyLanguage(Resources resources, Locale locale) {
        Configuration current = resources.getConfiguration();
        if (!locale.equals(current.locale)) {
            Configuration config = new Configuration(current);
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
