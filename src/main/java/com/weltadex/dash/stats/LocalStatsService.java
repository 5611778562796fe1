/*
 * Turns the cumulative byte counts the engine reports for proxy, client and VPN traffic, and the
 * device's TrafficStats counters, into running totals by adding only each counter's growth since
 * its previous reading. Each column is measured against a base LocalStatsSnapshot, which holds
 * iface, proxy, client and vpn totals and a time. Savings, percentages and per-interface figures
 * are the differences between a base and a snapshot taken at the moment of the call.
 * storeCurrentStats serializes the totals and bases and keeps a JSON history with one point per
 * day for each chart key. getInstance runs readStats once to load them back. Engine callbacks
 * change the totals under the instance lock and post listener calls and event handling to the main
 * thread.
 */
package com.weltadex.dash.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltadex.common.AppConfig;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.ActRegionsInfo;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.FeatureLicenseManager;
import com.weltadex.dash.actclient.IActEventHandler;
import com.weltadex.dash.actclient.IActGenericAlertHandler;
import com.weltadex.dash.actclient.IActNewReleaseAlertHandler;
import com.weltadex.dash.actclient.IActStatsUpdateHandler;
import com.weltadex.dash.web.MultiBrowserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the byte counts of the engine and of the device's interfaces as running totals that
 * survive engine restarts and reboots, the snapshots the savings columns measure from, and a daily
 * history; it also takes the engine's alerts and events.
 */
public class LocalStatsService implements IActStatsUpdateHandler, IActGenericAlertHandler, IActNewReleaseAlertHandler, IActEventHandler {
    private static final String TAG = "LocalStatsService";
    /**
     * Joined to DashNetApplication.dataDir() by string concatenation, which is why the name starts
     * with a slash.
     */
    private static final String STATS_FILE = "/localstats";
    private static final String HISTORY_FILE = "/localstats_history.json";
    /**
     * Keys of the history JSON; storeCurrentStats walks them in this order, so their index is the
     * pos passed to dataPoint (0 WWAN, 1 Wifi, 2 VPN).
     */
    private static final String WWAN = "WWAN";
    private static final String WIFI = "Wifi";
    private static final String VPN = "VPN";

    /**
     * Created lazily and guarded by the class lock in getInstance.
     */
    private static LocalStatsService instance = null;

    public interface LocalStatsListener {
        /**
         * Receives the percent, saved bytes and bytes to apps measured from pageLoadBase, always
         * on the main thread.
         */
        void LocalStatsUpdate(int savingsPercent, long saved, long bytes);
    }

    /**
     * Copy-on-write, so the main thread can iterate while another thread registers a listener.
     */
    private final List<LocalStatsListener> listeners = new CopyOnWriteArrayList<LocalStatsListener>();
    /**
     * Delivers listener updates and event handling on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Running totals grown by addGrowth; readStats replaces these objects, and the getters hand
     * out the live objects, which keep changing as reports arrive.
     */
    private LocalStats currentProxy = new LocalStats();
    private LocalStats currentClient = new LocalStats();
    private LocalStats currentVPN = new LocalStats();
    private LocalStats currentIface = new LocalStats();
    /**
     * The raw counts last reported, so only their growth is added; a smaller count means the
     * counter started again (engine restart, reboot) and is added whole.
     */
    private final LocalStats[] lastEngine = {new LocalStats(), new LocalStats(), new LocalStats()};
    /**
     * Null until the first getInterfaceStats call; it is also persisted, so after a reboot the
     * lower TrafficStats readings fall into addGrowth's restart case.
     */
    private LocalStats lastIfaceRaw = null;
    /**
     * Set under the lock in actStatsUpdate but read without it in isAvailable, hence volatile; it
     * becomes true on the first report of a known type.
     */
    private volatile boolean available = false;

    /**
     * Column bases. readStats replaces the first three and renews pageLoadBase; reset changes them
     * in place, so other holders of the same object see the move.
     */
    public LocalStatsSnapshot allTimeBase;
    public LocalStatsSnapshot tripBase;
    public LocalStatsSnapshot dataPlanBase;
    public LocalStatsSnapshot pageLoadBase;
    /**
     * Start of the history record of the day, and the snapshot of the last store.
     */
    private LocalStatsSnapshot dayBase = null;
    private LocalStatsSnapshot lastStored = null;

