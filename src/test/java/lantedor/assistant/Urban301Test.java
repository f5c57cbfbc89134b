/*
 * Opens the 301 screen by long-pressing the device list's bottom bar and then tapping a unit. It
 * checks the screen's readings, spectrum chart and menus, and the upload of results to a local
 * LiveResultsServer. @Before gives the GPS provider a last known position and starts the server.
 * @After closes the window and the app, turns urban monitoring off if it is on, and closes the
 * server, so neither Config state nor running threads carry into the next test. Uploads are
 * expected only while the unit is measuring, so tests call startMeasuring() before checking what
 * the server received.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;

import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Time;
import lantedor.assistant.UI.Window301;
import stubs.Instrument;
import stubs.LiveResultsServer;

/** Urban monitoring: the 301 screen opened from the device list, and its live-results upload. */
@RunWith(RobolectricTestRunner.class)
public class Urban301Test extends AppHarness {
	/**
	 * 56795 is the serial that also appears in the upload URL and in the config header.
	 */
	private static final String NAME = "SV 104A #56795";
	private static final String URL = "http://live-results.example:8080/setLiveResults.php?station=56795:<STATION_KEY_56795>";
	/**
	 * Receives the app's GET requests, and received holds them in arrival order.
	 */
	private final LiveResultsServer server = new LiveResultsServer();
	private Instrument unit;

