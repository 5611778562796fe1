package com.weltadex.common.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.common.AppConfig;
import com.weltadex.dash.web.MultiBrowserActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for keeping track of user Rewards (earned from ad views) for the App.
 *
 * The rewarding is parameterized by the following app configuration variables
 * so that the App does not need to be rebuilt.
 *
 * First Reward Time:
 *  App Config variable name -> first_view_reward_minutes defaulted to 10
 *  Reported as the next Reward when no next Reward has been stored yet.
 *
 * Max session Reward time:
 *  App Config variable name -> max_session_reward_minutes defaulted to no limit
 *
 * Max Per Reward Time:
 *  App Config variable name -> max_single_reward_minutes defaulted to 360
 *  A Reward above this falls back to the first value of the Reward cycle.
 *
 * Reward Cycle minutes:
 *  App Config variable name -> reward_minutes_cycle defaulted to 15,30,60 (Reward minutes per view)
 *
 * RewardConsumeType:
 *  App Config variable name -> reward_consume_type, defaulted to reward_wall_clock_minutes
 *  Supported: reward_wall_clock_minutes and reward_vpn_minutes.
 *
 * RewardLimitType:
 *  App Config variable name -> reward_limit_type, defaulted to reward_no_limit
 *     reward_no_limit: Rewards keep adding up (within the max session length)
 *     reward_until_midnight: the Reward is valid only until local midnight
 *     reward_custom_minutes: the Rewards are limited by custom_max_reward_minutes
 *
 * Commercial break:
 *  App Config variable name -> commercial_break_reward_minutes defaulted to 120
 **/
public class RewardManager {
    private static final String TAG = "RewardManager";
    public static final String PREFS_NAME = "reward_manager";
    private static SharedPreferences sharedPreferences = null;
    private static RewardManager instance;
    private static Context appContext = null;
    private static Map<Integer,String> rewardConsumeTypesMap;
    private static Map<Integer,String> maxRewardTypesMap;

    static final int DEFAULT_MAX_SESSION_REWARD = Integer.MAX_VALUE;
    static final int DEFAULT_MAX_SINGLE_REWARD_MINUTES = 360;
    static final int DEFAULT_REWARD_FOR_FIRST_VIEW = 10;
    static final int[] DEFAULT_REWARD_MINUTES_CYCLE = new int[]{15,30,60};
    static final int DEFAULT_COMMERCIAL_REWARD_MINUTES = 120;
    static final MaxRewardsLimitType DEFAULT_MAX_REWARD_LIMIT = MaxRewardsLimitType.NO_LIMIT;
    static final RewardConsumeType DEFAULT_REWARD_CONSUME_TYPE = RewardConsumeType.WALL_CLOCK_MINUTES;

    private enum RewardConsumeType {
        WALL_CLOCK_MINUTES,//count down the Reward as time goes by.
        VPN_MINUTES,
        VPN_BYTES,
        INTERFACE_BYTES
    }

    private enum MaxRewardsLimitType {
        NO_LIMIT, //So when you recharge you get to use all of it irrespective of time
        UNTIL_MIDNIGHT_MINUTES, //So when you recharge you can only use it until local midnight
        CUSTOM_MINUTES //Can be any period. when given new recharge check against that
    }

    /**
     * HashMap is used for the integer-keyed lookup maps despite the lint suggestion.
     */
    @SuppressLint("UseSparseArrays")
    public static RewardManager getInstance(Context ctx) throws Exception {
        // After the first call the argument is ignored, so a later context never replaces the
        // stored one.
        if (instance != null)
            return instance;

        if (ctx == null)
            throw new Exception("Application context argument cannot be null");

        // appContext must be set before construction because the constructor reads it.
        appContext = ctx;
        instance = new RewardManager();

        // The maps translate the enum ordinals into the config strings compared in recordReward.
        rewardConsumeTypesMap = new HashMap<Integer,String>();
        rewardConsumeTypesMap.put(RewardConsumeType.WALL_CLOCK_MINUTES.ordinal(),"reward_wall_clock_minutes");
        rewardConsumeTypesMap.put(RewardConsumeType.VPN_MINUTES.ordinal(),"reward_vpn_minutes");
        rewardConsumeTypesMap.put(RewardConsumeType.VPN_BYTES.ordinal(),"reward_vpn_bytes");
        rewardConsumeTypesMap.put(RewardConsumeType.INTERFACE_BYTES.ordinal(),"reward_interface_bytes");

        maxRewardTypesMap = new HashMap<Integer,String>();
        maxRewardTypesMap.put(MaxRewardsLimitType.NO_LIMIT.ordinal(),"reward_no_limit");
        maxRewardTypesMap.put(MaxRewardsLimitType.UNTIL_MIDNIGHT_MINUTES.ordinal(),"reward_until_midnight");
        maxRewardTypesMap.put(MaxRewardsLimitType.CUSTOM_MINUTES.ordinal(),"reward_custom_minutes");

        return instance;
    }

