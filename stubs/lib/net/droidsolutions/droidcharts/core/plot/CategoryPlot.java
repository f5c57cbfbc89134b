// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.plot;

import android.graphics.Canvas;
import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.core.axis.CategoryAxis;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;
import net.droidsolutions.droidcharts.core.data.Range;
import net.droidsolutions.droidcharts.core.renderer.BarRenderer;

/**
 * Draws a bar chart from a category dataset: Plot lays out and fills the data area, BarRenderer
 * draws the bars against the range axis, then range tick labels and each non-null category label
 * are drawn centred under its column.
 */
public class CategoryPlot extends Plot {
    private final DefaultCategoryDataset dataset;
    private final BarRenderer renderer = new BarRenderer();
    private final CategoryAxis domainAxis = new CategoryAxis();
    private final NumberAxis rangeAxis;

    // the range is fixed now from the layer 0 values present, with zero as the base
    public CategoryPlot(DefaultCategoryDataset dataset) {
        this.dataset = dataset;
        double lo = 0, hi = 0;
        for (int i = 0; i < dataset.getCategoryCount(); i++) {
            Double v = dataset.getValue(i, 0);
            if (v != null) {
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        rangeAxis = new NumberAxis(new Range(lo, hi > lo ? hi : lo + 1));
    }

    public BarRenderer getRenderer() { return renderer; }
    public CategoryAxis getDomainAxis() { return domainAxis; }
    public NumberAxis getRangeAxis() { return rangeAxis; }
    public RectangleEdge getRangeAxisEdge() { return RectangleEdge.LEFT; }

    public void draw(Canvas canvas, Rectangle2D area) {
        Rectangle2D data = dataArea(canvas, area, rangeAxis, domainAxis);
        renderer.draw(canvas, data, dataset, rangeAxis);
        drawRangeTicks(canvas, data, rangeAxis);
        Paint p = domainAxis.tickPaint();
        p.setTextAlign(Paint.Align.CENTER);
        int n = dataset.getCategoryCount();
        double w = data.getWidth() / Math.max(n, 1);
        for (int i = 0; i < n; i++) {
            String label = dataset.getLabel(i);
            if (label != null)
                canvas.drawText(label, (float) (data.getX() + (i + 0.5) * w), belowY(data, domainAxis, p), p);
        }
    }
}
