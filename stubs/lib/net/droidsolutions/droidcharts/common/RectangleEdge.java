// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.common;

// LEFT: values run upwards along the area's height; BOTTOM: rightwards along its width.
public enum RectangleEdge {
    LEFT, BOTTOM
}
