// Stand-in for EasyLocationPicker v.1.1.1 (com.loginext.easylocationpicker, not served here): told
// which place was picked, or why none was.
package com.loginext.easylocationpicker;

public interface EasyLocationCallbacks {
    void onSuccess(SelectedLocation selectedLocation);

    void onFailed(String error);
}
