// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core;

import android.graphics.Canvas;
import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.core.plot.CategoryPlot;
import net.droidsolutions.droidcharts.core.plot.Plot;
import net.droidsolutions.droidcharts.core.plot.XYPlot;

/**
 * Holds a plot and draws only the background and that plot, whereas JFreeChart also draws its
 * titles, legend and any visible border.
 */
public class JFreeChart {
    private final Plot plot;
    private Paint backgroundPaint, borderPaint;

    public JFreeChart(Plot plot) {
        this.plot = plot;
    }

    public CategoryPlot getCategoryPlot() { return (CategoryPlot) plot; }
    public XYPlot getXYPlot() { return (XYPlot) plot; }
    public void setBackgroundPaint(Paint paint) { backgroundPaint = paint; }
    public void setBorderPaint(Paint paint) { borderPaint = paint; }

    public void draw(Canvas canvas, Rectangle2D area) {
        if (backgroundPaint != null)
            canvas.drawRect((float) area.getX(), (float) area.getY(), (float) (area.getX() + area.getWidth()),
                    (float) (area.getY() + area.getHeight()), backgroundPaint);
        plot.draw(canvas, area);
    }
}
