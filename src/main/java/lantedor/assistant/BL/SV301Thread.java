/*
 * Runs a polling loop for one measuring unit through the manager's connection. Each cycle is
 * either a level read or a spectrum read, alternating, with a periodic refresh of the unit info.
 * Each device request's reply callback calls next() again, so the chain of callbacks drives the
 * loop. Replies are shown in the window, cached for uploads and checked against the alarm and
 * warning levels. While the unit reports started, the location is read and a point is uploaded on
 * a background thread from time to time. Failed points are queued and resent after a later upload
 * succeeds.
 */
package lantedor.assistant.BL;

import android.content.Context;
import android.location.LocationManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import lantedor.assistant.AssManager;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.MyList;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.Common.UrbanPoint;
import lantedor.assistant.MainActivity;
import lantedor.assistant.R;
import lantedor.assistant.UI.Window104A;
import lantedor.assistant.UI.Window301;

public class SV301Thread extends MyThread {
    private Window301 window301;

    /**
     * Starts unitInfoIterator at 10 with a limit of 12, so the first unit-info refresh comes after
     * two data reads. If the location manager reports the GPS provider disabled, locationEnable is
     * called, and any failure there is reported without stopping construction.
     */
    public SV301Thread(String devName, AssManager aManager, Window301 window301) {
        super(devName,aManager);
        this.window301=window301;
        is104A=true;
        unitInfoIterator=10;
        unitInfoIteratorLimit=12;
        adresMap.put("22222","http://live-results.example:8080/setLiveResults.php?station=22222:<STATION_KEY_22222>");
        adresMap.put("56795","http://live-results.example:8080/setLiveResults.php?station=56795:<STATION_KEY_56795>");
        adresMap.put("999991","http://live-results.example:8080/setLiveResults.php?station=999991:<STATION_KEY_999991>");
        adresMap.put("999992","http://live-results.example:8080/setLiveResults.php?station=999992:<STATION_KEY_999992>");
        MainActivity activity = aManager.GetStartActivity();
        aManager.GetStartActivity();
        LocationManager mlocManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (mlocManager != null) {
            try {
                if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    locationEnable();
            } catch (Exception ex) {
                aManager.Exception(this,ex);
            }
        }
    }

    private int connectionIterator=0;
    @Override
    public String toString(){
        return "SV301ThreadThread";
    }

    /**
     * Last non-empty level reply, sent raw in uploads.
     */
    private String result2="";
    /**
     * Encoded spectrum for uploads; stays empty until a 31-bin spectrum arrives.
     */
    private String result3="";
    /**
     * Last real-time reply; an empty reply clears it.
     */
    private String resultRT="";
    /**
     * Maps a unit number, as text, to its upload address.
     */
    private HashMap<String,String> adresMap= new HashMap<String,String>();
    /**
     * Counts consecutive checks in next() that found the connection down; reset to zero once
     * connected.
     */
    int escape=0;

    /**
     * Points whose upload failed, oldest first.
     */
    private MyList<UrbanPoint> myUrbanPointsList = new MyList<UrbanPoint>(UrbanPoint.class);
    /**
     * Lock held around every request to the server, so uploads and resends never overlap.
     */
    private Boolean SvanNetLocker = new Boolean(true);
    /**
     * Time of the last upload; kept current while the unit is not started.
     */
    private long locationLocker = Time.GetTime();

