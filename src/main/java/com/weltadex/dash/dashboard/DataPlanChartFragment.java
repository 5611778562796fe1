/*
 * Draws a data usage history chart for the connection type picked in a spinner. Picking an item
 * runs onItemSelected. It resets the shared extremes xMin and yMax, builds a dataset from the
 * stored JSON history and the current data point given by LocalStatsService, and builds a matching
 * renderer. It then replaces the chart inside chart_layout with a combined chart of bar and line
 * series. For WWAN, plan limit and projected use lines are added as series 2 and 3, so the
 * dataset, the renderer and the series type array must agree on that count.
 */
package com.weltadex.dash.dashboard;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.extras.KBFormat;
import com.weltadex.dash.stats.LocalStatsService;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPlanChartFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    private static final String TAG = "DataPlanChartFragment";

    void log(String s) {
        Log.d("graph", s);
    }

    private View dataPlanChartView = null;
    private XYMultipleSeriesRenderer renderer = null;
    /**
     * Smallest timestamp seen while building a dataset. It starts at Long.MAX_VALUE so the first
     * point always lowers it, and it is reset together with yMax before each rebuild.
     */
    private long xMin = Long.MAX_VALUE;
    /**
     * Largest y value seen, after values are divided by 1000. It counts the stacked sum of saved
     * and total, plus the plan limit and projected points.
     */
    private double yMax = 0;

    public static final int TEXT_SIZE_LDPI = 13;
    public static final int TEXT_SIZE_MDPI = 18;
    public static final int TEXT_SIZE_HDPI = 20;
    public static final int TEXT_SIZE_XHDPI = 24;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        dataPlanChartView = inflater.inflate(R.layout.data_plan_chart, container, false);

        // Looks up an optional drawable named main_background at run time; getIdentifier returns 0
        // when no such resource exists, and the layout's own background is then kept.
        int background_id = DashNetApplication.getInstance().getResources().getIdentifier("main_background", "drawable",
                DashNetApplication.getInstance().getPackageName());

        if(background_id != 0) {
            dataPlanChartView.setBackgroundResource(background_id);
        }

        Spinner spinner = (Spinner) dataPlanChartView.findViewById(R.id.dataplan_spinner);
        spinner.setOnItemSelectedListener(this);
        // Preselects the row for the current network: 0 when WWAN is connected, otherwise 1. The
        // listener is attached first, so the chart for this row is drawn when the spinner reports
        // the selection.
        if(LocalStatsService.getInstance().isConnectedWWAN()) {
            spinner.setSelection(0);
        }
        else {
            spinner.setSelection(1);
        }
        return dataPlanChartView;
    }

    public void onClickMe(View v) {
        ChartFactory.getLineChartIntent(getActivity(), getDataset(0), getRenderer(0));
    }

    private XYMultipleSeriesRenderer getRenderer(int pos) { // 0==wwan 1=wifi 2=vpn
        // A new renderer is built on every call and also stored in the field; series renderers 0
        // and 1 style the saved and total series, in the same order the dataset adds them.
        renderer = new XYMultipleSeriesRenderer();
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setXLabelsColor(Color.YELLOW);
        renderer.setShowGrid(true);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        renderer.setChartTitle("Data Usage History");
        renderer.setXTitle("Date");

        renderer.setYAxisColor(Color.TRANSPARENT);
        renderer.setXAxisColor(Color.TRANSPARENT);

        XYSeriesRenderer r0 = new XYSeriesRenderer();
        r0.setColor(Color.DKGRAY);
        renderer.addSeriesRenderer(0, r0);

        XYSeriesRenderer r1 = new XYSeriesRenderer();
        r1.setColor(Color.WHITE);
        renderer.addSeriesRenderer(1, r1);

        renderer.setZoomButtonsVisible(true);

        Log.e(TAG, "Display Metrics " +  this.getResources().getDisplayMetrics().widthPixels);
        // Uses the longer screen side so text sizes stay the same on rotation. There are three
        // tiers: above 1200 pixels, above 700, and the rest. For example, a 1280x720 screen has a
        // longer side of 1280 and takes the first tier.
        int orientationIndependentWidth = Math.max(this.getResources().getDisplayMetrics().widthPixels,
                this.getResources().getDisplayMetrics().heightPixels);
        if( orientationIndependentWidth > 1200) {
            renderer.setAxisTitleTextSize(40);
            renderer.setChartTitleTextSize(48);
            renderer.setLabelsTextSize(40);
            renderer.setLegendTextSize(44);
            renderer.setMargins(new int[] {40, 40, 80, 40});
        }
        else {
            if(orientationIndependentWidth > 700) {
                renderer.setAxisTitleTextSize(20);
                renderer.setChartTitleTextSize(24);
                renderer.setLabelsTextSize(20);
                renderer.setLegendTextSize(22);
                renderer.setMargins(new int[] {20, 20, 40, 20});
            }
            else {
                renderer.setAxisTitleTextSize(10);
                renderer.setChartTitleTextSize(12);
                renderer.setLabelsTextSize(10);
                renderer.setLegendTextSize(11);
                renderer.setMargins(new int[] {10, 10, 20, 10});
            }
        }
        // Alpha 0 makes the margin area fully transparent whatever the colour channels are.
        renderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
        renderer.setYAxisMin(0);
        renderer.setYLabelFormat(new KBFormat(), 0);

        renderer.setFitLegend(true);
        renderer.setPanEnabled(false);

        // Only the WWAN chart gets renderers for the plan limit and projection lines, matching the
        // four entries in seriesTypes and the two extra series that getDataset adds.
        if(pos == 0) { // wwan so present the plan data
            XYSeriesRenderer r2 = new XYSeriesRenderer();
            r2.setColor(Color.RED);
            r2.setLineWidth(4);
            renderer.addSeriesRenderer(2, r2);

            XYSeriesRenderer r3 = new XYSeriesRenderer();
            r3.setColor(Color.GREEN);
            r3.setLineWidth(4);
            renderer.addSeriesRenderer(3, r3);
        }

        return renderer;
    }

    private XYMultipleSeriesDataset getDataset(int pos) {
        // Maps the spinner position to the key read from the history JSON and to the series
        // titles; an unknown position keeps WWAN.
        String value = "WWAN";
        switch(pos) {
            case 0: {
                value = "WWAN";
                break;
            }
            case 1: {
                value = "Wifi";
                break;
            }
            case 2: {
                value = "VPN";
                break;
            }
            default:
                break;
        };

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        TimeSeries totalSeries = new TimeSeries(value+" Total  ");
        TimeSeries savedSeries = new TimeSeries(value+" Saved   ");
        TimeSeries planLimitSeries = new TimeSeries("Data PLan Limit   ");
        TimeSeries projectedSeries = new TimeSeries("Projected Data Use   ");
        // Running sums carried across history points, so both bar series grow as the history goes
        // on.
        double total = 0, savings = 0;
        try {
            JSONObject obj = LocalStatsService.getInstance().readJSONHistory();
            Log.e(TAG, "JSONHistory " + obj);
            Calendar cal = Calendar.getInstance();
            if(obj != null) {
                JSONArray arr = obj.getJSONArray(value);
                for (int i = 0, iLen = arr.length(); i < iLen; i++) {
                    JSONArray point = arr.getJSONArray(i);
                    // A point needs at least three entries (time, total, saved); shorter points
                    // are skipped.
                    if (point.length() >= 3) {
                        cal.setTimeInMillis(point.getLong(0));
                        if (point.getLong(0) < xMin) xMin = point.getLong(0);

                        double val = point.getDouble(1)/1000.0;
                        // For VPN, total is the latest point's value; other types add each point
                        // to a running sum. For example, raw totals 2000 then 3000 give 2 then 5
                        // for WWAN, but 2 then 3 for VPN.
                        if (pos == 2) {
                            total = val;
                        }
                        else {
                            total += val;
                        }
                        val = point.getDouble(2)/1000.0;
                        savings += val;
                        savedSeries.add(cal.getTimeInMillis(), savings);
                        totalSeries.add(cal.getTimeInMillis(), total);

                        // yMax follows the stacked height of saved plus total.
                        if(savings + total > yMax) {
                            yMax = savings + total;
                            Log.e(TAG, "yMax " + yMax + " savings " + savings + " total " + total  );
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // A missing key or bad history entry is logged, and the chart keeps the points added
            // before the failure.
            Log.e(TAG, "getDataset() " + e.getMessage());
        }
        // Appends the live point for this type at the current time, added on top of the history
        // sums so it continues both running series.
        JSONArray currentPoint = LocalStatsService.getInstance().getCurrentDataPoint(pos);
        try {
            Calendar cal = Calendar.getInstance();
            totalSeries.add(cal.getTimeInMillis(), total+(currentPoint.getDouble(1)/1000.0));
            savedSeries.add(cal.getTimeInMillis(), savings+(currentPoint.getDouble(2)/1000.0));

            // From here cal is one day ahead. If the projection array is empty, the closing zero
            // points are placed at that time.
            cal.add(Calendar.DAY_OF_YEAR, 1); // bump tommorow for data projections
            JSONArray planLimitArray = LocalStatsService.getInstance().getDataPlanLimitArray();
            for(int i =0, j=planLimitArray.length(); i<j; i++) {
                JSONArray planLimitPoint = planLimitArray.getJSONArray(i);
                // Plan and projected values are divided by 1000 as longs, so the remainder is
                // dropped: 2500 becomes 2.
                planLimitSeries.add(planLimitPoint.getLong(0), planLimitPoint.getLong(1)/1000);
                if(planLimitPoint.getLong(0)  < xMin) xMin = planLimitPoint.getLong(0);
                if(planLimitPoint.getLong(1)/1000 > yMax) yMax = planLimitPoint.getLong(1)/1000;
            }
            // Each projected point moves cal to its own time, so after the loop cal holds the last
            // projection's time for the closing zero points.
            JSONArray projectedArray = LocalStatsService.getInstance().getDataPlanProjectedArray();
            for(int i2 =0, j2=projectedArray.length(); i2<j2; i2++) {
                JSONArray projectedPoint = projectedArray.getJSONArray(i2);
                projectedSeries.add(projectedPoint.getLong(0), projectedPoint.getLong(1)/1000);
                cal.setTimeInMillis(projectedPoint.getLong(0));
                if(projectedPoint.getLong(0)  < xMin) xMin = projectedPoint.getLong(0);
                if(projectedPoint.getLong(1)/1000 > yMax) yMax = projectedPoint.getLong(1)/1000;
            }
            // add a 0 at end so we get last point out
            savedSeries.add(cal.getTimeInMillis(), 0);
            totalSeries.add(cal.getTimeInMillis(), 0);
            // Index order must match the renderer: 0 is saved, 1 is total, 2 is the plan limit and
            // 3 is the projection.
            dataset.addSeries(0, savedSeries);
            dataset.addSeries(1, totalSeries);
            if(pos == 0) {
                dataset.addSeries(2, planLimitSeries);
                dataset.addSeries(3, projectedSeries);
            }
            // Logs the date and value of each saved and total point; it does not change the
            // dataset.
            XYSeries savedXYSeries = dataset.getSeriesAt(0);
            for(int i =0, j=savedXYSeries.getItemCount(); i<j; i++) {
                cal.setTimeInMillis((long)savedXYSeries.getX(i));
                Log.e(TAG, "savedXYSEries X " + cal.getTime() + " Y " + savedXYSeries.getY(i) +  " count " +
                        savedXYSeries.getItemCount());
            }
            XYSeries totalXYSeries = dataset.getSeriesAt(1);
            for(int i =0, j=totalXYSeries.getItemCount(); i<j; i++) {
                cal.setTimeInMillis((long)totalXYSeries.getX(i));
                Log.e(TAG, "totalXYSEries X " + cal.getTime() + " Y " + totalXYSeries.getY(i) +  " count " +
                        totalXYSeries.getItemCount());
            }

        }
        catch (JSONException e) {
            // If the current point or the plan arrays cannot be read, the series are never added,
            // so the returned dataset has no series.
            Log.e(TAG, "getDataset() couldn't get currentPoint" + e.getMessage());
        }
        return dataset;
    }

    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        Log.e(TAG, "onItemSelected " + parent.getItemAtPosition(pos) + " pos " + pos);
        LinearLayout chartLayout = (LinearLayout)dataPlanChartView.findViewById(R.id.chart_layout);
        // Resets the extremes so values from the type shown before do not carry over into this
        // build.
        xMin = Long.MAX_VALUE;
        yMax = 0;
        String seriesTypes[];
        // Type strings pair with the dataset series by index: four for WWAN, two for the others.
        if(pos == 0) {
            seriesTypes = new String[] {"Bar", "Bar", "Line", "Line"};
        } else {
            seriesTypes = new String[] {"Bar", "Bar"};
        }
        // Removes the old chart before adding the new one, so only one chart is ever shown.
        chartLayout.removeAllViews();
        chartLayout.addView(ChartFactory.getCombinedXYChartView(getActivity(), getDataset(pos), getRenderer(pos), seriesTypes));
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }
}
