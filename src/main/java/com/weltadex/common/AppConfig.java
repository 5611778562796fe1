/*
 * Holds the controller-delivered app configuration as one in-memory JSON object behind static
 * typed getters, and mirrors it as a JSON string in the private "app_config" preferences. init()
 * must run first: it records the device id and a version string, opens the preferences, then
 * starts an asynchronous Volley fetch. Because that fetch finishes later, init falls back to the
 * stored copy while memory is still empty. A successful response is saved, re-read from
 * preferences into the shared static object, and timestamped so later refreshes can be skipped
 * until the interval passes. Getters log and return a default instead of throwing when the config
 * is null or a key is absent.
 */
package com.weltadex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class provides the capabilities to retrieve and access the app specific
 *  configuration delivered by the controller.
 */

public class AppConfig {
	/**
	 * Set by init; refreshAppConfig does nothing while it is null, and isInited reports whether it
	 * has been set.
	 */
	private static String appUUID;
	/**
	 * Stays null when versionCode is 0 or the package lookup fails, in which case the app_version
	 * query parameter is left off the request.
	 */
	private static String appVersion;

	private static final String TAG = "AppConfig";
	private static final String MSG_CONFIG_NOT_INITED = "AppConfig is not inited. Call AppConfig.init()";
	public static final String GLOBAL_APP_CONFIG_KEY = "global_app_config";
	public static final String APP_CONFIG_FROM_CONTROLLER = "app_config_from_controller";

	// public config keys
	public static final String CONFIG_REFRESH_INTERVAL = "config_refresh_interval";
	/**
	 * Unlike most keys here, this one is read and written in sharedPref rather than in the config,
	 * holding epoch seconds of the last successful fetch.
	 */
	public static final String LAST_CONFIG_REFRESH_TIMESTAMP = "last_config_refresh_timestamp";
	public static final String ADINFO_VIEW_TIMESTAMP = "last_adinfo_view_timestamp";
    public static final String ADINFO_INTERVAL_START = "ad_info_interval_start";
    public static final String ADINFO_INTERVAL_INC_FACTOR = "ad_info_interval_inc_factor";
    public static final String ADINFO_INTERVAL_MAX = "ad_info_interval_max";
    public static final String NEXT_ADINFO_INTERVAL = "next_adinfo_interval";
    public static final String AD_VIEW_TIMESTAMP = "last_ad_view_timestamp";
    public static final String PRIMARY_AD_VENDOR = "primary_ad_vendor";
    public static final String FALLBACK_AD_VENDOR = "fallback_ad_vendor";
    public static final String ADDITIONAL_AD_VENDORS = "additional_ad_vendors";
    public static final String LAST_AD_ATTEMPT_BYTES = "last_ad_attempt_bytes";
    public static final String PROBE_URL = "probe_url";
    public static final String AD_START = "ad_start";
    public static final String AD_INTERVAL = "ad_interval";
    public static final String NEXT_APP_RATING_INTERVAL = "next_app_rating_interval";
    public static final String APP_RATING_START = "app_rating_start";
    public static final String APP_RATING_INTERVAL = "app_rating_interval";
    public static final String APP_RATING_VIEW_TIMESTAMP = "last_app_rating_view_timestamp";
    /**
     * UsageCheckService uses this as a key in its own preferences, holding the last notification
     * time in milliseconds.
     */
    public static final String LAST_LOCAL_NOTIF_TIMESTAMP = "last_local_notif_timestamp";
    public static final String LOCAL_NOTIF_INTERVAL = "local_notif_interval";
    public static final String NOTIF_ACTION_DASHBOARD = "accelerate";
    public static final String NOTIF_ACTION_USAGE = "Improve the performance";
    public static final String HAS_RATED_APP_KEY = "hasRatedApp";
    public static final String AD_ATTEMPT_TIMEOUT = "ad_attemp_timeout";
    public static final String AD_PRELOAD_INTERVAL = "ad_preload_interval";
    public static final String MIN_LAUNCHES_AD_RATING_PROMPT = "min_launches_for_rating_prompt";
    public static final String OVERRIDE_PRIMARY_VENDOR = "override_primary_vendor";
    public static final String ENABLE_PRIMARY_VENDOR_OVERRIDE = "enable_primary_vendor_override";
    public static final String OVERRIDE_FALLBACK_VENDOR = "override_fallback_vendor";
    public static final String ENABLE_FALLBACK_VENDOR_OVERRIDE = "enable_fallback_vendor_override";
    public static final String VPN_TIMEOUT_INTERVAL = "vpn_periodic_timeout_interval";
    //Usage related common config
    public static final String USAGE_BYTES_FROM = "usage_bytes_from";
    public static final String USAGE_BYTES_FROM_IFACE = "interface";
    public static final String USAGE_BYTES_FROM_VPN = "vpn";
    //Usage related string config
    public static final String USAGE_SOFT_LIMIT = "soft_limit";
    public static final String USAGE_HARD_LIMIT = "hard_limit";
    public static final String USAGE_SOFT_LIMIT_MSG = "soft_limit_msg";
    public static final String USAGE_HARD_LIMIT_MSG = "hard_limit_msg";
    public static final String ADMOB_INTERSTITIAL_ADUNIT_ID = "admob_interstitial_id";
    public static final String FACEBOOK_INTERSTITIAL_ADUNIT_ID = "facebook_interstitial_id";
    public static final String MAX_ACCELS_TO_SHOTGUN = "max_accels_to_shotgun";
    //vpn fetch ad criteria
    public static final String VPN_AD_FETCH_CRITERIA = "vpn_ad_fetch_criteria";
    //AdManager related config
    public static final String MAX_AD_BURST_DURATION = "max_ad_burst_duration";
    public static final String MAX_AD_BURST_COUNT = "max_ad_burst_count";
    //Background ad related config
    public static final String BACKGROUND_AD_INTERVAL = "background_ad_interval";
    public static final String BACKGROUND_AD_ENABLED = "background_ad_enabled";
    public static final String USE_CONTROLLER_IPS = "use_controller_ips";
    public static final String MSG_TO_NOTIFY = "msg_to_notify";


