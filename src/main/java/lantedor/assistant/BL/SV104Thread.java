/*
 * Polls a measuring unit over a Bluetooth LE connection and shows its sound-exposure results in a
 * three-profile window. next() drives the loop: it first runs any queued extra command; otherwise
 * it checks the link, retrying up to three times before opening the connection window. When the
 * link is up it sends several readDose() requests for each readUnitInfo() call. Each readDose()
 * reply is parsed, drawn and followed by another next() call. FillResultsInfo() and the dose
 * helpers work from the profile currently selected in window104A, and the dose8H/dosePR values
 * cached by readDose() feed the time-to-full-dose display in LAV mode.
 */
package lantedor.assistant.BL;

import java.util.ArrayList;

import lantedor.assistant.AssManager;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.ExtraCommand;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.R;
import lantedor.assistant.UI.Window104A;

public class SV104Thread extends MyThread
{
    /**
     * Per-profile flags so that setDefault() picks the initial LAV/Leq mode only once for each of
     * P1, P2 and P3.
     */
    private boolean defaultHasBeenSet_P1 = false;
    private boolean defaultHasBeenSet_P2 = false;
    private boolean defaultHasBeenSet_P3 = false;
    private int connectionIterator = 0;
    /**
     * Counts consecutive failed connection checks in next(); reset to 0 as soon as the link is
     * found connected.
     */
    int escape = 0;
    private boolean testFlag = false;

    /**
     * Android view ids of the result fields, kept in fields so the per-profile code writes to the
     * same views whichever profile is shown.
     */
    private int tVResult1 = R.id.textVResult1;
    private int tVResult2 = R.id.textVResult2;
    private int tVResult3 = R.id.textVResult3;
    private int tVResult4 = R.id.textVResult4;
    private int tVResult5 = R.id.textVResult5;
    private int tVResult6 = R.id.textVResult6;
    private int tVResult6Label = R.id.textVResult6Label;
    private int tVResult7 = R.id.textVResult7;
    private int tVResult8 = R.id.textVResult8;
    private int tVResult1Descript = R.id.textVResult1Descript;
    private int imgAlarm = R.id.alarmIcon;
    private int tProfileName1 = R.id.textVP1Label;
    private int tProfileName2 = R.id.textVP2Label;
    private int tProfileName3 = R.id.textVP3Label;
    private Window104A window104A;

    /**
     * Last non-empty raw values of the 'd' (8 h dose) and 'p' (PR dose) fields from a readDose()
     * reply; they stay unset until a reply has carried them.
     */
    private String dose8H;
    private String dosePR;

    /**
     * Starting unitInfoIterator at 10 with a limit of 12 makes the first two connected next()
     * calls run readDose(), the third run readUnitInfo() and reset the counter to 0, and every
     * later cycle run readDose() 12 times (0..11) before the next readUnitInfo().
     */
    public SV104Thread(String devName, AssManager mainManager, Window104A win)
    {
        super(devName, mainManager);
        is104A = true;
        window104A = win;
        unitInfoIterator = 10;
        unitInfoIteratorLimit = 12;
    }

    @Override
    public String toString () {return  "SV104ThreadThread";}

    // LEX 8h from Leq and the integration time; empty when Leq is 0.
    private String calculateLEX8h(String leq)
    {
        // An empty string is returned on any failure, including a non-numeric Leq or intTime.
        String s = "";
        try
        {
            // String.format may write a decimal comma under some locales, so commas are turned
            // into dots before parsing.
            double d = Double.valueOf( leq.replace(",", "."));
            if (d == 0)
                return "";
            else
            {
                // The integration time in seconds is normalised to 8 h (28800 s). Example: Leq
                // 85.0 over 3600 s gives 85 + 10*log10(0.125) = 85 - 9.03 = 75.97, formatted as
                // "76.0".
                double res = d + 10 * Math.log10(Double.valueOf(aManager.GetUnitInfo(dName).intTime) / (3600 * 8));
                s = String.format("%.1f", res);
            }
        }
        catch (Exception e)
        {
            aManager.Exception(this, e);
        }
        return s;
    }

