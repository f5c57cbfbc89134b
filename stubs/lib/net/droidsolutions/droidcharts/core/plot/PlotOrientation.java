// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.plot;

public enum PlotOrientation {
    /**
     * Only VERTICAL exists here; the library also has HORIZONTAL.
     */
    VERTICAL
}
