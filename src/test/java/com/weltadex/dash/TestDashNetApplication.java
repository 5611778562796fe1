package com.weltadex.dash;

import android.provider.Settings;

/**
 * Robolectric runs this in place of DashNetApplication (its "Test" prefix convention). It does the
 * device's part that Robolectric leaves out: a device has an ANDROID_ID, from which the codec id
 * is made.
 */
public class TestDashNetApplication extends DashNetApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        super.onCreate();
    }
}
