/*
 * Drives the SV 104A screen backed by an SV301Thread engine. The constructor builds the title,
 * result text, spectrum chart and marker toggle, and outside the simulator it also fills the
 * start/stop and status controls, then starts a watchdog from the current time. Connected replaces
 * the engine and starts it. RefreshResults refreshes the status controls and the watchdog
 * timestamp on a background thread. SetSpectrum stores the latest spectrum and draws it, and
 * ReLoadChart redraws the stored one.
 */
package lantedor.assistant.UI;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.BarChartView;
import lantedor.assistant.BL.SV301Thread;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Time;
import lantedor.assistant.R;

public class Window301 extends ActiveWindow implements IWindowChar
{
	private BarChartView mViewSpectrum;
	private DoubleArray pChart_b;
	private boolean pChart_vib = false;
	private double pChart_ref = 1;
	private boolean markerActived = false;
	
	public Window301 (String devName, AssManager manager,View rootView) 
	{
		super (manager,rootView);
    	try
    	{
    		create(devName);
		}
		catch (Exception e) {aManager.Exception(this, e);}
    	// The watchdog timestamp is set before StartWatchDog, and RefreshResults moves it forward
    	// after each successful status update.
    	watchDog = Time.GetTime(); 
		StartWatchDog ();
	}
	
	private void create(String devName)
	{
		fillForm ();
		if (!Config.Simulator())
		{
			fillStartStopControls();
			fillStatusControls();
		}
	}
	
	private void clearFileds() 
	{
		try 
		{
	 		SetTextViewValue(R.id.textVResult1, "");
		} 
		catch(Exception e) 		     	{ aManager.ShowMessage(e.getMessage()); }
	}
	
	/**
	 * Builds a bit code: limit adds 4, warning adds 2 and an active marker adds 1. For example,
	 * limit plus an active marker gives "5" and nothing set gives "0".
	 */
	public String GetMarkerStatus (boolean limitClicked,boolean warningClicked)
	{
		int s = 0;
		if (limitClicked)
			s+=4;
		if (warningClicked)
			s+=2;
		if (markerActived)
			s++;
		return ""+s;
	}
	
