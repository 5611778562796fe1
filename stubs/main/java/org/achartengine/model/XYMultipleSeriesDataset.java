/*
 * Stand-in for achartengine's multiple series dataset: the series, by index.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(int index, XYSeries xySeries) {
        series.add(index, xySeries);
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }
}
