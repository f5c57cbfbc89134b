// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.data.Range;
import net.droidsolutions.droidcharts.core.data.XYDataset;
import net.droidsolutions.droidcharts.core.data.xy.XYSeries;
import net.droidsolutions.droidcharts.core.renderer.xy.XYLineAndShapeRenderer;

/**
 * Draws each series as straight segments between consecutive points, so a series with fewer than
 * two points shows nothing, clipped to the data area that Plot lays out, then range and domain
 * tick labels. Only the renderer set at index 0 is read, its series fill paint colours each line,
 * gray when unset, and both axis ranges are taken once at construction.
 */
public class XYPlot extends Plot {
    private static final Paint DEFAULT_PAINT = new Paint();
    static {
        DEFAULT_PAINT.setColor(Color.GRAY);
    }

    private final XYDataset dataset;
    private final NumberAxis domainAxis, rangeAxis;
    private final HashMap<Integer, XYLineAndShapeRenderer> renderers = new HashMap<Integer, XYLineAndShapeRenderer>();

    // both axes start on the range of the data's x and y values
    public XYPlot(XYDataset dataset) {
        this.dataset = dataset;
        domainAxis = new NumberAxis(dataRange(true));
        rangeAxis = new NumberAxis(dataRange(false));
    }

    // [0, 1] when there are no values
    private Range dataRange(boolean x) {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeries(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double v = x ? series.getX(i) : series.getY(i);
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        if (lo > hi)
            return new Range(0, 1);
        return lo == hi ? new Range(lo - 0.5, hi + 0.5) : new Range(lo, hi);
    }

    public NumberAxis getDomainAxis() { return domainAxis; }
    public NumberAxis getRangeAxis() { return rangeAxis; }
    public RectangleEdge getDomainAxisEdge() { return RectangleEdge.BOTTOM; }
    public RectangleEdge getRangeAxisEdge() { return RectangleEdge.LEFT; }

    public void setRenderer(int index, XYLineAndShapeRenderer renderer) {
        renderers.put(index, renderer);
    }

    public void draw(Canvas canvas, Rectangle2D area) {
        Rectangle2D data = dataArea(canvas, area, rangeAxis, domainAxis);
        XYLineAndShapeRenderer renderer = renderers.get(0);
        canvas.save();
        canvas.clipRect((float) data.getX(), (float) data.getY(), (float) (data.getX() + data.getWidth()),
                (float) (data.getY() + data.getHeight()));
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeries(s);
            Paint p = renderer != null ? renderer.getSeriesFillPaint(s) : null;
            if (p == null)
                p = DEFAULT_PAINT;
            for (int i = 1; i < series.getItemCount(); i++)
                canvas.drawLine(x(series.getX(i - 1), data), y(series.getY(i - 1), data),
                        x(series.getX(i), data), y(series.getY(i), data), p);
        }
        canvas.restore();
        drawRangeTicks(canvas, data, rangeAxis);
        Paint p = domainAxis.tickPaint();
        p.setTextAlign(Paint.Align.CENTER);
        for (double t : domainAxis.ticks())
            canvas.drawText(NumberAxis.format(t), x(t, data), belowY(data, domainAxis, p), p);
    }

    private float x(double value, Rectangle2D data) {
        return (float) domainAxis.valueToJava2D(value, data, RectangleEdge.BOTTOM);
    }

    private float y(double value, Rectangle2D data) {
        return (float) rangeAxis.valueToJava2D(value, data, RectangleEdge.LEFT);
    }
}