	@Before
	public void placeAndServe() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The position set here is what the Geolocalization header reports, to five decimals.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(52.2297);
		l.setLongitude(21.0122);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		server.Start();
	}

	/** Leaves the screen and the app, so no thread of this test talks to the next one's. */
	@After
	public void closeAppAndServer() throws Exception {
		if (activity != null) {
			manager().GetActiveWindow().Close();
			manager().Closing();
		}
		// open301 turns urban monitoring on, and Config would otherwise keep that setting past
		// this test.
		if (Config.IsUrbanMonitoring()) Config.ToggleUrbanMonitoring();
		server.Close();
	}

	/** Long press on the list's bottom bar, tap the unit, wait for its first Leq. */
	private void open301() throws Exception {
		unit = unit(NAME, "1234", true, true);
		startAndFind(NAME);
		activity.findViewById(R.id.menuBottom).performLongClick();
		tap(NAME);
		// Waits up to 30 s for the first LAeq. If the wait fails, the message lists the commands
		// the unit received.
		assertTrue(unit.received.toString(), runUntil(30000, () -> text(R.id.textVResult1) != null && text(R.id.textVResult1).length() > 0));
	}

	/** Starts and waits until the app has taken the answer (which clears its command queue) and polls on. */
	private void startMeasuring() throws Exception {
		activity.findViewById(R.id.iconImageStart).performClick();
		// Requires that "#1,S1;" is not the last command received, meaning the app has sent
		// something after it.
		assertTrue(unit.received.toString(), runUntil(10000, () -> unit.state == 1 && unit.received.lastIndexOf("#1,S1;") < unit.received.size() - 1));
	}

	private Window301 window() {
		return (Window301) manager().GetActiveWindow();
	}

	/**
	 * Searches every dialog shown so far, because several can be open at once.
	 */
	private static boolean shown(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = (TextView) d.findViewById(R.id.textView1);
			if (d.isShowing() && t != null && message.equals(t.getText().toString())) return true;
		}
		return false;
	}

	private LiveResultsServer.Request lastSent() {
		return server.received.get(server.received.size() - 1);
	}

	/** Whether the server soon gets a point whose Status header is this. */
	private boolean sentWithStatus(String status) throws Exception {
		// Only the newest request is checked.
		return runUntil(5000, () -> !server.received.isEmpty() && status.equals(lastSent().headers.get("Status")));
	}

	@Test
	public void longPressThenTapOpensThe301ScreenWithLeqPeakAndSpl() throws Exception {
		open301();
		shows(R.id.textViewTitle, "SV 104A");
		shows(R.id.textVResult1Label, "LAeq");
		shows(R.id.textVResult1, "85.2");
		shows(R.id.textVResult2Label, "LCpeak");
		shows(R.id.textVResult2, "121.3");
		shows(R.id.textVResult3Label, "LAS");
		shows(R.id.textVResult3, "83.5");
		unit.leq[0] = 91.44;
		// A changed LAeq on the unit shows rounded to one decimal, so 91.44 reads 91.4.
		shows(R.id.textVResult1, "91.4");
	}

	@Test
	public void spectrumChartShowsThe31Bands() throws Exception {
		open301();
		View chart = ((ViewGroup) activity.findViewById(R.id.layGraph)).getChildAt(0);
		DefaultCategoryDataset data = ReflectionHelpers.getField(chart, "dataS");
		assertTrue(runUntil(5000, () -> {
			// Each poll draws the chart into an off-screen bitmap and then checks the dataset.
			chart.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
			return data.getCategoryCount() == 31;
		}));
		for (int i = 0; i < 31; i++) {
			// Chart values are band levels plus 200, so subtracting 200 gives the unit's band
			// level.
			assertEquals(unit.spectrum[i], data.getValue(i, 0) - 200, 0.006);
		}
	}

	@Test
	public void theSpectrumIsFoundBehindALateReply() throws Exception {
		open301();
		unit.spectrumLead = "#1;"; // an earlier reply still on its way
		unit.spectrum[0] = 70;
		View chart = ((ViewGroup) activity.findViewById(R.id.layGraph)).getChildAt(0);
		DefaultCategoryDataset data = ReflectionHelpers.getField(chart, "dataS");
		assertTrue(runUntil(15000, () -> {
			chart.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
			// Band 0, set to 70, should show as 270 once the reply is read past the leading "#1;".
			return data.getCategoryCount() == 31 && Math.abs(data.getValue(0, 0) - 270) < 0.006;
		}));
	}

	@Test
	public void whileMeasuringResultsGoToTheServerWithTheCodesHeaders() throws Exception {
		open301();
		run(1500);
		// Nothing is uploaded before measuring starts.
		assertEquals("nothing is sent while stopped", 0, server.received.size());
		startMeasuring();
		assertTrue(runUntil(8000, () -> server.received.size() >= 2));
		LiveResultsServer.Request r = lastSent();
		assertEquals("GET " + URL + " HTTP/1.1", r.line);
		// Res_main carries LAeq, peak and SPL with two decimals, matching the 85.2, 121.3 and 83.5
		// shown on screen.
		assertTrue(r.headers.get("Res_main"), r.headers.get("Res_main").matches("#2,1,R85.20,P121.30,S83.50,T\\d+;"));
		assertTrue(r.headers.get("Datetime"), r.headers.get("Datetime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("0", r.headers.get("Status"));
		assertEquals("52.22970,21.01220", r.headers.get("Geolocalization"));
		assertEquals("#1,U104,N56795,W1.04.2,M1,C2:1,F2:1,J3:1,f3;", r.headers.get("Conf_main_1"));
		String octave = r.headers.get("Res_octave");
		assertTrue(octave, octave.startsWith("#3;"));
		// After the "#3;" prefix, the Base64 payload holds 3 header bytes plus 62 data bytes (2
		// per band for 31 bands), and byte 1 holds 62.
		byte[] b = Base64.decode(octave.substring(3), Base64.DEFAULT);
		assertEquals(3 + 62, b.length);
		assertEquals(62, b[1]);
		// The last band sits in bytes 63 and 64, low byte first, in hundredths. For example, 75.43
		// gives 7543 = 0x1D77, so b[63] is 0x77 and b[64] is 0x1D. The & 255 undoes Java's signed
		// bytes.
		assertEquals(Math.round(unit.spectrum[30] * 100), (b[63] & 255) + (b[64] & 255) * 256, 1);
	}

	@Test
	public void aFailedSendIsKeptAndSentAgainWhenTheServerAnswers() throws Exception {
		open301();
		// While the server is stopped, requests fail and raise an error toast.
		server.Stop();
		startMeasuring();
		assertTrue(runUntil(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Connection SvanNet Error")));
		run(3000);
		long restart = System.currentTimeMillis();
		server.Start();
		assertTrue("a point made while the server was down arrives", runUntil(8000, () -> {
			for (LiveResultsServer.Request r : server.received.toArray(new LiveResultsServer.Request[0])) {
				// A Datetime more than 2 s before the restart marks a point made during the
				// outage, kept, and sent later.
				if (Time.getMiliSecond(r.headers.get("Datetime"), "yyyy-MM-dd HH:mm:ss") < restart - 2000) return true;
			}
			return false;
		}));
	}

	@Test
	public void withoutAPositionTheLocationPromptShowsAndNothingIsSent() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With no enabled provider and no last position, the app asks to turn on GPS.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		open301();
		assertTrue(runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Labels.DoYouWantTurnGPS, shadowOf(prompt).getMessage().toString());
		prompt.cancel();
		startMeasuring();
		run(2000);
		// Without a position no point is sent, even while measuring.
		assertEquals(0, server.received.size());
	}

	@Test
	public void markerTapStartsAndStopsTheBlockMarkerAndMarksTheStatus() throws Exception {
		open301();
		shows(R.id.textVStatus, "press to activate marker");
		// GetMarkerStatus maps its two flags to codes: neither gives 0, first only gives 4, second
		// only gives 2, and both give 7.
		assertEquals("0", window().GetMarkerStatus(false, false));
		assertEquals("4", window().GetMarkerStatus(true, false));
		assertEquals("2", window().GetMarkerStatus(false, true));
		startMeasuring();
		// Tapping this layout toggles the marker. "#7,MM,1,1;" starts it and "#7,MM,1,2;" stops
		// it.
		activity.findViewById(R.id.layGraph1__).performClick();
		shows(R.id.textVStatus, "marker - active");
		assertTrue(runUntil(5000, () -> unit.received.contains("#7,MM,1,1;")));
		assertEquals("7", window().GetMarkerStatus(true, true));
		// While the marker is active, the upload's Status header is 1.
		assertTrue(sentWithStatus("1"));
		activity.findViewById(R.id.layGraph1__).performClick();
		shows(R.id.textVStatus, "press to activate marker");
		assertTrue(runUntil(5000, () -> unit.received.contains("#7,MM,1,2;")));
	}

	@Test
	public void alarmLevelDialogSetsTheLevelsThatRaiseWarningAndLimit() throws Exception {
		open301();
		chooseMenu("Set alarm level");
		Dialog d = ShadowDialog.getLatestDialog();
		EditText alarm = (EditText) d.findViewById(R.id.editText1), warning = (EditText) d.findViewById(R.id.editText2);
		// The defaults are 120.0 for the alarm level and 100.0 for the warning level.
		assertEquals("120.0", alarm.getText().toString());
		assertEquals("100.0", warning.getText().toString());
		// A comma is accepted as the decimal point, so "83,4" sets 83.4.
		alarm.setText("83,4");
		warning.setText("x");
		d.findViewById(R.id.button1).performClick();
		assertTrue("a bad warning level keeps the dialog open", d.isShowing());
		// The valid alarm level is applied even though the dialog stays open because of the bad
		// warning level.
		assertEquals(83.4, manager().AlarmLevel, 0);
		assertEquals(100, manager().WarningLevel, 0);
		warning.setText("70");
		d.findViewById(R.id.button1).performClick();
		assertFalse(d.isShowing());
		assertEquals(70, manager().WarningLevel, 0);
		run(1500);
		assertFalse("no level dialog while stopped", shown(Labels.WarningReached104) || shown(Labels.LimitReached104));
		startMeasuring();
		// SPL of 83.5 is above both 83.4 and 70, so both dialogs show once measuring starts.
		assertTrue(runUntil(5000, () -> shown(Labels.WarningReached104) && shown(Labels.LimitReached104)));
		assertTrue("limit and warning reached", sentWithStatus("6"));
	}

	@Test
	public void onlyALevelThatSplExceedsRaisesItsDialog() throws Exception {
		open301();
		manager().AlarmLevel = 83.5; // SPL equal to the alarm level does not pass it
		manager().WarningLevel = 83.4;
		startMeasuring();
		// 83.5 passes only the 83.4 warning, so Status is 2, compared with 6 when both levels are
		// passed.
		assertTrue(runUntil(5000, () -> shown(Labels.WarningReached104)));
		run(1500);
		assertFalse(shown(Labels.LimitReached104));
		assertTrue(sentWithStatus("2"));
	}

	@Test
	public void identFromTheMenuRenamesAndIdentifiesTheUnit() throws Exception {
		open301();
		// the dialog holds the name the unit reported, once its "#7,UN;" reply is in
		assertTrue(runUntil(20000, () -> "SV 104A".equals(manager().GetUnitInfo().GetUnitName())));
		chooseMenu(Labels.Ident);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText name = (EditText) d.findViewById(R.id.editText1);
		assertEquals("SV 104A", name.getText().toString());
		name.setText("Main Street");
		d.findViewById(R.id.button1).performClick();
		assertTrue(runUntil(5000, () -> "Main Street".equals(unit.unitName)));
		// The rename "#7,UN,Main Street;" is followed by the identify command "#7,DN,400;".
		assertTrue(runUntil(5000, () -> unit.received.lastIndexOf("#7,DN,400;") > unit.received.indexOf("#7,UN,Main Street;")));
	}

	@Test
	public void turnOffFromTheMenuStopsAndPowersOffThenShowsTheDeviceList() throws Exception {
		open301();
		startMeasuring();
		chooseMenu(Labels.CloseDevice);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(8000, () -> !unit.on));
		// Stop comes before power off, and the unit ends in the stopped state.
		assertTrue(unit.received.indexOf("#1,S0;") < unit.received.indexOf("#7,PO;"));
		assertEquals(0, unit.state);
		assertTrue(runUntil(10000, () -> Labels.Connection.equals(text(R.id.textViewTitle))));
	}

	@Test
	public void exitFromTheMenuClosesTheApp() throws Exception {
		open301();
		chooseMenu(Labels.Exit);
		assertTrue(activity.isFinishing());
	}
}
