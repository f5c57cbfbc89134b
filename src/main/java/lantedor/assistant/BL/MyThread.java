/*
 * Polls one connected measuring unit. It sends text commands of the form "#...;" over the
 * manager's connection and parses each reply into the shared UnitInfo. Each reply callback starts
 * the next request, so one polling pass runs as a chain: run, then readUnitInfo, then
 * readCriterion (type 104 only), readProfileName, readUnitName, then storage, battery, sitting,
 * alarm and wave-marker reads, and finally the empty next() hook. User actions are not sent
 * directly: they are queued as ExtraCommand objects, and ExtraCommand() sends them one per call.
 * GPS fixes update static route state (points, distance, speed) that every instance shares, and an
 * inner timer thread redraws the integration time every 200 ms until Close.
 */
package lantedor.assistant.BL;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lantedor.assistant.AssManager;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.ExtraCommand;
import lantedor.assistant.Common.FilterType;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Marker;
import lantedor.assistant.Common.SetupParams;
import lantedor.assistant.Common.SynchronizedLinkedList;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.Common.UnitsConv;
import lantedor.assistant.Common.channel;
import lantedor.assistant.MainActivity;
import lantedor.assistant.R;
import lantedor.assistant.UI.ActiveWindow;
import lantedor.assistant.UI.Window104A;

public class MyThread extends Thread
{
	/**
	 * Request code passed to startActivityForResult when the location settings screen is opened,
	 * so the activity's result handler can recognise that return.
	 */
	public static final int LOCATION_SETTINGS_REQUEST_CODE = 101;

	/**
	 * View id that the timer thread rewrites with the formatted integration time on every tick.
	 */
	protected static final int tVIntTime = R.id.IntText;

	public static double maxCrestFactorValue = 0;

	// lista geograficzna
	protected static SynchronizedLinkedList<LatLng> listOfPoints = new SynchronizedLinkedList<LatLng>();

	/**
	 * When true, readGPS and addGPSMarker skip reading the location. The No button of the location
	 * dialog sets it; the Yes button and ClearLists clear it.
	 */
	private static boolean lockGPS = false;

	/**
	 * Metres summed between accepted fixes, but only while the unit reports started() == 1. It is
	 * static, so every instance reads and adds to the same total.
	 */
	private static float distance = 0;

	/**
	 * Speed of the newest fix in whole km/h, truncated rather than rounded.
	 */
	private static int speed = 0;

	/**
	 * Keeps the wrong-logger-mask message from being shown more than once; nothing in this class
	 * resets it.
	 */
	private static boolean loggerWarningShown = false;

	/**
	 * Call counter behind IsTimeToAddGPSMarker, shared by all instances.
	 */
	private static long indextimeToAddGPSMarker = 0;

	/**
	 * Time.GetTime value of the last free-space read; 0 at start, so the first check passes.
	 */
	private static long timeToReadFreeSpace = 0;

	/**
	 * Time.GetTime value of the last history load; ResetTimeToLoadHistory can move it forward to
	 * postpone the next load.
	 */
	private static long timeToLoadHistory = 0;

	/**
	 * True while a location dialog is showing. It is read and written only under the
	 * MyThread.class monitor, so at most one dialog is raised at a time.
	 */
	private static Boolean dialogLocationIsOpen = false;

	/**
	 * Debounce flag for setMeasurement_. A helper thread clears it 2000 ms after it is set.
	 */
	private static Boolean lockSetMeasurement = new Boolean(false);

	private static long WeakNetworkTime = 0;

	private static int rssiA = -50;
	private static int rssiB = -50;
	private static int rssiC = -50;

	/**
	 * Setup parameters fetched once in the constructor; ActiveMarker takes the names for markers 1
	 * to 3 from them.
	 */
	protected SetupParams setupParam;

	/**
	 * True from the start of run until Close. Reply handlers test it, so replies that arrive after
	 * Close neither change UnitInfo nor continue the chain.
	 */
	protected Boolean working = false;

	/**
	 * Newest position as a LatLng; null until the first fix is read.
	 */
	private LatLng _point;

	protected String dName;
	protected AssManager aManager;

	protected int unitInfoIterator = 0;
	/**
	 * Ident sets unitInfoIterator straight to this limit after it queues a rename.
	 */
	protected int unitInfoIteratorLimit = 10;

	/**
	 * Value of started() captured when readUIAlarms runs. The warning and limit dialogs appear
	 * only when it equals 1.
	 */
	protected int StartOptions;

	/**
	 * When true, readUnitInfo leaves out the Xa?/Xc? queries, readUnitName ends the pass instead
	 * of reading storage, and the alarm dialogs use the 104 labels.
	 */
	protected boolean is104A = false;

	/**
	 * Pending user commands. AddExtraCommand appends to the end, setMeasurement_ puts its command
	 * at the front, and ExtraCommand() removes the head.
	 */
	protected SynchronizedLinkedList<ExtraCommand> ExtraCommandList = new SynchronizedLinkedList<ExtraCommand>();

	/**
	 * Last accepted fix. It is replaced only when the new fix is more than 2 m away (or there was
	 * none), so movement is measured from the last accepted point rather than from the last
	 * reading.
	 */
	protected Location loc;

	/**
	 * Integration-time refresher; it stays null in test mode and sets itself back to null when its
	 * loop ends.
	 */
	private MyTimer timer = null;

	/**
	 * The timer starts here, but the polling chain starts only when the thread itself is started.
	 * Both read the UnitInfo registered under _devName.
	 */
	public MyThread(String _devName, AssManager _aManager)
	{
		aManager = _aManager;
		dName = _devName;
		setupParam = aManager.GetSetupParms();
		// Test mode starts no timer, so the integration-time view is never refreshed.
		if (!Config.TestMode())
		{
			if (this.timer == null)
			{
				this.timer = new MyTimer();
				this.timer.start();
			}
		}
	}

	/**
	 * Resets the shared route: points, GPS lock, distance and speed. setMeasurement_ calls it when
	 * a start arrives while the unit was stopped.
	 */
	public static void ClearLists()
	{
		listOfPoints.clear();
		lockGPS = false;
		distance = 0;
		speed = 0;
	}

