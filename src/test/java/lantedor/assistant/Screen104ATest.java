/*
 * Drives the dosimeter screen end to end under Robolectric. Each test builds an Instrument through
 * the shared harness helpers (unit, startAndFind, tap, shows, runUntil), opens it from the device
 * list, and checks both the labels and values shown and the command strings the unit received.
 * dosimeter() must run before open(), because open() waits for profile 1's dose to appear. PINs
 * are kept in the "Assistant.ConnectionPin" shared preferences, keyed by the unit name, and the
 * PIN tests seed and read them directly. The @After method shuts down the app after every test.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lantedor.assistant.Common.Labels;
import lantedor.assistant.UI.ActiveWindow;
import stubs.Instrument;

/** The 104A dosimeter screen, opened from the device list against the instrument stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Screen104ATest extends AppHarness {
	/**
	 * Text of the unit's row in the device list, and also the key under which its PIN is stored.
	 */
	private static final String NAME = "SV 104A #221133";

	/** Stops this test's app threads so they don't run on into the next test. */
	@After
	public void closeScreen() {
		if (activity != null) {
			// Closing() runs first. The active window is then read on the test thread and closed
			// on a new thread, so teardown does not wait for Close to return.
			manager().Closing();
			final ActiveWindow w = manager().GetActiveWindow();
			new Thread() {
				public void run() {
					w.Close();
				}
			}.start();
		}
	}

	/** A stopped unit with PIN 1234 stored, integration time 1 h, named "Line 3". */
	private Instrument dosimeter() {
		Instrument u = unit(NAME, "1234", true, true);
		// 3600 s is shown in the status bar as " 01:00:00 ".
		u.intTime = 3600;
		u.unitName = "Line 3";
		lavOnProfile1(u);
		return u;
	}

	/**
	 * Profile 1 gets a threshold (80 dB), so the Leq default never applies to it and it shows LAV
	 * whether or not its settings have been read at its first dose read.
	 */
	private static void lavOnProfile1(Instrument u) {
		u.threshold[0] = 3;
	}

	private void open() throws InterruptedException {
		startAndFind(NAME);
		tap(NAME);
		// Profile 1's dose of 12.50 % shows that the first results have been read, so tests read
		// other fields only after this.
		shows(R.id.textVResult1, "12.50 %");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private static String dialogText(int id) {
		// Reads from the most recently created dialog, so it must be called while the dialog under
		// test is the latest one.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static SharedPreferences pins() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Assistant.ConnectionPin", Context.MODE_PRIVATE);
	}

	private static void storePin(String pin) {
		// commit() writes synchronously, so the app sees the PIN before it connects.
		pins().edit().putString(NAME, pin).commit();
	}

	private static String storedPin() {
		// Returns null when no PIN is stored, which differs from the empty string that
		// storePin("") writes.
		return pins().getString(NAME, null);
	}

	@Test
	public void opensFromTheDeviceListAndShowsProfile1Results() throws Exception {
		Instrument u = dosimeter();
		open();
		// The stored PIN is sent first and "#7,bp;" second, and this order is part of the check.
		assertEquals("[password] 1234", u.received.get(0));
		assertEquals("#7,bp;", u.received.get(1));
		shows(R.id.textViewTitle, "Line 3");
		shows(R.id.textVP1Label, "ISO");
		shows(R.id.textVP2Label, "OSHA");
		shows(R.id.textVP3Label, "ACGIH");
		shows(R.id.textVResult2Label, Labels.TimeToFullDOSE);
		shows(R.id.textVResult2, "7h");
		shows(R.id.textVResult3Label, "LAV");
		shows(R.id.textVResult3, "84.0 dB");
		shows(R.id.textVResult4Label, "TWA");
		shows(R.id.textVResult4, "70.1 dB");
		shows(R.id.textVResult5Label, "LCpeak");
		shows(R.id.textVResult5, "121.3 dB");
		shows(R.id.textVResult7Label, "LAS");
		shows(R.id.textVResult7, "83.5 dB");
		shows(R.id.textVResult6Label, Labels.PeaksCounter + " >135 dB");
		shows(R.id.textVResult6, "3");
		shows(R.id.textVResult8, "1m 35s");
		// The description shows profile 1's criterion, threshold and exchange rate.
		shows(R.id.textVResult1Descript, "(CR: 85 dB. TH: 80 dB. ER: 3 dB)");
		shows(R.id.IntText, " 01:00:00 ");
		shows(R.id.batteryText, "87%");
		shows(R.id.diskText, "64%");
	}

	@Test
	public void pinDialogPadsAShortPinAndThenOpens() throws Exception {
		Instrument u = unit(NAME, "0042", true, false);
		lavOnProfile1(u);
		// An empty stored PIN makes the app ask for a PIN instead of connecting.
		storePin("");
		startAndFind(NAME);
		tap(NAME);
		assertTrue(runUntil(5000, () -> ShadowDialog.getLatestDialog() != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Labels.EnterFourNumbers, dialogText(R.id.textView1));
		EditText pin = (EditText) dialog.findViewById(R.id.editText1);
		// The first OK pads "42" with leading zeros to four digits and leaves the dialog open with
		// nothing stored. Only the second OK stores the PIN and connects.
		pin.setText("42");
		dialog.findViewById(R.id.button1).performClick();
		assertEquals("0042", pin.getText().toString());
		assertEquals("", storedPin());
		holdingLinks(() -> dialog.findViewById(R.id.button1).performClick());
		assertFalse(dialog.isShowing());
		assertEquals("0042", storedPin());
		shows(R.id.textVResult1, "12.50 %");
		// The padded PIN is what goes to the unit, not the typed one.
		assertTrue(u.received.contains("[password] 0042"));
	}

	@Test
	public void wrongStoredPinClosesAndAsksAgain() throws Exception {
		Instrument u = unit(NAME, "1234", true, false);
		// 1111 differs from the unit's PIN of 1234, so the password is refused.
		storePin("1111");
		startAndFind(NAME);
		tap(NAME);
		// Waits until the app has sent "#7,bp;" after the password and has shown the PIN dialog
		// again.
		assertTrue(runUntil(20000, () -> u.received.contains("#7,bp;") && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.editText1) != null));
		assertEquals(Labels.Connection, text(R.id.textViewTitle));
		assertFalse(u.IsConnected());
		// With the refused PIN, the profile 1 results command is never sent.
		assertFalse(u.received.contains("#2,1,d,p,C,t;"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog opens holding the PIN that failed.
		assertEquals("1111", dialogText(R.id.editText1));
		((EditText) dialog.findViewById(R.id.editText1)).setText("1234");
		dialog.findViewById(R.id.button1).performClick();
		assertEquals("1234", storedPin());
	}

	@Test
	public void profileTabsShowEachProfile() throws Exception {
		Instrument u = dosimeter();
		// With profile 2's dose set to 130 %, its time-to-full row is expected to read "Alarm".
		u.dose[1] = 130;
		open();
		click(R.id.tab2);
		shows(R.id.textVResult1, "130.00 %");
		// Profile 2's remaining values arrive only after its own results command has been sent.
		assertTrue(runUntil(5000, () -> u.received.contains("#2,2,d,p,C,t;")));
		shows(R.id.textVResult2, "Alarm");
		shows(R.id.textVResult3, "80.5 dB");
		shows(R.id.textVResult4, "65.4 dB");
		shows(R.id.textVResult5, "118.0 dB");
		shows(R.id.textVResult6Label, Labels.PeaksCounter + " >140 dB");
		shows(R.id.textVResult1Descript, "(CR: 90 dB. TH: 80 dB. ER: 5 dB)");
		shows(R.id.textVResult6, "1");
		// profile 3 has no threshold and exchange rate 3: once the settings are read, its first
		// dose read turns on Leq, LEX 8h and a dose from Leq
		assertTrue(runUntil(20000, () -> "3".equals(manager().GetUnitInfo().ER3)));
		click(R.id.tab3);
		shows(R.id.textVResult3Label, "LAeq");
		shows(R.id.textVResult3, "88.4 dB");
		shows(R.id.textVResult4Label, "LEX 8h");
		shows(R.id.textVResult4, "79.4 dB");
		shows(R.id.textVResult1, "27.3 %");
		shows(R.id.textVResult2, "2h 39m");
		shows(R.id.textVResult5Label, "LZpeak");
		shows(R.id.textVResult5, "125.1 dB");
		shows(R.id.textVResult7Label, "LAF");
		shows(R.id.textVResult7, "86.3 dB");
		shows(R.id.textVResult1Descript, "(CR: 85 dB)");
		shows(R.id.textVResult6, "12");
		// Returning to tab 1 brings back the LAV view and profile 1's dose.
		click(R.id.tab1);
		shows(R.id.textVResult3Label, "LAV");
		shows(R.id.textVResult1, "12.50 %");
	}

	@Test
	public void doseAndLavRowsSwitchWhatTheyShow() throws Exception {
		Instrument u = dosimeter();
		u.projectedDose[0] = 150;
		open();
		// Each tap on this row steps to the next of three views: dose 8 h, then projected dose,
		// then back to time to full dose.
		click(R.id.layVResult2);
		shows(R.id.textVResult2Label, Labels.Dose8H);
		shows(R.id.textVResult2, "98.4 %");
		click(R.id.layVResult2);
		shows(R.id.textVResult2Label, Labels.PrDose);
		shows(R.id.textVResult2, "150.0 %");
		click(R.id.layVResult2);
		shows(R.id.textVResult2Label, Labels.TimeToFullDOSE);
		shows(R.id.textVResult2, "7h");
		// This row toggles between LAV/TWA and LAeq/LEX 8h. In the Leq view, dose and time to full
		// dose are recomputed, here 13.1 % and 6h 38m instead of 12.50 % and 7h.
		click(R.id.layAll2);
		shows(R.id.textVResult3Label, "LAeq");
		shows(R.id.textVResult4Label, "LEX 8h");
		shows(R.id.textVResult3, "85.2 dB");
		shows(R.id.textVResult4, "76.2 dB");
		shows(R.id.textVResult1, "13.1 %");
		shows(R.id.textVResult2, "6h 38m");
		click(R.id.layAll2);
		shows(R.id.textVResult3Label, "LAV");
		shows(R.id.textVResult3, "84.0 dB");
		shows(R.id.textVResult4, "70.1 dB");
	}

	@Test
	public void alarmsDialogListsTheAlarmsSetPerProfile() throws Exception {
		Instrument u = dosimeter();
		// Only non-empty entries produce lines, and profile 3, which has none, is left out of the
		// text.
		u.alarms = new String[] { "100", "", "", "80", "", "", "", "5", "", "", "", "" };
		open();
		shows(R.id.textVP2Label, "OSHA");
		// Kept so that the wait below can tell the alarms dialog apart from any dialog shown
		// earlier.
		Dialog before = ShadowDialog.getLatestDialog();
		click(R.id.menu_contentTop);
		assertTrue(runUntil(8000, () -> ShadowDialog.getLatestDialog() != before));
		assertTrue(u.received.contains("#7,AL;"));
		// The expected text uses the platform line separator, with an empty line between profiles.
		String l = System.getProperty("line.separator");
		assertEquals(l + "ISO" + l + "    DOSE > 100%" + l + "    DOSE 8H > 80%" + l + l + "OSHA" + l + "    PTC > 5" + l, dialogText(R.id.textView1));
	}

	@Test
	public void identAndRenameFromTheMenu() throws Exception {
		Instrument u = dosimeter();
		open();
		shows(R.id.textViewTitle, "Line 3");
		assertTrue(chooseMenu(Labels.Ident));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Line 3", dialogText(R.id.editText1));
		// Counts the commands received before the tap, so only later commands are searched for the
		// identify command.
		int sent = u.received.size();
		// The second button sends "#7,DN,400;" and leaves the dialog open. The first button
		// renames the unit and closes the dialog.
		dialog.findViewById(R.id.button2).performClick();
		assertTrue(runUntil(5000, () -> u.received.subList(sent, u.received.size()).contains("#7,DN,400;")));
		((EditText) dialog.findViewById(R.id.editText1)).setText("Booth 2");
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());
		shows(R.id.textViewTitle, "Booth 2");
		// The new name reaches the unit itself, not only the title.
		assertEquals("Booth 2", u.unitName);
	}

	@Test
	public void turnOffAfterConfirmationReturnsToTheDeviceList() throws Exception {
		Instrument u = dosimeter();
		open();
		assertTrue(chooseMenu(Labels.CloseDevice));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Labels.AreYouSureYouWantToTurnOff, shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(10000, () -> !u.on));
		// Measurement is stopped before the unit is powered off.
		assertTrue(u.received.indexOf("#1,S0;") < u.received.indexOf("#7,PO;"));
		shows(R.id.textViewTitle, Labels.Connection);
	}

	@Test
	public void exitFromTheMenuClosesTheApp() throws Exception {
		dosimeter();
		open();
		assertTrue(chooseMenu(Labels.Exit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backReturnsToTheDeviceList() throws Exception {
		Instrument u = dosimeter();
		open();
		// Back leaves the screen and drops the connection to the unit.
		activity.onBackPressed();
		shows(R.id.textViewTitle, Labels.Connection);
		assertTrue(runUntil(8000, () -> !u.IsConnected()));
	}

	@Test
	public void startPauseAndStopFromTheStatusBar() throws Exception {
		Instrument u = dosimeter();
		open();
		click(R.id.iconImageStart);
		// The unit's state follows the commands: 1 after "#1,S1;", 2 after "#1,S2;" and 0 after
		// "#1,S0;".
		assertTrue(runUntil(5000, () -> u.state == 1));
		assertTrue(runUntil(5000, () -> ShadowToast.showedToast(Labels.MeasurementStart)));
		run(2000);
		click(R.id.iconImagePause);
		assertTrue(runUntil(5000, () -> u.state == 2));
		run(2000);
		click(R.id.iconImageStop);
		// Stop asks for confirmation, and the positive button is what sends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(5000, () -> u.state == 0));
		assertTrue(u.received.contains("#1,S1;") && u.received.contains("#1,S2;") && u.received.contains("#1,S0;"));
	}
}
