/*
 * Shows a live table of statistics: rows from a JSON result delivered by AsyncStatsTask, then the
 * device's traffic counters, device memory figures and the memory use of the process whose name
 * equals the app's package name. onCreateView records the running processes once and requests the
 * first result. handle rebuilds the table and, two seconds later on mHandler, requests the next
 * one, so each result drives the refresh loop until onDestroyView clears mHandler.
 */
package com.weltadex.dash.dashboard;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsFragment extends Fragment implements AsyncStatsTask.StatsListener {
	private static final String TAG = "StatsActivity";
	private static final int REFRESH_AFTER_MSECS = 2000;
	private TableLayout mTableLayout;
    private Handler mHandler;
	/**
	 * Pid to process name, sorted by pid and filled once per view creation, so processes started
	 * later never appear.
	 */
	private Map<Integer, String> pidMap;
	private ActivityManager am;
	/**
	 * Reused on every refresh; getMemoryInfo overwrites its fields in place.
	 */
	private ActivityManager.MemoryInfo mi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.activity_stats, container, false);
    	
    	// getIdentifier returns 0 when no drawable has that name, and in that case the layout's
    	// own background stays.
    	int background_id = DashNetApplication.getInstance().getResources().getIdentifier("main_background", "drawable", DashNetApplication.getInstance().getPackageName());
		if (0 != background_id) {
	        view.setBackgroundResource(background_id);
		}
		
		mTableLayout = (TableLayout) view.findViewById(R.id.stats_table);
		mHandler = new Handler();
        am = (ActivityManager) DashNetApplication.getInstance().getSystemService( Context.ACTIVITY_SERVICE );
        mi = new ActivityManager.MemoryInfo();
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        pidMap = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo pi : procList) {
        	pidMap.put(pi.pid, pi.processName);
        }
        // Starts the loop: the result comes back through handle, which schedules each later
        // request.
        AsyncStatsTask.getStats(this);
	    
        return view;
    }
    
	@Override
	public void onDestroyView() {
		// Stops the refresh loop that onCreateView starts.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
    
	@Override
	public void handle(JSONObject stats) {
	    Log.i(TAG,"Received stats -> " + stats);
	    // A result that arrives after the view is gone is dropped.
	    if (getView() == null) {
	    	return;
	    }
	    // Each result replaces all rows instead of adding below the old ones.
	    mTableLayout.removeAllViews();
	    
	    // An exception from parsing returns before the next request is posted, so refreshing stops
	    // for this view.
	    try {
		    parseJSONObject(stats);
	    } catch (Exception e) {
	    	Log.e(TAG,"handle parseJSONObject Exception " + e.getMessage());
	    	return;
	    }

	    add("Total In Bytes", "" + TrafficStats.getTotalRxBytes());
	    add("Total Out Bytes", "" + TrafficStats.getTotalTxBytes());
	    add("Total Mobile In Bytes", "" + TrafficStats.getMobileRxBytes());
	    add("Total Mobile Out Bytes", "" + TrafficStats.getMobileTxBytes());
	    am.getMemoryInfo(mi);
	    add("memoryInfo.availMem", "" + mi.availMem);
	    add("memoryInfo.lowMemory", "" + mi.lowMemory);
	    add("memoryInfo.threshold", "" + mi.threshold);
	    
	    // A one-element array, so each process is queried on its own; pidlist[0] also serves as
	    // the current pid for the name lookup below.
	    int pidlist[] = {0};
	    Collection<Integer> keys = pidMap.keySet();
	    for(int key: keys) {
	    	pidlist[0] = key;
	    	Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pidlist);
	    	for (Debug.MemoryInfo pidMemoryInfo: memoryInfoArray) {
	    		// Every recorded pid is queried, but only the process named like the package adds
	    		// rows.
	    		if (DashNetApplication.getInstance().getPackageName().equals(pidMap.get(pidlist[0]))) {
	    			Log.i(TAG, String.format("** MEMINFO in pid %d [%s] **\n",pidlist[0],pidMap.get(pidlist[0])));
				    add("pidMemoryInfo.getTotalPrivateDirty", "" + pidMemoryInfo.getTotalPrivateDirty());
				    add("pidMemoryInfo.getTotalPss", "" + pidMemoryInfo.getTotalPss());
				    add("pidMemoryInfo.getTotalSharedDirty", "" + pidMemoryInfo.getTotalSharedDirty());
	    		}
		    }	    		
	    }
	    
        // The next request is timed from when this result was shown, not at a fixed rate.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	AsyncStatsTask.getStats(StatsFragment.this);
            }
        }, REFRESH_AFTER_MSECS);
	}
	
	/**
	 * Walks the object depth first. A nested object adds a row with its key and a blank value,
	 * then its own rows, whose keys get no prefix: {"a":{"b":1}} gives the rows a/blank and b/1.
	 * Other values are read with getString.
	 */
	public void parseJSONObject(JSONObject obj) {
		Iterator<?> keys = obj.keys();
		 
	    while( keys.hasNext() ){
	        String key = (String)keys.next();
	        try {
	        	JSONObject nextObj = obj.optJSONObject(key);
	        	if (nextObj != null) {
	        		add(key, " ");
	        		parseJSONObject(nextObj);
	        	} else {
	        		add(key,obj.getString(key));
	        	}
	        } 
	        catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }	    		
	}
	
	/**
	 * Needs getView() to be non-null, which handle checks first; rows are inflated without a
	 * parent and added to mTableLayout by hand.
	 */
	@SuppressLint("InflateParams")
	protected void add(String key, String value) {
		LayoutInflater layoutInflater = LayoutInflater.from(getView().getContext());
		if (layoutInflater != null) {
		    TableRow row = (TableRow) layoutInflater.inflate(R.layout.stat_table_row, null);
		    
		    TextView keyView = (TextView)row.findViewById(R.id.stat_row_key);
		    keyView.setText(key);
		    TextView valueView = (TextView)row.findViewById(R.id.stat_row_value);
		    valueView.setText(value);
		    
		    mTableLayout.addView(row);
		}
	}
}
