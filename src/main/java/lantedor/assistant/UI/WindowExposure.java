/*
 * Builds the exposure screen: the constructor runs create, then the start/stop and status controls
 * from Window100A. create writes the tab labels once per display mode, with one flag for
 * crest-factor mode and one for plain mode, and ClearTabIsSet resets both so the labels can be
 * written again. fillForm writes the title and static labels, enlarges the result texts and, when
 * a banner may be shown, moves the current exposure texts below it.
 */
package lantedor.assistant.UI;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.R;

public class WindowExposure extends Window100A {

	/**
	 * Set once the tab labels are written in plain mode; tabIsSet_cf does the same for
	 * crest-factor mode, so each mode writes them at most once until ClearTabIsSet.
	 */
	private boolean tabIsSet = false;
	private boolean tabIsSet_cf = false;
	
	public WindowExposure(AssManager aManager, View rootView) {	
		super(aManager, rootView);
		create();
		fillStartStopControls();
		fillStatusControls();
	}
	
	@Override
	public void ClearTabIsSet(){
		tabIsSet = false;
		tabIsSet_cf = false;
	}
	
	private void create(){
		// Both branches pass the same labels; only the flag that is checked and set differs.
		if (aManager.GetLimitAndAction().showingCrestFactor){
			if (!tabIsSet_cf){
				setTab(Labels.Levels, Labels.Points);
				tabIsSet_cf = true;
			}
		} else {
			if (!tabIsSet){
				setTab(Labels.Levels, Labels.Points);
				tabIsSet = true;
			}					
		}
		fillForm();	
		if (Config.Simulator()){
		}	
	}
	
	private void fillForm(){
		TextView textTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
		// The rest runs only when the inflated layout has a title view; when it is found, every
		// other view looked up below is used without a null check.
		if (textTitle!=null){
			textTitle.setText(Labels.Exposure);
			TextView textVCEResult = (TextView) rootView.findViewById(R.id.textVCEResult);
		    // The result value and its point text get the same size from GetBigTextSize, so they
		    // match.
		    int textSize = GetBigTextSize();
		    textVCEResult.setTextSize(textSize);
		    TextView textVCEResultPoint = (TextView) rootView.findViewById(R.id.textVCEResultPoint);
		    textVCEResultPoint.setTextSize(textSize);
		    TextView textVTimeToLimit = (TextView) rootView.findViewById(R.id.textVTimeToLimit);
		    textVTimeToLimit.setText(Labels.TimeToLimit);		
		    TextView timeToActionLabel = (TextView) rootView.findViewById(R.id.textVTimeToAction);
		    timeToActionLabel.setText(Labels.TimeToAction);		   
		    TextView timeToActionLabel2 = (TextView) rootView.findViewById(R.id.textVTimeToAction);
		    timeToActionLabel2.setText(Labels.TimeToAction);	
		    TextView textVActionValue = (TextView) rootView.findViewById(R.id.textVActionValue);
		    textVActionValue.setText(Labels.ActionValue);
		    TextView textVLimitValue = (TextView) rootView.findViewById(R.id.textVLimitValue);
		    textVLimitValue.setText(Labels.LimitValue);
		    if (CanDisplayBaner()){
		    	ImageView imgBaner = (ImageView) rootView.findViewById(R.id.baner);
		    	imgBaner.setBackgroundResource(R.drawable.baner);
		    	TextView textVCurrentExposure = (TextView) rootView.findViewById(R.id.textVCurrentExposure);
		    	// New params replace the ones these views had, so any RelativeLayout rules from
		    	// the layout are dropped and only the margins remain: 5 left and 40 top, times
		    	// myDensity, e.g. 10 and 80 pixels at a density of 2.
		    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	    	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	layoutParams.setMargins((int)(5*myDensity), (int)(40*myDensity), 0, 0);
		    	textVCurrentExposure.setLayoutParams(layoutParams);
		    	TextView textVCurrentExposurePoint = (TextView) rootView.findViewById(R.id.textVCurrentExposurePoint);
		    	RelativeLayout.LayoutParams layoutParamsPoint = new RelativeLayout.LayoutParams(
	    	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	layoutParamsPoint.setMargins((int)(5*myDensity), (int)(40*myDensity), 0, 0);
		    	textVCurrentExposurePoint.setLayoutParams(layoutParamsPoint);
		    }
		}	
	}

}
