/*
 * Hosts the app's screens in one activity: onCreate builds the AssManager and hands it the
 * device-list view, and the manager then calls the Open...Window methods to swap the content view.
 * The device-list, 104A and 100A roots are inflated once and reused, while the check, test and 301
 * screens are inflated afresh on each call. On the 100A screen a GestureDetector, fed from
 * dispatchTouchEvent, flips pages on horizontal flings and forwards double taps to page 2's chart.
 * Back, menu and context-menu events go to the manager, and the map view follows the activity's
 * lifecycle callbacks.
 */
package lantedor.assistant;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.MapView;

import lantedor.assistant.BL.LinearChartView;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.UI.CloseDialog;
import lantedor.assistant.UI.WindowChannelResults;
import lantedor.assistant.UI.WindowConnection;
import lantedor.assistant.UI.WindowExposure;
import lantedor.assistant.UI.WindowLocation;
import lantedor.assistant.UI.WindowSetupLoader;
import lantedor.assistant.UI.WindowSpectrum;
import lantedor.assistant.UI.WindowTimeHistory;

/**
 * The launcher's activity: it holds the AssManager and shows the root view of each screen. The
 * 100A screen's six pages sit in one ViewFlipper and are switched by swiping.
 */
public class MainActivity extends AppCompatActivity {
	private AssManager aManager;
	private View connectionRoot;
	private View root104A;
	private View root100A;
	private ViewFlipper pager;
	private MapView mapView;
	private GestureDetector swipeDetector;
	/**
	 * Index of the flipper page on show, kept beside the flipper so GetCurrentPage and the gesture
	 * handlers can read it; volatile so a read from another thread sees the latest swipe.
	 */
	private volatile int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the AssManager is built, so the manager is constructed with test mode already
		// in effect.
		if (getIntent().getBooleanExtra("testMode", false)) {
			Config.SetTestMode(true);
		}
		aManager = new AssManager(this);
		// The device list is the first screen; the manager fills the view it is handed here.
		aManager.FillConnectionWindow(OpenConnectionWindow());
	}

	public int GetCurrentPage() {
		return currentPage;
	}

	/**
	 * Each call inflates a new root with no parent, so screens opened this way keep no view state
	 * between visits.
	 */
	private View show(int layout) {
		View root = getLayoutInflater().inflate(layout, null);
		setContentView(root);
		return root;
	}

	private void show(View root) {
		// A cached root may still sit in the previous content frame, and a view that has a parent
		// cannot be added again, so it is detached first.
		if (root.getParent() != null) {
			((ViewGroup) root.getParent()).removeView(root);
		}
		setContentView(root);
	}

	private void setToolbar(View root) {
		setSupportActionBar((Toolbar) root.findViewById(R.id.toolbar));
	}

	/**
	 * Cached so the device list and its contents survive trips to other screens and back.
	 */
	public View OpenConnectionWindow() {
		if (connectionRoot == null) {
			connectionRoot = getLayoutInflater().inflate(R.layout.connection, null);
		}
		show(connectionRoot);
		setToolbar(connectionRoot);
		return connectionRoot;
	}

	public View OpenCheckWindow() {
		View root = show(R.layout.window_check);
		setToolbar(root);
		return root;
	}

	public View OpenTestWindow(String devName) {
		View root = show(R.layout.window_test);
		setToolbar(root);
		return root;
	}

	public View Open104AWindow(boolean canDisplayBaner) {
		if (root104A == null) {
			root104A = getLayoutInflater().inflate(R.layout.window_104a, null);
		}
		show(root104A);
		return root104A;
	}

	public View Open301Window(boolean canDisplayBaner) {
		return show(R.layout.window_301);
	}

	public View Open100AWindow(String devName) {
		if (root100A == null) {
			root100A = getLayoutInflater().inflate(R.layout.window_100a, null);
			pager = (ViewFlipper) root100A.findViewById(R.id.pager);
			mapView = (MapView) root100A.findViewById(R.id.map);
			// The map must get onCreate before use; it gets it once, with no saved state, because
			// the root outlives any single showing, and later pause, resume and destroy calls come
			// from this activity's own callbacks.
			mapView.onCreate(null);
			mapView.onResume();
			swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// Flings with no start event, or more vertical than horizontal, are left
					// alone: velocityX 300 with velocityY -900 returns false.
					if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
						return false;
					}
					// A finger moving right to left (end x below start x) goes to the next page,
					// the other way to the previous one: from page 2 a leftward fling gives page
					// 3.
					int page = currentPage + (e2.getX() < e1.getX() ? 1 : -1);
					// No wraparound: a fling past the first or last child is ignored and the page
					// is unchanged.
					if (page < 0 || page >= pager.getChildCount()) {
						return false;
					}
					pager.setDisplayedChild(page);
					currentPage = page;
					return true;
				}

				// A double tap on the time-history chart asks to add a marker there.
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// The chart is the first child of layGraph on page 2, the page
					// WindowTimeHistory wraps; on any other page, or if that child is not a
					// LinearChartView, the tap passes on.
					View chart = ((ViewGroup) pager.getChildAt(2).findViewById(R.id.layGraph)).getChildAt(0);
					if (currentPage != 2 || !(chart instanceof LinearChartView)) {
						return false;
					}
					((LinearChartView) chart).OnDoubleClick(e);
					return true;
				}
			});
		}
		// Reopening the screen always starts on the first page, and currentPage is reset to match.
		pager.setDisplayedChild(0);
		currentPage = 0;
		show(root100A);
		// The page windows use the engine that AssManager creates after this call returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Each window wraps one flipper child, 0 to 5 in this order, so reordering the
				// layout's children would give a window the wrong page.
				aManager.windowExposure = new WindowExposure(aManager, pager.getChildAt(0));
				aManager.windowChannelResults = new WindowChannelResults(aManager, pager.getChildAt(1));
				aManager.windowTimeHistory = new WindowTimeHistory(aManager, pager.getChildAt(2));
				aManager.windowLocation = new WindowLocation(aManager, pager.getChildAt(3));
				aManager.windowSpectrum = new WindowSpectrum(aManager, pager.getChildAt(4));
				aManager.windowSetupLoader = new WindowSetupLoader(aManager, pager.getChildAt(5));
			}
		});
		return root100A;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swipes are seen here before child views consume the touches, and only while the 100A
		// root is attached; the event still goes on to normal dispatch, so page controls keep
		// working.
		if (swipeDetector != null && root100A != null && root100A.getParent() != null) {
			swipeDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void CheckPermition() {
		String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
		for (String p : permissions) {
			// If any one of the four is missing, all four are requested together with request code
			// 1; when all are granted nothing is asked.
			if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permissions, 1);
				return;
			}
		}
	}

	public void ShowMessage(final String message) {
		// Null is dropped silently; runOnUiThread lets worker threads call this.
		if (message == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void Exit() {
		// Rows are added in order: close app and devices at position 0, close app only at position
		// 1.
		CloseDialog dialog = new CloseDialog(aManager, Labels.Exit, 18, Color.BLACK);
		dialog.AddItem(Labels.CloseAppAndDeviceAll);
		dialog.AddItem(Labels.CloseApp);
		dialog.Show();
	}

	@Override
	public void onBackPressed() {
		// The manager decides what back does; super is not called, so back never finishes the
		// activity by default.
		aManager.OnBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here; returning true lets the menu show, and the manager fills it on
		// each prepare.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return aManager.OnPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return aManager.OnOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id 1 sets a new PIN for the row picked in the device list; the cast requires the
		// active window to be the WindowConnection when this menu is up.
		if (item.getItemId() == 1) {
			String currentElem = ((WindowConnection) aManager.GetActiveWindow()).GetCurrentElem();
			aManager.SetPinDialog(aManager.GetUnitInfo(currentElem), null, Labels.SetNewPin);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		// The map is paused before super and resumed after it, mirroring the activity's own order.
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}
}
