// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.axis;

public class NumberTickUnit {
    private final double size;

    public NumberTickUnit(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }
}
