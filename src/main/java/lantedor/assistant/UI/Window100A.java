/*
 * Drives the screen for a device handled by an SV100AThread engine. It creates the engine, sets up
 * the toolbar, options menu and back navigation, wires four marker buttons, and writes the current
 * exposure and A(8) values on page 0. CreateEngine must run before Connected, because Connected
 * calls the engine without a null check and starts the thread only if it is not already alive. The
 * engine and aManager are the shared state. Close stops the engine and sets a static flag that
 * every instance sees.
 */
package lantedor.assistant.UI;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.LinearChartView;
import lantedor.assistant.BL.MyThread;
import lantedor.assistant.BL.SV100AThread;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.SetupParams;
import lantedor.assistant.R;

public class Window100A extends ActiveWindow
{
	
	/**
	 * Static, so it is shared by every Window100A; Close sets it to true and nothing in this class
	 * resets it.
	 */
	protected static boolean isClose = false;
	private boolean tabIsSet=false;
	private boolean tabIsSet_cf=false;
	protected boolean 	tabSpectrumIsSet=false;
	public void ClearTabIsSet (){ tabIsSet=false; tabIsSet_cf=false;tabSpectrumIsSet=false;}

	public Window100A (AssManager manager,View rootView) {
		super (manager,rootView); }
	
	@Override
	public boolean Is100AWindow ()
	{
		return true;
	}
	
	/**
	 * Replaces any existing engine and starts it only when run is true; otherwise Connected starts
	 * it later.
	 */
	public void CreateEngine (String devName, boolean run) {
		engine= new SV100AThread (devName ,aManager);
    	if (run)
    		engine.start(); }
	
	/**
	 * Creates the engine without starting it, leaving the start to Connected.
	 */
	public void CreateEngine (String devName) {
		engine= new SV100AThread (devName ,aManager); }
	
	@Override
	public void Close () 
	{
    	super.Close();
    	Window100A.isClose =true;
    	if (engine!=null)
    		engine.Close();
	}
	
	/**
	 * new Boolean gives this window its own lock object rather than the shared Boolean.TRUE
	 * instance, so other code locking on TRUE cannot contend with it.
	 */
	private Boolean toolBarLocker= new Boolean (true);
	
	public void SetToolBar () {    	
    	try
    	{
    		// Serialises SetToolBar calls on this window so two threads cannot rebind the toolbar
    		// and click handler at the same time.
    		synchronized (toolBarLocker) {
    		
			// Writes the unit's integration time into the IntText view, but only once an engine
			// exists.
			if (engine!=null)
			    engine.formatIntTime (aManager.GetUnitInfo().intTime, R.id.IntText); 
			
			final Toolbar toolbar = (Toolbar)getParentView (R.id.menu_contentBottom).findViewById(R.id.toolbar);
			if (toolbar ==null) {	aManager.ShowMessage("toolbar is null");	return;}

			// setSupportActionBar touches views, so it is posted to the UI thread; this lets
			// SetToolBar itself be called from any thread.
			aManager.GetStartActivity().runOnUiThread (new Runnable () {
				public void run (){ aManager.GetStartActivity().setSupportActionBar(toolbar); } });
				
			RelativeLayout l = (RelativeLayout)getParentView(R.id.menu_contentBottom).findViewById(R.id.menuBottom);
			if (l ==null) { aManager.ShowMessage("toolbar: l is null"); return;}
			// Tapping the bottom bar opens the toolbar's overflow menu. The toolbar is looked up
			// again at click time rather than taken from the outer local.
			l.setOnClickListener(new View.OnClickListener() { 
				public void onClick (View v) {
					Toolbar toolbar = (Toolbar)getParentView (R.id.menu_contentBottom).findViewById(R.id.toolbar);
					toolbar.showOverflowMenu(); } }
			    );	
			}
    	}
    	catch (Exception e)		    	{ aManager.ShowMessage(e.getMessage()); }
    }
	
	@Override
	public boolean OnOptionsItemSelected (MenuItem item) {
	    // The ids match those added in OnPrepareOptionsMenu: 0 opens the connection window, 1
	    // exits, 2 opens the in-situ check and 3 turns the device off. Any other id does nothing
	    // but still returns true.
	    if (item.getItemId()==0)
	    	aManager.OpenConnectionWindow(GetConnectionName());
	    else if (item.getItemId()==1)
	    	aManager.Exit();
	    else if (item.getItemId()==2)
			aManager.OpenInSituCheckWindow(GetConnectionName());
	    else if (item.getItemId()==3)
		   TurnOFFDevice();
	    return true;
	}

