/*
 * Coordinates the main activity, the Bluetooth LE connection and whichever screen object is
 * active. It opens and closes windows for each device type, keeps a per-device UnitInfo registry
 * and shows dialogs. Construction builds a versioned working folder under the app's external files
 * directory, copies the bundled label XML files there and loads the locale's file into the static
 * Labels fields by reflection. Opening a device window first ensures a PIN through a dialog
 * callback, then connects through the ChlBLEConnection that Connect(IConnectionListener) creates.
 * Menu, back and refresh events are forwarded to activeWindow. It also builds text reports from
 * the registry and appends log lines from background threads.
 */
package lantedor.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lantedor.assistant.BL.MyThread;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.IConnectionListener;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.LimitAndAction;
import lantedor.assistant.Common.Marker;
import lantedor.assistant.Common.SetupParams;
import lantedor.assistant.Common.SynchronizedLinkedList;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.UI.ActiveWindow;
import lantedor.assistant.UI.MyLocationListener;
import lantedor.assistant.UI.Window100A;
import lantedor.assistant.UI.Window104A;
import lantedor.assistant.UI.Window301;
import lantedor.assistant.UI.WindowChannelResults;
import lantedor.assistant.UI.WindowCheck;
import lantedor.assistant.UI.WindowConnection;
import lantedor.assistant.UI.WindowExposure;
import lantedor.assistant.UI.WindowLocation;
import lantedor.assistant.UI.WindowSetupLoader;
import lantedor.assistant.UI.WindowSpectrum;
import lantedor.assistant.UI.WindowTest;
import lantedor.assistant.UI.WindowTimeHistory;

/**
 * Holds one activeWindow at a time. Each Open method closes the previous window before replacing
 * it, but the simulator paths and FillConnectionWindow overwrite it directly.
 */
public class AssManager {
	// ActiveWindow settings
	public WindowSetupLoader windowSetupLoader = null; 
	/**
	 * When non-null, GetActiveWindow returns one of these page windows, chosen by the activity's
	 * current page. This class only reads them and never assigns them.
	 */
	public WindowSpectrum windowSpectrum = null; 
	public WindowLocation windowLocation = null; 
	public WindowTimeHistory windowTimeHistory = null;
	public WindowExposure windowExposure = null;
	public WindowChannelResults windowChannelResults = null;
	
	/**
	 * The first IfSplash call sets this to true and nothing here resets it, so only that first
	 * call returns false.
	 */
	private boolean ifSplash = false;
	private MainActivity startActivity;
	private ChlBLEConnection _BLEConnection;
	private ActiveWindow activeWindow;
	private static final String labelsFile_en = "labels_en.xml";
	private static final String labelsFile_de = "labels_de.xml";
	private static final String labelsFile_ru = "labels_ru.xml";
	private static final String labelsFile_pl = "labels_pl.xml";
	/**
	 * Chosen once, when the class loads, from the device's default language code, e.g.
	 * labels_fr.xml on a French device. checkLabels copies only the de, pl, ru and en files, so
	 * other languages have no file to load and ReloadLabelsFromFile reports the parse error.
	 */
	private static String labelsFile = "labels_" + Locale.getDefault().getLanguage() + ".xml";
	private static final String connectionNameFile = "connection.bin"; 
	private static final String setupParamsFile = "setupParams.bin"; 
	/**
	 * These names are fixed, so GetPhotoPath and GetVideoPath return the same path on every call.
	 */
	private static String photoFile = "tmp.jpg";
	private static String videoFile = "tmp.mp4";
	/**
	 * Set once in the constructor to the external files directory plus the versionName plus a
	 * trailing separator. Every path built here appends a bare file name to it.
	 */
	private String workingFolder = null;
	private boolean isClosing;
	private MyLocationListener locationListener;
	/**
	 * Guard for ConnectON. It is read and set only while holding the AssManager instance monitor,
	 * and new ConnectON threads keep polling while it is true.
	 */
	public Boolean onDeviceLocker = new Boolean(false);
	/**
	 * Monitor that lets only one AddToLog thread append to the log file at a time.
	 */
	private Boolean logFileLock = false;

	/**
	 * checkLabels copies each bundled label file into a buffer of this size, which is 1,048,576
	 * bytes.
	 */
	private int maxSize = 1024 * 1024; 
	/**
	 * Device registry keyed by connection name with '*' removed. GetUnitInfo adds to it and the
	 * message builders walk it.
	 */
	private SynchronizedLinkedList<UnitInfo> unitInfoList = new SynchronizedLinkedList<UnitInfo>();
	private boolean hasBeenResize104A = false;

	private SynchronizedLinkedList<Marker> myMarkersList;
	
	private String lastConnectionName = "";
	private LimitAndAction limits;
	
