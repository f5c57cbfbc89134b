/*
 * Draws a band spectrum as a bar chart in an Android View, using a droidcharts JFreeChart, with a
 * cursor band whose frequency and value are printed in a strip along the top. SetData and
 * SetReferensData keep the caller's arrays and offset their values by shift. Each onDraw rebuilds
 * the chart and refills the dataset through fillDataset for 13, 14, 31, 33 or 36 bands, draws it,
 * and then posts another invalidate, so drawing keeps repeating. The cursor index is static and
 * shared by every instance. The IChartView step methods and taps move it. Tap threads measure the
 * pixel step between bands from cursorXCoordinate, which only onDraw updates. SetCursorString
 * turns the band under the cursor into the position, value and reference strings that onDraw
 * prints.
 */
package lantedor.assistant.BL;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import net.droidsolutions.droidcharts.awt.Font;
import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleInsets;
import net.droidsolutions.droidcharts.core.ChartFactory;
import net.droidsolutions.droidcharts.core.JFreeChart;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.axis.NumberTickUnit;
import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;
import net.droidsolutions.droidcharts.core.plot.CategoryPlot;
import net.droidsolutions.droidcharts.core.plot.PlotOrientation;
import net.droidsolutions.droidcharts.core.renderer.BarRenderer;

import lantedor.assistant.AssManager;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.FilterType;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Result;
import lantedor.assistant.Common.UnitsConv;
import lantedor.assistant.UI.IWindowChar;

public class BarChartView extends View implements IChartView {

    /**
     * Index of the band under the cursor. It is static, so all BarChartView instances share one
     * position, and volatile, since tap threads write it while onDraw reads it. SetCursorString
     * and fillDataset index the arrays with it, so it must stay below data.Size. SetData and the
     * end of fillDataset pull it back to the last band.
     */
    private static volatile int cursor = 0;
    /**
     * Static and shared by all instances; setPaints overwrites both sizes on every draw, so 36 and
     * 44 only shape the fonts built before the first draw.
     */
    private static int fontSize = 36;
    private static int fontSizeBig = 44;
    /**
     * Static fonts that setPaints replaces on every draw. GetChartFont and GetLabelFont return
     * whichever view drew last, so two views of different widths take turns setting the size for
     * both.
     */
    private static Font _fontChart = new Font("Courier", android.graphics.Typeface.BOLD,fontSize);
    private static Font _fontLabel = new Font("Courier", android.graphics.Typeface.BOLD,fontSize);
    private IWindowChar windowSpectrum;
    /**
     * Dataset handed to the chart built in onDraw; it is cleared and refilled on every frame, so
     * it holds only what the last fillDataset added.
     */
    DefaultCategoryDataset dataS;
    /**
     * A Handler built with no arguments is bound to the looper of the thread that runs the
     * constructor; repaint posts its invalidate through it.
     */
    private Handler mHandler;
    private AssManager aManager;
    private JFreeChart chart;
    private Rect mRect = new Rect();
    /**
     * All five paints are rebuilt by setPaints at the start of each onDraw and are null until the
     * first draw.
     */
    private android.graphics.Paint gpLabel, bg, gpSpectrumR,gpText,gpTextCursor;
    /**
     * A textResultID of 0 means SetCursorString updates no text view; myTabID is handed back to
     * the window by ReLoadChart.
     */
    private int textResultID = 0,myTabID=0;
    private double rangeSize=100;
    /**
     * upSize is added to the range axis centre in onDraw; the constructor leaves it at 250, or 220
     * under urban monitoring.
     */
    private double upSize = 200,krok=2;
    /**
     * rangeX is the horizontal offset that RangeLeft and RangeRight shift; RangeLeft acts only
     * while zoomX differs from 16.
     */
    private int rangeX = 0, zoomX = 16, minZoomX = 2;
    /**
     * Pixel distance between neighbouring bars, measured by the tap threads in OnClick. It stays 0
     * until the first tap finishes its measurement, and the step methods that take a value test
     * for 0 before dividing by it.
     */
    private double cursorStepSize = 0;
    private int fftBand = 1;
    /**
     * Receives the message of any exception thrown in a tap thread; onDraw draws it at (200, 200)
     * with the label paint.
     */
    public String TEST="";
    /**
     * Both arrays are held by reference, with shift already added to their values by SetData and
     * SetReferensData.
     */
    private DoubleArray data,dataRef;
    /**
     * vib picks the value formatting in SetCursorString and, in fillDataset, turns off the
     * reference bars. movingCursor picks grey instead of blue for the cursor series.
     */
    private boolean movingCursor=false, vib = true;
    /**
     * Passed unchanged to UnitsConv in the vib formatting path.
     */
    private double ref = 0;
    /**
     * Holds a "unit:value" pair such as "[Hz]:31.5"; onDraw splits it at the colon to print the
     * caption and the value in two paints.
     */
    private String cursorStringPosition = "";
    private String cursorStringValue = "";
    private String cursorStringReference = "";
    private final boolean lockMoving = true;
    /**
     * Written only at the end of onDraw from the renderer and the range axis. They stay -1 until
     * the first successful draw. The tap threads poll cursorXCoordinate to find out when a draw
     * has moved the cursor.
     */
    private volatile double cursorXCoordinate = -1,YCoordinate = -1,XCoordinate = -1;

    /**
     * Offset added to every stored data and reference value. SetCursorString subtracts it again
     * for display, and onDraw uses it to place the "dB" label.
     */
    private final double shift = 200D;

