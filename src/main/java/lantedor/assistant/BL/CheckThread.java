/*
 * Polls one measuring unit over aManager's connection, turns its replies into aw and RMS BL
 * readings for channels X, Y and Z, and judges whether the RMS BL value of the dominant channel
 * lies within 5% of 1. Reply callbacks call next(), which picks the next command from shared
 * state: the unit's started state, the calculating and calculated flags, the length of filterX and
 * unitInfoIterator. The Start and Stop icons change that state. calculateMaxValue picks the
 * channel that stays largest. Once the integration time read back exceeds 59, InSiutCheck shows
 * the verdict for that channel on the UI thread.
 */
package lantedor.assistant.BL;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.R;

/**
 * One instance is bound to one device name (dName) and one inflated view. It relies on MyThread
 * for aManager, working, unitInfoIterator, unitInfoIteratorLimit, GetWindow() and the
 * readUnitTime/readUnitInfo steps.
 */
public class CheckThread extends MyThread {

    private ImageView iViewStart, iViewStop, iViewPause;
    private TextView textLabel;
    /**
     * Names the channel that InSiutCheck judges; calculateMaxValue switches it.
     */
    enum ActiveCannel {
        X, Y, Z
    }

    /**
     * Set once a verdict has been shown. It stops InSiutCheck from running again and sends next()
     * to readUnitInfo until Start or Stop clears it.
     */
    private boolean calculated = false;
    /**
     * Set while the unit reports state 3. It keeps next() calling readResult after the state
     * changes, until InSiutCheck or Stop clears it.
     */
    private boolean calculating = false;
    /**
     * Stays X until another channel is strictly largest on 11 readings in a row, so without that
     * the verdict is for X.
     */
    private ActiveCannel cannel = ActiveCannel.X;

    /**
     * These count how many consecutive readings the channel's RMS BL value has been strictly the
     * largest. A new leader resets the other two counters.
     */
    private int maxValueXIterator = 0;
    private int maxValueYIterator = 0;
    private int maxValueZIterator = 0;
    /**
     * Hold the latest RMS BL readings as returned by toLinear. InSiutCheck measures how far the
     * active one is from 1.
     */
    private double valueX = 0;
    private double valueY = 0;
    private double valueZ = 0;
    /**
     * The default labels are 4 characters long, and next() keeps calling readFilters while filterX
     * is shorter than 5. setFilter always produces at least 5 characters ("aw  X" when the code is
     * unknown), so filters are read until channel 1 has been set.
     */
    private String filterX = "aw X";
    private String filterY = "aw Y";
    private String filterZ = "aw Z";
    private String filterRMSBLX = "RMS BL X";
    private String filterRMSBLY = "RMS BL Y";
    private String filterRMSBLZ = "RMS BL Z";

    /**
     * Resource IDs of the value and unit text views, handed to toLinear with each raw reading so
     * it can display them.
     */
    private int tRMSBLXResult, tAwXResult, tRMSBLYResult, tAwYResult, tRMSBLZResult, tAwZResult;
    private int tRMSBLXUnits, tAwXUnits, tRMSBLYUnits, tAwYUnits, tRMSBLZUnits, tAwZUnits, tVIntTime;

