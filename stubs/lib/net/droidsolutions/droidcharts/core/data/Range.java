// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.data;

public class Range {
    private final double lower, upper;

    /**
     * There is no check that lower is at most upper here, unlike the library's Range, which throws
     * on that.
     */
    public Range(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public double getLowerBound() { return lower; }
    public double getUpperBound() { return upper; }
    public double getLength() { return upper - lower; }

    public double getCentralValue() {
        return (lower + upper) / 2;
    }
}