 @Override
 public boolean OnPrepareOptionsMenu (Menu menu) {
	   	// The menu is rebuilt on every prepare, and clearing it first stops items from piling up.
	   	// The in-situ check is offered only while started() returns 0.
	   	menu.clear();
        menu.add(Menu.NONE, 0, Menu.NONE,Labels.ConnectionLabel);
        menu.add(Menu.NONE, 3, Menu.NONE,Labels.CloseDevice);
        if (aManager.GetUnitInfo().started()==0)
            menu.add(Menu.NONE, 2, Menu.NONE,Labels.InSituCheck);
        menu.add(Menu.NONE, 1, Menu.NONE,Labels.Exit);
        return true;
}
	
	
	@Override
	public void OnBackPressed () {
		// Runs on a worker thread so the two 100 ms pauses do not block the UI thread; an
		// interrupt or failure drops the navigation and is shown.
		new Thread (){
			public void run (){
				super.run();
	        	try {
	        	    sleep(100);
	        	    aManager.StartWaiting();
	        	    sleep(100);
	        	    aManager.OpenConnectionWindow(GetConnectionName());       	    
	        	} catch (Exception e) { aManager.ShowMessage("Error:" + e.getMessage()); }
			}
		}.start();
	}
	
	/**
	 * Hook left empty here. setMarkers calls it with the marker number 1 to 4 after a click, while
	 * the unit reports started()==1.
	 */
	protected void OnMarkerClick (int markerID) {
	}
	
