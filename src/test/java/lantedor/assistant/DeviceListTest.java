package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import lantedor.assistant.BluetoothLE.DataModel.ScanRecordParser;
import lantedor.assistant.Common.Labels;
import stubs.Instrument;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppHarness {

	@Test
	public void listShowsEachUnitWithItsAdvertisedState() throws Exception {
		Instrument dosimeter = unit("SV 104A #221133", "1234", true, false);
		Instrument vibration = unit("SV 100A #120044", "0000", true, false);
		vibration.battery = 42;
		vibration.space = 30;
		vibration.state = 1;
		start();
		assertTrue(runUntil(15000, () -> position(dosimeter.name) >= 0 && position(vibration.name) >= 0));

		shows("87%", () -> text(row(dosimeter.name), R.id.batteryText_));
		shows("64%", () -> text(row(dosimeter.name), R.id.diskText_));
		assertTrue(runUntil(5000, () -> text(row(dosimeter.name), R.id.measurement_time).startsWith(Labels.MeasurementStop)));
		shows("42%", () -> text(row(vibration.name), R.id.batteryText_));
		shows("30%", () -> text(row(vibration.name), R.id.diskText_));
		assertTrue(runUntil(5000, () -> text(row(vibration.name), R.id.measurement_time).startsWith(Labels.MeasurementStart)));
	}

	@Test
	public void unitAdvertisingNothingIsOffAndATapSwitchesItOn() throws Exception {
		Instrument unit = unit("SV 104A #342176", "0000", false, false);
		startAndFind(unit.name);
		shows(Labels.TurnedOff, () -> text(row(unit.name), R.id.status));

		tap(unit.name);
		assertTrue(runUntil(15000, () -> unit.received.contains("[on/off] 1")));
		BluetoothGatt link = ReflectionHelpers.getField(unit, "gatt");
		assertTrue("the link is released once the unit is on", runUntil(10000, () -> shadowOf(link).isClosed()));
	}

	@Test
	public void scanRecordSplitsIntoStructuresUpToAZeroLength() {
		byte[] record = { 2, 1, 6, 3, (byte) 0xFF, 0x0A, (byte) 0xB1, 0, 9, 9 };
		ArrayList<String> entries = ScanRecordParser.getAdvertisements(record);
		assertEquals(2, entries.size());
		assertEquals(Arrays.asList("06", "0AB1"), Arrays.asList(entries.get(0).split("Data:")[1], entries.get(1).split("Data:")[1]));
	}
}
