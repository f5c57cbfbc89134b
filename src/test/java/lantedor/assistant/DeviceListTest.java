/*
 * Drives the device list against Instrument objects made by unit(). It checks what each row shows
 * from a unit's advertisement, what a tap on a switched-off unit sends, how a row is rebuilt from
 * a recycled view, and how a custom name that is too long gets shrunk. The UI tests create their
 * units before start(), then poll with runUntil until the rows are listed, because rows appear
 * only some time after start(). The last test calls ScanRecordParser directly on a hand-built byte
 * record, with no activity.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import lantedor.assistant.BluetoothLE.DataModel.ScanRecordParser;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.UI.ConnectListAdapter104;
import stubs.Instrument;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppHarness {

	@Test
	public void listShowsEachUnitWithItsAdvertisedState() throws Exception {
		// Battery, disk and state are not set on this unit, so the 87% and 64% expected below are
		// what it reports as unit() creates it, and its row must show the stop label.
		Instrument dosimeter = unit("SV 104A #221133", "1234", true, false);
		Instrument vibration = unit("SV 100A #120044", "0000", true, false);
		// The second unit overrides battery, disk space and state, so its row must show 42%, 30%
		// and the start label that this test pairs with state 1.
		vibration.battery = 42;
		vibration.space = 30;
		vibration.state = 1;
		start();
		// Both rows must be listed before either is read, and position stays negative until a name
		// appears.
		assertTrue(runUntil(15000, () -> position(dosimeter.name) >= 0 && position(vibration.name) >= 0));

		shows("87%", () -> text(row(dosimeter.name), R.id.batteryText_));
		shows("64%", () -> text(row(dosimeter.name), R.id.diskText_));
		// Only the start of measurement_time is compared, so text after the label does not matter.
		assertTrue(runUntil(5000, () -> text(row(dosimeter.name), R.id.measurement_time).startsWith(Labels.MeasurementStop)));
		shows("42%", () -> text(row(vibration.name), R.id.batteryText_));
		shows("30%", () -> text(row(vibration.name), R.id.diskText_));
		assertTrue(runUntil(5000, () -> text(row(vibration.name), R.id.measurement_time).startsWith(Labels.MeasurementStart)));
	}

	@Test
	public void unitAdvertisingNothingIsOffAndATapSwitchesItOn() throws Exception {
		// Unlike the units in the other tests, this one is created with the third argument false,
		// and its row must then read Labels.TurnedOff.
		Instrument unit = unit("SV 104A #342176", "0000", false, false);
		startAndFind(unit.name);
		shows(Labels.TurnedOff, () -> text(row(unit.name), R.id.status));

		tap(unit.name);
		// The tap must reach the unit as the text "[on/off] 1" in its received list.
		assertTrue(runUntil(15000, () -> unit.received.contains("[on/off] 1")));
		// The unit's private gatt field is read by reflection so that its Robolectric shadow can
		// report whether the app closed that link after switching the unit on.
		BluetoothGatt link = ReflectionHelpers.getField(unit, "gatt");
		assertTrue("the link is released once the unit is on", runUntil(10000, () -> shadowOf(link).isClosed()));
	}

	@Test
	public void aRowRecycledFromA200AUnitShowsTheBodyIconOfThe104AUnit() throws Exception {
		// Listed first so that its row view can be handed back as the convertView for the 104A
		// row.
		Instrument sv200 = unit("SV 200A #530011", "0000", true, false);
		Instrument dosimeter = unit("SV 104A #221133", "1234", true, false);
		start();
		assertTrue(runUntil(15000, () -> position(sv200.name) >= 0 && position(dosimeter.name) >= 0));
		ListView list = deviceList();
		// A null convertView makes the adapter inflate a fresh row, and the 200A row hides
		// bodyIcon_.
		View row = list.getAdapter().getView(position(sv200.name), null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.bodyIcon_).getVisibility());
		// Passing the 200A row back as convertView makes the adapter reuse it, so the 104A row
		// must set bodyIcon_ visible again instead of keeping the INVISIBLE left by the 200A.
		row = list.getAdapter().getView(position(dosimeter.name), row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.bodyIcon_).getVisibility());
	}

	/** The row is built off the main thread, so a name that keeps shrinking fails the test instead of hanging it. */
	@Test
	public void aNameThatNeverFitsStopsShrinkingBelow8Px() throws Exception {
		String name = "SV 104A #221134";
		// Stores an 80-character custom name under the advertised name in the Assistant.UnitName
		// preferences, so the label gets text far wider than its row. commit() writes
		// synchronously, before the adapter reads the preference.
		RuntimeEnvironment.getApplication().getSharedPreferences("Assistant.UnitName", Context.MODE_PRIVATE).edit()
				.putString(name, "W".repeat(80)).commit();
		start();
		// The adapter is built directly with a one-element name array, so position 0 is this unit.
		ConnectListAdapter104 adapter = new ConnectListAdapter104(activity, R.layout.conn_row_104, new String[] { name }, name, manager());
		// A one-element array lets the lambda hand the built row back, since a lambda may capture
		// only effectively final locals.
		View[] row = new View[1];
		Thread build = new Thread(() -> row[0] = adapter.getView(0, null, deviceList()));
		// As a daemon, a thread stuck in a shrink loop cannot keep the test JVM from exiting.
		build.setDaemon(true);
		build.start();
		// join waits at most 10 seconds, and a thread still alive after that fails the next
		// assertion.
		build.join(10000);
		assertFalse(build.isAlive());
		// A text size below 8 shows that the label was shrunk and that the shrinking then stopped.
		assertTrue(((TextView) row[0].findViewById(R.id.label)).getTextSize() < 8);
	}

	@Test
	public void scanRecordSplitsIntoStructuresUpToAZeroLength() {
		// Trace: length 2 gives type 1 and data 06; length 3 gives type 0xFF and data 0A B1; the
		// next length byte is 0, so parsing stops and the trailing 9, 9 are never read as a
		// structure.
		byte[] record = { 2, 1, 6, 3, (byte) 0xFF, 0x0A, (byte) 0xB1, 0, 9, 9 };
		ArrayList<String> entries = ScanRecordParser.getAdvertisements(record);
		assertEquals(2, entries.size());
		// Each entry carries its payload after "Data:" as upper-case hex, and only that part is
		// compared.
		assertEquals(Arrays.asList("06", "0AB1"), Arrays.asList(entries.get(0).split("Data:")[1], entries.get(1).split("Data:")[1]));
	}
}