	AssManager(MainActivity m) {
		this.startActivity = m;
		
		// A null external files directory would throw here and abort construction. The version
		// subfolder gives each app version its own labels, log and setup files.
		workingFolder = startActivity.getExternalFilesDir(null).getAbsolutePath() + File.separator;
		workingFolder = workingFolder + Version() + File.separator;

		myMarkersList = new SynchronizedLinkedList<Marker>();
		// This must come after workingFolder is set, because the task builds the log path from it.
		// It runs at once when the constructor is on the UI thread and is posted otherwise.
		ClearLog();
		
		// The folder must exist before checkLabels writes into it.
		checkFolder(workingFolder);
		// A copy failure is only printed, so construction goes on and ReloadLabelsFromFile may
		// then meet a missing file.
		try {
			checkLabels();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Loads after the copies, so on a first run the freshly copied file for the locale is
		// used.
		ReloadLabelsFromFile(GetLabelsPath());
		limits = new LimitAndAction();
	}

	public SynchronizedLinkedList<Marker> GetMarkersList() {
		return myMarkersList;
	} 

	public ActiveWindow GetActiveWindow() {
		// Only the 100A screen has pages. Pages 0 to 5 map to exposure, channel results, time
		// history, location, spectrum and setup loader. Example: page 2 with windowTimeHistory set
		// returns it, while page 2 with it null, or page 6, falls through to activeWindow.
		// activeWindow must be non-null here.
		if (activeWindow.Is100AWindow()) {
			int c = startActivity.GetCurrentPage();
			if (c == 0) {
				if (windowExposure != null)
					return windowExposure;
			}
			else if (c == 1) {
				if (windowChannelResults != null)
					return windowChannelResults;
			}
			else if (c == 2) {
				if (windowTimeHistory != null)
					return windowTimeHistory;
			}
			else if (c == 3) {
				if (windowLocation != null)
					return windowLocation;
			}
			else if (c == 4) {
				if (windowSpectrum != null)
					return windowSpectrum;
			}
			else if (c == 5) {
				if (windowSetupLoader != null)
					return windowSetupLoader;
			}
		}
		return activeWindow;  
	}
	
	
	/**
	 * Returns true only on the first call in this object's lifetime and false on every later call.
	 */
	public boolean resize104A() {
		boolean firstCall = true;
		if (hasBeenResize104A) {
			firstCall = false;
		}
		else { 
			hasBeenResize104A = true;
		}
		return firstCall;
	}

	
	
	private static String getAttributeValue(Element ele, String tagName) {
	    return ele.getAttribute(tagName);
	}
	
	public String GetLabelsPath() {
		return workingFolder + labelsFile;
	}
	public String GetPhotoPath() {
		return workingFolder + photoFile;
	}
	public String GetVideoPath() {
		return workingFolder + videoFile;
	}
	private void checkFolder(String path) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}
	
