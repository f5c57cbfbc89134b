/*
 * Drives the device list through AppHarness: most tests start the app with advertising units, wait
 * for their rows, then act through the prepared options menu, the dialogs the shadows record or
 * the hide icon, and check started intents, finishing state and list contents. The last two tests
 * skip the radio side: they set UnitInfo fields on the manager directly and check the text report
 * CreatAutoMessage builds, cut into per-unit blocks by block(). Report blocks are keyed by the
 * connection name, here DOSIMETER.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.UI.WindowConnection;
import stubs.Instrument;

/** The device list's menu (mail, SMS, About, Exit), the hide icon, the Bluetooth prompt and the report. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListMenuTest extends AppHarness {
	private static final String DOSIMETER = "SV 104A #221133";

	@Test
	public void mailAndSmsCarryTheReportOfTheUnitsStates() throws Exception {
		// The report below expects "Stat.   :Pause" for a unit in state 2.
		unit(DOSIMETER, "1234", true, true).state = 2;
		startAndFind(DOSIMETER);
		List<String> states = Arrays.asList(DOSIMETER, "Name:" + DOSIMETER, "Batt.   :87%", "Free space:64%", "Prof.   :1", "CDose:12.50%",
				"LAeq  :85.2dB", "LAS    :83.5dB", "LCpeak:121.3dB", "LAV     :84.0dB", "TWA   :70.1dB", "Time  :00:00:00",
				"Stat.   :Pause");
		// The values arrive through scans, so the report is polled for up to 15 s until its block
		// matches.
		shows(states, () -> block(manager().CreatAutoMessage(), DOSIMETER));

		assertTrue(chooseMenu(Labels.SendMail));
		// getNextStartedActivity hands back the intent the menu item started.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(states, block(report, DOSIMETER));

		assertTrue(chooseMenu(Labels.SendSMS));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// SMS goes out as an ACTION_VIEW intent, with the same unit block in its "sms_body" extra.
		assertEquals(block(report, DOSIMETER), block(sms.getStringExtra("sms_body"), DOSIMETER));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		start();
		// 200 ms pass with the main looper idled before the menu is prepared.
		run(200);
		assertTrue(chooseMenu(Labels.About));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(Labels.Version + "1.0", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void exitCloseAppRowClosesTheApp() throws Exception {
		start();
		run(200);
		ListView rows = exitDialog();
		// Row 0 closes the app and the devices, row 1 only the app.
		assertEquals(Labels.CloseAppAndDeviceAll, text(rows.getAdapter().getView(0, null, rows), R.id.label1));
		assertEquals(Labels.CloseApp, text(rows.getAdapter().getView(1, null, rows), R.id.label1));
		// Row 1 finishes the activity at once, with no confirmation step.
		rows.performItemClick(null, 1, 1);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitTurnOffRowClosesOnlyOnceConfirmed() throws Exception {
		start();
		run(200);
		// Row 0 asks for confirmation first; declining leaves the app running even after 300 ms.
		exitDialog().performItemClick(null, 0, 0);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Labels.AreYouSureYouWantToCloseDevices, shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(300);
		assertFalse(activity.isFinishing());

		exitDialog().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming finishes the activity within 5 s and leaves the manager marked as closing.
		assertTrue(runUntil(5000, () -> activity.isFinishing()));
		assertTrue(manager().IsClosing());
	}

	@Test
	public void hideIconTakesUnitsNotInUseOffTheListAndBack() throws Exception {
		Instrument spare = unit("SV 100A #120044", "1234", true, true);
		spare.intTime = 3600; // its advertisements then refresh the list as well
		unit(DOSIMETER, "1234", true, true);
		startAndFind(DOSIMETER);
		assertTrue(runUntil(15000, () -> position(spare.name) >= 0));
		// Marks the spare unit do-not-use, which is what the hide icon acts on.
		manager().GetUnitInfo(spare.name).SetDoNotUse(true);
		ImageView hide = (ImageView) activity.findViewById(R.id.ico_hide);

		run(1100);
		hide.performClick();
		// The first tap takes the do-not-use unit off the list and shows ico_hide_b; the second
		// puts it back and shows ico_hide_g, while the dosimeter stays listed.
		assertTrue(runUntil(5000, () -> position(spare.name) < 0));
		assertTrue(position(DOSIMETER) >= 0);
		assertEquals(R.drawable.ico_hide_b, shadowOf(hide.getDrawable()).getCreatedFromResId());

		run(1100);
		hide.performClick();
		assertTrue(runUntil(5000, () -> position(spare.name) >= 0));
		assertEquals(R.drawable.ico_hide_g, shadowOf(hide.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bluetoothOffOffersTheSystemSettingsAndTheListFillsOnceItIsOn() throws Exception {
		// Bluetooth is off before the app starts, so the prompt comes up in place of a scan.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		unit(DOSIMETER, "1234", true, true);
		start();
		assertTrue(runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Labels.DoYouWantTurnBluetooth, shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		// Accepting opens the system Bluetooth settings for a result, with WindowConnection's
		// request code.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
		assertEquals(WindowConnection.BLUETOOTH_SETTINGS_REQUEST_CODE, settings.requestCode);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Once Bluetooth is on, the list fills without restarting the app.
		assertTrue(runUntil(5000, () -> position(DOSIMETER) >= 0));
	}

	// The report's rules, on units as the scan leaves them

	@Test
	public void reportListsTheUnitsOnAndInUseWithTheirStatusAndAlarm() throws Exception {
		start();
		// As the blocks below expect, started 1 shows "In progress", 2 "Pause", 0 "Stop" and -1 an
		// empty status line; action 2 adds "ALARM !", 1 "WARNING !" and 0 nothing.
		unitInfo("SV 104A #1", 1, 2);
		unitInfo("SV 104A #2", 2, 1);
		unitInfo("SV 100A #3", 0, 0);
		unitInfo("SV 200A #4", -1, 0);
		// A unit that is off, or marked do-not-use, is left out of the report.
		unitInfo("SV 104A #5", 1, 2).IsSwitchOn = false;
		unitInfo("SV 104A #6", 1, 2).SetDoNotUse(true);

		String report = manager().CreatAutoMessage();
		List<String> lines = Arrays.asList(report.split(System.lineSeparator()));
		assertEquals("Noise Monitor", lines.get(0));
		// The report opens with a fixed title line and a timestamp of the form yyyy-MM-dd
		// HH:mm:ss.
		assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Arrays.asList("SV 104A #1", "Name:SV 104A #1", "Time  :00:00:00", "Stat.   :In progress", "ALARM !"),
				block(report, "SV 104A #1"));
		assertEquals(Arrays.asList("SV 104A #2", "Name:SV 104A #2", "Time  :00:00:00", "Stat.   :Pause", "WARNING !"),
				block(report, "SV 104A #2"));
		assertEquals(Arrays.asList("SV 100A #3", "Name:SV 100A #3", "Time  :00:00:00", "Stat.   :Stop"), block(report, "SV 100A #3"));
		assertEquals(Arrays.asList("SV 200A #4", "Name:SV 200A #4", "Time  :00:00:00", ""), block(report, "SV 200A #4"));
		assertFalse(report.contains("#5"));
		assertFalse(report.contains("#6"));
	}

	@Test
	public void reportResultLinesSkipZerosAndInvalidReadings() throws Exception {
		start();
		UnitInfo dosimeter = unitInfo("SV 104A #1", 1, 0);
		// A unit name set here replaces the connection name on the Name line, while the block is
		// still keyed by the connection name.
		dosimeter.SetUnitName("Crane");
		dosimeter.Result = "12.50%";
		dosimeter.F1 = "A";
		dosimeter.D1 = "S";
		dosimeter.J1 = "C";
		dosimeter.Leq1 = 85.24;
		dosimeter.Peak1 = 121.3;
		dosimeter.LAV1 = 532.48;
		dosimeter.TWA1 = 70.1;
		// Battery 0 gives no "Batt." line, LAV 532.48 no "LAV" line, and LAS left at 0 none
		// either; 25 free of 100 shows 25%, Leq 85.24 shows 85.2, and intTime 3725 shows 01:02:05.
		dosimeter.battery = 0;
		dosimeter.freeSpace = 25;
		dosimeter.totalSpace = 100;
		dosimeter.intTime = "3725";
		// A vibration unit shows its result under the current-exposure label and its set axis
		// values with two decimals; the awX value, left at zero, gets no line.
		UnitInfo vibration = unitInfo("SV 100A #3", 1, 0);
		vibration.Result = "1.23 m/s2";
		vibration.A8 = 0.5;
		vibration.AwY = 0.4;
		vibration.AwZ = 1.1;
		vibration.battery = 55;
		unitInfo("SV 104A #2", 1, 0).Leq1 = 90; // no dose yet: no result lines

		String report = manager().CreatAutoMessage();
		assertEquals(Arrays.asList("SV 104A #1", "Name:Crane", "Free space:25%", "Prof.   :1", "CDose:12.50%", "LAeq  :85.2dB",
				"LCpeak:121.3dB", "TWA   :70.1dB", "Time  :01:02:05", "Stat.   :In progress"), block(report, "SV 104A #1"));
		assertEquals(Arrays.asList("SV 100A #3", "Name:SV 100A #3", "Batt.   :55%", Labels.CurrentExposure + " :1.23 m/s2",
				"A(8) :0.50 m/s^2", "awY :0.40 m/s^2", "awZ :1.10 m/s^2", "Time  :00:00:00", "Stat.   :In progress"),
				block(report, "SV 100A #3"));
		assertEquals(Arrays.asList("SV 104A #2", "Name:SV 104A #2", "Time  :00:00:00", "Stat.   :In progress"), block(report, "SV 104A #2"));
	}

	private UnitInfo unitInfo(String name, int started, int action) {
		UnitInfo u = manager().GetUnitInfo(name);
		u.IsSwitchOn = true;
		u.SetStarted(started);
		u.action = action;
		return u;
	}

	/** The report's lines for one unit: from its name to the next "***". */
	private static List<String> block(String report, String name) {
		for (String b : report.split("\\*\\*\\*")) {
			List<String> lines = Arrays.asList(b.split(System.lineSeparator(), -1));
			if (lines.size() > 1 && lines.get(1).equals(name)) {
				return lines.subList(1, lines.size() - 1);
			}
		}
		// Null when no block has that name, which no expected list equals, so the assertion or
		// wait fails.
		return null;
	}

	private ListView exitDialog() throws InterruptedException {
		assertTrue(chooseMenu(Labels.Exit));
		// 100 ms pass for the close dialog to show before its list is read.
		run(100);
		Dialog close = ShadowDialog.getLatestDialog();
		assertTrue(close.isShowing());
		return (ListView) close.findViewById(R.id.clistView1);
	}
}
