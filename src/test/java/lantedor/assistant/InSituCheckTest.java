/*
 * Runs the 100A in-situ check end to end. A unit whose three RMS BL readings are set in m/s2 is
 * opened through the device list, and the check screen is chosen from the menu. Each test starts
 * the check, lets the averaging finish by raising the unit's intTime, then reads the verdict,
 * icons and colours. The unit field is set by unitReading and read by every helper, so unitReading
 * must run before openCheck. Every start and stop waits on MyThread's static lockSetMeasurement
 * first, and exitApp shuts the app down after each test unless it is already finishing.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lantedor.assistant.BL.MyThread;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.UI.WindowConnection;
import lantedor.assistant.UI.WindowExposure;
import stubs.Instrument;

/** The 100A's in-situ check, opened from the 100A screen's menu, against the instrument stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InSituCheckTest extends AppHarness {
	/**
	 * The advertised name of the unit, also looked up in the device list after leaving the check.
	 */
	static final String NAME = "SV 100A #120044";
	Instrument unit;

	@After
	public void exitApp() {
		// The Exit test finishes the activity itself, so Exit is not called a second time in that
		// case.
		if (activity != null && !activity.isFinishing()) {
			manager().Exit();
		}
	}

	/** A stopped 100A (reference 1 m/s2) whose RMS BL on X, Y, Z reads these m/s2. */
	Instrument unitReading(double x, double y, double z) {
		unit = unit(NAME, "1234", true, true);
		// The readings are stored in dB, so 1.05 is held as 120 + 20·log10(1.05) ≈ 120.42 and 0.10
		// as 100. The app must convert them back to the m/s2 it shows.
		unit.rmsBl = new double[] { dB(x), dB(y), dB(z) };
		return unit;
	}

	static double dB(double ms2) {
		// Example: 0.5 m/s2 gives 120 + 20·log10(0.5) ≈ 113.98 dB.
		return 120 + 20 * Math.log10(ms2);
	}

	/** Taps the unit in the device list, then "In-situ check" in the 100A screen's menu. */
	void openCheck() throws InterruptedException {
		open100A(unit);
		// The link and the engine must both be up before the menu is used.
		assertTrue(runUntil(20000, () -> unit.IsConnected() && engineRuns()));
		assertTrue(chooseMenu(Labels.InSituCheck));
		// Reading back the Z label with its Wk weighting shows that the check screen's labels are
		// in place.
		assertTrue(runUntil(20000, () -> "RMS BL Wk Z".equals(text(R.id.textRMSBLZ))));
	}

	void tapVisible(int id) {
		View v = activity.findViewById(id);
		// Fails at once if the button is hidden, because performClick on a hidden view would still
		// run its listener.
		assertEquals(View.VISIBLE, v.getVisibility());
		v.performClick();
	}

	/** Waits out the two seconds in which the app ignores a second start or stop. */
	void waitUnlocked() throws InterruptedException {
		// lockSetMeasurement is a private static Boolean of MyThread, read by reflection; it must
		// be false before the next start or stop is tapped.
		assertTrue(runUntil(5000, () -> !(Boolean) ReflectionHelpers.getStaticField(MyThread.class, "lockSetMeasurement")));
	}

	/** Taps Start; once the unit runs the check, its clock is moved to a minute. Returns the verdict. */
	String check() throws InterruptedException {
		waitUnlocked();
		// Clearing the received commands means the contains check below sees only what this start
		// sends.
		unit.received.clear();
		tapVisible(R.id.iconImageStart);
		shows(R.id.textLabel, Labels.Averaging);
		// The unit must have received "#1,S3;" before intTime is changed, so the change applies to
		// the check that is running.
		assertTrue(runUntil(10000, () -> unit.received.contains("#1,S3;")));
		// intTime is changed while the test holds the unit's monitor, the same lock taken by any
		// code that synchronizes on the unit.
		synchronized (unit) {
			unit.intTime = 60;
		}
		// The label leaving Labels.Averaging marks the end of the averaging, and Start showing
		// again marks the screen back at rest.
		assertTrue(runUntil(20000, () -> !Labels.Averaging.equals(text(R.id.textLabel))));
		shows(View.VISIBLE, () -> activity.findViewById(R.id.iconImageStart).getVisibility());
		return text(R.id.textLabel);
	}

	List<String> texts(int... ids) {
		// Reads the views' texts in the order given, so a whole row of results is compared as one
		// list.
		List<String> l = new ArrayList<String>();
		for (int id : ids) {
			l.add(text(id));
		}
		return l;
	}

	int color(int id) {
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	int icon(int id) {
		// Drawables are compared by the resource id they were created from, through the
		// Robolectric shadow.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void checkReadsEachAxisAndPassesTheDominantOneThenBackToThe100A() throws Exception {
		// Z at 1.05 dominates X and Y at 0.10 and lies within 0.05 of 1, so the check must pass on
		// Z.
		unitReading(0.10, 0.10, 1.05);
		openCheck();
		shows(R.id.textViewTitle, Labels.InSituCheck);
		shows(Arrays.asList("aw Wd X", "RMS BL Wd X", "aw Wd Y", "RMS BL Wd Y", "aw Wk Z", "RMS BL Wk Z"),
				() -> texts(R.id.textAwX, R.id.textRMSBLX, R.id.textAwY, R.id.textRMSBLY, R.id.textAwZ, R.id.textRMSBLZ));
		// aw from the stand-in's readings of 112, 110.5 and 118 dB
		shows(Arrays.asList("0.40", "0.33", "0.79", "0.10", "0.10", "1.05"), () -> texts(R.id.textAwXResult, R.id.textAwYResult,
				R.id.textAwZResult, R.id.textRMSBLXResult, R.id.textRMSBLYResult, R.id.textRMSBLZResult));
		// Before any check has run, IntText shows a zero time with a space on each side.
		shows(Arrays.asList("87%", "64%", " 00:00:00 "), () -> texts(R.id.batteryText, R.id.diskText, R.id.IntText));
		// A battery change on the unit must reach the status bar while the check screen is open.
		unit.battery = 30;
		assertTrue(runUntil(10000, () -> "30%".equals(text(R.id.batteryText))));
		int stop = activity.getResources().getColor(R.color.stop);
		// The stop colour on both Z labels marks Z as the dominant axis before any check has run.
		assertTrue(runUntil(10000, () -> color(R.id.textRMSBLZ) == stop && color(R.id.textAwZ) == stop));

		waitUnlocked();
		tapVisible(R.id.iconImageStart);
		// received is not cleared for this start; the test goes on only once a "#2,R,T;" appears
		// at least four entries after the first "#1,S3;".
		assertTrue(runUntil(10000, () -> unit.received.lastIndexOf("#2,R,T;") > unit.received.indexOf("#1,S3;") + 3));
		shows(R.id.textLabel, Labels.Averaging);
		// While averaging, the screen offers the Stop icon.
		shows(View.VISIBLE, () -> activity.findViewById(R.id.iconImageStop).getVisibility());
		synchronized (unit) {
			unit.intTime = 60;
		}
		assertTrue(runUntil(20000, () -> !Labels.Averaging.equals(text(R.id.textLabel))));
		// A pass names the axis with a space on each side, while the fail text in the last test
		// has no trailing space.
		shows(R.id.textLabel, Labels.NoErrorInChannel + " Z ");
		// Only the dominant axis gets an icon: ok on Z, none on X and Y.
		shows(Arrays.asList(R.drawable.none, R.drawable.none, R.drawable.ok),
				() -> Arrays.asList(icon(R.id.iconImageX), icon(R.id.iconImageY), icon(R.id.iconImageZ)));

		// received is cleared first, so an earlier "#7,CP;" cannot satisfy the wait after going
		// back to the exposure window.
		unit.received.clear();
		activity.onBackPressed();
		assertTrue(runUntil(20000, () -> manager().GetActiveWindow() instanceof WindowExposure && unit.received.contains("#7,CP;")));
		shows(R.id.textViewTitle, Labels.Exposure);
	}

	@Test
	public void stopWhileAveragingAsksFirstAndTheMenuLeadsToTheDeviceList() throws Exception {
		// X at 1 dominates, and this check is stopped before any verdict is reached.
		unitReading(1, 0.5, 0.5);
		openCheck();
		tapVisible(R.id.iconImageStart);
		// The unit must reach state 3 before Stop is tapped, and waitUnlocked then clears the lock
		// left by Start.
		assertTrue(runUntil(10000, () -> unit.state == 3));
		waitUnlocked();
		tapVisible(R.id.iconImageStop);
		// Stop during averaging sends nothing at first; it opens a confirmation, and only the
		// dialog's positive button goes on.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Labels.AreYouSureYouWantToStopMeasurement, shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming must send "#1,S0;" and bring the unit to state 0. The label then falls back
		// to Labels.CurrentReadings, and Start replaces Stop.
		assertTrue(runUntil(10000, () -> unit.received.contains("#1,S0;") && unit.state == 0));
		shows(R.id.textLabel, Labels.CurrentReadings);
		shows(View.INVISIBLE, () -> activity.findViewById(R.id.iconImageStop).getVisibility());
		shows(View.VISIBLE, () -> activity.findViewById(R.id.iconImageStart).getVisibility());

		// The connection item in the menu leads back to WindowConnection, where the unit's row is
		// listed again.
		assertTrue(chooseMenu(Labels.ConnectionLabel));
		assertTrue(runUntil(10000, () -> manager().GetActiveWindow() instanceof WindowConnection && position(NAME) >= 0));
	}

	@Test
	public void passWhenTheDominantAxisIsWithin005OfOneElseFail() throws Exception {
		// Y at 0.95 dominates, so only Y's verdict and icon change, while X keeps the none icon.
		unitReading(0.5, 0.95, 0.5);
		openCheck();
		int stop = activity.getResources().getColor(R.color.stop);
		assertTrue(runUntil(10000, () -> color(R.id.textRMSBLY) == stop));
		// The pass band is 0.95 to 1.05, so 0.95 and 1.05 pass and 0.94 and 1.06 fail; a pass
		// therefore falls on each even index.
		double[] readings = { 0.95, 0.94, 1.05, 1.06 };
		for (int i = 0; i < readings.length; i++) {
			// Formatting with Locale.US makes 0.95 read "0.95" whatever the default locale is.
			String shown = String.format(Locale.US, "%.2f", readings[i]);
			// Only Y's stored dB changes, and the loop waits until the screen shows the new value,
			// so check() judges that value and not the previous one.
			unit.rmsBl[1] = dB(readings[i]);
			assertTrue(runUntil(10000, () -> shown.equals(text(R.id.textRMSBLYResult))));
			boolean pass = i % 2 == 0;
			// The reading is the assertion message, so a failure names which of the four readings
			// broke.
			assertEquals(shown, pass ? Labels.NoErrorInChannel + " Y " : Labels.ErrorInChannel + " Y", check());
			shows(pass ? R.drawable.ok : R.drawable.exit, () -> icon(R.id.iconImageY));
			shows(R.drawable.none, () -> icon(R.id.iconImageX));
		}

		// Exit from the menu must finish the activity, and exitApp then skips its own call to
		// Exit.
		assertTrue(chooseMenu(Labels.Exit));
		assertTrue(activity.isFinishing());
	}
}