    /**
     * Every base starts at construction time; readStats may then replace them with saved ones.
     */
    private LocalStatsService() {
        allTimeBase = new LocalStatsSnapshot(this);
        tripBase = new LocalStatsSnapshot(this);
        dataPlanBase = new LocalStatsSnapshot(this);
        pageLoadBase = new LocalStatsSnapshot(this);
    }

    /**
     * The class lock means readStats runs once, before any caller can see the instance.
     */
    public static synchronized LocalStatsService getInstance() {
        if (instance == null) {
            instance = new LocalStatsService();
            instance.readStats();
        }
        return instance;
    }

    /**
     * The contains check keeps a listener from being called twice per update.
     */
    public void registerStatsListener(LocalStatsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * False when there is no active network, when it is not connected, or when it is not a mobile
     * network.
     */
    public boolean isConnectedWWAN() {
        ConnectivityManager cm = (ConnectivityManager) DashNetApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm.getActiveNetworkInfo();
        return activeNet != null && activeNet.isConnected() && activeNet.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns the live total, not a copy.
     */
    public synchronized LocalStats getCurrentProxy() {
        return currentProxy;
    }

    public synchronized LocalStats getCurrentClient() {
        return currentClient;
    }

    public synchronized LocalStats getCurrentVPN() {
        return currentVPN;
    }

    /**
     * Running totals of the device's interfaces from TrafficStats: mobile counts are WWAN, the
     * rest of the totals Wi-Fi. Fills stats, or a new object when it is null.
     */
    public synchronized LocalStats getInterfaceStats(LocalStats stats) {
        LocalStats raw = new LocalStats();
        // TrafficStats reports UNSUPPORTED (-1) when it cannot count, so every reading is floored
        // at 0.
        long totalRx = Math.max(0, TrafficStats.getTotalRxBytes());
        long totalTx = Math.max(0, TrafficStats.getTotalTxBytes());
        raw.WWANInBytes = Math.max(0, TrafficStats.getMobileRxBytes());
        raw.WWANOutBytes = Math.max(0, TrafficStats.getMobileTxBytes());
        // Everything that is not mobile is counted as Wi-Fi; for example, 5,000 bytes in total and
        // 1,200 mobile gives 3,800 Wi-Fi.
        raw.WifiInBytes = Math.max(0, totalRx - raw.WWANInBytes);
        raw.WifiOutBytes = Math.max(0, totalTx - raw.WWANOutBytes);
        // Bytes counted before the first look are not ours to count.
        if (lastIfaceRaw != null) {
            addGrowth(currentIface, lastIfaceRaw, raw);
        }
        // Kept so the next call adds only growth past this reading.
        lastIfaceRaw = raw;
        // The caller gets the totals copied into its own object, never currentIface itself.
        if (stats == null) {
            stats = new LocalStats();
        }
        stats.WifiInBytes = currentIface.WifiInBytes;
        stats.WifiOutBytes = currentIface.WifiOutBytes;
        stats.WWANInBytes = currentIface.WWANInBytes;
        stats.WWANOutBytes = currentIface.WWANOutBytes;
        return stats;
    }

    /**
     * Per counter: a last reading of 1,000 and a new one of 1,500 adds 500; a new reading of 300
     * is below 1,000, so the counter restarted and all 300 are added.
     */
    private static void addGrowth(LocalStats total, LocalStats last, LocalStats now) {
        total.WifiInBytes += now.WifiInBytes >= last.WifiInBytes ? now.WifiInBytes - last.WifiInBytes : now.WifiInBytes;
        total.WifiOutBytes += now.WifiOutBytes >= last.WifiOutBytes ? now.WifiOutBytes - last.WifiOutBytes : now.WifiOutBytes;
        total.WWANInBytes += now.WWANInBytes >= last.WWANInBytes ? now.WWANInBytes - last.WWANInBytes : now.WWANInBytes;
        total.WWANOutBytes += now.WWANOutBytes >= last.WWANOutBytes ? now.WWANOutBytes - last.WWANOutBytes : now.WWANOutBytes;
    }

    /**
     * Moves the snapshot to now, so its column counts from here.
     */
    public synchronized void reset(LocalStatsSnapshot base) {
        // Copies the fields of a fresh snapshot into base instead of replacing it, so references
        // to base held elsewhere move too.
        LocalStatsSnapshot now = new LocalStatsSnapshot(this);
        base.iface = now.iface;
        base.proxy = now.proxy;
        base.client = now.client;
        base.vpn = now.vpn;
        base.dateMillis = now.dateMillis;
    }

    // Bytes to the apps, through the proxy and through the VPN ("To Apps").
    private static long nativeTotal(LocalStatsSnapshot from, LocalStatsSnapshot to) {
        return (to.client.total() - from.client.total()) + (to.vpn.total() - from.vpn.total());
    }

    // Bytes over the air to and from the accelerators ("Over Air").
    private static long optimized(LocalStatsSnapshot from, LocalStatsSnapshot to) {
        return to.proxy.total() - from.proxy.total();
    }

    private static long saved(LocalStatsSnapshot from, LocalStatsSnapshot to) {
        // Floored at 0 when more went over the air than reached the apps; for example, 10,000,000
        // to apps and 7,000,000 over the air saves 3,000,000.
        return Math.max(0, nativeTotal(from, to) - optimized(from, to));
    }

    /**
     * The same sum as saved, limited to the WWAN halves of each total.
     */
    private static long savedWWAN(LocalStatsSnapshot from, LocalStatsSnapshot to) {
        long toApps = (to.client.totalWWAN() - from.client.totalWWAN()) + (to.vpn.totalWWAN() - from.vpn.totalWWAN());
        return Math.max(0, toApps - (to.proxy.totalWWAN() - from.proxy.totalWWAN()));
    }

    public synchronized int percent(LocalStatsSnapshot base) {
        LocalStatsSnapshot now = new LocalStatsSnapshot(this);
        long total = nativeTotal(base, now);
        // Integer division truncates: 3,000,000 saved of 10,000,000 gives 30. The result is 0 when
        // nothing reached the apps, which avoids dividing by zero.
        return total > 0 ? (int) (100 * saved(base, now) / total) : 0;
    }

    public synchronized long saved(LocalStatsSnapshot base) {
        return saved(base, new LocalStatsSnapshot(this));
    }

    public synchronized long savedWWAN(LocalStatsSnapshot base) {
        return savedWWAN(base, new LocalStatsSnapshot(this));
    }

    public synchronized long nativeTotal(LocalStatsSnapshot base) {
        return nativeTotal(base, new LocalStatsSnapshot(this));
    }

    public synchronized long optimized(LocalStatsSnapshot base) {
        return optimized(base, new LocalStatsSnapshot(this));
    }

    public synchronized long rawWifi(LocalStatsSnapshot base) {
        // getInterfaceStats(null) also advances lastIfaceRaw and currentIface, so each call here
        // adds any new interface growth to the totals.
        return getInterfaceStats(null).totalWifi() - base.iface.totalWifi();
    }

    public synchronized long rawWWAN(LocalStatsSnapshot base) {
        return getInterfaceStats(null).totalWWAN() - base.iface.totalWWAN();
    }

    /**
     * [ms, total, saved] between two snapshots for chart position pos (0 WWAN, 1 Wifi, 2 VPN).
     * WWAN and Wifi totals are the interface's bytes; the VPN total is the VPN's running total when
     * cumulative, else its growth, and its saving is the VPN's share of what was saved.
     */
    private static JSONArray dataPoint(int pos, LocalStatsSnapshot from, LocalStatsSnapshot to, boolean cumulative) {
        long total;
        long saved;
        if (pos == 1) {
            total = to.iface.totalWifi() - from.iface.totalWifi();
            // The Wi-Fi saving is whatever of the total saving is not WWAN saving, floored at 0.
            saved = Math.max(0, saved(from, to) - savedWWAN(from, to));
        } else if (pos == 2) {
            long vpnBytes = to.vpn.total() - from.vpn.total();
            long toApps = nativeTotal(from, to);
            // storeCurrentStats passes true, so the history holds the VPN's running total;
            // getCurrentDataPoint passes false and gets the growth since the last store.
            total = cumulative ? to.vpn.total() : vpnBytes;
            // Computed in double so the product cannot overflow a long; for example, 4,000 saved
            // with 1,000 of 8,000 app bytes through the VPN gives 500.
            saved = toApps > 0 ? (long) ((double) saved(from, to) * vpnBytes / toApps) : 0;
        } else {
            total = to.iface.totalWWAN() - from.iface.totalWWAN();
            saved = savedWWAN(from, to);
        }
        JSONArray point = new JSONArray();
        point.put(to.dateMillis);
        point.put(total);
        point.put(saved);
        return point;
    }

    /**
     * The point not yet in the history: what came since the last store.
     */
    public synchronized JSONArray getCurrentDataPoint(int pos) {
        // Before the first store there is no lastStored, so the point covers everything since
        // allTimeBase.
        return dataPoint(pos, lastStored != null ? lastStored : allTimeBase, new LocalStatsSnapshot(this), false);
    }

    /**
     * Returns null for a missing file or any read or parse failure; storeCurrentStats then starts
     * a new object.
     */
    public synchronized JSONObject readJSONHistory() {
        File file = new File(DashNetApplication.dataDir() + HISTORY_FILE);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            // A single read may return fewer bytes than asked for, so it loops until the buffer is
            // full or the stream ends, and only the bytes read are decoded.
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) break;
                read += n;
            }
            in.close();
            return new JSONObject(new String(buffer, 0, read, "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "readJSONHistory " + e.getMessage());
            return null;
        }
    }

    private long dataPlanLimit() {
        SharedPreferences prefs = DashNetApplication.prefs();
        // The setting is scaled by 1,000,000 and, with units 1, by another 1,000: the default 250
        // gives 250,000,000 bytes, or 250,000,000,000 with units 1.
        long limit = 1000000L * prefs.getInt("dataplan_limit", 250);
        if (prefs.getInt("dataplan_units", 0) == 1) {
            limit *= 1000;
        }
        return limit;
    }

    /**
     * The next billing day (dataplan_day) at midnight, after now.
     */
    private static Calendar billingPeriodEnd() {
        // Sets this month's dataplan_day at midnight and moves a month ahead if that is not after
        // now. With day 15, on the 20th the end is the 15th of next month; on the 10th it is the
        // 15th of this month.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.DAY_OF_MONTH, DashNetApplication.prefs().getInt("dataplan_day", 0));
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        if (end.getTimeInMillis() <= System.currentTimeMillis()) {
            end.add(Calendar.MONTH, 1);
        }
        return end;
    }

    private static Calendar billingPeriodStart() {
        // The period is exactly one calendar month before its end.
        Calendar start = billingPeriodEnd();
        start.add(Calendar.MONTH, -1);
        return start;
    }

    public synchronized JSONArray getDataPlanLimitArray() {
        long limit = dataPlanLimit();
        JSONArray arr = new JSONArray();
        // Two [ms, bytes] points at the same limit, drawing a flat line across the billing period.
        arr.put(new JSONArray().put(billingPeriodStart().getTimeInMillis()).put(limit));
        arr.put(new JSONArray().put(billingPeriodEnd().getTimeInMillis()).put(limit));
        return arr;
    }

    /**
     * The WWAN bytes of the period so far, and at the period's end at the same daily rate.
     */
    public synchronized JSONArray getDataPlanProjectedArray() {
        long now = System.currentTimeMillis();
        long start = billingPeriodStart().getTimeInMillis();
        long end = billingPeriodEnd().getTimeInMillis();
        long used = rawWWAN(dataPlanBase);
        // Scales usage by elapsed time against the period's length: 1,000,000 bytes after 10 days
        // of a 30-day period projects 3,000,000. When now is not after start, usage itself is
        // returned, which avoids a zero or negative divisor.
        long projected = now > start ? (long) ((double) used * (end - start) / (now - start)) : used;
        JSONArray arr = new JSONArray();
        arr.put(new JSONArray().put(now).put(used));
        arr.put(new JSONArray().put(end).put(projected));
        return arr;
    }

    /**
     * Compares year and day of year in the default Calendar's time zone.
     */
    private static boolean sameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Saves the totals and snapshots, starts the data plan column anew in a new billing period, and
     * writes the day's history record (one per day, replaced until the day ends).
     */
    public synchronized void storeCurrentStats() {
        LocalStatsSnapshot now = new LocalStatsSnapshot(this);
        // Checked only when stats are stored, so the data plan column moves to the new period at
        // the first store after the period starts.
        if (dataPlanBase.dateMillis < billingPeriodStart().getTimeInMillis()) {
            reset(dataPlanBase);
        }
        // On the first store ever the day starts now. On the first store of a new day it starts at
        // the previous store, so bytes sent between that store and midnight count toward the new
        // day.
        if (dayBase == null) {
            dayBase = now;
        } else if (!sameDay(dayBase.dateMillis, now.dateMillis)) {
            dayBase = lastStored != null ? lastStored : now;
        }
        try {
            JSONObject history = readJSONHistory();
            if (history == null) {
                history = new JSONObject();
            }
            String[] keys = {WWAN, WIFI, VPN};
            for (int pos = 0; pos < keys.length; pos++) {
                JSONArray arr = history.optJSONArray(keys[pos]);
                if (arr == null) {
                    arr = new JSONArray();
                    history.put(keys[pos], arr);
                }
                JSONArray point = dataPoint(pos, dayBase, now, true);
                int last = arr.length() - 1;
                // Element 0 of the last point is its time; a point from the same day is
                // overwritten, otherwise a new day's point is appended.
                if (last >= 0 && sameDay(arr.getJSONArray(last).getLong(0), now.dateMillis)) {
                    arr.put(last, point);
                } else {
                    arr.put(point);
                }
            }
            // A history failure is only logged; the totals below are still saved.
            FileOutputStream out = new FileOutputStream(DashNetApplication.dataDir() + HISTORY_FILE);
            out.write(history.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "storeCurrentStats history " + e.getMessage());
        }
        // Updated even when the history write failed, so the next current point counts from here.
        lastStored = now;
        try {
            // The write order must match readStats' read order exactly; pageLoadBase is not saved.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(DashNetApplication.dataDir() + STATS_FILE));
            out.writeObject(currentProxy);
            out.writeObject(currentClient);
            out.writeObject(currentVPN);
            out.writeObject(currentIface);
            out.writeObject(lastIfaceRaw);
            out.writeObject(allTimeBase);
            out.writeObject(tripBase);
            out.writeObject(dataPlanBase);
            out.writeObject(dayBase);
            out.writeObject(lastStored);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "storeCurrentStats " + e.getMessage());
        }
    }

