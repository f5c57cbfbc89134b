// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.axis;

import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Font;
import net.droidsolutions.droidcharts.common.RectangleInsets;

public abstract class Axis {
    private Font labelFont, tickLabelFont;
    private Paint labelPaint, tickLabelPaint;
    private RectangleInsets tickLabelInsets = new RectangleInsets(2, 4, 2, 4);

    public void setLabelFont(Font font) { labelFont = font; }
    public void setLabelPaint(Paint paint) { labelPaint = paint; }
    public void setTickLabelFont(Font font) { tickLabelFont = font; }
    public void setTickLabelPaint(Paint paint) { tickLabelPaint = paint; }
    public RectangleInsets getTickLabelInsets() { return tickLabelInsets; }
    public void setTickLabelInsets(RectangleInsets insets) { tickLabelInsets = insets; }

    // a copy of the tick label paint with the tick label font applied
    public Paint tickPaint() {
        Paint p = tickLabelPaint != null ? new Paint(tickLabelPaint) : new Paint(Paint.ANTI_ALIAS_FLAG);
        if (tickLabelFont != null) {
            p.setTypeface(tickLabelFont.getTypeFace());
            p.setTextSize(tickLabelFont.getSize());
        }
        return p;
    }
}
