package com.weltadex.dash.extras;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weltadex.dash.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Support-library fragment that shows an android.preference screen in a list. The
 * PreferenceManager calls it needs are hidden in the SDK, so they are reached by reflection.
 */
public class PreferenceListFragment extends Fragment {
    private static final String TAG = "PreferenceListFragment";

    /**
     * Request codes below this one are left to the host activity.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    public interface OnPreferenceAttachedListener {
        void onPreferenceAttached(PreferenceScreen root, int xmlId);
    }

    private PreferenceManager mPreferenceManager;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is made here, so a subclass can set the preferences file name right after
        // super.onCreate and before adding its screen.
        try {
            // Hidden constructor taking (Activity, request code). If reflection fails, the manager
            // stays null, and callManager and findPreference return null.
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "PreferenceManager not created " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preference_list_content, container, false);
        mList = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding here and after addPreferencesFromResource shows a screen added in onCreate once
        // the list exists.
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The manager is not tied to the host's lifecycle, so stop and destroy are passed on by
        // hand.
        callManager("dispatchActivityStop");
    }

    @Override
    public void onDestroyView() {
        // Dropped with the view; bindPreferences skips binding until a new list is made.
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager("dispatchActivityDestroy");
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    /**
     * Inflates the XML into the current screen (a new one if there is none yet), shows it and
     * tells the host activity.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        try {
            // Looked up on every call; if lookup or invocation fails, the catch below logs it and
            // the screen stays as it was.
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            PreferenceScreen screen = (PreferenceScreen) inflate.invoke(mPreferenceManager, getActivity(), preferencesResId, getPreferenceScreen());

            Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            setPreferences.setAccessible(true);
            setPreferences.invoke(mPreferenceManager, screen);

            bindPreferences();
            // Told only when the host activity implements the listener.
            if (getActivity() instanceof OnPreferenceAttachedListener) {
                ((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(screen, preferencesResId);
            }
        } catch (Exception e) {
            Log.e(TAG, "addPreferencesFromResource " + e.getMessage());
        }
    }

    public Preference findPreference(String key) {
        if (mPreferenceManager == null) {
            return null;
        }
        return mPreferenceManager.findPreference(key);
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen");
    }

    // The list exists only between onCreateView and onDestroyView; the screen is bound whenever
    // both are there.
    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mList != null) {
            screen.bind(mList);
        }
    }

    private Object callManager(String name) {
        if (mPreferenceManager == null) {
            return null;
        }
        try {
            // Reaches only methods without parameters, and the name must match the hidden method
            // exactly.
            Method m = PreferenceManager.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager);
        } catch (Exception e) {
            Log.e(TAG, name + " " + e.getMessage());
            // Any failure, including a method that can't be found, is logged and read as null.
            return null;
        }
    }
}
