/*
 * Checks how RewardManager sets the minutes granted per ad view from the app config. The config
 * supplies a cycle walked one value per view, a first-view value, a single-view maximum and a
 * session or custom maximum that restarts the cycle. Commercial breaks and the until-midnight
 * limit type are covered too. record is the driver: it records views one at a time and keeps the
 * minutes each got, so every array compared lists the rewards in order. Each test gets its config
 * from AdManagerTest.startApp, served by ControllerStandIn or given as cached JSON.
 */
package com.weltadex.common.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adincube.sdk.AdinCube;
import com.weltadex.dash.web.MultiBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RewardManagerTest {
    private static int[] record(RewardManager rewards, int views) {
        // One slot per view; slot i holds getLastRewardMinutes read right after the i-th
        // recordReward.
        int[] last = new int[views];
        for (int i = 0; i < views; i++) {
            rewards.recordReward();
            last[i] = rewards.getLastRewardMinutes();
        }
        return last;
    }

    @Test
    public void rewardedViewsFollowTheCycle() throws Exception {
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        RewardManager rewards = RewardManager.getInstance(main);
        assertEquals(10, rewards.getNextRewardMinutes());
        assertEquals(15, record(rewards, 1)[0]);
        // Views give 15, then 30, then 60, and the next value returns to 15, so under
        // ControllerStandIn's config the cycle is 15, 30, 60.
        assertEquals(30, rewards.getNextRewardMinutes());
        assertEquals(30, record(rewards, 1)[0]);
        assertEquals(60, record(rewards, 1)[0]);
        assertEquals(15, rewards.getNextRewardMinutes());
        // 15 + 30 + 60 = 105 minutes granted; the delta of 1 tolerates a minute of drift.
        assertEquals(105, rewards.getRewardedMinutesRemaining(), 1);
        Map<String, Integer> info = rewards.getRewardInfo();
        assertEquals(3, (int) info.get("reward_lifetime_count"));
        assertEquals(105, (int) info.get("reward_session_minutes"));
    }

    @Test
    public void interstitialsGiveTheFirstValueAndTheSessionMaxCaps() throws Exception {
        AdinCube.setFill(true);
        MultiBrowserActivity main = AdManagerTest.startApp(null);
        RewardManager rewards = RewardManager.getInstance(main);
        AdManager ads = AdManager.getInstance();
        // After an interstitial, each of the three recorded views gets 15, the first value, and
        // the cycle does not advance.
        ads.showInterstitialAd(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[15, 15, 15]", Arrays.toString(record(rewards, 3)));

        ads.showRewardedAd(false);
        shadowOf(Looper.getMainLooper()).idle();
        // max_session_reward_minutes is 240: 45+15+30+60+15+30 = 195, then only 45 more, then none.
        assertEquals("[15, 30, 60, 15, 30, 45, 0]", Arrays.toString(record(rewards, 7)));
        // Once the session maximum is reached, the minutes remaining equal it, 240.
        assertEquals(240, rewards.getRewardedMinutesRemaining(), 1);
    }

    @Test
    public void customLimitRestartsTheCycleAndSingleMaxFallsBack() throws Exception {
        // Cycle 20, 90, 40; single max 60; custom max 100; first-view value 5; commercial break
        // 30.
        MultiBrowserActivity main = AdManagerTest.startApp("{\"reward_limit_type\":\"reward_custom_minutes\",\"custom_max_reward_minutes\":100,"
                + "\"reward_minutes_cycle\":[20,90,40],\"max_single_reward_minutes\":60,\"first_view_reward_minutes\":5,\"commercial_break_reward_minutes\":30}");
        RewardManager rewards = RewardManager.getInstance(main);
        // 90 is above the single max, so the first value is given instead.
        assertEquals("[20, 20, 40, 20]", Arrays.toString(record(rewards, 4)));
        assertEquals(5, rewards.getNextRewardMinutes());
        // 20 + 20 + 40 + 20 = 100 minutes, exactly the custom max.
        assertEquals(100, rewards.getRewardedMinutesRemaining(), 1);
        // Over the custom max: a new cycle starts with its first value.
        assertEquals(20, record(rewards, 1)[0]);
        // The new cycle starts its total at 20, and the session count goes to 1.
        assertEquals(20, rewards.getRewardedMinutesRemaining(), 1);
        assertEquals(1, (int) rewards.getRewardInfo().get("reward_session_count"));
        assertEquals(90, rewards.getNextRewardMinutes());

        // A commercial break adds its own 30 minutes (20 + 30 = 50) without moving the cycle,
        // which still points at 90.
        rewards.recordRewardForCommercialBreak();
        assertEquals(50, rewards.getRewardedMinutesRemaining(), 1);
        assertEquals(30, rewards.getLastRewardMinutes());
        assertEquals(90, rewards.getNextRewardMinutes());
    }

    @Test
    public void untilMidnightViewsAddTheirMinutes() throws Exception {
        // The default zone is saved here and put back in finally, so later tests keep their time
        // zone.
        TimeZone zone = TimeZone.getDefault();
        // Local time is then between noon and one, so midnight caps nothing.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        try {
            RewardManager rewards = RewardManager.getInstance(AdManagerTest.startApp("{\"reward_limit_type\":\"reward_until_midnight\"}"));
            // Midnight is far off, so 15 and 30 are granted in full.
            assertEquals("[15, 30]", Arrays.toString(record(rewards, 2)));
            assertEquals(45, rewards.getRewardedMinutesRemaining(), 1);
            assertEquals(60, rewards.getNextRewardMinutes());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aOneValueCycleRestartsPastTheCustomMax() throws Exception {
        RewardManager rewards = RewardManager.getInstance(AdManagerTest.startApp(
                "{\"reward_limit_type\":\"reward_custom_minutes\",\"custom_max_reward_minutes\":30,\"reward_minutes_cycle\":[20]}"));
        // The second view would bring the total to 40, past 30, so the cycle restarts. With one
        // value the restart gives 20 again and sets the session count to 1.
        assertEquals("[20, 20]", Arrays.toString(record(rewards, 2)));
        assertEquals(1, (int) rewards.getRewardInfo().get("reward_session_count"));
        assertEquals(20, rewards.getNextRewardMinutes());
    }
}
