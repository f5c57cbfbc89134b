// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.common;

public class RectangleInsets {
    private final double top, left, bottom, right;

    public RectangleInsets(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public double getTop() { return top; }
    public double getLeft() { return left; }
    public double getBottom() { return bottom; }
    public double getRight() { return right; }
}
