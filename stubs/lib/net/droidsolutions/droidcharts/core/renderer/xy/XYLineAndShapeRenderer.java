// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.core.renderer.xy;

import android.graphics.Paint;

import java.util.HashMap;

// Each series' line is drawn in its fill paint.
public class XYLineAndShapeRenderer {
    private final HashMap<Integer, Paint> fillPaints = new HashMap<Integer, Paint>();
    private Paint baseOutlinePaint;

    public void setBaseOutlinePaint(Paint paint) { baseOutlinePaint = paint; }
    public void setSeriesFillPaint(int series, Paint paint) { fillPaints.put(series, paint); }
    public Paint getSeriesFillPaint(int series) { return fillPaints.get(series); }
}
