// Stand-in for Localization 1.2.9 (com.akexorcist:localization, not served here): the listener that
// LocalizationActivityDelegate tells before and after it applies a new language to its activity.
package com.akexorcist.localizationactivity.core;

public interface OnLocaleChangedListener {
    void onBeforeLocaleChanged();

    void onAfterLocaleChanged();
}
