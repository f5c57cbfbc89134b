/*
 * Polls a measuring unit over a Bluetooth LE connection and pushes its readings into the app's
 * windows, one request at a time. next() checks the connection and then calls the step method for
 * the page the activity is showing. That step either runs a queued extra command or starts one
 * read. Each read's reply callback parses the text reply and calls next() again, unless the thread
 * has stopped, so the callbacks themselves keep the loop going. The public setters do not talk to
 * the unit directly: they queue commands in ExtraCommandList for the loop to run. Parsed values go
 * into static fields shared by every instance, into the shared LimitAndAction and UnitInfo
 * objects, and into text views addressed by resource id.
 */
package lantedor.assistant.BL;

import android.content.Context;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import lantedor.assistant.AssManager;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.ExtraCommand;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.LimitAndAction;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.Common.channel;
import lantedor.assistant.MainActivity;
import lantedor.assistant.R;
import lantedor.assistant.UI.Window104A;

/**
 * Extends MyThread. The working flag, aManager, dName, ExtraCommandList, maxCrestFactorValue,
 * unitInfoIterator and the helpers such as toLinear, formatTime and readUnitInfo are used here
 * without being declared, so they come from the base class. All device traffic goes through
 * aManager.GetConnection() and is addressed by dName.
 */
public class SV100AThread extends MyThread {

    /**
     * Last crest factor parsed for the X, Y and Z axes. The array is static, so its values survive
     * across instances. An axis missing from a reply keeps its previous reading when
     * readCrestFactor takes the maximum.
     */
    private static double[] crestFactorValue = new double[3];//ch-X, ch-Y, ch-Z

    /**
     * Chooses the live channel-result query in readResult. true sends the R query and shows
     * exponent 2; false sends the H query and shows 1.75. Being static, the choice is shared by
     * all instances.
     */
    private static boolean isRMS = true;
    /**
     * Same choice for readHistoryResult. true shows the RMS chart buffers with exponent 2; false
     * shows the VDV buffers with 1.75.
     */
    private static boolean isRMS_History = true;
    /**
     * Setup name last read back by loadLastSetupName or last queued by SetSetupFile, whichever ran
     * later. It is empty until one of them runs.
     */
    private static String lastSetupName = "";
    /**
     * Count parsed from the SL reply. loadSetupList keeps requesting while its index is at most
     * this value, and zero skips the list walk entirely.
     */
    private static int setupListLength = 0;
    /**
     * Filled from the text after "LN," in the LN reply. A reply without that part sets it to an
     * empty string.
     */
    private static String nextLoggerFileName = "";
    /**
     * Exposure duration in minutes. -1 means no value has been set or read yet, and
     * GetExposureDuration then returns an empty string.
     */
    private static int exposureDuration = -1;
    /**
     * Wave recording length in seconds. -1 means unknown, and GetWaveRecLength then returns an
     * empty string.
     */
    private static int waveRecLength = -1;
    /**
     * Setup names collected by loadSetupList in index order. The list is cleared only after a
     * fresh SL count has been parsed, so a failed count keeps the old names.
     */
    private static ArrayList<String> setupNamesList = new ArrayList<String>();
    /**
     * 2 makes nextChannelResults read live values from the unit. Any other tab shows the last
     * values held in the history chart buffers.
     */
    private static int channelResultsTab = 2;
    /**
     * Counter behind getTestIterator, shared by all instances.
     */
    private static int testIterator = 0;
    /**
     * Pass counter for nextExposure. Its start value of 10 makes the second counted pass read the
     * standard and the limits; after that, every twelfth pass does.
     */
    private int readLimit = 10;
    /**
     * Starts at 4 so that the very first call to timeToLoadSettupList already returns true and the
     * setup list is loaded at once.
     */
    private int loadSettupListIndex = 4;
    /**
     * Axis whose spectrum block readResultSpectrum extracts and whose last RMS value showLastValue
     * displays.
     */
    private channel _channel = channel.X;
    private int spectrumTab = 1;
    /**
     * Alternation flag used by nextSpectrum and nextTimeHistory: true means the next pass does the
     * page's main read. Both pages share this one field, so switching pages carries its state
     * over.
     */
    private boolean mainReadNext = true;
    /**
     * Guards nextExposure so that the exposure toolbar is set up only once per instance.
     */
    private boolean toolBarSet = false;
    /**
     * Counts consecutive failed connection checks in next(). Values 1 to 3 lead to a retry, 4
     * opens the connection window, and a successful check resets it to 0.
     */
    private int escape = 0;

    /**
     * Views for the first exposure result: its value, label, point count and two unit parts.
     * readResultVDV, readResultArent and readResultRMS each rewrite the label and exponent for
     * their mode.
     */
    private int tVVAResult = R.id.textVAResult;
    private int tVVALabel = R.id.textVA8;
    private int tVVAResultPoint = R.id.textVAResultPoint;
    private int tVVAUnits = R.id.textVAUnits;
    private int tVVAUnits2 = R.id.textVAUnits2;

    /**
     * Views for the second exposure result, laid out like the first group and rewritten by the
     * same three result reads.
     */
    private int tVCEResult = R.id.textVCEResult;
    private int tVCELabel = R.id.textVCurrentExposure;
    private int tVCEResultPoint = R.id.textVCEResultPoint;
    private int tVCEUnits = R.id.textVCEUnits;
    private int tVCEUnits2 = R.id.textVCEUnits2;

    /**
     * Time-to-action and time-to-limit texts, the largest crest factor with its axis, the
     * integration time and the alarm icon. The h and j fields of a result reply set the icon.
     */
    private int tVTTAResult = R.id.textVTTAResult;
    private int tVTTLResult = R.id.textVTTLResult;
    private int tVCrestFactor = R.id.textVMCFResult;
    private int tVIntTime = R.id.IntText;
    private int imgAlarm = R.id.alarmIcon;

    /**
     * Live per-axis results filled by readResult. The Units2 views hold the exponent, 2 or 1.75,
     * that matches the query used.
     */
    private int tVXResult = R.id.textVChXResult;
    private int tVXUnits = R.id.textVChXUnits;
    private int tVXUnits2 = R.id.textVChXUnits2;

    private int tVYResult = R.id.textVChYResult;
    private int tVYUnits = R.id.textVChYUnits;
    private int tVYUnits2 = R.id.textVChYUnits2;

    private int tVZResult = R.id.textVChZResult;
    private int tVZUnits = R.id.textVChZUnits;
    private int tVZUnits2 = R.id.textVChZUnits2;

    /**
     * Per-axis values filled by readHistoryResult from the chart buffers rather than from a unit
     * reply.
     */
    private int tVXResult_H = R.id.textVChXResult_H;
    private int tVXUnits_H = R.id.textVChXUnits_H;
    private int tVXUnits2_H = R.id.textVChXUnits2_H;

    private int tVYResult_H = R.id.textVChYResult_H;
    private int tVYUnits_H = R.id.textVChYUnits_H;
    private int tVYUnits2_H = R.id.textVChYUnits2_H;

    private int tVZResult_H = R.id.textVChZResult_H;
    private int tVZUnits_H = R.id.textVChZUnits_H;
    private int tVZUnits2_H = R.id.textVChZUnits2_H;

