// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.data.xy;

import java.util.ArrayList;

import net.droidsolutions.droidcharts.core.data.XYDataset;

public class XYSeriesCollection implements XYDataset {
    private final ArrayList<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() { return series.size(); }
    public XYSeries getSeries(int index) { return series.get(index); }
}