	private void fillForm   () 
	{
		TextView textTitle = (TextView)getParentView(R.id.menu_contentBottom).findViewById(R.id.textViewTitle);
		if (textTitle != null)
		{
			if ( Config.IsUrbanMonitoring())
				textTitle.setText("SV 104A");
			else
				textTitle.setText("SV 104A");
			
			SetImageView(R.id.bodyIcon,R.drawable.stay);
			TextView tView = (TextView)getCurrentView().findViewById(R.id.textVResult1);	
			int textSize = GetMegaBigTextSize ();
			tView.setTextSize(textSize);	
			
			mViewSpectrum = new BarChartView(aManager,this,1,0);
    		RelativeLayout l = (RelativeLayout)rootView.findViewById(R.id.layGraph);
    		l.removeAllViews();
    		l.addView (mViewSpectrum);
    		
    		final TextView tvMarker = (TextView)rootView.findViewById(R.id.textVStatus);
    		final RelativeLayout marker = (RelativeLayout)rootView.findViewById(R.id.layGraph1__);
    		
    		// Each fillForm call resets the marker to inactive, with matching text and background.
    		markerActived = false;
    		tvMarker.setText("press to activate marker");
    		marker.setBackground 	(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_white));
			// Each tap flips markerActived and updates the text and background to match. It then
			// tells the engine to start or stop the block marker.
			marker.setOnClickListener (new View.OnClickListener() {
				@Override	public void onClick(View v) 
				{
					markerActived =! markerActived;
					if (markerActived)
					{
						tvMarker.setText("marker - active");
						marker.setBackground 	(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_white_clicked));
						engine.StartBlockMarker();
					}
					else
					{
						tvMarker.setText("press to activate marker");
						marker.setBackground 	(aManager.GetStartActivity().getResources().getDrawable(R.drawable.rec_white));
						engine.StopBlockMarker();						
					}					
				}
			});
		}
	}
	
	@Override
	public void Close 	() 
	{
    	super.Close();
		isClosing  =true;	
		if (engine!=null)
			engine.Close();		
		// The BLE connection is closed only outside the simulator, matching create, which skips
		// device controls there.
		if (Config.Simulator()==false)
			aManager.GetConnection().Close();
	}
	
	@Override
	public void	RefreshResults (ChlBLEConnection.characteristicIndex chIndex) 
	{
    	// Each refresh gets its own thread. The watchdog time is updated only when
    	// fillStatusControls finishes without an exception.
    	new Thread () {
    		public void run () 
    		{
             	super.run();
            	try {
                    if (engine==null)	return;

                    fillStatusControls();
                    watchDog = Time.GetTime();
            	}
           	catch (Exception e) { aManager.Exception(this, e); }
    		}
    	}.start();
    }
    
    private void setToolBar () 
    {    	
    	try
    	{	
			final Toolbar toolbar = (Toolbar)getParentView (R.id.menu_contentBottom).findViewById(R.id.toolbar);
			if (toolbar ==null)					{	aManager.ShowMessage("toolbar is null");	return;}
			aManager.GetStartActivity().runOnUiThread (new Runnable () {
					public void run (){ aManager.GetStartActivity().setSupportActionBar(toolbar);  } });
			RelativeLayout l = (RelativeLayout)getParentView(R.id.menu_contentBottom).findViewById(R.id.menuBottom);
			if (l ==null)						{ aManager.ShowMessage("toolbar: l is null"); return;}
			l.setOnClickListener(new View.OnClickListener() { 
				public void onClick (View v) {
					Toolbar toolbar = (Toolbar)getParentView (R.id.menu_contentBottom).findViewById(R.id.toolbar);
					toolbar.showOverflowMenu(); } }
			    );	
    	}
    	catch (Exception e)		{ aManager.ShowMessage(e.getMessage()); }
    }
	
	@Override
	public void Connected (final String name) {
		try {
    		setToolBar();
    		// The previous engine is closed before a new SV301Thread takes its place; a finished
    		// Thread cannot be restarted, so every connect needs a fresh one.
    		if (engine!=null)
    			engine.Close();
        	engine = new SV301Thread (name ,aManager,this);
        	engine.OnConnectCommand(name);
        	engine.start();
    		aManager.StopWaiting();
		}
		catch (Exception e) {aManager.Exception(this, e);}
	}
	
	@Override
	public boolean OnOptionsItemSelected (MenuItem item) {
	 // The ids match OnPrepareOptionsMenu: 0 turns the device off, 1 exits, 2 sends Ident and 3
	 // opens the alarm dialog.
	 if (item.getItemId()==0)
	    	TurnOFFDevice();
	    else if (item.getItemId()==1)
	    	aManager.Exit();
	    else if (item.getItemId()==2){
	    	engine.Ident ();}
	    else if (item.getItemId()==3)
	    {  aManager.ShowSetAlarmDialog();	   }	  
	    return true;
	}

 @Override
 public boolean OnPrepareOptionsMenu (Menu menu) {
		   	menu.clear();
		   	menu.add(Menu.NONE, 3, Menu.NONE,"Set alarm level");
	        menu.add(Menu.NONE, 2, Menu.NONE,Labels.Ident);
	        menu.add(Menu.NONE, 0, Menu.NONE,Labels.CloseDevice);
	        menu.add(Menu.NONE, 1, Menu.NONE,Labels.Exit);
	        return true;
	}
	
	
	@Override
	public void OnBackPressed () {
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
	
	@Override
	public void	ReLoadChart (int tabID)
	{
		// Redraws from the last stored spectrum; before any SetSpectrum call pChart_b is null, so
		// nothing happens.
		reLoadChart(pChart_b, pChart_vib, pChart_ref, tabID);
	}
	
	private void reLoadChart (final DoubleArray b,final boolean vib,final double ref,final int tab) 
	{
		// The arguments are stored before drawing so that ReLoadChart can repeat the same draw
		// later.
		if (b==null)	return;
		pChart_b=b;
		pChart_vib=vib;
		pChart_ref=ref;
		final boolean uiVib = vib;
		final double uiRef = ref;
		aManager.GetStartActivity().runOnUiThread (new Runnable () {
			public void run (){
				try
		    	{
		    		// The chart is given its own array holding b's first Size values rather than b
		    		// itself.
		    		DoubleArray d = new DoubleArray ();
		    		d.Array= new double [b.Size];
		    		d.Size=b.Size;
		    		for (int i=0;i<b.Size;i++)
		    			d.Array[i]=b.Array[i];
		    		if (mViewSpectrum==null) 
		        		return; 
		        		
		    		// The reference data is reset to an empty array on every load before the new
		    		// spectrum is set and repainted.
		    		mViewSpectrum.SetReferensData(new DoubleArray());
		        	mViewSpectrum.SetData(d,uiVib,uiRef);
		    		mViewSpectrum.ReLoadCursorString();
		    		mViewSpectrum.repaint();		        		
		    	}
				catch (Exception e) {aManager.Exception(this, e);}
				}
			}
		);
	}
	
	public void SetSpectrum (DoubleArray b,boolean vib,double ref,int tab)
	{
		reLoadChart (b,vib,ref,tab);
	}
}