    /**
     * Compares the cached SPL1 against each threshold on its own, so a level above both thresholds
     * raises both messages. Exceptions are only printed.
     */
    private void checkAlarmStatus(){
        try {
            if ( (aManager.GetUnitInfo().SPL1 > aManager.AlarmLevel))  LimitMessage(Window104A.ProfileNumber.P1);
            if ( (aManager.GetUnitInfo().SPL1 > aManager.WarningLevel))  WarningMessage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one point from the cached replies, the current location and the window's marker
     * status. It sends the point as request headers of a GET to this unit's station address.
     * Nothing happens unless started() is 1, and the network work runs on a new thread so the
     * polling chain never waits. A non-200 response or any exception queues the point.
     */
    private void addToSvanNet(){
        if(aManager.GetUnitInfo().started()==1) {
            new Thread() {
                @Override
                public void run() {
                    if(working) {
                        UrbanPoint urbanPoint = new UrbanPoint();
                        try {
                            int responseCode=0;
                            synchronized (SvanNetLocker) {
                                LatLng point = GetCurrentGeoPoint();
                                // Without a location the attempt ends here and, unlike a failed
                                // request, the point is not queued.
                                if(point==null) return;
                                String path=adresMap.get(String.valueOf(aManager.GetUnitInfo().number));
                                // Unit numbers missing from the map use the default station
                                // address.
                                if(path==null) path= "http://live-results.example:8080/setLiveResults.php?station=56795:<STATION_KEY_56795>";
                                URL obj = new URL(path);
                                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                                //add request header
                                con.setRequestMethod("GET");
                                urbanPoint.Res_main = result2;
                                con.setRequestProperty("Res_main", urbanPoint.Res_main);
                                urbanPoint.Datetime = formatRealTime(resultRT);
                                con.setRequestProperty("Datetime", urbanPoint.Datetime);
                                urbanPoint.Status = window301.GetMarkerStatus(aManager.GetUnitInfo().limitCliced,warningClicked);
                                con.setRequestProperty("Status", urbanPoint.Status);
                                // Each coordinate gets five decimals, and the replacement turns a
                                // locale's decimal comma into a dot, e.g. 52.123456 becomes
                                // "52.12346". The result is "lat,lon" with a single separating
                                // comma.
                                String p = String.format("%.5f", point.latitude).replace(",", ".");
                                p += "," + String.format("%.5f", point.longitude).replace(",", ".");
                                urbanPoint.Geolocalization = p;
                                con.setRequestProperty("Geolocalization", urbanPoint.Geolocalization);
                                urbanPoint.Res_octave=result3;
                                con.setRequestProperty("Res_octave", urbanPoint.Res_octave);
                                urbanPoint.Conf_main_1=createConfProperty();
                                con.setRequestProperty("Conf_main_1", urbanPoint.Conf_main_1);
                                // getResponseCode is what sends the request. disconnect runs even
                                // if that call throws, and the exception then queues the point in
                                // the catch below.
                                try {
                                    responseCode = con.getResponseCode();
                                } finally {
                                    con.disconnect();
                                }
                            }
                            // A success starts draining the queue; tryPreviousPoint's thread takes
                            // the lock only after this one has released it.
                            if(responseCode==200) {
                                Log.i("CHL:", "Add To SvanNet: " + urbanPoint.Datetime);
                                tryPreviousPoint();
                            } else myUrbanPointsList.add(urbanPoint);
                        }
                        catch (Exception ex) {
                            aManager.ShowMessage("Connection SvanNet Error: " +ex.getMessage());
                            aManager.AddToLog("Connection SvanNet Error: " + ex.getMessage());
                            Log.i("CHL","Connection SvanNet Error: " + ex.getMessage());
                            myUrbanPointsList.add(urbanPoint);
                        }
                    }
                }
            }.start();
        }
    }


    /**
     * Resends the oldest queued point with its stored headers on a new thread, under the same lock
     * as new uploads. On 200 it calls itself again, so the queue drains one point per thread until
     * it is empty or a resend fails.
     */
    private void tryPreviousPoint(){
        new Thread() {
            @Override
            public void run() {
                UrbanPoint urbanPoint = null;
                try {
                    if(working) {
                        if (myUrbanPointsList.size() > 0) {
                            urbanPoint = myUrbanPointsList.removeFirst();

                            int responseCode = 0;
                            synchronized (SvanNetLocker) {
                                String path=adresMap.get(String.valueOf(aManager.GetUnitInfo().number));
                                if(path==null) path= "http://live-results.example:8080/setLiveResults.php?station=56795:<STATION_KEY_56795>";
                                URL obj = new URL(path);
                                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                                //add request header
                                con.setRequestMethod("GET");
                                con.setRequestProperty("Res_main", urbanPoint.Res_main);
                                con.setRequestProperty("Datetime", urbanPoint.Datetime);
                                con.setRequestProperty("Status", urbanPoint.Status);
                                con.setRequestProperty("Geolocalization", urbanPoint.Geolocalization);
                                con.setRequestProperty("Res_octave", urbanPoint.Res_octave);
                                con.setRequestProperty("Conf_main_1", urbanPoint.Conf_main_1);
                                try {
                                    responseCode = con.getResponseCode();
                                } finally {
                                    con.disconnect();
                                }
                            }

                            if (responseCode == 200) {
                                Log.i("CHL:", "Add Previous To SvanNet: [" + myUrbanPointsList.size() + "] " + urbanPoint.Datetime);
                                tryPreviousPoint();
                            } else myUrbanPointsList.add(urbanPoint);
                        } else myUrbanPointsList.clear();
                    }
                }
                catch (Exception ex) {
                    aManager.AddToLog("Connection SvanNet Error: " + ex.getMessage());
                    Log.i("CHL:","Connection SvanNet Error: " + ex.getMessage());
                    myUrbanPointsList.add(urbanPoint);
                }
            }
        }.start();
    }

    /**
     * Builds the configuration string from the current unit info in a fixed order:
     * "#1,U<type>,N<number>,W<firmware>,M<function>,C<detector code>:1,F<filter code>:1,J<filter
     * code>:1,f<octave filter>;".
     */
    private String createConfProperty(){
        String out="#1";
        UnitInfo u=aManager.GetUnitInfo();
        out+=",U"+u.type;
        out+=",N"+u.number;
        out+=",W"+u.firmware;
        out+=",M"+u.measureFunction;
        out+=",C"+codeDetector(u.D1)+":1";
        out+=",F"+codeFilter(u.F1)+":1";
        out+=",J"+codeFilter(u.J1)+":1";
        out+=",f"+u.OctaveFilter;
        out+=";";
        return out;
    }

    /**
     * Reorders the eight comma-separated fields of the real-time reply, dropping the last
     * character of field 7. For example, fields a,b,h,m,s,x,y,z; give "z-y-x h:m:s". Any other
     * field count, including an empty reply, yields an empty string.
     */
    private String formatRealTime(String result) {
        String [] tab=result.split(",");
        String out="";
        if(tab.length==8){
            out+=tab[7].substring(0,tab[7].length()-1);
            out+="-";
            out+=tab[6];
            out+="-";
            out+=tab[5];
            out+=" ";
            out+=tab[2];
            out+=":";
            out+=tab[3];
            out+=":";
            out+=tab[4];
        }

        return out;
    }



    /**
     * Requests the real-time value and caches the raw reply. next() is always called afterwards,
     * which makes this the last step of a level-read cycle.
     */
    private void readRT()
    {
        aManager.GetConnection().Send(dName, "#7,RT;", new IStringResult() {
            public String toString(){
                return "readResult(#7,RT;)";
            }


            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }
            @Override
            public void Loaded(String result) {
                try {
                    if(result.length()>0) {
                        resultRT=result;
                    }

                    else resultRT="";
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                next();
            }
        }, 5000);
    }

    /**
     * Records the started state, then requests the R, P and S results. A non-empty reply is cached
     * raw for uploads, and the three values are shown with labels built from the unit's filter and
     * detector settings. If any of the three values is absent from the reply, its display is left
     * unchanged. readRT always follows, even after a parsing error.
     */
    private void readLeq()
    {
        StartOptions = aManager.GetUnitInfo().started();
        aManager.GetConnection().Send(dName,  "#2,1,R,P,S,T;", new IStringResult() {
            public String toString(){
                return "readResult(#2,1,R,P,S;)";
            }


            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }
            @Override
            public void Loaded(String result) {
                try {
                    int length = result.length();
                    if(length>0) {
                        result2 = result;
                    }
                    // Each scan copies the characters after a marker letter up to the next ',' or
                    // ';'. The marker itself is appended and then wiped by the reset below, and a
                    // later occurrence of the marker restarts the copy. The loop also stops one
                    // character short of the end. For example, "#2,R45.3,P60.1,S50.2;" gives
                    // "45.3" here, "60.1" for P and "50.2" for S.
                    String out="";
                    String tmp;
                    boolean start=false;
                    for(int i=0;i<length-1;i++){
                        tmp=result.substring(i,i+1);
                        if (tmp.compareTo("R") == 0) start=true;
                        if (tmp.compareTo(",") == 0) start=false;
                        if (tmp.compareTo(";") == 0) start=false;
                        if(start) out+=tmp;
                        if (tmp.compareTo("R") == 0) out="";
                    }

                    if(out.length()>0){
                        GetWindow().SetTextViewValue(R.id.textVResult1Label, "L"+aManager.GetUnitInfo().F1+"eq");
                        GetWindow().SetTextViewValue(R.id.textVResult1, roundDouble(out));
                    }

                    out="";
                    start=false;
                    for(int i=0;i<length-1;i++){
                        tmp=result.substring(i,i+1);
                        if (tmp.compareTo("P") == 0) start=true;
                        if (tmp.compareTo(",") == 0) start=false;
                        if (tmp.compareTo(";") == 0) start=false;
                        if(start) out+=tmp;
                        if (tmp.compareTo("P") == 0) out="";
                    }

                    if(out.length()>0){
                        GetWindow().SetTextViewValue(R.id.textVResult2Label, "L" +aManager.GetUnitInfo().J1+"peak");
                        GetWindow().SetTextViewValue(R.id.textVResult2, roundDouble(out));
                    }

                    out="";
                    start=false;
                    for(int i=0;i<length-1;i++){
                        tmp=result.substring(i,i+1);
                        if (tmp.compareTo("S") == 0) start=true;
                        if (tmp.compareTo(",") == 0) start=false;
                        if (tmp.compareTo(";") == 0) start=false;
                        if(start) out+=tmp;
                        if (tmp.compareTo("S") == 0) out="";
                    }
                    if(out.length()>0){
                        GetWindow().SetTextViewValue(R.id.textVResult3Label, "L"+aManager.GetUnitInfo().F1+aManager.GetUnitInfo().D1);
                        GetWindow().SetTextViewValue(R.id.textVResult3, roundDouble(out));
                    }
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                readRT();
            }
        }, 5000);
    }


    /**
     * Selects the data read in next(): false issues a level read, true a spectrum read.
     */
    private boolean spectrumReadNext=false;
    /**
     * The connection fills data, and the callback accepts only the exact reply "31" as the bin
     * count. The bins are scaled down by 100, shown on tab 1 and encoded into result3. When
     * working is false the callback returns without calling next(), which ends the chain.
     */
    private void readResultSpectrum() {
        StartOptions = aManager.GetUnitInfo().started();
        DoubleArray data = new DoubleArray();
        String command = "#3;";
        aManager.GetConnection().SendForSpectrum(dName, command, data, new IStringResult() {
            public String toString(){
                return "readResult.IstringResult";
            }


            @Override
            public void Warning(String message) {
                aManager.ShowMessage("Warning:" + message);
            }
            @Override
            public void Loaded(String result) {


                try {
                    if(!working) return;
                    if(result.compareTo("31")==0) {
                        int s = new Integer(result);
                        DoubleArray out = new DoubleArray();
                        int tab = 1;
                        out.Size = s;
                        for (int i = 0; i < s; i++) {
                            out.Array[i] = (data.Array[i] / 100.0);
                        }

                        window301.SetSpectrum(out, false, aManager.GetUnitInfo().referenceLevel, tab);
                        convertResult(out);
                    }


                    // Pauses 100 ms on the callback's thread before the next request.
                    Thread.sleep(100);
                } catch (Exception ex) {
                    aManager.Exception(this, ex);
                }
                next();
            }
        });
    }

    /**
     * Packs the spectrum as a three-byte header whose middle byte is the payload length. Then
     * comes each value times 100 as a two-byte little-endian integer, truncated by the int cast.
     * The block is Base64-encoded without line breaks after "#3;". For example, 31 bins give 65
     * bytes with header 0,62,0, and 45.67 becomes 4567, stored as 215 then 17.
     */
    private void convertResult(DoubleArray out){
        byte[] b =new byte[out.Size*2+3];
        b[0]=0; b[1]=(byte) (out.Size*2); b[2]=0;
        for(int i=0;i<out.Size;i++){
            double d=out.Array[i]*100.0;
            b[i*2+3]=(byte)(((int)(d) % 256) & 0xff);
            b[i*2+3+1]=(byte) (((int)(d) / 256) & 0xff);
        }
        byte[] bytesEncoded =Base64.encode(b ,Base64.NO_WRAP);
        result3="#3;"+new String(bytesEncoded);
    }

    /**
     * Runs one step of the chain: it returns early when ExtraCommand reports true. Otherwise it
     * either handles a lost connection or issues exactly one device request, plus an upload when
     * one is due.
     */
    @Override
    protected void next() {
        try {
            if (working) {
                aManager.GetUnitInfo(dName).ConnectionsRepetition = 0;
                if (ExtraCommand()) return;
                ChlBLEConnection connection =aManager.GetConnection();
                UnitInfo tmp = aManager.GetUnitInfo(dName);
                // While disconnected it waits via sleep(3000) and retries by recursion. The fourth
                // consecutive failed check opens the connection window instead and ends the chain.
                if (!connection.IsConnected(tmp.ConnectionName())) {
                    escape++;
                    if (escape > 3) aManager.OpenConnectionWindow(tmp.ConnectionName());
                    else {
                        sleep(3000);
                        next();
                    }
                } else {
                    aManager.StopWaiting();
                    escape = 0;
                    // With the counter starting at 10 and the limit at 12, the first two calls
                    // read data and the third refreshes unit info. After the reset to 0, each
                    // refresh comes after twelve data reads.
                    if (unitInfoIterator < unitInfoIteratorLimit) {
                        // While the unit is not started the timestamp keeps moving. Location reads
                        // and uploads therefore begin only after the unit has been started for
                        // more than 500 Time.GetTime() units, then recur at most once per such
                        // interval.
                        if (aManager.GetUnitInfo(dName).started() != 1) locationLocker = Time.GetTime();
                        if (Time.GetTime() - locationLocker > 500) {
                            readGPS();
                            addToSvanNet();
                            locationLocker = Time.GetTime();
                        }
                        if(spectrumReadNext) {
                            readResultSpectrum();
                        }
                        else {
                            readLeq();
                        }
                        spectrumReadNext=!spectrumReadNext;
                        unitInfoIterator++;
                    } else {
                        readUnitInfo();
                        unitInfoIterator=0;
                    }
                    // This runs right after a request is issued, so it checks the SPL1 value held
                    // before that request's reply arrives.
                    checkAlarmStatus();
                }
            }
        } catch (Exception ex) {
            // A failed step resets the unit's intTime to "0" before the manager is told.
            aManager.GetUnitInfo(dName).intTime="0";
            aManager.Exception(this, ex);
        }
    }

    private int imgAlarm=R.id.alarmIcon;

}