    /**
     * The preferences file is private to the app and shared by all methods through the static
     * field.
     */
    private RewardManager() {
        sharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /*
     * The main function that adds the Reward for a view.
     * */
    public boolean recordReward() {
        long lastRewardViewTimeStamp = AdManager.getInstance().getUTCLastAdView();
        long curRewardViewTimeStamp = System.currentTimeMillis()/1000;

        // All reward timestamps are stored in seconds since the epoch.
        sharedPreferences.edit().putLong("reward_view_timestamp", curRewardViewTimeStamp).commit();

        //You also need to increase the RewardCount type(lifetime)
        int totalRewardCount = sharedPreferences.getInt("lifetime_reward_count", 0);
        // The lifetime count is never reset. The session count is set back to 1 by
        // resetRewardCycle.
        totalRewardCount += 1;
        sharedPreferences.edit().putInt("lifetime_reward_count", totalRewardCount).commit();

        //increase the session reward count as well.
        int rewardCount = sharedPreferences.getInt("session_reward_count", 0);
        rewardCount += 1;
        sharedPreferences.edit().putInt("session_reward_count", rewardCount).commit();
        // reward_started_at marks the start of the cycle. The midnight cap measures its minutes
        // from this time.
        if (rewardCount == 1) {
            //this means it is the first view of the cycle. so set the timestamp as well.
            sharedPreferences.edit().putLong("reward_started_at", curRewardViewTimeStamp).commit();
        }

        //get the max session Reward time.
        int maxRewardedSessionMinutes = AppConfig.getInt("max_session_reward_minutes");
        // A missing or non-positive config value means no session limit.
        maxRewardedSessionMinutes = (maxRewardedSessionMinutes <= 0)? DEFAULT_MAX_SESSION_REWARD:maxRewardedSessionMinutes;

        //get the max time for a single Reward
        int maxRewardedSingleRewardMinutes = AppConfig.getInt("max_single_reward_minutes");
        maxRewardedSingleRewardMinutes = (maxRewardedSingleRewardMinutes <= 0)? DEFAULT_MAX_SINGLE_REWARD_MINUTES:maxRewardedSingleRewardMinutes;

        //how the Reward is consumed
        String rewardConsumeType = AppConfig.getString("reward_consume_type");
        // An empty or null config value means the wall-clock default.
        if (rewardConsumeType == null || rewardConsumeType.isEmpty()) {
            rewardConsumeType = rewardConsumeTypesMap.get(DEFAULT_REWARD_CONSUME_TYPE.ordinal());
        }

        //the cycle describing the next reward minutes.
        int[] rewardMinutesCycle = AppConfig.getIntArray("reward_minutes_cycle");
        // Only a null array falls back to the default. A supplied array is used as is and must not
        // be empty.
        rewardMinutesCycle = (rewardMinutesCycle == null)? DEFAULT_REWARD_MINUTES_CYCLE:rewardMinutesCycle;

        /* Only reward_wall_clock_minutes and reward_vpn_minutes are supported;
         * any other consume type starts a new Reward cycle.
         */
        if (rewardConsumeType.equalsIgnoreCase("reward_wall_clock_minutes") ||
                rewardConsumeType.equals("reward_vpn_minutes")) {
            //next Reward minutes as per the cycle. subtract from max as needed.
            int nextRewardMinutes = rewardMinutesCycle[(rewardCount-1)%rewardMinutesCycle.length];

            //if the minutes exceed the single max, fall back to the first value of the cycle
            nextRewardMinutes = (nextRewardMinutes > maxRewardedSingleRewardMinutes)? rewardMinutesCycle[0]:nextRewardMinutes;

            //after an interstitial ad only the first value of the cycle is rewarded
            if (AdManager.getLastAdType() == AdManager.AdType.INTERSTITIAL) {
                // This overrides both the cycle position and the single-max fallback.
                nextRewardMinutes = rewardMinutesCycle[0];
            }

            //cap the next Reward minutes to the max session minutes allowed.
            int rewardedSessionMinutes = sharedPreferences.getInt("session_reward_minutes", 0);
            if (rewardedSessionMinutes + nextRewardMinutes > maxRewardedSessionMinutes) {
                // With the default session max of Integer.MAX_VALUE, this cap never changes the
                // value in practice.
                nextRewardMinutes = maxRewardedSessionMinutes - rewardedSessionMinutes;
            }

            //the timestamp until which the Reward is valid, never earlier than now
            long rewardValidityTimestamp = sharedPreferences.getLong("reward_ends_at", 0);
            // An expired or missing end time is moved up to now, so a new Reward counts from the
            // present and not from a past end time.
            rewardValidityTimestamp = (rewardValidityTimestamp < curRewardViewTimeStamp)?curRewardViewTimeStamp:rewardValidityTimestamp;

            //handle the user Reward limit at this point.
            String maxRewardsLimitType = AppConfig.getString("reward_limit_type");
            if (maxRewardsLimitType == null || maxRewardsLimitType.isEmpty()) {
                maxRewardsLimitType = maxRewardTypesMap.get(DEFAULT_MAX_REWARD_LIMIT.ordinal());
            }
            // This limit prevents a Reward from going into tomorrow. so each Reward needs to be earned fresh each day.
            if (maxRewardsLimitType.equalsIgnoreCase("reward_until_midnight")) {
                //without an earlier ad view a new Reward cycle is started
                if (0 == lastRewardViewTimeStamp) {
                    //reset the timestamps/count and create a new Reward cycle
                    resetRewardCycle(rewardMinutesCycle,curRewardViewTimeStamp);
                }
                else {
                    // The calendar starts at the current local time. Setting the hour, minute and
                    // second to 0 and adding one day gives the start of tomorrow. The leftover
                    // milliseconds drop out in the division by 1000.
                    Calendar Cal = new GregorianCalendar();
                    Cal.set(Calendar.HOUR_OF_DAY, 0);
                    Cal.set(Calendar.MINUTE, 0);
                    Cal.set(Calendar.SECOND, 0);
                    Cal.add(Calendar.DATE, 1);
                    long startOfTomorrow = Cal.getTimeInMillis() / 1000;
                    rewardValidityTimestamp += (nextRewardMinutes * 60);

                    //cap the new Reward until to midnight value
                    if (rewardValidityTimestamp > startOfTomorrow) {
                        //change the rewardValidityTimestamp to midnight. and cap the validity of this Reward timer.
                        rewardValidityTimestamp = startOfTomorrow;

                        //fix the next reward minutes to just cater to the capped minutes.
                        long rewardStartedAt = sharedPreferences.getLong("reward_started_at", 0);
                        // The session is charged only for the minutes left before midnight. For
                        // example, if the cycle started at 22:00, 30 minutes were already granted
                        // and the cap is midnight, then 120 elapsed minutes minus 30 gives 90.
                        nextRewardMinutes = (int) ((rewardValidityTimestamp - rewardStartedAt) / 60 - rewardedSessionMinutes);
                        // The session total now runs up to midnight, so next_reward_minutes is
                        // stored as 0. getNextRewardMinutes then reports the first-view value.
                        rewardedSessionMinutes += nextRewardMinutes;
                        sharedPreferences.edit().putInt("session_reward_minutes", rewardedSessionMinutes)
                                .putInt("last_reward_minutes", nextRewardMinutes)
                                .putLong("reward_ends_at", rewardValidityTimestamp)
                                .putInt("next_reward_minutes", 0)
                                .commit();
                    }
                    else {
                        rewardedSessionMinutes += nextRewardMinutes;
                        // rewardCount already counts this view, so rewardCount % length picks the
                        // entry after the one just granted. With the cycle 15,30,60 and a count of
                        // 3, this view gets index 2 (60) and the next one gets index 0 (15).
                        int computed_next_reward_min = rewardMinutesCycle[rewardCount % rewardMinutesCycle.length];
                        // The preview of the next Reward shrinks so that it never runs past
                        // midnight, measured from the current end time.
                        if (rewardValidityTimestamp + (computed_next_reward_min * 60) > startOfTomorrow) {
                            computed_next_reward_min = (int) ((startOfTomorrow - rewardValidityTimestamp)/60);
                        }
                        //cap the computed_next_reward at the single max.
                        computed_next_reward_min = (computed_next_reward_min > maxRewardedSingleRewardMinutes? rewardMinutesCycle[0] : computed_next_reward_min);
                        sharedPreferences.edit().putInt("session_reward_minutes", rewardedSessionMinutes)
                                .putInt("last_reward_minutes", nextRewardMinutes)
                                .putLong("reward_ends_at", rewardValidityTimestamp)
                                .putInt("next_reward_minutes", computed_next_reward_min)
                                .commit();
                    }
                }
            }
            // This limit prevents the Rewards from going over a custom number of minutes.
            else if (maxRewardsLimitType.equals("reward_custom_minutes")) {
                int customMaxRewardMinutes  = AppConfig.getInt("custom_max_reward_minutes");
                // Zero or a negative value means no custom limit.
                customMaxRewardMinutes = (customMaxRewardMinutes <= 0)?Integer.MAX_VALUE:customMaxRewardMinutes;
                // without an earlier ad view or beyond the custom max, reset the counts and the timer.
                if ( 0 == lastRewardViewTimeStamp || (rewardedSessionMinutes + nextRewardMinutes > customMaxRewardMinutes)) {
                    //reset the timestamps/count and create a new Reward cycle
                    resetRewardCycle(rewardMinutesCycle,curRewardViewTimeStamp);
                }
                else {
                    rewardedSessionMinutes += nextRewardMinutes;
                    // The end time moves forward by the granted minutes. It was already moved up
                    // to now if it had expired.
                    rewardValidityTimestamp += (nextRewardMinutes * 60);
                    //advance the next Reward factoring in the custom max and the single max
                    int computed_next_reward_min = rewardMinutesCycle[rewardCount % rewardMinutesCycle.length];
                    // The preview of the next Reward is trimmed to the room left under the custom
                    // max. The single-max check below can still replace it with the first cycle
                    // value.
                    if(rewardedSessionMinutes + computed_next_reward_min > customMaxRewardMinutes) {
                        computed_next_reward_min = customMaxRewardMinutes - rewardedSessionMinutes;
                    }
                    computed_next_reward_min = (computed_next_reward_min > maxRewardedSingleRewardMinutes? rewardMinutesCycle[0] : computed_next_reward_min);
                    sharedPreferences.edit().putInt("session_reward_minutes", rewardedSessionMinutes)
                            .putInt("last_reward_minutes", nextRewardMinutes)
                            .putLong("reward_ends_at", rewardValidityTimestamp)
                            .putInt("next_reward_minutes", computed_next_reward_min)
                            .commit();
                }
            }
            //there is no limit (reward_no_limit)
            else if (maxRewardsLimitType.equalsIgnoreCase("reward_no_limit")) {
                //for no limit type keep updating it with the new Reward value
                rewardedSessionMinutes += nextRewardMinutes;
                rewardValidityTimestamp += (nextRewardMinutes * 60);
                // Each value is committed on its own here, so an interruption between commits can
                // leave the stored values partly updated.
                sharedPreferences.edit().putInt("session_reward_minutes", rewardedSessionMinutes).commit();
                sharedPreferences.edit().putInt("last_reward_minutes", nextRewardMinutes).commit();
                sharedPreferences.edit().putLong("reward_ends_at", rewardValidityTimestamp).commit();

                //the next reward from the cycle, capped at the single max
                int computed_next_reward_min = rewardMinutesCycle[rewardCount % rewardMinutesCycle.length];
                // When the next cycle value is above the single max, the first value is shown
                // instead.
                computed_next_reward_min = (computed_next_reward_min > maxRewardedSingleRewardMinutes)? rewardMinutesCycle[0]:computed_next_reward_min;
                sharedPreferences.edit().putInt("next_reward_minutes", computed_next_reward_min).commit();
            }
            else {
                // An unrecognised limit type falls back to a fresh cycle, so the view still grants
                // the first cycle value.
                Log.d(TAG,"Unknown Reward limit type:" + maxRewardsLimitType);
                resetRewardCycle(rewardMinutesCycle,curRewardViewTimeStamp);
            }
            //update the dash activity view.
            MultiBrowserActivity.getInstance().updateRewardInfo();
        }
        else {
            // Unsupported consume types, including reward_vpn_bytes and reward_interface_bytes,
            // only restart the cycle.
            Log.d(TAG,"Unknown Reward consume type:" + rewardConsumeType);
            resetRewardCycle(rewardMinutesCycle,curRewardViewTimeStamp);
        }

        return true;
    }

    /**
     * Starts a new cycle that holds one view worth the first cycle value, ending that many minutes
     * after the given time. The next Reward is the cycle's second value, or its first when it has
     * only one. All values are written in one commit.
     */
    private void resetRewardCycle(int rewardMinutesCycle[],long curRewardViewTimeStamp) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("session_reward_count", 1).
                putInt("session_reward_minutes", rewardMinutesCycle[0])
                .putInt("last_reward_minutes", rewardMinutesCycle[0])
                .putLong("reward_started_at", curRewardViewTimeStamp)
                .putLong("reward_ends_at", curRewardViewTimeStamp + (rewardMinutesCycle[0]*60))
                .putInt("next_reward_minutes", rewardMinutesCycle[1 % rewardMinutesCycle.length]);
        editor.commit();
    }

