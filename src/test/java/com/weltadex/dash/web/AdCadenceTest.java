/*
 * Checks when the main activity opens the ad screen: once for a requested interstitial, and not
 * again for a request that follows quickly. It also checks when a manual ad becomes a rewarded one
 * and how a recorded reward changes the mode. Each test starts the app through
 * AdManagerTest.startApp with an optional JSON configuration, then reads the activities started
 * from the main one.
 */
package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdManager;
import com.weltadex.common.ads.AdManagerTest;
import com.weltadex.common.ads.RewardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCadenceTest {
    /**
     * Idles the main looper so any posted start runs, then takes the next started intent, which is
     * null when nothing was started.
     */
    private static Intent started(MultiBrowserActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void adScreenOpensOnceWithinThreeSeconds() throws Exception {
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        MultiBrowserActivity.showAd(AdManager.AdType.INTERSTITIAL);
        Intent ad = started(main);
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        // The ad type goes to the ad screen as its enum ordinal in the "adType" extra.
        assertEquals(AdManager.AdType.INTERSTITIAL.ordinal(), ad.getIntExtra("adType", -1));
        assertFalse(MultiBrowserActivity.isManualAdRequested());

        // A second request within three seconds starts no ad screen, but it is still recorded as a
        // manual request.
        MultiBrowserActivity.displayManualAd();
        assertNull(started(main));
        assertTrue(MultiBrowserActivity.isManualAdRequested());

        // Without sponsorship the cadence shows no ad and goes straight on.
        boolean[] went = {false};
        MultiBrowserActivity.showAdOrLoadIfrequired(true, () -> went[0] = true);
        assertTrue(went[0]);
        assertNull(started(main));
    }

    @Test
    public void manualAdIsRewardedWhenEnabledAndRewardsSuppressAds() throws Exception {
        // This configuration turns on rewarded ads with no reward limit, which makes a manual ad
        // rewarded.
        MultiBrowserActivity main = AdManagerTest.startApp("{\"reward_limit_type\":\"reward_no_limit\",\"enable_rewarded_ads\":1}");
        assertFalse(MultiBrowserActivity.isInRewardedMode());
        MultiBrowserActivity.displayManualAd();
        assertEquals(AdManager.AdType.REWARDED.ordinal(), started(main).getIntExtra("adType", -1));
        // Recording a reward puts the browser into rewarded mode.
        RewardManager.getInstance(main).recordReward();
        assertTrue(MultiBrowserActivity.isInRewardedMode());
    }
}
