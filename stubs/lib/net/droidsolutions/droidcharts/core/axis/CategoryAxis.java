// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.axis;

import net.droidsolutions.droidcharts.common.RectangleInsets;

public class CategoryAxis extends Axis {
    private double labelAngle;
    private RectangleInsets labelInsets = new RectangleInsets(4, 4, 4, 4);

    public void setLabelAngle(double angle) { labelAngle = angle; }
    public RectangleInsets getLabelInsets() { return labelInsets; }
    public void setLabelInsets(RectangleInsets insets) { labelInsets = insets; }
}
