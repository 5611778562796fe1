/*
 * Fetches the access regions through a ControlTask and keeps the last parsed answer. handle builds
 * a fresh name list and name-to-accelerator map, then swaps both in under the object's lock. The
 * getters are also synchronized, so a reader sees either the old pair or the new pair, never one
 * of each. Until the first usable answer, both are empty.
 */
package com.weltadex.dash;

import android.util.Log;

import com.weltadex.controlplane.ControlTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The internet access regions offered by the licence check: each region's name and accelerator,
 * in the order given. An answer with no "regions" leaves the list empty.
 */
public class ActRegionsInfo implements ControlTask.ControlListener {
    private static final String TAG = "ActRegionsInfo";
    private static ActRegionsInfo instance = null;

    private Map<String, String> regionAccels = new HashMap<String, String>();
    private List<String> orderedRegionNames = new ArrayList<String>();

    public static synchronized ActRegionsInfo getInstance() {
        if (instance == null) {
            instance = new ActRegionsInfo();
        }
        return instance;
    }

    public void loadRegionInfo() {
        // The answer comes back through handle.
        new ControlTask(this).getRegions();
    }

    /**
     * Reads {"regions": [{"name": ..., "accelerator": ...}, ...]}.
     */
    @Override
    public void handle(JSONObject response) {
        // A null answer keeps the previous lists instead of clearing them.
        if (response == null) {
            Log.e(TAG, "loadRegionInfo no answer");
            return;
        }
        JSONArray regions = response.optJSONArray("regions");
        Map<String, String> accels = new HashMap<String, String>();
        List<String> names = new ArrayList<String>();
        if (regions != null) {
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.optJSONObject(i);
                // An entry missing either key is skipped. A repeated name is listed twice while
                // the map keeps the later accelerator: two "eu" entries with accelerators a and b
                // give names [eu, eu] and eu mapped to b.
                if (region != null && region.has("name") && region.has("accelerator")) {
                    names.add(region.optString("name"));
                    accels.put(region.optString("name"), region.optString("accelerator"));
                }
            }
        }
        synchronized (this) {
            regionAccels = accels;
            orderedRegionNames = names;
        }
        Log.d(TAG, "regions " + names);
    }

    public synchronized Map<String, String> getAllRegionAccels() {
        return regionAccels;
    }

    public synchronized List<String> getOrderedRegionNames() {
        return orderedRegionNames;
    }
}
