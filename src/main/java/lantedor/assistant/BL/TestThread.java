/*
 * Polls one device's connection state once a second while the thread is working, shows it on the
 * test window, and runs ExtraCommand whenever the device is connected.
 */
package lantedor.assistant.BL;

import lantedor.assistant.AssManager;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.UI.WindowTest;

public class TestThread extends MyThread {

    public TestThread(String devName, AssManager aManager, WindowTest winTest) {
        super(devName,aManager);
        this.winTest=winTest;
    }

    WindowTest winTest;

    /**
     * This override stays in its own loop until working turns false, ignoring ExtraCommand's
     * result. Any exception ends the loop and is passed to the manager.
     */
    @Override
    protected void next() {
        try {
            while (working) {
                ChlBLEConnection connection =aManager.GetConnection();
                UnitInfo tmp = aManager.GetUnitInfo(dName);
                if (connection.IsConnected(tmp.ConnectionName())) {
                    winTest.SetLabel("Connected to "+tmp.ConnectionName());
                    ExtraCommand();
                }
                else winTest.SetLabel("Disconnected");
                sleep(1000);
            }
        } catch (Exception ex) {
            aManager.Exception(this,ex);
        }
    }



}