    /**
     * Sets unitInfoIterator to 12 before the first pass and shows the stored integration time in
     * the IntText view. If the GPS provider is disabled, it then calls locationEnable. Any
     * exception while asking the location service about the provider is reported through aManager
     * and does not stop construction.
     */
    public SV100AThread(String devName, AssManager manager) {
        super(devName, manager);
        unitInfoIterator = 12;
        formatIntTime(aManager.GetUnitInfo(dName).intTime, tVIntTime);
        MainActivity activity = aManager.GetStartActivity();
        LocationManager mlocManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (mlocManager != null) {
            try {
                // isProviderEnabled is checked only for the GPS provider. Other providers being on
                // does not prevent the locationEnable call.
                if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationEnable();
                }
            } catch (Exception ex) {
                aManager.Exception(this, ex);
            }
        }
    }

    /**
     * Pre-increments the shared counter before returning it, so the first call returns 1.
     */
    private static int getTestIterator() {
        testIterator++;
        return testIterator;
    }

    public boolean IsRMS() {
        return isRMS;
    }

    /**
     * Takes effect on the next readResult call and applies to every instance, because isRMS is
     * static.
     */
    public void SetRMS(boolean v) {
        isRMS = v;
    }

    public boolean IsRMS_History() {
        return isRMS_History;
    }

    /**
     * Takes effect on the next readHistoryResult call and is shared across instances.
     */
    public void SetRMS_History(boolean v) {
        isRMS_History = v;
    }

    public String GetNextLoggerFileName() {
        return nextLoggerFileName;
    }

    public int GetWaveRecLengthInSec() {
        return waveRecLength;
    }

    /**
     * Formats waveRecLength for display. Below 60 seconds it shows seconds only. Otherwise it
     * shows whole minutes and the leftover seconds, leaving out any part that is zero and putting
     * a space between the two when both are present. For example, 125 gives the minutes label
     * after 2 and the seconds label after 5, while 120 gives only the minutes part.
     */
    public String GetWaveRecLength() {

        String out = "";
        if (waveRecLength == -1) {
            return out;
        }

        if (waveRecLength < 60) {
            out = waveRecLength + Labels.Seconds;
        } else {
            int val = waveRecLength;
            // Integer division gives whole minutes, and the subtraction leaves the remainder; for
            // 125 that is 2 minutes and 125 - 120 = 5 seconds.
            int min = val / 60;

            val = val - min * 60;
            int sec = val;
            out = "";
            if (min > 0) {
                out = min + Labels.Minutes;
            }
            if (sec > 0) {
                if (out.length() > 0) {
                    out = out + " ";
                }
                out = out + sec + Labels.Seconds;
            }
        }
        return out;
    }

    public int GetExposureDurationInMin() {
        return exposureDuration;
    }

    /**
     * Formats exposureDuration the same way, in hours and minutes. 90 gives 1 hour and 30 minutes;
     * 60 gives only the hours part. Values under 60 use the literal suffix min instead of the
     * Minutes label.
     */
    public String GetExposureDuration() {

        String out = "";
        if (exposureDuration == -1) {
            return out;
        }

        if (exposureDuration < 60) {
            out = exposureDuration + "min";
        } else {
            int val = exposureDuration;
            // Whole hours by integer division. The remainder below becomes the minutes part, for
            // example 150 gives 2 hours and 30 minutes.
            int hour = val / 60;
            val = val - hour * 60;
            int min = val;
            out = "";
            if (hour > 0) {
                out = hour + Labels.Hours;
            }
            if (min > 0) {
                if (out.length() > 0) {
                    out = out + " ";
                }
                out = out + min + Labels.Minutes;
            }

        }
        return out;
    }

    /**
     * Queues an LS command that carries the file name; the name A becomes "#7,LS,A;".
     * lastSetupName changes as soon as the command is queued, before the unit answers, so
     * GetLastSetupFileName reports the requested name straight away.
     */
    public void SetSetupFile(String setupFileName) {

        String command = "#7,LS,";
        command = command + setupFileName + ";";

        ExtraCommand _extraCommand = new ExtraCommand(command, new IStringResult() {

            @Override
            public void Warning(String message) {
                aManager.AddToLog("SetupLoader:Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                // The reply resumes the polling loop, so queued commands and regular reads never
                // overlap. A warning is only logged and does not call next().
                next();
            }
        });
        // Commands wait in this inherited queue until a page step's ExtraCommand() call takes
        // them, which happens ahead of that step's regular read.
        ExtraCommandList.add(_extraCommand);
        lastSetupName = setupFileName;
    }

    /**
     * Queues an LN command carrying the new logger file name. nextLoggerFileName itself only
     * changes when loadNextLoggerFileName reads the value back from the unit.
     */
    public void SetNextLoggerFileName(String name) {
        String command = "#7,LN,";
        command = command + name + ";";

        ExtraCommand _extraCommand = new ExtraCommand(command, new IStringResult() {

            @Override
            public void Warning(String message) {
                aManager.AddToLog("SetNextLoggerFileName:Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                next();
            }
        });
        ExtraCommandList.add(_extraCommand);


    }

    /**
     * Sends the phone's local time to the unit. The formatted string has fixed character
     * positions: year 0–3, month 5–6, day 8–9, hour 11–12, minute 14–15, second 17–18. The command
     * lists these as hour, minute, second, day, month, year, giving "#7,RT,HH,mm,ss,dd,MM,yyyy;".
     * The milliseconds are formatted but never sent.
     */
    public void SetClock() {

        String command = "#7,RT,";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


        String time = sdf.format(cal.getTime());
        String rok = time.substring(0, 4);
        String mies = time.substring(5, 7);
        String dzien = time.substring(8, 10);
        String godz = time.substring(11, 13);
        String min = time.substring(14, 16);
        String sek = time.substring(17, 19);


        command = command + godz + ",";
        command = command + min + ",";
        command = command + sek + ",";
        command = command + dzien + ",";
        command = command + mies + ",";
        command = command + rok + ";";

        ExtraCommand _extraCommand = new ExtraCommand(command, new IStringResult() {

            @Override
            public void Warning(String message) {
                aManager.AddToLog("SetClock:Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                // Once the unit accepts the new time, the shared unit info's ResetUnitTime runs
                // before the loop resumes. The page steps check GetUnitTime() == 0 to decide
                // whether to read the unit time.
                aManager.GetUnitInfo().ResetUnitTime();
                next();
            }
        });
        ExtraCommandList.add(_extraCommand);

    }

    /**
     * Queues an Xc command with the length in seconds; 90 gives "#1,Xc90;". The value is stored
     * locally at once, so GetWaveRecLength shows it before loadWaveRecLength reads it back.
     */
    public void SetWaveRecLength(int sumOfSec) {
        String command = "#1,Xc";
        command = command + sumOfSec + ";";
        waveRecLength = sumOfSec;

        ExtraCommand _extraCommand = new ExtraCommand(command, new IStringResult() {

            @Override
            public void Warning(String message) {
                aManager.AddToLog("SetWaveRecLength:Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                next();
            }
        });
        ExtraCommandList.add(_extraCommand);

    }

    /**
     * Queues an e command with the duration in minutes; 480 gives "#1,e480;". exposureDuration is
     * updated immediately, in the same way as SetWaveRecLength.
     */
    public void SetExposureDuration(int sumOfMin) {
        String command = "#1,e";
        command = command + sumOfMin + ";";
        exposureDuration = sumOfMin;

        ExtraCommand _extraCommand = new ExtraCommand(command, new IStringResult() {

            @Override
            public void Warning(String message) {
                aManager.AddToLog("SetExposureDuration:Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                next();
            }
        });
        ExtraCommandList.add(_extraCommand);

    }


    /**
     * Queues a CP command with the standard name. readStandard reads the active value back into
     * LimitAndAction.CP on a later exposure-page pass.
     */
    public void SetStandard(String standard) {
        String command = "#7,CP,";
        command = command + standard + ";";

        ExtraCommand _extraCommand = new ExtraCommand(command, new IStringResult() {

            @Override
            public void Warning(String message) {
                aManager.AddToLog("SetStandard:Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                next();
            }
        });
        ExtraCommandList.add(_extraCommand);

    }

    public String GetLastSetupFileName() {
        return lastSetupName;
    }

    /**
     * Copies the shared names into a new array in list order. An empty list gives a zero-length
     * array, and changing the array does not touch the list.
     */
    public String[] GetSetupFilesTab() {
        int s = setupNamesList.size();
        String[] tab = new String[s];
        for (int i = 0; i < s; i++) {
            tab[i] = setupNamesList.get(i);
        }

        return tab;
    }

    /**
     * First step of the read chain described in the comment below. The SN reply text between "SN,"
     * and the next ";" becomes lastSetupName, and a reply without "SN," sets it to an empty
     * string. The setup loader window is told to reload it. Errors are reported, and the chain
     * still moves on, because the next call sits outside the try.
     */
    private void loadLastSetupName() {
        /*loadLastSetupName-->loadNextLoggerFileName-->loadExposureDuration-->loadWaveRecLength*/
        String command = "#7,SN;";
        aManager.GetConnection().Send(this.dName, command, new IStringResult() {
            @Override
            public String toString() {
                return "loadLastSetupName.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.AddToLog("loadLastSetupName.Warning:" + message);
            }

            @Override
            public void Loaded(String result) {

                try {

                    // When the thread has stopped, the return skips the rest of the chain as well,
                    // so no further request is sent and the loop ends here.
                    if (working == false) {
                        return;
                    }

                    String out;
                    out = "";
                    // For the reply "#7,SN,Base;" the split gives "#7," and "Base;", and the text
                    // before the first ";" yields Base.
                    String[] tab = result.split("SN,");
                    if (tab.length > 1) {
                        out = tab[1].split(";")[0];
                    }

                    lastSetupName = out;
                    aManager.windowSetupLoader.LoadLastSetupName();
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }

                loadNextLoggerFileName();
            }
        });

    }

    /**
     * Second step of the chain. It takes the logger file name from between "LN," and ";" in the
     * same way, shows it in the setup loader window, and then reads the exposure duration.
     */
    private void loadNextLoggerFileName() {
        /*loadNextLoggerFileName-->loadExposureDuration-->loadWaveRecLength*/
        String command = "#7,LN;";
        aManager.GetConnection().Send(this.dName, command, new IStringResult() {
            @Override
            public String toString() {
                return "loadNextLoggerFileName.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.AddToLog("loadNextLoggerFileName.Warning:" + message);
            }

            @Override
            public void Loaded(String result) {

                try {

                    if (working == false) {
                        return;
                    }

                    String out;
                    out = "";
                    String[] tab = result.split("LN,");
                    if (tab.length > 1) {
                        out = tab[1].split(";")[0];

                    }

                    nextLoggerFileName = out;
                    aManager.windowSetupLoader.LoadNextLoggerFileName();
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                loadExposureDuration();
            }
        });

    }

    /**
     * Third step of the chain. The reply is split at every letter e, so only the text between the
     * first and second e is used. For "#1,e480;" the parts are "#1," and "480;", giving 480.
     * Non-numeric text makes Integer.valueOf throw; the exception is reported, exposureDuration
     * keeps its old value, and the chain continues.
     */
    private void loadExposureDuration() {
        /*loadExposureDuration-->loadWaveRecLength*/
        String command = "#1,e?;";
        aManager.GetConnection().Send(this.dName, command, new IStringResult() {
            @Override
            public String toString() {
                return "loadNextLoggerFileName.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.AddToLog("loadNextLoggerFileName.Warning:" + message);
            }

            @Override
            public void Loaded(String result) {

                try {

                    if (working == false) {
                        return;
                    }

                    String[] tab = result.split("e");
                    if (tab.length > 1) {
                        exposureDuration = Integer.valueOf(tab[1].split(";")[0]);
                    }

                    aManager.windowSetupLoader.LoadExposureDuration();
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                loadWaveRecLength();
            }
        });

    }

    /**
     * Last step of the chain. It reads the wave recording length from the text after "Xc", so
     * "#1,Xc90;" gives 90 seconds. It then hands control back to next(), because the chain is
     * started by a page step and must end by resuming the loop.
     */
    private void loadWaveRecLength() {
        String command = "#1,Xc?;";
        aManager.GetConnection().Send(this.dName, command, new IStringResult() {
            @Override
            public String toString() {
                return "loadWaveRecLength.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.AddToLog("loadWaveRecLength.Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                try {

                    if (working == false) {
                        return;
                    }

                    String[] tab = result.split("Xc");
                    if (tab.length > 1) {
                        waveRecLength = Integer.valueOf(tab[1].split(";")[0]);
                    }

                    aManager.windowSetupLoader.LoadWaveRecLength();
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                // next() runs even after a parse error, so a bad reply does not stop polling. Only
                // a stopped thread, handled by the early return, ends the chain here.
                next();
            }
        });
    }


    /**
     * Starts the setup refresh. It reads how many setup files the unit holds, then either walks
     * the names from index 1 or, for a count of zero, goes straight to loadLastSetupName. Either
     * way, the chain finishes in loadWaveRecLength with a call to next().
     */
    private void loadSettupListLength() {
        String command = "#7,SL;";
        aManager.GetConnection().Send(this.dName, command, new IStringResult() {
            @Override
            public String toString() {
                return "loadSettupListLength.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.AddToLog("loadSettupListLength.Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                try {

                    if (working == false) {
                        return;
                    }

                    String[] tab = result.split("SL,");
                    if (tab.length > 1) {
                        setupListLength = Integer.valueOf(tab[1].split(";")[0]);
                        // The old names are dropped only once a new count has been parsed, so a
                        // reply without "SL," leaves both the list and the count as they were.
                        setupNamesList.clear();
                    }
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                // If parsing failed, setupListLength still holds its previous value, and that
                // stale value decides which branch runs.
                if (setupListLength > 0) {
                    loadSetupList(1);
                } else {
                    loadLastSetupName();
                }
            }
        });
    }

    /**
     * Requests one setup name per call and recurses with index + 1 from its own reply. The stop
     * test is index <= setupListLength, so for a count of 3 it asks for 1, 2, 3 and 4 and stops
     * after the reply to 4. Names that come back empty are not added. When the walk finishes
     * normally, the window reloads the list and the chain goes on to the last setup name.
     */
    private void loadSetupList(final int index) {
        String command = "#7,SL," + index + ";";
        aManager.GetConnection().Send(this.dName, command, new IStringResult() {
            @Override
            public String toString() {
                return "loadSettupListLength.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.AddToLog("loadSettupListLength.Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                try {

                    if (working == false) {
                        return;
                    }

                    // An empty reply ends the walk early. The window is not told to reload the
                    // list in that case, and only the rest of the chain runs.
                    if (result.length() == 0) {
                        loadLastSetupName();
                        return;
                    }
                    String[] tab = result.split("SL,");
                    if (tab.length > 1) {
                        String out = tab[1].split(";")[0];
                        if (out.length() > 0) {
                            setupNamesList.add(out);

                        }
                    }
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                // Recursing from inside the reply keeps exactly one SL request outstanding at a
                // time.
                if (index <= setupListLength) {
                    loadSetupList(index + 1);
                } else {
                    aManager.windowSetupLoader.LoadSetups();
                    loadLastSetupName();
                }
            }
        });
    }

    /**
     * Advances loadSettupListIndex and returns true once it passes 4, resetting it to 0. Starting
     * from 4, this gives true on calls 1, 6, 11 and so on. nextSetup evaluates it only when the
     * unit time is already known, so only those passes count toward the five.
     */
    private boolean timeToLoadSettupList() {
        boolean out = false;
        loadSettupListIndex++;
        if (loadSettupListIndex > 4) {
            loadSettupListIndex = 0;
            out = true;
        }
        return out;
    }

    /**
     * Stores the selected results tab in the shared field. 2 means live readings in
     * nextChannelResults; anything else means buffered history values.
     */
    public void SetTabSelection(int tabID) {
        channelResultsTab = tabID;
    }

    @Override
    public String toString() {
        return "SV100AThread";
    }

    /**
     * Shows the limit and action values on the exposure page. limits.e chooses the per-axis getter
     * and exponent label for the limit text, and limits.E does the same for the action text. Each
     * getter returns hundredths as text. Three equal axes show one number; otherwise "x/y/z" is
     * shown at text size 14. The limit part also sets showingCrestFactor and readAren, which
     * nextExposure uses to choose the result read.
     */
    private void fillLimitsControl() {
        int minTextSize = 14;
        int tVLimitValue = R.id.textVLVResult;
        int tVLimitUnits2 = R.id.textVLVUnits2;
        int tVActionValue = R.id.textVAVResult;
        int tVActionUnits2 = R.id.textVAVUnits2;
        LimitAndAction limits = aManager.GetLimitAndAction();

        GetWindow().SetTextViewValue(R.id.textVMaxCrestFactor, Labels.MaxCrestFactor);

        // Mode 0: the crest factor is hidden, readAren is cleared, and the limits come from xb
        // with exponent label 2.
        if (limits.e.compareTo("0") == 0)//m/s^2
        {
            if (limits.showingCrestFactor == true) {
                limits.showingCrestFactor = false;
            }
            limits.readAren = false;
            // Integer.valueOf throws on non-numeric text. The exception ends this method inside
            // readLimits' try; readLimits reports it and still calls next().
            int resultX = Integer.valueOf(limits.xb(1));
            // Dividing by 100.00 turns hundredths into units, and %.1f rounds to one decimal: 256
            // gives 2.56 and is shown as 2.6. The default locale decides the decimal separator.
            double resX = (resultX) / 100.00;

            int resultY = Integer.valueOf(limits.xb(2));
            double resY = (resultY) / 100.00;

            int resultZ = Integer.valueOf(limits.xb(3));
            double resZ = (resultZ) / 100.00;

            // A single value is shown only when all three axes match. The inner else handles X
            // equal to Y but Z different; the outer else handles X different from Y.
            if (resultX == resultY) {
                if (resultX == resultZ) {
                    GetWindow().SetTextViewValue(tVLimitValue, String.format("%.1f", resX));
                } else {
                    GetWindow().SetTextViewValue(tVLimitValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                }

            } else {
                GetWindow().SetTextViewValue(tVLimitValue,
                        String.format("%.1f", resX) + "/" +
                                String.format("%.1f", resY) + "/" +
                                String.format("%.1f", resZ));
                GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
            }

            GetWindow().SetTextViewValue(tVLimitUnits2, "2");

        } else if (limits.e.compareTo("1") == 0)//m/s^1.75
        {
            if (limits.showingCrestFactor == true) {
                limits.showingCrestFactor = false;
            }
            limits.readAren = false;
            int resultX = Integer.valueOf(limits.xB(1));
            double resX = (resultX) / 100.00;

            int resultY = Integer.valueOf(limits.xB(2));
            double resY = (resultY) / 100.00;

            int resultZ = Integer.valueOf(limits.xB(3));
            double resZ = (resultZ) / 100.00;

            if (resultX == resultY) {
                if (resultX == resultZ) {
                    GetWindow().SetTextViewValue(tVLimitValue, String.format("%.1f", resX));
                } else {
                    GetWindow().SetTextViewValue(tVLimitValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                }
            } else {
                GetWindow().SetTextViewValue(tVLimitValue,
                        String.format("%.1f", resX) + "/" +
                                String.format("%.1f", resY) + "/" +
                                String.format("%.1f", resZ));
                GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
            }

            GetWindow().SetTextViewValue(tVLimitUnits2, "1,75");

        } else if (limits.e.compareTo("2") == 0)//Arms
        {
            if (limits.showingCrestFactor == false) {
                limits.showingCrestFactor = true;
            }
            limits.readAren = false;

            // maxCrestFactorValue is the maximum stored by readCrestFactor. A value of exactly 9
            // takes the else branch, matching nextExposure's choice between the VDV and RMS reads.
            if (maxCrestFactorValue > 9) {


                int resultX = Integer.valueOf(limits.xB(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xB(2));
                double resY = (resultY) / 100.00;

                int resultZ = Integer.valueOf(limits.xB(3));
                double resZ = (resultZ) / 100.00;

                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVLimitValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVLimitValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVLimitValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                }

                GetWindow().SetTextViewValue(tVLimitUnits2, "1,75");
            } else {

                int resultX = Integer.valueOf(limits.xb(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xb(2));
                double resY = (resultY) / 100.00;
                int resultZ = Integer.valueOf(limits.xb(3));
                double resZ = (resultZ) / 100.00;
                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVLimitValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVLimitValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVLimitValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                }

                GetWindow().SetTextViewValue(tVLimitUnits2, "2");
            }

        } else if (limits.e.compareTo("3") == 0)//Aren
        {
            if (limits.showingCrestFactor == false) {
                limits.showingCrestFactor = true;
            }
            limits.readAren = true;

            if (maxCrestFactorValue > 9) {
                int resultX = Integer.valueOf(limits.xB(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xB(2));
                double resY = (resultY) / 100.00;

                int resultZ = Integer.valueOf(limits.xB(3));
                double resZ = (resultZ) / 100.00;

                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVLimitValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVLimitValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVLimitValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                }
                GetWindow().SetTextViewValue(tVLimitUnits2, "1,75");

            } else {
                int resultX = Integer.valueOf(limits.xb(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xb(2));
                double resY = (resultY) / 100.00;

                int resultZ = Integer.valueOf(limits.xb(3));
                double resZ = (resultZ) / 100.00;
                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVLimitValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVLimitValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVLimitValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVLimitValue, minTextSize);
                }
                GetWindow().SetTextViewValue(tVLimitUnits2, "2");
            }

        }


        // The action value follows limits.E with the same rules, using xf for exponent 2 and xF
        // for 1.75, including the crest factor test in modes 2 and 3. This half leaves
        // showingCrestFactor and readAren alone. When e or E holds a value outside 0 to 3, the
        // matching text keeps its previous content.
        if (limits.E.compareTo("0") == 0)//m/s^2
        {
            int resultX = Integer.valueOf(limits.xf(1));
            double resX = (resultX) / 100.00;

            int resultY = Integer.valueOf(limits.xf(2));
            double resY = (resultY) / 100.00;
            int resultZ = Integer.valueOf(limits.xf(3));
            double resZ = (resultZ) / 100.00;
            if (resultX == resultY) {

                if (resultX == resultZ) {
                    GetWindow().SetTextViewValue(tVActionValue, String.format("%.1f", resX));
                } else {
                    GetWindow().SetTextViewValue(tVActionValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                }

            } else {
                GetWindow().SetTextViewValue(tVActionValue,
                        String.format("%.1f", resX) + "/" +
                                String.format("%.1f", resY) + "/" +
                                String.format("%.1f", resZ));
                GetWindow().SetTextViewSize(tVActionValue, minTextSize);
            }

            GetWindow().SetTextViewValue(tVActionUnits2, "2");
        } else if (limits.E.compareTo("1") == 0)//m/s^1.75
        {
            int resultX = Integer.valueOf(limits.xF(1));
            double resX = (resultX) / 100.00;

            int resultY = Integer.valueOf(limits.xF(2));
            double resY = (resultY) / 100.00;

            int resultZ = Integer.valueOf(limits.xF(3));
            double resZ = (resultZ) / 100.00;
            if (resultX == resultY) {
                if (resultX == resultZ) {
                    GetWindow().SetTextViewValue(tVActionValue, String.format("%.1f", resX));
                } else {
                    GetWindow().SetTextViewValue(tVActionValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                }

            } else {
                GetWindow().SetTextViewValue(tVActionValue,
                        String.format("%.1f", resX) + "/" +
                                String.format("%.1f", resY) + "/" +
                                String.format("%.1f", resZ));
                GetWindow().SetTextViewSize(tVActionValue, minTextSize);
            }
            GetWindow().SetTextViewValue(tVActionUnits2, "1.75");
        } else if (limits.E.compareTo("2") == 0)//Arms
        {

            // Above 9 the action value switches to the xF source, in the same way the limit value
            // switched to xB.
            if (maxCrestFactorValue > 9) {

                int resultX = Integer.valueOf(limits.xF(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xF(2));
                double resY = (resultY) / 100.00;

                int resultZ = Integer.valueOf(limits.xF(3));
                double resZ = (resultZ) / 100.00;


                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVActionValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVActionValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVActionValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVActionValue, minTextSize);

                }
                GetWindow().SetTextViewValue(tVActionUnits2, "1.75");

            } else {

                int resultX = Integer.valueOf(limits.xf(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xf(2));
                double resY = (resultY) / 100.00;

                int resultZ = Integer.valueOf(limits.xf(3));
                double resZ = (resultZ) / 100.00;


                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVActionValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVActionValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVActionValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                }
                GetWindow().SetTextViewValue(tVActionUnits2, "2");
            }
        } else if (limits.E.compareTo("3") == 0)//Aren
        {

            if (maxCrestFactorValue > 9) {

                int resultX = Integer.valueOf(limits.xF(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xF(2));
                double resY = (resultY) / 100.00;

                int resultZ = Integer.valueOf(limits.xF(3));
                double resZ = (resultZ) / 100.00;


                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVActionValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVActionValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVActionValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                }

                GetWindow().SetTextViewValue(tVActionUnits2, "1.75");

            } else {

                int resultX = Integer.valueOf(limits.xf(1));
                double resX = (resultX) / 100.00;

                int resultY = Integer.valueOf(limits.xf(2));
                double resY = (resultY) / 100.00;

                int resultZ = Integer.valueOf(limits.xf(3));
                double resZ = (resultZ) / 100.00;

                if (resultX == resultY) {
                    if (resultX == resultZ) {
                        GetWindow().SetTextViewValue(tVActionValue, String.format("%.1f", resX));
                    } else {
                        GetWindow().SetTextViewValue(tVActionValue,
                                String.format("%.1f", resX) + "/" +
                                        String.format("%.1f", resY) + "/" +
                                        String.format("%.1f", resZ));
                        GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                    }
                } else {
                    GetWindow().SetTextViewValue(tVActionValue,
                            String.format("%.1f", resX) + "/" +
                                    String.format("%.1f", resY) + "/" +
                                    String.format("%.1f", resZ));
                    GetWindow().SetTextViewSize(tVActionValue, minTextSize);
                }
                GetWindow().SetTextViewValue(tVActionUnits2, "2");
            }
        }

    }

    /**
     * Reads the active standard name into limits.CP, but only while working is true. A reply
     * without "#7,CP," clears CP. readLimits always follows, so the standard and the limits are
     * refreshed together and the pair ends with next().
     */
    private void readStandard() {

        aManager.GetConnection().Send(this.dName, "#7,CP;", new IStringResult() {
            @Override
            public String toString() {
                return "readStandard(#7,CP;).IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }

            @Override
            public void Loaded(String result) {

                LimitAndAction limits = aManager.GetLimitAndAction();

                try {

                    if (working == true) {
                        String[] tab = result.split("#7,CP,");
                        if (tab.length > 1) {
                            limits.CP = tab[1].split(";")[0];
                        } else {
                            limits.CP = "";
                        }
                    }
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                readLimits();

            }
        });

    }

    /**
     * Asks for the six limit fields in one command and scans the reply once per field letter. Each
     * scan looks at the characters up to, but not including, the last one. The field letter starts
     * capturing, and a comma or semicolon stops it. Matching is case-sensitive, so e and E, f and
     * F, b and B are separate fields. A field is overwritten only when something was captured, so
     * a missing field keeps its old value.
     */
    private void readLimits() {

        aManager.GetConnection().Send(this.dName, "#1,Xe,XE,Xf,XF,Xb,XB,?;", new IStringResult() {
            @Override
            public String toString() {
                return "readLimits(#1,Xe,XE,Xf,XF,Xb,XB,?;).IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }

            @Override
            public void Loaded(String result) {

                LimitAndAction limits = aManager.GetLimitAndAction();

                try {

                    if (working == true) {

                        String res = result;
                        int length = res.length();
                        String out;
                        String tmp;
                        boolean start;
                        int i;
                        out = "";
                        start = false;
                        // The e scan clears out right after each e, so only the run after the last
                        // e survives and the letter itself is not kept. For "...,e1,E0;" it yields
                        // "1". A value at the very end of the reply with no terminator after it
                        // would lose its last character, because the final character is never
                        // examined.
                        for (i = 0; i < length - 1; i++) {
                            tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("e") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;

                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {

                                out = out + tmp;
                            }
                            if (tmp.compareTo("e") == 0) {

                                out = "";
                            }
                        }
                        if (out.length() > 0) {

                            limits.e = out;
                        }

                        // The E scan works like the e scan. It matches only the upper-case letter,
                        // so the e field found above does not affect it.
                        out = "";
                        start = false;
                        for (i = 0; i < length - 1; i++) {
                            tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("E") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("E") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            limits.E = out;
                        }

                        out = "";
                        start = false;
                        // The f scan, and the F, b and B scans below, never clear out when they
                        // meet the letter. The letter is therefore kept at the start of the stored
                        // value, so "...,f250,..." stores "f250", and captured runs from repeated
                        // letters are joined together.
                        for (i = 0; i < length - 1; i++) {
                            tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("f") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                        }
                        if (out.length() > 0) {
                            limits.f = out;
                        }

                        out = "";
                        start = false;
                        for (i = 0; i < length - 1; i++) {
                            tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("F") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                        }
                        if (out.length() > 0) {
                            limits.F = out;
                        }

                        out = "";
                        start = false;
                        for (i = 0; i < length - 1; i++) {
                            tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("b") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                        }
                        if (out.length() > 0) {
                            limits.b = out;
                        }

                        out = "";
                        start = false;
                        for (i = 0; i < length - 1; i++) {
                            tmp = res.substring(i, i + 1);
                            if (tmp.compareTo("B") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                        }
                        if (out.length() > 0) {
                            limits.B = out;
                        }

                        // Redrawing happens only after all six fields have been updated, so the
                        // display uses the new e and E together with the values they select.
                        fillLimitsControl();
                    }
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                // Sits outside both the working check and the try, so the loop resumes even after
                // a parse error. A stopped thread is caught by the check at the top of next().
                next();
            }
        });
    }

    /**
     * Reads the exposure results in VDV mode. The reply's single-letter fields p, o, T, h, j, b
     * and a are each captured with the letter-to-comma scan used by readLimits, keeping the run
     * after the last occurrence of the letter. A field absent from the reply leaves its view
     * unchanged. Afterwards readCrestFactor runs if the crest factor is shown; otherwise the loop
     * resumes directly.
     */
    private void readResultVDV() {

        // StartOptions is refreshed from the unit info before every result read, whether or not
        // the reply later parses.
        StartOptions = aManager.GetUnitInfo().started();
        aManager.GetConnection().Send(this.dName, "#2,1,abpohjT;", new IStringResult() {
            @Override
            public String toString() {
                return "readResult(#2,1,abpohjT;).IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                try {

                    if (working == true) {
                        int length = result.length();
                        String out;
                        String tmp;
                        boolean start;
                        int i;


                        out = "";
                        start = false;

                        // The p field is the point count for the first result.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("p") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("p") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            GetWindow().SetTextViewValue(tVVAResultPoint, out);
                            // Both point unit labels are written whenever either count is found,
                            // so they appear as soon as one count arrives.
                            GetWindow().SetTextViewValue(R.id.textVCEUnitsPoint, Labels.LPoints);
                            GetWindow().SetTextViewValue(R.id.textVAUnitsPoint, Labels.LPoints);
                        }

                        out = "";
                        start = false;

                        // The o field is the point count for the second result, captured the same
                        // way as p.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("o") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("o") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            GetWindow().SetTextViewValue(tVCEResultPoint, out);
                            GetWindow().SetTextViewValue(R.id.textVCEUnitsPoint, Labels.LPoints);
                            GetWindow().SetTextViewValue(R.id.textVAUnitsPoint, Labels.LPoints);
                        }


                        out = "";
                        start = false;

                        // The T field is the integration time.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("T") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("T") == 0) {
                                out = "";
                            }
                        }
                        // Integer.valueOf normalises the T field, so "007" is stored as "7".
                        // Non-numeric text throws into the catch and skips every field scanned
                        // after it in this reply.
                        if (out.length() > 0) {
                            aManager.GetUnitInfo(dName).intTime = Integer.valueOf(out).toString();
                        }

                        out = "";
                        start = false;

                        // The h field is the time to action, formatted into the TTA view.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("h") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("h") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            formatTime(out, tVTTAResult);
                            // Only the exact text "0" counts as reached; "00" would not match. The
                            // warning and alarm1 icon are skipped when the unit's action setting
                            // is 2.
                            if (out.compareTo("0") == 0) {
                                if (aManager.GetUnitInfo(dName).action != 2) {
                                    WarningMessage();
                                    GetWindow().SetImageView(imgAlarm, R.drawable.alarm1, true);
                                }

                            }
                        }

                        out = "";
                        start = false;

                        // The j field is the time to limit, formatted into the TTL view.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("j") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("j") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            formatTime(out, tVTTLResult);
                            // Exactly "0" always raises the limit message for profile P1 and shows
                            // alarm2, whatever the action setting. Because this runs after the h
                            // check, alarm2 replaces an alarm1 icon set by the same reply.
                            if (out.compareTo("0") == 0) {
                                LimitMessage(Window104A.ProfileNumber.P1);
                                GetWindow().SetImageView(imgAlarm, R.drawable.alarm2, true);
                            }

                        }

                        out = "";
                        start = false;

                        // The b field goes to the first result, which is shown with exponent 1.75
                        // and the DDose label.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("b") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("b") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {

                            toLinear(out, tVVAResult, tVVAUnits);
                            GetWindow().SetTextViewValue(tVVAUnits2, "1.75");
                            GetWindow().SetTextViewValue(tVVALabel, "DDose");
                        }

                        out = "";
                        start = false;

                        // The a field goes to the second result, which is shown with exponent 1.75
                        // and the CDose label.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("a") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("a") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {

                            toLinear(out, tVCEResult, tVCEUnits);
                            GetWindow().SetTextViewValue(tVCEUnits2, "1.75");
                            GetWindow().SetTextViewValue(tVCELabel, Labels.CDose);
                        }
                    }

                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }

                // Runs after the catch, so a parse failure still keeps the loop going.
                // readCrestFactor ends either in next() or in readLimits, which calls next()
                // itself.
                if (aManager.GetLimitAndAction().showingCrestFactor) {
                    readCrestFactor();
                } else {
                    next();
                }

            }
        });

    }

    /**
     * Reads the results used when readAren is set. The p, o, T, h and j fields are handled as in
     * readResultVDV. The t field fills the first result with exponent 1.75 and the VDVR label; the
     * r field fills the second with exponent 2 and the Aren label.
     */
    private void readResultArent() {
        StartOptions = aManager.GetUnitInfo().started();

        aManager.GetConnection().Send(this.dName, "#2,1,rtpohjT;", new IStringResult() {
            @Override
            public String toString() {
                return "readResult(#2,1,cfpohjT;).IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                try {

                    if (working == true) {
                        int length = result.length();
                        String out;
                        String tmp;
                        boolean start;
                        int i;

                        out = "";
                        start = false;

                        // The p field gives the point count for the first result, exactly as in
                        // readResultVDV.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("p") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("p") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            GetWindow().SetTextViewValue(tVVAResultPoint, out);
                            GetWindow().SetTextViewValue(R.id.textVCEUnitsPoint, Labels.LPoints);
                            GetWindow().SetTextViewValue(R.id.textVAUnitsPoint, Labels.LPoints);
                        }

                        out = "";
                        start = false;

                        // The o field gives the second point count.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("o") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("o") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            GetWindow().SetTextViewValue(tVCEResultPoint, out);
                            GetWindow().SetTextViewValue(R.id.textVCEUnitsPoint, Labels.LPoints);
                            GetWindow().SetTextViewValue(R.id.textVAUnitsPoint, Labels.LPoints);
                        }


                        out = "";
                        start = false;

                        // The T field gives the integration time. Because the scan is
                        // case-sensitive, lower-case t in the reply does not start this capture.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("T") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("T") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            aManager.GetUnitInfo(dName).intTime = Integer.valueOf(out).toString();
                        }

                        out = "";
                        start = false;

                        // The h field is the time to action, with the same rules for "0" and the
                        // alarm1 icon as in the VDV read.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("h") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("h") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            formatTime(out, tVTTAResult);
                            if (out.compareTo("0") == 0) {
                                if (aManager.GetUnitInfo().action != 2) {
                                    WarningMessage();
                                    GetWindow().SetImageView(imgAlarm, R.drawable.alarm1, true);
                                }

                            }
                        }

                        out = "";
                        start = false;

                        // The j field is the time to limit. Reaching "0" raises the P1 limit
                        // message and shows alarm2.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("j") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("j") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            formatTime(out, tVTTLResult);
                            if (out.compareTo("0") == 0) {
                                LimitMessage(Window104A.ProfileNumber.P1);
                                GetWindow().SetImageView(imgAlarm, R.drawable.alarm2, true);
                            }

                        }

                        out = "";
                        start = false;

                        // The t field fills the first result. Only the lower-case letter starts
                        // this capture.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("t") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("t") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {

                            toLinear(out, tVVAResult, tVVAUnits);
                            GetWindow().SetTextViewValue(tVVAUnits2, "1.75");
                            GetWindow().SetTextViewValue(tVVALabel, "VDVR");

                        }

                        out = "";
                        start = false;

                        // The r field fills the second result.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("r") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("r") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {

                            toLinear(out, tVCEResult, tVCEUnits);
                            GetWindow().SetTextViewValue(tVCEUnits2, "2");
                            GetWindow().SetTextViewValue(tVCELabel, Labels.Aren);
                        }
                    }

                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }

                if (aManager.GetLimitAndAction().showingCrestFactor) {
                    readCrestFactor();
                } else {
                    next();
                }

            }
        });

    }

    /**
     * Reads the RMS-mode results. Besides the shared p, o, T, h and j fields, the f field fills
     * the first result with exponent 2 and the A8 label, and the c field fills the second with
     * exponent 2 and the current-exposure label. Its value is also kept as the unit's textual
     * result.
     */
    private void readResultRMS() {

        StartOptions = aManager.GetUnitInfo().started();
        aManager.GetConnection().Send(this.dName, "#2,1,cfpohjT;", new IStringResult() {
            @Override
            public String toString() {
                return "readResult(#2,1,cfpohjT;).IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                try {

                    if (working == true) {
                        int length = result.length();
                        String out;
                        String tmp;
                        boolean start;
                        int i;


                        out = "";
                        start = false;

                        // The p field gives the first point count.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("p") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("p") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            GetWindow().SetTextViewValue(tVVAResultPoint, out);
                            GetWindow().SetTextViewValue(R.id.textVCEUnitsPoint, Labels.LPoints);
                            GetWindow().SetTextViewValue(R.id.textVAUnitsPoint, Labels.LPoints);
                        }

                        out = "";
                        start = false;

                        // The o field gives the second point count.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("o") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("o") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            GetWindow().SetTextViewValue(tVCEResultPoint, out);
                            GetWindow().SetTextViewValue(R.id.textVCEUnitsPoint, Labels.LPoints);
                            GetWindow().SetTextViewValue(R.id.textVAUnitsPoint, Labels.LPoints);
                        }


                        out = "";
                        start = false;

                        // The T field gives the integration time, stored as a normalised integer
                        // string.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("T") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("T") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            aManager.GetUnitInfo(dName).intTime = Integer.valueOf(out).toString();
                        }

                        out = "";
                        start = false;

                        // The h field is the time to action; exactly "0" warns unless the action
                        // setting is 2.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("h") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("h") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            formatTime(out, tVTTAResult);
                            if (out.compareTo("0") == 0) {
                                if (aManager.GetUnitInfo().action != 2) {
                                    WarningMessage();
                                    GetWindow().SetImageView(imgAlarm, R.drawable.alarm1, true);
                                }

                            }
                        }

                        out = "";
                        start = false;

                        // The j field is the time to limit; exactly "0" raises the P1 limit
                        // message.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("j") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("j") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            formatTime(out, tVTTLResult);
                            if (out.compareTo("0") == 0) {
                                LimitMessage(Window104A.ProfileNumber.P1);
                                GetWindow().SetImageView(imgAlarm, R.drawable.alarm2, true);
                            }

                        }

                        out = "";
                        start = false;

                        // The f field fills the first result.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("f") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("f") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {

                            toLinear(out, tVVAResult, tVVAUnits);
                            GetWindow().SetTextViewValue(tVVAUnits2, "2");
                            GetWindow().SetTextViewValue(tVVALabel, Labels.A8);
                        }

                        out = "";
                        start = false;

                        // The c field fills the second result.
                        for (i = 0; i < length - 1; i++) {
                            tmp = result.substring(i, i + 1);
                            if (tmp.compareTo("c") == 0) {
                                start = true;
                            }
                            if (tmp.compareTo(",") == 0) {
                                start = false;
                            }
                            if (tmp.compareTo(";") == 0) {
                                start = false;
                            }
                            if (start == true) {
                                out = out + tmp;
                            }
                            if (tmp.compareTo("c") == 0) {
                                out = "";
                            }
                        }
                        if (out.length() > 0) {
                            // toLinear returns the number it displayed, and that number is also
                            // stored as text. For example, d = 1.234 formats as "1.23", or "1,23"
                            // under a comma locale, and is stored as "1.23m/s^2".
                            double d = toLinear(out, tVCEResult, tVCEUnits);

                            GetWindow().SetTextViewValue(tVCEUnits2, "2");
                            GetWindow().SetTextViewValue(tVCELabel, Labels.CurrentExposure);
                            // decimal comma of the locale is normalized to a dot
                            aManager.GetUnitInfo().Result = String.format("%.2f", d).replace(",", ".") + "m/s^2";
                        }
                    }

                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }

                if (aManager.GetLimitAndAction().showingCrestFactor) {
                    readCrestFactor();
                } else {
                    next();
                }

            }
        });

    }

    /**
     * Takes each axis's F value from the part of the reply after ",1,", ",2," or ",3,". It stores
     * the maximum in maxCrestFactorValue and shows it with its axis name. When the maximum crosses
     * 9 in either direction, readLimits redraws the limits from the other source; otherwise the
     * loop simply resumes.
     */
    private void readCrestFactor() {

        // reads the crest factor of each channel and shows the largest one

        aManager.GetConnection().Send(this.dName, "#2,F;", new IStringResult() {
            @Override
            public String toString() {
                return "readCrestFactor.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                String[] tab;
                // Captured before parsing, so the threshold test at the end compares the new
                // maximum with the one in force before this reply. If parsing fails, the two stay
                // equal and next() runs.
                double oldValue = MyThread.maxCrestFactorValue;
                try {

                    if (working == true) {

                        //----CHANNEL X----

                        tab = result.split(",1,");
                        // Requires exactly one ",1," in the reply; with none or several, the X
                        // value is not updated. Capturing starts at F, restarts at each F, and the
                        // first comma after it ends the loop by pushing i past the end. So
                        // "F3.2,F4.0" gives 3.2.
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            out = "";
                            start = false;
                            for (int i = 0; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("F") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }

                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("F") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                // Double.valueOf throws on malformed text. That skips the
                                // remaining axes, the maximum and the display, but not the
                                // threshold test after the catch.
                                crestFactorValue[0] = Double.valueOf(out);
                            }
                        }
                        //----CHANNEL Y----
                        tab = result.split(",2,");
                        // The Y axis is found the same way in the part after ",2,".
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            out = "";
                            start = false;
                            for (int i = 0; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("F") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("F") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                crestFactorValue[1] = Double.valueOf(out);//ch-Y
                            }
                        }
                        //----CHANNEL Z----
                        tab = result.split(",3,");
                        // The Z axis is found the same way in the part after ",3,".
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            out = "";
                            start = false;
                            for (int i = 0; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("F") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("F") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                crestFactorValue[2] = Double.valueOf(out);//ch-Z
                            }
                        }


                        // Strict comparisons pick the maximum, and ties go to the earlier axis.
                        // X=3.1, Y=4.0, Z=2.5 gives 4.0 labelled Y. X=Y=3.0 with Z=2.0 gives 3.0
                        // labelled X. X=2.0, Y=1.0, Z=5.0 reaches Z through the outer else.
                        double max;
                        max = crestFactorValue[0];//ch-X

                        if (crestFactorValue[1] > max) {
                            max = crestFactorValue[1];//ch-Y
                            if (crestFactorValue[2] > max) {
                                max = crestFactorValue[2];//ch-Z
                                GetWindow().SetTextViewValue(tVCrestFactor, String.format("%.1f", max) + " (" + Labels.ChannelZ + ")");
                            } else {//ch-Y
                                GetWindow().SetTextViewValue(tVCrestFactor, String.format("%.1f", max) + " (" + Labels.ChannelY + ")");
                            }

                        } else {
                            if (crestFactorValue[2] > max) {
                                max = crestFactorValue[2];//ch-Z
                                GetWindow().SetTextViewValue(tVCrestFactor, String.format("%.1f", max) + " (" + Labels.ChannelZ + ")");

                            } else {
                                GetWindow().SetTextViewValue(tVCrestFactor, String.format("%.1f", max) + " (" + Labels.ChannelX + ")");
                            }
                        }
                        // The shared maximum also drives fillLimitsControl and nextExposure, which
                        // both use the threshold 9.
                        MyThread.maxCrestFactorValue = max;
                    }

                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }

                // A new maximum above 9 after one below 9, or the reverse, triggers readLimits.
                // For example, 8.5 to 9.4 re-reads the limits, while 9.4 to 9.8 does not. A value
                // of exactly 9 on either side never counts as a crossing. readLimits then calls
                // next() itself.
                if (maxCrestFactorValue > 9 && oldValue < 9) {
                    readLimits();
                } else if (maxCrestFactorValue < 9 && oldValue > 9) {
                    readLimits();
                } else {
                    next();
                }

            }
        });

    }

    /**
     * Reads the live per-axis values for the channel results page, with the query chosen by isRMS.
     * Each axis is taken from the part after its ",n," marker, and that marker must occur exactly
     * once. Only the X part is also searched for T, the integration time.
     */
    private void readResult() {
        // per-channel results come back as "#2,<channel>,..." parts

        if (isRMS == true) {
            aManager.GetConnection().Send(this.dName, "#2,R,T;", new IStringResult() {
                @Override
                public String toString() {
                    return "readResult(#2,R,T;).IstringResult";
                }

                @Override
                public void Warning(String message) {
                    aManager.ShowMessage("Warning:" + message);
                }

                @Override
                public void Loaded(String result) {
                    String[] tab;
                    try {

                        // A stopped thread returns here without calling next(), which ends the
                        // loop.
                        if (working == false) {
                            return;
                        }

                        // The exponent labels are set before any parsing, so they match the query
                        // even when an axis fails to parse.
                        GetWindow().SetTextViewValue(tVXUnits2, "2");
                        GetWindow().SetTextViewValue(tVYUnits2, "2");
                        GetWindow().SetTextViewValue(tVZUnits2, "2");

                        //----CHANNEL X----

                        tab = result.split(",1,");
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            int i;
                            out = "";
                            start = false;
                            // The value scan starts at index 1, so the first character of the part
                            // is never examined. Capturing begins at R and restarts at each R, and
                            // the first comma after it ends the loop by setting i past the end.
                            for (i = 1; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("R") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }

                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("R") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                toLinear(out, tVXResult, tVXUnits);
                            }

                            out = "";
                            start = false;
                            // The T scan starts from index 0 of the X part and runs to the end,
                            // keeping the run after the last T.
                            for (i = 0; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("T") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("T") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                aManager.GetUnitInfo(dName).intTime = Integer.valueOf(out).toString();
                            }
                        }

                        //----CHANNEL Y----
                        tab = result.split(",2,");
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            out = "";
                            start = false;
                            // The Y value is found the same way as X, starting at index 1 of its
                            // part.
                            for (int i = 1; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("R") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("R") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                toLinear(out, tVYResult, tVYUnits);
                            }
                        }

                        //----CHANNEL Z----
                        tab = result.split(",3,");
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            out = "";
                            start = false;
                            // The Z value is found the same way, from the part after ",3,".
                            for (int i = 1; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("R") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("R") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                toLinear(out, tVZResult, tVZUnits);
                            }
                        }

                    } catch (Exception ex) {
                        aManager.Exception(this, ex);
                    }
                    // next() follows the catch, so an exception in one axis stops the parsing but
                    // not the loop.
                    next();
                }
            });
        } else {
            // Same layout as the RMS branch, with H as the field letter and 1.75 as the exponent
            // label.
            aManager.GetConnection().Send(this.dName, "#2,H,T;", new IStringResult() {
                @Override
                public String toString() {
                    return "readResult(#2,H,T;).IstringResult";
                }

                @Override
                public void Warning(String message) {
                    aManager.ShowMessage("Warning:" + message);
                }

                @Override
                public void Loaded(String result) {
                    String[] tab;
                    try {

                        if (working == false) {
                            return;
                        }
                        GetWindow().SetTextViewValue(tVXUnits2, "1.75");
                        GetWindow().SetTextViewValue(tVYUnits2, "1.75");
                        GetWindow().SetTextViewValue(tVZUnits2, "1.75");

                        //----CHANNEL X----

                        tab = result.split(",1,");
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            int i;
                            out = "";
                            start = false;
                            // H value for X, scanned from index 1 and stopped at the first comma
                            // after the letter.
                            for (i = 1; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("H") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }

                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("H") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                toLinear(out, tVXResult, tVXUnits);
                            }

                            out = "";
                            start = false;
                            // T is read only from the X part, just as in the RMS branch.
                            for (i = 0; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("T") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("T") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                aManager.GetUnitInfo(dName).intTime = Integer.valueOf(out).toString();
                            }
                        }

                        //----CHANNEL Y----
                        tab = result.split(",2,");
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            out = "";
                            start = false;
                            // The Y value is found the same way, from its own ",2," part.
                            for (int i = 1; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("H") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("H") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                toLinear(out, tVYResult, tVYUnits);
                            }
                        }

                        //----CHANNEL Z----
                        tab = result.split(",3,");
                        if (tab.length == 2) {
                            String res = tab[1];
                            int length = res.length();
                            String out;
                            String tmp;
                            boolean start;
                            out = "";
                            start = false;
                            // The Z value is found the same way, from its own ",3," part.
                            for (int i = 1; i < length - 1; i++) {
                                tmp = res.substring(i, i + 1);
                                if (tmp.compareTo("H") == 0) {
                                    start = true;
                                }
                                if (tmp.compareTo(",") == 0) {
                                    if (start) {
                                        i = length;
                                    }
                                    start = false;
                                }
                                if (tmp.compareTo(";") == 0) {
                                    start = false;
                                }
                                if (start == true) {

                                    out = out + tmp;
                                }
                                if (tmp.compareTo("H") == 0) {

                                    out = "";
                                }
                            }
                            if (out.length() > 0) {
                                toLinear(out, tVZResult, tVZUnits);
                            }
                        }

                    } catch (Exception ex) {
                        aManager.Exception(this, ex);
                    }
                    next();
                }
            });
        }
    }

    /**
     * Fills the history fields from the last entries of the chart buffers rather than from a unit
     * reply. isRMS_History chooses the RMS or VDV buffers and the exponent label. readTimeHistory
     * is started first, but the values shown are the buffer contents at the moment of this call.
     * An empty X buffer shows n/a on all three axes.
     */
    private void readHistoryResult() {
        readTimeHistory();
        if (isRMS_History == true) {

            GetWindow().SetTextViewValue(tVXUnits2_H, "2");
            GetWindow().SetTextViewValue(tVYUnits2_H, "2");
            GetWindow().SetTextViewValue(tVZUnits2_H, "2");

            // Only the X buffer's size is checked, so the Y and Z buffers are expected to hold
            // entries whenever X does.
            if (LinearChartView.myFiFoX_RMS.size() > 0) {
                double outX = LinearChartView.myFiFoX_RMS.getLast().data;
                double outY = LinearChartView.myFiFoY_RMS.getLast().data;
                double outZ = LinearChartView.myFiFoZ_RMS.getLast().data;
                toLinear(outX, tVXResult_H, tVXUnits_H);
                toLinear(outY, tVYResult_H, tVYUnits_H);
                toLinear(outZ, tVZResult_H, tVZUnits_H);
            } else {
                GetWindow().SetTextViewValue(tVXResult_H, "n/a");
                GetWindow().SetTextViewValue(tVYResult_H, "n/a");
                GetWindow().SetTextViewValue(tVZResult_H, "n/a");
            }
        } else {
            GetWindow().SetTextViewValue(tVXUnits2_H, "1.75");
            GetWindow().SetTextViewValue(tVYUnits2_H, "1.75");
            GetWindow().SetTextViewValue(tVZUnits2_H, "1.75");

            // The VDV buffers are read under the same rule: the X size alone decides between
            // values and n/a.
            if (LinearChartView.myFiFoX_VDV.size() > 0) {
                double outX = LinearChartView.myFiFoX_VDV.getLast().data;
                double outY = LinearChartView.myFiFoY_VDV.getLast().data;
                double outZ = LinearChartView.myFiFoZ_VDV.getLast().data;
                toLinear(outX, tVXResult_H, tVXUnits_H);
                toLinear(outY, tVYResult_H, tVYUnits_H);
                toLinear(outZ, tVZResult_H, tVZUnits_H);
            } else {
                GetWindow().SetTextViewValue(tVXResult_H, "n/a");
                GetWindow().SetTextViewValue(tVYResult_H, "n/a");
                GetWindow().SetTextViewValue(tVZResult_H, "n/a");
            }
        }

    }

    /**
     * Requests the spectrum for the selected tab and shows one axis of it. SendForSpectrum fills
     * data. tab is copied when the request is sent, so a tab change before the reply arrives does
     * not redirect the result.
     */
    private void readResultSpectrum() {
        final DoubleArray data = new DoubleArray();
        final int tab = spectrumTab;

        String command = "#3,I;";
        // The default query is I. It becomes L when CheckFirmware accepts "1.02.5", and tab 2
        // overrides both with A.
        if (aManager.GetUnitInfo().CheckFirmware("1.02.5")) {
            command = "#3,L;";
        }
        if (spectrumTab == 2) {
            command = "#3,A;";
        }


        this.aManager.GetConnection().SendForSpectrum(this.dName, command, data, new IStringResult() {

            @Override
            public String toString() {
                return "readResult.IstringResult";
            }

            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }

            @Override
            public void Loaded(String result) {
                try {

                    if (working == false) {
                        return;
                    }

                    // Only these four reply codes lead to a display. Any other code shows nothing,
                    // but the loop still continues.
                    if (result.compareTo("99") == 0 || result.compareTo("39") == 0 || result.compareTo("42") == 0 || result.compareTo("108") == 0) {
                        // data holds the three channels one after another
                        int s = data.Size / 3;
                        DoubleArray out = new DoubleArray();
                        out.Size = s;
                        for (int i = 0; i < s; i++) {
                            out.Array[i] = data.Array[_channel.getVal() * s + i] / 100.0;
                        }
                        // The copied tab, not the current spectrumTab, tells the window which tab
                        // this data belongs to.
                        aManager.windowSpectrum.SetSpectrum(out, true, aManager.GetUnitInfo().referenceLevel, tab);

                    }
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                next();
            }
        });
    }

    /**
     * Shows the last RMS value of the selected axis in the main result view. Nothing changes while
     * the X buffer is empty, and only the X size is checked before all three entries are read.
     */
    private void showLastValue() {
        if (LinearChartView.myFiFoX_RMS.size() > 0) {
            double outX = LinearChartView.myFiFoX_RMS.getLast().data;
            double outY = LinearChartView.myFiFoY_RMS.getLast().data;
            double outZ = LinearChartView.myFiFoZ_RMS.getLast().data;
            if (_channel == channel.X) {
                toLinear(outX, R.id.textResult, R.id.textVAUnits);
            } else if (_channel == channel.Y) {
                toLinear(outY, R.id.textResult, R.id.textVAUnits);
            } else if (_channel == channel.Z) {
                toLinear(outZ, R.id.textResult, R.id.textVAUnits);
            }

        }
    }

    public void SetChannel(channel ch) {
        _channel = ch;
    }

    /**
     * Affects only requests sent after this call, because readResultSpectrum copies the tab when
     * it sends.
     */
    public void OnTabSelection(int tabID) {
        spectrumTab = tabID;

    }

    /**
     * Drives the polling loop. After a 100 ms pause it checks the connection. The first three
     * failed checks retry after 3 s by calling next() again; the fourth opens the connection
     * window and ends this chain. When connected, it stops the waiting indicator, clears the
     * failure count, and lets the current page index choose the step. An index outside 0 to 5
     * starts no step.
     */
    @Override
    protected void next() {

        try {
            // The pause spaces consecutive requests. Because it comes before the working check, a
            // stopped thread still waits 100 ms before returning.
            sleep(100);
            if (working == false) {
                return;
            }

            ChlBLEConnection connection = aManager.GetConnection();
            UnitInfo tmp = aManager.GetUnitInfo(this.dName);

            if (!connection.IsConnected(tmp.ConnectionName())) {
                // escape counts consecutive failures: 1 to 3 retry, and 4 hands over to the
                // connection window without calling next().
                escape++;
                if (escape > 3) {
                    aManager.OpenConnectionWindow(tmp.ConnectionName());
                } else {
                    sleep(3000);
                    next();
                }

            } else {
                aManager.StopWaiting();
                escape = 0;
                int c = aManager.GetStartActivity().GetCurrentPage();
                if (c == 0) {//Exposure
                    nextExposure();
                } else if (c == 1) {//Channel results
                    nextChannelResults();
                } else if (c == 2) {//TimeHistory
                    nextTimeHistory();
                } else if (c == 3) {//Location
                    nextLocation();
                } else if (c == 4) {//Spectrum
                    nextSpectrum();
                } else if (c == 5) {//Setup
                    nextSetup();
                }
            }


        } catch (Exception ex) {
            aManager.Exception(this, ex);
            // Any exception is reported and the step is retried straight away through a recursive
            // call.
            next();
        }
    }

    /**
     * Setup page step. Queued extra commands take precedence. Otherwise the first matching case
     * wins: read the unit time while it is 0; refresh the setup list every fifth pass; add a GPS
     * marker or load history when due; read the integration time until unitInfoIterator reaches
     * unitInfoIteratorLimit; and finally do one full unit info read that resets the counter.
     */
    protected void nextSetup() {
        try {
            if (working == false) {
                return;
            }

            // A regular read is chosen only when ExtraCommand() returns false, so commands queued
            // by the setters run first.
            if (ExtraCommand() == false) {

                if (aManager.GetUnitInfo().GetUnitTime() == 0) {
                    readUnitTime();
                } else if (timeToLoadSettupList() == true) {
                    loadSettupListLength();
                } else if (IsTimeToAddGPSMarker() == true) {
                    addGPSMarker();
                } else if (IsTimeToLoadHistory() == true) {
                    readTimeHistory();
                } else if (unitInfoIterator < unitInfoIteratorLimit) {

                    readIntTime();
                    unitInfoIterator++;

                } else {

                    readUnitInfo();
                    unitInfoIterator = 0;
                }
            }
        } catch (Exception ex) {
            // On an exception the integration time text is set to "0" and the error is reported.
            // No step is started from this catch.
            aManager.GetUnitInfo(dName).intTime = "0";
            aManager.Exception(this, ex);
        }

    }

    /**
     * Alternates between a spectrum read and one housekeeping read, using the mainReadNext flag.
     */
    protected void nextSpectrum() {
        try {

            if (working == false) {
                return;
            }
            // Queued commands and a missing unit time both take priority over the spectrum and
            // housekeeping alternation.
            if (this.ExtraCommand() == false) {

                if (aManager.GetUnitInfo().GetUnitTime() == 0) {
                    readUnitTime();
                } else if (mainReadNext == true) {

                    int mf = aManager.GetUnitInfo().measureFunction;
                    // Measure functions other than 2 and 3 only trigger a message; the spectrum is
                    // still requested.
                    if (mf != 2 && mf != 3) {
                        aManager.ShowMessage(Labels.MeasureFunctionIsNotSpecrum);
                    }

                    readResultSpectrum();
                    mainReadNext = false;

                } else if (IsTimeToAddGPSMarker() == true) {
                    addGPSMarker();
                } else if (IsTimeToLoadHistory() == true) {
                    readTimeHistory();
                } else {
                    // The housekeeping pass reads the integration time, or the full unit info once
                    // the counter reaches its limit. It then sets mainReadNext so the following
                    // pass reads the spectrum again. GPS and history passes leave the flag false.
                    if (unitInfoIterator < unitInfoIteratorLimit) {

                        readIntTime();
                        unitInfoIterator++;

                    } else {

                        readUnitInfo();
                        unitInfoIterator = 0;
                    }

                    mainReadNext = true;
                }
            }
        } catch (Exception ex) {
            // Same recovery as the other page steps: the integration time shows "0" and no step is
            // started.
            aManager.GetUnitInfo(dName).intTime = "0";
            aManager.Exception(this, ex);
        }

    }

    /**
     * Location page step. While the counter is below its limit, each pass first advances
     * unitInfoIterator and then adds a GPS marker and refreshes the location window, loads
     * history, or reads the integration time. Once the counter reaches its limit, a unit info read
     * resets it. GPS and history checks therefore happen only inside that window.
     */
    protected void nextLocation() {

        try {
            if (working == false) {
                return;
            }
            if (this.ExtraCommand() == false) {

                if (aManager.GetUnitInfo().GetUnitTime() == 0) {
                    readUnitTime();
                } else if (unitInfoIterator < unitInfoIteratorLimit) {
                    unitInfoIterator++;

                    if (IsTimeToAddGPSMarker() == true) {
                        addGPSMarker();
                        aManager.windowLocation.refreshLocation();
                    } else if (IsTimeToLoadHistory() == true) {
                        readTimeHistory();
                    } else {
                        readIntTime();
                    }


                } else {

                    readUnitInfo();
                    unitInfoIterator = 0;
                }
            }
        } catch (Exception ex) {
            aManager.GetUnitInfo(dName).intTime = "0";
            aManager.Exception(this, ex);
        }
    }

    /**
     * Time history page step, alternating through mainReadNext. The main pass loads history,
     * resets the load timer, warns when the logger is off, reloads the chart and shows the
     * selected axis's last value. The other pass adds a due GPS marker, or else reads the
     * integration time or the full unit info.
     */
    protected void nextTimeHistory() {
        try {
            if (working == false) {
                return;
            }

            if (this.ExtraCommand() == false) {

                if (aManager.GetUnitInfo().GetUnitTime() == 0) {
                    readUnitTime();
                } else if (mainReadNext == true) {
                    readTimeHistory();
                    // The timer is reset right after the explicit load, so IsTimeToLoadHistory
                    // does not trigger a second load on the other pages straight away.
                    ResetTimeToLoadHistory();

                    if (aManager.GetUnitInfo().LoggerIsOn == false) {
                        aManager.ShowMessage(Labels.LoggerIsNotCorrectlySet);
                    }
                    aManager.windowTimeHistory.ReLoadChart();
                    showLastValue();
                    mainReadNext = false;

                } else if (IsTimeToAddGPSMarker() == true) {
                    addGPSMarker();
                } else {

                    mainReadNext = true;

                    if (unitInfoIterator < unitInfoIteratorLimit) {

                        readIntTime();
                        unitInfoIterator++;

                    } else {

                        readUnitInfo();
                        unitInfoIterator = 0;
                    }

                }
            }
        } catch (Exception ex) {
            aManager.GetUnitInfo(dName).intTime = "0";
            aManager.Exception(this, ex);
        }
    }

    /**
     * Channel results page step. GPS markers and history loads take precedence. Live readings or
     * buffered history values, depending on channelResultsTab, fill the counter window, and one
     * unit info read resets it.
     */
    protected void nextChannelResults() {
        try {
            if (working == false) {
                return;
            }

            if (this.ExtraCommand() == false) {

                if (aManager.GetUnitInfo().GetUnitTime() == 0) {
                    readUnitTime();
                } else if (IsTimeToAddGPSMarker() == true) {
                    addGPSMarker();
                } else if (IsTimeToLoadHistory() == true) {
                    readTimeHistory();
                } else if (unitInfoIterator < unitInfoIteratorLimit) {

                    // Tab 2 queries the unit. Any other tab reuses the chart buffers and also
                    // starts a history load.
                    if (channelResultsTab == 2) {
                        readResult();
                    } else {
                        readHistoryResult();
                    }

                    unitInfoIterator++;

                } else {

                    readUnitInfo();
                    unitInfoIterator = 0;

                }
            }
        } catch (Exception ex) {
            aManager.GetUnitInfo(dName).intTime = "0";
            aManager.Exception(this, ex);
        }
    }

    /**
     * Exposure page step. The toolbar is set once, even before the working check. readLimit makes
     * every twelfth counted pass read the standard and then the limits. The other passes, inside
     * the counter window, add a GPS marker, load history or read results, and a unit info read
     * closes each window.
     */
    protected void nextExposure() {

        try {
            if (toolBarSet == false) {

                aManager.windowExposure.SetToolBar();
                toolBarSet = true;
            }

            if (working == false) {
                return;
            }

            if (this.ExtraCommand() == false) {

                if (aManager.GetUnitInfo().GetUnitTime() == 0) {
                    readUnitTime();
                } else if (readLimit > 10) {
                    readStandard();
                    readLimit = 0;
                } else {
                    // The counter advances on every pass that does not read the standard,
                    // including GPS, history and unit info passes.
                    readLimit++;
                    if (unitInfoIterator < unitInfoIteratorLimit) {
                        if (IsTimeToAddGPSMarker() == true) {
                            addGPSMarker();
                        } else if (IsTimeToLoadHistory() == true) {
                            readTimeHistory();
                        } else {
                            // readAren always selects readResultArent. Otherwise, with the crest
                            // factor shown, a maximum above 9 selects readResultVDV and 9 or below
                            // selects readResultRMS; with the crest factor hidden, readResultRMS
                            // is used.
                            if (aManager.GetLimitAndAction().showingCrestFactor == true) {

                                if (aManager.GetLimitAndAction().readAren == true) {
                                    readResultArent();
                                } else {

                                    if (maxCrestFactorValue > 9) {
                                        readResultVDV();
                                    } else {
                                        readResultRMS();
                                    }
                                }

                            } else {
                                if (aManager.GetLimitAndAction().readAren == true) {
                                    readResultArent();
                                } else {
                                    readResultRMS();
                                }
                            }

                        }

                        // Only result, GPS and history passes advance unitInfoIterator; the unit
                        // info read below resets it to 0.
                        unitInfoIterator++;
                    } else {
                        readUnitInfo();
                        unitInfoIterator = 0;
                    }
                }
            }
        } catch (Exception ex) {
            // The integration time text is set to "0" and the error reported; nothing here resumes
            // the loop.
            aManager.GetUnitInfo(dName).intTime = "0";
            aManager.Exception(this, ex);
        }
    }
}
