/*
 * Keeps a typed-URL history and serves it as an ArrayAdapter with substring filtering, for example
 * for an address box's dropdown. All URLs live in the static urlList, which is serialized to the
 * "URLHistory" file in the app's data directory. The constructor loads the file, or seeds the list
 * from initialHistoryArray when nothing loads, and saves it straight away. The filter copies
 * urlList under its lock, keeps the entries that contain the typed text, and publishResults moves
 * them into urlResults, the list the adapter displays. getInstance hands out one shared instance
 * created on first use.
 */
package com.weltadex.dash.web;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class URLHistory extends ArrayAdapter<String> implements Filterable {

    private static final String TAG = "URLHistory";
    private static URLHistory instance = null;
    /**
     * The full history, shared by all instances; reads and writes to it in this class take its own
     * monitor, except the serialization in saveList.
     */
    private static ArrayList<String> urlList = new ArrayList<String>();
    /**
     * The list the adapter was built on, so its contents are what the dropdown shows; only
     * publishResults changes it.
     */
    private static ArrayList<String> urlResults = new ArrayList<String>();
    
    /**
     * Seed entries, used only when no saved list loads. Field initializers run before the
     * constructor body, so the control-plane entry is built at construction.
     */
    public String [] initialHistoryArray = {
            "http://",
            "https://",
            "http://www.",
            "https://www.",
            ActAPI.actGetControlPlane() + "/" + DashNetApplication.getInstance().getString(R.string.dashboard_url_suffix),
            "corp.sample-vendor.example/accelerator",
            "localhost:8008",
            "about:blank",
            "bbc.co.uk/news",
            "nytimes.com",
            "wsj.com",
            "google.com",
            "maps.google.com",
            "sfgate.com",
            "npr.org",
            "weather.gov",
            "cartalk.com",
            "latimes.com",
            "salesforce.com",
            "weather.com",
            "noaa.gov",
            "bing.com",
            "nasdaq.com",
            "bloomberg.com",
            "amazon.com",
            "irs.gov",
            "united.com",
            "delta.com",
            "britishairways.com",
            "americanairlines.com",
            "southwestairlines.com",
            "hawaiianairlines.com",                    
            "travelocity.com",               
            "youtube.com",
            "iht.com",
            "chicagotimes.com",
            "sfgate.com",
            "yelp.com",
            "gmail.com",
            "cnn.com",
            "nyse.com",
            "aljazeera.com",
            "enenews.com",
            "salon.com",
                
            "sample-vendor.example",
            "preso.sample-vendor.example",
            "sample-product.example",
            "content-use.sample-vendor.example/demofiles",
            "content-usw.sample-vendor.example/demofiles",
            "content.sample-vendor.example/demofiles",
            "localhost:8008/api/stats",
            "localhost:8008/api/config",
            "localhost:8008/html/config",
            "localhost:8008/html/stats",

            "yahoo.com",
            "facebook.com",
            "twitter.com",
            "baidu.com",
            "wikipedia.org",
            "live.com",
            "qq.com",
            "taobao.com",
            "blogspot.com",
            "linkedin.com",
            "ebay.com",
            "msn.com",
            "wordpress.com",
            "travel.yahoo.com",
                
            "http://www.eicar.org/download/eicar.com.txt", // Virus Test
            "http://www.kaspersky.com/test/wmuf", // Virus Test
    };

    /**
     * Appends with no duplicate check, then rewrites the whole file.
     */
    public void addUrlToHistory(String url) {
    	synchronized (urlList) {
    		urlList.add(url);
    	}
    	saveList(); // save immediately
    }

    public URLHistory() {
        // The adapter is backed by urlResults, not urlList, so it shows only the current filter
        // results.
        super(DashNetApplication.getInstance().getApplicationContext(), R.layout.url_history_dropdown_item, urlResults);
        Object obj;
        obj = loadList();
        // Anything other than an ArrayList, including null from a missing or unreadable file,
        // leads to the seed list.
        if (obj instanceof ArrayList) {
        	urlList.addAll((ArrayList<String>)obj);
        	Log.d(TAG, "ArrayList restored count " + this.getCount());
        } else {
        	Log.d(TAG, "ArrayList new");
	        for (String url : initialHistoryArray) {
	            urlList.add(url);
	        }
        }
        saveList(); // save immediately
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults f = new FilterResults();
                if (constraint != null) {
                    ArrayList<String> lstResults = new ArrayList<String>();
                    ArrayList<String> urls;
                    // The list is copied under its lock, as the UI thread may add to it meanwhile.
                    synchronized (urlList) {
                        urls = new ArrayList<String>(urlList);
                    }
                    for (String url : urls) {
                        if (url.contains(constraint)) {
                            lstResults.add(url);
                            Log.d(TAG,"performFiltering contains " + url + " " + constraint);
                        }
                    }
                    f.values = lstResults;
                    f.count = lstResults.size();
                }
                return f;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.d(TAG,"publishResults constraint " + constraint + " " + results.count);

                // Runs on the UI thread. Old results are always cleared; zero matches invalidates
                // the data set, so the dropdown shows nothing.
                urlResults.clear();
                if (results.count > 0) {
                    urlResults.addAll((Collection<String>) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static URLHistory getInstance(){
        if(instance == null){
            instance = new URLHistory();

        }
        return instance;
    }


    private Object loadList(){
        Object obj = null;
        FileInputStream f_in = null;
        try{
        // Any failure while opening or reading is logged and gives null; the stream is then closed
        // quietly.
        f_in = new FileInputStream(dataDir() + "/URLHistory");

        ObjectInputStream obj_in = new ObjectInputStream (f_in);

        // Read an object
        obj = obj_in.readObject();
        obj_in.close();
        }catch(Exception e){

            Log.e(TAG, "loadData " + e.getMessage());
            try {
                if (f_in != null)
                    f_in.close();
            } catch (Exception ce) {
            }
        }

        return obj;
    }


    public void saveList(){
        FileOutputStream f_out = null;
        try{
            // The file is overwritten each time with the whole list.
            f_out = new FileOutputStream(dataDir() + "/URLHistory");
            ObjectOutputStream obj_out = new ObjectOutputStream (f_out);
            // Write object with ObjectOutputStream
            obj_out.writeObject(urlList);
            obj_out.flush();
            obj_out.close();

        }catch(Exception e){
            Log.e(TAG, "saveData " + e.getMessage());
            try {
                if (f_out != null)
                    f_out.close();
            } catch (Exception ce) {
            }
        }

    }

    /**
     * Returns the app's private data directory from PackageManager, or null if the package lookup
     * fails.
     */
    public String dataDir() {
        PackageManager packageManager = DashNetApplication.getInstance().getPackageManager();
        String packageName = DashNetApplication.getInstance().getPackageName();
        String dir = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            Log.d(TAG,"dataDir " + packageInfo.applicationInfo.dataDir);
            dir = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("devuser", "Error Package name not found ", e);
        }
        return dir;
    }

}
