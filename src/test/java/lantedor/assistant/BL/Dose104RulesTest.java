/*
 * Builds a real AssManager by starting MainActivity and reading its private field, then calls the
 * manager's, MyThread's and UnitInfo's rules directly with no device attached. The result-block
 * test feeds successive 20-byte blocks to one UnitInfo and checks the status, battery, space, time
 * and profile values after each, so each step builds on what the earlier blocks left.
 */
package lantedor.assistant.BL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import lantedor.assistant.AssManager;
import lantedor.assistant.BluetoothLE.ChlBLEConnection.characteristicIndex;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.MainActivity;

/** The rules the 104A screen rests on: PIN normalising, time and value formatting, result blocks. */
@RunWith(RobolectricTestRunner.class)
public class Dose104RulesTest {
	private AssManager aManager;

	@Before
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		aManager = ReflectionHelpers.getField(activity, "aManager");
	}

	@Test
	public void pinIsMadeFourDigits() {
		// Short input is left-padded with zeros ("42" gives "0042", empty gives "0000"), long
		// input keeps its first four characters, and "12a" gives "0120", so the letter counts as a
		// 0 before padding.
		assertEquals("0042", aManager.verifyPin("42"));
		assertEquals("0000", aManager.verifyPin(""));
		assertEquals("1234", aManager.verifyPin("123456"));
		assertEquals("0120", aManager.verifyPin("12a"));
		assertEquals("1234", aManager.verifyPin("1234"));
	}

	@Test
	public void timesAndValuesAreFormatted() {
		MyThread t = new MyThread("SV 104A #1", aManager);
		// Closed at once: only its formatting methods are used.
		t.Close();
		// 3720 s is 62 min, shown "1h 2m"; whole hours drop the minutes; under a minute gives
		// "<m"; 89999 s truncates to "24h 59m", and 90000 s (25 h) gives ">24h".
		assertEquals("1h 2m", t.formatTimeToMin(3720));
		assertEquals("7h", t.formatTimeToMin(25200));
		assertEquals("<m", t.formatTimeToMin(30));
		assertEquals("24h 59m", t.formatTimeToMin(89999));
		assertEquals(">24h", t.formatTimeToMin(90000));
		// formatTime does not wrap at a day: 90000 s shows as "25:00:00".
		assertEquals("01:02:05", MyThread.formatTime(3725));
		assertEquals("25:00:00", MyThread.formatTime(90000));
		// Three significant figures, with a comma accepted as the decimal mark ("3,456" gives
		// "3.46"); 532.48 and a non-number both give "--".
		assertEquals("12.3", t.roundDouble("12.345"));
		assertEquals("3.46", t.roundDouble("3,456"));
		assertEquals("--", t.roundDouble("532.48"));
		assertEquals("--", t.roundDouble("?"));
	}

	/**
	 * Unlisted bytes stay zero, so any field not given reads as 0.
	 */
	private static byte[] block(int status, int... rest) {
		byte[] b = new byte[20];
		b[0] = (byte) status;
		for (int i = 0; i < rest.length; i++) {
			b[i + 1] = (byte) rest[i];
		}
		return b;
	}

	@Test
	public void statusBitsAndValuesComeFromTheResultBlocks() {
		UnitInfo u = aManager.GetUnitInfo("SV 104A #7");
		// A name containing "104A" makes the unit type 104.
		assertEquals(104, u.type);
		// as advertised (hex): running, on body, 87 % battery, 64 % space, 300 s
		u.FillExtraResults("09" + "57" + "40" + "0000012C" + "00000000000000000000000000", characteristicIndex.forResultsP1);
		assertTrue(u.IsSwitchOn);
		assertEquals(1, u.started());
		assertTrue(u.isSittingOn);
		assertEquals(0, u.action);
		assertEquals(87, u.battery);
		assertEquals(64, u.getSpace());
		assertEquals("300", u.intTime);
		// warning while running: action 1 and the alarm once; Leq 85.20, DOSE 12.50, TWA -2.00, filters
		u.FillExtraResults(block(1 | 8 | 16, 87, 64, 0, 0, 1, 0x2D, 0x21, 0x48, 0, 0, 0, 0, 0, 0, 0x04, 0xE2, 0xFF, 0x38, 2 | 24 | 128),
				characteristicIndex.forResultsP1);
		// The alarm dialog is posted to the main looper, so the looper is idled before it is
		// looked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, u.action);
		assertEquals("SV 104A #7: " + Labels.LimitReached104, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Bytes 3 to 6 (0, 0, 1, 0x2D) read as 0x12D, that is 301 s.
		assertEquals("301", u.intTime);
		// Values are big-endian hundredths: 0x2148 is 8520, giving 85.20; 0x04E2 is 1250, giving a
		// dose of 12.50 and the "12.50%" result; 0xFF38 as a signed 16-bit value is -200, giving
		// -2.00.
		assertEquals(85.2, u.Leq1, 1e-9);
		assertEquals(12.5, u.DOSE1, 1e-9);
		assertEquals("12.50%", u.Result);
		assertEquals(-2.0, u.TWA1, 1e-9);
		assertEquals("A", u.F1);
		assertEquals("C", u.J1);
		assertEquals("S", u.D1);
		// paused wins over running; limit, ident, busy, off the body; no second alarm
		ShadowAlertDialog.reset();
		u.FillExtraResults(block(1 | 2 | 32 | 64 | 128, 50, 10, 0, 0, 1, 0x2E), characteristicIndex.forResultsP1);
		shadowOf(Looper.getMainLooper()).idle();
		// 1 | 2 sets both the running and paused bits, and the unit reads as paused (2).
		assertEquals(2, u.started());
		assertFalse(u.isSittingOn);
		assertEquals(2, u.action);
		assertTrue(u.IdentUnit);
		assertTrue(u.ConnectionBusy);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// an all-zero block says nothing and changes nothing
		u.FillExtraResults(new byte[20], characteristicIndex.forResultsP1);
		assertEquals(2, u.started());
		// profile 2's block fills profile 2's values; its first byte is no status
		u.FillExtraResults(block(0, 0, 0, 0, 0, 0, 0, 0x20, 0x12), characteristicIndex.forResultsP2);
		// 0x2012 is 8210 hundredths, giving 82.10.
		assertEquals(82.1, u.Leq2, 1e-9);
		assertEquals(2, u.started());
		// Battery keeps the 50 from the earlier profile-1 block, so a profile-2 block leaves
		// status, battery and space untouched.
		assertEquals(50, u.battery);
	}
}