    /**
     * Adds the commercial-break minutes on top of any unexpired Reward. It does not touch the view
     * counts or the cycle position.
     */
    public boolean recordRewardForCommercialBreak() {
        long curRewardViewTimeStamp = System.currentTimeMillis()/1000;
        //get the Reward minutes for a commercial break.
        int commercial_break_reward_minutes = AppConfig.getInt("commercial_break_reward_minutes");
        commercial_break_reward_minutes = (commercial_break_reward_minutes <= 0)? DEFAULT_COMMERCIAL_REWARD_MINUTES:commercial_break_reward_minutes;

        int rewardedSessionMinutes = sharedPreferences.getInt("session_reward_minutes", 0);
        rewardedSessionMinutes += commercial_break_reward_minutes;

        long rewardValidityTimestamp = sharedPreferences.getLong("reward_ends_at", 0);
        // Either a missing end time (0) or an expired one restarts the Reward from now before the
        // break minutes are added.
        rewardValidityTimestamp = (rewardValidityTimestamp <= 0 || rewardValidityTimestamp < curRewardViewTimeStamp)?curRewardViewTimeStamp:rewardValidityTimestamp;

        rewardValidityTimestamp += (commercial_break_reward_minutes * 60);

        //next_reward_minutes is left unchanged
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("session_reward_minutes", rewardedSessionMinutes)
                .putInt("last_reward_minutes",commercial_break_reward_minutes)
                .putLong("reward_ends_at",rewardValidityTimestamp)
                .commit();

        return true;
    }