	/**
	 * Each marker pair is a button b plus an image button i, and both backgrounds are
	 * AnimationDrawables switched by frame. Frame 1 on i shows the marker as set, and frame 1 on b
	 * shows the button as pressed. Any exception, such as a background that is not an
	 * AnimationDrawable, ends the whole setup and is shown as a message.
	 */
	protected void setMarkers ()  {
		try
		{
            SetupParams param = aManager.GetSetupParms();
			View pView = getParentView(R.id.spaceMarkers);
			final Button b1 = (Button)pView.findViewById(R.id.buttonMarker1);
			b1.setText(param.Marker1Name);
			final Button i1 = (Button)pView.findViewById(R.id.imgMarker1);
			
			if (b1 != null) 				
			{
				final AnimationDrawable i1Animation = (AnimationDrawable)i1.getBackground();
				final AnimationDrawable b1Animation = (AnimationDrawable)b1.getBackground();

		    	// The indicator starts on frame 1 when the unit already holds this marker and on
		    	// frame 0 otherwise; the button starts unpressed.
		    	if (aManager.GetUnitInfo()._marker1 !=null)
			    	i1Animation.selectDrawable(1);
				else 
					i1Animation.selectDrawable(0);
		    	b1Animation.selectDrawable(0);
				
				// Shows the pressed frame on touch down and drops back to frame 0 once a move
				// leaves the button's bounds. The bounds come from the screen location plus the
				// layout width and height. Example: with location (100,200), w=80 and h=40, a move
				// to rawX 190 passes 180 and clears the press. Returning false lets the click
				// listener still fire.
				b1.setOnTouchListener(new View.OnTouchListener() {
		    		@Override
		    		public boolean onTouch(View v,MotionEvent event) 
		    		{
		    			if (event.getAction() == MotionEvent.ACTION_DOWN)
		    				b1Animation.selectDrawable(1);
		    			int w = b1.getLayoutParams().width;
		    			int h = b1.getLayoutParams().height;
		    			int [] location = new int[2];
		    			b1.getLocationOnScreen(location);
		    			
		    			if (event.getAction() == MotionEvent.ACTION_MOVE)
		    			{	
		    				if (location[0]>event.getRawX())
		    					b1Animation.selectDrawable(0);
		    				if (location[0]+w<event.getRawX())
		    					b1Animation.selectDrawable(0);
		    				if (location[1]+h<event.getRawY())
		    					b1Animation.selectDrawable(0);
		    				if (location[1]>event.getRawY())
		    					b1Animation.selectDrawable(0);
		    			}
		    			return false;
		    		}		    		
		    	  }
				);
				
				// Clears the pressed frame. Only while started()==1 it flips the indicator to the
				// opposite of the current marker state before calling OnMarkerClick(1); the marker
				// state itself is left for the hook to change.
				b1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						b1Animation.selectDrawable(0);
				    	 if (aManager.GetUnitInfo().started()==1) {
				    		 if (aManager.GetUnitInfo()._marker1 !=null)
						    	i1Animation.selectDrawable(0);
							 else i1Animation.selectDrawable(1);
					    	 OnMarkerClick(1);
				    	 } }
					}
				);
			}
			
			final Button b2 = (Button)pView.findViewById(R.id.buttonMarker2);
			b2.setText(param.Marker2Name);
			final Button i2 = (Button)pView.findViewById(R.id.imgMarker2);
			
			if (b2 != null) 				
			{
				final AnimationDrawable i2Animation = (AnimationDrawable)i2.getBackground();
				final AnimationDrawable b2Animation = (AnimationDrawable)b2.getBackground();
				
		    	if (aManager.GetUnitInfo()._marker2!=null)
			    	i2Animation.selectDrawable(1);
				else i2Animation.selectDrawable(0);
		    	b2Animation.selectDrawable(0);
		    	
				// Same press-tracking logic as marker 1, applied to button b2.
				b2.setOnTouchListener(new View.OnTouchListener() {
		    		@Override
		    		public boolean onTouch(View v, MotionEvent event) 
		    		{
		    			if (event.getAction() == MotionEvent.ACTION_DOWN)
		    				b2Animation.selectDrawable(1);
		    			int w = b2.getLayoutParams().width;
		    			int h = b2.getLayoutParams().height;
		    			int [] location = new int[2];
		    			b2.getLocationOnScreen(location);
		    			
		    			if (event.getAction() == MotionEvent.ACTION_MOVE)
		    			{	
		    				if (location[0]>event.getRawX())
		    					b2Animation.selectDrawable(0);
		    				if (location[0]+w<event.getRawX())
		    					b2Animation.selectDrawable(0);
		    				if (location[1]+h<event.getRawY())
		    					b2Animation.selectDrawable(0);
		    				if (location[1]>event.getRawY())
		    					b2Animation.selectDrawable(0);
		    			}
		    			return false;
		    		}		    		
		    	  }
				);
				
				// Same as marker 1's click: it acts only while the unit is started, flips the
				// indicator for marker 2, then calls the hook.
				b2.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						b2Animation.selectDrawable(0);
				    	 if (aManager.GetUnitInfo().started()==1) {
					    	if (aManager.GetUnitInfo()._marker2 !=null)
						    	i2Animation.selectDrawable(0);
							else i2Animation.selectDrawable(1);
					    	OnMarkerClick(2);
				    	 }
					}
				});
			}
			
			final Button b3 = (Button)pView.findViewById(R.id.buttonMarker3);
			b3.setText(param.Marker3Name);
			final Button i3 = (Button)pView.findViewById(R.id.imgMarker3);
			
			if (b3 != null) 				
			{
				final AnimationDrawable i3Animation = (AnimationDrawable)i3.getBackground();
				final AnimationDrawable b3Animation = (AnimationDrawable)b3.getBackground();			
		    	if (aManager.GetUnitInfo()._marker3!=null)
			    	i3Animation.selectDrawable(1);
				else i3Animation.selectDrawable(0);
		    	
		    	b3Animation.selectDrawable(0);
				// Same press tracking as the other markers, for button b3.
				b3.setOnTouchListener(new View.OnTouchListener() {
		    		@Override
		    		public boolean onTouch(View v, MotionEvent event) 
		    		{
		    			if (event.getAction() == MotionEvent.ACTION_DOWN)
		    				b3Animation.selectDrawable(1);
		    			int w = b3.getLayoutParams().width;
		    			int h = b3.getLayoutParams().height;
		    			int [] location = new int[2];
		    			b3.getLocationOnScreen(location);
		    			
		    			if (event.getAction() == MotionEvent.ACTION_MOVE)
		    			{	
		    				if (location[0]>event.getRawX())
		    					b3Animation.selectDrawable(0);
		    				if (location[0]+w<event.getRawX())
		    					b3Animation.selectDrawable(0);
		    				if (location[1]+h<event.getRawY())
		    					b3Animation.selectDrawable(0);
		    				if (location[1]>event.getRawY())
		    					b3Animation.selectDrawable(0);
		    			}
		    			return false;
		    		}		    		
		    	  }
				);
				
				// Same as the other markers' click handlers, for marker 3.
				b3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						b3Animation.selectDrawable(0);
				    	 if (aManager.GetUnitInfo().started()==1) {
						    if (aManager.GetUnitInfo()._marker3 !=null)
						    	i3Animation.selectDrawable(0);
							else i3Animation.selectDrawable(1);
					    	OnMarkerClick(3);
				    	 } }
					}		
				);
			}
			
			// Unlike markers 1 to 3, marker 4's button text is not taken from SetupParams.
			final Button b4 = (Button)pView.findViewById(R.id.buttonMarker4);
			final Button i4 = (Button)pView.findViewById(R.id.imgMarker4);
			
			if (b4 != null) 
			{
				final AnimationDrawable i4Animation = (AnimationDrawable)i4.getBackground();
				final AnimationDrawable b4Animation = (AnimationDrawable)b4.getBackground();
				
		    	if (aManager.GetUnitInfo()._marker4!=null)
			    	i4Animation.selectDrawable(1);
				else i4Animation.selectDrawable(0);
		    	b4Animation.selectDrawable(0);
				
				b4.setOnTouchListener(new View.OnTouchListener() {
		    		@Override
		    		public boolean onTouch(View v, MotionEvent event) 
		    		{
		    			if (event.getAction() == MotionEvent.ACTION_DOWN)
		    				b4Animation.selectDrawable(1);
		    			int w = b4.getLayoutParams().width;
		    			int h = b4.getLayoutParams().height;
		    			int [] location = new int[2];
		    			b4.getLocationOnScreen(location);
		    			
		    			if (event.getAction() == MotionEvent.ACTION_MOVE)
		    			{	
		    				if (location[0]>event.getRawX())
		    					b4Animation.selectDrawable(0);
		    				if (location[0]+w<event.getRawX())
		    					b4Animation.selectDrawable(0);
		    				if (location[1]+h<event.getRawY())
		    					b4Animation.selectDrawable(0);
		    				if (location[1]>event.getRawY())
		    					b4Animation.selectDrawable(0);
		    			}
		    			return false;
		    		}		    		
		    	  }
				);
				
				b4.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
						b4Animation.selectDrawable(0);
				    	 if (aManager.GetUnitInfo().started()==1) {
				    		 // WaveTriggerStatus "0" means wave recording is unavailable and "1"
				    		 // means it already runs on every measurement; both cases only show a
				    		 // message. Any other value toggles the indicator and calls
				    		 // OnMarkerClick(4).
				    		 if (aManager.GetUnitInfo().WaveTriggerStatus.compareTo("0")==0)
				    				 aManager.ShowMessage("Wave recording is not available");
				    		 else if (aManager.GetUnitInfo().WaveTriggerStatus.compareTo("1")==0)
				    				 aManager.ShowMessage("Wave recording is on all measurement");
				    		 else
				    		 {
				    			 if (aManager.GetUnitInfo()._marker4!=null)
							    	i4Animation.selectDrawable(0);
								else i4Animation.selectDrawable(1);
				    			OnMarkerClick (4); 
				    		 }				    		 
				    	}
					  }
					}
				);
			}
		}
		catch (Exception e)
		{
			aManager.ShowMessage("ERR:SetMarker :"+e.getMessage());
		}
	}
	
	/**
	 * Requires an engine from CreateEngine. A Thread cannot be started twice, so start is skipped
	 * when CreateEngine(devName, true) has already started it. Chart history is cleared for the
	 * new connection.
	 */
	@Override
	public void Connected (final String name) {
    	engine.OnConnectCommand(name);
    	if (!engine.isAlive ())
    		engine.start();
    	aManager.StopWaiting();
    	LinearChartView.ClearHistoryLists();
	}
	
	/**
	 * Does nothing without an engine and only updates views while page 0 is shown. Failures are
	 * passed to aManager.Exception rather than thrown.
	 */
	@Override
	public void	RefreshResults (ChlBLEConnection.characteristicIndex chIndex) {    	
    	try {
    		
    		if (engine==null)
    			return;
        	int c= aManager.GetStartActivity().GetCurrentPage ();
	
        	
        String out;
      	if (c==0 )
      	{
      		// while the crest factor is shown, values are hidden once it exceeds 9.0
      		if (aManager.GetLimitAndAction().showingCrestFactor
      				? aManager.GetLimitAndAction().readAren==false&&!(MyThread.maxCrestFactorValue>9.0)
      				: aManager.GetLimitAndAction().readAren==false)	// wyswietlamy wartosc
      		{
   	        	// Two decimals, and any comma becomes a dot so the output does not depend on the
   	        	// locale; for example 3.456 gives "3.46", even where the locale would print
   	        	// "3,46".
   	        	out = String.format("%.2f",aManager.GetUnitInfo().Cexp).replace(",", ".");
	        	// Written through aManager's active window rather than this, so the values land in
	        	// whichever window is active at that moment.
	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVCEResult, out);
   	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVCEUnits, "m/s");
   	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVCEUnits2, "2");
   	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVCurrentExposure, Labels.CurrentExposure);             
	        	
	        	// A(8)
	        	out = String.format("%.2f",aManager.GetUnitInfo().A8).replace(",", ".");
	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVAResult, out);
	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVAUnits, "m/s");
	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVAUnits2, "2");
	        	aManager.GetActiveWindow().SetTextViewValue(R.id.textVA8, Labels.A8);             
      		}
      	}
      	
    	}
    		
    	catch (Exception e) { aManager.Exception(this, e); }
	}
}
