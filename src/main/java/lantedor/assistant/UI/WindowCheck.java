/*
 * Shows the in-situ check screen for one device. Outside the simulator it creates a CheckThread
 * for the given device name, lets that thread fill the start/stop controls, fills the status
 * controls and then starts the thread. The options menu offers the connection window or exit, and
 * Back goes to the 100A window for the same connection. Close also closes the engine.
 */
package lantedor.assistant.UI;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.CheckThread;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.R;

public class WindowCheck extends ActiveWindow {
	public WindowCheck(String devName, AssManager man, View root) {
		super(man, root);
		create(devName);
	}

	private void create(String devName) {
		fillForm();
		if (!Config.Simulator()) {
			// The engine is built only outside the simulator. In simulator mode it stays unset
			// here, so setStartStopIcon and the casts depend on a real run.
			engine = new CheckThread(devName, aManager, rootView);
			((CheckThread) engine).fillStartStopControls();
			fillStatusControls();
			engine.start();
		}
	}

	@SuppressWarnings("deprecation")
	private void fillForm() {
		TextView textTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
		if (textTitle != null) {
			textTitle.setText(Labels.InSituCheck);
			TextView tView = (TextView) rootView.findViewById(R.id.textLabel);
			tView.setText(Labels.CurrentReadings);

			if (CanDisplayBaner()) {
				ImageView baner = (ImageView) rootView.findViewById(R.id.baner);
				baner.setBackgroundResource(R.drawable.baner);
			}

			// Tapping the bottom menu strip opens the toolbar's overflow menu, which
			// OnPrepareOptionsMenu fills.
			RelativeLayout l = (RelativeLayout) getParentView(R.id.menu_content).findViewById(R.id.menuBottom);
			l.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toolbar toolbar = (Toolbar) getParentView(R.id.menu_content).findViewById(R.id.toolbar);
					toolbar.showOverflowMenu();
				}
			});
		}
	}

	@Override
	public boolean OnOptionsItemSelected(MenuItem item) {
		// These item IDs 0 and 1 must match the IDs added in OnPrepareOptionsMenu.
		if (item.getItemId() == 0) {
			aManager.OpenConnectionWindow(GetConnectionName());
		} else if (item.getItemId() == 1) {
			aManager.Exit();
		}
		return true;
	}

	@Override
	public boolean OnPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(Menu.NONE, 0, Menu.NONE, Labels.ConnectionLabel);
		menu.add(Menu.NONE, 1, Menu.NONE, Labels.Exit);
		return true;
	}

	@Override
	public void OnBackPressed() {
		aManager.Open100AWindow(GetConnectionName());
	}

	@Override
	public void setStartStopIcon() {
		((CheckThread) engine).fillStartStopControls();
	}

	@Override
	public void Close() {
		super.Close();
		if (engine != null) {
			engine.Close();
		}
	}
}