	/**
	 * Returns true on every fourth call: calls 1, 2 and 3 return false, call 4 returns true and
	 * sets the counter back to 0. The counter is static, so calls from all instances count
	 * together.
	 */
	protected static boolean IsTimeToAddGPSMarker()
	{
		indextimeToAddGPSMarker++;
		if (indextimeToAddGPSMarker > 3)
		{
			indextimeToAddGPSMarker = 0;
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns true at most once per 7000 Time.GetTime units and records the moment it fired.
	 */
	protected static boolean IsTimeToLoadHistory()
	{
		long tmp = Time.GetTime();
		if (tmp - timeToLoadHistory > 7000)
		{
			timeToLoadHistory = tmp;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Synchronized on MyThread.class, the same monitor locationEnable uses for its check-and-set
	 * of the flag.
	 */
	public static synchronized void freeDialogLocation()
	{
		dialogLocationIsOpen = false;
	}

	/**
	 * Turns a device number string into display text. "?" and the two exact values checked below
	 * become "--". A comma is changed to a dot before parsing, so "12,34" parses as 12.34 and
	 * comes out as "12.3". A parse failure is reported and yields "".
	 */
	protected String roundDouble(String d)
	{
		try
		{
			if (d.compareTo("?") == 0) return "--";
			d = d.replace(",", ".");
			// These literal values are compared after the comma has been replaced, so both
			// "532,48" and "532.48" match.
			if (d.compareTo("532.48") == 0) return "--";
			if (d.compareTo("-122.88") == 0) return "--";
			double out = Double.valueOf(d);
			return roundDouble(out);
		}
		catch (Exception ex)
		{
			aManager.Exception(this, ex);
			return "";
		}
	}

	/**
	 * Values above 10 get one decimal place, all others two: 12.34 gives "12.3", and 10.0 gives
	 * "10.00". String.format uses the default locale, so the decimal separator can be a comma.
	 */
	protected String roundDouble(double out)
	{
		try
		{
			if (out > 10) return String.format("%.1f", out);
			return String.format("%.2f", out);
		}
		catch (Exception ex)
		{
			aManager.Exception(this, ex);
			return "";
		}
	}

	/**
	 * Splits a number of seconds into zero-padded hours, minutes and seconds: 3725 gives
	 * "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
	 */
	public static String formatTime(int val)
	{
		int hour, min, sek;
		hour = val / 3600;
		val = val - hour * 3600;
		min = val / 60;
		val = val - min * 60;
		sek = val;

		String out = "";
		if (hour < 10) out += "0";
		out += String.valueOf(hour);
		out += ":";
		if (min < 10) out += "0";
		out += String.valueOf(min);
		out += ":";
		if (sek < 10) out += "0";
		out += String.valueOf(sek);
		return out;
	}

	public String GetDevName()
	{
		return dName;
	}

	public boolean Is104A()
	{
		return is104A;
	};

	protected ActiveWindow GetWindow()
	{
		return aManager.GetActiveWindow();
	}

	/**
	 * Empty hook. Every reply handler ends the chain by calling it, so nothing more is polled here
	 * unless an override continues.
	 */
	protected void next()
	{}

	public float GetTotalDistance()
	{
		return distance;
	}

	public int GetSpeed()
	{
		return speed;
	}

	/**
	 * Returns true at most once per 60000 Time.GetTime units and records when it last fired.
	 * readUIFreeSpace uses it to throttle the storage reads.
	 */
	private boolean isTimeToReadFreeSpace()
	{
		long tmp = Time.GetTime();
		if (tmp - timeToReadFreeSpace > 60000)
		{
			timeToReadFreeSpace = tmp;
			return true;
		}
		else
			return false;
	}

	protected void ResetTimeToLoadHistory()
	{
		timeToLoadHistory = Time.GetTime();
	}

	/**
	 * Asks the user to turn on location. The flag is tested and set in one synchronized block, so
	 * two threads calling at the same moment still raise only one dialog; the Yes, No and cancel
	 * paths all clear it again.
	 */
	protected void locationEnable()
	{
		boolean open;
		synchronized (MyThread.class)
		{
			open = dialogLocationIsOpen;
			dialogLocationIsOpen = true;
		}
		if (!open)
		{
			// The AlertDialog has to be built on the UI thread, because polling callbacks run
			// elsewhere.
			aManager.GetStartActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					new AlertDialog.Builder(aManager.GetStartActivity())
							.setMessage(Labels.DoYouWantTurnGPS)
							.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Intent locationSettingsIntent = new Intent();
									locationSettingsIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
									aManager.GetStartActivity().startActivityForResult(locationSettingsIntent,
																						LOCATION_SETTINGS_REQUEST_CODE);
									// Yes lifts the GPS lock and turns the manager's GPS listener
									// back on before the flag is released.
									lockGPS = false;
									aManager.AddToLog("showDialog.OK Click");
									aManager.SetGPSListener(true);
									synchronized (MyThread.class)
									{
										dialogLocationIsOpen = false;
									}
								}
							})
							.setNegativeButton(Labels.No, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									aManager.SetGPSListener(false);
									// No turns the listener off and locks GPS reads until
									// ClearLists runs or the user later answers Yes.
									lockGPS = true;
									synchronized (MyThread.class)
									{
										dialogLocationIsOpen = false;
									}
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dialog)
								{
									// A dismissal without a button still clears the flag, so a
									// later call can ask again.
									synchronized (MyThread.class)
									{
										dialogLocationIsOpen = false;
									}
								}
							}).show();
					aManager.AddToLog("showDialog");
				}
			});
		}
	}

	public SynchronizedLinkedList<LatLng> GetListOfPoints()
	{
		return listOfPoints;
	}

	public LatLng GetCurrentGeoPoint()
	{
		return _point;
	}

	/**
	 * Reads the last known GPS and network fixes and keeps the newer one. _point always moves to
	 * that fix. Speed is recomputed only when an earlier fix exists, and loc, listOfPoints and
	 * distance change only on the first fix or a move of more than 2 m. Failures, such as a
	 * missing location permission, go to aManager.Exception.
	 */
	protected void loadLoc()
	{
		MainActivity activity = aManager.GetStartActivity();
		LocationManager mlocManager = (LocationManager) aManager.GetStartActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		if (mlocManager == null) return;
		try
		{
			Location gpsLoc = mlocManager
					.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
			Location networkLoc = mlocManager
					.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			Location oldLoc = loc;
			Location newLoc;

			// take the most recent of the GPS and network fixes
			if ((gpsLoc != null) && (networkLoc != null))
			{
				if (gpsLoc.getTime() > networkLoc.getTime())
				{
					newLoc = gpsLoc;
				}
				else
				{
					newLoc = networkLoc;
				}
			}
			else if (gpsLoc == null)
			{
				newLoc = networkLoc;
			}
			else
				newLoc = gpsLoc;

			// With neither provider giving a fix, nothing changes.
			if (newLoc != null)
			{
				_point = new LatLng(newLoc.getLatitude(), newLoc.getLongitude());

				if (oldLoc != null)
				{
					float delta = newLoc.distanceTo(oldLoc);
					// getSpeed is in m/s; multiplying by 3.6 and truncating turns 5.0 m/s into 18
					// km/h.
					speed = (int) (newLoc.getSpeed() * 3600 / 1000); // m/s -> km/h

					// Fixes within 2 m of the last accepted one are dropped, which keeps jitter
					// out of the distance and the route. The speed above is still updated.
					if (delta > 2)
					{
						// Distance grows only while a measurement runs, but the point is added to
						// the route either way.
						if (aManager.GetUnitInfo().started() == 1) distance += delta;

						loc = newLoc;
						listOfPoints.add(_point);
					}
				}
				else
				{
					loc = newLoc;
					listOfPoints.add(_point);
				}
			}

		}
		catch (Exception ex)
		{
			aManager.Exception(this, ex);

		}
	}

	/**
	 * After loadLoc, _point is set back to the accepted loc. It therefore ends at the last
	 * accepted fix, not at a newer reading within 2 m of it.
	 */
	protected void readGPS()
	{
		if (!lockGPS)
		{
			loadLoc();
			if (loc != null)
			{
				_point = new LatLng(loc.getLatitude(), loc.getLongitude());
			}
		}
	}

	/**
	 * Sends the current position to the unit as a GPS marker, but only while a measurement runs
	 * (started() == 1). Every path reaches next(): directly when GPS is locked, no fix exists or
	 * the unit is not running, and from the reply otherwise. Warning only logs.
	 */
	protected void addGPSMarker()
	{
		if (!lockGPS)
		{
			loadLoc();
			if (loc != null)
			{
				_point = new LatLng(loc.getLatitude(), loc.getLongitude());
				String latitude = String.valueOf(loc.getLatitude());
				String longitude = String.valueOf(loc.getLongitude());

				double altitude = loc.getAltitude();

				// convert decimal degrees to degrees, minutes, seconds and thousandths
				String paramX = "";
				// Latitude 52.2297 traces as follows: 52 degrees, remainder 0.2297 × 60 = 13.782
				// gives 13 minutes, then 0.782 × 60 = 46.92 gives 46 seconds and about 920
				// thousandths. Floating-point error can shift the last digit.
				double dX = Double.valueOf(latitude);
				// Only strictly positive values get N (or E for longitude); anything else is
				// negated and labelled S (or W).
				if (dX > 0) paramX = "N";
				else
				{
					paramX = "S";
					dX = dX * (-1);
				}
				double tmp = dX % 1;

				int stX = (int) (dX - tmp);
				tmp = (60 * tmp) % 60;
				int mX = (int) (tmp - (tmp % 1));
				tmp = tmp % 1;
				double sekX = (60 * tmp) % 60;
				int sekX_ = (int) sekX;
				int setX = (int) ((sekX - sekX_) * 1000);

				String paramY = "";
				double dY = Double.valueOf(longitude);
				if (dY > 0) paramY = "E";
				else
				{
					paramY = "W";
					dY = dY * (-1);
				}
				tmp = dY % 1;

				int stY = (int) (dY - tmp);
				tmp = (60 * tmp) % 60;
				int mY = (int) (tmp - (tmp % 1));
				tmp = tmp % 1;
				double sekY = (60 * tmp) % 60;
				int sekY_ = (int) sekY;
				int setY = (int) ((sekY - sekY_) * 1000);

				// The fixed prefix and the empty fields are sent exactly as written; the converted
				// latitude and longitude fields follow them.
				String command = "#7,MG,1,,,,,,,";

				command += stX + "," + mX + "," + sekX_ + "," + setX + "," + paramX + ",";
				command += stY + "," + mY + "," + sekY_ + "," + setY + "," + paramY + ",";
				// Speed is sent in hundredths of km/h, so 18 km/h is sent as 1800.
				command += ",," + GetSpeed() * 100 + ";";
				if (aManager.GetUnitInfo().started() == 1)
				{
					aManager.GetConnection().Send(dName, command, new IStringResult()
					{
						@Override
						public void Loaded(String result)
						{
							next();
						}

						@Override
						public void Warning(String message)
						{
							aManager.AddToLog("addGPSMarker:Warning:" + message);
						}
					});
				}
				else
				{
					next();
				}
			}
			else
			{
				next();
			}
		}
		else
		{
			next();
		}
	}

	/**
	 * Builds an MM marker command from two "yyyy-MM-dd HH:mm:ss" strings and queues it with a 2000
	 * timeout. Each date becomes six unpadded numbers: year, month, day, hour, minute, second. If
	 * either string fails to parse, the exception is reported and nothing is queued.
	 */
	public void AddMarker(String dateTimeStart, String dateTimeStop, String markerName,
			int markerID)
	{
		try
		{
			String command = "#7,MM," + markerID + ",3,";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(dateTimeStart));
			command += cal.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added to send months 1 to 12.
			command += "," + (cal.get(Calendar.MONTH) + 1);
			command += "," + cal.get(Calendar.DAY_OF_MONTH);
			command += "," + cal.get(Calendar.HOUR_OF_DAY);
			command += "," + cal.get(Calendar.MINUTE);
			command += "," + cal.get(Calendar.SECOND);

			cal.setTime(sdf.parse(dateTimeStop));
			command += "," + cal.get(Calendar.YEAR);
			command += "," + (cal.get(Calendar.MONTH) + 1);
			command += "," + cal.get(Calendar.DAY_OF_MONTH);
			command += "," + cal.get(Calendar.HOUR_OF_DAY);
			command += "," + cal.get(Calendar.MINUTE);
			command += "," + cal.get(Calendar.SECOND);

			command += "," + markerName;
			command += ";";
			ExtraCommand ec = new ExtraCommand(command, new IStringResult()
			{
				@Override
				public void Loaded(String result)
				{
					next();
				}

				@Override
				public void Warning(String message)
				{
					aManager.AddToLog("WARNING:" + message);
				}
			});
			ec.timeOut = 2000;
			ExtraCommandList.add(ec);
		}
		catch (Exception ex)
		{
			aManager.Exception(this, ex);
		}
	}

	/**
	 * Waits one second and then starts the polling pass. If Close ran during that second, working
	 * is false and no request is sent.
	 */
	@Override
	public void run()
	{
		super.run();
		try
		{
			working = true;
			sleep(1000);
			if (working)
			{
				// The full unit-info read starts only while the started state is unknown
				// (negative) and test mode is off; otherwise the chain goes straight to next().
				if ((aManager.GetUnitInfo().started() < 0) && !Config.TestMode())
				{
					readUnitInfo();
				}
				else next();
			}
		}
		catch (Exception ex)
		{
			aManager.AddToLog("Err InMyThread.run():" + ex.getMessage());
			aManager.Exception(this, ex);
		}
	}

	/**
	 * Ends the timer loop, which stops within one 200 ms tick, and clears working so replies still
	 * in flight are ignored.
	 */
	public void Close()
	{
		if (timer != null)
		{
			timer.End();
		}
		working = false;
	}

	/**
	 * Asks the unit for its T value and stores it as the integration time, which the timer thread
	 * then displays every tick.
	 */
	protected void readIntTime()
	{
		aManager.GetConnection().Send(dName, "#2,1,T;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readResult.IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (!working) return;
					int l = result.length();
					String out = "";
					boolean start = false;

					// The loop stops before the last character, so the closing ";" is never
					// examined. Any later "T" clears what has been collected so far.
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("T") == 0) start = true;
						if (tmp.compareTo(",") == 0)
						{
							// A comma after the value has been collected ends the scan at once.
							// For "#2,1,T125;" the text kept is "125".
							if (start == true) i = l;
							start = false;
						}

						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("T") == 0) out = "";
					}

					if (out.length() > 0)
					{
						// Parsing and printing the value again drops leading zeros, so "0125" is
						// stored as "125". A non-numeric value throws here and leaves intTime
						// unchanged.
						aManager.GetUnitInfo(dName).intTime = Integer.valueOf(out).toString();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
				}
				// next() runs whether or not parsing succeeded, but not when working was false.
				next();
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Queues S0, which stops the measurement. Only when its reply arrives is PO sent directly; the
	 * reply to PO then clears the unit and device lists and reopens the connection window.
	 */
	public void TurnOFFDevice()
	{
		ExtraCommandList.add(new ExtraCommand("#1,S0;", new IStringResult()
		{

			@Override
			public void Loaded(String result)
			{
				aManager.GetConnection().Send(dName, "#7,PO;", new IStringResult()
				{

					@Override
					public void Loaded(String result)
					{
						aManager.ClearUnitInfoList();
						aManager.GetConnection().ClearDeviceList();
						aManager.OpenConnectionWindow("");
					}

					@Override
					public void Warning(String message)
					{
						aManager.AddToLog("Warning:ExtraCommand(#7,PO;) " + message);
					}
				});
			}

			@Override
			public void Warning(String message)
			{
				aManager.AddToLog("Warning:ExtraCommand(#1,S0;) " + message);
			}
		}));
	}

	/**
	 * Index 0 is a stop and first asks for confirmation; any other index is applied at once.
	 * Because a dialog may be built, the caller must be on the UI thread.
	 */
	public void setMeasurement(final int index)
	{
		if (index == 0)
		{
			new AlertDialog.Builder(aManager.GetStartActivity())
					.setMessage(Labels.AreYouSureYouWantToStopMeasurement)
					.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							setMeasurement_(index);
						}
					}).setNegativeButton(Labels.No, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{}
					}).show();
		}
		else
		{
			setMeasurement_(index);
		}
	}

	/**
	 * Queues "#1,S<index>;" at the front of the queue with a 300 timeout and updates the local
	 * started state at once. A second call within two seconds is dropped, which keeps repeated
	 * taps from sending duplicate commands.
	 */
	private void setMeasurement_(final int index)
	{
		// The test and set of this boxed flag are not atomic; the flag debounces taps and does not
		// exclude threads.
		if (lockSetMeasurement) return;
		lockSetMeasurement = true;
		// release the lock after two seconds
		new Thread()
		{
			public void run()
			{
				try
				{
					sleep(2000);
					lockSetMeasurement = false;
				}
				catch (Exception ex)
				{}
			}
		}.start();

		// Captured before SetStarted changes it, so the reply handler can tell a fresh start from
		// a resume.
		final int oldStartedValue = aManager.GetUnitInfo().started();
		ExtraCommand _extraCommand = new ExtraCommand("#1,S" + index + ";", new IStringResult()
		{

			@Override
			public void Loaded(String result)
			{
				if (index == 0)
				{
					aManager.ShowMessage(Labels.MeasurementStop);
					refreshOnStop();
				}
				if (index == 1)
				{
					aManager.ShowMessage(Labels.MeasurementStart);
					// A start from the stopped state (0) clears the route, every queued command,
					// the chart history, and resets intTime to "1". A resume from another state
					// keeps them.
					if (oldStartedValue == 0)
					{
						MyThread.ClearLists();
						ExtraCommandList.clear();
						LinearChartView.ClearHistoryLists();
						aManager.GetUnitInfo().intTime = "1";
					}

				}
				if (index == 2) aManager.ShowMessage(Labels.MeasurementPause);
				if (index == 3) aManager.ShowMessage(Labels.StartInSituCheck);
				next();
			}

			@Override
			public void Warning(String message)
			{

			}
		});
		_extraCommand.timeOut = 300;
		// addFirst lets the command go out ahead of anything already queued.
		ExtraCommandList.addFirst(_extraCommand);

		// When SetStarted reports a change, refreshOnStart runs so the alarm dialogs can appear
		// again for the new run.
		if (aManager.GetUnitInfo().SetStarted(index))
		{
			refreshOnStart();
		}

		GetWindow().setStartStopIcon();

	};

	/**
	 * Empty hook, called from the stop reply.
	 */
	protected void refreshOnStop()
	{
	}

	/**
	 * Shows the rename dialog with the current name selected. OK queues UN with the typed name
	 * followed by DN,400, then jumps unitInfoIterator to its limit; the Ident button queues only
	 * DN,400. Exceptions in OK are swallowed and the dialog stays open.
	 */
	public void Ident()
	{
		final Dialog dialog = new Dialog(aManager.GetStartActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.set_text_dialog);

		Button ok = (Button) dialog.findViewById(R.id.button1);
		final EditText e = (EditText) dialog.findViewById(R.id.editText1);
		e.setText(aManager.GetUnitInfo().GetUnitName());
		e.selectAll();

		TextView t = (TextView) dialog.findViewById(R.id.textView1);
		t.setText(Labels.EnterNewUnitName);
		ok.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				try
				{
					String newName = e.getText().toString();
					// The typed name goes into the command unchanged, between "#7,UN," and ";".
					AddExtraCommand(new ExtraCommand("#7,UN," + newName + ";", new IStringResult()
					{

						@Override
						public void Loaded(String result)
						{
							next();

						}

						@Override
						public void Warning(String message)
						{
							aManager.ShowMessage(message);
						}
					}));
					AddExtraCommand(new ExtraCommand("#7,DN,400;", new IStringResult()
					{

						@Override
						public void Loaded(String result)
						{
							next();

						}

						@Override
						public void Warning(String message)
						{
							aManager.ShowMessage(message);
						}
					}));
					unitInfoIterator = unitInfoIteratorLimit;
					dialog.cancel();
				}
				catch (Exception ex)
				{}
			}

		});

		Button ident = (Button) dialog.findViewById(R.id.button2);
		ident.setText(Labels.Ident);
		ident.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				AddExtraCommand(new ExtraCommand("#7,DN,400;", new IStringResult()
				{

					@Override
					public void Loaded(String result)
					{
						next();
					}

					@Override
					public void Warning(String message)
					{
						aManager.ShowMessage(message);
					}
				}));
			}
		});

		dialog.show();
	}

	/**
	 * Clears the static warning and limit flags. LimitMessage, however, checks the per-unit
	 * limitCliced flag, which this method does not touch.
	 */
	private void refreshOnStart()
	{
		warningClicked = false;
		limitClicked = false;
	}

	/**
	 * Removes and sends one queued command with its own callback and timeout. The return value
	 * tells the caller whether anything was sent this round.
	 */
	public boolean ExtraCommand()
	{
		if (ExtraCommandList.size() > 0)
		{
			ExtraCommand _extraCommand = ExtraCommandList.removeFirst();
			aManager.GetConnection().Send(dName, _extraCommand.Command, _extraCommand.result,
											_extraCommand.timeOut);
			return true;
		}
		else return false;
	}

	/**
	 * Toggles marker slots 1 to 4. The first call opens a Marker stamped with the unit clock and
	 * adds it to the manager's list. The second call stamps the stop time, sends the interval for
	 * slots 1 to 3 through SendMarkerCommand, and empties the slot. Other numbers change nothing.
	 */
	public void ActiveMarker(int marker)
	{
		boolean stan = false;

		if (marker == 1)
		{
			// Slots 1 to 3 repeat the same pattern and differ only in the field used and the name
			// source.
			if (aManager.GetUnitInfo()._marker1 != null)
			{
				aManager.GetUnitInfo()._marker1.timeStop = aManager.GetUnitInfo().GetUnitTime();
				SendMarkerCommand(aManager.GetUnitInfo()._marker1);
				aManager.GetUnitInfo()._marker1 = null;
			}
			else
			{
				aManager.GetUnitInfo()._marker1 = new Marker(1);
				aManager.GetUnitInfo()._marker1.timeStart = aManager.GetUnitInfo().GetUnitTime();
				aManager.GetUnitInfo()._marker1.name = setupParam.Marker1Name;
				aManager.GetMarkersList().add(aManager.GetUnitInfo()._marker1);
			}
		}
		else if (marker == 2)
		{
			if (aManager.GetUnitInfo()._marker2 != null)
			{
				aManager.GetUnitInfo()._marker2.timeStop = aManager.GetUnitInfo().GetUnitTime();
				SendMarkerCommand(aManager.GetUnitInfo()._marker2);
				aManager.GetUnitInfo()._marker2 = null;
			}
			else
			{
				aManager.GetUnitInfo()._marker2 = new Marker(2);
				aManager.GetUnitInfo()._marker2.timeStart = aManager.GetUnitInfo().GetUnitTime();
				aManager.GetUnitInfo()._marker2.name = setupParam.Marker2Name;
				aManager.GetMarkersList().add(aManager.GetUnitInfo()._marker2);
			}
		}
		else if (marker == 3)
		{
			if (aManager.GetUnitInfo()._marker3 != null)
			{
				aManager.GetUnitInfo()._marker3.timeStop = aManager.GetUnitInfo().GetUnitTime();
				SendMarkerCommand(aManager.GetUnitInfo()._marker3);
				aManager.GetUnitInfo()._marker3 = null;
			}
			else
			{
				aManager.GetUnitInfo()._marker3 = new Marker(3);
				aManager.GetUnitInfo()._marker3.timeStart = aManager.GetUnitInfo().GetUnitTime();
				aManager.GetUnitInfo()._marker3.name = setupParam.Marker3Name;
				aManager.GetMarkersList().add(aManager.GetUnitInfo()._marker3);
			}
		}
		else if (marker == 4)
		{
			if (aManager.GetUnitInfo()._marker4 != null)
			{
				aManager.GetUnitInfo()._marker4.timeStop = aManager.GetUnitInfo().GetUnitTime();
				aManager.GetUnitInfo()._marker4 = null;
			}
			else
			{
				aManager.GetUnitInfo()._marker4 = new Marker(4);
				aManager.GetUnitInfo()._marker4.timeStart = aManager.GetUnitInfo().GetUnitTime();
				aManager.GetUnitInfo()._marker4.name = aManager.GetUnitInfo().marker4Name;
				aManager.GetMarkersList().add(aManager.GetUnitInfo()._marker4);
			}
		}
		// For slot 4, each toggle, whether opening or closing, queues an EW command whose flag
		// comes from stan.
		if (marker == 4)
		{
			String str = "";
			if (stan) str = "#7,EW,0;";
			else str = "#7,EW,1;";
			ExtraCommandList.add(new ExtraCommand(str, new IStringResult()
			{
				@Override
				public void Loaded(String result)
				{
					next();
				}

				@Override
				public void Warning(String message)
				{
					aManager.AddToLog("WARNING:" + message);
				}
			}));
		}
	}

	/**
	 * Formats the stored times with the same "yyyy-MM-dd HH:mm:ss" pattern that AddMarker parses,
	 * so the two must stay in step.
	 */
	private void SendMarkerCommand(Marker marker)
	{
		String d1 = Time.getDate(marker.timeStart, "yyyy-MM-dd HH:mm:ss");
		String d2 = Time.getDate(marker.timeStop, "yyyy-MM-dd HH:mm:ss");
		AddMarker(d1, d2, marker.name, marker.GetID());
	}

	public void AddExtraCommand(ExtraCommand command)
	{
		this.ExtraCommandList.add(command);
	}

	/**
	 * Asks for the main unit settings in one command and scans the reply once per key letter. Each
	 * scan keeps the characters that follow the latest occurrence of its letter, up to a comma or
	 * ";". The key letters are S started state, N number, U type, T logger, d step, c, f, a, M, W
	 * firmware and C detectors. Any parse exception abandons the remaining fields and calls
	 * next().
	 */
	protected void readUnitInfo()
	{
		String command = "#1,S?,Xa?,Xc?,M?,N?,T?,d?,U?,W?,C?,f?;";
		// The 104A form leaves out the Xa?/Xc? queries, so the a and c scans find nothing and keep
		// their old values.
		if (Is104A()) command = "#1,S?,M?,N?,T?,d?,U?,W?,C?,f?;";
		aManager.GetConnection().Send(dName, command, new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readUnitInfo: #1,S?,Xa?,Xc?,M?,N?,T?,d?,U?,W?,C?,f?;";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (!working) { return; }
					int l = result.length();
					String out = "";
					boolean start = false;

					// The loop bound is length - 1, so the final ";" is never read; a value
					// therefore ends at the next comma.
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("S") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						// Clearing out when the letter itself is seen throws the letter away, so
						// for "S1" only "1" is kept. The letter can also match inside other
						// fields, for example "S" in "S?" echoes.
						if (tmp.compareTo("S") == 0) out = "";
					}

					if (out.length() > 0)
					{
						// SetStarted decides whether the state changed; only then are the alarm
						// flags reset through refreshOnStart.
						if (aManager.GetUnitInfo().SetStarted(Integer.valueOf(out)))
						{
							refreshOnStart();
						}
					}
					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("N") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("N") == 0) out = "";
					}

					if (out.length() > 0)
					{
						aManager.GetUnitInfo().number = Integer.valueOf(out);
					}

					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("U") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("U") == 0) out = "";
					}

					if (out.length() > 0)
					{
						aManager.GetUnitInfo().type = Integer.valueOf(out);
					}

					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("T") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("T") == 0) out = "";
					}

					if (out.length() > 0)
					{
						// Only 0 and 1 are mapped; any other T value leaves LoggerIsOn as it was.
						if (Integer.valueOf(out) == 0)
						{
							aManager.GetUnitInfo().LoggerIsOn = false;
						}
						else if (1 == Integer.valueOf(out))
							aManager.GetUnitInfo().LoggerIsOn = true;
					}

					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("d") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("d") == 0) out = "";
					}

					if (out.length() > 0)
					{
						// The step values 100, 200 and 500 mark the logger step as not enough;
						// every other value marks it as enough.
						if (out.compareTo("100") == 0)
						{
							aManager.GetUnitInfo().LoggerStepIsEnough = false;
						}
						else if (out.compareTo("200") == 0)
						{
							aManager.GetUnitInfo().LoggerStepIsEnough = false;
						}
						else
						{
							aManager.GetUnitInfo().LoggerStepIsEnough = out.compareTo("500") == 0 ? false
									: true;
						}
					}

					// c
					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("c") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("c") == 0) out = "";
					}

					if (out.length() > 0)
					{
						aManager.GetUnitInfo().WaveRecTime = Integer.valueOf(out);
					}

					// Oktawa
					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("f") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("f") == 0) out = "";
					}

					if (out.length() > 0)
					{
						aManager.GetUnitInfo().OctaveFilter = Integer.valueOf(out);
					}

					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						// The a value arrives after the X of the Xa query.
						if (tmp.compareTo("a") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("a") == 0) out = "";
					}

					if (out.length() > 0)
					{
						aManager.GetUnitInfo().referenceLevel = Integer.valueOf(out);
					}

					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("M") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("M") == 0) out = "";
					}

					if (out.length() > 0)
					{
						aManager.GetUnitInfo().measureFunction = Integer.valueOf(out);
					}

					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						if (tmp.compareTo("W") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
						if (tmp.compareTo("W") == 0) out = "";
					}

					if (out.length() > 0)
					{
						aManager.GetUnitInfo().firmware = out;
					}

					out = "";
					start = false;
					for (int i = 0; i < (l - 1); i++)
					{
						String tmp = result.substring(i, i + 1);

						// Unlike the other scans, this one does not clear out at each "C". The C
						// fields of, say, "C0:1,C2:3" therefore add up to "C0:1C2:3", which is
						// then split on "C".
						if (tmp.compareTo("C") == 0) start = true;
						if (tmp.compareTo(",") == 0) start = false;
						if (tmp.compareTo(";") == 0) start = false;
						if (start) out += tmp;
					}

					if (out.length() > 0)
					{
						String[] tab = out.split("C");
						for (int i = 0; i < tab.length; i++)
						{
							// Each piece is "detector:channel". "0:1" sets D1 through
							// convertDetector to "I"; pieces with another shape, such as the empty
							// first piece, are skipped.
							String[] ob = tab[i].split(":");
							if (ob.length == 2)
							{
								if (ob[1].compareTo("1") == 0)
								{
									aManager.GetUnitInfo().D1 = convertDetector(ob[0]);
								}
								else if (ob[1].compareTo("2") == 0)
								{
									aManager.GetUnitInfo().D2 = convertDetector(ob[0]);
								}
								else if (ob[1].compareTo("3") == 0)
								{
									aManager.GetUnitInfo().D3 = convertDetector(ob[0]);
								}
							}
						}
					}

					GetWindow().setStartStopIcon();

					// In urban monitoring mode, and for any type other than 104, the chain skips
					// the criterion and profile reads and goes straight to readUnitName.
					if (Config.IsUrbanMonitoring())
					{
						readUnitName();
					}
					else
					{
						if (aManager.GetUnitInfo().type == 104)
						{
							readCriterion();
						}
						else
						{
							readUnitName();

						}
					}
				}
				catch (Exception ex)
				{
					// An exception ends the pass through next(), so a bad field never reaches the
					// later reads.
					aManager.Exception(this, ex);
					next();
				}
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Reads the per-channel settings c, h, x, e, XC, F and J and maps their codes into UnitInfo.
	 * Then readProfileName continues the chain. When working is false the chain simply stops here.
	 */
	protected void readCriterion()
	{
		String command = "#1,x?,c?,h?,e?,XC?,F?,J?;";
		aManager.GetConnection().Send(dName, command, new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readCriterion: #1,x?,c?,h?,e?,F?,J?;";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{

					if (working)
					{
						int l = result.length();

						String out = "";
						boolean start = false;
						// The c, h, x, C, F and J scans do not clear on their letter. The fields
						// of all channels collect into one string, for example "c3:1c1:2", which
						// splitting on the letter turns into "3:1" and "1:2", so CR1 gets the
						// mapping for code 3 and CR2 the one for code 1.
						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("c") == 0) start = true;
							if (tmp.compareTo(",") == 0) start = false;
							if (tmp.compareTo(";") == 0) start = false;
							if (start) out += tmp;
						}

						if (out.length() > 0)
						{
							// range codes 1..9 -> 80 84 85 90 60 65 70 75 87
							String[] tab = out.split("c");
							for (String s : tab)
							{
								String[] ob = s.split(":");
								if (ob.length == 2)
								{
									if (ob[1].compareTo("1") == 0)
									{
										if (ob[0].compareTo("1") == 0)
											aManager.GetUnitInfo().CR1 = "80";
										else if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().CR1 = "84";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().CR1 = "85";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().CR1 = "90";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().CR1 = "60";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().CR1 = "65";
										else if (ob[0].compareTo("7") == 0)
											aManager.GetUnitInfo().CR1 = "70";
										else if (ob[0].compareTo("8") == 0)
											aManager.GetUnitInfo().CR1 = "75";
										else if (ob[0].compareTo("9") == 0)
											aManager.GetUnitInfo().CR1 = "87";
									}

									if (ob[1].compareTo("2") == 0)
									{
										if (ob[0].compareTo("1") == 0)
											aManager.GetUnitInfo().CR2 = "80";
										else if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().CR2 = "84";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().CR2 = "85";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().CR2 = "90";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().CR2 = "60";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().CR2 = "65";
										else if (ob[0].compareTo("7") == 0)
											aManager.GetUnitInfo().CR2 = "70";
										else if (ob[0].compareTo("8") == 0)
											aManager.GetUnitInfo().CR2 = "75";
										else if (ob[0].compareTo("9") == 0)
											aManager.GetUnitInfo().CR2 = "87";
									}
									if (ob[1].compareTo("3") == 0)
									{
										if (ob[0].compareTo("1") == 0)
											aManager.GetUnitInfo().CR3 = "80";
										else if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().CR3 = "84";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().CR3 = "85";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().CR3 = "90";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().CR3 = "60";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().CR3 = "65";
										else if (ob[0].compareTo("7") == 0)
											aManager.GetUnitInfo().CR3 = "70";
										else if (ob[0].compareTo("8") == 0)
											aManager.GetUnitInfo().CR3 = "75";
										else if (ob[0].compareTo("9") == 0)
											aManager.GetUnitInfo().CR3 = "87";
									}
								}
							}
						}

						// h
						String outB = "";
						boolean startB = false;
						// The same accumulation holds for h: a code of 0 clears the threshold text
						// to "", and codes outside the listed ones leave the field unchanged.
						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("h") == 0) startB = true;
							if (tmp.compareTo(",") == 0) startB = false;
							if (tmp.compareTo(";") == 0) startB = false;
							if (startB) outB += tmp;
						}

						if (outB.length() > 0)
						{
							// threshold codes: 0=Off, 1=70, 2=75, 3=80, 4=85, 5=90, 6=60, 7=65
							String[] tab = outB.split("h");
							for (String s : tab)
							{
								String[] ob = s.split(":");
								if (ob.length == 2)
								{
									if (ob[1].compareTo("1") == 0)
									{
										if (ob[0].compareTo("0") == 0)
											aManager.GetUnitInfo().TH1 = "";
										else if (ob[0].compareTo("1") == 0)
											aManager.GetUnitInfo().TH1 = "70";
										else if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().TH1 = "75";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().TH1 = "80";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().TH1 = "85";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().TH1 = "90";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().TH1 = "60";
										else if (ob[0].compareTo("7") == 0)
											aManager.GetUnitInfo().TH1 = "65";
									}
									if (ob[1].compareTo("2") == 0)
									{
										if (ob[0].compareTo("0") == 0)
											aManager.GetUnitInfo().TH2 = "";
										else if (ob[0].compareTo("1") == 0)
											aManager.GetUnitInfo().TH2 = "70";
										else if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().TH2 = "75";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().TH2 = "80";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().TH2 = "85";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().TH2 = "90";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().TH2 = "60";
										else if (ob[0].compareTo("7") == 0)
											aManager.GetUnitInfo().TH2 = "65";
									}
									if (ob[1].compareTo("3") == 0)
									{
										if (ob[0].compareTo("0") == 0)
											aManager.GetUnitInfo().TH3 = "";
										else if (ob[0].compareTo("1") == 0)
											aManager.GetUnitInfo().TH3 = "70";
										else if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().TH3 = "75";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().TH3 = "80";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().TH3 = "85";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().TH3 = "90";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().TH3 = "60";
										else if (ob[0].compareTo("7") == 0)
											aManager.GetUnitInfo().TH3 = "65";
									}
								}
							}
						}

						// x
						outB = "";
						startB = false;
						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("x") == 0) startB = true;
							if (tmp.compareTo(",") == 0) startB = false;
							if (tmp.compareTo(";") == 0) startB = false;
							if (startB) outB += tmp;
						}

						if (outB.length() > 0)
						{
							// For x, only codes 2 to 6 are accepted, each stored as the same
							// digit; anything else leaves ER unchanged.
							String[] tab = outB.split("x");
							for (String s : tab)
							{
								String[] ob = s.split(":");
								if (ob.length == 2)
								{
									if (ob[1].compareTo("1") == 0)
									{
										if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().ER1 = "2";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().ER1 = "3";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().ER1 = "4";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().ER1 = "5";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().ER1 = "6";
									}
									if (ob[1].compareTo("2") == 0)
									{
										if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().ER2 = "2";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().ER2 = "3";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().ER2 = "4";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().ER2 = "5";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().ER2 = "6";
									}
									if (ob[1].compareTo("3") == 0)
									{
										if (ob[0].compareTo("2") == 0)
											aManager.GetUnitInfo().ER3 = "2";
										else if (ob[0].compareTo("3") == 0)
											aManager.GetUnitInfo().ER3 = "3";
										else if (ob[0].compareTo("4") == 0)
											aManager.GetUnitInfo().ER3 = "4";
										else if (ob[0].compareTo("5") == 0)
											aManager.GetUnitInfo().ER3 = "5";
										else if (ob[0].compareTo("6") == 0)
											aManager.GetUnitInfo().ER3 = "6";
									}
								}
							}
						}

						outB = "";
						startB = false;
						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("e") == 0) startB = true;
							if (tmp.compareTo(",") == 0) startB = false;
							if (tmp.compareTo(";") == 0) startB = false;
							if (startB) outB += tmp;
							if (tmp.compareTo("e") == 0) outB = "";
						}

						if (outB.length() > 0)
						{
							try
							{
								// e is the only field here that is cleared at its letter, so it is
								// a single number, multiplied by 60: "e8" gives a PrTime of 480.
								// Its own try keeps a bad value from aborting the rest.
								aManager.GetUnitInfo().PrTime = Integer.valueOf(outB) * 60;
							}
							catch (Exception ex)
							{
								aManager.Exception(this, ex);
							}
						}

						// C
						outB = "";
						startB = false;
						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							// The C values go into XC1 to XC3 as raw text, without conversion.
							if (tmp.compareTo("C") == 0) startB = true;
							if (tmp.compareTo(",") == 0) startB = false;
							if (tmp.compareTo(";") == 0) startB = false;
							if (startB) outB += tmp;
						}

						if (outB.length() > 0)
						{
							String[] tab = outB.split("C");
							for (String s : tab)
							{
								String[] ob = s.split(":");
								if (ob.length == 2)
								{
									if (ob[1].compareTo("1") == 0)
										aManager.GetUnitInfo().XC1 = ob[0];
									else if (ob[1].compareTo("2") == 0)
										aManager.GetUnitInfo().XC2 = ob[0];
									else if (ob[1].compareTo("3") == 0)
										aManager.GetUnitInfo().XC3 = ob[0];
								}
							}
						}

						// F
						outB = "";
						startB = false;
						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("F") == 0) startB = true;
							if (tmp.compareTo(",") == 0) startB = false;
							if (tmp.compareTo(";") == 0) startB = false;
							if (startB) outB += tmp;
						}

						if (outB.length() > 0)
						{
							String[] tab = outB.split("F");
							for (String s : tab)
							{
								String[] ob = s.split(":");
								if (ob.length == 2)
								{
									if (ob[1].compareTo("1") == 0)
										aManager.GetUnitInfo().F1 = convertFilter(ob[0]);
									else if (ob[1].compareTo("2") == 0)
										aManager.GetUnitInfo().F2 = convertFilter(ob[0]);
									else if (ob[1].compareTo("3") == 0)
										aManager.GetUnitInfo().F3 = convertFilter(ob[0]);
								}
							}
						}

						// J
						outB = "";
						startB = false;
						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("J") == 0) startB = true;
							if (tmp.compareTo(",") == 0) startB = false;
							if (tmp.compareTo(";") == 0) startB = false;
							if (startB) outB += tmp;
						}

						if (outB.length() > 0)
						{
							String[] tab = outB.split("J");
							for (String s : tab)
							{
								String[] ob = s.split(":");
								if (ob.length == 2)
								{
									if (ob[1].compareTo("1") == 0)
										aManager.GetUnitInfo().J1 = convertFilter(ob[0]);
									else if (ob[1].compareTo("2") == 0)
										aManager.GetUnitInfo().J2 = convertFilter(ob[0]);
									else if (ob[1].compareTo("3") == 0)
										aManager.GetUnitInfo().J3 = convertFilter(ob[0]);
								}
							}
						}

						// Reached only on success; a failure anywhere above ends the pass through
						// next() in the catch.
						readProfileName();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
					next();
				}
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Reads the three profile names from the text after the last "PN,", drops its final character,
	 * and splits on commas. "#7,PN,A,B,C;" yields A, B and C. Any other count of names leaves the
	 * stored names as they were, and the chain continues to readUnitName either way.
	 */
	protected void readProfileName()
	{
		aManager.GetConnection().Send(dName, "#7,PN;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readProfileName: #7,PN;";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						if (result.length() > 0)
						{
							// split
							String[] tab = result.split("PN,");
							if (tab.length > 0)
							{
								String out = tab[tab.length - 1];
								if (out.length() > 0)
								{
									out = out.substring(0, out.length() - 1); // usuwam ";"
								}
								String[] ob = out.split(",");
								if (ob.length == 3) // powinno byc 3 sztuki /profile
								{
									aManager.GetUnitInfo().ProfileName1 = ob[0];
									aManager.GetUnitInfo().ProfileName2 = ob[1];
									aManager.GetUnitInfo().ProfileName3 = ob[2];
								}
							}
						}
						readUnitName();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
					next();
				}

			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Stores the text after the last "UN," without its final character as the unit name. When the
	 * reply has no "UN,", split returns the whole reply, so the whole reply minus its last
	 * character becomes the name.
	 */
	protected void readUnitName()
	{
		aManager.GetConnection().Send(dName, "#7,UN;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readUnitName: #7,UN;";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						if (result.length() > 0)
						{
							// split
							String[] tab = result.split("UN,");
							if (tab.length > 0)
							{
								String out = tab[tab.length - 1];
								if (out.length() > 0)
								{
									out = out.substring(0, out.length() - 1); // usuwam ";"
								}
								aManager.GetUnitInfo().SetUnitName(out);
							}
						}
						// For 104A units the pass ends here; other units go on to the storage and
						// status reads.
						if (is104A)
						{
							next();
						}
						else readUIFreeSpace();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
					next();
				}

			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Inverse of convertDetector, except that an unknown letter gives 2, the same as "S".
	 */
	protected int codeDetector(String d)
	{
		if (d.compareTo("I") == 0) return 0;
		if (d.compareTo("F") == 0) return 1;
		if (d.compareTo("S") == 0) return 2;
		return 2;
	}

	/**
	 * Maps the device codes 0, 1 and 2 to the detector letters I, F and S; an unknown code gives
	 * "".
	 */
	private String convertDetector(String d)
	{
		if (d.compareTo("0") == 0) return "I";
		if (d.compareTo("1") == 0) return "F";
		if (d.compareTo("2") == 0) return "S";
		return "";
	}

	/**
	 * Inverse of convertFilter; an unknown letter gives 2, the same as "A".
	 */
	protected int codeFilter(String f)
	{
		if (f.compareTo("Z") == 0) return 1;
		if (f.compareTo("A") == 0) return 2;
		if (f.compareTo("C") == 0) return 3;
		return 2;
	}

	/**
	 * Maps the device codes 1, 2 and 3 to the filter letters Z, A and C; an unknown code gives "".
	 */
	private String convertFilter(String f)
	{
		if (f.compareTo("1") == 0) return "Z";
		if (f.compareTo("2") == 0) return "A";
		if (f.compareTo("3") == 0) return "C";
		return "";
	}

	/**
	 * Reads the unit clock with a 5000 timeout. The reply carries six fields after "RT,", and
	 * fields a,b,c,d,e,f are rearranged to "f-e-d a:b:c" before being passed to SetUnitTime. Any
	 * other field count leaves the time unchanged.
	 */
	protected void readUnitTime()
	{
		aManager.GetConnection().Send(dName, "#7,RT;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readResult.IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						if (result.length() == 0)
						{
							next();
							return;
						}
						// Removes the trailing ";" before splitting.
						String str = result.substring(0, result.length() - 1);
						if (str.length() > 6) // bez 6 bedzie wyjatek poza tablica
						{
							String[] tab = str.split("RT,");
							if (tab.length == 2)
							{
								tab = tab[1].split(",");
								if (tab.length == 6)
								{
									str = tab[5] + "-" + tab[4] + "-" + tab[3] + " " + tab[0] + ":"
											+ tab[1] + ":" + tab[2];
									aManager.GetUnitInfo().SetUnitTime(str);
								}
							}

						}
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
				}

				// next() runs even when working is false, unlike most other handlers.
				next();
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		}, 5000);
	}

	/**
	 * Reads the h and j alarm flags. An h of "0" sets action 1 and shows the warning dialog, while
	 * any other h sets action 0. A j of "0" then sets action 2 and shows the limit dialog, so when
	 * both are "0" action ends as 2. The chain continues to readWaveMarkerStatus even after an
	 * exception.
	 */
	private void readUIAlarms()
	{
		// This snapshot is what WarningMessage and LimitMessage check, so the dialogs appear only
		// while the unit was running when the alarms were polled.
		StartOptions = aManager.GetUnitInfo().started();
		aManager.GetConnection().Send(dName, "#2,1,hj;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readUIAlarms().IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						int l = result.length();
						String out = "";
						boolean start = false;

						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("h") == 0) start = true;
							if (tmp.compareTo(",") == 0) start = false;
							if (tmp.compareTo(";") == 0) start = false;
							if (start) out += tmp;
							if (tmp.compareTo("h") == 0) out = "";
						}
						if (out.length() > 0)
						{
							if (out.compareTo("0") == 0)
							{
								aManager.GetUnitInfo().action = 1;
								WarningMessage();
							}
							else
							{
								aManager.GetUnitInfo().action = 0;
							}
						}

						out = "";
						start = false;

						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("j") == 0) start = true;
							if (tmp.compareTo(",") == 0) start = false;
							if (tmp.compareTo(";") == 0) start = false;
							if (start) out += tmp;
							if (tmp.compareTo("j") == 0) out = "";
						}

						if (out.length() > 0)
						{
							if (out.compareTo("0") == 0)
							{
								aManager.GetUnitInfo().action = 2;
								LimitMessage(Window104A.ProfileNumber.P1);
							}
						}
						readWaveMarkerStatus();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
					readWaveMarkerStatus();
				}
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Chooses the query by firmware string. The comparison is lexicographic, so "1.03.9" sorts
	 * before "1.04.1" and gets the XG? form, while "1.04.1" and later get EW,?. Both handlers
	 * store WaveTriggerStatus, refresh the status controls, and end the pass with next().
	 */
	private void readWaveMarkerStatus()
	{
		if (aManager.GetUnitInfo().firmware.compareTo("1.04.1") < 0) // stary firmvare
		{
			aManager.GetConnection().Send(dName, "#1,XG?;", new IStringResult()
			{

				@Override
				public String toString()
				{
					return "readWaveMarkerStatus().IstringResult";
				}

				@Override
				public void Loaded(String result)
				{
					try
					{
						if (working)
						{
							int l = result.length();
							String out = "";
							boolean start = false;

							for (int i = 0; i < (l - 1); i++)
							{
								String tmp = result.substring(i, i + 1);

								if (tmp.compareTo("G") == 0) start = true;
								if (tmp.compareTo(",") == 0) start = false;
								if (tmp.compareTo(";") == 0) start = false;
								if (start) out += tmp;
								if (tmp.compareTo("G") == 0) out = "";
							}
							if (out.length() > 0)
							{
								aManager.GetUnitInfo().WaveTriggerStatus = out;
							}
							GetWindow().fillStatusControls();
						}
					}
					catch (Exception ex)
					{
						aManager.Exception(this, ex);
					}
					next();
				}

				@Override
				public void Warning(String message)
				{
					aManager.ShowMessage("Warning:" + message);
				}
			});
		}
		else aManager.GetConnection().Send(dName, "#7,EW,?;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readWaveMarkerStatus().IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						int l = result.length();
						String out = "";
						boolean start = false;

						for (int i = 0; i < (l - 1); i++)
						{
							String tmp = result.substring(i, i + 1);

							if (tmp.compareTo("W") == 0) start = true;
							// In this scan a comma clears the collected text instead of stopping
							// the capture, so what is kept comes from the last comma after W.
							if (tmp.compareTo(",") == 0) out = "";
							if (tmp.compareTo(";") == 0) start = false;
							if (start) out += tmp;
							if (tmp.compareTo("W") == 0) out = "";
						}
						if (out.length() > 0)
						{
							aManager.GetUnitInfo().WaveTriggerStatus = out;
						}
						GetWindow().fillStatusControls();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
				}
				next();
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Makes the warning dialog appear once per run; refreshOnStart clears it.
	 */
	protected static boolean warningClicked = false;

	/**
	 * Static flag cleared by refreshOnStart; LimitMessage itself checks UnitInfo.limitCliced.
	 */
	protected static boolean limitClicked = false;

	/**
	 * Raises the warning dialog once per run while the unit was running. The flag is set before
	 * the dialog is posted, so polls that follow cannot stack dialogs. The window is woken, and
	 * the dialog is built on the UI thread with large text.
	 */
	protected void WarningMessage()
	{
		if (!warningClicked && (StartOptions == 1))
		{
			warningClicked = true;
			GetWindow().WakeUp(aManager.GetUnitInfo());
			aManager.GetStartActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						String message = "";
						if (is104A) message = Labels.WarningReached104;
						else message = Labels.WarningReached;

						final Dialog dialog = new Dialog(aManager.GetStartActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.custom_dialog);
						TextView t = (TextView) dialog.findViewById(R.id.textView1);
						t.setTextSize(40);
						t.setText(message);
						Button b = (Button) dialog.findViewById(R.id.button1);
						b.setText(Labels.Ok);
						b.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								dialog.cancel();
							}
						});

						dialog.show();
					}
					catch (Exception ex)
					{
						aManager.ShowMessage("ERR:ShowMessage :"
								+ ex.getMessage());

					}
				}
			});
		}
	};

	/**
	 * Same as WarningMessage, but its once-only flag lives on the UnitInfo for this device, so
	 * each unit shows its own limit dialog.
	 */
	protected void LimitMessage(Window104A.ProfileNumber p)
	{
		UnitInfo uInfo = aManager.GetUnitInfo(dName);
		if (!uInfo.limitCliced && (StartOptions == 1))
		{
			uInfo.limitCliced = true;
			GetWindow().WakeUp(uInfo);
			String s = "";
			if (is104A) s = Labels.LimitReached104;
			else s = Labels.LimitReached;
			final String s1 = s;

			aManager.GetStartActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						final Dialog dialog = new Dialog(aManager.GetStartActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.custom_dialog);
						TextView t = (TextView) dialog.findViewById(R.id.textView1);
						t.setTextSize(40);
						t.setText(s1);
						Button b = (Button) dialog.findViewById(R.id.button1);
						b.setText(Labels.Ok);
						b.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.cancel();
							}
						});

						dialog.show();
					}
					catch (Exception ex)
					{
						aManager.ShowMessage("ERR:ShowMessage :"
								+ ex.getMessage());

					}
				}
			});
		}
	}

	/**
	 * Stores the integer after "BS," as the battery level. The chain continues to readUIIsSitting
	 * even when parsing fails.
	 */
	private void readUIBattery()
	{
		aManager.GetConnection().Send(dName, "#7,BS;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readResult.IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						String[] tab = result.split("BS,");

						if (tab.length > 1)
						{
							tab = tab[1].split(";");
							aManager.GetUnitInfo().battery = Integer.valueOf(tab[0]);
						}
						readUIIsSitting();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
					readUIIsSitting();
				}
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * A PR value of 1 sets isSittingOn; any other number, or a reply without "PR,", clears it. The
	 * chain continues to readUIAlarms.
	 */
	private void readUIIsSitting()
	{
		aManager.GetConnection().Send(dName, "#7,PR;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readResult.IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						String[] tab = result.split("PR,");

						if (tab.length > 1)
						{
							tab = tab[1].split(";");
							int out = Integer.valueOf(tab[0]);
							aManager.GetUnitInfo().isSittingOn = (out == 1);
						}
						else aManager.GetUnitInfo().isSittingOn = false;

						readUIAlarms();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
					readUIAlarms();
				}
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Storage reads happen at most once per minute, or at once while freeSpace is still negative.
	 * Between reads the chain jumps straight to readUIIsSitting, so total space and battery are
	 * refreshed only together with free space.
	 */
	private void readUIFreeSpace()
	{
		if (isTimeToReadFreeSpace() || (aManager.GetUnitInfo().freeSpace < 0))
		{
			// Units with hasExtraResult never query storage: urban monitoring ends the pass, and
			// the rest go on to the alarm reads.
			if (aManager.GetUnitInfo().hasExtraResult)
			{
				if (Config.IsUrbanMonitoring()) next();
				else readUIAlarms();
			}
			else aManager.GetConnection().Send(dName, "#7,NF;", new IStringResult()
			{

				@Override
				public String toString()
				{
					return "readResult.IstringResult";
				}

				@Override
				public void Loaded(String result)
				{
					try
					{
						if (working)
						{
							String[] tab = result.split("NF,");

							if (tab.length > 1)
							{
								tab = tab[1].split(";");

								long free = Long.valueOf(tab[0]);
								if (free < 0) free = 0;
								// The device value is multiplied by 512, so 1000 is stored as
								// 512000. Negative values are clamped to 0 first.
								aManager.GetUnitInfo().freeSpace = free * 512;
							}
							readUITotalSpace();
						}
					}
					catch (Exception ex)
					{
						aManager.Exception(this, ex);
						readUITotalSpace();
					}
				}

				@Override
				public void Warning(String message)
				{
					aManager.ShowMessage("Warning:" + message);
				}
			});
		}
		else
		{
			readUIIsSitting();
		}
	}

	/**
	 * Reads total space the same way as free space (clamped at 0, times 512), then continues to
	 * readUIBattery even after a failure.
	 */
	private void readUITotalSpace()
	{
		aManager.GetConnection().Send(dName, "#7,NS;", new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readResult.IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (working)
					{
						String[] tab = result.split("NS,");

						if (tab.length > 1)
						{
							tab = tab[1].split(";");

							long total = Long.valueOf(tab[0]);
							if (total < 0) total = 0;
							aManager.GetUnitInfo().totalSpace = total * 512;
						}
						readUIBattery();
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
					readUIBattery();
				}
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		});
	}

	/**
	 * Short duration text: 3725 s gives "1h 2m", 7200 s gives "2h", under a minute gives "<m". 25
	 * hours or more gives ">24h", while exactly 24 hours still prints as hours and minutes.
	 */
	protected String formatTimeToMin(int val)
	{
		int hour, min, sek;
		hour = val / 3600;
		val = val - hour * 3600;
		min = val / 60;
		val = val - min * 60;
		sek = val;

		String out = "";
		if (hour > 24) return ">24h";
		if (hour > 0)
		{
			out += String.valueOf(hour);
			out += "h";
		}
		if (min > 0)
		{
			if (out.length() > 0) out += " ";
			out += String.valueOf(min);
			out += "m";
		}
		if (out.length() == 0) out = "<m";
		return out;
	}

	/**
	 * Called by the timer on every tick. A missing or non-numeric intTime is passed to
	 * aManager.Exception on every tick instead of updating the view.
	 */
	public void formatIntTime(String out, int tVresult)
	{
		try
		{

			int val = Integer.valueOf(out);
			String s = formatTime(val);
			GetWindow().SetTextViewValue(tVresult, " " + s + " ");
		}
		catch (Exception ex)
		{
			aManager.Exception(this, ex);
		}

	}

	/**
	 * Writes a duration into a view: 3725 gives "1h 2min ", 3600 gives "1h 0min ", 30 gives "<min
	 * ". Exactly 0 shows Labels.Alarm and starts the view blinking. Non-numeric input throws to
	 * the caller.
	 */
	protected void formatTime(String out, int tVresult)
	{
		int val = Integer.valueOf(out);
		int hour, min, sek;
		hour = val / 3600;
		val = val - hour * 3600;
		min = val / 60;
		val = val - min * 60;
		sek = val;

		String s = "";
		String s1;
		if (hour > 24) s1 = ">24h";
		else
		{
			if (hour > 0) s = hour + "h ";
			if (min > 9) s1 = s + min + "min ";
			else if ((min == 0) && (hour == 0))
			{
				s1 = "<min ";
				if (sek == 0) s1 = Labels.Alarm;
			}
			else s1 = s + min + "min ";
		}

		GetWindow().SetTextViewValue(tVresult, s1);
		if (s1.compareTo(Labels.Alarm) == 0) GetWindow().StartBlinking(tVresult);
	}

	/**
	 * Converts a logarithmic value to a linear one through UnitsConv, using the unit's reference
	 * level and the ftWd filter, rounds it to two decimals, and shows it with a dot separator
	 * whatever the locale.
	 */
	public double toLinear(double val, int tVresult, int tVunits)
	{
		double ref = aManager.GetUnitInfo().referenceLevel;
		FilterType ft = new FilterType(FilterType.ftWd, true);

		double result = UnitsConv.logToLinMetric(val, ref, ft);

		// Math.round on the value times 100: 0.12345 becomes 12, which gives 0.12.
		result = Math.round(result * 100) / 100.00;
		String out = String.format("%.2f", result).replace(",", ".");

		GetWindow().SetTextViewValue(tVunits, "m/s");
		GetWindow().SetTextViewValue(tVresult, out);

		return result;
	}

	public double toLinear(String out, int tVresult, int tVunits)
	{
		double val = Double.valueOf(out);
		return toLinear(val, tVresult, tVunits);
	}

	/**
	 * Requests logged time history with an 8000 timeout; the last argument is 2 while the chart
	 * FIFO is empty and 1 otherwise. Only the first TH block in the reply is used. An unknown mask
	 * shows the logger warning once and ends the pass.
	 */
	protected void readTimeHistory()
	{
		String command = "#7,TH,6318,1;";
		if (LinearChartView.FiFoIsEmpty()) command = "#7,TH,6318,2;";
		aManager.GetConnection().Send(dName, command, new IStringResult()
		{

			@Override
			public String toString()
			{
				return "readResult.IstringResult";
			}

			@Override
			public void Loaded(String result)
			{
				try
				{
					if (!working) return;
					if (result.length() == 0)
					{
						next();
						return;
					}
					// Two trailing characters are removed before splitting on commas.
					String str = result.substring(0, result.length() - 2);
					String[] tab = str.split(",");

					for (int i = 0; i < tab.length; i++)
					{
						if (tab[i].compareTo("TH") == 0)
						{
							// A TH token at the very end has no data, so the pass ends there.
							if (i + 1 == tab.length)
							{
								next();
								return;
							}
							i = i + 1;
							String s = tab[i];
							String mask = tab[i + 1]; // mask
							// After TH come one value and the mask. The mask fixes how many values
							// follow per sample, and the step, count, marker id, date and time
							// come before the values.
							if ((mask.compareTo("6318") != 0) && (mask.compareTo("2108") != 0))
							{
								if (!loggerWarningShown) aManager.ShowMessage(Labels.LoggerIsNotCorrectlySet);
								loggerWarningShown = true;
								next();
								return;
							}
							String logerStep = "";
							String counter = "";
							String markerID = "";
							String date = "";
							String time = "";

							if (mask.compareTo("2108") == 0)
							{
								logerStep = tab[i + 2];
								counter = tab[i + 3];
								markerID = tab[i + 4];
								date = tab[i + 5];
								time = tab[i + 6];
								int c = Integer.valueOf(counter);
								String[] valuesX_RMS = new String[c];
								String[] valuesY_RMS = new String[c];
								String[] valuesZ_RMS = new String[c];

								// values follow as X, Y, Z triples
								int data = 0;
								// With mask 2108 each sample has three values. For count 2 and
								// values v0 to v5, X gets [v0,v3], Y gets [v1,v4] and Z gets
								// [v2,v5]. Positions past the end of the reply become "".
								for (int cc = 0; cc < (c * 3); cc++)
								{
									if (tab.length > (i + 7) + cc)
										valuesX_RMS[data] = tab[(i + 7) + cc];
									else
										valuesX_RMS[data] = "";
									cc++;
									if (tab.length > (i + 7) + cc)
										valuesY_RMS[data] = tab[(i + 7) + cc];
									else
										valuesY_RMS[data] = "";
									cc++;
									if (tab.length > (i + 7) + cc)
										valuesZ_RMS[data] = tab[(i + 7) + cc];
									else
										valuesZ_RMS[data] = "";
									data++;
								}

								LinearChartView.SetData(date, time, valuesX_RMS, channel.X, logerStep,
										"RMS");
								LinearChartView.SetData(date, time, valuesY_RMS, channel.Y, logerStep,
										"RMS");
								LinearChartView.SetData(date, time, valuesZ_RMS, channel.Z, logerStep,
										"RMS");

								// Setting i to the length ends the outer loop, so any later TH
								// blocks are ignored.
								i = tab.length;
							}
							else if (mask.compareTo("6318") == 0)
							{
								logerStep = tab[i + 2];
								counter = tab[i + 3];
								markerID = tab[i + 4];
								date = tab[i + 5];
								time = tab[i + 6];
								int c = Integer.valueOf(counter);

								String[] valuesX_RMS = new String[c];
								String[] valuesY_RMS = new String[c];
								String[] valuesZ_RMS = new String[c];
								String[] valuesX_VDV = new String[c];
								String[] valuesY_VDV = new String[c];
								String[] valuesZ_VDV = new String[c];

								// values follow as RMS/VDV pairs for X, Y, Z
								int data = 0;
								// With mask 6318 each sample has six values, in the order X RMS, X
								// VDV, Y RMS, Y VDV, Z RMS, Z VDV; missing values become "".
								for (int cc = 0; cc < (c * 6); cc++)
								{
									if (tab.length > (i + 7) + cc)
										valuesX_RMS[data] = tab[(i + 7) + cc];
									else
										valuesX_RMS[data] = "";
									cc++;
									if (tab.length > (i + 7) + cc)
										valuesX_VDV[data] = tab[(i + 7) + cc];
									else
										valuesX_VDV[data] = "";
									cc++;
									if (tab.length > (i + 7) + cc)
										valuesY_RMS[data] = tab[(i + 7) + cc];
									else
										valuesY_RMS[data] = "";
									cc++;
									if (tab.length > (i + 7) + cc)
										valuesY_VDV[data] = tab[(i + 7) + cc];
									else
										valuesY_VDV[data] = "";
									cc++;
									if (tab.length > (i + 7) + cc)
										valuesZ_RMS[data] = tab[(i + 7) + cc];
									else
										valuesZ_RMS[data] = "";
									cc++;
									if (tab.length > (i + 7) + cc)
										valuesZ_VDV[data] = tab[(i + 7) + cc];
									else
										valuesZ_VDV[data] = "";
									data++;
								}

								LinearChartView.SetData(date, time, valuesX_RMS, channel.X, logerStep,
										"RMS");
								LinearChartView.SetData(date, time, valuesY_RMS, channel.Y, logerStep,
										"RMS");
								LinearChartView.SetData(date, time, valuesZ_RMS, channel.Z, logerStep,
										"RMS");
								LinearChartView.SetData(date, time, valuesX_VDV, channel.X, logerStep,
										"VDV");
								LinearChartView.SetData(date, time, valuesY_VDV, channel.Y, logerStep,
										"VDV");
								LinearChartView.SetData(date, time, valuesZ_VDV, channel.Z, logerStep,
										"VDV");

								i = tab.length;
							}
						}
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
				}

				next();
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage("Warning:" + message);
			}
		}, 8000);
	}

	/**
	 * Queues a bp query after connecting and compares the unit's stored connection pin with
	 * aManager.verifyPin of the reply text. On a mismatch it closes the connection, waits a
	 * second, reopens the connection window, waits again, asks for the correct pin, and returns
	 * without next(). On a match it queues DN,400.
	 */
	public void OnConnectCommand(final String name)
	{
		this.AddExtraCommand(new ExtraCommand("#7,bp;", new IStringResult()
		{
			@Override
			public void Loaded(String result)
			{
				try
				{
					String[] tab = result.split(",bp,");
					if (tab.length == 2)
					{
						UnitInfo uInfo = aManager.GetUnitInfo(name);
						String tmp = tab[1];
						if (tmp.length() > 1) tmp = tmp.substring(0, tmp.length() - 1);
						// The reply text after ",bp," loses its final character before the
						// comparison. A reply without exactly one ",bp," skips the check and just
						// continues.
						if (uInfo.GetConnectionPin().compareTo(aManager.verifyPin(tmp)) != 0)
						{
							aManager.GetConnection().Close();
							// These sleeps block the callback thread, which spaces the close, the
							// window reopen and the pin dialog one second apart.
							Thread.sleep(1000);
							aManager.OpenConnectionWindow(name);
							Thread.sleep(1000);
							aManager.SetPinDialog(uInfo, null, Labels.SetCorectPin);
							return;
						}
						else
						{
							AddExtraCommand(new ExtraCommand("#7,DN,400;", new IStringResult()
							{

								@Override
								public void Loaded(String result)
								{
									next();
								}

								@Override
								public void Warning(String message)
								{
									aManager.ShowMessage(message);
								}
							}));
						}
					}
				}
				catch (Exception ex)
				{
					aManager.Exception(this, ex);
				}
				next();
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage(message);
			}
		}));
	}

	/**
	 * Queues MM,1,1, which the unit receives as a block-marker start; the matching stop is MM,1,2.
	 */
	public void StartBlockMarker()
	{
		this.AddExtraCommand(new ExtraCommand("#7,MM,1,1;", new IStringResult()
		{
			@Override
			public void Loaded(String result)
			{
				next();
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage(message);
			}
		}));

	}

	public void StopBlockMarker()
	{
		this.AddExtraCommand(new ExtraCommand("#7,MM,1,2;", new IStringResult()
		{
			@Override
			public void Loaded(String result)
			{
				next();
			}

			@Override
			public void Warning(String message)
			{
				aManager.ShowMessage(message);
			}
		}));

	}

	/**
	 * Background loop that redraws this device's integration time about five times a second until
	 * End is called or the manager is closing.
	 */
	private class MyTimer extends Thread
	{
		/**
		 * Read by the loop only after each sleep, so End takes effect within one 200 ms tick.
		 */
		private boolean isRun = true;

		@Override
		public String toString()
		{
			return "MyThread.MyTimerThread";
		}

		public void End()
		{
			isRun = false;
		}

		public void run()
		{
			super.run();

			try
			{
				while (true)
				{
					// Checked before drawing, so nothing is formatted once the manager has begun
					// closing.
					if (aManager.IsClosing()) break;
					formatIntTime(aManager.GetUnitInfo(dName).intTime, tVIntTime);
					sleep(200);

					if (isRun == false) break;
				}
			}
			catch (Exception ex)
			{
				aManager.Exception(this, ex);
			}
			// Clearing the field after the loop ends shows that no timer is running.
			timer = null;
		}
	}
}