    public CheckThread(String devName, AssManager manager, View rootView) {
        super(devName, manager);
        calculated = false;
        tRMSBLXResult = R.id.textRMSBLXResult;
        tAwXResult = R.id.textAwXResult;
        tRMSBLYResult = R.id.textRMSBLYResult;
        tAwYResult = R.id.textAwYResult;
        tRMSBLZResult = R.id.textRMSBLZResult;
        tAwZResult = R.id.textAwZResult;
        tRMSBLXUnits = R.id.textRMSBLXUnits;
        tAwXUnits = R.id.textAwXUnits;
        tRMSBLYUnits = R.id.textRMSBLYUnits;
        tAwYUnits = R.id.textAwYUnits;
        tRMSBLZUnits = R.id.textRMSBLZUnits;
        tAwZUnits = R.id.textAwZUnits;
        tVIntTime = R.id.IntText;
        // Starting at 12 instead of 0 means that, if unitInfoIteratorLimit is 12 or less, the
        // first pass of next() beyond the unit-time check calls readUnitInfo.
        this.unitInfoIterator = 12;
        // Shows whatever integration time is already stored for the unit before any reply arrives.
        formatIntTime(aManager.GetUnitInfo().intTime, tVIntTime);

        iViewStart = (ImageView) rootView.findViewById(R.id.iconImageStart);
        iViewStop = (ImageView) rootView.findViewById(R.id.iconImageStop);
        iViewPause = (ImageView) rootView.findViewById(R.id.iconImagePause);
        textLabel = (TextView) rootView.findViewById(R.id.textLabel);

        // Only Start is shown at first. Pause is looked up but nothing here makes it visible.
        iViewPause.setVisibility(View.INVISIBLE);
        iViewStop.setVisibility(View.INVISIBLE);
        iViewStart.setVisibility(View.VISIBLE);

        iViewStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Puts the unit into measurement state 3, which next() treats as averaging and
                // answers with readResult.
                setMeasurement(3);
                iViewStop.setVisibility(View.VISIBLE);
                iViewStart.setVisibility(View.INVISIBLE);
                textLabel.setText(Labels.Averaging);
                // Clearing calculated allows a new verdict. Zeroing intTime makes the "> 59" test
                // in readResult wait for a fresh time from the unit, not a stale one.
                calculated = false;
                aManager.GetUnitInfo().intTime = "0";
            }
        });

        iViewStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop returns the unit to state 0 and clears both flags. With calculated false
                // and calculating false, next() goes back to readFilters or readResultOnStop.
                setMeasurement(0);
                iViewStop.setVisibility(View.INVISIBLE);
                iViewStart.setVisibility(View.VISIBLE);
                textLabel.setText(Labels.CurrentReadings);
                aManager.GetUnitInfo().SetStarted(0);
                calculated = false;
                calculating = false;
            }
        });

        // Clears the OK/exit icons and the highlight colours a previous verdict or
        // calculateMaxValue may have left.
        setImageView(R.id.iconImageX, R.drawable.none, rootView);
        setImageView(R.id.iconImageY, R.drawable.none, rootView);
        setImageView(R.id.iconImageZ, R.drawable.none, rootView);
        setTextColor(R.id.textRMSBLX, R.color.literki, rootView);
        setTextColor(R.id.textAwX, R.color.literki, rootView);
        setTextColor(R.id.textRMSBLY, R.color.literki, rootView);
        setTextColor(R.id.textAwY, R.color.literki, rootView);
        setTextColor(R.id.textRMSBLZ, R.color.literki, rootView);
        setTextColor(R.id.textAwZ, R.color.literki, rootView);
    }

    @Override
    public String toString() {
        return "CheckThread";
    }

    /**
     * Syncs the integration-time box and the Start/Stop icons with the unit's started() state: 0
     * stopped, 1 running, 2 paused, 3 averaging.
     */
    public void fillStartStopControls() {
        formatIntTime(aManager.GetUnitInfo(dName).intTime, R.id.IntText);
        switch (aManager.GetUnitInfo().started()){
            case 0:
                GetWindow().SetTextBackgroundColor(R.id.IntText, R.color.stop);
                GetWindow().SetImageBackgroundColor(R.id.IntTimeIcon, R.color.stop);
                GetWindow().SetImageView(R.id.IntTimeIcon, R.drawable.int_time_off);
                iViewStop.setVisibility(View.INVISIBLE);
                iViewStart.setVisibility(View.VISIBLE);
                break;
            case 1:
                GetWindow().SetTextBackgroundColor(R.id.IntText, R.color.start);
                GetWindow().SetImageBackgroundColor(R.id.IntTimeIcon, R.color.start);
                GetWindow().SetImageView(R.id.IntTimeIcon, R.drawable.int_time_on);
                iViewStop.setVisibility(View.VISIBLE);
                iViewStart.setVisibility(View.INVISIBLE);
                break;
            case 2:
                GetWindow().SetTextBackgroundColor(R.id.IntText, R.color.pause);
                GetWindow().SetImageBackgroundColor(R.id.IntTimeIcon, R.color.pause);
                GetWindow().SetImageView(R.id.IntTimeIcon, R.drawable.int_time_pauze);
                iViewStop.setVisibility(View.VISIBLE);
                iViewStart.setVisibility(View.INVISIBLE);
                break;
            // State 3 recolours only the time box and icon and leaves Start/Stop visibility as the
            // click handlers set it.
            case 3:
                GetWindow().SetTextBackgroundColor(R.id.IntText, R.color.start);
                GetWindow().SetImageBackgroundColor(R.id.IntTimeIcon, R.color.start);
                GetWindow().SetImageView(R.id.IntTimeIcon, R.drawable.int_time_on);
                break;
            default:
        }
    }

    /**
     * The ID must exist under rootView, because the found view is used without a null check; the
     * same holds in setImageView.
     */
    private void setTextColor(int textViewID, int colorResource, View rootView) {
        TextView t = (TextView) rootView.findViewById(textViewID);
        t.setTextColor(aManager.GetStartActivity().getResources().getColor(colorResource));
    }

    private void setImageView(int iViewID, int resId, View rootView) {
        ImageView iView = (ImageView) rootView.findViewById(iViewID);
        iView.setImageResource(resId);
    }


    /**
     * Gives the pass/fail verdict for the active channel. It runs only while calculated is false,
     * and all its view work is posted to the UI thread.
     */
    private void InSiutCheck(){
        try {
            if (!calculated){
                // Runs on the UI thread because it changes views directly. The calculated and
                // next() steps are in the same runnable so they happen after the verdict is drawn.
                aManager.GetStartActivity().runOnUiThread(new Runnable() {@Override public void run() {
                    try {
                    iViewStop.setVisibility(View.INVISIBLE);
                    iViewStart.setVisibility(View.VISIBLE);
                    if (cannel == ActiveCannel.X){
                        // Error is the distance from 1, rounded to hundredths. For example, valueX
                        // 1.07 gives err 0.07 and round(7.0) = 7 > 5, so it fails; 0.96 gives
                        // 0.04, rounds to 4 and passes.
                        double err = Math.abs(1 - valueX);
                        if (Math.round(err*100) > 5){
                            textLabel.setText(Labels.ErrorInChannel + " X");
                            GetWindow().SetImageView(R.id.iconImageX, R.drawable.exit);
                        }
                        else{
                            textLabel.setText(Labels.NoErrorInChannel + " X ");
                            GetWindow().SetTextColor(R.id.textRMSBLX, R.color.start);
                            GetWindow().SetTextColor(R.id.textAwX, R.color.start);
                            GetWindow().SetImageView(R.id.iconImageX, R.drawable.ok);
                        }
                    }
                    else if (cannel == ActiveCannel.Y){
                        double err = Math.abs(1 - valueY);
                        if (Math.round(err*100) > 5){
                            textLabel.setText(Labels.ErrorInChannel + " Y");
                            GetWindow().SetImageView(R.id.iconImageY, R.drawable.exit);
                        }
                        else{
                            textLabel.setText(Labels.NoErrorInChannel + " Y ");
                            GetWindow().SetTextColor(R.id.textRMSBLY, R.color.start);
                            GetWindow().SetTextColor(R.id.textAwY, R.color.start);
                            GetWindow().SetImageView(R.id.iconImageY, R.drawable.ok);
                        }
                    }
                    else if (cannel == ActiveCannel.Z){
                        double err = Math.abs(1 - valueZ);
                        if(Math.round(err*100) > 5){
                            textLabel.setText(Labels.ErrorInChannel + " Z ");
                            GetWindow().SetImageView(R.id.iconImageZ, R.drawable.exit);
                        }
                        else{
                            textLabel.setText(Labels.NoErrorInChannel + " Z ");
                            GetWindow().SetTextColor(R.id.textRMSBLZ, R.color.start);
                            GetWindow().SetTextColor(R.id.textAwZ, R.color.start);
                            GetWindow().SetImageView(R.id.iconImageZ, R.drawable.ok);
                        }
                    }
                    // Marking the result done and returning the unit to state 0 makes next() fall
                    // through to readUnitInfo. The verdict stays on screen until Start or Stop.
                    calculated = true;
                    calculating = false;
                    aManager.GetUnitInfo().SetStarted(0);

                    // Continues the polling chain from the UI thread, because readResult hands
                    // over to this method instead of calling next() itself.
                    next();
                    }
                    catch (Exception e){
                        aManager.ShowMessage("ERR:InSiutCheck :" + e.getMessage());
                    }
            }});
            }
        }
        catch (Exception ex){
            aManager.ShowMessage("InSiutCheck()Exception:" + ex.getMessage());
        }
    }

    /**
     * Requests the running results with "#2,R,T;" and parses up to six channel blocks from the
     * reply. The blocks ",1," to ",3," are aw X/Y/Z and ",4," to ",6," are RMS BL X/Y/Z; block 1
     * also carries the integration time.
     */
    private void readResult() {
        aManager.GetConnection().Send(dName, "#2,R,T;", new IStringResult(){
            @Override public String toString() { return  "readResult(#2,R,T;).IstringResult"; }
            @Override public void Warning(String message) {aManager.ShowMessage("Warning:" + message); }

            @Override public void Loaded(String result) {
                try {
                    // Returning here, when the thread is no longer working, also skips next(),
                    // which ends the chain.
                    if (!working)
                        return;
                    // The length 2 test accepts a block only when its marker splits the reply into
                    // exactly two non-trailing parts, so a missing marker skips that channel.
                    String[] tab = result.split(",1,"); //aw X
                    if (tab.length == 2) {
                        String res = tab[1];
                        int length = res.length();
                        String out = "";
                        boolean start = false;
                        // Scans from the second to the next-to-last character. It starts capturing
                        // after each 'R', clearing out so the last 'R' wins. A ',' met while
                        // capturing ends the loop by setting i = length, and ';' stops capture.
                        // For example, "xR0.52,…" yields "0.52".
                        for (int i=1; i<length-1; i++) {
                            String tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("R") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0){
                                if (start) {
                                    i = length;
                                    start = false;
                                }
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("R") == 0)
                                out = "";
                        }
                        if (out.length() > 0) {
                            toLinear(out, tAwXResult, tAwXUnits);
                        }
                        out = "";
                        start = false;
                        // Scans the whole reply and keeps the text after the last 'T' up to the
                        // next ',' or ';'. That text is the integration time.
                        for (int i=0; i<result.length()-1; i++) {
                            String tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("T") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0){
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("T") == 0)
                                out = "";
                        }
                        if (out.length() > 0) {
                            // Round-tripping through Integer removes leading zeros, e.g. "065" is
                            // stored as "65". A non-numeric value throws and lands in the catch
                            // below.
                            aManager.GetUnitInfo().intTime = Integer.valueOf(out).toString();
                        }
                    }

                    tab = result.split(",2,"); //aw Y
                    if (tab.length == 2) {
                        String res = tab[1];
                        int length = res.length();
                        String out = "";
                        boolean start = false;

                        for (int i=1; i<length-1; i++) {
                            String tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("R") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0){
                                if (start) {
                                    i = length;
                                    start = false;
                                }
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("R") == 0)
                                out = "";
                        }

                        if (out.length() > 0) {
                            toLinear(out, tAwYResult, tAwYUnits);
                        }
                    }

                    tab = result.split(",3,"); //aw Z
                    if (tab.length == 2) {
                        String res = tab[1];
                        int length = res.length();
                        String out = "";
                        boolean start = false;

                        for (int i=1; i<length-1; i++) {
                            String tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("R") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0){
                                if (start) {
                                    i = length;
                                    start = false;
                                }
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("R") == 0)
                                out = "";
                        }

                        if (out.length() > 0) {
                            toLinear(out, tAwZResult, tAwZUnits);
                        }
                    }

                    // Unlike the aw blocks, the RMS BL readings are kept in valueX/Y/Z for the
                    // max-channel tracking and the final verdict.
                    tab = result.split(",4,"); //RMS BL X
                    if (tab.length == 2) {
                        String res = tab[1];
                        int length = res.length();
                        String out = "";
                        boolean start = false;
                        for (int i=1; i<length-1; i++) {
                            String tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("R") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                if (start) {
                                    i = length;
                                    start = false;
                                }

                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("R") == 0)
                                out = "";
                        }

                        if (out.length() > 0) {
                            valueX = toLinear(out, tRMSBLXResult, tRMSBLXUnits);
                        }
                    }

                    tab = result.split(",5,"); //RMS BL Y
                    if (tab.length == 2) {
                        String res = tab[1];
                        int length = res.length();
                        String out = "";
                        boolean start = false;

                        for (int i=1; i<length-1; i++) {
                            String tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("R") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                if (start) {
                                    i = length;
                                    start = false;
                                }

                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("R") == 0)
                                out = "";
                        }

                        if (out.length() > 0) {
                            valueY = toLinear(out, tRMSBLYResult, tRMSBLYUnits);
                        }
                    }

                    tab = result.split(",6,");
                    if (tab.length == 2) {
                        String res = tab[1];
                        int length = res.length();
                        String out = "";
                        boolean start = false;
                        for (int i=1; i<length-1; i++) {
                            String tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("R") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                if (start) {
                                    i = length;
                                    start = false;
                                }
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("R") == 0)
                                out = "";
                        }

                        if (out.length() > 0) {
                            valueZ = toLinear(out, tRMSBLZResult, tRMSBLZUnits);
                            // Runs only when the Z block parses, so one reading updates the leader
                            // counters once, using whichever X/Y values were parsed last.
                            calculateMaxValue();
                        }
                    }
            }
                catch (Exception e){
                    aManager.Exception(this, e);
                }
                // Once the unit's integration time passes 59 and no verdict exists yet,
                // InSiutCheck continues the chain; otherwise the next poll is scheduled here.
                if (Integer.parseInt(aManager.GetUnitInfo().intTime) > 59 && !calculated){
                    InSiutCheck();
                }
                else{
                    next();
                }
        }});
    }

    /**
     * Turns a numeric filter code into its weighting name and stores the aw and RMS BL labels for
     * channel "1", "2" or "3". For example ("16", "1") gives "aw Wk X". An unknown code gives an
     * empty name ("aw  X"), and an unknown channel changes nothing.
     */
    private void setFilter(String filtr, String cannel){
        String f = "";
        if (filtr.compareTo("16") == 0){ //Wk
            f = "Wk";
        }
        else if (filtr.compareTo("17") == 0){ //Wd
            f = "Wd";
        }
        else if (filtr.compareTo("20") == 0){ //Wm
            f = "Wm";
        }
        else if (filtr.compareTo("23") == 0){ //Wb
            f = "Wb";
        }
        else if (filtr.compareTo("24") == 0){ //Wf
            f = "Wf";
        }

        //set the cannel symbol
        if (cannel.compareTo("1") == 0){ //x
            filterX = "aw " + f + " X";
            filterRMSBLX = "RMS BL " + f + " X";
        }
        else if (cannel.compareTo("2") == 0){ //Y
            filterY = "aw " + f + " Y";
            filterRMSBLY = "RMS BL " + f + " Y";
        }
        else if (cannel.compareTo("3") == 0){ //Z
            filterZ = "aw " + f + " Z";
            filterRMSBLZ = "RMS BL " + f + " Z";
        }
    }

    /**
     * Asks the unit for its per-channel filter settings with "#1,I?;" and relabels the six reading
     * captions from the answer.
     */
    private void readFilters(){
        aManager.GetConnection().Send(dName, "#1,I?;", new IStringResult(){
            @Override
            public String toString() {
                return "readFilters(#1,I?;).IstringResult";
            }
            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }
            @Override
            public void Loaded(String result) {
                try {
                    if (!working)
                        return;
                    // The part after "#1," is cut at commas. In each piece, the text after the
                    // last 'I' up to ';' is kept. For example "I16:1" gives "16:1", which is
                    // passed to setFilter as code "16" and channel "1".
                    String[] tab = result.split("#1,");
                    if (tab.length == 2) {
                        tab = tab[1].split(",");
                        int length = tab.length;
                        for (int i=0; i<length; i++){
                            String t = tab[i];
                            int tLength = t.length();
                            String out = "";
                            boolean start = false;
                        for (int j=0; j<tLength; j++) {
                            String tmp = t.substring(j, j + 1);
                            if (tmp.compareTo("I") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                    start = false;
                                }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start)
                                out += tmp;
                            if (tmp.compareTo("I") == 0)
                                out = "";
                        }
                        if (out.length() > 0) {
                            String tabR[] = out.split(":");
                            // A piece without exactly one ':' is ignored, so its channel keeps its
                            // previous label.
                            if (tabR.length == 2)
                                setFilter(tabR[0], tabR[1]);
                            }
                        }
                    }

                    // All six labels are written even if nothing was parsed, so unchanged channels
                    // show their defaults.
                    GetWindow().SetTextViewValue(R.id.textAwX, filterX);
                    GetWindow().SetTextViewValue(R.id.textAwY, filterY);
                    GetWindow().SetTextViewValue(R.id.textAwZ, filterZ);
                    GetWindow().SetTextViewValue(R.id.textRMSBLX, filterRMSBLX);
                    GetWindow().SetTextViewValue(R.id.textRMSBLY, filterRMSBLY);
                    GetWindow().SetTextViewValue(R.id.textRMSBLZ, filterRMSBLZ);
                }
                catch (Exception e){aManager.Exception(this, e);}
                // Called whether or not parsing threw, so a bad reply does not stop polling.
                next();
            }
        });
    }

    /**
     * Reads the latest results with "#7,LL;" while no averaging is running. The expected reply
     * holds eight comma-separated fields: the echo "#7" and "LL", then aw X/Y/Z and RMS BL X/Y/Z.
     */
    private void readResultOnStop() {
        aManager.GetConnection().Send(dName, "#7,LL;", new IStringResult(){
            @Override public String toString() { return  "readResult(#7,LL;).IstringResult"; }
            @Override public void Warning(String message) {aManager.ShowMessage("Warning:" + message); }

            @Override public void Loaded(String result) {
                try {
                    if (!working)
                        return;
                    String[] tab = result.split(",");
                    // Any other field count or echo leaves every displayed value and valueX/Y/Z
                    // unchanged.
                    if (tab.length == 8 && tab[0].compareTo("#7") == 0 && tab[1].compareTo("LL") == 0) {
                        toLinear(tab[2], tAwXResult, tAwXUnits);
                        toLinear(tab[3], tAwYResult, tAwYUnits);
                        toLinear(tab[4], tAwZResult, tAwZUnits);
                        valueX = toLinear(tab[5], tRMSBLXResult, tRMSBLXUnits);
                        valueY = toLinear(tab[6], tRMSBLYResult, tRMSBLYUnits);
                        // The last field loses its final character, the reply's closing character,
                        // before conversion.
                        valueZ = toLinear(tab[7].substring(0, tab[7].length() - 1), tRMSBLZResult, tRMSBLZUnits);
                        calculateMaxValue();
                    }
                }
                catch (Exception e){
                    aManager.Exception(this, e);
                }
                next();
            }
        });
    }



    /**
     * Picks the channel whose RMS BL value stays largest and highlights its aw and RMS BL captions
     * in the stop colour. Ties leave all counters as they are, because every comparison is strict.
     */
    private void calculateMaxValue(){
        try {
            if(valueX > valueY && valueX > valueZ){
                maxValueXIterator++;
                maxValueYIterator = 0;
                maxValueZIterator = 0;
            }
            if(valueY > valueX && valueY > valueZ){
                maxValueYIterator++;
                maxValueZIterator = 0;
                maxValueXIterator = 0;
            }
            if(valueZ > valueY && valueZ > valueX){
                maxValueZIterator++;
                maxValueXIterator = 0;
                maxValueYIterator = 0;
            }

            // The counter must pass 10, so a channel needs 11 consecutive leading readings to
            // become active. Resetting it to 0 means a steady leader is re-applied every 11
            // readings.
            if(maxValueXIterator > 10){
                GetWindow().SetTextColor(R.id.textRMSBLX, R.color.stop);
                GetWindow().SetTextColor(R.id.textRMSBLY, R.color.literki);
                GetWindow().SetTextColor(R.id.textRMSBLZ, R.color.literki);
                GetWindow().SetTextColor(R.id.textAwX, R.color.stop);
                GetWindow().SetTextColor(R.id.textAwY, R.color.literki);
                GetWindow().SetTextColor(R.id.textAwZ, R.color.literki);
                this.cannel = ActiveCannel.X;
                maxValueXIterator = 0;
            }
            if(maxValueYIterator > 10){
                GetWindow().SetTextColor(R.id.textRMSBLY, R.color.stop);
                GetWindow().SetTextColor(R.id.textRMSBLX, R.color.literki);
                GetWindow().SetTextColor(R.id.textRMSBLZ, R.color.literki);
                GetWindow().SetTextColor(R.id.textAwY, R.color.stop);
                GetWindow().SetTextColor(R.id.textAwX, R.color.literki);
                GetWindow().SetTextColor(R.id.textAwZ, R.color.literki);
                this.cannel = ActiveCannel.Y;
                maxValueYIterator = 0;
            }
            if(maxValueZIterator > 10){
                GetWindow().SetTextColor(R.id.textRMSBLZ, R.color.stop);
                GetWindow().SetTextColor(R.id.textRMSBLX, R.color.literki);
                GetWindow().SetTextColor(R.id.textRMSBLY, R.color.literki);
                GetWindow().SetTextColor(R.id.textAwZ, R.color.stop);
                GetWindow().SetTextColor(R.id.textAwX, R.color.literki);
                GetWindow().SetTextColor(R.id.textAwY, R.color.literki);
                this.cannel = ActiveCannel.Z;
                maxValueZIterator = 0;
            }
        }
        catch (Exception ex){
            aManager.ShowMessage(ex.getMessage());
        }
    }

    /**
     * Chooses and sends exactly one follow-up request unless ExtraCommand() returns true or
     * working is false. Unit time is read first. Then unitInfoIterator lets readUnitInfo run once
     * after each stretch of unitInfoIteratorLimit measurement polls.
     */
    @Override
    protected void next() {
        try {
            if (working){
                if (!ExtraCommand()) {
                    if (aManager.GetUnitInfo().GetUnitTime() == 0)
                    {
                        readUnitTime();
                    }
                    else {
                        if (unitInfoIterator < unitInfoIteratorLimit) {
                            // State 3 (set by Start) is averaging: results are polled and
                            // calculating is set, so polling continues if the state changes before
                            // a verdict.
                            if (aManager.GetUnitInfo().started() == 3) {
                                readResult();
                                this.calculating = true;
                            } else {
                                if (calculating) {
                                    readResult();
                                }
                                else {
                                    // With no verdict yet, channel 1's filter label is fetched
                                    // first and then idle results are read. After a verdict only
                                    // unit info is polled.
                                    if (!calculated) {
                                        if (filterX.length() < 5)
                                            readFilters();
                                        else
                                            readResultOnStop();
                                    } else {
                                        readUnitInfo();
                                    }
                                }
                            }
                            unitInfoIterator++;
                        } else {
                            readUnitInfo();
                            unitInfoIterator = 0;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Zeroing intTime after a failure keeps the "> 59" test in readResult from acting on a
            // stale time.
            aManager.GetUnitInfo().intTime = "0";
            aManager.Exception(this, e);
        }
    }

}