    public long getRewardEndsAt() {
        return sharedPreferences.getLong("reward_ends_at", 0);
    }

    /**
     * Note: minutes not seconds.
     * Returns the remaining number of Rewarded minutes
     */
    public int getRewardedMinutesRemaining() {
        long rewardEndsAt = getRewardEndsAt();
        if (rewardEndsAt <= 0)
            return 0;

        // Whole minutes only, truncated toward zero. For example, 119 seconds left gives 1.
        int minutes = (int) ((rewardEndsAt - (System.currentTimeMillis() / 1000)) / 60);
        return (minutes < 0)?0:minutes;
    }

    /**
     * Returns the remaining number of Rewarded seconds
     */
    public int getRewardedSecondsRemaining() {
        // Derived from the truncated minutes, so this is always a multiple of 60. For example, 119
        // real seconds are reported as 60.
        return getRewardedMinutesRemaining() * 60;
    }


    /**
     * Note: minutes not seconds.
     * Returns the next Reward time in minutes.
     */
    public int getNextRewardMinutes() {
        int	nextRewardMinutes = sharedPreferences.getInt("next_reward_minutes", 0);
        // Nothing stored, or 0 after the midnight cap, reports the first-view Reward instead.
        if (nextRewardMinutes <= 0) {
            int minutesForFirstView = AppConfig.getInt("first_view_reward_minutes");
            minutesForFirstView = (minutesForFirstView <= 0)? DEFAULT_REWARD_FOR_FIRST_VIEW:minutesForFirstView;
            nextRewardMinutes = minutesForFirstView;
        }
        return nextRewardMinutes;
    }