    // Descript
    private String getCR() {
        // Picks CR1, CR2 or CR3 to match the selected profile; an empty string comes back when
        // none of P1-P3 is selected.
        return window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P1) == 0 ? aManager.GetUnitInfo().CR1 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P2) == 0 ? aManager.GetUnitInfo().CR2 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P3) == 0 ? aManager.GetUnitInfo().CR3 : "";
    }

    /**
     * Changes only the flag of the currently selected profile.
     */
    private void defaultHasBeenSet(boolean val) {
        if (window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P1) == 0) defaultHasBeenSet_P1 = val;
        if (window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P2) == 0) defaultHasBeenSet_P2 = val;
        if (window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P3) == 0) defaultHasBeenSet_P3 = val;
    }

    private boolean defaultHasBeenSet() {
        // Returns true when no profile matches, so setDefault() leaves the mode alone in that
        // case.
        return window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P1) == 0 ? defaultHasBeenSet_P1 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P2) == 0 ? defaultHasBeenSet_P2 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P3) == 0 ? defaultHasBeenSet_P3 : true;
    }

    private String getTH()
    {
        // Threshold of the selected profile; may be empty, which calculateDoseLeq() treats as 0.
        return window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P1) == 0 ? aManager.GetUnitInfo().TH1 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P2) == 0 ? aManager.GetUnitInfo().TH2 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P3) == 0 ? aManager.GetUnitInfo().TH3 : "";
    }
    private String getER()
    {
        // Value of the selected profile's ER field; setDefault() compares it with "3", and the
        // alarm description shows it as text.
        return window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P1) == 0 ? aManager.GetUnitInfo().ER1 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P2) == 0 ? aManager.GetUnitInfo().ER2 : window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P3) == 0 ? aManager.GetUnitInfo().ER3 : "";
    }

    private String calculateDoseLeq(String leq)
    {
        // Works out the dose percentage from Leq and the selected profile's CR. An empty or
        // non-numeric CR makes Double.valueOf throw, which is reported and leaves the result "".
        String s = "";
        try
        {
            double rms = Double.valueOf( leq.replace(",", "."));
            double cr = Double.valueOf(getCR());
            double th = 0;
            if (getTH().length() > 0)
                th = Double.valueOf(getTH());
            // Levels at or below the threshold add no dose, so the result is fixed at "0.00"
            // without using CR or time.
            if (rms <= th)
                s = "0.00";
            else {
                double dQ = 10;
                double time = Double.valueOf(aManager.GetUnitInfo(dName).intTime);
                // Dose % = 10^((Leq-CR)/10) / 28800 * 100 * time, with a fixed divisor of 10.
                // Example: Leq 88, CR 85, 14400 s gives 10^0.3 = 1.995, and 1.995/28800*100*14400
                // = 99.8 %.
                double res = (Math.pow(10, (rms - cr) / dQ) / (3600 * 8)) * 100 * time;
                s = roundDouble(res);
            }
        }
        catch (Exception e) {
            aManager.Exception(this, e);
        }
        return s;
    }

    private void calulateTimeToFullDose(String dose, Window104A.ProfileNumber p)
    {
        try
        {
            // Labels are rewritten on every call so they follow the LAV/Leq switch: LAV/TWA in LAV
            // mode, L<F>eq and LEX 8h otherwise.
            if (window104A.IsLAVResult())
            {
                GetWindow().SetTextViewValue(R.id.textVResult3Label,"LAV");
                GetWindow().SetTextViewValue(R.id.textVResult4Label,"TWA");
            }
            else
            {
                // Leq
                if (window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P1) == 0)
                    GetWindow().SetTextViewValue(R.id.textVResult3Label,"L" + aManager.GetUnitInfo().F1 + "eq");
                if (window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P2) == 0)
                    GetWindow().SetTextViewValue(R.id.textVResult3Label,"L" + aManager.GetUnitInfo().F2 + "eq");
                if (window104A.selectedProfile.compareTo(Window104A.ProfileNumber.P3) == 0)
                    GetWindow().SetTextViewValue(R.id.textVResult3Label,"L" + aManager.GetUnitInfo().F3 + "eq");
                // LEX
                GetWindow().SetTextViewValue(R.id.textVResult4Label,"LEX 8h");
            }

            // An empty dose string, which calculateDoseLeq() returns on failure, throws here and
            // is only reported; tVResult2 then keeps its old text.
            double d = Double.valueOf( dose.replace(",", "."));
            if (d == 0)
            {
                if (window104A.DoseRes.compareTo(Window104A.DoseResult.timeToFull) == 0)
                    GetWindow().SetTextViewValue(tVResult2,">24h");
                else
                    GetWindow().SetTextViewValue(tVResult2,"0.00 %");
            }
            else
            {
                // x is the total time at which the dose would reach 100 % at the current rate, and
                // res is the whole seconds left. Example: 3600 s at 25 % gives x = 14400 and res =
                // 10800, shown through formatTimeToMin.
                double time = Double.valueOf(aManager.GetUnitInfo(dName).intTime);
                double x = 100 *  time / d;
                int res = (int)x - (int)time;
                // A dose above 100 % makes x smaller than the elapsed time, so every result mode
                // shows "Alarm" instead of a value.
                if (res < 0) // alarm
                    GetWindow().SetTextViewValue(tVResult2,"Alarm");
                else
                {
                    if (window104A.DoseRes.compareTo(Window104A.DoseResult.timeToFull) == 0)
                    {
                        GetWindow().SetTextViewValue(tVResult2,formatTimeToMin(res));
                    }
                    else if (window104A.DoseRes.compareTo(Window104A.DoseResult.dose8h) == 0)
                    {
                        if (window104A.IsLAVResult())
                            GetWindow().SetTextViewValue(tVResult2,roundDouble(dose8H) + " %");
                        else {
                            // Scales the measured dose to an 8 h shift. Example: 25 % after 3600 s
                            // becomes 25 * 28800/3600 = 200 %.
                            d *= (3600 * 8) / time;
                            GetWindow().SetTextViewValue(tVResult2, roundDouble(d) + " %");
                        }
                    }
                    else if (window104A.DoseRes.compareTo(Window104A.DoseResult.prDose) == 0)
                    {
                        if (window104A.IsLAVResult())
                            GetWindow().SetTextViewValue(tVResult2,roundDouble(dosePR) + " %");
                        else {
                            // Same scaling, but to the unit's PrTime instead of 8 h; in LAV mode
                            // the unit's own dosePR value is shown as it came.
                            d *= aManager.GetUnitInfo().PrTime / time;
                            GetWindow().SetTextViewValue(tVResult2, roundDouble(d) + " %");
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            aManager.Exception(this, e);
        }
    }


    private void setDefault()
    {
        // Only the first dose read of each profile may change the mode; later reads keep whatever
        // LAV/Leq choice is in force.
        if (!defaultHasBeenSet())
        {
            // on the first read of a profile with no threshold and ER 3, Leq results are shown
            if (getTH().length() == 0 && getER().compareTo("3") == 0)
                window104A.IsLAVResult(false);
            // The flag is set even when the condition failed, so the mode is never re-decided for
            // this profile.
            defaultHasBeenSet(true);
        }
    }

    private void setNoMoveTime(String t)
    {
        try
        {
            // t is a count of seconds; a non-integer string throws and is reported through
            // aManager.Exception.
            int val = Integer.valueOf(t);

            int hour = val / 3600;
            val -= hour * 3600;
            int min = val / 60;
            val -= min * 60;
            int sek = val;
            String out = "";
            // Hours are shown with zero-padded minutes and no seconds; under an hour, minutes and
            // seconds are shown. Examples: 3725 gives "1h 02m", 125 gives "2m 05s", and 45 gives
            // "0m 45s", because seconds are padded only when minutes are non-zero.
            if (hour > 0)
            {
                out += hour;
                out += "h ";
                if (min < 10)
                    out += "0";
            }
            out += min;
            out += "m";
            if (hour == 0)
            {
                out += " ";
                if (sek < 10 && min > 0)
                    out += "0";
                out += sek;
                out += "s";
            }
            GetWindow().SetTextViewValue(tVResult8,out);
        }
        catch (Exception e)
        {
            aManager.Exception(this, e);
        }
    }

    public void FillResultsInfo(Window104A.ProfileNumber p)
    {
        // Values come from the unit looked up by dName, while label parts (F, J, D) are read from
        // aManager.GetUnitInfo() without a name.
        UnitInfo uInfo = aManager.GetUnitInfo(dName);
        String out;
        // Profile 1
        if (p == Window104A.ProfileNumber.P1)
        {
            // Leq mode: the dose, LEX 8h and time to full dose are all computed here from the
            // stored Leq. A Leq of 0 or less shows N/A in all three fields and leaves the time
            // field unchanged.
            if (!window104A.IsLAVResult())
            {
                out = String.format("%.2f", uInfo.Leq1);
                GetWindow().SetTextViewValue(R.id.textVResult3Label,"L" + aManager.GetUnitInfo().F1 + "eq");
                if (uInfo.Leq1 > 0)
                {
                    GetWindow().SetTextViewValue(tVResult3,roundDouble(out) + " dB");
                    GetWindow().SetTextViewValue(tVResult4,calculateLEX8h(out) + " dB");
                    // out now holds the computed dose text, which also feeds
                    // calulateTimeToFullDose().
                    out = calculateDoseLeq(out);
                    GetWindow().SetTextViewValue(tVResult1,out + " %");
                    calulateTimeToFullDose(out,p);
                }
                else
                {
                    // N/A
                    GetWindow().SetTextViewValue(tVResult3,"N/A dB");
                    GetWindow().SetTextViewValue(tVResult4,"N/A dB");
                    GetWindow().SetTextViewValue(tVResult1,"N/A %");
                }
            }
            else
            {
                // LAV mode: the dose reported by the unit is shown directly, and LAV and TWA are
                // shown in place of Leq and LEX.
                out = String.format("%.2f", uInfo.DOSE1);
                GetWindow().SetTextViewValue(tVResult1,out + " %");
                calulateTimeToFullDose(out,p);
                if( uInfo.LAV1 > 0)
                {
                    out= String.format("%.2f", uInfo.LAV1);
                    if (window104A.IsLAVResult())
                        GetWindow().SetTextViewValue(tVResult3,roundDouble(out) + " dB");
                }
                else GetWindow().SetTextViewValue(tVResult3,"N/A dB");

                // The TWA field depends on Leq being positive, not on the TWA value itself.
                if( uInfo.Leq1 > 0)
                {
                    out= String.format("%.2f", uInfo.TWA1);
                    if (window104A.IsLAVResult())
                        GetWindow().SetTextViewValue(tVResult4,roundDouble(out) + " dB");
                }
                else GetWindow().SetTextViewValue(tVResult4,"N/A dB");
            }
            // The peak label combines the profile's J value with "peak", and the SPL label below
            // combines F and D.
            GetWindow().SetTextViewValue(R.id.textVResult5Label,"L" + aManager.GetUnitInfo().J1 + "peak");
            if( uInfo.Peak1 > 0)
            {
                out=String.format("%.2f",uInfo.Peak1);
                GetWindow().SetTextViewValue(tVResult5,roundDouble(out) + " dB");
            }
            else GetWindow().SetTextViewValue(tVResult5,"N/A dB");

            GetWindow().SetTextViewValue(R.id.textVResult7Label,"L" + aManager.GetUnitInfo().F1 + aManager.GetUnitInfo().D1);
            if( uInfo.SPL1 > 0)
            {
                out=String.format("%.2f",uInfo.SPL1);
                GetWindow().SetTextViewValue(tVResult7,roundDouble(out) + " dB");
            }
            else GetWindow().SetTextViewValue(tVResult7,"N/A dB");
        }
        // Profile 2
        else if (p == Window104A.ProfileNumber.P2)
        {
            // Same layout as profile 1, using the fields suffixed 2.
            if (!window104A.IsLAVResult())
            {
                GetWindow().SetTextViewValue(R.id.textVResult3Label,"L" + aManager.GetUnitInfo().F2 + "eq");
                if( uInfo.Leq2 > 0)
                {
                    out=String.format("%.2f", uInfo.Leq2);
                    GetWindow().SetTextViewValue(tVResult3,roundDouble(out) + " dB");
                    GetWindow().SetTextViewValue(tVResult4,calculateLEX8h(out) + " dB");
                    out=calculateDoseLeq(out);
                    GetWindow().SetTextViewValue(tVResult1,out + " %");
                    calulateTimeToFullDose(out,p);
                }
                else
                {
                    // N/A
                    GetWindow().SetTextViewValue(tVResult3,"N/A dB");
                    GetWindow().SetTextViewValue(tVResult4,"N/A dB");
                    GetWindow().SetTextViewValue(tVResult1,"N/A %");
                }
            }
            else
            {
                out = String.format("%.2f", uInfo.DOSE2);
                GetWindow().SetTextViewValue(tVResult1,out + " %");
                calulateTimeToFullDose(out,p);
                if( uInfo.LAV2 > 0)
                {
                    out= String.format("%.2f", uInfo.LAV2);
                    if (window104A.IsLAVResult())
                        GetWindow().SetTextViewValue(tVResult3,roundDouble(out) + " dB");
                }
                else GetWindow().SetTextViewValue(tVResult3,"N/A dB");

                if( uInfo.Leq2 > 0)
                {
                    out= String.format("%.2f", uInfo.TWA2);
                    if (window104A.IsLAVResult())
                        GetWindow().SetTextViewValue(tVResult4,roundDouble(out) + " dB");
                }
                else GetWindow().SetTextViewValue(tVResult4,"N/A dB");
            }
            GetWindow().SetTextViewValue(R.id.textVResult5Label,"L" + aManager.GetUnitInfo().J2 + "peak");
            if( uInfo.Peak2 > 0)
            {
                out=String.format("%.2f",uInfo.Peak2);
                GetWindow().SetTextViewValue(tVResult5,roundDouble(out) + " dB");
            }
            else GetWindow().SetTextViewValue(tVResult5,"N/A dB");

            GetWindow().SetTextViewValue(R.id.textVResult7Label,"L" + aManager.GetUnitInfo().F2 + aManager.GetUnitInfo().D2);
            if( uInfo.SPL2 > 0)
            {
                out=String.format("%.2f",uInfo.SPL2);
                GetWindow().SetTextViewValue(tVResult7,roundDouble(out) + " dB");
            }
            else GetWindow().SetTextViewValue(tVResult7,"N/A dB");
        }
        // Profile 3
        else if (p == Window104A.ProfileNumber.P3)
        {
            // Same layout as profile 1, using the fields suffixed 3.
            if (!window104A.IsLAVResult())
            {
                GetWindow().SetTextViewValue(R.id.textVResult3Label,"L" + aManager.GetUnitInfo().F3 + "eq");
                if( uInfo.Leq3 > 0)
                {
                    out=String.format("%.2f", uInfo.Leq3);
                    GetWindow().SetTextViewValue(tVResult3,roundDouble(out) + " dB");
                    GetWindow().SetTextViewValue(tVResult4,calculateLEX8h(out) + " dB");
                    out=calculateDoseLeq(out);
                    GetWindow().SetTextViewValue(tVResult1,out + " %");
                    calulateTimeToFullDose(out,p);
                }
                else
                {
                    // N/A
                    GetWindow().SetTextViewValue(tVResult3,"N/A dB");
                    GetWindow().SetTextViewValue(tVResult4,"N/A dB");
                    GetWindow().SetTextViewValue(tVResult1,"N/A %");
                }
            }
            else
            {
                out = String.format("%.2f", uInfo.DOSE3);
                GetWindow().SetTextViewValue(tVResult1,out + " %");
                calulateTimeToFullDose(out,p);
                if( uInfo.LAV3 > 0)
                {
                    out= String.format("%.2f", uInfo.LAV3);
                    if (window104A.IsLAVResult())
                        GetWindow().SetTextViewValue(tVResult3,roundDouble(out) + " dB");
                }
                else GetWindow().SetTextViewValue(tVResult3,"N/A dB");

                if( uInfo.Leq3 > 0)
                {
                    out= String.format("%.2f", uInfo.TWA3);
                    if (window104A.IsLAVResult())
                        GetWindow().SetTextViewValue(tVResult4,roundDouble(out) + " dB");
                }
                else GetWindow().SetTextViewValue(tVResult4,"N/A dB");
            }
            GetWindow().SetTextViewValue(R.id.textVResult5Label,"L" + aManager.GetUnitInfo().J3 + "peak");
            if( uInfo.Peak3 > 0)
            {
                out=String.format("%.2f",uInfo.Peak3);
                GetWindow().SetTextViewValue(tVResult5,roundDouble(out) + " dB");
            }
            else GetWindow().SetTextViewValue(tVResult5,"N/A dB");

            GetWindow().SetTextViewValue(R.id.textVResult7Label,"L" + aManager.GetUnitInfo().F3 + aManager.GetUnitInfo().D3);
            if( uInfo.SPL3 > 0)
            {
                out=String.format("%.2f",uInfo.SPL3);
                GetWindow().SetTextViewValue(tVResult7,roundDouble(out) + " dB");
            }
            else GetWindow().SetTextViewValue(tVResult7,"N/A dB");
        }
    }

    private void readDose()
    {
        // Runs before the request so the LAV/Leq mode is settled by the time the reply is drawn.
        setDefault();
        /////////////////////
        StartOptions = aManager.GetUnitInfo().started();
        // The profile number is captured so a reply for a profile that was switched away from
        // while waiting can be recognised and dropped.
        final int tmpProfil = window104A.selectedProfile.GetNumber();
        // Asks for the selected profile's d, p, C and t fields; 5000 is passed to Send along with
        // the callback.
        aManager.GetConnection().Send(dName, "#2," + window104A.selectedProfile.GetNumber() + ",d,p,C,t;", new IStringResult ()
        {
            public String toString(){ return "readResult(#2,1,A,W,d,p,T,P,S,C,R,t;).IstringResult";}

            public void Warning(String message)
            {
                aManager.ShowMessage("Warning:" + message);
            }

            public void Loaded(String result)
            {
                try {
                    // The reply is drawn only while the thread is still working and the same
                    // profile is selected; otherwise it is skipped, but the sleep and next() below
                    // still run.
                    if (working && (tmpProfil == window104A.selectedProfile.GetNumber())) {
                        /////////////
                        int length = result.length();
                        String out = "";
                        boolean start = false;
                        String tmp;
                        // Dose 8h/d
                        for (int i = 0; i < (length - 1); i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("d") == 0) start = true;
                            if (tmp.compareTo(",") == 0) start = false;
                            if (tmp.compareTo(";") == 0) start = false;
                            if (start) out += tmp;
                            if (tmp.compareTo("d") == 0) out = "";
                        }
                        // An empty field keeps the previous dose8H instead of clearing it; the
                        // same applies to dosePR below.
                        if (out.length() > 0)
                            dose8H = out;
                        // PR Dose/p
                        out = "";
                        start = false;
                        for (int i = 0; i < (length - 1); i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("p") == 0) start = true;
                            if (tmp.compareTo(",") == 0) start = false;
                            if (tmp.compareTo(";") == 0) start = false;
                            if (start) out += tmp;
                            if (tmp.compareTo("p") == 0) out = "";
                        }
                        if (out.length() > 0)
                            dosePR = out;
                        // Peaks counter/C
                        out = "";
                        start = false;
                        for (int i = 0; i < (length - 1); i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("C") == 0) start = true;
                            if (tmp.compareTo(",") == 0) start = false;
                            if (tmp.compareTo(";") == 0) start = false;
                            if (start) out += tmp;
                            if (tmp.compareTo("C") == 0) out = "";
                        }
                        // Peak-counter text is shown exactly as received.
                        if (out.length() > 0)
                            GetWindow().SetTextViewValue(tVResult6, out);
                        // No move time/t
                        out = "";
                        start = false;
                        for (int i = 0; i < (length - 1); i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("t") == 0) start = true;
                            if (tmp.compareTo(",") == 0) start = false;
                            if (tmp.compareTo(";") == 0) start = false;
                            if (start) out += tmp;
                            if (tmp.compareTo("t") == 0) out = "";
                        }
                        if (out.length() > 0)
                            setNoMoveTime(out);
                        // description
                        String descript = "";
                        // Descript (CR)
                        out = getCR();
                        // Builds text such as "(CR: 85 dB. TH: 80 dB. ER: 3 dB)" in LAV mode, or
                        // "(CR: 85 dB)" in Leq mode, where TH and ER are left out.
                        if (out.length() > 0)
                            descript = "(CR: " + out + " dB";
                        else
                            descript = "(CR: N/A dB";
                        // Descript (TH)
                        out = getTH();
                        if (out.length() > 0) {
                            if (window104A.IsLAVResult()) {
                                if (descript.length() > 0) descript += ".";
                                descript += " TH: " + out + " dB";
                            }
                        }
                        // Descript (ER)
                        out = getER();
                        if (window104A.IsLAVResult()) {
                            if (out.length() > 0) {
                                if (descript.length() > 0) descript += ".";
                                descript += " ER: " + out + " dB)";
                            } else {
                                if (descript.length() > 0) descript += ".";
                                descript += " ER: N/A dB)";
                            }
                        } else descript += ")";
                        // ET
                        if (aManager.GetUnitInfo().PrTime != 28800) // different than 8H
                        {
                            descript = descript.substring(0, descript.length() - 1);
                            descript += ". ET: " + formatTimeToMin(aManager.GetUnitInfo().PrTime);
                            descript += ")";
                        }
                        GetWindow().SetTextViewValue(tVResult1Descript, descript);
                        // XC
                        out = window104A.GetXC();
                        // The peak-counter label shows the XC limit only when the window has one.
                        if (out.length() > 0)
                            GetWindow().SetTextViewValue(tVResult6Label,Labels.PeaksCounter + " >" + out + " dB");

                        // nazwa
                        String name = aManager.GetUnitInfo().GetUnitName();
                        // Falls back to the connection name when the unit has no name of its own.
                        if (name.length() == 0)
                            name = aManager.GetUnitInfo().ConnectionName();
                        GetWindow().SetTextViewValue(R.id.menu_contentBottom, R.id.textViewTitle, name);

                        //nazwa profili
                        if (aManager.GetUnitInfo().ProfileName1.compareTo("P1") != 0)
                            GetWindow().SetTextViewValue(R.id.tab1, tProfileName1, aManager.GetUnitInfo().ProfileName1);
                        if (aManager.GetUnitInfo().ProfileName2.compareTo("P2") != 0)
                            GetWindow().SetTextViewValue(R.id.tab2, tProfileName2, aManager.GetUnitInfo().ProfileName2);
                        if (aManager.GetUnitInfo().ProfileName3.compareTo("P3") != 0)
                            GetWindow().SetTextViewValue(R.id.tab3, tProfileName3, aManager.GetUnitInfo().ProfileName3);
                    }
                    // The 700 ms pause paces polling before next() starts the following request.
                    Thread.sleep(700);
                }
                catch (Exception e)
                {
                    // Errors are reported, yet next() still runs, so a bad reply does not stop the
                    // polling loop.
                    aManager.Exception(this,e);
                }
                next();
            }
        }, 5000);
    }

    public void ShowAlarms()
    {
        // Queued as an extra command, so next() sends it ahead of the regular dose/unit-info
        // polling.
        AddExtraCommand(new ExtraCommand("#7,AL;", new IStringResult ()
        {

            public void Loaded(String result)
            {
                try
                {
                    // drop the trailing terminator
                    if (result.length() > 0)
                        result = result.substring(0, result.length() - 1);
                    String out = "";
                    // Everything after the "#7,AL," prefix is the comma list; a reply without that
                    // prefix leaves one element and is ignored.
                    String[] tmp1 = result.split("#7,AL,");
                    if (tmp1.length > 1) {
                        String tmp = tmp1[1];
                        String val = "";
                        ArrayList<String> list = new ArrayList<String>();
                        // A manual split keeps trailing empty values, which String.split would
                        // drop, so the count check below can rely on exactly 12 entries.
                        for (int i = 0; i < tmp.length(); i++) {
                            String tmp2 = tmp.substring(i, i + 1);
                            if (tmp2.compareTo(",") == 0) {
                                list.add(val);
                                val = "";
                            } else
                                val += tmp2;
                        }
                        list.add(val);
                        // Entries are laid out as index = kind*3 + profile, with kinds DOSE, DOSE
                        // 8H, PTC and ULT. Example: a non-empty entry 4 is profile 2's DOSE 8H
                        // limit. A list of any other size, or one where every entry is empty,
                        // shows no dialog.
                        if (list.size() == 12) {
                            String l = System.getProperty("line.separator");
                            // Profile 1
                            if (list.get(0).length() > 0 || list.get(3).length() > 0 || list.get(6).length() > 0 || list.get(9).length() > 0)
                                out += l + aManager.GetUnitInfo().ProfileName1 + l;
                            if (list.get(0).length() > 0)
                                out += "    DOSE > " + list.get(0) + "%" + l;
                            if (list.get(3).length() > 0)
                                out += "    DOSE 8H > " + list.get(3) + "%" + l;
                            if (list.get(6).length() > 0)
                                out += "    PTC > " + list.get(6) + l;
                            if (list.get(9).length() > 0)
                                out += "    ULT > " + list.get(9) + "s" + l;
                            // Profile 2
                            if (list.get(1).length() > 0 || list.get(4).length() > 0 || list.get(7).length() > 0 || list.get(10).length() > 0)
                                out += l + aManager.GetUnitInfo().ProfileName2 + l;
                            if (list.get(1).length() > 0)
                                out += "    DOSE > " + list.get(1) + "%" + l;
                            if (list.get(4).length() > 0)
                                out += "    DOSE 8H > " + list.get(4) + "%" + l;
                            if (list.get(7).length() > 0)
                                out += "    PTC > " + list.get(7) + l;
                            if (list.get(10).length() > 0)
                                out += "    ULT > " + list.get(10) + "s" + l;
                            // Profile 3
                            if (list.get(2).length() > 0 || list.get(5).length() > 0 || list.get(8).length() > 0 || list.get(11).length() > 0)
                                out += l + aManager.GetUnitInfo().ProfileName3 + l;
                            if (list.get(2).length() > 0)
                                out += "    DOSE > " + list.get(2) + "%" + l;
                            if (list.get(5).length() > 0)
                                out += "    DOSE 8H > " + list.get(5) + "%" + l;
                            if (list.get(8).length() > 0)
                                out += "    PTC > " + list.get(8) + l;
                            if (list.get(11).length() > 0)
                                out += "    ULT > " + list.get(11) + "s" + l;
                            if (out.length() > 0)
                                aManager.ShowCustomDialog(Labels.Alarm, out);
                        }
                    }
                }
                catch (Exception e)
                {
                }
                // Parse errors are swallowed and polling still continues through next().
                next();
            }

            public void Warning(String message)
            {
                // A warning is only logged; this callback does not call next().
                aManager.AddToLog("#7,AL; Warning:" + message);
            }
        }));
    }

    //////////// Thread's iterator //////////
    private void addToSvanNet()
    {
    }
    private boolean test()
    {
        return false;
    }

    @Override
    protected void next()
    {
        try
        {
            if (working)
            {
                // The repetition counter of the unit is cleared on every pass through the loop.
                aManager.GetUnitInfo(dName).ConnectionsRepetition = 0;
                // Queued extra commands take priority; regular polling runs only when
                // ExtraCommand() returns false.
                if (!ExtraCommand())
                {
                    ChlBLEConnection connection = aManager.GetConnection();
                    UnitInfo tmp = aManager.GetUnitInfo(dName);
                    if (!connection.IsConnected(tmp.ConnectionName()))
                    {
                        // Up to three retries, each after a 3 s sleep and a recursive next(); the
                        // fourth failure in a row opens the connection window and does not call
                        // next() again.
                        escape++;
                        if (escape > 3)
                        {
                            aManager.OpenConnectionWindow(tmp.ConnectionName());
                        }
                        else
                        {
                            sleep(3000);
                            next();
                        }
                    }
                    else
                    {
                        aManager.StopWaiting();
                        escape = 0;
                        // test() returns false, so this branch always polls.
                        if (!test())
                        {
                            if (unitInfoIterator < unitInfoIteratorLimit)
                            {
                                readDose();
                                unitInfoIterator++;
                            }
                            else
                            {
                                readUnitInfo();
                                unitInfoIterator = 0;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On any error the integration time is reset to "0" before the error is reported, and
            // the loop is not resumed from here.
            aManager.GetUnitInfo(dName).intTime = "0";
            aManager.Exception(this, e);
        }
    }
}
