/*
 * Maintains a Bluetooth Low Energy link to a measuring unit, from discovery through command
 * replies. Scanning fills a device list with named advertisers and updates the manager's per-unit
 * info, including extra results carried in advertisements. Connecting bonds the device, opens a
 * GATT client and, once services are found, enables indications on the result and command
 * characteristics one at a time, writes the PIN and then reports the connection. Commands go out
 * on the command characteristic; notified bytes pass through a shared staging buffer into
 * per-characteristic byte lists, where reader threads poll them until a terminator or a timeout.
 * StartBLEScanning must run first, because it sets the listener that scanning and Close use.
 */
package lantedor.assistant.BluetoothLE;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lantedor.assistant.AssManager;
import lantedor.assistant.BluetoothLE.DataModel.ScanRecordParser;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.IConnectionListener;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.MyByteList;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.UnitInfo;

@SuppressLint("NewApi")
public class ChlBLEConnection {
    /**
     * Taken from the system BluetoothManager in the constructor; StartBLEScanning polls until it
     * is non-null and enabled before any scan starts.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private int REQUEST_ENABLE_BT = 1;

    /**
     * Length of one scan cycle in milliseconds; when it elapses the scan is stopped and
     * scanStopped processes what was seen.
     */
    private static final long SCAN_PERIOD = 10000; //10 seconds
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothGatt mGatt;
    /**
     * Devices seen while scanning whose names pass isSVAN_DEVICE, each added once; read by connect
     * and scanStopped, and emptied by Close and ClearDeviceList.
     */
    private ArrayList<BluetoothDevice> devList;
    /**
     * Set true on STATE_CONNECTED and false on disconnect, in Reconnect and in Close; scanStopped
     * uses it to choose between an immediate rescan and a delayed list refresh.
     */
    private boolean connected = false;
    /**
     * Number of consecutive reads that hit their timeout; read resets it on any reply ended by ';'
     * and connectToDevice resets it, and a value above 3 makes IsConnected report false.
     */
    private int timeOutCounter = 0;

    /**
     * Set by Close and cleared by connectToDevice; while it is set, Reconnect schedules no retry,
     * so the disconnect that Close causes does not start a new connection.
     */
    private boolean isClosing = false;
    private AssManager aManager;
    private int connectionIterator = 0;
    /**
     * intTime of the last advertisement that produced a notification; the scan callback calls
     * ItemFound only when a unit's intTime differs from this value.
     */
    private String lastIntTime = "";
    /**
     * Device of the current or most recent connection attempt; it is set by connectToDevice and
     * cleared by Close, and while it is null IsConnected returns false.
     */
    private BluetoothDevice mDevice;

    /**
     * Characteristic handles cached by the service-discovery thread; they stay null until found
     * and Close sets them back to null.
     */
    private BluetoothGattCharacteristic mCharacteristicForCommand;
    private BluetoothGattCharacteristic mCharacteristicForOnOff;
    private BluetoothGattCharacteristic mCharacteristicForResultP1;
    private BluetoothGattCharacteristic mCharacteristicForResultP2;
    private BluetoothGattCharacteristic mCharacteristicForResultP3;
    private BluetoothGattCharacteristic mCharacteristicForPassword;


    private IConnectionListener cListener;

    /**
     * Incoming UUIDs are upper-cased and then compared exactly against these strings in addData,
     * so these constants must stay in upper case or no notification will be routed.
     */
    public final String charactForCommand = "E7ADD780-B042-4876-AAE1-112855353CC1";
    public final String charactOnOffUuid = "014E3C91-3326-488D-A20A-A2963D5984CC";
    public final String charactForResultP1 = "1E7D1D51-482F-4710-84B8-4C9DB3199F83";
    public final String charactForResultP2 = "C578A0A6-557F-4B62-A291-30D764375380";
    public final String charactForResultP3 = "51452954-B021-4C8C-867E-96129CCDDD37";
    public final String charactForPassword = "15DA06A2-C25F-4F20-AD8F-5C2E992FBA76";
    /**
     * Service under which every characteristic above is looked up after discovery.
     */
    public final String btService = "0BD51666-E7CB-469B-8E4D-2742F1BA77CC";

    /**
     * Bytes indicated on the command characteristic; the reply readers consume them from the
     * front, and write clears the list before each command.
     */
    private MyByteList myInputList = new MyByteList();
    /**
     * One list per result characteristic; addData takes a 20-byte record from a list once it holds
     * more than 20 bytes.
     */
    private MyByteList myInputListResultP1 = new MyByteList();
    private MyByteList myInputListResultP2 = new MyByteList();
    private MyByteList myInputListResultP3 = new MyByteList();

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds this
     * object; it posts the stop of each scan cycle.
     */
    private Handler mHandler;
    /**
     * False when there is no device or after four or more timeouts in a row, otherwise the
     * connected flag.
     */
    public boolean IsConnected(){
        if ((mDevice == null) || (timeOutCounter > 3))return false;
        return connected;
    }
    public boolean IsLBLE(){
        return true;
    }
    public void ClearDeviceList(){
        devList.clear();
    }
    /**
     * Names are compared with every '*' removed, so "AB*" and "AB" count as the same unit; a
     * different name returns false even when a link is up.
     */
    public boolean IsConnected(String name){
        if ((mDevice == null) || (timeOutCounter > 3))return false;
        if (mDevice.getName().replace("*", "").compareTo(name.replace("*", "")) !=0 )return false;
        return connected;
    }