    /**
     * Returns the next Reward cycle length in seconds
     */
    public int getNextRewardSeconds() {
        return getNextRewardMinutes() * 60;
    }

    /**
     * Note: minutes not seconds.
     * Returns the last Reward time in minutes.
     */
    public int getLastRewardMinutes() {
        return sharedPreferences.getInt("last_reward_minutes", 0);
    }

    /**
     * Returns the last Reward cycle length in seconds
     */
    public int getLastRewardSeconds() {
        return getLastRewardMinutes() * 60;
    }


    public String getRewardDetailsDebug() {
        int totalRewardCount = sharedPreferences.getInt("lifetime_reward_count", 0);
        int rewardCount = sharedPreferences.getInt("session_reward_count", 0);
        int rewardedSessionMinutes = sharedPreferences.getInt("session_reward_minutes", 0);

        String rewardConsumeType = AppConfig.getString("reward_consume_type");
        if (rewardConsumeType == null || rewardConsumeType.isEmpty()) {
            rewardConsumeType = rewardConsumeTypesMap.get(DEFAULT_REWARD_CONSUME_TYPE.ordinal());
        }
        String maxRewardsLimitType = AppConfig.getString("reward_limit_type");
        if (maxRewardsLimitType == null || maxRewardsLimitType.isEmpty()) {
            maxRewardsLimitType = maxRewardTypesMap.get(DEFAULT_MAX_REWARD_LIMIT.ordinal());
        }
        long rewardValidityTimestamp = sharedPreferences.getLong("reward_ends_at", 0);
        // Stored seconds are turned back into milliseconds for Date. A 0 value shows as the epoch.
        Date extremityDate = new Date(rewardValidityTimestamp * 1000);
        int currentCommercialConnectMinutes = getRewardedMinutesRemaining();

        StringBuffer details = new StringBuffer();
        details.append("Rewards minutes remaining:").append(currentCommercialConnectMinutes).append(", ");
        details.append("Valid until:").append(extremityDate).append(", ");
        details.append("Rewards earned(").append(rewardCount).append("):").append(rewardedSessionMinutes).append(", ");
        details.append("Life time views:").append(totalRewardCount).append(", ");
        details.append("Consume type:").append(rewardConsumeType).append(", ");
        details.append("Limit Type:").append(maxRewardsLimitType).append(", ");
        details.append("Last reward minutes:").append(getLastRewardMinutes()).append(", ");
        details.append("Next reward minutes:").append(getNextRewardMinutes());

        return details.toString();
    }

    public Map<String, Integer> getRewardInfo() {
        Map<String, Integer> rewardInfo = new HashMap<String, Integer>();
        rewardInfo.put("reward_remaining_seconds", getRewardedSecondsRemaining());
        rewardInfo.put("reward_next_seconds", getNextRewardSeconds());
        rewardInfo.put("reward_last_seconds", getLastRewardSeconds());
        rewardInfo.put("reward_lifetime_count", sharedPreferences.getInt("lifetime_reward_count", 0));
        rewardInfo.put("reward_session_count", sharedPreferences.getInt("session_reward_count", 0));
        rewardInfo.put("reward_session_minutes", sharedPreferences.getInt("session_reward_minutes", 0));
        // Epoch seconds are cast to int to fit the map's value type.
        rewardInfo.put("reward_ends_at", (int)getRewardEndsAt());
        // This comes from a config value and not from the stored reward state.
        rewardInfo.put("enable_commercial_break", AppConfig.getInt("enable_commercial_break_connect"));
        return rewardInfo;
    }

}
