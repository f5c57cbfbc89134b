/*
 * Opens a running 100A unit from the device list and walks its pager to the time-history page (2),
 * the location page (3) and the spectrum page (4). Each page is driven with synthetic touch
 * events, and the data behind each chart is checked through reflection. Before every test GPS is
 * enabled and given a first fix, and at() moves that fix; the location is tracked by
 * ActiveWindow's static engine. The spectrum test relies on BarChartView's static cursor, which
 * both spectrum tabs share. shot() saves PNG images under target and returns the bitmap.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import com.google.android.gms.maps.GoogleMap;

import lantedor.assistant.BL.BarChartView;
import lantedor.assistant.BL.MyThread;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.UI.ActiveWindow;
import lantedor.assistant.UI.WindowLocation;
import net.droidsolutions.droidcharts.core.data.xy.XYSeriesCollection;
import stubs.Instrument;

/** The 100A screen's time-history, location and spectrum pages, opened from the device list. */
@RunWith(RobolectricTestRunner.class)
public class Screen100AChartsTest extends AppHarness {
	private LocationManager locations;

	@Before
	public void gpsOn() {
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled and given a first fix at zero speed before each test.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		at(52.2297, 21.0122, 0);
	}

	private void at(double lat, double lon, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		// Each call replaces the GPS provider's last known location with this point, this speed
		// and the current time.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** A running 100A unit as it advertises. */
	private Instrument unit100A() {
		Instrument unit = unit("SV 100A #120044", "0000", true, true);
		// State 1 makes the unit advertise a running measurement.
		unit.state = 1;
		return unit;
	}

	/** Opens the unit from the device list and waits until its results come in. */
	private void open(Instrument unit) throws Exception {
		open100A(unit);
		// The 100A screen counts as ready once the unit has received "#7,bp;".
		assertTrue(runUntil(20000, () -> unit.received.contains("#7,bp;")));
	}

	private void swipeTo(int page) throws Exception {
		// Each fling runs right to left across 240 px within 40 ms. The loop repeats until the
		// current page reaches the target, pausing 100 between flings.
		while (activity.GetCurrentPage() < page) {
			long t = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 200, 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 200, 0));
			run(100);
		}
	}

	/** The view of that id on the 100A screen's page. */
	private View find(int page, int id) {
		// Looks inside the pager child at that index, so an id that also appears on another page
		// resolves to this page's view.
		return ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(page).findViewById(id);
	}

	private View chart(int layout) {
		// The chart is the first child of its layout container.
		return ((ViewGroup) activity.findViewById(layout)).getChildAt(0);
	}

	private static float[] centre(View v) {
		int[] l = new int[2];
		v.getLocationInWindow(l);
		// Returns window coordinates, which is what touch events dispatched to the activity use.
		return new float[] { l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f };
	}

	private Bitmap shot(String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Draws the whole decor view into an ARGB bitmap and saves it as target/<name>.png at full
		// quality.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return b;
	}

	@Test
	public void timeHistoryDrawsTheLoggedSamplesOfTheChosenAxis() throws Exception {
		// aw X 112 dB, Y 110.5 dB: 0.40 and 0.33 m/s2
		Instrument unit = unit100A();
		unit.intTime = 90;
		open(unit);
		swipeTo(2);
		// X's aw of 0.40 appears first, because button1 starts on X.
		assertTrue(runUntil(20000, () -> "0.40".equals(text(R.id.textResult))));
		View chart = chart(R.id.layGraph);
		assertTrue(runUntil(10000, () -> {
			// dataS is the chart's private series collection; series 0 must hold at least ten
			// points, and its last point must equal 312.
			XYSeriesCollection data = ReflectionHelpers.getField(chart, "dataS");
			int n = data.getSeries(0).getItemCount();
			return n >= 10 && Math.abs(data.getSeries(0).getY(n - 1) - 312) < 0.001;
		}));
		shot("time_history");

		// button1 switches the axis to Y and the result follows to 0.33; two more clicks bring the
		// label back to X.
		find(2, R.id.button1).performClick();
		assertEquals(Labels.AWChannelY, ((TextView) find(2, R.id.button1)).getText().toString());
		assertTrue(runUntil(15000, () -> "0.33".equals(text(R.id.textResult))));
		find(2, R.id.button1).performClick();
		find(2, R.id.button1).performClick();
		assertEquals(Labels.AWChannelX, ((TextView) find(2, R.id.button1)).getText().toString());
	}

	@Test
	public void doubleTapOnTheTimeHistoryAddsAMarkerOnceConfirmed() throws Exception {
		Instrument unit = unit100A();
		open(unit);
		swipeTo(2);
		assertTrue(runUntil(15000, () -> !"0.00".equals(text(R.id.textResult))));
		shot("time_history_marker");
		// Four events at the chart's centre, alternating DOWN and UP, make two taps. Their down
		// times are t, t, t+100 and t+100, and their event times t, t+50, t+100 and t+150, which
		// reads as a double tap.
		float[] c = centre(chart(R.id.layGraph));
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 50, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, c[0], c[1], 0));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The double tap first opens a confirmation dialog, and no marker is added before it is
		// answered.
		assertEquals(Labels.AreYouSureYouWantToAddMarker, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button the unit must receive a command beginning "#7,MM,1,3,", and
		// the manager then holds exactly one marker.
		assertTrue(runUntil(10000, () -> unit.received.stream().anyMatch(s -> s.startsWith("#7,MM,1,3,"))));
		assertEquals(1, manager().GetMarkersList().size());
	}

	@Test
	public void timeHistoryWarnsWhenTheLoggerIsOff() throws Exception {
		Instrument unit = unit100A();
		// With the logger off, opening the time-history page must raise the
		// LoggerIsNotCorrectlySet toast.
		unit.loggerOn = false;
		open(unit);
		swipeTo(2);
		assertTrue(runUntil(15000, () -> Labels.LoggerIsNotCorrectlySet.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The band's level in dB as m/s2 to two decimals, as the cursor text shows it. */
	private static String ms2(double db) {
		// Rounds to hundredths before formatting: 126 dB gives 10^0.3 ≈ 1.995, shown as "2.00",
		// and 130 dB gives "3.16".
		return String.format(java.util.Locale.US, "%.2f", Math.round(Math.pow(10, db / 20 - 6) * 100) / 100.0);
	}

	private int cursor() {
		// cursor is a private static int of BarChartView, so every bar chart shares one value.
		return ReflectionHelpers.getStaticField(BarChartView.class, "cursor");
	}

	@Test
	public void spectrumShowsBothTabsOfTheChosenAxisAndTheCursorFollowsTaps() throws Exception {
		Instrument unit = unit100A();
		// There are 33 bands per axis, each 0.5 dB above the one before: X runs from 120 to 136 dB
		// and Y from 114 to 130 dB.
		unit.spectrum = new double[33];
		unit.spectrumY = new double[33];
		for (int i = 0; i < 33; i++) {
			// 120.00 dB is sent as 0x2EE0: a low byte over 0x7F
			unit.spectrum[i] = 120 + i * 0.5;
			unit.spectrumY[i] = 114 + i * 0.5;
		}
		open(unit);
		swipeTo(4);
		TextView value = (TextView) find(4, R.id.textResultTimeHistory);
		// "1.00" is ms2(120), X's first band, so the cursor starts at band 0 on this tab; the unit
		// must also have received "#3,L;".
		assertTrue(runUntil(15000, () -> "1.00".equals(value.getText().toString())));
		assertTrue(unit.received.contains("#3,L;"));

		// each tap right of the cursor moves it at least one band that way, and the text follows
		View chart = chart(R.id.layGraphTimeHistory);
		float[] c = centre(chart);
		// Each tap lands 0.45 of the chart's width right of centre, near its right edge, and must
		// move the cursor right. A stuck cursor fails the wait instead of looping forever.
		while (cursor() < 20) {
			int before = cursor();
			long t = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0] + chart.getWidth() * 0.45f, c[1], 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c[0] + chart.getWidth() * 0.45f, c[1], 0));
			assertTrue(runUntil(5000, () -> cursor() > before));
		}
		// At band 20, for example, the text must read ms2(130) = "3.16".
		assertTrue(runUntil(5000, () -> ms2(120 + cursor() * 0.5).equals(value.getText().toString())));
		shot("spectrum");

		// buttonTimeHistory switches to Y, and the summary tab's button shows the same axis; the
		// value moves to Y's band, which is 6 dB lower.
		find(4, R.id.buttonTimeHistory).performClick();
		assertEquals(Labels.RMSChannelY, ((TextView) find(4, R.id.buttonSummary)).getText().toString());
		assertTrue(runUntil(15000, () -> ms2(114 + cursor() * 0.5).equals(value.getText().toString())));

		// the summary tab asks for its own spectrum
		TabHost tabs = (TabHost) find(4, R.id.tabHost);
		// Opening the summary tab must send "#3,A;" and fill textResultSummary for the same cursor
		// band.
		tabs.getTabWidget().getChildAt(1).performClick();
		assertTrue(runUntil(15000, () -> unit.received.contains("#3,A;") && ms2(114 + cursor() * 0.5).equals(text(R.id.textResultSummary))));
		shot("spectrum_summary");

		// a summary of fewer bands pulls the shared cursor back to its last band
		assertTrue(cursor() > 12);
		synchronized (unit) {
			// Both spectra are cut to 13 bands under the unit's monitor, so the next summary holds
			// bands 0 to 12.
			unit.spectrum = Arrays.copyOf(unit.spectrum, 13);
			unit.spectrumY = Arrays.copyOf(unit.spectrumY, 13);
		}
		// The cursor, which was above 12, must drop to 12. Y's band 12 is 114 + 12·0.5 = 120 dB,
		// which ms2 shows as "1.00".
		assertTrue(runUntil(15000, () -> cursor() == 12 && ms2(120).equals(text(R.id.textResultSummary))));
	}

	private Object field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	@Test
	public void locationShowsTheRouteDistanceSpeedAndItsButtonsWork() throws Exception {
		Instrument unit = unit100A();
		open(unit);
		// engine is ActiveWindow's static MyThread, which holds the current GPS point.
		MyThread engine = ReflectionHelpers.getStaticField(ActiveWindow.class, "engine");
		swipeTo(3);
		double lat = 52.2297, step = 0.001;
		assertTrue(runUntil(10000, () -> engine.GetCurrentGeoPoint() != null));
		float[] d = new float[1];
		// d[0] is the ground distance of one 0.001° step in latitude, about 111 m.
		Location.distanceBetween(lat, 21.0122, lat + step, 21.0122, d);
		// Five fixes, one step apart, at 5 m/s. The engine must take up each one before the next
		// replaces it, or that step would be missing from the distance.
		for (int i = 1; i <= 5; i++) {
			double y = lat + i * step;
			at(y, 21.0122, 5);
			assertTrue(runUntil(10000, () -> engine.GetCurrentGeoPoint() != null && engine.GetCurrentGeoPoint().latitude == y));
		}
		// The distance is the sum of the five steps, rounded to whole metres, and 5 m/s shows as
		// 18 km/h (5 · 3.6).
		String metres = Labels.Distance + Math.round(5 * d[0]) + " m";
		shows(R.id.textViewDistance, metres);
		shows(R.id.textViewSpeed, Labels.Speed + "18 km/h");
		WindowLocation window = manager().windowLocation;
		// The route polyline must hold at least two points, and the marker must sit on the last
		// fix.
		assertTrue(runUntil(10000, () -> {
			com.google.android.gms.maps.model.Polyline route = (com.google.android.gms.maps.model.Polyline) field(window, "route");
			com.google.android.gms.maps.model.Marker marker = (com.google.android.gms.maps.model.Marker) field(window, "mMarker");
			return route != null && route.getPoints().size() >= 2 && marker != null && Math.abs(marker.getPosition().latitude - (lat + 5 * step)) < 1e-9;
		}));
		shot("location");

		// a jitter under 2 m adds nothing; a long way shows in km
		at(lat + 5 * step + 0.00001, 21.0122, 2);
		// A shift of 0.00001°, about 1.1 m, is under the jitter limit: the speed still updates to
		// 7 km/h (2 · 3.6 = 7.2), but the distance stays as it was.
		assertTrue(runUntil(10000, () -> (Labels.Speed + "7 km/h").equals(text(R.id.textViewSpeed))));
		assertEquals(metres, text(R.id.textViewDistance));
		float[] far = new float[1];
		Location.distanceBetween(lat + 5 * step, 21.0122, lat + 5 * step + 0.02, 21.0122, far);
		at(lat + 5 * step + 0.02, 21.0122, 5);
		// A 0.02° move, about 2.2 km, takes the total over a kilometre, so the distance shows in
		// km with one decimal, about 2.8.
		String km = Labels.Distance + String.format(java.util.Locale.US, "%.1f", (5 * d[0] + far[0]) / 1000) + " km";
		assertTrue(runUntil(10000, () -> km.equals(text(R.id.textViewDistance))));

		// mMap is the window's map, and its center and mapType fields are read by reflection after
		// each button press.
		Object map = field(window, "mMap");
		// imageMarker centres the map on the last fix, imageMap switches it to hybrid, and
		// imageEnebleZoom turns zoom gestures on with the UnLockGesture toast.
		find(3, R.id.imageMarker).performClick();
		assertEquals(lat + 5 * step + 0.02, ((com.google.android.gms.maps.model.LatLng) field(map, "center")).latitude, 1e-9);
		find(3, R.id.imageMap).performClick();
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, (int) (Integer) field(map, "mapType"));
		find(3, R.id.imageEnebleZoom).performClick();
		assertTrue(((com.google.android.gms.maps.GoogleMap) map).getUiSettings().isZoomGesturesEnabled());
		assertEquals(Labels.UnLockGesture, ShadowToast.getTextOfLatestToast());

		// the map view follows the activity's life cycle
		View mapView = find(3, R.id.map);
		// onPause and onResume are called through reflection. A pixel near the bottom-left of the
		// map view must be blank while paused and drawn again after resuming.
		ReflectionHelpers.callInstanceMethod(activity, "onPause");
		assertEquals(0, pixel(mapView));
		ReflectionHelpers.callInstanceMethod(activity, "onResume");
		assertTrue(pixel(mapView) != 0);
	}

	@Test
	public void mapButtonsTappedBeforeTheMapIsReadyDoNothing() throws Exception {
		open(unit100A());
		MyThread engine = ReflectionHelpers.getStaticField(ActiveWindow.class, "engine");
		assertTrue(runUntil(10000, () -> engine.GetCurrentGeoPoint() != null));
		WindowLocation window = manager().windowLocation;
		// mMap stays null until page 3 has been shown, so the three taps below meet no map and
		// must change nothing.
		assertNull(field(window, "mMap"));
		find(3, R.id.imageMap).performClick();
		find(3, R.id.imageEnebleZoom).performClick();
		find(3, R.id.imageMarker).performClick();

		swipeTo(3);
		assertTrue(runUntil(10000, () -> field(window, "mMap") != null));
		GoogleMap map = (GoogleMap) field(window, "mMap");
		// Once the map is ready it must still be of the normal type with zoom gestures off,
		// showing that the earlier taps were dropped.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) (Integer) field(map, "mapType"));
		assertFalse(map.getUiSettings().isZoomGesturesEnabled());
	}

	private static int pixel(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Reads the pixel two pixels in from the view's left and bottom edges.
		return b.getPixel(2, v.getHeight() - 2);
	}
}
