// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;

public class BarRenderer {
    private static final Paint DEFAULT_PAINT = new Paint();
    static {
        DEFAULT_PAINT.setColor(Color.GRAY);
    }

    // the category whose cursor bar (layer 2) is drawn
    public int CursorPosition = 0;
    private final HashMap<String, Paint> itemPaints = new HashMap<String, Paint>();
    private Paint itemLabelPaint;
    private double itemMargin = 0.2;
    private double left, categoryWidth = -1;

    public void setItemLabelPaint(Paint paint) { itemLabelPaint = paint; }
    public void setItemMargin(double margin) { itemMargin = margin; }

    public void SetItemPaint(int category, int layer, Paint paint) {
        itemPaints.put(layer + ":" + category, paint);
    }

    // pixel width of one category as last drawn
    public double GetScaleXParam() {
        return categoryWidth;
    }

    // pixel x of the cursor bar's centre in the last drawn area, -1 before any draw
    public double GetCursorXCoordinate() {
        return categoryWidth < 0 ? -1 : left + (CursorPosition + 0.5) * categoryWidth;
    }

    // the cursor bar behind, the value bar over it, the reference bar narrower on top
    public void draw(Canvas canvas, Rectangle2D area, DefaultCategoryDataset dataset, NumberAxis axis) {
        int n = dataset.getCategoryCount();
        left = area.getX();
        categoryWidth = area.getWidth() / Math.max(n, 1);
        double w = categoryWidth * (1 - itemMargin);
        for (int i = 0; i < n; i++) {
            double centre = left + (i + 0.5) * categoryWidth;
            if (i == CursorPosition)
                drawBar(canvas, area, axis, dataset.getValue(i, 2), centre, w, paint(i, 2));
            drawBar(canvas, area, axis, dataset.getValue(i, 0), centre, w * 0.7, paint(i, 0));
            drawBar(canvas, area, axis, dataset.getValue(i, 1), centre, w * 0.35, paint(i, 1));
        }
    }

    private Paint paint(int category, int layer) {
        Paint p = itemPaints.get(layer + ":" + category);
        return p != null ? p : DEFAULT_PAINT;
    }

    // from zero to the value, kept inside the area
    private void drawBar(Canvas canvas, Rectangle2D area, NumberAxis axis, Double value, double centre, double w, Paint p) {
        if (value == null)
            return;
        double top = area.getY(), bottom = top + area.getHeight();
        double y0 = Math.max(top, Math.min(bottom, axis.valueToJava2D(0, area, RectangleEdge.LEFT)));
        double y1 = Math.max(top, Math.min(bottom, axis.valueToJava2D(value, area, RectangleEdge.LEFT)));
        canvas.drawRect((float) (centre - w / 2), (float) Math.min(y0, y1), (float) (centre + w / 2), (float) Math.max(y0, y1), p);
    }
}
