/*
 * Checks DataPlanChartFragment's chart of usage history per network. Before each test a history
 * file is written to the app's data dir with WWAN, empty Wifi and VPN entries, each point being a
 * time and two byte counts, and the fragment is added to a plain FragmentActivity. choose selects
 * a network in the spinner and returns the single GraphicalView the fragment puts in chart_layout;
 * its dataset and renderer are then inspected.
 */
package com.weltadex.dash.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.IActStatsUpdateHandler;
import com.weltadex.dash.stats.LocalStatsService;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class DataPlanChartTest {
    /**
     * Two timestamps exactly one day (86,400,000 ms) apart.
     */
    private static final long DAY1 = 1700000000000L;
    private static final long DAY2 = DAY1 + 86400000L;
    private FragmentActivity activity;
    private DataPlanChartFragment chart;

    @Before
    public void showChart() throws Exception {
        // Written before the activity starts, so the fragment reads this history when it is
        // created. The last VPN point, [DAY2,7], has only one count.
        FileOutputStream out = new FileOutputStream(DashNetApplication.dataDir() + "/localstats_history.json");
        out.write(("{\"WWAN\":[[" + DAY1 + ",10000,2000],[" + DAY2 + ",5000,1000]],\"Wifi\":[],"
                + "\"VPN\":[[" + DAY1 + ",10000,1000],[" + DAY2 + ",4000,500],[" + DAY2 + ",7]]}").getBytes("UTF-8"));
        out.close();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        chart = addChart();
    }

    private DataPlanChartFragment addChart() throws Exception {
        DataPlanChartFragment fragment = new DataPlanChartFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Lets the fragment transaction commit and its view be built before the test uses it.
        AndroidRun.forMillis(50);
        return fragment;
    }

    private static int chosen(DataPlanChartFragment fragment) {
        return ((Spinner) fragment.getView().findViewById(R.id.dataplan_spinner)).getSelectedItemPosition();
    }

    // Chooses a network on the screen and returns the chart it put in chart_layout.
    private GraphicalView choose(int pos) throws Exception {
        ((Spinner) chart.getView().findViewById(R.id.dataplan_spinner)).setSelection(pos);
        // Gives the spinner's selection callback time to rebuild the chart.
        AndroidRun.forMillis(50);
        LinearLayout chartLayout = (LinearLayout) chart.getView().findViewById(R.id.chart_layout);
        // Exactly one child, so each selection replaces the previous chart instead of adding
        // another.
        assertEquals(1, chartLayout.getChildCount());
        return (GraphicalView) chartLayout.getChildAt(0);
    }

    private static List<Double> ys(XYSeries series) {
        List<Double> ys = new ArrayList<Double>();
        for (int i = 0; i < series.getItemCount(); i++) {
            ys.add(series.getY(i));
        }
        return ys;
    }

    // Job 12: mobile history summed day by day in KB, the current point on top, plan limit over the billing period, projection.
    @Test
    public void chartsHistoryCurrentPointPlanLimitAndProjection() throws Exception {
        LocalStatsService stats = LocalStatsService.getInstance();
        // Setting both the mobile and total received counts to 3000 makes all 3000 bytes count as
        // mobile.
        ShadowTrafficStats.setTotalRxBytes(3000);
        ShadowTrafficStats.setMobileRxBytes(3000);
        stats.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_PROXY, 0, 0, 400, 0);
        stats.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_CLIENT, 0, 0, 1000, 0);

        // Choosing another network and then WWAN again forces a rebuild with the stats just fed
        // in, because position 0 is already selected.
        choose(1);
        GraphicalView view = choose(0);
        XYMultipleSeriesDataset data = view.getDataset();
        assertEquals(4, data.getSeriesCount());
        assertArrayEquals(new String[] {"Bar", "Bar", "Line", "Line"}, view.getTypes());
        // The second counts sum day by day in thousands of bytes: 2000 gives 2.0, then 2000+1000
        // gives 3.0. The 3.6 adds 0.6 derived from the client and proxy counts fed in (1000 and
        // 400), and the last point is 0.
        assertEquals(List.of(2.0, 3.0, 3.6, 0.0), ys(data.getSeriesAt(0)));
        // 10000 gives 10.0 and 10000+5000 gives 15.0; 18.0 adds the 3000 mobile bytes; the last
        // point is 0.
        assertEquals(List.of(10.0, 15.0, 18.0, 0.0), ys(data.getSeriesAt(1)));
        assertEquals(DAY2, (long) data.getSeriesAt(1).getX(1));
        // The plan limit is a flat line of two points at 250000.
        assertEquals(List.of(250000.0, 250000.0), ys(data.getSeriesAt(2)));
        XYSeries projection = data.getSeriesAt(3);
        // The projection starts at 3.0 and ends at the same x as the plan line and the last bar
        // point.
        assertEquals(3.0, projection.getY(0), 0);
        assertEquals(data.getSeriesAt(2).getX(1), projection.getX(1), 0);
        assertEquals(projection.getX(1), data.getSeriesAt(0).getX(3), 0);
        assertEquals(4, view.getRenderer().getSeriesRendererCount());
    }

    // VPN history is already cumulative (taken as is, not summed); short points are skipped; no plan series off WWAN.
    @Test
    public void vpnHistoryIsTakenAsIs() throws Exception {
        // Only two series, so there is no plan limit or projection off WWAN.
        GraphicalView view = choose(2);
        XYMultipleSeriesDataset data = view.getDataset();
        assertEquals(2, data.getSeriesCount());
        assertEquals(2, view.getTypes().length);
        // 10000 and 4000 are kept as 10.0 and 4.0 rather than summed. The point with one count is
        // skipped, the third point repeats the second and the last is 0.
        assertEquals(List.of(10.0, 4.0, 4.0, 0.0), ys(data.getSeriesAt(1)));
        // The second counts are still summed: 1000 gives 1.0, then 1000+500 gives 1.5.
        assertEquals(List.of(1.0, 1.5, 1.5, 0.0), ys(data.getSeriesAt(0)));
    }

    // The chooser starts on the network in use: WWAN on mobile data, Wifi otherwise.
    @Test
    public void chooserFollowsNetwork() throws Exception {
        // The default shadow network is mobile, so the spinner starts on WWAN at position 0.
        assertEquals(0, chosen(chart));
        ConnectivityManager cm = (ConnectivityManager) DashNetApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a newly added fragment starts on Wifi at position 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1, chosen(addChart()));
    }
}
