// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.plot;

import android.graphics.Canvas;
import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.common.RectangleInsets;
import net.droidsolutions.droidcharts.core.axis.Axis;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;

public abstract class Plot {
    /**
     * The gridline and crosshair paints are stored but never drawn here; the library draws
     * gridlines by default.
     */
    private Paint backgroundPaint, domainCrosshairPaint, domainGridlinePaint, rangeGridlinePaint, rangeCrosshairPaint;

    public void setBackgroundPaint(Paint paint) { backgroundPaint = paint; }
    public void setDomainCrosshairPaint(Paint paint) { domainCrosshairPaint = paint; }
    public void setDomainGridlinePaint(Paint paint) { domainGridlinePaint = paint; }
    public void setRangeGridlinePaint(Paint paint) { rangeGridlinePaint = paint; }
    public void setRangeCrosshairPaint(Paint paint) { rangeCrosshairPaint = paint; }

    public abstract void draw(Canvas canvas, Rectangle2D area);

    // the area left for the data once the range tick labels have room on the left and the domain
    // tick labels below; filled with the background paint
    protected Rectangle2D dataArea(Canvas canvas, Rectangle2D area, NumberAxis rangeAxis, Axis domainAxis) {
        RectangleInsets ri = rangeAxis.getTickLabelInsets(), di = domainAxis.getTickLabelInsets();
        Paint p = rangeAxis.tickPaint();
        float w = 0;
        for (double t : rangeAxis.ticks())
            w = Math.max(w, p.measureText(NumberAxis.format(t)));
        double left = ri.getLeft() + w + ri.getRight();
        double bottom = di.getTop() + domainAxis.tickPaint().getTextSize() + di.getBottom();
        Rectangle2D data = new Rectangle2D.Double(area.getX() + left, area.getY(),
                Math.max(1, area.getWidth() - left), Math.max(1, area.getHeight() - bottom));
        if (backgroundPaint != null)
            canvas.drawRect((float) data.getX(), (float) data.getY(), (float) (data.getX() + data.getWidth()),
                    (float) (data.getY() + data.getHeight()), backgroundPaint);
        return data;
    }

    protected void drawRangeTicks(Canvas canvas, Rectangle2D data, NumberAxis axis) {
        Paint p = axis.tickPaint();
        p.setTextAlign(Paint.Align.RIGHT);
        float x = (float) (data.getX() - axis.getTickLabelInsets().getRight());
        for (double t : axis.ticks())
            canvas.drawText(NumberAxis.format(t), x, (float) axis.valueToJava2D(t, data, RectangleEdge.LEFT) + p.getTextSize() / 3, p);
    }

    // baseline of the text under the data area
    protected float belowY(Rectangle2D data, Axis axis, Paint p) {
        return (float) (data.getY() + data.getHeight() + axis.getTickLabelInsets().getTop() + p.getTextSize());
    }
}
