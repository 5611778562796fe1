/*
 * Tests the savings dashboard against the stubbed engine and Robolectric's traffic counters.
 * Engine stats and mobile byte counts are pushed in first, then the savings fragment is swapped
 * into the main container, and its table rows and battery pictures are read back. The data plan
 * popup is driven through its unit spinner, number picker and date picker. Results are checked in
 * the shared preferences and in a freshly shown savings view.
 */
package com.weltadex.dash.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.IActStatsUpdateHandler;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SavingsTest {
    private DashNetMainActivity activity;

    /**
     * Waits until the activity's startup has put the purchase page in the main container, so a
     * test's own replace of that container comes after it.
     */
    @Before
    public void start() throws Exception {
        ControllerStandIn.start();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        AndroidRun.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout) instanceof PurchaseWebViewFragment, 5000);
    }

    private View showSavings() throws Exception {
        // Executing pending transactions builds the fragment's view at once; the short run
        // afterwards gives queued work time to finish before the layout is read.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.multiviewrelativelayout, new SavingsFragment()).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        AndroidRun.forMillis(50);
        return activity.findViewById(R.id.savingsLayout);
    }

    /**
     * Each row read must hold at least three TextView cells; the tests read rows 1 to 6.
     */
    private static String row(View savings, int i) {
        TableRow row = (TableRow) ((TableLayout) savings.findViewById(R.id.savings_table)).getChildAt(i);
        return ((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText() + " | " + ((TextView) row.getChildAt(2)).getText();
    }

    /**
     * The resource id the drawable was created from tells which battery level picture is showing.
     */
    private static int battery(View savings, int id) {
        return shadowOf(((ImageView) savings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Job 10: the three columns from the engine's counts and mobile traffic, trip reset, data plan popup.
    @Test
    public void showsColumnsResetsTripAndSetsDataPlan() throws Exception {
        // Both reports arrive before the savings screen exists, so the figures asserted below come
        // from stats delivered earlier.
        ShadowActAPI.getStatsUpdateHandler().actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_PROXY, 300, 100, 200, 0);
        ShadowActAPI.getStatsUpdateHandler().actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_CLIENT, 800, 200, 500, 0);
        // 125,000,000 bytes shows as 125.0 MB, half the 250.0 MB limit used while no plan is
        // stored, hence 50% in the middle column.
        ShadowTrafficStats.setTotalRxBytes(125000000);
        ShadowTrafficStats.setMobileRxBytes(125000000);
        View savings = showSavings();
        // In the outer columns Saved plus Over Air equals To Apps (900 + 600 = 1500), and 900 /
        // 1500 gives the 60%.
        assertEquals("60% | 50% | 60%", row(savings, 1));
        assertEquals("Saved 900B | Plan Savings 300B | Saved 900B", row(savings, 2));
        assertEquals("To Apps 1.5 KB | Plan Limit 250.0 MB | To Apps 1.5 KB", row(savings, 3));
        assertEquals("Over Air 600B | Consumed 125.0 MB | Over Air 600B", row(savings, 4));
        assertEquals("Mobile 125.0 MB", row(savings, 6).split(" \\| ")[0]);
        assertEquals(R.drawable.battery_60, battery(savings, R.id.battery_alltime));
        assertEquals(R.drawable.battery_50, battery(savings, R.id.battery_dataplan));

        // Trip reset zeroes only the third column; the all-time and plan figures stay.
        savings.findViewById(R.id.button_trip).performClick();
        assertEquals("60% | 50% | 0%", row(savings, 1));
        assertEquals("Saved 900B | Plan Savings 300B | Saved 0B", row(savings, 2));
        // The day count and what follows are cut off, since the days remaining depend on today's
        // date.
        assertEquals("Mobile 125.0 MB | Remaining", row(savings, 6).replaceAll(" [0-9]+ Days.*", ""));

        savings.findViewById(R.id.button_dataplan).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ((Spinner) popup.getContentView().findViewById(R.id.dataplan_units)).setSelection(1);
        // Lets the spinner's callback run first; it resets the limit for the new unit, so setting
        // the picker before it would lose the 5.
        AndroidRun.forMillis(50);
        ((NumberPicker) popup.getContentView().findViewById(R.id.dataplan_number_picker)).setValue(5);
        ((DatePicker) popup.getContentView().findViewById(R.id.dataplan_date_picker)).updateDate(2013, 0, 15);
        popup.getContentView().findViewById(R.id.dataplan_done).performClick();
        assertFalse(popup.isShowing());
        assertEquals(5, DashNetApplication.prefs().getInt("dataplan_limit", 0));
        assertEquals(1, DashNetApplication.prefs().getInt("dataplan_units", 0));
        assertEquals(15, DashNetApplication.prefs().getInt("dataplan_day", 0));
        // Unit 1 with limit 5 is a 5 GB plan, so 125 MB used is about 2.5%, shown as 2%.
        assertEquals("60% | 2% | 0%", row(showSavings(), 1));
    }

    // Popup rules: the stored limit in its unit's range; switching units stores them and resets the limit and range (GB: 3 of 1..10, MB: 250 of 1..500).
    @Test
    public void dataPlanUnitsSetLimitRange() throws Exception {
        DashNetApplication.prefs().edit().putInt("dataplan_units", 1).putInt("dataplan_limit", 5).commit();
        View savings = showSavings();
        savings.findViewById(R.id.button_dataplan).performClick();
        View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        NumberPicker limit = (NumberPicker) content.findViewById(R.id.dataplan_number_picker);
        assertEquals(5, limit.getValue());
        assertEquals(10, limit.getMaxValue());
        ((Spinner) content.findViewById(R.id.dataplan_units)).setSelection(0);
        AndroidRun.forMillis(50);
        assertEquals(250, limit.getValue());
        assertEquals(500, limit.getMaxValue());
        assertEquals(0, DashNetApplication.prefs().getInt("dataplan_units", -1));
        ((Spinner) content.findViewById(R.id.dataplan_units)).setSelection(1);
        AndroidRun.forMillis(50);
        // Switching back gives the default 3, not the stored 5, so the stored limit survives only
        // the popup's first callback.
        assertEquals(3, limit.getValue());
        assertEquals(10, limit.getMaxValue());
    }

    // The popup's first unit callback, for the restored unit, keeps the stored limit, and done saves it.
    @Test
    public void dataPlanPopupKeepsStoredLimit() throws Exception {
        DashNetApplication.prefs().edit().putInt("dataplan_units", 1).putInt("dataplan_limit", 5).commit();
        showSavings().findViewById(R.id.button_dataplan).performClick();
        AndroidRun.forMillis(50);
        View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(5, ((NumberPicker) content.findViewById(R.id.dataplan_number_picker)).getValue());
        content.findViewById(R.id.dataplan_done).performClick();
        assertEquals(5, DashNetApplication.prefs().getInt("dataplan_limit", 0));
    }

    // Projection with fewer days left than passed: use grows by the fraction left/passed, e.g. 4 left of 30 gives 125 MB * 30/26.
    @Test
    public void projectionScalesByFractionOfPeriodLeft() throws Exception {
        // The renewal day is set five days past today, and the day count is then read from the
        // screen, so month ends do not affect the test.
        DashNetApplication.prefs().edit().putInt("dataplan_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 5).commit();
        ShadowTrafficStats.setTotalRxBytes(125000000);
        ShadowTrafficStats.setMobileRxBytes(125000000);
        View savings = showSavings();
        int left = Integer.parseInt(row(savings, 6).replaceAll(".*Remaining ([0-9]+) Days.*", "$1"));
        // The expected figure simplifies to 125 × 30 / (30 − left), e.g. "Projected 144.2 MB" with
        // 4 days left; Locale.US fixes the decimal point.
        assertEquals(String.format(Locale.US, "Projected %.1f MB", 125 * (left / (30.0 - left) + 1)), row(savings, 5).split(" \\| ")[1]);
    }

    // SavingsLayout tells the fragment when laid out: a table over a third of the height gets half the space below the buttons, at least 150.
    @Test
    public void layoutSharesHeightBetweenBatteriesAndTable() throws Exception {
        View savings = showSavings();
        int table = savings.findViewById(R.id.table_scroller).getLayoutParams().height;
        int batteries = savings.findViewById(R.id.battery_layout).getLayoutParams().height;
        // The two heights set after layout share one space: 600 gives the table 300, while 200
        // gives it the floor of 150.
        assertEquals(Math.max((table + batteries) / 2, 150), table);
    }
}
