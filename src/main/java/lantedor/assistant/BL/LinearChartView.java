/*
 * Keeps per-axis time-history lists of RMS and VDV samples and draws the selected axis's RMS
 * history as a line chart with coloured marker bands. SetData, which is static, parses a logger
 * block, pads any time gap with placeholder values and appends the samples to the shared lists.
 * ReLoad turns the current channel's RMS list into a 300-point dataset with a label per point and
 * asks for a redraw. onDraw rebuilds the whole chart and its paints on every pass. Touch handling
 * moves the cursor in background threads, and a double tap turns a plotted point's label into a
 * new marker.
 */
package lantedor.assistant.BL;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import net.droidsolutions.droidcharts.awt.Font;
import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.common.RectangleInsets;
import net.droidsolutions.droidcharts.core.ChartFactory;
import net.droidsolutions.droidcharts.core.JFreeChart;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.axis.NumberTickUnit;
import net.droidsolutions.droidcharts.core.data.Range;
import net.droidsolutions.droidcharts.core.data.XYDataset;
import net.droidsolutions.droidcharts.core.data.xy.XYSeries;
import net.droidsolutions.droidcharts.core.data.xy.XYSeriesCollection;
import net.droidsolutions.droidcharts.core.plot.PlotOrientation;
import net.droidsolutions.droidcharts.core.plot.XYPlot;
import net.droidsolutions.droidcharts.core.renderer.xy.XYLineAndShapeRenderer;

import lantedor.assistant.AssManager;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.Marker;
import lantedor.assistant.Common.SynchronizedLinkedList;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.TimeHistoryElem;
import lantedor.assistant.Common.channel;
import lantedor.assistant.R;
import lantedor.assistant.UI.WindowTimeHistory;

public class LinearChartView extends View implements IChartView {

    private final boolean lockMoving = true;

    private Rect mRect = new Rect();
    private DoubleArray data;
    private DoubleArray dataRef;
    private JFreeChart chart;
    /**
     * Offset added to every plotted value, so the data and marker bands sit around the range axis
     * window built from upSize.
     */
    private final double shift = 200;
    private boolean movingCursor;
    private Paint gpLabel;
    private Paint gpText;
    private Paint pRed;
    private Paint pGreen;
    private Paint pBlue;
    private Paint bg;
    private Paint seria0;
    private Paint seria1;
    private Paint seria2;
    private Paint seria3;
    private Paint seria4;
    private Paint seria5;
    private channel myChannel = channel.X;
    /**
     * Screen X of the cursor, starting at -1; the touch threads compare it before and after one
     * step to learn the step width.
     */
    private double cursorXCoordinate = -1;
    /**
     * Pixels per one range-axis unit, recomputed by each onDraw from the distance between the
     * pixels for 50 and 51.
     */
    private double YCoordinate = -1;

    private double XCoordinate = -1;


    /**
     * Paint per dataset series, in the same order the series are added, so index i styles series i
     * in onDraw.
     */
    private ArrayList<Paint> listOfSeriesPaint = new ArrayList<Paint>();
    private AssManager aManager;
    private WindowTimeHistory windowTimeHistory;
    private Handler mHandler;

    private double rangeSize;
    private double upSize;
    private double krok;
    private int rangeX;
    private int zoomX;
    private int minZoomX;

    /**
     * Cursor index into data; CursorLeft and CursorRight keep it within 0..data.Size-1 and scroll
     * the range when it would leave.
     */
    private int cursor;
    /**
     * Pixel width of one cursor step, measured by the OnClick threads; 0 until measured, which
     * turns the distance-based cursor moves into no-ops.
     */
    private double cursorStepSize = 0;

    /**
     * Number of x positions on the chart and the maximum length each history list is capped to.
     */
    private static final int resolution = 300;
    /**
     * Seconds between logged samples, multiplied by 1000 wherever it becomes a millisecond time
     * step; static, so the latest SetData call sets it for every view.
     */
    private static long logStep = 0;


    public void SetChannel(channel ch) {
        myChannel = ch;
    }


