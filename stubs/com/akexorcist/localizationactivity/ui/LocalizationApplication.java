// Stand-in for Localization 1.2.9 (com.akexorcist:localization, not served here): an Application that
// applies the stored language to its own configuration; subclasses name the default language.
package com.akexorcist.localizationactivity.ui;

import android.app.Application;
import android.content.res.Configuration;

import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate;

import java.util.Locale;

public abstract class LocalizationApplication extends Application {
    private final LocalizationApplicationDelegate localizationDelegate = new LocalizationApplicationDelegate();

    public abstract Locale getDefaultLanguage();

    @Override
    public void onCreate() {
        super.onCreate();
        localizationDelegate.onConfigurationChanged(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localizationDelegate.onConfigurationChanged(this);
    }
}
