package com.weltadex.dash;

import android.provider.Settings;

import com.weltadex.common.AppConfig;
import com.weltadex.common.GAManager;
import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdManager;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.stats.LocalStatsService;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.dash.web.URLHistory;

import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs this in place of DashNetApplication (its "Test" prefix convention), once for
 * each test. It does the device's part that Robolectric leaves out: a device has an ANDROID_ID,
 * from which the codec id is made; and, since all tests share one JVM, it gives the app's static
 * fields back the values a new process starts with.
 */
public class TestDashNetApplication extends DashNetApplication {
    @Override
    public void onCreate() {
        // Statics are reset before super.onCreate(), so whatever onCreate sets up in them is kept
        // and not wiped.
        newProcess();
        // This must be set before super.onCreate(). ProxyServiceTest expects the codec id built
        // from this exact value.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        super.onCreate();
    }

    /**
     * Each name must match a static field, or ReflectionHelpers throws. URLHistory's lists are
     * emptied in place, not set to null.
     */
    private static void newProcess() {
        set(LocalStatsService.class, null, "instance");
        set(FeatureLicenseManager.class, null, "instance");
        set(URLHistory.class, null, "instance");
        ((List<?>) ReflectionHelpers.getStaticField(URLHistory.class, "urlList")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(URLHistory.class, "urlResults")).clear();
        set(GAManager.class, null, "mTracker");
        set(AppConfig.class, null, "appUUID", "appVersion", "config", "sharedPref");
        set(AdManager.class, null, "staticInstanceAdManager", "appMainActivity", "adHelper", "sharedPreferences");
        set(AdManager.class, AdManager.AdType.REWARDED, "lastAdType");
        set(RewardManager.class, null, "instance", "sharedPreferences", "appContext");
        set(AdActivity.class, false, "isAdShown", "isPurchasePrompt");
        set(AdActivity.class, null, "beforeFinish", "thisActivity", "optionToSkipAdDlg");
        set(MultiBrowserActivity.class, false, "isManualAd");
        set(MultiBrowserActivity.class, 0L, "utcLastAdShow");
    }

    /**
     * Every named field gets the same value, so the value's type must suit each of them.
     */
    private static void set(Class<?> cls, Object value, String... names) {
        for (String name : names) {
            ReflectionHelpers.setStaticField(cls, name, value);
        }
    }
}
