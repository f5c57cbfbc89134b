/*
 * Exercises the 100A screen's six pager pages, reached from the device list in this order:
 * exposure, channel results, time history, location, spectrum and setup. It also covers the
 * screen's options menu. Each test sets fields on a unit made by unit() before open(), which taps
 * the unit and waits for the engine's first poll. Pages are then reached with swipe() and read
 * through page(), which resolves ids inside one ViewFlipper child. sent() counts the commands the
 * app sends from the unit's received list, and setup changes are checked both on the unit's fields
 * and in what the page shows afterwards.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.UI.ActiveWindow;
import stubs.Instrument;

/** The 100A screen run from the device list against the instrument stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Screen100ATest extends AppHarness {
	static final String NAME = "SV 100A #120044";
	Instrument unit;

	/** Taps the unit in the device list and waits until the engine polls. */
	void open() throws InterruptedException {
		open100A(unit);
		// open() counts as complete once the unit has received "#7,CP;".
		assertTrue(runUntil(20000, () -> unit.received.contains("#7,CP;")));
	}

	/** Taps the unit again once the device list shows it on, as the user does, and waits until its engine runs. */
	void reopen() throws InterruptedException {
		// Leaving the 100A screen returns to the list, and the unit is tapped only once its row is
		// marked on.
		assertTrue(runUntil(10000, () -> markedOn(NAME)));
		tap(NAME);
		// The pager being present while the engine runs marks the 100A screen as back.
		assertTrue(runUntil(10000, () -> activity.findViewById(R.id.pager) != null && engineRuns()));
	}

	@After
	public void exitApp() {
		if (activity != null) {
			manager().Exit();
		}
	}

	View page(int n) {
		return ((ViewFlipper) activity.findViewById(R.id.pager)).getChildAt(n);
	}

	String text(int page, int id) {
		// Trimmed, so padded texts such as IntText compare without their spaces.
		return text(page(page), id).trim();
	}

	boolean shows(int page, int id, String value) throws InterruptedException {
		return runUntil(15000, () -> text(page, id).equals(value));
	}

	/** A horizontal fling across the screen, as the finger does it. */
	void swipe(boolean toNext) {
		long t = SystemClock.uptimeMillis();
		// A next-page fling runs from x 280 to x 40, and a previous-page fling the other way, both
		// at y 200.
		float from = toNext ? 280 : 40, to = toNext ? 40 : 280;
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Five events 20 ms apart at evenly spaced x, so each of the three MOVE events is a
			// quarter of the way further on.
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, from + (to - from) * i / 4, 200, 0);
			activity.dispatchTouchEvent(e);
			// Each event is recycled once it has been dispatched.
			e.recycle();
		}
	}

	void clickTab(int page, int tab) {
		((TabHost) page(page).findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(tab).performClick();
	}

	void click(int page, int id) {
		page(page).findViewById(id).performClick();
	}

	int image(int page, int id) {
		// Drawables are compared by the resource id they were created from.
		return shadowOf(((ImageView) page(page).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int sent(String command) {
		int n = 0;
		// received is locked while it is iterated, and every exact match counts, so a command sent
		// twice gives 2.
		synchronized (unit.received) {
			for (String c : unit.received) {
				if (c.equals(command)) {
					n++;
				}
			}
		}
		return n;
	}

	void confirm() {
		// Presses the positive button of the most recent alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void swipingMovesThroughThePagesAndThePollFollowsThePage() throws Exception {
		unit = unit(NAME, "1234", true, true);
		open();
		AssManager m = manager();
		// Windows are indexed by page number, so windows[p] is the window expected to be active on
		// page p.
		ActiveWindow[] windows = { m.windowExposure, m.windowChannelResults, m.windowTimeHistory, m.windowLocation, m.windowSpectrum,
				m.windowSetupLoader };
		// A previous-page fling on page 0 must leave the pager on page 0.
		swipe(false);
		assertEquals(0, activity.GetCurrentPage());
		for (int p = 1; p < 6; p++) {
			swipe(true);
			assertEquals(p, activity.GetCurrentPage());
			assertEquals(p, ((ViewFlipper) activity.findViewById(R.id.pager)).getDisplayedChild());
			assertSame(windows[p], m.GetActiveWindow());
			if (p == 1) {
				// On the channel results page the unit must receive "#2,R,T;".
				assertTrue(runUntil(10000, () -> sent("#2,R,T;") > 0));
			}
		}
		// A next-page fling on the last page keeps the pager on page 5, and the setup page sends
		// "#7,SL;".
		swipe(true);
		assertEquals(5, activity.GetCurrentPage());
		assertTrue(runUntil(10000, () -> sent("#7,SL;") > 0));
		for (int p = 4; p >= 0; p--) {
			swipe(false);
			assertEquals(p, activity.GetCurrentPage());
		}
		assertSame(windows[0], m.GetActiveWindow());
		// Back on the exposure page, the count of "#2,1,cfpohjT;" must keep growing, so that poll
		// runs again.
		int polls = sent("#2,1,cfpohjT;");
		assertTrue(runUntil(10000, () -> sent("#2,1,cfpohjT;") > polls));
		// With windowExposure cleared, GetActiveWindow must still return the private activeWindow
		// field, so the result does not depend on windowExposure.
		m.windowExposure = null;
		assertSame(ReflectionHelpers.getField(m, "activeWindow"), m.GetActiveWindow());
	}

	@Test
	public void exposurePageShowsExposureTimesAndLimits() throws Exception {
		unit = unit(NAME, "1234", true, true);
		// The page converts these values: 120 dB reads 1.00 and 114 dB 0.50; 2700 s is 45 min and
		// 9000 s is 2 h 30 min; action and limits are in hundredths, so 50 reads 0.5 and
		// 120/120/80 read 1.2/1.2/0.8.
		unit.exposure = 120;
		unit.a8 = 114;
		unit.timeToAction = 2700;
		unit.timeToLimit = 9000;
		unit.action = new int[] { 50, 50, 50 };
		unit.limitValue = new int[] { 120, 120, 80 };
		unit.pointsExposure = 5;
		unit.pointsA8 = 12;
		open();
		assertTrue(shows(0, R.id.textVCEResult, "1.00"));
		assertTrue(shows(0, R.id.textVAResult, "0.50"));
		assertTrue(shows(0, R.id.textVTTAResult, "45min"));
		assertTrue(shows(0, R.id.textVTTLResult, "2h 30min"));
		assertTrue(shows(0, R.id.textVAVResult, "0.5"));
		assertTrue(shows(0, R.id.textVLVResult, "1.2/1.2/0.8"));
		// Each unit text is split over two views, and joined they must give m/s2.
		assertEquals("0.5 m/s2", text(0, R.id.textVAVResult) + " " + text(0, R.id.textVAVUnits) + text(0, R.id.textVAVUnits2));
		assertEquals("m/s2", text(0, R.id.textVLVUnits) + text(0, R.id.textVLVUnits2));
		assertTrue(shows(0, R.id.tabTextView1, Labels.Levels));
		assertEquals(View.VISIBLE, page(0).findViewById(R.id.tab1).getVisibility());
		// The second tab hides tab1 and shows tab2 with the point counts, 5 for exposure and 12
		// for A8.
		clickTab(0, 1);
		run(200);
		assertEquals(View.GONE, page(0).findViewById(R.id.tab1).getVisibility());
		assertEquals(View.VISIBLE, page(0).findViewById(R.id.tab2).getVisibility());
		assertTrue(shows(0, R.id.textVCEResultPoint, "5"));
		assertTrue(shows(0, R.id.textVAResultPoint, "12"));
	}

	@Test
	public void startPauseAndStopDriveTheUnitAndTheStatusBar() throws Exception {
		unit = unit(NAME, "1234", true, true);
		unit.battery = 30;
		unit.space = 90;
		open();
		assertTrue(shows(0, R.id.batteryText, "30%"));
		assertTrue(shows(0, R.id.diskText, "90%"));
		// A 30% battery must pick the bateria25 icon.
		assertTrue(runUntil(5000, () -> image(0, R.id.batteryIcon) == R.drawable.bateria25));
		assertTrue(runUntil(5000, () -> image(0, R.id.alarmIcon) == R.drawable.alarm_off));

		click(0, R.id.iconImageStart);
		assertTrue(runUntil(5000, () -> unit.state == 1));
		// The one tap sends exactly one "#1,S1;".
		assertEquals(1, sent("#1,S1;"));
		assertTrue(runUntil(5000, () -> image(0, R.id.iconImageStart) == R.drawable.start_green));
		// IntText is fixed-width hh:mm:ss, so string comparison orders it as a time; at least
		// three seconds must have run.
		assertTrue(runUntil(15000, () -> text(0, R.id.IntText).compareTo("00:00:03") >= 0));

		// A zero time to action, together with the warning flag, must raise alarm1 and the Alarm
		// text.
		unit.timeToAction = 0;
		unit.warning = true;
		assertTrue(runUntil(15000, () -> image(0, R.id.alarmIcon) == R.drawable.alarm1));
		assertTrue(shows(0, R.id.textVTTAResult, Labels.Alarm));

		click(0, R.id.iconImagePause);
		assertTrue(runUntil(5000, () -> unit.state == 2));
		assertTrue(runUntil(5000, () -> image(0, R.id.iconImagePause) == R.drawable.pause_yellow));

		run(2000); // the app ignores a second tap within two seconds
		click(0, R.id.iconImageStop);
		// Half a second after Stop the unit is still paused, because Stop waits for confirmation.
		run(500);
		assertEquals(2, unit.state);
		confirm();
		assertTrue(runUntil(5000, () -> unit.state == 0));
		assertTrue(runUntil(5000, () -> image(0, R.id.iconImageStop) == R.drawable.stop_red));
	}

	@Test
	public void channelResultsShowAwAndVdvPerAxisOnBothTabsAndMarkersDuringAMeasurement() throws Exception {
		unit = unit(NAME, "1234", true, true);
		// 120, 114 and 100 dB read 1.00, 0.50 and 0.10. For VDV, 126.02 dB reads 2.00 and 140 dB
		// reads 10.00. Units2 shows the exponent: 2 for aw, 1.75 for VDV.
		unit.aw = new double[] { 120, 114, 100 };
		unit.vdv = new double[] { 126.02, 120, 140 };
		unit.waveTrigger = "2";
		open();
		swipe(true);
		assertTrue(shows(1, R.id.textVChXResult, "1.00"));
		assertTrue(shows(1, R.id.textVChYResult, "0.50"));
		assertTrue(shows(1, R.id.textVChZResult, "0.10"));
		assertTrue(shows(1, R.id.textVChXUnits2, "2"));
		click(1, R.id.button1);
		assertTrue(shows(1, R.id.button1, "VDV"));
		assertTrue(shows(1, R.id.textVChXResult, "2.00"));
		assertTrue(shows(1, R.id.textVChYResult, "1.00"));
		assertTrue(shows(1, R.id.textVChZResult, "10.00"));
		assertTrue(shows(1, R.id.textVChXUnits2, "1.75"));

		// Tab 0 holds the _H copies of the same results, with their own axis button.
		clickTab(1, 0);
		assertTrue(shows(1, R.id.textVChXResult_H, "1.00"));
		assertTrue(shows(1, R.id.textVChZResult_H, "0.10"));
		click(1, R.id.button1_H);
		assertTrue(shows(1, R.id.textVChXResult_H, "2.00"));
		assertTrue(shows(1, R.id.textVChZResult_H, "10.00"));
		// back to aw on both tabs: the choice is kept in statics
		click(1, R.id.button1_H);
		click(1, R.id.button1);

		// The marker buttons take their names from the setup parameters.
		assertEquals(manager().GetSetupParms().Marker1Name, text(1, R.id.buttonMarker1));
		click(1, R.id.buttonMarker1);
		// Before a measurement, marker 1 sends nothing and does not animate.
		assertTrue(unit.markers.isEmpty());
		assertFalse(marked(1));
		click(1, R.id.iconImageStart);
		assertTrue(runUntil(15000, () -> text(1, R.id.IntText).compareTo("00:00:03") >= 0));
		// During the measurement, the first tap starts the marker and a second tap 1.5 s later
		// ends it; only then is the marker sent to the unit.
		click(1, R.id.buttonMarker1);
		assertTrue(marked(1));
		run(1500);
		click(1, R.id.buttonMarker1);
		assertFalse(marked(1));
		assertTrue(runUntil(10000, () -> !unit.markers.isEmpty()));
		// The marker must be "1,3," followed by twelve numeric fields and the button's name, and
		// the string itself serves as the failure message.
		assertTrue(unit.markers.get(0), unit.markers.get(0).matches("1,3,(\\d+,){12}" + text(1, R.id.buttonMarker1)));
		click(1, R.id.buttonMarker4);
		assertTrue(marked(4));
		// Marker 4 animates and sends "#7,EW,1;" exactly once.
		assertTrue(runUntil(10000, () -> sent("#7,EW,1;") == 1));
	}

	boolean marked(int marker) {
		int[] ids = { R.id.imgMarker1, R.id.imgMarker2, R.id.imgMarker3, R.id.imgMarker4 };
		AnimationDrawable frames = (AnimationDrawable) page(1).findViewById(ids[marker - 1]).getBackground();
		// Frame 1 of the background animation marks the marker as active.
		return frames.getCurrent() == frames.getFrame(1);
	}

	@Test
	public void setupPageReadsAndChangesTheUnitsSettings() throws Exception {
		unit = unit(NAME, "1234", true, true);
		// The empty middle setup must be left out of the chooser, which then lists two names.
		unit.setups = new ArrayList<String>(Arrays.asList("WBV", "", "HAV"));
		// The unit's clock runs two days behind, so the date shown starts with that day.
		unit.clockOffset = -2 * 24 * 3600 * 1000L;
		open();
		for (int p = 1; p <= 5; p++) {
			swipe(true);
		}
		assertTrue(shows(5, R.id.textV1Result, "WBV"));
		// L0001 and 8 hours are what the page shows when this test sets neither the logger file
		// nor the exposure duration.
		assertTrue(shows(5, R.id.textV2Result, "L0001"));
		assertTrue(shows(5, R.id.textV5Result, "8" + Labels.Hours));
		String twoDaysAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + unit.clockOffset));
		assertTrue(runUntil(10000, () -> text(5, R.id.textV3Result).startsWith(twoDaysAgo)));
		// the chooser lists the setups once the walk through the unit's list has ended
		assertTrue(runUntil(20000, () -> ((CharSequence[]) ReflectionHelpers.getField(manager().windowSetupLoader, "setupNames")).length == 2));

		click(5, R.id.row1);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("WBV", "HAV"), Arrays.asList(shadowOf(list).getItems()));
		// Choosing item 1 must set the unit's setup to HAV.
		shadowOf(list).clickOnItem(1);
		assertTrue(runUntil(10000, () -> unit.setup.equals("HAV")));

		click(5, R.id.row2);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.editText1)).setText("RUN7");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(10000, () -> unit.loggerFile.equals("RUN7")));

		click(5, R.id.row3);
		// Confirming the clock row brings the unit's clock to within a minute of the device's.
		confirm();
		assertTrue(runUntil(10000, () -> Math.abs(unit.clockOffset) < 60000));

		click(5, R.id.row4);
		AlertDialog standards = ShadowAlertDialog.getLatestAlertDialog();
		// The seventh standard in the list is UK - English, and choosing it sets the unit's
		// standard to UK.
		assertEquals("UK - English", shadowOf(standards).getItems()[6].toString());
		shadowOf(standards).clickOnItem(6);
		assertTrue(runUntil(10000, () -> unit.standard.equals("UK")));
		assertTrue(shows(5, R.id.textV4Result, "UK"));

		click(5, R.id.row5);
		Dialog time = ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) time.findViewById(R.id.timePicker1);
		picker.setHour(2);
		picker.setMinute(15);
		time.findViewById(R.id.iconOK).performClick();
		// 2 h 15 min reaches the unit as 135 minutes.
		assertTrue(runUntil(10000, () -> unit.exposureDuration == 135));

		// what the page shows now is what the unit reports back
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(runUntil(20000, () -> text(5, R.id.textV3Result).startsWith(today)));
		assertTrue(shows(5, R.id.textV1Result, "HAV"));
		assertTrue(shows(5, R.id.textV2Result, "RUN7"));
		assertTrue(shows(5, R.id.textV5Result, "2" + Labels.Hours + " 15" + Labels.Minutes));
	}

	@Test
	public void aClockResetAfterSettingStaysUnreadUntilTheUnitIsAskedAgain() throws Exception {
		// Only the app is started; UnitInfo is fetched by name without opening any unit.
		start();
		UnitInfo info = manager().GetUnitInfo(NAME);
		info.SetUnitTime("2020-01-01 00:00:00");
		long read = info.GetUnitTime();
		// Once set, the unit time advances on its own.
		assertTrue(runUntil(3000, () -> info.GetUnitTime() > read));
		info.ResetUnitTime();
		// After a reset the time stays 0 for at least 1.5 s, until the unit is asked again.
		run(1500);
		assertEquals(0, info.GetUnitTime());
	}

	@Test
	public void markerNamesAreSavedAndNameTheMarkerButtonsNextTime() throws Exception {
		unit = unit(NAME, "1234", true, true);
		open();
		for (int p = 1; p <= 5; p++) {
			swipe(true);
		}
		// row7 edits marker 2's name, and the change lands in the manager's setup parameters.
		click(5, R.id.row7);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.editText1)).setText("GRAVEL");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shows(5, R.id.textV7Result, "GRAVEL"));
		assertEquals("GRAVEL", manager().GetSetupParms().Marker2Name);

		// Leaving and reopening the unit must keep the new name, which then labels marker 2's
		// button on page 1.
		activity.onBackPressed();
		assertTrue(runUntil(10000, () -> Labels.Connection.equals(text(R.id.textViewTitle))));
		reopen();
		swipe(true);
		assertTrue(shows(1, R.id.buttonMarker2, "GRAVEL"));
	}

	@Test
	public void setupPageRefusesEveryChangeWhileMeasuring() throws Exception {
		unit = unit(NAME, "1234", true, true);
		unit.state = 1;
		open();
		for (int p = 1; p <= 5; p++) {
			swipe(true);
		}
		// The unit info must report the measurement as started before any row is tried.
		assertTrue(runUntil(10000, () -> manager().GetUnitInfo().started() == 1));
		int[] rows = { R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6, R.id.row7, R.id.row8 };
		// Each of the eight rows must show the MeasurementIsRun dialog, which is dismissed before
		// the next row is tried.
		for (int row : rows) {
			click(5, row);
			AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(Labels.MeasurementIsRun, shadowOf(refusal).getTitle());
			refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run(100);
		}
	}

	List<String> menu() {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is rebuilt through onPrepareOptionsMenu, so its items reflect the unit's state
		// at that moment.
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	@Test
	public void menuGoesBackToTheDeviceListAndOpensTheInSituCheck() throws Exception {
		unit = unit(NAME, "1234", true, true);
		open();
		// A stopped unit offers four items, In-situ check among them.
		shows(Arrays.asList(Labels.ConnectionLabel, Labels.CloseDevice, Labels.InSituCheck, Labels.Exit), this::menu);
		// Leaving through the menu and leaving through back must both return to the connection
		// list.
		chooseMenu(Labels.ConnectionLabel);
		assertTrue(runUntil(10000, () -> Labels.Connection.equals(text(R.id.textViewTitle))));
		reopen();
		activity.onBackPressed();
		assertTrue(runUntil(10000, () -> Labels.Connection.equals(text(R.id.textViewTitle))));
		reopen();
		chooseMenu(Labels.InSituCheck);
		assertTrue(runUntil(10000, () -> Labels.InSituCheck.equals(text(R.id.textViewTitle))));
	}

	@Test
	public void menuTurnsTheMeasuringUnitOffWithoutOfferingTheCheck() throws Exception {
		unit = unit(NAME, "1234", true, true);
		unit.state = 1;
		open();
		// A measuring unit's menu leaves out In-situ check.
		shows(Arrays.asList(Labels.ConnectionLabel, Labels.CloseDevice, Labels.Exit), this::menu);
		chooseMenu(Labels.CloseDevice);
		// CloseDevice asks first; confirming sends exactly one "#1,S0;" and turns the unit off.
		confirm();
		assertTrue(runUntil(10000, () -> !unit.on));
		assertEquals(1, sent("#1,S0;"));
		assertTrue(runUntil(10000, () -> Labels.Connection.equals(text(R.id.textViewTitle))));
	}

	@Test
	public void menuExitClosesTheApp() throws Exception {
		unit = unit(NAME, "1234", true, true);
		open();
		chooseMenu(Labels.Exit);
		assertTrue(activity.isFinishing());
	}
}
