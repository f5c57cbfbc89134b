/*
 * Feeds rows directly to LinearChartView.SetData and reads its static per-channel sample lists by
 * reflection. It checks the time slot of each sample and how a gap is filled. ClearHistoryLists
 * runs first because those lists are static and keep samples between tests.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import lantedor.assistant.BL.LinearChartView;
import lantedor.assistant.Common.SynchronizedLinkedList;
import lantedor.assistant.Common.TimeHistoryElem;
import lantedor.assistant.Common.channel;
import org.robolectric.util.ReflectionHelpers;

/** How logger rows become the time-history chart's samples. */
@RunWith(RobolectricTestRunner.class)
public class TimeHistoryRulesTest {

	/**
	 * The lists are named by channel and type, for example "myFiFoX_RMS".
	 */
	private static SynchronizedLinkedList<TimeHistoryElem> list(String name) {
		return ReflectionHelpers.getStaticField(LinearChartView.class, name);
	}

	@Test
	public void rowsTakeTheirStepSlotsAndAGapIsFilledUpToTheNextBlock() {
		LinearChartView.ClearHistoryLists();
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, so 11 is December. set leaves the milliseconds as they
		// were, and the next line drops them.
		c.set(2026, 11, 12, 10, 0, 0);
		long t0 = c.getTimeInMillis() / 1000 * 1000;
		// the first field of a row counts; a row that does not parse is skipped but keeps its slot
		LinearChartView.SetData("12/12/2026", "10:00:00", new String[] { "1.5", "2.5;7", "x", "4" }, channel.X, "2", "RMS");
		SynchronizedLinkedList<TimeHistoryElem> x = list("myFiFoX_RMS");
		// With a 2 s step: 1.5 lands at t0, 2.5 at t0+2 s, "x" is skipped at t0+4 s, and 4 lands
		// at t0+6 s. That gives three samples.
		assertEquals(3, x.size());
		assertEquals(2.5, x.get(1).data, 0);
		assertEquals(t0 + 2000, x.get(1).time);
		assertEquals(t0 + 6000, x.get(2).time);

		LinearChartView.SetData("12/12/2026", "10:00:00", new String[] { "1" }, channel.Y, "2", "RMS");
		LinearChartView.SetData("12/12/2026", "10:00:00", new String[] { "1" }, channel.Z, "2", "RMS");
		// This X row starts at 10:00:12, 6 s after the last slot. The list grows by three: a 0.5
		// sample at index 3, index 4 at t0+10 s, and the 9 at t0+12 s.
		LinearChartView.SetData("12/12/2026", "10:00:12", new String[] { "9" }, channel.X, "2", "RMS");
		assertEquals(6, x.size());
		assertEquals(0.5, x.get(3).data, 0);
		assertEquals(t0 + 10000, x.get(4).time);
		assertEquals(9, x.get(5).data, 0);
		assertEquals(t0 + 12000, x.get(5).time);
	}
}
