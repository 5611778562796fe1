/*
 * Stand-in for achartengine's time series: an XY series whose x values are times in ms.
 */
package org.achartengine.model;

public class TimeSeries extends XYSeries {
    private static final long serialVersionUID = 1L;

    public TimeSeries(String title) {
        super(title);
    }
}
