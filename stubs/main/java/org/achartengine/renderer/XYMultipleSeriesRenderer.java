/*
 * Stand-in for achartengine's multiple series renderer: it draws nothing, it keeps the chart
 * settings it is given and the series renderers, by index.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    private boolean applyBackgroundColor;
    private int backgroundColor;
    /**
     * Label and axis colors (this field, yAxisColor and xAxisColor) start at 0, which is fully
     * transparent, where achartengine starts them light gray.
     */
    private int xLabelsColor;
    private boolean showGrid;
    private Paint.Align yLabelsAlign;
    private String chartTitle;
    private String xTitle;
    private int yAxisColor;
    private int xAxisColor;
    private boolean zoomButtonsVisible;
    /**
     * The four text sizes start at 0 and margins at null, unlike achartengine, which gives each a
     * nonzero default.
     */
    private float axisTitleTextSize;
    private float chartTitleTextSize;
    private float labelsTextSize;
    private float legendTextSize;
    private int[] margins;
    private int marginsColor;
    /**
     * An unset minimum reads as 0 here; in achartengine it is MathHelper.NULL_VALUE, and the axis
     * then fits the data.
     */
    private double yAxisMin;
    private NumberFormat yLabelFormat;
    private boolean fitLegend;
    private boolean panEnabled = true;

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        seriesRenderers.add(index, renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYAxisColor(int color) {
        yAxisColor = color;
    }

    public int getYAxisColor() {
        return yAxisColor;
    }

    public void setXAxisColor(int color) {
        xAxisColor = color;
    }

    public int getXAxisColor() {
        return xAxisColor;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public boolean isZoomButtonsVisible() {
        return zoomButtonsVisible;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    /** Top, left, bottom, right. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    /** The format of the Y labels; the scale (the renderer index it applies to) is not kept. */
    public void setYLabelFormat(NumberFormat format, int scale) {
        yLabelFormat = format;
    }

    public NumberFormat getYLabelFormat() {
        return yLabelFormat;
    }

    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public boolean isFitLegend() {
        return fitLegend;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }
}