    /**
     * Takes its Context from Manager.GetStartActivity(), sets the default ranges, and registers
     * the touch listener that forwards taps to OnClick.
     */
    public BarChartView(AssManager Manager, IWindowChar winSpectrum, int myTabID, int textResultID) {
        super(Manager.GetStartActivity());
        this.aManager = Manager;
        this.myTabID = myTabID;
        this.textResultID = textResultID;
        windowSpectrum = winSpectrum;
        dataS = new DefaultCategoryDataset();
        mHandler = new Handler();
        rangeSize=100;
        upSize = 200;
        // Leaves upSize at 250, the amount by which onDraw moves the range axis centre.
        upSize+=50;
        krok=2;
        rangeX = 0;
        zoomX = 16;
        minZoomX = 2;
        // Under urban monitoring the range offset drops by 30, to 220.
        if(Config.IsUrbanMonitoring()) {
           upSize-=30;
           ZoomIn(); ZoomIn();
        }

        // With movingCursor false, fillDataset paints the cursor series blue rather than grey.
        MovingCursor(false);

        // Handles only ACTION_DOWN. Returning false leaves the event unconsumed, so the view's own
        // touch handling still runs.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    OnClick(motionEvent);
                return false;
            }
        });
    }

    @Override
    public void MovingCursor(boolean val) {
        movingCursor = val;
    }
    @Override
    public boolean MovingCursor() {
        return movingCursor;
    }
    @Override
    public double GetCursorXCoordinate() {
        return cursorXCoordinate;
    }
    /**
     * Pixels spanned by one unit of the range axis, taken in onDraw as the distance between the
     * positions of the values 50 and 51.
     */
    public double GetYCoordinate() {
        return YCoordinate;
    }
    /**
     * Returns the static font from the most recent setPaints, whichever instance ran it.
     */
    public static Font GetLabelFont() {
        return _fontLabel;
    }
    public static Font GetChartFont() {
        return _fontChart;
    }

    /**
     * Rebuilds every paint and sizes the text to the window width that windowSpectrum reports, not
     * to the canvas. It runs at the start of each draw, so a width change takes effect on the next
     * frame.
     */
    private void setPaints() {

        gpLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpLabel.setColor(android.graphics.Color.rgb(0, 0, 0));
        gpLabel.setAlpha(255);
        gpLabel.setTextSize(32);

        int windowWidth = windowSpectrum.GetWidthTotal();

        // Grows the size from 10 until "00" is at least a thirtieth of the width wide. The
        // division is on ints: a width of 900 gives 30 px, and a width under 30 gives 0, so the
        // loop does not run and the size stays 10.
        fontSize = 10;
        gpLabel.setTextSize(fontSize);
        float textWidth = gpLabel.measureText( "00");
        while (textWidth < (windowWidth / 30)) {
            fontSize++;
            gpLabel.setTextSize(fontSize);
            textWidth = gpLabel.measureText( "00");
        }

        // Replaces the static fonts at the computed size, so GetChartFont returns it from now on
        // for every view.
        _fontChart = new Font("Courier", android.graphics.Typeface.BOLD,fontSize);
        _fontLabel = new Font("Courier", android.graphics.Typeface.BOLD,fontSize);

        gpSpectrumR = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpSpectrumR.setColor(android.graphics.Color.rgb(25, 77, 160));
        gpSpectrumR.setAlpha(255);
        gpSpectrumR.setTypeface(_fontChart.getTypeFace());
        gpSpectrumR.setTextSize(fontSize);
        // Right alignment makes the cursor caption end at the x given to drawText in onDraw, so
        // the value can start just after it.
        gpSpectrumR.setTextAlign(Paint.Align.RIGHT);

        // fontSizeBig starts at fontSize and grows until "00" is at least a twentieth of the width
        // wide, for example 45 px at a width of 900. gpSpectrumR keeps the size the loop reached,
        // so the caption is drawn large too.
        fontSizeBig = fontSize;
        textWidth = gpSpectrumR.measureText( "00");
        while (textWidth < (windowWidth / 20)) {
            fontSizeBig++;
            gpSpectrumR.setTextSize(fontSizeBig);
            textWidth = gpSpectrumR.measureText( "00");
        }


        bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(getResources().getColor(android.R.color.white));
        bg.setAlpha(255);

        gpText = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpText.setColor(android.graphics.Color.rgb(0, 0, 0));
        gpText.setAlpha(255);
        gpText.setTextSize(fontSize);

        // Large paint for the cursor value and the urban-monitoring value in the top strip.
        gpTextCursor = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpTextCursor.setColor(android.graphics.Color.rgb(0, 0, 0));
        gpTextCursor.setAlpha(255);
        gpTextCursor.setTextSize(fontSizeBig);
    }

    @Override
    public boolean CursorRight(double stepsVal) {

        boolean ret = true;
        if (stepsVal < cursorStepSize)
            ret = false;
        else {
            // Before any tap has measured a step, cursorStepSize is 0. No move is made, yet the
            // method still returns true.
            if (cursorStepSize != 0) {
                // Math.round rounds halves up. With a step of 24 px and 60 px asked for, 2.5
                // becomes 3 single steps.
                int steps = (int) Math.round(stepsVal / cursorStepSize);

                if (steps > 0) {
                    for (int i = 0; i < steps; i++)
                        CursorRight();
                }
            }
        }

        return ret;
    }

    @Override
    public void CursorRight() {
        if (data == null) return;

        // At the last band the cursor stays put and RangeLeft(1) is asked to shift the view
        // instead.
        if (cursor < data.Size-1) {
            cursor++;
            ReLoadCursorString();
        } else
            RangeLeft(1);
    }

    @Override
    public boolean CursorLeft(double stepsVal) {

        boolean ret = true;
        if (stepsVal < cursorStepSize)
            ret = false;
        else {
            if (cursorStepSize != 0) {
                int steps = (int) Math.round(stepsVal / cursorStepSize);

                if (steps > 0)
                    for (int i = 0; i < steps; i++)
                        CursorLeft();

            }
        }

        return ret;
    }

    /**
     * Resets the shared index for every instance. It does not call SetCursorString, so the printed
     * strings keep the old band until the next move.
     */
    public void ResetCursorPosition() {
        cursor = 0;
    }

    @Override
    public void CursorLeft() {
        if (data == null) return;
        if (cursor > 0) {
            cursor--;
            ReLoadCursorString();
        } else
            RangeRight(1);
    }
    @Override
    public void RangeUp(double stepsVal) {

    }
    @Override
    public void RangeUp() {

    }
    @Override
    public void RangeDown(double stepsVal) {

    }
    @Override
    public void RangeDown() {

    }

    @Override
    public void ZoomIn() {

    }

    @Override
    public void ZoomOut() {

    }
    @Override
    public void ZoomOutX() {

    }
    @Override
    public void ZoomInX() {

    }

    /**
     * Entry point for other code to refresh the strings after the data or cursor changed; it only
     * delegates.
     */
    public void ReLoadCursorString() {

        SetCursorString();

    }

    /**
     * Rebuilds the position, value and reference strings for the band at cursor, and pushes the
     * value to the window's text view. With data null all three are cleared.
     */
    public void SetCursorString() {
        String str = "";
        double valD;
        if (data != null) {
            if (vib) {
                // Undoes the offset and rounds to one decimal. A stored 265.37 gives round(653.7)
                // = 654, which becomes 65.4.
                valD = Math.round((data.Array[cursor] - shift) * 10);
                // A band whose value after removing shift rounds to -200.0 yields an empty string
                // instead of a number.
                if(valD != -2000.0) {
                    valD = valD / 10;
                    // In vib mode the level goes through UnitsConv with ref, a high-pass
                    // FilterType and Result.Leq. The reference path below uses
                    // formatLinMetricValue instead of the Simple variant.
                    str = UnitsConv.formatLinMetricValueSimple(valD, ref, new FilterType(FilterType.ftHP, true), Result.Leq, true, true);
                } else
                    str = "";
            } else {
                str = "";
                valD = Math.round((data.Array[cursor] - shift) * 10);
                if(valD != -2000.0) {
                    valD = valD / 10;
                    // String.format follows the default locale, which may write "65,4"; the
                    // replace below turns it back into a dot.
                    str += String.format("%.1f", valD);
                } else
                    str = "";
            }

            // Makes the decimal separator a dot for both branches.
            str = str.replace(",", ".");
            // Gives "" for a band count without a table, and onDraw's split then finds no colon
            // and prints no caption.
            cursorStringPosition = getFrequencyLabel(cursor,vib);
            cursorStringValue = str;
            // Cleared first, so it stays empty when no reference array is set.
            cursorStringReference = "";

            // The reference array is indexed with the same cursor, so it must have at least cursor
            // + 1 values. Unlike the bars, this string is built in vib mode too.
            if(dataRef != null) {
                if (vib) {
                    valD = Math.round((dataRef.Array[cursor] - shift) * 10);
                    if(valD != -2000.0) {
                        valD = valD / 10;
                        str = "";
                        str = str + UnitsConv.formatLinMetricValue(valD, ref, new FilterType(FilterType.ftHP, true), Result.Leq, true, true);
                    } else
                        str = "";
                } else {
                    str = "";
                    valD = Math.round((dataRef.Array[cursor] - shift) * 10);
                    if(valD != -2000.0) {
                        valD = valD / 10;
                        str += String.format("%.1f", valD);
                    }  else
                        str = "";
                }

                str = str.replace(",", ".");
                cursorStringReference = str;
            }
        } else {
            cursorStringPosition = "";
            cursorStringValue = "";
            cursorStringReference= "";
        }

        // Mirrors the plain value into the window's text view when an id was supplied. This runs
        // on whatever thread moved the cursor, including the tap threads.
        if(textResultID != 0)
            windowSpectrum.SetTextViewValue(textResultID, cursorStringValue);
    }

    /**
     * Posts to the handler, and the runnable calls postInvalidate, so a redraw is queued from any
     * thread. onDraw calls this itself, which keeps frames coming.
     */
    public void repaint() {
        this.mHandler.post(new Runnable() {
            public void run() {
                BarChartView.this.postInvalidate();
            }
        });
    }

    /**
     * Returns 0 while no reference array is set.
     */
    public int GetLastDataRefSize() {
        if(dataRef == null)
            return 0;
        else
            return dataRef.Size;
    }

    /**
     * Returns 0 while no data is set; onDraw uses it to spot the 201-band case.
     */
    public int GetLastDataSize() {
        if (data == null)
            return 0;
        else
            return data.Size;
    }

    public void SetSpectrumBand(int band) {
        fftBand = band;
    }
    /**
     * Stores Data by reference and changes its Array in place, so the caller's array ends up
     * offset as well. Passing the same array in twice offsets it twice. A null Data is stored as
     * is: strings then clear and fillDataset adds no bars.
     */
    public void SetData(DoubleArray Data, Boolean lvib, double lref) {
       data = Data;
       vib = lvib;
       ref = lref;

       // values are kept offset by shift; it is subtracted again when shown
       if(data != null)
           for(int x=0; x<data.Size; x++)
            data.Array[x]+=shift;

       // the shared cursor may still sit on a band of a longer chart
       if ((data != null) && (data.Size > 0) && (cursor >= data.Size))
           cursor = data.Size - 1;
    }

    /**
     * Also offsets the caller's array in place. The size is not checked here: fillDataset uses the
     * reference only when it matches data.Size, and SetCursorString indexes it with cursor.
     */
    public void SetReferensData(DoubleArray DataRef) {
        dataRef = DataRef;

        if(dataRef != null)
            for(int x=0;x<dataRef.Size;x++)
                dataRef.Array[x]+=shift;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        try {

            super.onDraw(canvas);
            // Runs first, because the fonts and paints used by the axis setup below come from it.
            setPaints();
            // The chart is laid out in a rectangle from (0, 0) sized to the clip bounds.
            canvas.getClipBounds(mRect);

            dataS.setReferenceData(3);
            // This value goes into dataS before the chart is created. dataS.clear() after
            // createBarChart removes it again before fillDataset adds the bands.
            dataS.addValue(rangeSize, "1Hz", "");

            String nl = "  ";

            // Clears the labels set for a previous band count before the labels for the current
            // one are set.
            dataS.clearLabels();

            if(data != null) {

                // Only a few bands get a tick label, at the same values getFrequencyLabel gives
                // for those indices. For example, index 9 of a 36-band set is 0.8 and index 20 of
                // a 31-band set is 2k. Other band counts get no tick labels.
                if (data.Size == 36) {

                    dataS.setLabel(2,"0.16");
                    dataS.setLabel(9,"0.8");
                    dataS.setLabel(15,"3.15");
                    dataS.setLabel(21,"12.5");
                    dataS.setLabel(27,"50");

                } else if (data.Size == 33) {

                    dataS.setLabel(1,"0.25");
                    dataS.setLabel(8,"1.25");
                    dataS.setLabel(14,"5");
                    dataS.setLabel(20,"20");
                    dataS.setLabel(26,"80");

                } else if (data.Size == 31) {

                    dataS.setLabel(1,"25");
                    dataS.setLabel(8,"125");
                    dataS.setLabel(14,"500");
                    dataS.setLabel(20,"2k");
                    dataS.setLabel(26,"8k");

                } else if (data.Size == 13) {

                    dataS.setLabel(1,"0.5");
                    dataS.setLabel(5,"8.0");
                    dataS.setLabel(9,"125");

                } else if (data.Size == 14) {

                    dataS.setLabel(1,"0.25");
                    dataS.setLabel(5,"4.0");
                    dataS.setLabel(9,"63");
                }

            }

            // A new chart is created every frame over the same dataset, so settings applied to the
            // previous chart do not carry over and are repeated below.
            chart = ChartFactory.createBarChart("Spectrum", nl, "", dataS, PlotOrientation.VERTICAL, false, true, true);

            // The chart keeps a reference to dataS, so the values fillDataset adds after clearing
            // are what chart.draw renders.
            dataS.clear();

            // Must follow createBarChart, because fillDataset reads the renderer from chart to set
            // per-bar paints.
            fillDataset();

            final CategoryPlot plot = chart.getCategoryPlot();
            final BarRenderer renderer = (BarRenderer) plot.getRenderer();
            renderer.setItemLabelPaint(gpLabel);
            plot.getDomainAxis().setLabelFont(GetChartFont());
            plot.getDomainAxis().setLabelAngle(45.0);
            plot.getDomainAxis().setTickLabelFont(GetChartFont());
            plot.getDomainAxis().setTickLabelPaint(gpLabel);
            plot.getDomainAxis().setLabelPaint(gpText);

            // Adds the width of "i" above and below the domain axis title, and the width of "0."
            // around the tick labels of both axes, to make room for the larger computed font.
            RectangleInsets ri = plot.getDomainAxis().getLabelInsets();
            plot.getDomainAxis().setLabelInsets(new RectangleInsets(ri.getTop()+ gpText.measureText("i"), ri.getLeft(), ri.getBottom()+gpText.measureText("i"), ri.getRight()));

            ri = plot.getDomainAxis().getTickLabelInsets();
            plot.getDomainAxis().setTickLabelInsets(new RectangleInsets(ri.getTop()+ gpLabel.measureText("0."), ri.getLeft(), ri.getBottom()+gpLabel.measureText("0."), ri.getRight()));

            ri = plot.getRangeAxis().getTickLabelInsets();
            plot.getRangeAxis().setTickLabelInsets(new RectangleInsets(ri.getTop()+ gpLabel.measureText("0."), ri.getLeft(), ri.getBottom()+gpLabel.measureText("0."), ri.getRight()));

            NumberAxis range = (NumberAxis) plot.getRangeAxis();
            range.setTickLabelFont(GetChartFont());
            range.setTickLabelPaint(gpLabel);
            range.setLabelPaint(gpText);
            // With auto range off, the axis keeps the range that centerRange below gives it.
            range.setAutoRange(false);
            range.isVib = vib;
            // Moves the axis centre up by upSize to match the shift added to the data. A default
            // centre c becomes c + 250, or c + 220 under urban monitoring.
            double centre = plot.getRangeAxis().getRange().getCentralValue();
            plot.getRangeAxis().centerRange(centre + upSize);

            // Same rectangle that chart.draw uses below, so these value-to-pixel conversions agree
            // with the drawn chart.
            final Rectangle2D area = new Rectangle2D.Double(0, 0, mRect.width(), mRect.height());
            // The positions of 50 and 51 on the vertical axis give YCoordinate, the pixels per
            // unit.
            double v1 = plot.getRangeAxis().valueToJava2D(50,area,plot.getRangeAxisEdge());
            double v2 = plot.getRangeAxis().valueToJava2D(51,area,plot.getRangeAxisEdge());
            YCoordinate = v1 - v2;

            // The tick spacing is chosen from the centre read before the shift was added: 20 by
            // default, 10 when that centre is below 30, and 5 when it is below 20.
            range.setTickUnit(new NumberTickUnit(20));
            if(centre < 30)
                range.setTickUnit(new NumberTickUnit(10));
            if(centre < 20)
                range.setTickUnit(new NumberTickUnit(5));

            // Passes the shared cursor index to the renderer before drawing.
            renderer.CursorPosition = cursor;

            chart.setBackgroundPaint(bg);
            chart.setBorderPaint(bg);

            plot.setBackgroundPaint(bg);
            plot.setDomainCrosshairPaint(gpText);
            plot.setDomainGridlinePaint(gpText);
            plot.setRangeGridlinePaint(gpText);
            plot.setRangeCrosshairPaint(gpText);

            // A 201-value data set has its item margin set to 0.
            if(GetLastDataSize() == 201) {
                renderer.setItemMargin(0);
            }

            // Draws the chart into the same rectangle used for the conversions above.
            chart.draw(canvas, new Rectangle2D.Double(0,0, mRect.width(), mRect.height()));

            // Puts "Hz" in the bottom-right corner, inset by its own width horizontally and by a
            // third of that width from the bottom.
            canvas.drawText("Hz", mRect.width() - gpText.measureText("Hz"), mRect.height() - gpText.measureText("Hz") / 3F, gpLabel);
            canvas.drawText(TEST, 200, 200, gpLabel);
            // 310 on the shifted axis, i.e. -90 + 200 + 200. The "dB" label goes at the pixel row
            // of that value, 10 px from the left edge.
            double ValueY = -90D + shift + 200D;
            final double yc = plot.getRangeAxis().valueToJava2D(ValueY,area ,plot.getRangeAxisEdge());
            canvas.drawText("dB", 10, (int) yc, gpLabel);

            // The strip height is 1.15 times twice the width of "00". When "00" is 30 px wide this
            // gives 60 and then 69, and the text baseline below becomes 46.
            float heightText = gpLabel.measureText("00") *2 ;

            int height = (int) (heightText * 1.15d);

            // Paints the strip white across the full window width, covering the top of the chart
            // before the cursor text is written.
            canvas.drawRect(0, 0, windowSpectrum.GetWidthTotal(), height, bg);

            // "[Hz]:31.5" splits into "[Hz]" and "31.5", and ":Total A" into "" and "Total A". An
            // empty string gives one part and skips the caption.
            String[] tab = cursorStringPosition.split(":");

            height = height * 2 / 3;

            if(tab.length == 2) {
                // The caption ends, right-aligned, at two fifths of the width, and the value
                // starts 10 px after it in the large cursor paint.
                canvas.drawText(Labels.Cursor  + tab[0] + ":", windowSpectrum.GetWidthTotal()*2/5, height, gpSpectrumR);
                canvas.drawText(tab[1], (windowSpectrum.GetWidthTotal() * 2 / 5) + 10, height, gpTextCursor);

                // Under urban monitoring a second pair, "Value[dB]:" and the cursor value, is
                // placed the same way at four fifths of the width.
                if(Config.IsUrbanMonitoring()) {
                    canvas.drawText("Value[dB]:", windowSpectrum.GetWidthTotal() * 4 / 5, height, gpSpectrumR);
                    canvas.drawText(cursorStringValue, (windowSpectrum.GetWidthTotal() * 4 / 5) + 10, height, gpTextCursor);
                }
            }

            // Queues the next frame from inside this one, so the view keeps redrawing and
            // cursorXCoordinate follows cursor moves made by other threads.
            repaint();

            // Read after chart.draw, so both values come from the renderer as it stands after this
            // frame. RangeLeft/RangeRight scale by XCoordinate, and the tap threads poll
            // cursorXCoordinate.
            XCoordinate = renderer.GetScaleXParam();
            cursorXCoordinate = renderer.GetCursorXCoordinate();

        }catch (Exception e) {
            // Any exception ends the frame and shows its message. The steps after the failing one
            // are skipped, including repaint(), so the redraw loop stops until something else
            // invalidates the view.
            aManager.ShowMessage(e.getMessage());
        }
    }

    /**
     * Maps a band index to "unit:value" for the five supported band counts. It returns "" for any
     * other count, or for an index beyond the table. data must be non-null; the only caller checks
     * this.
     */
    private String getFrequencyLabel(int u,Boolean vib) {
        String ret = "";

        // In the 13-band table indices 0 to 9 are frequency bands and 10 to 12 are totals, which
        // have an empty unit before the colon.
        if(data.Size == 13) {
            switch (u) {
                case 0:
                    ret = "[Hz]:0.25";
                    break;
                case 1:
                    ret = "[Hz]:0.5";
                    break;
                case 2:
                    ret = "[Hz]:1.0";
                    break;
                case 3:
                    ret = "[Hz]:2.0";
                    break;
                case 4:
                    ret = "[Hz]:4.0";
                    break;
                case 5:
                    ret = "[Hz]:8.0";
                    break;
                case 6:
                    ret = "[Hz]:16.0";
                    break;
                case 7:
                    ret = "[Hz]:31.5";
                    break;
                case 8:
                    ret = "[Hz]:63.0";
                    break;
                case 9:
                    ret = "[Hz]:125";
                    break;
                case 10:
                    ret = ":Total Wf";
                    break;
                case 11:
                    ret = ":Total Wd";
                    break;
                case 12:
                    ret = ":Total Wm";
                    break;
            }

        }

        // The 14-band table adds 0.125 Hz in front of the 13-band values, so every following entry
        // sits one index later.
        if(data.Size == 14) {
            switch (u) {
                case 0:
                    ret = "[Hz]:0.125";
                    break;
                case 1:
                    ret = "[Hz]:0.25";
                    break;
                case 2:
                    ret = "[Hz]:0.5";
                    break;
                case 3:
                    ret = "[Hz]:1.0";
                    break;
                case 4:
                    ret = "[Hz]:2.0";
                    break;
                case 5:
                    ret = "[Hz]:4.0";
                    break;
                case 6:
                    ret = "[Hz]:8.0";
                    break;
                case 7:
                    ret = "[Hz]:16.0";
                    break;
                case 8:
                    ret = "[Hz]:31.5";
                    break;
                case 9:
                    ret = "[Hz]:63.0";
                    break;
                case 10:
                    ret = "[Hz]:125";
                    break;
                case 11:
                    ret = ":Total Wf";
                    break;
                case 12:
                    ret = ":Total Wd";
                    break;
                case 13:
                    ret = ":Total Wm";
                    break;
            }

        }

        // In the 31-band table the unit switches to kHz at index 17 (1 kHz); the last three
        // entries are the A, C and Z totals.
        if(data.Size == 31) {
            switch (u) {
                case 0:
                    ret = "[Hz]:20";
                    break;
                case 1:
                    ret = "[Hz]:25";
                    break;
                case 2:
                    ret = "[Hz]:31.5";
                    break;
                case 3:
                    ret = "[Hz]:40";
                    break;
                case 4:
                    ret = "[Hz]:50";
                    break;
                case 5:
                    ret = "[Hz]:63";
                    break;
                case 6:
                    ret = "[Hz]:80";
                    break;
                case 7:
                    ret = "[Hz]:100";
                    break;
                case 8:
                    ret = "[Hz]:125";
                    break;
                case 9:
                    ret = "[Hz]:160";
                    break;
                case 10:
                    ret = "[Hz]:200";
                    break;
                case 11:
                    ret = "[Hz]:250";
                    break;
                case 12:
                    ret = "[Hz]:315";
                    break;
                case 13:
                    ret = "[Hz]:400";
                    break;
                case 14:
                    ret = "[Hz]:500";
                    break;
                case 15:
                    ret = "[Hz]:630";
                    break;
                case 16:
                    ret = "[Hz]:800";
                    break;
                case 17:
                    ret = "[kHz]:1";
                    break;
                case 18:
                    ret = "[kHz]:1.25";
                    break;
                case 19:
                    ret = "[kHz]:1.6";
                    break;
                case 20:
                    ret = "[kHz]:2";
                    break;
                case 21:
                    ret = "[kHz]:2.5";
                    break;
                case 22:
                    ret = "[kHz]:3.15";
                    break;
                case 23:
                    ret = "[kHz]:4";
                    break;
                case 24:
                    ret = "[kHz]:5";
                    break;
                case 25:
                    ret = "[kHz]:6.3";
                    break;
                case 26:
                    ret = "[kHz]:8";
                    break;
                case 27:
                    ret = "[kHz]:10";
                    break;
                case 28:
                    ret = ":Total A";
                    break;
                case 29:
                    ret = ":Total C";
                    break;
                case 30:
                    ret = ":Total Z";
                    break;
            }

        }

        // The 33-band table runs from 0.2 Hz to 160 Hz, followed by three totals at indices 30 to
        // 32.
        if(data.Size == 33) {
           switch (u) {
            case 0:
                ret = "[Hz]:0.2";
                break;
            case 1:
                ret = "[Hz]:0.25";
                break;
            case 2:
                ret = "[Hz]:0.315";
                break;
            case 3:
                ret = "[Hz]:0.4";
                break;
            case 4:
                ret = "[Hz]:0.5";
                break;
            case 5:
                ret = "[Hz]:0.63";
                break;
            case 6:
                ret = "[Hz]:0.8";
                break;
            case 7:
                ret = "[Hz]:1";
                break;
            case 8:
                ret = "[Hz]:1.25";
                break;
            case 9:
                ret = "[Hz]:1.6";
                break;
            case 10:
                ret = "[Hz]:2";
                break;
            case 11:
                ret = "[Hz]:2.5";
                break;
            case 12:
                ret = "[Hz]:3.15";
                break;
            case 13:
                ret = "[Hz]:4";
                break;
            case 14:
                ret = "[Hz]:5";
                break;
            case 15:
                ret = "[Hz]:6.3";
                break;
            case 16:
                ret = "[Hz]:8";
                break;
            case 17:
                ret = "[Hz]:10";
                break;
            case 18:
                ret = "[Hz]:12.5";
                break;
            case 19:
                ret = "[Hz]:16";
                break;
            case 20:
                ret = "[Hz]:20";
                break;
            case 21:
                ret = "[Hz]:25";
                break;
            case 22:
                ret = "[Hz]:31.5";
                break;
            case 23:
                ret = "[Hz]:40";
                break;
            case 24:
                ret = "[Hz]:50";
                break;
            case 25:
                ret = "[Hz]:63";
                break;
            case 26:
                ret = "[Hz]:80";
                break;
            case 27:
                ret = "[Hz]:100";
                break;
            case 28:
                ret = "[Hz]:125";
                break;
            case 29:
                ret = "[Hz]:160";
                break;
            case 30:
                ret = ":Total Wf";
                break;
            case 31:
                ret = ":Total Wd";
                break;
            case 32:
                ret = ":Total Wm";
                break;
        }

        }

        // The 36-band table adds 0.1, 0.125 and 0.16 Hz in front of the 33-band values, so the
        // totals move to 33 to 35.
        if(data.Size == 36) {
            switch (u) {
                case 0:
                    ret = "[Hz]:0.1";
                    break;
                case 1:
                    ret = "[Hz]:0.125";
                    break;
                case 2:
                    ret = "[Hz]:0.16";
                    break;
                case 3:
                    ret = "[Hz]:0.2";
                    break;
                case 4:
                    ret = "[Hz]:0.25";
                    break;
                case 5:
                    ret = "[Hz]:0.315";
                    break;
                case 6:
                    ret = "[Hz]:0.4";
                    break;
                case 7:
                    ret = "[Hz]:0.5";
                    break;
                case 8:
                    ret = "[Hz]:0.63";
                    break;
                case 9:
                    ret = "[Hz]:0.8";
                    break;
                case 10:
                    ret = "[Hz]:1";
                    break;
                case 11:
                    ret = "[Hz]:1.25";
                    break;
                case 12:
                    ret = "[Hz]:1.6";
                    break;
                case 13:
                    ret = "[Hz]:2";
                    break;
                case 14:
                    ret = "[Hz]:2.5";
                    break;
                case 15:
                    ret = "[Hz]:3.15";
                    break;
                case 16:
                    ret = "[Hz]:4";
                    break;
                case 17:
                    ret = "[Hz]:5";
                    break;
                case 18:
                    ret = "[Hz]:6.3";
                    break;
                case 19:
                    ret = "[Hz]:8";
                    break;
                case 20:
                    ret = "[Hz]:10";
                    break;
                case 21:
                    ret = "[Hz]:12.5";
                    break;
                case 22:
                    ret = "[Hz]:16";
                    break;
                case 23:
                    ret = "[Hz]:20";
                    break;
                case 24:
                    ret = "[Hz]:25";
                    break;
                case 25:
                    ret = "[Hz]:31.5";
                    break;
                case 26:
                    ret = "[Hz]:40";
                    break;
                case 27:
                    ret = "[Hz]:50";
                    break;
                case 28:
                    ret = "[Hz]:63";
                    break;
                case 29:
                    ret = "[Hz]:80";
                    break;
                case 30:
                    ret = "[Hz]:100";
                    break;
                case 31:
                    ret = "[Hz]:125";
                    break;
                case 32:
                    ret = "[Hz]:160";
                    break;
                case 33:
                    ret = ":Total Wf";
                    break;
                case 34:
                    ret = ":Total Wd";
                    break;
                case 35:
                    ret = ":Total Wm";
                    break;
            }
        }

        return ret;
    }

    /**
     * Strips trailing '0', '.' and ',' characters, one per recursive call, but only from a string
     * that contains a '.' or a ','. "12.500" becomes "12.5", and "12.0" becomes "12." and then
     * "12". "100" is returned as is, and an empty string gives "".
     */
    private static String formatDouble(String Str) {

        String ret = Str;

        if (Str.length() < 1)
            ret = "";
        else if (Str.contains(".".subSequence(0, 1)) || Str.contains(",".subSequence(0, 1))) {
            // Each call removes one trailing character and calls again. The recursion stops when
            // the last character is another digit, or when no separator remains, as after "12."
            // becomes "12".
            if (Str.substring(Str.length() - 1, Str.length()).compareTo("0") == 0)
                ret = formatDouble(Str.substring(0, Str.length() - 1));
            else if (Str.substring(Str.length() - 1, Str.length()).compareTo(".") == 0)
                ret = formatDouble(Str.substring(0, Str.length() - 1));
            else if (Str.substring(Str.length() - 1, Str.length()).compareTo(",") == 0)
                ret = formatDouble(Str.substring(0, Str.length() - 1));
        }

        return ret;
    }

    /**
     * Adds one category per band to dataS and sets the paint of each bar through the renderer of
     * the chart built in onDraw. Only the five supported band counts add anything; any other count
     * leaves dataS empty.
     */
    private void fillDataset() {

        // With no data the dataset stays as onDraw cleared it, and an empty chart is drawn.
        if(dataS == null || data == null)
            return;

        CategoryPlot plot = chart.getCategoryPlot();
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        String label1 = "";
        // Paints are created on every call; grey and blue colour the cursor series, gpSpectrum the
        // frequency bands, gpTotal the totals, and gpX the reference series.
        Paint gpGrey = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpGrey.setColor(android.graphics.Color.rgb(180, 180, 180));
        gpGrey.setAlpha(220);
        Paint gpBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpBlue.setColor(android.graphics.Color.rgb(0, 0, 255));
        gpBlue.setAlpha(220);
        Paint gpSpectrum = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpSpectrum.setColor(android.graphics.Color.rgb(25, 77, 160));
        gpSpectrum.setAlpha(220);
        Paint gpTotal = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpTotal.setColor(android.graphics.Color.rgb(250, 10, 10));
        gpTotal.setAlpha(255);

        Paint gpX = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpX.setColor(android.graphics.Color.rgb(1, 168, 236));
        gpX.setAlpha(255);

        // refdata starts as zeros, which is raw -200 once shift is subtracted. cursordata holds
        // the constant 500 for every band.
        double[] refdata = new double[data.Size];
        double[] cursordata = new double[data.Size];

        for (int i = 0; i < data.Size; i++) {
            refdata[i] = 0.0D;
            cursordata[i] = 500.0D;
            // Paint index 1 goes with the values added with index 1 below (reference), and index 2
            // with the values added with index 2 (cursor series).
            renderer.SetItemPaint(i, 1, gpX);

            // The cursor series is blue while the cursor is not marked as moving, and grey while
            // it is.
            if (!MovingCursor())
                renderer.SetItemPaint(i, 2, gpBlue);
            else
                renderer.SetItemPaint(i, 2, gpGrey);
        }

        // Reference bars come from dataRef only outside vib mode and only when its size equals
        // data.Size; otherwise the zero array stays. The array is used directly, so it carries the
        // same shift as the data.
        if ((dataRef != null) && (dataRef.Size == data.Size)&&!vib)  {
            refdata = dataRef.Array;
        }

        // For 33 bands, indices 0 to 29 are frequency bands painted in the spectrum colour and 30
        // to 32 are totals painted red.
        if (data.Size == 33) {
            int u = 0;

            label1 = "0.2";
            // Each band adds three values under one label: the level, then the reference with
            // index 1, then the 500 cursor value with index 2. The labels within a block all
            // differ, since they are the keys passed to addValue.
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 1;
            label1 = "0.25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 2;
            label1 = "0.315";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 3;
            label1 = "0.4";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 4;
            label1 = "0.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 5;
            label1 = "0.63";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 6;
            label1 = "0.8";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 7;
            label1 = "1";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 8;
            label1 = "1.25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 9;
            label1 = "1.6";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 10;
            label1 = "2";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 11;
            label1 = "2.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 12;
            label1 = "3.15";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 13;
            label1 = "4";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 14;
            label1 = "5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 15;
            label1 = "6.3";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 16;
            label1 = "8";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 17;
            label1 = "10";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 18;
            label1 = "12.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 19;
            label1 = "16";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 20;
            label1 = "20";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 21;
            label1 = "25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 22;
            label1 = "31.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 23;
            label1 = "40";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 24;
            label1 = "50";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 25;
            label1 = "63";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 26;
            label1 = "80";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 27;
            label1 = "100";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 28;
            label1 = "125";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 29;
            label1 = "160";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 30;
            // Total bands get a "T" label and the red gpTotal paint, which sets them apart from
            // the frequency bands.
            label1 = "T Wf";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 31;
            label1 = "T Wd";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 32;
            label1 = "T Wm";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);
        }

        // For 31 bands, indices 0 to 27 run from 20 Hz to 10 kHz and 28 to 30 are the A, C and Z
        // totals.
        if(data.Size == 31) {
            int u = 0;

            label1 = "20";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 1;
            label1 = "25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 2;
            label1 = "31.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 3;
            label1 = "40";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 4;
            label1 = "50";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 5;
            label1 = "63";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 6;
            label1 = "80";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 7;
            label1 = "100";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 8;
            label1 = "125";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 9;
            label1 = "160";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 10;
            label1 = "200";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 11;
            label1 = "250";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 12;
            label1 = "315";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 13;
            label1 = "400";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 14;
            label1 = "500";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 15;
            label1 = "630";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 16;
            label1 = "800";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 17;
            label1 = "1k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 18;
            label1 = "1.25k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 19;
            label1 = "1.6k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 20;
            label1 = "2k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 21;
            label1 = "2.5k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 22;
            label1 = "3.15k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 23;
            label1 = "4k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 24;
            label1 = "5k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 25;
            label1 = "6.3k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 26;
            label1 = "8k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 27;
            label1 = "10k";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 28;
            label1 = "T A";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 29;
            label1 = "T C";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 30;
            label1 = "T Z";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

        }

        // For 36 bands, indices 0 to 32 run from 0.1 Hz to 160 Hz and 33 to 35 are totals.
        if (data.Size == 36) {
            int u = 0;

            label1 = "0.1";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 1;
            label1 = "0.125";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 2;
            label1 = "0.16";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 3;
            label1 = "0.2";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 4;
            label1 = "0.25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 5;
            label1 = "0.315";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 6;
            label1 = "0.4";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 7;
            label1 = "0.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 8;
            label1 = "0.63";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 9;
            label1 = "0.8";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 10;
            label1 = "1";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 11;
            label1 = "1.25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 12;
            label1 = "1.6";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 13;
            label1 = "2";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 14;
            label1 = "2.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 15;
            label1 = "3.15";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 16;
            label1 = "4";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 17;
            label1 = "5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 18;
            label1 = "6.3";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 19;
            label1 = "8";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 20;
            label1 = "10";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 21;
            label1 = "12.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 22;
            label1 = "16";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 23;
            label1 = "20";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 24;
            label1 = "25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 25;
            label1 = "31.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 26;
            label1 = "40";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 27;
            label1 = "50";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 28;
            label1 = "63";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 29;
            label1 = "80";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 30;
            label1 = "100";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 31;
            label1 = "125";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 32;
            label1 = "160";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 33;
            label1 = "T Wf";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 34;
            label1 = "T Wd";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 35;
            label1 = "T Wm";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);
        }

        // For 13 bands, indices 0 to 9 run from 0.25 Hz to 125 Hz and 10 to 12 are totals.
        if(data.Size == 13) {
            int u = 0;

            label1 = "0.25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 1;
            label1 = "0.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 2;
            label1 = "1.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 3;
            label1 = "2.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 4;
            label1 = "4.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 5;
            label1 = "8.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 6;
            label1 = "16.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 7;
            label1 = "31.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 8;
            label1 = "63.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 9;
            label1 = "125";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 10;
            label1 = "T Wf";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 11;
            label1 = "T Wd";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 12;
            label1 = "T Wm";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

        }

        // For 14 bands, indices 0 to 10 run from 0.125 Hz to 125 Hz and 11 to 13 are totals.
        if(data.Size == 14) {
            int u = 0;

            label1 = "0.125";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 1;
            label1 = "0.25";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 2;
            label1 = "0.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 3;
            label1 = "1.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 4;
            label1 = "2.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 5;
            label1 = "4.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 6;
            label1 = "8.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 7;
            label1 = "16.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 8;
            label1 = "31.5";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 9;
            label1 = "63.0";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 10;
            label1 = "125";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpSpectrum);

            u = 11;
            label1 = "T Wf";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 12;
            label1 = "T Wd";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

            u = 13;
            label1 = "T Wm";
            dataS.addValue(data.Array[u], label1, "");
            dataS.addValue(refdata[u], label1, "", 1);
            dataS.addValue(cursordata[u], label1, "", 2);
            renderer.SetItemPaint(u, 0, gpTotal);

        }

        // Pulls the shared cursor back to the last band when it lies beyond the current data.
        if ((data.Size > 0) && (cursor >= data.Size)) {
                cursor = data.Size - 1;
        }

        return ;
    }

    /**
     * Moves the cursor towards a tap. One band is moved first; the pixel step is then measured
     * from the change in cursorXCoordinate, and the remaining bands are stepped. The work runs on
     * a new thread because the measurement has to wait for onDraw to run.
     */
    public void OnClick(MotionEvent event) {
        int[] locationOfOffSet = new int[2];
        this.getLocationOnScreen(locationOfOffSet);
        int height = this.getHeight();

        // Taps whose raw y lies above or below the view's screen rectangle are ignored.
        if ((locationOfOffSet[1] + height < event.getRawY())||(locationOfOffSet[1] > event.getRawY()))
            return;

        // Converts the raw screen x into view coordinates so it can be compared with
        // cursorXCoordinate.
        double XStart = event.getRawX() - locationOfOffSet[0];

            // A tap left of the cursor bar moves left, one right of it moves right, and a tap
            // exactly on it does nothing.
            if (XStart < cursorXCoordinate) {
                new Thread() {
                    public void run() {
                        try
                        {
                            // Remembers the cursor pixel before the first move, so the difference
                            // after the next draw is the width of one band.
                            double tmp = cursorXCoordinate;
                            CursorLeft();

                            // wait until the next draw has moved the cursor, to measure one step
                            int u=0;
                            // Only onDraw changes cursorXCoordinate, so the loop waits for the
                            // next frame that reflects the move.
                            while (tmp==cursorXCoordinate)
                            {
                                sleep(10);
                                u++;
                                // The loop gives up after 101 sleeps of 10 ms, about one second.
                                // If no draw moved the cursor by then, for example because the
                                // cursor was already at band 0, the step measures 0 and nothing
                                // more is moved.
                                if ((u>100))
                                    break;
                            }

                            // The measured step is kept in the field, and CursorLeft(double) and
                            // CursorRight(double) reuse it.
                            cursorStepSize = tmp - cursorXCoordinate;
                            if (cursorStepSize != 0)
                            {
                                // The step count is taken from the remaining distance after the
                                // first move. With the cursor at 500 px, a 20 px step and a tap at
                                // 400, the first move reaches 480 and round(80/20) = 4 more steps
                                // land on 400.
                                int steps = (int) Math.round((cursorXCoordinate - XStart) / cursorStepSize);

                                if (steps > 0) {
                                    // Counts of 1 to 3 become a single step. A tap at 450 in the
                                    // example above gives round(1.5) = 2, which becomes 1, so the
                                    // cursor ends at 460.
                                    if (steps < 4)
                                        steps = 1;
                                    for (int i = 0; i < steps; i++)
                                        CursorLeft();
                                }
                            }
                        }catch(Exception exc) { TEST = exc.getMessage();}
                    }
                }.start();
            }

            // Mirror of the left branch: one move right, a wait of up to about a second for the
            // next draw, then round(remaining distance / step) moves, with 1 to 3 becoming one
            // move.
            if (XStart > cursorXCoordinate) {
                new Thread() {
                    public void run() {
                       try
                        {
                            double tmp = cursorXCoordinate;
                            CursorRight();


                            int u=0;
                            while (tmp==cursorXCoordinate)
                            {
                                sleep(10);
                                u++;
                                if ((u>100))
                                    break;
                            }



                            // The step is taken as the new position minus the old, so a move to
                            // the right gives a positive value.
                            cursorStepSize = cursorXCoordinate - tmp;
                            if (cursorStepSize != 0)
                            {
                                int steps = (int) Math.round((XStart - cursorXCoordinate) / cursorStepSize);


                                if (steps > 0) {
                                    if (steps < 4)
                                        steps = 1;
                                    for (int i = 0; i < steps; i++)
                                        CursorRight();
                                }
                            }
                        }catch(Exception exc) {TEST = exc.getMessage();}
                    }
                }.start();

            }

    }


    @Override
    public void ReLoadChart() {
        windowSpectrum.ReLoadChart(myTabID);
    }

    @Override
    public void RangeLeft(double stepsVal) {
        if(zoomX != 16) {
            // With an XCoordinate of 1.4 and one step, sv is round(1.4) = 1. An XCoordinate below
            // 0.5 gives 0, and then only the cursor checks below run.
            int sv = (int)Math.round(XCoordinate * stepsVal);
            rangeX += sv;

            // The cursor is reduced by sv when it is larger. It is set to 0 when it is smaller,
            // and left alone when it equals sv.
            if ((cursor > sv)&&(sv>0))
                cursor -= sv;
            else if (cursor < sv)
                cursor = 0;
        }
    }

    @Override
    public void RangeRight(double stepsVal) {
        int sv = (int)Math.round(XCoordinate * stepsVal);
        if (rangeX >= sv) {
            rangeX -= sv;

            // The cursor moves forward while the sum stays below 200 and is set to 200 when the
            // sum is above 200. A sum of exactly 200 leaves it unchanged.
            if (((cursor + sv) < 200)&&(sv>0))
                cursor += sv;
            else if ((cursor + sv) > 200)
                cursor = 200;

        } else
            rangeX = 0;
    }

    /**
     * Current range offset as changed by RangeLeft, RangeRight and SetRangeX.
     */
    public int GetRangeX() {
        return rangeX;
    }

    public int GetZoomX() {
        return zoomX;
    }

    /**
     * Sets the range offset directly, without the cursor adjustment that RangeLeft and RangeRight
     * make.
     */
    public void SetRangeX(int val) {
        rangeX = val;
    }

    public void SetMinZoomX(int val) { minZoomX = val; }
}