	/**
	 * Opened once by init and reused; refreshAppConfig, loadAppConfig and saveAppConfig all read
	 * it, so init has to run before them.
	 */
	private static SharedPreferences sharedPref = null;

    public static final String PREFS_NAME = "app_config";


	/**
	 * Null until init; it can become null again if init finds no stored copy, after which every
	 * getter logs the not-inited message.
	 */
	private static JSONObject config = null;

	/**
	 * The version string is versionCode divided by 1000, e.g. 12345 gives "12.345". The in-memory
	 * config is emptied before refreshing, so the refresh-interval check finds no interval and a
	 * request is always issued here.
	 */
	public static void init(Context mContext, String uuid) {
		appUUID = uuid;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			int version = pInfo.versionCode;
			if (version > 0)
				appVersion = Double.toString(version / 1000.0);
		} catch (Exception e) {
		}
		if (sharedPref == null)
			sharedPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		config = new JSONObject();
        refreshAppConfig(mContext);
		
		// The network response arrives in a later callback, so at this point the config is
		// normally still empty and the last saved copy is loaded; a later successful response
		// replaces it.
		if (config.length() == 0){
			try {
				config = loadAppConfig();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static Boolean isInited() {
		return appUUID != null;
	}

	/**
	 * Every getter follows this pattern: a missing key, a value of the wrong type or an
	 * uninitialised config yields the default (false, null, 0 or 0.0) plus a log line, so callers
	 * cannot tell an absent key from a stored default.
	 */
	public static Boolean getBoolean(String key) {
		Boolean value = false;
		if (config == null)
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		else {
			try {
				value = config.getBoolean(key);
			} catch (JSONException e) {
				Log.e(TAG, "getBoolean config key not set: " + key);
			}
		}
		return value;
	}

	public static String getString(String key) {
		String value = null;
		if (config == null)
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		else {
			try {
				value = config.getString(key);
			} catch (JSONException e) {
				Log.e(TAG, "getString config key not set: " + key);
			}
		}
		return value;
	}

	public static int getInt(String key) {
		int value = 0;
		if (config == null)
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		else {
			try {
				value = config.getInt(key);
			} catch (JSONException e) {
				Log.e(TAG, "getInt config key not set: " + key);
			}
		}
		return value;
	}

	/**
	 * UsageCheckService treats the 0 returned here as "not configured" and substitutes its own
	 * defaults.
	 */
	public static long getLong(String key) {
		long value = 0;
		if (config == null)
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		else {
			try {
				value = config.getLong(key);
			} catch (JSONException e) {
				Log.e(TAG, "getLong config key not set: " + key);
			}
		}
		return value;
	}

	public static double getDouble(String key) {
		double value = 0.0;
		if (config == null)
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		else {
			try {
				value = config.getDouble(key);
			} catch (JSONException e) {
				Log.e(TAG, "getDouble config key not set: " + key);
			}
		}
		return value;
	}

	public static JSONObject getJSONObject(String key) {
		JSONObject value = null;
		if (config == null)
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		else {
			try {
				value = config.getJSONObject(key);
			} catch (JSONException e) {
				Log.e(TAG, "getJSONObject config key not set: " + key);
			}
		}
		return value;
	}

	public static JSONArray getJSArray(String key) {
		JSONArray value = null;
		if (config == null)
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		else {
			try {
				value = config.getJSONArray(key);
			} catch (JSONException e) {
				Log.e(TAG, "getJSArray config key not set: " + key);
			}
		}
		return value;
	}
	
	/**
	 * All or nothing: if any element is not an integer the whole result is null rather than a
	 * partly filled array, and a missing key also gives null.
	 */
	public static int[] getIntArray(String key) {
        JSONArray jsa = getJSArray(key);
        int[]  ia = null;
        if (jsa!=null) {
            ia = new int[jsa.length()];
            try {
                for(int i=0;i<ia.length;i++)
                    ia[i] = jsa.getInt(i);
            } catch(JSONException e) {
                Log.e(TAG, "getIntArray exception (JSON values:" + jsa.toString() + "): "+e.getMessage());
                ia = null;
            }
        }
        return ia;
	}

    /**
     * Skips the request while the stored last-refresh time plus config_refresh_interval (seconds)
     * is still in the future. For example, last 1000 and interval 3600 give 4600, so at now 4000
     * it returns without fetching. A zero timestamp or interval forces a fetch.
     */
    public static void refreshAppConfig(final Context mContext) {
        try {
            if (appUUID != null) {
                // check if it's time to refresh from controller
                if (config!=null && config.has("config_refresh_interval"))
                {
                    long lastConfigTimestamp = sharedPref.getLong(LAST_CONFIG_REFRESH_TIMESTAMP, 0L);
                    int configRefreshInterval = config.optInt("config_refresh_interval");
                    if (lastConfigTimestamp > 0L && configRefreshInterval > 0) {
                        long nextConfigTimestamp = lastConfigTimestamp + configRefreshInterval;
                        // Seconds, matching the unit stored on success below.
                        long time = System.currentTimeMillis() / 1000L;
                        if (nextConfigTimestamp > time) {
                            return;
                        }
                    }
                }
                String url = ActAPI.actGetControlPlane() + "/api/device/app_config?uuid=" + appUUID;
                if (appVersion != null)
                    url += "&app_version=" + appVersion;
                // A new queue is created for each refresh, and both callbacks stop it once the
                // single request has finished.
                final RequestQueue rq = Volley.newRequestQueue(mContext);
                StringRequest jReq = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                rq.stop();
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    String status = jsonResponse.getString("status");
                                    // Any status other than "ok" leaves the current config
                                    // untouched and does not update the refresh timestamp, so the
                                    // next call tries again.
                                    if (status.equalsIgnoreCase("ok")) {
                                        config = jsonResponse.getJSONObject("config");
                                        saveAppConfig(config);
                                        // Written only after the config has been saved, so a parse
                                        // failure or an error response never delays the next
                                        // fetch.
                                        sharedPref.edit().putLong(LAST_CONFIG_REFRESH_TIMESTAMP, System.currentTimeMillis() / 1000L).commit();
                                    } else {
                                        Log.e(TAG, "Failed to get app config from controller: " + jsonResponse.getString("reason"));
                                    }
                                } catch (JSONException jsEx) {
                                    Log.e(TAG, "Exception while parsing app config response:" + jsEx.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        rq.stop();
                        Log.e(TAG, "Error while trying to retrieve app config from controller: " + error.getMessage());
                    }
                });
                rq.add(jReq);
            }
        } catch (Exception ex) {
            // Any exception while building or queuing the request is logged and swallowed, so init
            // still continues to its fallback load.
            Log.e(TAG, "Exception while refreshing app config:"+ex.getMessage());
        }
    }

	/**
	 * Returns null when nothing has been saved yet; a stored string that does not parse throws
	 * JSONException to the caller.
	 */
	private static JSONObject loadAppConfig() throws JSONException {
		String strConfig = sharedPref.getString(GLOBAL_APP_CONFIG_KEY, null);
		return strConfig != null ? new JSONObject(strConfig) : null;
	}

	/**
	 * Persists the JSON as text and parses it back into config, so the in-memory object is the one
	 * read from storage; if that parse fails, config keeps the value the caller assigned.
	 */
	private static void saveAppConfig(JSONObject response) {
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		prefsEditor.putString(GLOBAL_APP_CONFIG_KEY, response.toString());
		prefsEditor.commit();
		try {
			config = loadAppConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
