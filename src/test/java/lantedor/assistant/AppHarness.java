package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lantedor.assistant.BL.MyThread;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.UI.ActiveWindow;
import stubs.Instrument;

/**
 * Runs the app as the launcher does, with instrument stand-ins advertising: Bluetooth on, the
 * permissions granted, the main looper idled while real time passes for the app's worker threads.
 */
public abstract class AppHarness {
	protected MainActivity activity;
	private final List<Instrument> units = new ArrayList<Instrument>();

	@Before
	public void grantAndEnable() {
		Application app = RuntimeEnvironment.getApplication();
		// These are the four permissions CheckPermition looks for, so starting the app brings up
		// no request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		// A test that wants the Bluetooth prompt turns it off again after this runs.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/**
	 * The app's engine is static and keeps polling after the activity is gone: left working, it
	 * would find its link down and close the next test's engine on its way to the device list.
	 */
	@After
	public void stopEngineAndUnits() {
		MyThread engine = ReflectionHelpers.getStaticField(ActiveWindow.class, "engine");
		if (engine != null) {
			// Closed before the units stop, so the engine never sees their links drop.
			engine.Close();
		}
		for (Instrument unit : units) {
			unit.Stop();
		}
	}

	/** A stand-in that advertises; with storePin its PIN is already stored in the app. */
	protected Instrument unit(String name, String pin, boolean on, boolean storePin) {
		Instrument unit = new Instrument(name, pin);
		unit.on = on;
		if (storePin) {
			// commit writes synchronously, so the PIN is stored before the app first reads it. The
			// file name must match the app's.
			RuntimeEnvironment.getApplication().getSharedPreferences("Assistant.ConnectionPin", Context.MODE_PRIVATE).edit()
					.putString(name, pin).commit();
		}
		// Started after on and the PIN are set, so its first advertisement already carries them.
		unit.Start();
		units.add(unit);
		return unit;
	}

	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	protected AssManager manager() {
		return ReflectionHelpers.getField(activity, "aManager");
	}

	/** Lets ms of real time pass, idling the main looper and its clock as it goes. */
	protected void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// The sleep gives worker threads real time, and the looper's clock advances by the
			// same 100 ms. Any ms above 0 runs at least one step, and run(250) takes three steps.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Runs until the condition holds or ms have passed; returns whether it holds. */
	protected boolean runUntil(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			run(100);
		}
		// Checked once more, so a condition met during the last step still counts.
		return condition.getAsBoolean();
	}

	/** Runs until what actual gives equals expected, 15 s at most, then asserts it. */
	protected void shows(Object expected, java.util.function.Supplier<?> actual) throws InterruptedException {
		// expected must be non-null, since its equals is called.
		runUntil(15000, () -> expected.equals(actual.get()));
		assertEquals(expected, actual.get());
	}

	/** Runs until the view of this id shows the text, then asserts it. */
	protected void shows(int id, String expected) throws InterruptedException {
		shows(expected, () -> text(id));
	}

	/**
	 * Taps a 100A unit in the device list and lets its link come up once the six pages are built
	 * and an advertisement has marked the unit on since, as on a phone, where building the pages
	 * takes a fraction of the time a radio link takes. A link that came up earlier would reach the
	 * device list (AssManager.Connected) and start no engine, or find the unit marked off by the
	 * lookups of the build (UnitInfo.TestLive).
	 */
	protected void open100A(Instrument unit) throws InterruptedException {
		// While the unit holds its link, the tap below can build the pages without a link racing
		// them.
		unit.connectDelay = Long.MAX_VALUE;
		startAndFind(unit.name);
		tap(unit.name);
		// windowSetupLoader is the last page window MainActivity sets.
		assertTrue(runUntil(30000, () -> manager().windowSetupLoader != null));
		assertTrue(runUntil(10000, () -> markedOn(unit.name)));
		unit.connectDelay = 0;
	}

	/**
	 * Whether the unit is on and an advertisement or result block has marked it so since the last
	 * lookups: each lookup counts towards marking it off (UnitInfo.TestLive), and a tap makes several.
	 */
	protected boolean markedOn(String name) {
		for (UnitInfo u : manager().getUnitInfoList()) {
			if (u.ConnectionName().equals(name)) {
				// A testLive of 0 means no lookup has counted against the unit since it was last
				// marked on.
				return u.IsSwitchOn && (int) ReflectionHelpers.getField(u, "testLive") == 0;
			}
		}
		return false;
	}

	/**
	 * Whether the app's engine has started. A window closed before the link starts its engine
	 * leaves the engine to start and poll on its own (MyThread.run sets working), so a test lets
	 * it start before leaving the window, as a user who waits for the screen to come alive does.
	 */
	protected boolean engineRuns() {
		MyThread engine = ReflectionHelpers.getStaticField(ActiveWindow.class, "engine");
		return engine != null && (Boolean) ReflectionHelpers.getField(engine, "working");
	}

	protected ListView deviceList() {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	protected int position(String name) {
		ListAdapter adapter = deviceList().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(name)) {
				return i;
			}
		}
		// Returns -1 when the unit is not listed or no adapter is set yet.
		return -1;
	}

	/** The device list's row for the unit, as the adapter builds it. */
	protected View row(String name) {
		ListView list = deviceList();
		// A fresh row is built from the adapter, not the one on screen. The name must be listed.
		return list.getAdapter().getView(position(name), null, list);
	}

	protected void tap(String name) {
		ListView list = deviceList();
		int p = position(name);
		holdingLinks(() -> list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p)));
	}

	/**
	 * Does what the user does while the units hold their links, so that a link it asks for comes
	 * up once the screen it opens is built, as on a phone, and not before (AssManager.Connected
	 * would reach the device list).
	 */
	protected void holdingLinks(Runnable action) {
		// Each unit's own delay is saved and restored, so a unit already held stays held after the
		// action.
		long[] delays = new long[units.size()];
		for (int i = 0; i < delays.length; i++) {
			delays[i] = units.get(i).connectDelay;
			units.get(i).connectDelay = Long.MAX_VALUE;
		}
		action.run();
		for (int i = 0; i < delays.length; i++) {
			units.get(i).connectDelay = delays[i];
		}
	}

	/** Starts the app and waits until the unit shows in the device list. */
	protected void startAndFind(String name) throws InterruptedException {
		start();
		assertTrue(runUntil(15000, () -> position(name) >= 0));
	}

	protected String text(int id) {
		View v = activity.getWindow().getDecorView().findViewById(id);
		// Returns null, not an exception, when the view is missing or not a TextView, so shows
		// keeps waiting.
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Opens the options menu as the activity prepares it and selects the item with this title. */
	protected boolean chooseMenu(String title) {
		// A fresh menu each call, filled as the app would fill it now. The first matching title
		// wins, and false means there was no such item.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return activity.onOptionsItemSelected(menu.getItem(i));
			}
		}
		return false;
	}
}
