// Stand-in for Localization 1.2.9 (com.akexorcist:localization, not served here): the application
// side; applies the stored language (or the default language) to the application's configuration.
package com.akexorcist.localizationactivity.core;

import android.content.Context;

public class LocalizationApplicationDelegate {

    public void onConfigurationChanged(Context application) {
        LanguageSetting.applyLanguage(application.getResources(), LanguageSetting.getLanguage(application));
    }
}