    /**
     * Empties all six shared lists, which also makes FiFoIsEmpty return true.
     */
    public  static void ClearHistoryLists(){
        myFiFoX_RMS.clear();
        myFiFoY_RMS.clear();
        myFiFoZ_RMS.clear();
        myFiFoX_VDV.clear();
        myFiFoY_VDV.clear();
        myFiFoZ_VDV.clear();
    }

    @Override
    public void MovingCursor(boolean m) {
        movingCursor = m;
    }

    @Override
    public boolean MovingCursor() {
        return movingCursor;
    }


    @Override
    public double GetCursorXCoordinate() {
        return cursorXCoordinate;
    }

    public double GetYCoordinate() {
        return YCoordinate;
    }

    /**
     * Static font size and fonts, overwritten by each setPaints call, so every instance draws with
     * the size derived from the last measured window width.
     */
    private static int fontSize = 36;
    private static Font _fontChart = new Font("Courier", Typeface.BOLD, fontSize);
    private static Font _fontLabel = new Font("Courier", Typeface.BOLD, fontSize);


    /**
     * Shared across instances: three axes times two measures, each holding TimeHistoryElem entries
     * in the order SetData appends them.
     */
    static SynchronizedLinkedList<TimeHistoryElem> myFiFoX_RMS = new SynchronizedLinkedList<TimeHistoryElem>();
    static SynchronizedLinkedList<TimeHistoryElem> myFiFoY_RMS = new SynchronizedLinkedList<TimeHistoryElem>();
    static SynchronizedLinkedList<TimeHistoryElem> myFiFoZ_RMS = new SynchronizedLinkedList<TimeHistoryElem>();
    static SynchronizedLinkedList<TimeHistoryElem> myFiFoX_VDV = new SynchronizedLinkedList<TimeHistoryElem>();
    static SynchronizedLinkedList<TimeHistoryElem> myFiFoY_VDV = new SynchronizedLinkedList<TimeHistoryElem>();
    static SynchronizedLinkedList<TimeHistoryElem> myFiFoZ_VDV = new SynchronizedLinkedList<TimeHistoryElem>();

    public static Font GetLabelFont() {
        return _fontLabel;
    }


    public static Font GetChartFont() {
        return _fontChart;
    }