    private void readStats() {
        File file = new File(DashNetApplication.dataDir() + STATS_FILE);
        // With no file, the fresh totals and bases from the constructor stay.
        if (!file.exists()) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            // If reading fails partway, the fields read before the failure keep their loaded
            // values and the rest keep their earlier ones.
            currentProxy = (LocalStats) in.readObject();
            currentClient = (LocalStats) in.readObject();
            currentVPN = (LocalStats) in.readObject();
            currentIface = (LocalStats) in.readObject();
            lastIfaceRaw = (LocalStats) in.readObject();
            allTimeBase = (LocalStatsSnapshot) in.readObject();
            tripBase = (LocalStatsSnapshot) in.readObject();
            dataPlanBase = (LocalStatsSnapshot) in.readObject();
            dayBase = (LocalStatsSnapshot) in.readObject();
            lastStored = (LocalStatsSnapshot) in.readObject();
            in.close();
            // Renewed after loading so page figures count from the loaded totals; the base built
            // in the constructor held the earlier totals.
            pageLoadBase = new LocalStatsSnapshot(this);
        } catch (Exception e) {
            Log.e(TAG, "readStats " + e.getMessage());
        }
    }

    @Override
    public void actStatsUpdate(int type, long wifiInBytes, long wifiOutBytes, long wwanInBytes, long wwanOutBytes) {
        final int percent;
        final long saved;
        final long bytes;
        // The totals are updated and the listener figures computed under one lock, so the three
        // figures agree; listeners are called outside it.
        synchronized (this) {
            LocalStats current;
            switch (type) {
                case ACT_STATS_PROXY:
                    current = currentProxy;
                    break;
                case ACT_STATS_CLIENT:
                    current = currentClient;
                    break;
                case ACT_STATS_VPN:
                    current = currentVPN;
                    break;
                default:
                    Log.e(TAG, "actStatsUpdate unknown type " + type);
                    return;
            }
            LocalStats now = new LocalStats();
            now.WifiInBytes = wifiInBytes;
            now.WifiOutBytes = wifiOutBytes;
            now.WWANInBytes = wwanInBytes;
            now.WWANOutBytes = wwanOutBytes;
            addGrowth(current, lastEngine[type], now);
            // The report replaces the previous reading, so the next report adds only its growth.
            lastEngine[type] = now;
            available = true;
            percent = percent(pageLoadBase);
            saved = saved(pageLoadBase);
            bytes = nativeTotal(pageLoadBase);
        }
        // Posted with the figures computed above; listeners run on the UI thread after this method
        // returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LocalStatsListener listener : listeners) {
                    listener.LocalStatsUpdate(percent, saved, bytes);
                }
            }
        });
    }

    @Override
    public void actGenericAlert(String title, String message) {
        // Alerts are only logged.
        Log.i(TAG, "actGenericAlert " + title + ": " + message);
    }

    @Override
    public void actNewReleaseAlert(String version, String url) {
        Log.i(TAG, "actNewReleaseAlert " + version + " " + url);
    }

    /**
     * Runs on the UI thread the app's own handling of the event, where it has one.
     */
    @Override
    public void actEvent(final int evt) {
        Log.d(TAG, "actEvent " + evt);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs; when there is no browser activity, the events that
                // need one are skipped.
                MultiBrowserActivity activity = MultiBrowserActivity.getInstance();
                switch (evt) {
                    case ACT_EVENT_LICENSE_EXHAUSTED:
                    case ACT_EVENT_LICENSE_RATE_LIMIT:
                    case ACT_EVENT_LICENSE_PENDING:
                        FeatureLicenseManager.getInstance().getLicense();
                        break;
                    case ACT_EVENT_REGIONS:
                        ActRegionsInfo.getInstance().loadRegionInfo();
                        break;
                    case ACT_EVENT_CONFIG:
                        AppConfig.refreshAppConfig(DashNetApplication.getInstance());
                        break;
                    case ACT_EVENT_RESET_STATS:
                        // All-time, trip and data plan columns restart; pageLoadBase is left as it
                        // is.
                        reset(allTimeBase);
                        reset(tripBase);
                        reset(dataPlanBase);
                        break;
                    case ACT_EVENT_CA_CERT:
                        if (activity != null) {
                            activity.invokeCACertInstaller(MultiBrowserActivity.INSTALL_CACERT_AT_STARTUP);
                        }
                        break;
                    case ACT_EVENT_VPN_START:
                    case ACT_EVENT_VPN_STOP:
                        if (activity != null) {
                            activity.processVPNStateChange();
                        }
                        break;
                    case ACT_EVENT_SHOW_AD:
                        if (activity != null) {
                            MultiBrowserActivity.showAdOrLoadIfrequired(true, null);
                        }
                        break;
                    case ACT_EVENT_REWARD_INFO:
                        if (activity != null && activity.purchaseWebViewFragment != null) {
                            activity.updateRewardInfo();
                        }
                        break;
                    default:
                        Log.i(TAG, "actEvent " + evt + " not handled");
                        break;
                }
            }
        });
    }

    /**
     * Answers the reward info as JSON; other events have no answer.
     */
    @Override
    public String actBlockingEvent(int evt) {
        Log.d(TAG, "actBlockingEvent " + evt);
        // Runs on the caller's thread, not posted. Only reward info is answered; a failure is
        // logged and yields null, as other events do.
        if (evt == ACT_EVENT_REWARD_INFO) {
            try {
                return new JSONObject(RewardManager.getInstance(DashNetApplication.getInstance()).getRewardInfo()).toString();
            } catch (Exception e) {
                Log.e(TAG, "actBlockingEvent " + e.getMessage());
            }
        }
        return null;
    }
}
