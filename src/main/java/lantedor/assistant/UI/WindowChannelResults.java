/*
 * Builds the channel results screen for an SV100A-type engine, showing X, Y and Z channel results
 * on a summary tab and a time-history tab. The constructor fills the form and markers, then the
 * start/stop and status controls; SetToolBar repeats the marker and status steps when the toolbar
 * is rebuilt. Two buttons switch the engine between the "aw" and "VDV" modes, one for each tab.
 * Marker clicks and tab changes go straight to the engine.
 */
package lantedor.assistant.UI;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.SV100AThread;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.R;

public class WindowChannelResults extends Window100A {
	/**
	 * Keeps the tabs from being added again if fillForm runs more than once on the same instance.
	 */
	private boolean tabIsSet = false;

	public WindowChannelResults(AssManager man, View root) {
		super(man, root);
		create();
		fillStartStopControls();
		fillStatusControls();
	}

	@Override
	public void SetToolBar() {
		super.SetToolBar();
		setMarkers();
		fillStatusControls();
	}

	/**
	 * Outside the simulator the engine is cast to SV100AThread, so this window needs an engine of
	 * that type.
	 */
	private void create() {
		fillForm();
		setMarkers();
		if (!Config.Simulator()) {
			Button button = (Button) rootView.findViewById(R.id.button1);
			if (button != null) {
				// Each button's text shows the engine's current mode. A click flips the text and
				// the engine flag together, so the two cannot drift apart.
				if (((SV100AThread) engine).IsRMS()) {
					SetButtonTextValue(R.id.button1, "aw");
				} else {
					SetButtonTextValue(R.id.button1, "VDV");
				}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((SV100AThread) engine).IsRMS()) {
							SetButtonTextValue(R.id.button1, "VDV");
							((SV100AThread) engine).SetRMS(false);
						} else {
							SetButtonTextValue(R.id.button1, "aw");
							((SV100AThread) engine).SetRMS(true);
						}
					}
				});

				// The history button is wired only when the summary button exists, because this
				// lookup sits inside that null check.
				Button buttonH = (Button) rootView.findViewById(R.id.button1_H);
				if (buttonH != null) {
					if (((SV100AThread) engine).IsRMS_History()) {
						SetButtonTextValue(R.id.button1_H, "aw");
					} else {
						SetButtonTextValue(R.id.button1_H, "VDV");
					}
					buttonH.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (((SV100AThread) engine).IsRMS_History()) {
								SetButtonTextValue(R.id.button1_H, "VDV");
								((SV100AThread) engine).SetRMS_History(false);
							} else {
								SetButtonTextValue(R.id.button1_H, "aw");
								((SV100AThread) engine).SetRMS_History(true);
							}
						}
					});
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void fillForm() {
		TabHost tabHost = (TabHost) rootView.findViewById(R.id.tabHost);
		// Index 1 is the second tab passed to setTab, so the window opens on Summary rather than
		// TimeHistory.
		if (!tabIsSet) {
			setTab(Labels.TimeHistory, Labels.Summary);
			tabIsSet = true;
			tabHost.setCurrentTab(1);
		}

		TextView textTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
		if (textTitle != null) {
			textTitle.setText(Labels.ChannelResults);
			TextView tView = (TextView) rootView.findViewById(R.id.textVChannelX);
			tView.setText(Labels.ChannelX);

			// The "_H" views are the history-tab copies of the channel captions and get the same
			// X, Y and Z labels.
			TextView tView1 = (TextView) rootView.findViewById(R.id.textVChannelX_H);
			tView1.setText(Labels.ChannelX);

			TextView tView2 = (TextView) rootView.findViewById(R.id.textVChannelY);
			tView2.setText(Labels.ChannelY);

			TextView tView3 = (TextView) rootView.findViewById(R.id.textVChannelY_H);
			tView3.setText(Labels.ChannelY);

			TextView tView4 = (TextView) rootView.findViewById(R.id.textVChannelZ);
			tView4.setText(Labels.ChannelZ);

			TextView tView5 = (TextView) rootView.findViewById(R.id.textVChannelZ_H);
			tView5.setText(Labels.ChannelZ);

			if (CanDisplayBaner()) {
				ImageView baner = (ImageView) rootView.findViewById(R.id.baner);
				baner.setBackgroundResource(R.drawable.baner);
			}
		}
	}

	@Override
	protected void OnMarkerClick(int markerID) {
		engine.ActiveMarker(markerID);
	}

	/**
	 * A null check guards against a tab event that arrives before the engine is assigned.
	 */
	@Override
	protected void OnTabSelection(int tabID) {
		if (engine != null) {
			((SV100AThread) engine).SetTabSelection(tabID);
		}

	}
}