    /**
     * Sets up the vertical window and zoom values and an empty dataset so onDraw can run before
     * the first ReLoad.
     */
    public LinearChartView(AssManager manager, WindowTimeHistory winTimeHistory) {
        super(manager.GetStartActivity());
        aManager = manager;
        windowTimeHistory = winTimeHistory;
        mHandler = new Handler();

        rangeSize = 120;

        // With rangeSize 120 and shift 200 this gives 60 + 200, and the next line adds 30, so the
        // window centre is 290 and onDraw shows 230..350.
        upSize = rangeSize / 2 + shift;

        upSize += 30;
        krok = 2;
        rangeX = 0;
        zoomX = 16;
        minZoomX = 2;
        cursor = 0;
        cursorStepSize = 0;
        MovingCursor(false);
        dataS = new XYSeriesCollection();

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only a finger going down starts cursor movement; moves and lifts are ignored.
                if ((event.getAction() == MotionEvent.ACTION_DOWN)
                        ) {
                    OnClick(event);

                }
                // Returning false leaves the event unconsumed for other handlers.
                return false;
            }
        });

    }


    /**
     * Right-aligns the newest samples of the channel's RMS list at x = 600..899, builds one band
     * series per marker and a zero baseline, and fills the label array in step with the x
     * positions.
     */
    private XYSeriesCollection createDataset() {
            XYSeriesCollection dataset = new XYSeriesCollection();

            SynchronizedLinkedList<TimeHistoryElem> list = myFiFoX_RMS;

            if (myChannel == channel.Y) {
                list = myFiFoY_RMS;
            }
            if (myChannel == channel.Z) {
                list = myFiFoZ_RMS;
            }
            final XYSeries series0 = new XYSeries("Series0");
            final XYSeries series1 = new XYSeries("Series1");


            Calendar.getInstance().getTimeInMillis();
            int s = resolution;
            // b is the sample count; with b below 300 only the rightmost b x positions get data.
            int b = list.size();
            String labels[] = new String[resolution];
            if (b > 0)
            {

                // Labels run backwards from the newest sample in logger steps
                long time = list.getLast().time;

                for (int i = s-1; i >= 0; i--) {
                    labels[i] = Time.getDate(time, "yyyy-MM-dd HH:mm:ss");
                    time = time - logStep * 1000;
                }

            } else {
                for (int i = s-1; i >= 0; i--) {
                    labels[i] = "";
                }
            }


            // Sample index is b - s + i, so with b = 100 and s = 300, i = 200..299 reads list
            // entries 0..99 at x = 800..899.
            for (int i = 0; i < s; i++) {
                // invisible baseline that keeps the full domain on the chart
                series0.add(600 + i, 0);

                if (b >= s - i) {
                    series1.add(i + 600, list.get(b - s + i).data + shift);

                    // Positions that have a real sample replace the extrapolated label with that
                    // sample's own time.
                    labels[i] = Time.getDate(list.get(b - s + i).time, "yyyy-MM-dd HH:mm:ss");

                }


            }
            // The paint list is rebuilt alongside the series so its order matches: channel series
            // first, then markers, then the baseline.
            listOfSeriesPaint.clear();

            dataset.addSeries(series1);
            if (myChannel == channel.Y) {
                listOfSeriesPaint.add(pGreen);
            } else {
                if (myChannel == channel.Z) {
                    listOfSeriesPaint.add(pBlue);
                } else {
                    listOfSeriesPaint.add(pRed);

                }
            }


            String n;
            for (int j = 0; j < aManager.GetMarkersList().size(); j++) {
                Marker m = aManager.GetMarkersList().get(j);
                n = "S" + m.GetID();
                XYSeries series = new XYSeries(n);


                // Each marker ID gets its own height, so bands do not overlap; ID 2 is plotted at
                // 42 + 200 = 242, inside the 230..350 window.
                int move = 60;
                if (m.GetID() == 1) {
                    listOfSeriesPaint.add(seria1);
                    move = 46;
                } else {
                    if (m.GetID() == 2) {
                        listOfSeriesPaint.add(seria2);
                        move = 42;
                    } else {
                        if (m.GetID() == 3) {
                            listOfSeriesPaint.add(seria3);
                            move = 38;
                        } else {
                            if (m.GetID() == 4) {
                                listOfSeriesPaint.add(seria4);
                                move = 34;
                            }
                        }
                    }
                }
                for (int i = 0; i < s; i++) {
                    if (b >= s - i) {
                        // A point is in the band only when its time is strictly after timeStart
                        // and strictly before timeStop, or the marker is still open with timeStop
                        // -1.
                        if (m.timeStart < list.get(b - s + i).time) {
                            if ((m.timeStop > list.get(b - s + i).time) || (m.timeStop == -1)) {
                                series.add(i + 600, move + shift);
                            }
                        }

                    }

                }
                dataset.addSeries(series);
            }


            // The baseline is added last with the fully transparent seria0 paint, so it spans the
            // whole domain without being seen.
            listOfSeriesPaint.add(seria0);
            dataset.addSeries(series0);
            _labels = labels;
            return dataset;
    }


    /**
     * Builds every paint from scratch and sizes the shared fonts from the window width reported by
     * windowTimeHistory.
     */
    private void setPaints() {
        gpLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpLabel.setColor(Color.rgb(0, 0, 0));
        gpLabel.setAlpha(255);
        gpLabel.setTextSize(32);

        int w = windowTimeHistory.GetWidthTotal();
        float f = 0;
        // Starts at 10 and grows one step at a time; for a width of 900 the loop stops at the
        // first size where "00" is at least 30 pixels wide.
        fontSize = 10;
        gpLabel.setTextSize(fontSize);
        f = gpLabel.measureText("00");

        // grow the font until two digits take a 30th of the window width
        while (f < (w / 30)) {
            fontSize++;
            gpLabel.setTextSize(fontSize);
            f = gpLabel.measureText("00");
        }
        // Replacing the static fonts here is what GetChartFont and GetLabelFont hand to the chart
        // axes.
        _fontChart = new Font("Courier", Typeface.BOLD, fontSize);
        _fontLabel = new Font("Courier", Typeface.BOLD, fontSize);

        gpSpectrumR = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpSpectrumR.setColor(Color.rgb(25, 77, 160));
        gpSpectrumR.setAlpha(255);
        gpSpectrumR.setTypeface(GetChartFont().getTypeFace());
        gpSpectrumR.setTextSize(GetChartFont().getSize());
        gpSpectrumR.setTextAlign(Align.RIGHT);

        bg = new Paint(Paint.ANTI_ALIAS_FLAG);



        bg.setColor(getResources().getColor(android.R.color.white));
        bg.setAlpha(255);

        gpText = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpText.setColor(Color.rgb(0, 0, 0));
        gpText.setAlpha(255);

        gpText.setTextSize(fontSize);


        pRed = new Paint(Paint.ANTI_ALIAS_FLAG);
        pRed.setColor(getResources().getColor(R.color.seria0));
        pRed.setAlpha(255);
        pRed.setStrokeWidth(6);

        pGreen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pGreen.setColor(Color.GREEN);
        pGreen.setAlpha(255);
        pGreen.setStrokeWidth(6);

        pBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        pBlue.setColor(Color.BLUE);
        pBlue.setAlpha(255);
        pBlue.setStrokeWidth(6);


        seria0 = new Paint(Paint.ANTI_ALIAS_FLAG);
        seria0.setColor(getResources().getColor(R.color.seria0));
        // Alpha 0 makes this paint invisible; it is the one used for the baseline series.
        seria0.setAlpha(0);
        seria0.setStrokeWidth(6);

        seria1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        seria1.setColor(getResources().getColor(R.color.seria1));
        seria1.setAlpha(255);
        seria1.setStrokeWidth(6);

        seria2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        seria2.setColor(getResources().getColor(R.color.seria2));
        seria2.setAlpha(255);
        seria2.setStrokeWidth(6);


        seria3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        seria3.setColor(getResources().getColor(R.color.seria3));
        seria3.setAlpha(255);
        seria3.setStrokeWidth(6);


        seria4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        seria4.setColor(getResources().getColor(R.color.seria4));
        seria4.setAlpha(255);
        seria4.setStrokeWidth(6);

        seria5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        seria5.setColor(getResources().getColor(R.color.seria5));
        seria5.setAlpha(255);
        seria5.setStrokeWidth(6);


    }


    @Override
    public boolean CursorRight(double val) {
        // Moves round(val / cursorStepSize) single steps, e.g. val 10 with step 3 gives 3 steps;
        // returns false when val is below one step, and true without moving while the step width
        // is still 0.
        if (val < cursorStepSize)
            return false;
        if (cursorStepSize != 0) {
            int l = (int) Math.round(val / cursorStepSize);
            if (l > 0)
                for (int i = 0; i < l; i++)
                    CursorRight();
        }
        return true;
    }

    @Override
    public void CursorRight() {
        // Does nothing while data is null.
        if (data != null)

            if (cursor < data.Size - 1) {
                cursor++;
                ReLoadCursorString();

            } else {
                // At the last index the cursor stays and the visible range scrolls instead.
                RangeLeft(1);
            }
    }

    @Override
    public boolean CursorLeft(double val) {
        if (val < cursorStepSize)
            return false;
        if (cursorStepSize != 0) {
            int l = (int) Math.round(val / cursorStepSize);
            if (l > 0)
                for (int i = 0; i < l; i++)
                    CursorLeft();
        }
        return true;
    }

    public void ResetCursorPosition() {
        cursor = 0;
    }

    @Override
    public void CursorLeft() {
        // At index 0 the range scrolls with RangeRight instead of moving the cursor.
        if (data != null)
            if (cursor > 0) {
                cursor--;
                ReLoadCursorString();
            } else RangeRight(1);
    }

    public void ReLoadCursorString() {
    }

    @Override
    public void RangeUp(double size) {
    }

    @Override
    public void RangeUp() {
    }

    @Override
    public void RangeDown(double size) {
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
     * Posting to the Handler made in the constructor lets background threads ask for a redraw.
     */
    public void repaint() {
        mHandler.post(new Runnable() {
            public void run() {
                postInvalidate();
            }
        });
    }

    private XYDataset dataS;
    public String TEST = "";




    /**
     * Must be called after the lists or the channel change; onDraw only reads the dataset stored
     * here.
     */
    public void ReLoad() {
        dataS = createDataset();
        repaint();
    }

    private double ref = 0;

    public int GetLastDataRefSize() {
        if (dataRef == null)
            return 0;
        else return dataRef.Size;

    }

    public int GetLastDataSize() {
        if (data == null)
            return 0;
        else return data.Size;
    }


    /**
     * Combines the date part of startTime (day/month/year with '/' or ':') with the time of day in
     * stopTime to get the first sample's time, then appends one sample per loadData line to the
     * list picked by ch and type.
     */
    public static void SetData(String startTime, String stopTime, String[] loadData, channel ch, String logerStep, String type) {
        String times[];
        String dates[];
        Calendar calendar = Calendar.getInstance();
        // Slashes become colons so one split yields day, month and year at indexes 0, 1 and 2.
        dates = startTime.replace("/", ":").split(":");

        int year = Integer.valueOf(dates[2]);
        int mesiac = Integer.valueOf(dates[1]);
        int dzien = Integer.valueOf(dates[0]);
        times = stopTime.split(":");

        int h = Integer.valueOf(times[0]);
        int min = Integer.valueOf(times[1]);
        int sek = Integer.valueOf(times[2]);


        // Calendar months are zero-based, hence mesiac - 1.
        calendar.set(year, mesiac - 1, dzien, h, min, sek);
        long time = calendar.getTimeInMillis();
        // Calendar.getInstance keeps the current milliseconds, which set() does not clear, so the
        // time is cut to whole seconds.
        time = (time / 1000) * 1000;

        logStep = Long.valueOf(logerStep);

        // Gap filling needs all three RMS lists non-empty, and the last time is always read from
        // the RMS list of ch, whichever type is being loaded.
        if (myFiFoX_RMS.size() > 0 && myFiFoY_RMS.size() > 0 && myFiFoZ_RMS.size() > 0) {
            long lastTime = 0;
            if (ch == channel.X) {

                lastTime = myFiFoX_RMS.getLast().time;
            }
            if (ch == channel.Y) {
                lastTime = myFiFoY_RMS.getLast().time;
            }
            if (ch == channel.Z) {
                lastTime = myFiFoZ_RMS.getLast().time;
            }

                // fill the gap since the last stored sample with placeholder values
                for (long i = lastTime + logStep * 1000; i < time; i += logStep * 1000) {
                    // With last time 10000 ms, a 2 s step and a block starting at 18000 ms,
                    // placeholders are added at 12000, 14000 and 16000.
                    try {
                        TimeHistoryElem elem = new TimeHistoryElem();
                        elem.data = 0.5;
                        elem.time = i;
                        if (type.compareTo("RMS") == 0) {
                            if (ch == channel.X) {
                                myFiFoX_RMS.add(elem);
                            }
                            if (ch == channel.Y) {
                                myFiFoY_RMS.add(elem);
                            }
                            if (ch == channel.Z) {
                                myFiFoZ_RMS.add(elem);
                            }
                        } else {
                            if (type.compareTo("VDV") == 0) {
                                if (ch == channel.X) {
                                    myFiFoX_VDV.add(elem);
                                }
                                if (ch == channel.Y) {
                                    myFiFoY_VDV.add(elem);
                                }
                                if (ch == channel.Z) {
                                    myFiFoZ_VDV.add(elem);
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }

                }

        }



        for (int i = 0; i < loadData.length; i++) {
            try {
                TimeHistoryElem elem = new TimeHistoryElem();
                // Only the first ';'-separated field is the value; a line that fails to parse is
                // skipped by the catch but still uses up its time slot, since the time comes from
                // i.
                elem.data = Double.valueOf(loadData[i].split(";")[0]);
                // Sample i is stamped i logger steps after the block start.
                elem.time = (i * logStep * 1000) + time;
                // A type other than "RMS" or "VDV", or an unmatched channel, adds nothing.
                if (type.compareTo("RMS") == 0) {
                    if (ch == channel.X) {
                        myFiFoX_RMS.add(elem);
                    }
                    if (ch == channel.Y) {
                        myFiFoY_RMS.add(elem);
                    }
                    if (ch == channel.Z) {
                        myFiFoZ_RMS.add(elem);
                    }
                } else {
                    if (type.compareTo("VDV") == 0) {
                        if (ch == channel.X) {
                            myFiFoX_VDV.add(elem);
                        }
                        if (ch == channel.Y) {
                            myFiFoY_VDV.add(elem);
                        }
                        if (ch == channel.Z) {
                            myFiFoZ_VDV.add(elem);
                        }
                    }
                }
            } catch (Exception ex) {


            }
        }


        // All six lists are capped to the chart resolution, not only the one just written.
        myFiFoX_RMS.ClearToMaxSize(resolution);
        myFiFoY_RMS.ClearToMaxSize(resolution);
        myFiFoZ_RMS.ClearToMaxSize(resolution);
        myFiFoX_VDV.ClearToMaxSize(resolution);
        myFiFoY_VDV.ClearToMaxSize(resolution);
        myFiFoZ_VDV.ClearToMaxSize(resolution);
    }

    private String[] _labels = new String[resolution];
    private Paint gpSpectrumR;

    /**
     * Rebuilds paints, chart and axes on each pass, so settings made on an earlier chart never
     * carry over; any exception is logged and that frame is left undrawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        try {

            super.onDraw(canvas);

            setPaints();

            canvas.getClipBounds(mRect);

            String etykietka = "  ";



            // The chart object is kept in a field because OnDoubleClick reads its axes to turn a
            // tap into a domain value.
            chart = ChartFactory.createXYLineChart("Spectrum", etykietka, "", dataS,
                    PlotOrientation.VERTICAL, false, true, true);

            final XYPlot plot = chart.getXYPlot();
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            NumberAxis domainAxis = null;
            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            // The range axis receives the label array built by the last createDataset.
            rangeAxis.SetLabelsTab(_labels);

            renderer.setBaseOutlinePaint(pRed);

            plot.setRenderer(0, renderer);

            domainAxis = (NumberAxis) plot.getDomainAxis();

            domainAxis.setLabelFont(GetChartFont());
            domainAxis.setLabel("");
            domainAxis.setTickLabelFont(GetChartFont());
            domainAxis.setTickLabelPaint(gpLabel);
            domainAxis.setLabelPaint(gpText);


            // The domain range is re-centred on its own centre, and ticks are spaced 90 units
            // apart over the 600..899 domain.
            double c = domainAxis.getRange().getCentralValue();
            domainAxis.centerRange(c);
            domainAxis.setTickUnit(new NumberTickUnit(90));

            // Tick label insets on both axes grow by the width of one character so labels keep
            // clear of the axis line.
            RectangleInsets r = plot.getDomainAxis().getTickLabelInsets();

            plot
                    .getDomainAxis()
                    .setTickLabelInsets(
                            new RectangleInsets(r.getTop()
                                    + gpLabel.measureText("T"), r.getLeft(), r
                                    .getBottom() + gpLabel.measureText("T"),
                                    r.getRight()));

            r = plot.getRangeAxis().getTickLabelInsets();

            plot.getRangeAxis().setTickLabelInsets(
                    new RectangleInsets(r.getTop() + gpLabel.measureText("0"),
                            r.getLeft(),
                            r.getBottom() + gpLabel.measureText("0"), r
                            .getRight()));

            rangeAxis.setLabelFont(GetChartFont());
            rangeAxis.setLabelPaint(gpText);

            rangeAxis.setTickLabelFont(GetChartFont());
            rangeAxis.setTickLabelPaint(gpLabel);

            // Series paints are set by index, relying on the series and paint order matching in
            // createDataset.
            for (int i = 0; i < listOfSeriesPaint.size(); i++)
                renderer.setSeriesFillPaint(i, listOfSeriesPaint.get(i));
            rangeAxis.isVib = vib;
            int visible = (int) rangeSize / 2;

            // With rangeSize 120 and upSize 290, visible is 60 and the axis shows 230..350.
            rangeAxis.setRange((new Range(upSize - visible, upSize + visible)));


            Rectangle2D area = new Rectangle2D.Double(0, 0, mRect.width(),
                    mRect.height());

            double a, b;
            // Both values go through the same plot area, so a - b is the pixel height of one unit,
            // positive since larger values sit higher on screen.
            a = plot.getRangeAxis().valueToJava2D(50, area,
                    plot.getRangeAxisEdge());
            b = plot.getRangeAxis().valueToJava2D(51, area,
                    plot.getRangeAxisEdge());

            YCoordinate = a - b;

            // finer ticks for low ranges
            c = plot.getRangeAxis().getRange().getCentralValue();
            // Ticks default to 20; a window centre below 30 gives 10, and below 20 the next check
            // overrides that with 5.
            rangeAxis.setTickUnit(new NumberTickUnit(20));
            if (c < 30)
                rangeAxis.setTickUnit(new NumberTickUnit(10));
            if (c < 20)
                rangeAxis.setTickUnit(new NumberTickUnit(5));


            chart.setBackgroundPaint(bg);
            chart.setBorderPaint(bg);
            plot.setBackgroundPaint(bg);

            plot.setDomainCrosshairPaint(gpText);
            plot.setDomainGridlinePaint(gpText);
            plot.setRangeGridlinePaint(gpText);
            plot.setRangeCrosshairPaint(gpText);



            chart.draw(canvas, new Rectangle2D.Double(0, 0, mRect.width(),
                    mRect.height()));

            canvas.drawText("T", mRect.width() - gpLabel.measureText("T"),
                    mRect.height() - gpLabel.measureText("T"), gpLabel);


            // TEST holds the message of the last exception from the cursor threads, drawn at a
            // fixed spot.
            canvas.drawText(TEST, 200, 200,
                    gpText);


        } catch (Exception ex) {
            aManager.AddToLog("ERR. OnDraw:" + ex.getMessage());
        }
    }

    /**
     * Recursively drops trailing zeros and then a trailing '.' or ',', only when the text contains
     * a separator: "12.500" becomes "12.5", "3.0" becomes "3", and "100" stays as is.
     */
    private static String formatDouble(String res) {

        if (res.length() < 1)
            return "";

        if (res.contains(".".subSequence(0, 1))
                || res.contains(",".subSequence(0, 1))) {
            if (res.substring(res.length() - 1, res.length()).compareTo("0") == 0)
                return formatDouble(res.substring(0, res.length() - 1));
            else {
                if (res.substring(res.length() - 1, res.length()).compareTo(
                        ".") == 0)
                    return formatDouble(res.substring(0, res.length() - 1));
                else if (res.substring(res.length() - 1, res.length())
                        .compareTo(",") == 0)
                    return formatDouble(res.substring(0, res.length() - 1));

            }
        }
        return res;
    }

    private void fillDataset() {
    }

    private boolean vib = true;

    /**
     * Ignores touches whose screen Y lies outside the view, then walks the cursor toward the
     * touched X on a new thread so the UI thread is not held while waiting for the cursor position
     * to change.
     */
    public void OnClick(MotionEvent event) {
        int[] l = new int[2];
        this.getLocationOnScreen(l);
        int h = this.getHeight();
        if (l[1] + h < event.getRawY()
                || l[1] > event.getRawY()) {
            return;
        }
        final double XStart = event.getX();

        // A touch exactly at the cursor X matches neither branch and does nothing.
        if (XStart < cursorXCoordinate) {

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {



                        double tmp = cursorXCoordinate;

                        // one step to measure the cursor step width, then walk to the touch point
                        CursorLeft();
                        int exit = 0;

                        // Waits in 10 ms sleeps, at most about 100 times, for cursorXCoordinate to
                        // change after one step; if it never does, the step width stays 0 and no
                        // further steps follow.
                        while (tmp == cursorXCoordinate) {

                            sleep(10);
                            exit++;
                            if (exit > 100)
                                break;
                        }


                        // Example: cursor at 500 moves to 490, so the step is 10; a touch at 440
                        // then gives round(50 / 10) = 5 more steps.
                        cursorStepSize = tmp - cursorXCoordinate;
                        if (cursorStepSize != 0) {
                            int l = (int) Math.round((cursorXCoordinate - XStart) / cursorStepSize);
                            if (l > 0)
                                for (int i = 0; i < l; i++)
                                    CursorLeft();
                        }


                    } catch (Exception ex) {
                        TEST = ex.getMessage();
                    }
                }

                ;
            };
            thread.start();
            return;
        }
        if (XStart > cursorXCoordinate) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {

                        double tmp = cursorXCoordinate;

                        CursorRight();

                        int exit = 0;
                        while (tmp == cursorXCoordinate) {
                            sleep(10);
                            exit++;
                            if (exit > 100)
                                break;
                        }

                        // Right-hand version of the same measurement: step = new X - old X, then
                        // round((touch X - cursor X) / step) further steps.
                        cursorStepSize = cursorXCoordinate - tmp;
                        if (cursorStepSize != 0) {
                            int l = (int) Math.round((XStart - cursorXCoordinate) / cursorStepSize);
                            if (l > 0)
                                for (int i = 0; i < l; i++)
                                    CursorRight();
                        }


                    } catch (Exception ex) {
                        TEST = ex.getMessage();
                    }
                }

                ;
            };
            thread.start();
        }

    }

    @Override
    public void ReLoadChart() {
        windowTimeHistory.ReLoadChart();
    }

    /**
     * Scrolls only when zoomX is not 16; the shift is round(XCoordinate * val), and the cursor
     * moves back by it (5 with a shift of 3 becomes 2) or resets to 0 when smaller than the shift.
     */
    @Override
    public void RangeLeft(double val) {
        if (zoomX != 16)
        {

            int _val = (int) Math.round(XCoordinate * val);

            rangeX += _val;
            if (cursor > _val && _val > 0)
                cursor = cursor - _val;
            else
                if (cursor < _val)
                cursor = 0;
        }
    }

    @Override
    public void RangeRight(double val) {
        // Scrolls back by round(XCoordinate * val) while rangeX allows, otherwise clamps rangeX to
        // 0; the cursor moves forward by the shift, capped at 200, and a sum of exactly 200 leaves
        // it unchanged.
        int _val = (int) Math.round(XCoordinate * (val));
        if (rangeX >= _val) {
            rangeX -= _val;
            if (cursor + _val < 200 && _val > 0)
                cursor = cursor + _val;
            else if (cursor + _val > 200)
                cursor = 200;
        } else rangeX = 0;


    }

    public int GetRangeX() {
        return rangeX;
    }

    public int GetZoomX() {
        return zoomX;
    }

    public void SetRangeX(int a) {
        rangeX = a;
    }

    public void SetMinZoomX(int a) {
        minZoomX = a;
    }

    /**
     * Turns a double tap into a marker: the tap X is mapped through the domain axis to a chart
     * position and the label stored for that position is passed to AddMarker.
     */
    public void OnDoubleClick(MotionEvent event) {
        int[] l = new int[2];
        this.getLocationOnScreen(l);
        int h = this.getHeight();
        if (l[1] + h < event.getRawY()
                || l[1] > event.getRawY()) {
            return;
        }

        float x0 = event.getX(0);


        x0 -= l[0];


        // chart is first assigned in onDraw, so this needs at least one completed draw.
        final XYPlot plot = chart.getXYPlot();
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        final NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
        RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
        Rectangle2D area = new Rectangle2D.Double(0, 0, mRect.width(),
                mRect.height());


        // A value of 650.4 becomes 649.4 after the minus one, then 49.4 after removing the 600
        // domain offset, and is truncated to label index 49.
        double X = domainAxis.java2DToValue(x0, area, xAxisLocation);
        X -=1;

        // domain values start at 600
        X -=600;

        // ignore taps outside the plotted samples
        if (X < 0 || X >= _labels.length)
            return;

        String s = _labels[(int)X];


        windowTimeHistory.AddMarker(s);


    }


    /**
     * Only the X axis RMS list is checked.
     */
    public static boolean FiFoIsEmpty()
    {
        return myFiFoX_RMS.size()==0;
    }


}
