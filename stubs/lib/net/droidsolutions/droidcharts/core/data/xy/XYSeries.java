// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.data.xy;

import java.util.ArrayList;

public class XYSeries {
    private final String key;
    private final ArrayList<double[]> items = new ArrayList<double[]>();

    public XYSeries(String key) {
        this.key = key;
    }

    public void add(double x, double y) {
        // Items stay in the order added; the library's series sorts them by x by default.
        items.add(new double[] { x, y });
    }

    public int getItemCount() { return items.size(); }
    public double getX(int i) { return items.get(i)[0]; }
    public double getY(int i) { return items.get(i)[1]; }
}
