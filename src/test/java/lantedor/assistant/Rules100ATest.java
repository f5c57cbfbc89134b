/*
 * Checks, without an activity, the plain-Java rules the 100A screen uses: how UnitsConv formats dB
 * levels as linear values with SI prefixes and units, and how SetupParams writes marker names to a
 * file and reads them back. Levels are built with db(), which is the inverse of the conversion, so
 * each expected string is the linear value the test started from. The setup test writes into a
 * file in a TemporaryFolder, which JUnit creates and removes for each test.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lantedor.assistant.Common.FilterType;
import lantedor.assistant.Common.Result;
import lantedor.assistant.Common.SetupParams;
import lantedor.assistant.Common.UnitsConv;

/** The unit conversion and the setup file the 100A screen rests on. */
public class Rules100ATest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A Wd acceleration filter; the second argument is true for every FilterType built in these
	 * tests.
	 */
	static final FilterType ACC = new FilterType(FilterType.ftWd, true);

	/** The level in dB (re 1e-6 m/s2) of an acceleration in m/s2. */
	static double db(double lin) {
		// 20·(log10(lin) + 6): 1 m/s2 gives 120 dB, and 0.29 gives about 109.25 dB.
		return 20 * (Math.log10(lin) + 6);
	}

	static String format(double lin, Result res, boolean prefix) {
		// The same flag goes to both prefix arguments, so a value shows either bare or with its
		// prefixed unit.
		return UnitsConv.formatLinMetricValue(db(lin), 1, ACC, res, prefix, prefix);
	}

	@Test
	public void linearValuesAreRoundedNotCutAtEachPrecision() {
		// The cases show two decimals below 10, one decimal up to 100 and none above, each
		// rounded: 150.4 gives "150" and 45.67 gives "45.7".
		assertEquals("0.29", format(0.29, Result.Leq, false));
		assertEquals("2.01", format(2.01, Result.Leq, false));
		assertEquals("0.50", format(0.5, Result.Leq, false));
		assertEquals("12.3", format(12.3, Result.Leq, false));
		assertEquals("150", format(150.4, Result.Leq, false));
		assertEquals("45.7 m/s^2", format(45.67, Result.Leq, true));
	}

	@Test
	public void smallValuesTakeAPrefixAndEachQuantityItsUnit() {
		// 0.0052 is below 1, so it takes the milli prefix as 5.20. 0.000003 takes micro, and VDV
		// carries the exponent 1.75 in its unit.
		assertEquals("5.20 mm/s^2", format(0.0052, Result.Leq, true));
		assertEquals("3.00 um/s^1.75", format(0.000003, Result.VDV, true));
		// The same 120 dB level reads 1.00 in mm/s under ftVel1 and 1.00 in um under ftDil3.
		assertEquals("1.00 mm/s", UnitsConv.formatLinMetricValue(db(1), 1, new FilterType(FilterType.ftVel1, true), Result.Leq, true, true));
		assertEquals("1.00 um", UnitsConv.formatLinMetricValue(db(1), 1, new FilterType(FilterType.ftDil3, true), Result.Leq, true, true));
		// With a second argument of 10, logToLinMetric returns 10.0 for the 120 dB level.
		assertEquals(10.0, UnitsConv.logToLinMetric(db(1), 10, ACC), 1e-9);
		// LinToDbRef gives 0 for a value of 1 with a second argument of 0.
		assertEquals(0.0, UnitsConv.LinToDbRef(1, 0), 1e-9);
	}

	@Test
	public void levelsGivenAsTextShowDashesWhenThereIsNoNumber() {
		// This overload takes the level as text, and any text that is not a number, such as "?",
		// shows as "---".
		assertEquals("---", UnitsConv.formatLinMetricValue("---", 1, FilterType.ftWd, Result.Leq, true, true));
		assertEquals("---", UnitsConv.formatLinMetricValue("?", 1, FilterType.ftWd, Result.Leq, true, true));
		// "120" parses to 120 dB and shows as 1.00 with no unit, since the fifth argument is
		// false.
		assertEquals("1.00", UnitsConv.formatLinMetricValue("120", 1, FilterType.ftWd, Result.Leq, false, true));
	}

	@Test
	public void markerNamesAreReadBackFromTheSetupFileOrAllDefault() throws Exception {
		String path = new File(folder.getRoot(), "setupParams.bin").getPath();
		// No file exists yet, so the constructor falls back to the three default marker names.
		SetupParams defaults = new SetupParams(path);
		assertEquals("DIRT ROAD", defaults.Marker1Name);
		assertEquals("TURN", defaults.Marker2Name);
		assertEquals("SPEED BUMP", defaults.Marker3Name);

		defaults.Marker2Name = "GRAVEL";
		// Save writes the changed name, and a fresh SetupParams on the same path reads it back.
		defaults.Save();
		assertEquals("GRAVEL", new SetupParams(path).Marker2Name);

		// The file is overwritten with only two strings. The reader must reject it as a whole, so
		// all three names fall back to their defaults and none becomes ONE or TWO.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
		out.writeObject("ONE");
		out.writeObject("TWO");
		out.close();
		SetupParams cut = new SetupParams(path);
		assertEquals("DIRT ROAD", cut.Marker1Name);
		assertEquals("TURN", cut.Marker2Name);
		assertEquals("SPEED BUMP", cut.Marker3Name);
	}
}
