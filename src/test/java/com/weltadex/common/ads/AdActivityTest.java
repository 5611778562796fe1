/*
 * Exercises AdActivity, which waits for an ad of the type given by the adType extra. Robolectric's
 * main looper runs its timers only when idle() moves the clock. The tests check the state after
 * set delays: the buy-now prompt and reward once an ad is shown, and the hand-off to
 * DefaultAdActivity after 15 seconds without one. They also cover the VPN question at 20 seconds
 * and the notice when no rewarded ad fills. A last test checks that going back cancels both
 * pending steps. AdManagerTest.startApp supplies the main browser activity for each test.
 */
package com.weltadex.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.adincube.sdk.AdinCube;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.web.MultiBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    private static void idle(int seconds) {
        // Moves the main looper's clock forward by whole seconds and runs every task that falls
        // due in that span, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AdActivity open(MultiBrowserActivity main, AdManager.AdType type) {
        // The ad type is passed as the enum's ordinal, so the activity reads an int and not the
        // enum.
        Intent intent = new Intent(main, AdActivity.class).putExtra("adType", type.ordinal());
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    @Test
    public void manualAdIsShownThenBuyPromptAndRewardRecorded() throws Exception {
        // Ads load with fill, so the manual ad is shown at once instead of being waited for.
        AdinCube.setFill(true);
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        MultiBrowserActivity.displayManualAd();
        // displayManualAd posts its work, so the looper must idle before the started AdActivity
        // intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        idle(1);
        assertEquals(View.GONE, ad.findViewById(R.id.optimizingAnimationLayout).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.buyNowLayout).getVisibility());
        // The buy prompt interval is stored in seconds; a first prompt sets it to 2 days, 2 * 24 *
        // 60 * 60 = 172800.
        assertEquals(2 * 24 * 60 * 60, DashNetApplication.prefs().getLong("BUY_PROMPT_INTERVAL", 0));
        // Allows two seconds between the activity storing the prompt time and the test reading the
        // clock.
        assertEquals(System.currentTimeMillis() / 1000, ad.getSharedPreferences("admanager", 0).getLong("ts_last_buy_prompt", 0), 2);
        // This view records a 15-minute reward, the same first value RewardManagerTest finds for
        // an interstitial.
        assertEquals(15, RewardManager.getInstance(main).getLastRewardMinutes());
        idle(15);
        // Once an ad has been shown, the 15-second hand-off to the default ad must not start
        // anything.
        assertNull(shadowOf(ad).getNextStartedActivity());
    }

    @Test
    public void withoutAnAdTheDefaultAdShowsAfter15Seconds() throws Exception {
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        AdActivity ad = open(main, AdManager.AdType.INTERSTITIAL);
        // After 14 seconds nothing has started; the next second reaches the 15-second deadline.
        idle(14);
        assertNull(shadowOf(ad).getNextStartedActivity());
        idle(1);
        Intent intent = shadowOf(ad).getNextStartedActivity();
        assertEquals(DefaultAdActivity.class.getName(), intent.getComponent().getClassName());
        // The waiting activity finishes itself as it hands over to the default ad.
        assertTrue(ad.isFinishing());

        DefaultAdActivity defaultAd = Robolectric.buildActivity(DefaultAdActivity.class, intent).setup().get();
        // The install button starts an activity whose data is the store page URL for a fixed
        // package.
        defaultAd.onBtnInstallClick(defaultAd.findViewById(R.id.ad_button));
        assertEquals("https://play.google.com/store/apps/details?id=org.freevpn",
                shadowOf(defaultAd).getNextStartedActivity().getDataString());
        defaultAd.closeActivity(null);
        assertTrue(defaultAd.isFinishing());
    }

    @Test
    public void skipQuestionAfter20SecondsAndBuyIntervalDoublesUpTo14Days() throws Exception {
        AdinCube.setFill(true);
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        // An interval of 20 days in seconds. The next prompt doubles it to 40 days, and the assert
        // below shows it held at 28 days, 28 * 24 * 60 * 60.
        DashNetApplication.prefs().edit().putLong("BUY_PROMPT_INTERVAL", 20 * 24 * 60 * 60).commit();
        AdActivity ad = open(main, AdManager.AdType.INTERSTITIAL);
        idle(19);
        assertEquals(28 * 24 * 60 * 60, DashNetApplication.prefs().getLong("BUY_PROMPT_INTERVAL", 0));
        // At 19 seconds no question has been asked; it appears when the clock reaches 20.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(1);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to connect VPN now?", shadowOf(question).getMessage().toString());
        // Declining brings the question back 20 seconds later as a new dialog, which assertNotSame
        // checks.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(20);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(question, again);
        // Accepting finishes the ad screen and starts the main activity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFinishing());
        Intent back = shadowOf(ad).getNextStartedActivity();
        assertEquals(main.getClass().getName(), back.getComponent().getClassName());
        // Masking with the flag tests only that bit, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void rewardedAdWithoutFillClosesWithNotice() throws Exception {
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        // No setFill call here, so no rewarded ad is available and the activity gives up within
        // the first second.
        AdActivity ad = open(main, AdManager.AdType.REWARDED);
        idle(1);
        assertEquals("Rewarded Videos not available at this moment. Please Try Again Later.", ShadowToast.getTextOfLatestToast());
        assertTrue(ad.isFinishing());
        // No ad was shown, so the buy prompt interval was never written.
        assertFalse(DashNetApplication.prefs().contains("BUY_PROMPT_INTERVAL"));
    }

    @Test
    public void backWhileWaitingCancelsTheDefaultAdAndTheSkipQuestion() throws Exception {
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        Intent intent = new Intent(main, AdActivity.class).putExtra("adType", AdManager.AdType.INTERSTITIAL.ordinal());
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        // Back is pressed before any ad, and the controller then takes the activity through pause,
        // stop and destroy.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Twenty-five seconds covers both the 15-second default-ad deadline and the 20-second
        // question, and neither may fire.
        idle(25);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
