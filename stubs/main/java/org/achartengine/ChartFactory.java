/*
 * Stand-in for achartengine's chart factory: nothing is drawn; getLineChartIntent gives an Intent
 * (no target activity) carrying the chart type, the dataset and the renderer as Serializable
 * extras; getCombinedXYChartView gives a plain GraphicalView keeping what it was given.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    public static final String CHART = "chart";
    public static final String DATASET = "dataset";
    public static final String RENDERER = "renderer";
    public static final String LINE_CHART = "Line";

    private ChartFactory() {
    }

    public static Intent getLineChartIntent(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // Unlike achartengine, no activity is set, so startActivity with this Intent finds none.
        Intent intent = new Intent();
        intent.putExtra(CHART, LINE_CHART);
        intent.putExtra(DATASET, dataset);
        intent.putExtra(RENDERER, renderer);
        return intent;
    }

    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, dataset, renderer, types);
    }
}
