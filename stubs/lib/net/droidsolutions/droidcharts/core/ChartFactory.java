// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core;

import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;
import net.droidsolutions.droidcharts.core.data.XYDataset;
import net.droidsolutions.droidcharts.core.plot.CategoryPlot;
import net.droidsolutions.droidcharts.core.plot.PlotOrientation;
import net.droidsolutions.droidcharts.core.plot.XYPlot;

// Titles, axis labels, orientation, legend, tooltips and urls are not drawn.
public class ChartFactory {
    public static JFreeChart createBarChart(String title, String categoryAxisLabel, String valueAxisLabel,
            DefaultCategoryDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        return new JFreeChart(new CategoryPlot(dataset));
    }

    public static JFreeChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel,
            XYDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        return new JFreeChart(new XYPlot(dataset));
    }
}