	/**
	 * Expects Element nodes anywhere under the root, each with a Name attribute naming a static
	 * String field of Labels and a Your child holding its text. Entries are applied one by one, so
	 * an unknown Name only prints a stack trace and the rest still load. A parse or I/O failure
	 * stops the whole load and is shown to the user.
	 */
	public void ReloadLabelsFromFile(String path) {
		Document dom;
        // Make an instance of the DocumentBuilderFactory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // use the factory to take an instance of the document builder
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse using the builder to get the DOM mapping of the
            // XML file
            File f = new File(path);
            dom = db.parse(f.toURI().toString());
        

            Element doc = dom.getDocumentElement();

            NodeList nl = doc.getElementsByTagName("Element");
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0;i < nl.getLength();i++) {
	                Element el = (Element)nl.item(i);
	            	String name = getAttributeValue(el, "Name");
	            	String your = getTextValue(el,"Your");
	            	
	            	// each element overrides the static Labels field of the same name
	            	try {
	            		final Class<?> aclass = Class.forName("lantedor.assistant.Common.Labels");
	    	    		final Field field = aclass.getDeclaredField(name);
	    	    		// For a static field the object argument of set is ignored, so passing the
	    	    		// Class object works. A missing Your child sets the label to null.
	    	    		field.set(aclass, your);
	    	    	} catch (Exception e) {
	    	    		e.printStackTrace();
	    	    	}	            	
                }
            }
        }
        catch (Exception e) {
            ShowMessage(e.getMessage());
        }
	}
	/**
	 * Searches the whole subtree of ele and returns the text of the first element with this tag,
	 * or null when there is none.
	 */
	private String getTextValue(Element ele, String tagName) throws DOMException, JSONException {
		String textVal = null;
	    NodeList nl = ele.getElementsByTagName(tagName);
	    if(nl != null && nl.getLength() > 0) {
	        Element el = (Element)nl.item(0);
	        textVal = el.getTextContent();
	    }

	    return textVal;
	}

	/**
	 * Copies each bundled label file into the working folder unless a file with that name already
	 * exists there, so user edits to a copied file are kept. Each copy reads to the end of the
	 * resource, so it holds at most maxSize bytes.
	 */
	private void checkLabels() throws IOException {
		InputStream inStr;
		byte[] b;
		int size;
		
		// The four blocks differ only in the file name and run in the order de, pl, ru, en. An
		// exception in one block, such as a null stream from a missing resource, skips every block
		// after it.
		File f = new File(workingFolder + labelsFile_de);
		if (!f.exists()) {
			inStr = (getClass()).getClassLoader().getResourceAsStream(labelsFile_de);
			b = new byte[maxSize];
			size = 0;
			// Loops until read returns -1 at the end of the stream, or 0 once the buffer is full
			// and the requested length has reached 0. Example: a 30,000-byte resource ends with
			// size 30000, however many partial reads the stream needs.
			for (int n; (n = inStr.read(b, size, maxSize - size)) > 0; size += n);
			inStr.close();
			FileOutputStream outStr = new FileOutputStream(new File(workingFolder + labelsFile_de), false);
			outStr.write(b, 0 , size);
			outStr.close();
		}
		
		File f1 = new File(workingFolder + labelsFile_pl);
		if (!f1.exists()) {
			inStr = (getClass()).getClassLoader().getResourceAsStream(labelsFile_pl);
			b = new byte[maxSize];
			size = 0;
			for (int n; (n = inStr.read(b, size, maxSize - size)) > 0; size += n);
			inStr.close();
			FileOutputStream outStr = new FileOutputStream(new File(workingFolder + labelsFile_pl), false);
			outStr.write(b, 0 , size);
			outStr.close();
		}
		
		File f2 = new File(workingFolder + labelsFile_ru);
		if (!f2.exists()) {
			inStr = (getClass()).getClassLoader().getResourceAsStream(labelsFile_ru);
			b = new byte[maxSize];
			size = 0;
			for (int n; (n = inStr.read(b, size, maxSize - size)) > 0; size += n);
			inStr.close();
			FileOutputStream outStr = new FileOutputStream(new File(workingFolder + labelsFile_ru), false);
			outStr.write(b, 0 , size);
			outStr.close();
		}
		
		File f3 = new File(workingFolder + labelsFile_en);
		if (!f3.exists()) {
			inStr = (getClass()).getClassLoader().getResourceAsStream(labelsFile_en);
			b = new byte[maxSize];
			size = 0;
			for (int n; (n = inStr.read(b, size, maxSize - size)) > 0; size += n);
			inStr.close();
			FileOutputStream outStr = new FileOutputStream(new File(workingFolder + labelsFile_en), false);
			outStr.write(b, 0 , size);
			outStr.close();
		}
	}
	
	/**
	 * Replaces activeWindow without closing any window that was there before.
	 */
	public void FillConnectionWindow(View rootView) { 
		activeWindow = new WindowConnection(this, rootView, true);
	}
	public void OpenInSituCheckWindow(String devName) {
		if (activeWindow != null) {
			activeWindow.Close();
		}
		activeWindow = new WindowCheck(devName, this, startActivity.OpenCheckWindow());
	}
	/**
	 * Closes the old window on the calling thread but builds the new one on the UI thread, then
	 * dismisses any waiting spinner there. If building fails, the failure is only logged and
	 * activeWindow keeps pointing at the closed window.
	 */
	public void OpenConnectionWindow(final String devName) {
		if (activeWindow != null) {
			activeWindow.Close();
		}

		startActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	try {
					activeWindow = new WindowConnection(AssManager.this, startActivity.OpenConnectionWindow(), false);
				} catch (Exception e) {
					// Here this is the Runnable, so the log line names the anonymous class rather
					// than AssManager.
					Exception(this,e);
				}
		    	StopWaiting();
		    }
		});
	}
	
	public void OpenTestWindow(String devName) { 
		if (activeWindow != null) {
			activeWindow.Close();
		}
		
		lastConnectionName = devName;
		// When a BLE connection exists, Connect strips '*' and overwrites lastConnectionName. The
		// test engine is still created for the unstripped name.
		Connect(devName); 
		
		View rootView = startActivity.OpenTestWindow(devName);
		WindowTest w = new WindowTest(this, rootView);
		w.CreateEngine(devName);
		
		activeWindow = w;
	}
	
	/**
	 * True on API level 14 and later.
	 */
	public static boolean canCancelAnimation( ) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
	
	/**
	 * When the unit has no PIN, a dialog asks for one first and its OK callback continues into
	 * open100AWindow. Cancelling leaves the current window open. The activity's permission check
	 * runs before either path.
	 */
	public void Open100AWindow(final String devName) {
		final UnitInfo uInfo = GetUnitInfo(devName);
	    startActivity.CheckPermition();
		if (uInfo.PinIsEmpty()) {
			SetPinDialog(uInfo, new IStringResult() {
				public void Loaded(String result) {
					AssManager.this.open100AWindow(devName);
				}
				public void Warning(String message) {
					// do nothing
				}}, Labels.SetNewPin);
		}
		else {
			open100AWindow(devName);
		}
	}
	
	/**
	 * Repeats the PIN check, so if the PIN is still empty a second dialog appears and the connect
	 * happens in its callback. GPS updates start before any connect.
	 */
	private void open100AWindow(final String devName) {
		if (activeWindow != null) {
			activeWindow.Close();
		}
		
		startActivity.CheckPermition();
		SetGPSListener(true);

		UnitInfo uInfo = GetUnitInfo(devName);
	    startActivity.CheckPermition();
		if (uInfo.PinIsEmpty()) {
			SetPinDialog(uInfo, new IStringResult() {
				public void Loaded(String result) {
					lastConnectionName = devName;
					_BLEConnection.Connect(devName);
					startActivity.Open100AWindow(devName);
					Window100A w = new Window100A(AssManager.this, null);
					w.CreateEngine(devName);
					activeWindow = w;
					
					
					// StartWaiting posts to the UI thread itself, so this thread only moves the
					// call off the current thread.
					new Thread() {
						public void run() {
							super.run();
							StartWaiting();
						}
					}.start();
					
				}
				public void Warning(String message) {}},Labels.SetNewPin);
		}
		else {
			lastConnectionName = devName;
			// An existing link is reused: the engine is created with the true flag and no spinner
			// is shown. Otherwise a new connect starts, and the spinner stays until something
			// calls StopWaiting.
			if (_BLEConnection.IsConnected(devName)) {
				startActivity.Open100AWindow(devName);
				Window100A w = new Window100A(this, null);
				w.CreateEngine(devName, true);
				activeWindow = w;
			}
			else {
				_BLEConnection.Connect(devName);
				startActivity.Open100AWindow(devName);
				Window100A w = new Window100A(this, null);
				w.CreateEngine(devName);
				activeWindow = w;
				
				new Thread() {
					public void run() {
						super.run();
						StartWaiting();
					}
				}.start();
			}
		}
	}
	
	/**
	 * Returns false on the first call and true on every later call.
	 */
	public boolean IfSplash() {
		boolean tmp = ifSplash;
		ifSplash = true;
		return tmp;
	}
	
	/**
	 * In simulator mode the window opens with no PIN, GPS or connection. Otherwise an empty PIN
	 * defers the close, connect and open to the dialog's OK. With a PIN set, it starts GPS, shows
	 * the spinner, connects and opens at once.
	 */
	public void Open301Window(final String devName, final boolean canDisplayBaner) {
		if (Config.Simulator()) {
			activeWindow = new Window301(devName, this, startActivity.Open301Window(canDisplayBaner));
		}
		else {
			final UnitInfo uInfo = GetUnitInfo(devName);
		    startActivity.CheckPermition();
			if (uInfo.PinIsEmpty()) {
				SetPinDialog(uInfo, new IStringResult() {
					public void Loaded(String result) {
						if (activeWindow != null) {
							activeWindow.Close();
						}
						lastConnectionName = devName;
						_BLEConnection.Connect(devName);
						activeWindow = new Window301(devName, AssManager.this, startActivity.Open301Window(canDisplayBaner));
					}
					public void Warning(String message) {}}, Labels.SetNewPin);
			}
			else {
				if (activeWindow != null) {
					activeWindow.Close();
				}
				
				startActivity.CheckPermition();
				SetGPSListener(true);  
			
				StartWaiting();
				lastConnectionName = devName;
				_BLEConnection.Connect(devName);
				activeWindow = new Window301(devName, this, startActivity.Open301Window(canDisplayBaner));
			}
		}
	} 
	
	
	/**
	 * Follows the same flow as Open301Window with the 104A layout, but the PIN-set path does not
	 * start GPS listening here.
	 */
	public void Open104AWindow(final String devName, final boolean canDisplayBaner) {
		if (Config.Simulator()) {
			activeWindow = new Window104A(devName, this, startActivity.Open104AWindow(canDisplayBaner));
		}
		else {
			final UnitInfo uInfo = GetUnitInfo(devName);
		    startActivity.CheckPermition();
			if (uInfo.PinIsEmpty()) {
				SetPinDialog(uInfo, new IStringResult() {
					public void Loaded(String result) {
						if (activeWindow != null) {
							activeWindow.Close();
						}
						lastConnectionName = devName;
						_BLEConnection.Connect(devName);
						activeWindow = new Window104A(devName, AssManager.this, startActivity.Open104AWindow(canDisplayBaner));
					}
					public void Warning(String message) {}}, Labels.SetNewPin);
			}
			else {
				if (activeWindow != null) {
					activeWindow.Close();
				}
				StartWaiting();
				lastConnectionName = devName;
				_BLEConnection.Connect(devName);
				activeWindow = new Window104A(devName, this, startActivity.Open104AWindow(canDisplayBaner));
			}
		}
	}

	/**
	 * Listening starts only once, because an existing listener is reused. Updates are requested at
	 * most every 1000 ms or after 1 m of movement. Starting happens only while the GPS provider is
	 * enabled.
	 */
	public void SetGPSListener(Boolean start) {
		try {
			LocationManager mlocManager = (LocationManager) startActivity.getSystemService(Context.LOCATION_SERVICE);
			
			// Stopping ignores the provider state, so a listener is removed even after GPS has
			// been switched off. Starting while GPS is disabled does nothing and reports nothing.
			if (!start || mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			    if (start) {
			    	if (locationListener == null) {
			    		locationListener = new MyLocationListener();
			    		mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
			    	}
			    }
			    else { 
				    if (locationListener != null) {
				    	mlocManager.removeUpdates(locationListener);
				    	locationListener = null;
				    }
			    }
		    }
		}
		catch (Exception ex) {
			// For example, a SecurityException thrown for missing location permission ends up here
			// as a message to the user.
			ShowMessage(ex.getMessage());
		}
	}
	
	/**
	 * Does nothing while no BLE connection object exists, that is, before
	 * Connect(IConnectionListener) has run. Example: "SV 104A*" registers and connects as "SV
	 * 104A".
	 */
	public void Connect(String name) {
		try { 
			AddToLog("AssMnager.connecting...." + name);
			String s = name.replace("*", "");
			
			if (_BLEConnection != null) {
				// Called for its side effect of registering the unit before the connect.
				GetUnitInfo(s);
				lastConnectionName = s;
				_BLEConnection.Connect(s);
			}
		} catch (Exception e) {
			Exception(this, e);
		}
	}
	
	/**
	 * activeWindow must be set. The call is dropped unless the current window is the connection
	 * list.
	 */
	public void RefreshListView() {
		if (activeWindow.IsWindowConnection()) {
			((WindowConnection)activeWindow).RefreshListView();
		}
	}
	
	public void RefreshResults(ChlBLEConnection.characteristicIndex chIndex) {
		if (activeWindow != null) {
			activeWindow.RefreshResults(chIndex);
		}
	}

	public String getLastConnectionName() {
		return lastConnectionName;
	}
	
	/**
	 * Closes any previous connection and starts a fresh scan. Every per-device connect in this
	 * class uses the object created here.
	 */
	public void Connect(IConnectionListener l) {
		if (_BLEConnection != null) {
			_BLEConnection.Close();
		}
		
		_BLEConnection = new ChlBLEConnection(this);
		_BLEConnection.StartBLEScanning(l);
	}
	
	/**
	 * Looks up the unit for lastConnectionName. Before any connect that name is empty, so an
	 * unstored UnitInfo comes back.
	 */
	public UnitInfo GetUnitInfo() {
		return GetUnitInfo(getLastConnectionName());
	}
	
	public void ClearUnitInfoList() {
		unitInfoList.clear();
	}
	
	/**
	 * Null or empty names get a new unit that is not stored, so changes made to it are lost. Other
	 * names have '*' removed and are matched exactly. A match is refreshed with TestLive, and a
	 * miss is created, typed and stored.
	 */
	public UnitInfo GetUnitInfo(String connectionName) {
		
		UnitInfo u;
		
		if (connectionName == null) {
			return new UnitInfo(this, ""); 
		}
		
		if (connectionName.length() == 0) {
			return new UnitInfo(this, ""); 
		}
		
		connectionName = connectionName.replace("*", "");
		for (Iterator<UnitInfo> iterator = unitInfoList.iterator(); iterator.hasNext();) {
		    u = iterator.next();
		    
		    if (u.ConnectionName().compareTo(connectionName) == 0) {
			    u.TestLive();
			    return u;
		    }
		    
		}
		
		u = new UnitInfo(this, connectionName);
		// The type is chosen by substring, with later checks winning. "SV 104A 1234" gets 104, "SV
		// 100A 55" gets 100, and a name matching none keeps UnitInfo's default type.
		if (u.ConnectionName().contains("SV 104")) {
			u.type = 104;
		}
		if (u.ConnectionName().contains("SV 100A")) {
			u.type = 100;
		}
		if (u.ConnectionName().contains("SV 200A")) {
			u.type = 200;
		}
		
		unitInfoList.add(u);
		return u;
	}

	/**
	 * Returns the live registry itself, not a copy.
	 */
	public SynchronizedLinkedList<UnitInfo> getUnitInfoList() {
		return unitInfoList;
	}

	public MainActivity GetStartActivity() { 
		return startActivity;
	}
	
	public void ShowMessage(String message) {
		startActivity.ShowMessage(message);
	}
	
	public boolean IsClosing() {
		return isClosing;
	}
	
	/**
	 * Reopens the connection window so it is rebuilt under the new mode.
	 */
	public void SetTestMode(boolean mode) {
		Config.SetTestMode(mode);
		OpenConnectionWindow("");
	}
	
	public void ShowDialogClose() {
		startActivity.Exit();
	}
	/**
	 * Runs in the order flag, GPS off, BLE close, finish. An exception at any step is logged and
	 * skips the steps after it, including finish.
	 */
	public void Exit() {
		try {
			AddToLog("aManager.Exit");
			isClosing = true;
			
			SetGPSListener(false);
			
			if (_BLEConnection != null) {
				_BLEConnection.Close();
			}
			
			startActivity.finish();
		} catch (Exception e) {
			AddToLog("EXIT:"+e.getMessage());			
		}
	} 
	public void Closing() {
		isClosing = true;
	}
	
	/**
	 * Forwards to activeWindow, which must already be set. The same holds for the menu and
	 * turn-off forwards below.
	 */
	public void OnBackPressed() {
		activeWindow.OnBackPressed();
	}
	
	
	// DIALOGS
	
	public void SetPinDialog(final UnitInfo uInfo, final IStringResult r, final String title) {
		startActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	try {
					_setPinDialog(uInfo, r, title);
				} catch (Exception e) {
					Exception(this,e);
				}
		    	
		    }
		});
	}
	
	/**
	 * The fields show the current levels with one decimal in the default locale, e.g. "120,0" on a
	 * German device. That is why commas in the input are turned into dots before parsing.
	 */
	public void ShowSetAlarmDialog() {
		GetStartActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	final Dialog dialog = new Dialog(GetStartActivity());
		    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	dialog.setContentView(R.layout.alarm_dialog);
		    	
		    	final EditText e1 = (EditText)dialog.findViewById(R.id.editText1);
		    	e1.setText(String.format("%.1f", AlarmLevel));
		    	
		    	final EditText e2 = (EditText)dialog.findViewById(R.id.editText2);
		    	e2.setText(String.format("%.1f", WarningLevel));
		    	
		    	Button b = (Button)dialog.findViewById(R.id.button1);
		    	b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// AlarmLevel is stored before the warning field is parsed. A bad warning
						// value therefore keeps the new alarm level, shows the error and leaves
						// the dialog open.
						try {
							 double d = Double.valueOf(e1.getText().toString().replace(",", "."));
							 AlarmLevel = d;
							 
							 d = Double.valueOf(e2.getText().toString().replace(",", "."));
							 WarningLevel = d;
			            		
			            	dialog.cancel();
						}
						catch (Exception e) {
							ShowMessage(e.getMessage());
						}
					}});
		    	
		    	dialog.show();
		    }
		});
	}
	
	/**
	 * Defaults used until the alarm dialog changes them.
	 */
	public double AlarmLevel = 120;  
	public double WarningLevel = 100;   
	
	public void ShowCustomDialog(final String title, final String message) {
		GetStartActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	final Dialog dialog = new Dialog(GetStartActivity());
		    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	dialog.setContentView(R.layout.custom_dialog);
		    	
		    	TextView t = (TextView)dialog.findViewById(R.id.textView1);
		    	t.setText(message);
		    	
		    	Button b = (Button)dialog.findViewById(R.id.button1);
		    	b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		            		
		            	dialog.cancel();
					}});
		    	
		    	dialog.show();
		    }
		});
	}
	
	/**
	 * Builds the dialog on the calling thread, so it must be called from the UI thread.
	 * activeWindow must be set.
	 */
	public void ShowAbout() {
		// set up dialog
    	final Dialog dialog = new Dialog(GetStartActivity());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.about_dialog);
    	
    	// Both sizes scale from the total width. Example: a total of 1000 gives w 826 and h 1020;
    	// since 826 > 700, a window that can show the banner uses 578 by 736 instead.
    	int w = (int)(activeWindow.GetWidthTotal() * 0.8263157894736842);
		int h = (int)(activeWindow.GetWidthTotal() * 1.0204081632653061);
		
		if (w  > 700) {
				if (activeWindow.CanDisplayBaner()) {
				w = 578;
				h = 736;
			}
		}
		
		dialog.getWindow().getAttributes().height = h;
		dialog.getWindow().getAttributes().width = w;
		
    	TextView t = (TextView)dialog.findViewById(R.id.textView1);
    	t.setText(Labels.Version + Version());
    	
    	dialog.show();
	}
	
	private void _setPinDialog(final UnitInfo uInfo, final IStringResult r, final String title) {
		// set up dialog
    	final Dialog dialog = new Dialog(GetStartActivity());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.set_text_dialog);
    	
		Button ok = (Button)dialog.findViewById(R.id.button1); 
		final EditText e = (EditText)dialog.findViewById(R.id.editText1);
		e.setText(uInfo.GetConnectionPin());
		e.selectAll();
		e.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		TextView t = (TextView)dialog.findViewById(R.id.textView1);
		t.setText(Labels.EnterFourNumbers);
  
		// OK accepts only text that verifyPin leaves unchanged. Otherwise it replaces the text
		// with the corrected PIN, so a second press saves it. Example: typing 12 shows 0012, and
		// pressing OK again stores 0012 and calls r.Loaded("OK").
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String newMessage = verifyPin(e.getText().toString()); 
					if (newMessage.compareTo(e.getText().toString()) == 0) {
						uInfo.SetConnectionPin(e.getText().toString());
						ShowMessage(Labels.NewPinHasBeenSet);
						dialog.cancel();
						if (r != null) {
							r.Loaded("OK");
						}
					}
					else {
						e.setText(newMessage);
					}
				}
				catch (Exception ex) {
				}
			}
		});
		
		Button clear = (Button)dialog.findViewById(R.id.button2);
		clear.setText(Labels.Cancel);
		
		// Cancel closes the dialog without calling r, so the window opened by the callback never
		// opens.
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	dialog.cancel();
			}});
		
		dialog.show();
	}
	/**
	 * Always returns four characters: the input is left-padded with zeros, cut to its first four
	 * characters, and each non-digit becomes 0. A one-character String's hashCode equals its char
	 * code, so the test is a '0' to '9' range check. Examples: "" gives "0000", "7a" gives "0070"
	 * and "123456" gives "1234".
	 */
	public String verifyPin(String message) {
		while (message.length() < 4) {
			message = "0" + message;
		}
		
		if (message.length() > 4) {
			message = message.substring(0,4);
		}
		
		String newMessage = "";
		for (int i = 0; i < 4;i++) {
			String s = message.substring(i, i+1);
			if (s.hashCode() >= "0".hashCode() && s.hashCode() <= "9".hashCode()) {
				newMessage += s;
			}
			else {
				newMessage += "0";
			}
		}
		return newMessage;
	}

	/**
	 * Both lookups reach the same entry, because GetUnitInfo removes '*' itself. They clear the
	 * switching-on flag and reset the repeat counter. activeWindow must be set.
	 */
	public void Connected(String name){
		AddToLog("AssManager.Connected():" + name); 
		activeWindow.Connected(name);
		GetUnitInfo(name).IsSwitchingOn = false;
		GetUnitInfo(name.replace("*", "")).ConnectionsRepetition = 0;
	 }
	
	public void HideKeyboard(final View e) {
		startActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	InputMethodManager imm = (InputMethodManager) startActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
		    }
		});
	}
	
	/**
	 * True on API level 23 (Android 6.0) and later.
	 */
	public boolean IsAndroidVersion6() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	/**
	 * Lists only units that are switched on, have an action above 0 and are usable. Action 2 adds
	 * an ALARM line and action 1 a WARNING line. The result is labelled as exposure for type 100
	 * and as dose for type 104; other types get no result text. Each block ends with the formatted
	 * time and ***.
	 */
	public String CreatAlarmMessage() {
		String message = "";
		
		message += "Noise Monitor";
		message += System.lineSeparator();
		message += "***";
		for (UnitInfo u : unitInfoList) {
			if (u.IsSwitchOn && u.action > 0 && !u.DoNotUse()) {
				message += System.lineSeparator();
				if (u.action == 2) {
					message += "ALARM on " + u.ConnectionName() + " [" + u.GetUnitName() + "]";
					message += System.lineSeparator();
				}
				if (u.action == 1) {
					message += "WARNING on " + u.ConnectionName() + " [" + u.GetUnitName() + "]";
					message += System.lineSeparator();
				}
				if (u.type == 100) {
					message += Labels.CurrentExposure + ": " + u.Result;
				}
				else if (u.type == 104){
					message += Labels.CurrentDose + ": " + u.Result;
				}

					
				message += System.lineSeparator();
				message += "Time  :" + MyThread.formatTime(Integer.valueOf(u.intTime));
				message += System.lineSeparator();
				message += "***";
			}
		}
		
		return message;
	}

	/**
	 * Reports every switched-on, usable unit whatever its action. Battery, free space and each
	 * reading appear only when positive, and type readings only when Result is non-empty.
	 */
	public String CreatAutoMessage() {
		String message = "";
		
		message += "Noise Monitor";
		message += System.lineSeparator();
		message += Time.getDate(Calendar.getInstance().getTime().getTime(), "yyyy-MM-dd HH:mm:ss");
		message += System.lineSeparator();
		message += "***";
		for (UnitInfo u : unitInfoList) {
			if (u.IsSwitchOn && !u.DoNotUse()) {
				message += System.lineSeparator();
				message += u.ConnectionName();
				message += System.lineSeparator();
				message += "Name:" + u.GetUnitName();
				message += System.lineSeparator();

				if (u.battery > 0) {
					message += "Batt.   :" + u.battery + "%";
					message += System.lineSeparator();
				}
				
				if (u.getSpace() > 0) {
					message += "Free space:" + u.getSpace() + "%";
					message += System.lineSeparator();
				}
				
				
				if (u.type == 100 && u.Result.length() > 0) {
					message += Labels.CurrentExposure + " :" + u.Result;
					message += System.lineSeparator();
					
					if (u.A8 > 0) {
						message += "A(8) :" + String.format("%.2f", u.A8)+ " m/s^2";
						message += System.lineSeparator();
					}

					if (u.AwX > 0) {
						message += "awX :" + String.format("%.2f", u.AwX)+ " m/s^2";
						message += System.lineSeparator();
					}
					if (u.AwY > 0) {
						message += "awY :" + String.format("%.2f", u.AwY)+ " m/s^2";
						message += System.lineSeparator();
					}
					if (u.AwZ > 0) {
						message += "awZ :" + String.format("%.2f", u.AwZ)+ " m/s^2";
						message += System.lineSeparator();
					}

				}
				
				else if (u.type == 104 && u.Result.length() > 0) {
					// The profile number is always written as 1.
					message += "Prof.   :" + "1";
					message += System.lineSeparator();
					message += "CDose:" + u.Result;
					message += System.lineSeparator();
					if (u.Leq1 > 0) {
						message += "L" + u.F1 + "eq  :" + String.format("%.1f", u.Leq1) + "dB";
						message += System.lineSeparator();
					}
						if (u.SPL1 > 0) {
						message += "L" + u.F1 + u.D1 + "    :" + String.format("%.1f", u.SPL1) + "dB";
						message += System.lineSeparator();
					}
						if (u.Peak1 > 0) {
						message += "L" + u.J1 + "peak:" + String.format("%.1f", u.Peak1) + "dB";
						message += System.lineSeparator();
					}
						
					// 532.48 and -122.88 are skipped as invalid readings
					if (u.LAV1 > 0) { 
						// The value is compared at two decimals, with commas turned into dots, so
						// the check works in any locale. The printed value uses one decimal.
						String d = String.format("%.2f", u.LAV1);
						if (d.replace(",",".").compareTo("532.48") != 0 && d.replace(",",".").compareTo("-122.88") != 0) {
							message += "LAV     :" + String.format("%.1f", u.LAV1) + "dB";
							message += System.lineSeparator();
						}
					}
					
						if (u.TWA1 > 0) {
						String d = String.format("%.2f", u.TWA1);
						if (d.replace(",",".").compareTo("532.48") != 0 && d.replace(",",".").compareTo("-122.88") != 0) {
							message += "TWA   :" + String.format("%.1f", u.TWA1) + "dB";
							message += System.lineSeparator();
						}
					}	
					

				}
				
				message += "Time  :" + MyThread.formatTime(Integer.valueOf(u.intTime));
				message += System.lineSeparator();
				// started() values 0, 1 and 2 map to Stop, In progress and Pause. Any other value
				// writes no status and leaves an empty line.
				if (u.started() == 0) {
					message += "Stat.   :Stop";
				} 
				else {
					if (u.started() == 1) {
						message += "Stat.   :In progress";
					} else {
						if (u.started() == 2) {
							message += "Stat.   :Pause";
						}
					}
				}

				message += System.lineSeparator();
				if (u.action == 2) {
					message += "ALARM !";
					message += System.lineSeparator();
				}
				if (u.action == 1) {
					message += "WARNING !";
					message += System.lineSeparator();
				}
				message += "***";
			}
		}
		
		return message;
	}

	/**
	 * Only logs; nothing is shown to the user.
	 */
	public void Exception(Object sender, Exception e) {
		AddToLog("ERR:" + sender.toString() + ":" + e.getMessage());
	}

	public ChlBLEConnection GetConnection() {
		return _BLEConnection;
	}
	
	/**
	 * Each call starts its own thread, so lines may reach the file in a different order than the
	 * calls were made. The lock only keeps appends from overlapping. Each message is preceded by a
	 * newline, and I/O errors are dropped.
	 */
	public void AddToLog(final String message) {
		new Thread() {
			public void run() {
				try {
					synchronized (logFileLock) {
						File f = new File(workingFolder + "assistant.log");
						BufferedWriter bW = new BufferedWriter(new FileWriter(f, true));
						bW.append('\n');
						bW.append(message);
						bW.flush();
						bW.close();
					}
				}
				catch (Exception e) {
					
				}
			}
		}.start();
	}
	

	public void ClearLog() {
		startActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					File f = new File(workingFolder + "assistant.log");
					f.delete();
				} catch (Exception ex) {
					ShowMessage(ex.getMessage());
				}
			}
				
			
		});
	}

	/**
	 * Returns a new SetupParams bound to setupParams.bin in the working folder on every call.
	 */
	public SetupParams GetSetupParms() {
		return new SetupParams(workingFolder + setupParamsFile);
	}
	/**
	 * Marks the unit as switching on at once, then connects on a background thread once it can
	 * take onDeviceLocker.
	 */
	public void ConnectON(final String name) {
		if (_BLEConnection != null) {
			GetUnitInfo(name).IsSwitchingOn = true;
			
			new Thread() {
				public void run() {
					try {
						super.run();
					
						// wait until no other device is being switched on, then take the lock
						boolean tmp = true; 
						// Sleeps 200 ms after each check, including the check that takes the lock.
						// A connect therefore starts at least 200 ms after the call.
						while (tmp) { 
							synchronized(AssManager.this) { 
								tmp = onDeviceLocker;
								if (!tmp) {
									onDeviceLocker = true;
								}
							}
							sleep(200);
						}
						
						GetUnitInfo(name);
						lastConnectionName = name;
						_BLEConnection.Connect(name);
					} catch (Exception e) {
						ShowMessage("ERR:" + e.getMessage());
					}
				}
			}.start();
		}
	}



	public boolean OnPrepareOptionsMenu(Menu menu) {
		return activeWindow.OnPrepareOptionsMenu(menu);
	}
	public boolean OnOptionsItemSelected(MenuItem item) {
		return activeWindow.OnOptionsItemSelected(item);
	}



	/**
	 * Returns the package versionName, or "0" when the lookup fails; in the constructor that value
	 * also names the working folder.
	 */
	public String Version() {
		try {
			return startActivity.getPackageManager().getPackageInfo(startActivity.getPackageName(), 0 ).versionName;
		} catch (Exception e) {
			Exception(this,e);
			return "0";
		}
	}

	
	public void TurnOFFDevice() {
		activeWindow.TurnOFFDevice();
	}

	public LimitAndAction GetLimitAndAction() {
		return limits;
	}

	
	/**
	 * At most one waiting dialog exists. It is created on the UI thread and cleared by
	 * StopWaiting.
	 */
	private ProgressDialog mProgressDialog;
	
	public void StartWaiting() {
		StartWaiting(Labels.Wait);
	}
	
	/**
	 * A call made while a dialog is already shown keeps the existing dialog and its label.
	 */
	public void StartWaiting(final String label) {
		GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(GetStartActivity());
					    mProgressDialog.setMessage(label);
					    mProgressDialog.setIndeterminate(false);
					    mProgressDialog.setCancelable(true);
					    mProgressDialog.setCanceledOnTouchOutside(false);
					    mProgressDialog.setMax(0);
					    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					    mProgressDialog.show();
					}	
				}
				catch(Exception ex) {
					ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}
	
	/**
	 * Cancels on the calling thread and clears the field, so the next StartWaiting creates a new
	 * dialog.
	 */
	public void StopWaiting() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}



}
