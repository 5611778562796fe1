/*
 * Shows app settings inflated from prefs_dashnet and stored in the "settings" preferences file,
 * and turns each change into a call on ActAPI. The region list is filled from ActRegionsInfo in
 * onCreate and again on every resume. Checkbox keys used as buttons (clear codec, clear cache,
 * reregister, support email) act only when set to true, then write false back. The SSL key may
 * first launch a certificate installer, and any key without its own branch pushes the whole config
 * from DashProxyService. The change listener is registered in onCreate and removed in onDestroy.
 */
package com.weltadex.dash.dashboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.weltadex.dash.ActRegionsInfo;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.DashProxyService;
import com.weltadex.dash.R;
import com.weltadex.dash.RegisterActivity;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.extras.PreferenceListFragment;
import com.weltadex.dash.web.MultiBrowserActivity;

import java.util.List;
import java.util.Map;

/**
 * Settings list backed by the "settings" shared preferences.
 */
public class SettingsPreferenceListFragment extends PreferenceListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceListFragment.OnPreferenceAttachedListener {
    private static final String TAG = "SettingsPreferenceListFragment";

	@Override
	public void onResume() {
		// Region names are read again here as well as in onCreate, so the list follows
		// ActRegionsInfo's current data.
		super.onResume();
		
		this.refreshAccelRegions();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        PreferenceManager pMgr = getPreferenceManager();
		// Set before inflating the XML so the preferences read and write the "settings" file.
		pMgr.setSharedPreferencesName("settings");

        addPreferencesFromResource(R.xml.prefs_dashnet);

		// The listener is registered here and unregistered in onDestroy.
		pMgr.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// If the package lookup fails, only a log is written and the category keeps its title from
		// the XML.
		PreferenceCategory verCat = (PreferenceCategory) pMgr.findPreference("pref_key_version");
		if(verCat != null) {
			try {
				verCat.setTitle("Version " + DashNetApplication.getInstance().getPackageManager().getPackageInfo(DashNetApplication.getInstance().getPackageName(), 0).versionName);
				
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG,"Couldn't set version");
			}
		}
		
		
		this.refreshAccelRegions();
		
    }

	@Override
	public void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

    /**
     * Keeps the ordered list's order but takes only names that have an entry in the accel map.
     * When the category is missing or there are no names, the list keeps its current entries.
     */
    private void refreshAccelRegions() {
		PreferenceCategory regionCat = (PreferenceCategory) this.getPreferenceManager().findPreference("pref_key_acceleration_settings");
		if(regionCat!=null) {
			Map<String, String> regionAccelsMap = ActRegionsInfo.getInstance().getAllRegionAccels();
			List<String> orderedRegionNames = ActRegionsInfo.getInstance().getOrderedRegionNames();
			if(orderedRegionNames!=null && orderedRegionNames.size()>0) {
				String [] regionNames = new String[orderedRegionNames.size()];
				String [] regionAccels = new String[orderedRegionNames.size()];
				int i = 0;
				for (String regionName : orderedRegionNames) {
					if(regionAccelsMap.containsKey(regionName)) {
						regionNames[i] =  regionName;
						regionAccels[i] = regionAccelsMap.get(regionName);
						i++;
					}
				}
				ListPreference regionPref = (ListPreference) regionCat.findPreference("pref_internet_access_region");
				regionPref.setEntries(regionNames);
				// Names are shown, but the stored value of the region preference is the matching
				// accel string.
				regionPref.setEntryValues(regionAccels);
				
			}
		}
    	
    }
    
    /**
     * Runs one-off actions for action keys and pushes the current config
     * for other changed settings.
     */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String prefsKey) {
		Log.d(TAG,"onSharedPreferenceChanged "+prefsKey);
		if(prefsKey.equals("pref_internet_access_region")) {
			// Logged only; the value sent on uses the default accelerator string when the key is
			// unset.
			String changeRegion = sharedPreferences.getString(prefsKey,"not found");
			Log.d(TAG,"onSharedPreferenceChanged internet_access_region "+changeRegion);
			ActAPI.changeRegion(sharedPreferences.getString(prefsKey,DashNetApplication.getInstance().getString(R.string.default_accelerator)),null);
		} 
		else if(prefsKey.equals("pref_key_clear_codec") && sharedPreferences.getBoolean(prefsKey, false)) {
			Log.e(TAG,"onSharedPreferenceChanged clear_codec_key "+sharedPreferences.getBoolean(prefsKey, false));
			ActAPI.clearCodec();
			SharedPreferences.Editor editor = sharedPreferences.edit(); 
			editor.putBoolean(prefsKey, false);
			editor.commit();
		}
		else if(prefsKey.equals("pref_key_clear_cache") && sharedPreferences.getBoolean(prefsKey, false)) {
			Log.d(TAG,"onSharedPreferenceChanged clear_cache_key "+sharedPreferences.getBoolean(prefsKey, false));
			ActAPI.clearCache();
			SharedPreferences.Editor editor = sharedPreferences.edit(); 
			editor.putBoolean(prefsKey, false);
			editor.commit();
		}
		else if(prefsKey.contains("pref_object_cache_policy")) {
			// The key is matched with contains, not equals. Its value is stored as a string, so a
			// non-numeric value makes parseInt throw out of the listener.
			int policy = Integer.parseInt(sharedPreferences.getString(prefsKey, "1"));
			ActAPI.cachePolicy(policy);
		}
		else if(prefsKey.equals("pref_key_reregister") && sharedPreferences.getBoolean(prefsKey, false)) {
			Log.d(TAG,"onSharedPreferenceChanged reregister_key "+sharedPreferences.getBoolean(prefsKey, false));
			SharedPreferences.Editor editor = sharedPreferences.edit(); 
			editor.putBoolean(prefsKey, false);
			editor.commit();
			
			Activity act = this.getActivity();
			// Inside MultiBrowserActivity the purchase page opens at its register anchor.
			// Elsewhere RegisterActivity starts only while the fragment is added, since
			// startActivity on a detached fragment throws IllegalStateException.
			if(act instanceof MultiBrowserActivity) {
				((MultiBrowserActivity)act).showPurchaseFragment("#register");
			}
			else if(this.isAdded()) {
				Intent intent = new Intent(DashNetApplication.getInstance().getApplicationContext(),RegisterActivity.class);
				startActivity(intent);
			}
		}
		else if(prefsKey.equals("pref_key_support_email") && sharedPreferences.getBoolean(prefsKey, false) ) {
			SharedPreferences.Editor editor = sharedPreferences.edit(); 
			editor.putBoolean(prefsKey, false);
			editor.commit();
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("text/plain");
			try {
				String appName = getResources().getString(R.string.app_name);
				String version = DashNetApplication.getInstance().getPackageManager().getPackageInfo(DashNetApplication.getInstance().getPackageName(), 0).versionName;
				intent.putExtra(Intent.EXTRA_SUBJECT, appName+" "+version);
			} catch (Exception e) {
				Log.e(TAG,"Couldn't set versionNmae "+e.getMessage());
			}
			
			// The mail body is the current config text from DashProxyService.
			intent.putExtra(Intent.EXTRA_TEXT, DashProxyService.loadConfig().toString());
			intent.setData(Uri.parse("mailto:support@app-support.example"));
			// Starts the mail app in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				// A device with no app for mailto intents gets a toast instead of a crash.
				Toast.makeText(getActivity(), "Sorry, no e-mail app is installed", Toast.LENGTH_LONG).show();
			} catch(IllegalStateException iEx) {
				Log.e(TAG,"We get here once in a while, have fun while you are there. Exception:"+iEx.getMessage());
			}
		}
		else if(prefsKey.equals("pref_key_ssl_accelerate")) {
			Activity act = this.getActivity();
			if(act instanceof MultiBrowserActivity) {
				// Turning SSL on without the certificate starts the installer and returns before
				// the config is pushed.
				if(sharedPreferences.getBoolean("pref_key_ssl_accelerate", false)) {
					if(!((MultiBrowserActivity)act).isWeltaDexCACertInstalled()) {
						((MultiBrowserActivity)act).invokeCACertInstaller(MultiBrowserActivity.SSL_ACCELERATION_ENABLED);
						return;
					}
				}
				else {
					// Turning SSL off also unchecks the checkbox widget when it still shows
					// checked, so the screen matches the stored value.
					if(((CheckBoxPreference)this.findPreference("pref_key_ssl_accelerate")).isChecked()) {
						((CheckBoxPreference)this.findPreference("pref_key_ssl_accelerate")).setChecked(false);
					}
				}
			}
			
			ActAPI.setActConfig(DashProxyService.loadConfig());
		}
		else {
			// Any other key pushes the whole current config rather than the single changed value.
			ActAPI.setActConfig(DashProxyService.loadConfig());
		}
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		// Nothing needed
		
	}
}
