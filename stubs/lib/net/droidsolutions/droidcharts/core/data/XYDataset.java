// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.data;

import net.droidsolutions.droidcharts.core.data.xy.XYSeries;

public interface XYDataset {
    int getSeriesCount();

    XYSeries getSeries(int index);
}