    /**
     * The BluetoothManager comes from the manager's start activity; the adapter it returns can be
     * null, which StartBLEScanning waits out.
     */
    public ChlBLEConnection(AssManager _aManager){
        aManager = _aManager;
        devList = new ArrayList<BluetoothDevice>();
        mHandler = new Handler();

        BluetoothManager bluetoothManager =
                (BluetoothManager) aManager.GetStartActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Retries in the background every 2 seconds until a matching device from the last scan is
     * found. The counter rises after each failed attempt and the check is iteration > 5, so after
     * the sixth miss (about 12 seconds) the connection window is reopened. The loop also ends when
     * the app is closing, and exceptions end the thread silently.
     */
    public void Connect(final String dev){
        new Thread() {
            public void run() {
                try {
                    super.run();
                    int iteration = 0;
                    while (true) {
                        if (connect(dev)) return;
                        sleep(2000);
                        iteration++;
                        if (aManager.IsClosing()) return;
                        if (iteration > 5) {
                            aManager.OpenConnectionWindow("");
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Iterates over a snapshot so the scan callback can keep adding to devList meanwhile. The
     * first device whose name matches with '*' removed is connected and then removed from the
     * list, so a later attempt needs a new scan result for it; nameless devices are skipped.
     */
    private boolean connect(String dev){
        for (BluetoothDevice d : new ArrayList<BluetoothDevice>(devList)){
            if (d.getName() == null) continue;
            if (d.getName().replace("*", "").compareTo(dev.replace("*", "")) == 0){
                connectToDevice(d);
                devList.remove(d);
               return true;
            }
        }
        return false;
    }


    /**
     * Runs on its own thread because it blocks until Bluetooth is on, checking once a second and
     * giving up silently if the app starts closing. The listener stored here is needed later by
     * Close, scanStopped and the scan callback. Scans use low latency with an empty filter list,
     * so every advertiser is reported and filtering by name happens in the callback.
     */
    public void StartBLEScanning(final IConnectionListener _listener){
        new Thread() {
            public void run() {
                super.run();
                try {
                    cListener = _listener;
                    cListener.SetScanningStatus(true);

                    while ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
                        Thread.sleep(1000);
                        if (aManager.IsClosing()) return;
                    }
                    if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                            settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                    .build();
                            filters = new ArrayList<ScanFilter>();
                        }
                        scanLeDevice(true);
                    }
                } catch (Exception e) {
                    aManager.Exception(this, e);
                }
            }
        }.start();

    }
    /**
     * Same as Close.
     */
    public void Disconnect(){
        Close();
    }
    /**
     * Sets the closing flag first so the STATE_DISCONNECTED callback it provokes does not schedule
     * a reconnect. Then it turns off notifications with 500 ms pauses, removes the bond,
     * disconnects, drops every handle and the device list, and releases the manager's device lock.
     * With no client only the flags and scanning status change. An exception skips the remaining
     * steps, and it is only logged.
     */
    public void Close(){
        isClosing = true;
        connected = false;
        cListener.SetScanningStatus(false);
        if (mGatt == null) return;
        try {
            if (mCharacteristicForCommand != null){
                mGatt.setCharacteristicNotification(mCharacteristicForCommand, false);
                Thread.sleep(500);
            }
            if (mCharacteristicForResultP1 != null) {
                mGatt.setCharacteristicNotification(mCharacteristicForResultP1, false);
                Thread.sleep(500);
            }
            if (mCharacteristicForResultP2 != null) {
                mGatt.setCharacteristicNotification(mCharacteristicForResultP2, false);
                Thread.sleep(500);
            }
            if (mCharacteristicForResultP3 != null) {
                mGatt.setCharacteristicNotification(mCharacteristicForResultP3, false);
                Thread.sleep(500);
            }

            if (mDevice != null) {
                try {
                    // removeBond is not in the public BluetoothDevice API, so it is called through
                    // reflection; if that fails the error is logged and closing goes on.
                    Method m = mDevice.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(mDevice, (Object[]) null);
                    Log.i("CHL", "Unpair");
                }
                catch (Exception e) { Log.e("Unpair", e.getMessage()); }
            }
            Thread.sleep(500);
            // Only disconnect is called here; the client is closed in the STATE_DISCONNECTED
            // branch, where Reconnect returns false because isClosing is set.
            mGatt.disconnect();
            mDevice = null;

            mCharacteristicForCommand = null;
            mCharacteristicForResultP1 = null;
            mCharacteristicForResultP2 = null;
            mCharacteristicForResultP3 = null;
            mCharacteristicForOnOff = null;
            mCharacteristicForPassword = null;

            mGatt = null;
            devList.clear();
            disconected();

        }
        catch (Exception e){
           Log.e("Close", e.getMessage());
        }

    }

    private void scanLeDevice(final boolean enable) {
        // Enabling posts the stop of this cycle SCAN_PERIOD later and then starts the scan; both
        // branches end in scanStopped, which drives the next cycle.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLEScanner.stopScan(mScanCallback);
                    scanStopped();
                }
            }, SCAN_PERIOD);
            mLEScanner.startScan(filters, settings, mScanCallback);
        } else {
            mLEScanner.stopScan(mScanCallback);
            scanStopped();
        }
    }
    /**
     * Closes one scan cycle: it lists the found names, ages units that were not seen, and then
     * schedules the next cycle. While connected it scans no more and only repeats this refresh
     * every 10 seconds on a new thread; when not connected it starts a new scan at once. A closing
     * app ends the loop here.
     */
    private void scanStopped(){
       Log.i("CHLBLE scanStopped", "stop scanning");
        if (aManager.IsClosing()) return;
        for (BluetoothDevice d : devList){
            cListener.ItemList(d.getName());
        }

        // Ageing trace: a unit missing from a scan gets RSSI -200; if it is still missing on the
        // next pass, -200 < -120 and it is removed. The break means at most one unit is removed
        // per pass. A unit that shows up again gets a real RSSI from the scan callback.
        for (int i = 0;i<aManager.getUnitInfoList().size();i++) {
            UnitInfo tmp =  aManager.getUnitInfoList().get(i);
            boolean found = false;
            for (BluetoothDevice d : devList){
                if (d.getName() == null) continue;
                if (tmp.ConnectionName().replace("*", "").compareTo(d.getName().replace("*", ""))==0){
                    found = true;
                }
            }
            if (!found) {
                if (tmp.RSSI() < -120) {
                    aManager.getUnitInfoList().remove(i);
                    break;
                }
                tmp.RSSI(-200);
            }
        }

        // An empty name tells the listener the pass has finished.
        cListener.ItemFound("");
        if (!connected){
            scanLeDevice(true);
        }else {
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        sleep(10000);
                        scanStopped();
                    }
                    catch (Exception e){ e.printStackTrace();}
                }
            }.start();
        }
    }
    /**
     * Starts another timed scan cycle; its stop also runs scanStopped.
     */
    public void Rescan(){
        scanLeDevice(true);
    }

    /**
     * Runs for each advertisement. Devices whose names do not match are ignored, and a nameless
     * device throws inside isSVAN_DEVICE, which the empty catch drops.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        // Stores the device once, updates the unit's RSSI, and feeds the text after "Data:" in the
        // third parsed advertisement entry to the unit's P1 extra results. The size check guards
        // index 2, and a third entry without "Data:" splits into one piece and is skipped.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                BluetoothDevice btDevice = result.getDevice();
                if (isSVAN_DEVICE(btDevice.getName())) {
                    if (!devList.contains(btDevice)) {
                        devList.add(btDevice);
                    }
                    aManager.GetUnitInfo(btDevice.getName()).RSSI(result.getRssi());

                    ArrayList<String> results = ScanRecordParser.getAdvertisements(result.getScanRecord().getBytes());

                    UnitInfo info = aManager.GetUnitInfo(btDevice.getName());
                    if (results.size() > 2){
                        String[] tab = results.get(2).split("Data:");
                        if (tab.length > 1){
                            if (info != null)
                            info.FillExtraResults(tab[1], characteristicIndex.forResultsP1);
                        }
                    }
                    // The listener is notified only when intTime changes, so repeated
                    // advertisements with the same data do not flood it.
                    if (lastIntTime.compareTo(info.intTime) != 0){
                        lastIntTime = info.intTime;
                        cListener.ItemFound(btDevice.getName());
                    }
                }
            } catch (Exception e) {
            }
        }
        // Batch results are only logged.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };


    /**
     * Tests bit number ordinal() of the properties value; for NOTIFY, ordinal 4 selects bit 0x10,
     * which equals its declared value.
     */
    private static boolean isSetProperty(PropertyType property, int properties) {
        return ((properties >> property.ordinal()) & 1) != 0;
    }
    /**
     * GATT characteristic property bits. Each constant's value is 1 shifted left by its position,
     * and isSetProperty depends on that, so the declaration order must not change.
     */
    private enum PropertyType {
        BROADCAST(0x01),
        READ(0x02),
        WRITE_NO_RESPONSE(0x04),
        WRITE(0x08),
        NOTIFY(0x10),
        INDICATE(0x20),
        SIGNED_WRITE(0x40),
        EXTENDED_PROPS(0x80);

        private final int value;

        private PropertyType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Called once the command characteristic's indications are set up; it resets the iterator and
     * passes the device name to the manager.
     */
    private void connected(){
        Log.i("connected", "CHL BLEConnection connected");
        connectionIterator = 0;
        aManager.Connected(mDevice.getName());
    }
    /**
     * Releases the manager's device lock inside the manager's monitor.
     */
    private void disconected(){
        aManager.AddToLog("Disconected");
        synchronized (aManager){
            aManager.onDeviceLocker = false;
        }
        aManager.AddToLog("Disconected + onDeviceLocker");

    }
    /**
     * Used when discovery finds the unit switched off: it writes "1" to the on/off characteristic,
     * waits 2 seconds and then closes the connection, so this pass never reaches connected().
     */
    private void onDevice(){
        new Thread() {
            public void run() {
                try {
                    super.run();



                    //Send on device command
                    synchronized (myInputList) {
                        // Holding the command list's monitor keeps this write out of any other
                        // block that synchronizes on the same list.
                        byte[] message = "1".getBytes();
                        mCharacteristicForOnOff.setValue(message);
                        boolean status = mGatt.writeCharacteristic(mCharacteristicForOnOff);
                        Log.i("OnDevice ", " " + status);
                    }
                    aManager.AddToLog("OnDevice: ");
                    sleep(2000);
                    Close();
                } catch (Exception e) { }
            }
        }.start();
    }
    /**
     * Reflection call to createBond that returns the boolean the platform reports.
     */
    private boolean createBond(BluetoothDevice btDevice)
            throws Exception
    {
        Class deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = deviceClass.getMethod("createBond");
        return ((Boolean) createBondMethod.invoke(btDevice)).booleanValue();
    }
    /**
     * Closes any earlier client before opening a new one and resets the timeout count. Bonding
     * calls createBond every 500 ms until the device is bonded; after the 21st call it shows a
     * message and returns without connecting, which takes about 10 seconds. A bonding exception is
     * only logged and the GATT connection is still opened.
     */
    public void connectToDevice(BluetoothDevice device) {

        isClosing = false;
        if (mGatt != null) {
            mGatt.close();
        }
        timeOutCounter = 0;
        mDevice = device;
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String devi = android.os.Build.DEVICE;
        String type = android.os.Build.TYPE;
        String hardw = android.os.Build.HARDWARE;
            int iterator = 0;
            try {
                while (!isBonded()) {
                    mDevice.createBond();
                    iterator++;
                    if (iterator > 20) {
                        aManager.ShowMessage("Bluetooth is not responding....");
                        Log.i("CHL", "createBound..... RETURN");
                        return;
                    }
                    Log.i("CHL", "createBound.....");
                    Thread.sleep(500);
                }
                Log.i("CHL", "Pair");
            } catch (Exception e) {
                Log.e("pair",e.getMessage());
            }
            Log.i("CHLBLEStateChange", "device.connectGatt");
            // autoConnect is false, so this is a direct connection attempt; every event arrives in
            // mGattCallback.
            mGatt = device.connectGatt(aManager.GetStartActivity(), false, mGattCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, high priority is requested for a short connection interval.
            mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * True only with a device whose bond state is BOND_BONDED.
     */
    protected final boolean isBonded() {
        return mDevice != null && mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }
    /**
     * Plain substring test, so any name containing "200" also matches; a null name throws.
     */
    private boolean isSVAN_DEVICE(String name){
        return ((name.contains("100A"))||(name.contains("104A"))||(name.contains("200"))||(name.contains("104B")));
    }

    /**
     * Reconnect attempts since the last STATE_CONNECTED; Reconnect allows three, and a successful
     * connection resets it.
     */
    private int repetition = 0;
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Services are discovered only on a change from not connected to connected, so a repeated
        // connected event does not start a second setup thread.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("CHLBLEStateChange", "STATE_CONNECTED");
                    if (!connected) {
                        Log.i("CHLBLES", "discoverServices() in STATE_CONNECTED");
                        gatt.discoverServices();
                    }
                    connected = true;
                    repetition = 0;
                    break;
                // A disconnect either schedules a retry through Reconnect or, when that returns
                // false, closes the client and returns the user to the connection window.
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("CHLBLEStateChange", "STATE_DISCONNECTED");
                    connected = false;
                    // Reconnect returns true while retries are scheduled. Once they are used up,
                    // or during closing, the client is released and the connection window is
                    // reopened.
                    if (!Reconnect() == true) {
                        gatt.close();
                        aManager.StopWaiting();
                        aManager.OpenConnectionWindow("");
                    }
                    break;
                default:
                    Log.i("CHLBLEStateChange", "onConnectionStateChange  STATE_OTHER");
            }
        }

        // Plain flags, not monitors: the setup thread sets one before a write and polls it, and
        // the matching write callback clears it. This keeps only one GATT write outstanding at a
        // time.
        private Boolean lockNotyficationCallback = false;
        private Boolean lockSendCharacteristic = false;

        // The setup runs on a new thread because it sleeps while it waits for write callbacks, so
        // this callback returns right away. The order is on/off check, P1, P2 and P3 indications,
        // the PIN, command indications, and then connected(). A missing service throws, the
        // exception is logged, and connected() is never called.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                    super.onServicesDiscovered(gatt, status);
                    new Thread() {
                        public void run() {
                            super.run();
                        try {
                            Log.i("CHLBLEStateChange", "onServicesDiscovered");
                            BluetoothGattCharacteristic characteristic = null;
                            characteristic = gatt.getService(UUID.fromString(btService)).getCharacteristic(UUID.fromString(charactOnOffUuid));
                            if (characteristic != null) {
                                // Check the switch on/off status
                                if (mDevice != null) {
                                    String devName = mDevice.getName();
                                    UnitInfo uInf = aManager.GetUnitInfo(devName);
                                    // A unit recorded as switched off only gets the switch-on
                                    // write; setup stops here and the connection closes.
                                    if (!uInf.IsSwitchOn) {
                                        mCharacteristicForOnOff = characteristic;
                                        onDevice();
                                        return;
                                    }
                                }
                            }

                            characteristic = gatt.getService(UUID.fromString(btService)).getCharacteristic(UUID.fromString(charactForResultP1));
                            if (characteristic != null) {
                                mCharacteristicForResultP1 = characteristic;
                                Log.i("Find", " for Result P1");
                                gatt.setCharacteristicNotification(characteristic, true);
                                for (BluetoothGattDescriptor dsc : characteristic.getDescriptors()) {
                                    Log.i("Descriptor to write", dsc.getUuid().toString());
                                    // Each descriptor of the characteristic gets the indication
                                    // value. The wait sleeps 100 ms per round until
                                    // onDescriptorWrite clears the flag, or until the 16th round
                                    // makes iterator > 15, about 1.6 seconds; then it moves on
                                    // even without confirmation.
                                    dsc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    int iterator = 0;
                                    lockNotyficationCallback = true;
                                    gatt.writeDescriptor(dsc);
                                    while (lockNotyficationCallback) {
                                        try {
                                            Thread.sleep(100);
                                            Log.i("lockNotyfCallback", " for Result P1");
                                            iterator++;
                                            if (iterator > 15) lockNotyficationCallback = false;
                                            // Returning while closing leaves setup unfinished and
                                            // skips connected().
                                            if (aManager.IsClosing()) return;
                                        } catch (Exception e) {
                                        }
                                    }

                                }
                                Log.i("Notyf. for ReadP1", "OK");
                            }
                            //************RESULTS P2 CHARACTERISTIC**************
                            characteristic = gatt.getService(UUID.fromString(btService)).getCharacteristic(UUID.fromString(charactForResultP2));
                            if (characteristic != null) {
                                mCharacteristicForResultP2 = characteristic;
                                Log.i("Find", " for Result P2");
                                gatt.setCharacteristicNotification(characteristic, true);
                                for (BluetoothGattDescriptor dsc : characteristic.getDescriptors()) {
                                    Log.i("Descriptor to write", dsc.getUuid().toString());
                                    dsc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    lockNotyficationCallback = true;
                                    int iterator = 0;
                                    gatt.writeDescriptor(dsc);
                                    while (lockNotyficationCallback) {
                                        try {
                                            Thread.sleep(100);
                                            Log.i("lockNotyfCallback", " for Result P2");
                                            iterator++;
                                            if (iterator > 15) lockNotyficationCallback = false;
                                            if (aManager.IsClosing()) return;
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                Log.i("Notyf. for ReadP2", "OK");
                            }

                            //************RESULTS P3 CHARACTERISTIC**************
                            characteristic = gatt.getService(UUID.fromString(btService)).getCharacteristic(UUID.fromString(charactForResultP3));
                            if (characteristic != null) {
                                mCharacteristicForResultP3 = characteristic;
                                Log.i("Find", " for Result P3");
                                gatt.setCharacteristicNotification(characteristic, true);
                                for (BluetoothGattDescriptor dsc : characteristic.getDescriptors()) {
                                    Log.i("Descriptor to write", dsc.getUuid().toString());
                                    dsc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    lockNotyficationCallback = true;
                                    int iterator = 0;
                                    gatt.writeDescriptor(dsc);
                                    while (lockNotyficationCallback) {
                                        try {
                                            Thread.sleep(100);
                                            Log.i("lockNotyfCallback", " for Result P3");
                                            iterator++;
                                            if (iterator > 15) lockNotyficationCallback = false;
                                            if (aManager.IsClosing()) return;
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                Log.i("Notyf. for ReadP3", "OK");
                            }

                            // The PIN is written before the command characteristic is enabled; the
                            // wait ends when onCharacteristicWrite clears the flag, or after about
                            // 1.6 seconds.
                            characteristic = gatt.getService(UUID.fromString(btService)).getCharacteristic(UUID.fromString(charactForPassword));
                            if (characteristic != null) {
                                mCharacteristicForPassword = characteristic;
                                Log.i("Find", " for Password");
                                int iterator = 0;
                                lockSendCharacteristic = true;
                                setPassword();
                                while (lockSendCharacteristic) {
                                    try {
                                        Thread.sleep(100);
                                        Log.i("lockSendCharacteristic", " for Password");
                                        iterator++;
                                        if (iterator > 15) lockSendCharacteristic = false;
                                        if (aManager.IsClosing()) return;
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // Set up last, and connected() is called only when this characteristic
                            // exists, so the manager learns of the connection after command
                            // indications have been requested.
                            characteristic = gatt.getService(UUID.fromString(btService)).getCharacteristic(UUID.fromString(charactForCommand));
                            if (characteristic != null) {
                                Log.i("Find", " for Command");
                                mCharacteristicForCommand = characteristic;
                                Log.i("setChNotification ", "ForCommand");
                                gatt.setCharacteristicNotification(characteristic, true);
                                for (BluetoothGattDescriptor dsc : characteristic.getDescriptors()) {
                                    Log.i("Descriptor to write", dsc.getUuid().toString());
                                    dsc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    lockNotyficationCallback = true;
                                    int iterator = 0;
                                    gatt.writeDescriptor(dsc);
                                    while (lockNotyficationCallback) {
                                        try {
                                            Thread.sleep(100);
                                            Log.i("lockNotyfCallback", " for Command");
                                            iterator++;
                                            if (iterator > 15) lockNotyficationCallback = false;
                                            if (aManager.IsClosing()) return;
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                Log.i("Notyf. for Command", "OK");

                                connected();
                            }
                        }
                        catch (Exception e){
                            Log.e("Notyfication Error", e.getMessage());
                        }
                        }
            }.start();

        }

        // Reads are passed to the base class only.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Clears the send flag after any characteristic write, including command writes from
        // write, whatever the status.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            lockSendCharacteristic = false;
        }

        // The status is logged, not checked; any completion releases the setup thread's wait.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i("onDescriptorWrite", descriptor.getUuid().toString() + "..." + status);
            lockNotyficationCallback = false;
        }

        // Copies each notification into the staging buffer and hands the chunk to addData along
        // with the new end index. The UUID is upper-cased to match the constants; errors are only
        // logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                    String charactUUID = characteristic.getUuid().toString().toUpperCase();
                    byte[] data = characteristic.getValue();

                    // A chunk that would run past the end restarts at index 0, so each chunk is
                    // stored in one piece. For example, at index 8180 a 20-byte chunk gives 8200 >
                    // 8192, so it goes to 0..19 and the index becomes 20.
                    if (tmpBuferIndex + data.length > tmpBuferSize) tmpBuferIndex = 0;

                    System.arraycopy(data, 0, tmpBufer, tmpBuferIndex, data.length);
                    tmpBuferIndex += data.length;
                    addData(charactUUID, tmpBuferIndex, data.length);

                    super.onCharacteristicChanged(gatt, characteristic);
            }
            catch (Exception e){
                Log.i("CHLERR", "onCharacteristicChange "+e.getMessage());
            }

        }
    };

    /**
     * Staging buffer for notified bytes; addData reads each chunk back from it at end index minus
     * length.
     */
    private final int tmpBuferSize = 8192;
    private byte[] tmpBufer = new byte[tmpBuferSize];
    private int tmpBuferIndex = 0;

    /**
     * Returns true when a retry is scheduled. Each call while not closing raises repetition: calls
     * 1 to 3 schedule connectToDevice on the same device after 2 seconds, and the fourth resets
     * the count and returns false. While closing it returns false and leaves the count unchanged.
     */
    public boolean Reconnect(){
        boolean result = false;
        if (!isClosing) {
            repetition++;
            connected = false;
            if (repetition < 4) {
                Log.i("CHLBLEStateChange", "repetition");
                new Thread() {
                    public void run() {
                        super.run();
                        try {
                            sleep(2000);
                            connectToDevice(mDevice);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                result = true;
            }else{
                repetition = 0;
            }
        }
        return result;
    }

    /**
     * Routes a chunk by characteristic UUID. The tmpBuferIndex parameter hides the field and marks
     * the end of this chunk. Command bytes only build up; each result list is drained once it
     * exceeds 20 bytes, for example after two 20-byte indications (40 bytes).
     */
    private void addData(String charactUUID, int tmpBuferIndex, int length){

        if (charactUUID.compareTo(charactForCommand) == 0) {
            myInputList.add(tmpBufer, tmpBuferIndex - length, length);
        }else if (charactUUID.compareTo(charactForResultP1) == 0){
            myInputListResultP1.add(tmpBufer, tmpBuferIndex - length, length);
            if (myInputListResultP1.size() > 20)
             readExtraResults(characteristicIndex.forResultsP1);
        }else if (charactUUID.compareTo(charactForResultP2) == 0){
            myInputListResultP2.add(tmpBufer, tmpBuferIndex - length, length);
            if (myInputListResultP2.size() > 20)
            readExtraResults(characteristicIndex.forResultsP2);
        }else if (charactUUID.compareTo(charactForResultP3) == 0){
            myInputListResultP3.add(tmpBufer, tmpBuferIndex - length, length);
            if (myInputListResultP3.size() > 20)
            readExtraResults(characteristicIndex.forResultsP3);
        }

    }
    /**
     * Takes the first 20 bytes of the chosen result list with removeFirst, then calls move with
     * the same count. If the list holds fewer than 20 bytes, an all-zero record is still passed
     * on. The record goes to the current device's unit info and the manager refreshes that result;
     * an unmatched index leaves bList null, and the exception goes to the manager.
     */
    private void readExtraResults(characteristicIndex chIndex){
        try {
            byte[] extraResult = new byte[20];
            MyByteList bList = null;
            if (chIndex == characteristicIndex.forResultsP1){
                bList = myInputListResultP1;
            }else if (chIndex == characteristicIndex.forResultsP2){
                bList = myInputListResultP2;
            }else if (chIndex == characteristicIndex.forResultsP3){
                bList = myInputListResultP3;
            }
            if (bList.size() >= extraResult.length) {
                for (int i = 0; i < extraResult.length; i++) {
                    extraResult[i] = bList.removeFirst();
                }
                bList.move(extraResult.length);
            }

            aManager.GetUnitInfo(mDevice.getName()).FillExtraResults(extraResult, chIndex);
            aManager.RefreshResults(chIndex);
        }
        catch (Exception e){ aManager.Exception(this, e); }
    }
    /**
     * The unit is looked up by name with '*' removed, and its PIN is written to the password
     * characteristic; the write callback then clears the flag that the setup thread is waiting on.
     */
    private void setPassword(){
        String devName = mDevice.getName().replace("*","");
        UnitInfo uInfo = aManager.GetUnitInfo(devName);
        try {
            byte[] message = uInfo.GetPin();
            Log.i("CHLBLEStateChange", "WriteCharacteristic for password");
            mCharacteristicForPassword.setValue(message);
            boolean status = mGatt.writeCharacteristic(mCharacteristicForPassword);
            aManager.AddToLog("SetPassword:"+devName + " " + status);
        }
        catch (Exception e) {
            aManager.Exception(this, e);
        }

    }
    /**
     * The reply list is emptied first so leftover bytes from an earlier reply are not read as this
     * command's answer. The text is encoded with the platform default charset. Exceptions are
     * swallowed; with no command characteristic yet the command is dropped and the reader simply
     * times out.
     */
    private void write(String command){
        try {
            myInputList.clear();
            mCharacteristicForCommand.setValue(command.getBytes());
            boolean status = mGatt.writeCharacteristic(mCharacteristicForCommand);
            aManager.AddToLog("Write: " + command + status);
            Log.i("CHLBLE Write: ", command + status);
        }
        catch (Exception e) {}
    }
    /**
     * Identifies a characteristic; it chooses the result list in readExtraResults and is passed to
     * UnitInfo and RefreshResults.
     */
    public enum characteristicIndex {
        forPassword(0), forCommand(1), forOnOff(2), forResultsP1(3), forResultsP2(4), forResultsP3(5);
        private int index;
        characteristicIndex(int i) {index = i;}
        public int index() {return index;}
    };
    /**
     * Reads a binary reply framed by "#3;": after the marker come 3 header bytes, where bytes 1
     * and 2 give the payload length low byte first, followed by that many bytes of 16-bit
     * little-endian values. Each find and read call gets the full timeout again.
     */
    private void readForSpectrum(final String devName, final IStringResult r, final DoubleArray array, final int timeout){
        new Thread() {
            // Collects exactly lenght bytes from the command list, sleeping 5 ms whenever it is
            // empty; it returns null on timeout or when the app closes.
            private byte[] read(int lenght) {
                try {
                    long tStart = Time.GetTime();
                    long time = 0;
                    byte[] out = new byte[lenght];
                    int counter = 0;
                    while (true) {
                        if (time >= timeout) {
                            aManager.AddToLog("read SPECTRUM: " + counter + "/" + lenght + "[bytes] in " + time);
                            Log.i("CHLBLE", "read SPECTRUM: " + counter + "/" + lenght + "[bytes] in " + time);
                            return null;
                        }
                        if (!myInputList.isEmpty()) {
                            out[counter] = myInputList.removeFirst();
                            counter++;
                        } else {
                            sleep(5);
                        }
                        time = Time.GetTime() - tStart;
                        if (counter == lenght) {
                            aManager.AddToLog("read SPECTRUM:" + lenght + "[bytes]   L=" + myInputList.size() + "  in " + time);
                            Log.i("CHLBLE", "read SPECTRUM:" + lenght + "[bytes]   L=" + myInputList.size() + "  in " + time);
                            return out;
                        }
                        if (aManager.IsClosing()) return null;
                    }

                } catch (Exception e) {
                    if (r != null) r.Warning("Exception:" + e.getMessage());
                }
                return null;
            }

            // Matches str byte by byte as bytes arrive. With "#3;", the bytes '#', '3', ';' raise
            // counter to 3 and it returns true. On a mismatch, the partial match and the
            // mismatching byte are both discarded, and matching restarts with the next byte.
            private boolean find(String str) {
                try {
                    long tStart = Time.GetTime();
                    long time = 0;
                    String out = "";
                    int counter = 0;
                    while (true) {
                        if (time >= timeout) {
                            return false;
                        }
                        if (!myInputList.isEmpty()) {
                            out += new String(new byte[]{myInputList.removeFirst()});
                            if (out.substring(0, counter + 1).compareTo(str.substring(0, counter + 1)) == 0) {
                                counter++;
                                if (counter == str.length()) {
                                    return true;
                                }
                            } else {
                                counter = 0;
                                out = "";
                            }
                        } else {
                            sleep(5);
                        }
                        time = Time.GetTime() - tStart;
                        if (aManager.IsClosing()) return false;
                    }
                }  catch (Exception e) {
                    if (r != null) r.Warning("Exception:" + e.getMessage());
                }
                return false;
            }

            @Override
            public void run() {
                try {
                    if (find("#3;")) {
                        byte[] b = read(3);
                        if (b != null) {
                            // Length trace: a header {x, 0x10, 0x02} gives 16 + 2 * 256 = 528
                            // bytes, which is 264 values.
                            int size = b[1] & 0xFF;
                            size += (b[2] & 0xFF) * 256;

                            b = read(size);
                            if (b != null) {
                                array.Size = size / 2;
                                int counter = 0;
                                // Each value is a low byte plus 256 times the high byte, so it
                                // lies between 0 and 65535.
                                for (int i = 0; i < size; ) {
                                    array.Array[counter] = (b[i++] & 0xFF);
                                    array.Array[counter++] += (b[i++] & 0xFF) * 256;
                                }
                                if (r != null) {
                                    r.Loaded(String.valueOf(array.Size));
                                    return;
                                }
                            }
                        }
                    }
                    // Any failure path that reaches this point reports "0" values.
                    r.Loaded("0");
                } catch (Exception e) {
                    if (r != null) r.Warning("Exception:" + e.getMessage());
                }
            }
        }.start();
    }
    /**
     * Writes the command and starts the spectrum reader with a fixed 5-second timeout per stage;
     * the reader runs on its own thread, so this thread ends as soon as the reader starts.
     */
    public void SendForSpectrum(final String devName, final String command, final DoubleArray array, final IStringResult r){
        new Thread() {
            public String toString(){return "ChlBLEConnection.SendForSpectrum";}
            public void run() {
                super.run();
                try {
                    write(command);
                    readForSpectrum(devName, r, array, 5000);
                }
                catch (Exception e){
                    aManager.Exception(this, e);
                    r.Loaded("");
                }
            }
        }.start();
    }

    /**
     * Uses a default reply timeout of 4000 ms.
     */
    public void Send(final String devName, final String str, final IStringResult r){
        Send(devName, str, r, 4000);
    }
    /**
     * Sends on a background thread, and the reply arrives later through r.Loaded. Replies are not
     * matched to requests, so overlapping sends share one reply list.
     */
    public void Send(final String devName, final String str, final IStringResult r, final int timeOut){
        new Thread() {
            public String toString(){return "ChlBLConnection.Send";}
            public void run() {
                super.run();
                try{
                    write(str);
                    read(devName, r, timeOut);
                }
                catch (Exception e){
                    aManager.Exception(this, e);
                    r.Loaded("");
                }
            }
        }.start();
    }

    /**
     * Returns the bytes up to and including the first ';', for example "OK;", or whatever arrived
     * before the timeout. Each timeout raises timeOutCounter, and four in a row make IsConnected
     * false. When the app is closing, no result is delivered.
     */
    private void read(final String devName, final IStringResult r, final int timeout){
        new Thread() {
            public String toString(){return "ChlBLEConnection.read";}
            public void run() {
                try {
                    String result = "";
                    long tStart = Time.GetTime();
                    long time = 0;
                    String tmp;
                    while (true) {
                        if (time >= timeout){
                            break;
                        }

                        if (!myInputList.isEmpty()) {
                            // Each byte is decoded by itself, so the reply text is built one byte
                            // per character.
                            tmp = new String(new byte[]{myInputList.removeFirst()});
                            result += tmp;
                            if (tmp.compareTo(";") == 0) {
                                break;
                            }
                        }else{
                            sleep(5);
                        }
                        time = Time.GetTime() - tStart;
                        if (aManager.IsClosing()) return;
                    }
                    if (aManager.IsClosing()) return;
                    Log.i("CHLBLE Read", result + "   L=" + myInputList.size() + "  in " + time);
                    aManager.AddToLog("read:" + result + "   L=" + myInputList.size() + "  in " + time);
                    // Only a full timeout counts; a reply ended by ';' resets the count.
                    if (time >= timeout) {
                        //Count timeouts in a row
                        timeOutCounter++;
                    } else {
                        timeOutCounter = 0;
                    }
                    if (r != null) r.Loaded(result);
                } catch (Exception e) {
                    if (r != null) r.Warning("Exception:" + e.getMessage());
                }
            }
        }.start();
    }
}
