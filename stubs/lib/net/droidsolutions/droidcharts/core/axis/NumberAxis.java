// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.axis;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.core.data.Range;

public class NumberAxis extends Axis {
    public boolean isVib;
    private Range range;
    private boolean autoRange = true;
    private NumberTickUnit tickUnit;
    private String label;
    private String[] labelsTab;

    public NumberAxis(Range range) {
        this.range = range;
    }

    public void setLabel(String label) { this.label = label; }
    /**
     * The flag is stored but never read, so the range stays as set, whereas JFreeChart's auto
     * range refits it to the data.
     */
    public void setAutoRange(boolean auto) { autoRange = auto; }
    public void setTickUnit(NumberTickUnit unit) { tickUnit = unit; }
    public void SetLabelsTab(String[] labels) { labelsTab = labels; }
    public Range getRange() { return range; }
    public void setRange(Range range) { this.range = range; }

    // keeps the length, moves the centre to value
    public void centerRange(double value) {
        double half = range.getLength() / 2;
        range = new Range(value - half, value + half);
    }

    public double valueToJava2D(double value, Rectangle2D area, RectangleEdge edge) {
        double f = (value - range.getLowerBound()) / range.getLength();
        if (edge == RectangleEdge.LEFT)
            return area.getY() + area.getHeight() * (1 - f);
        return area.getX() + area.getWidth() * f;
    }

    public double java2DToValue(double java2D, Rectangle2D area, RectangleEdge edge) {
        double f;
        if (edge == RectangleEdge.LEFT)
            f = (area.getY() + area.getHeight() - java2D) / area.getHeight();
        else
            f = (java2D - area.getX()) / area.getWidth();
        return range.getLowerBound() + f * range.getLength();
    }

    // tick values inside the range: multiples of the tick unit, or five evenly spaced values
    public double[] ticks() {
        double len = range.getLength();
        // JFreeChart keeps a unit given by setTickUnit, but here a unit yielding over 20 ticks
        // becomes a quarter of the range, so 0..10 with unit 0.1 gives 0, 2.5, 5, 7.5, 10.
        double step = tickUnit != null && tickUnit.getSize() > 0 && len / tickUnit.getSize() <= 20 ? tickUnit.getSize() : len / 4;
        double first = Math.ceil(range.getLowerBound() / step) * step;
        int n = Math.max(0, (int) Math.floor((range.getUpperBound() - first) / step) + 1);
        double[] t = new double[n];
        for (int i = 0; i < n; i++)
            t[i] = first + i * step;
        return t;
    }

    public static String format(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-9)
            return String.valueOf(Math.round(v));
        return String.valueOf(Math.round(v * 100) / 100.0);
    }
}
