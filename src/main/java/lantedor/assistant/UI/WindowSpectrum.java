/*
 * Shows spectrum data in two bar charts, one for time history on tab 1 and one for the summary on
 * any other tab. The engine calls SetSpectrum; reLoadChart caches the latest data, vib flag and
 * reference so ReLoadChart can redraw a tab later. It then posts a copy of the data to the UI
 * thread, where the chart for that tab is updated only while page 4 is shown. Outside the
 * simulator, both chart buttons cycle the channel X, Y, Z and report it to the engine. Tab and
 * marker selections are forwarded to the engine.
 */
package lantedor.assistant.UI;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.BarChartView;
import lantedor.assistant.BL.SV100AThread;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.DoubleArray;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.channel;
import lantedor.assistant.R;

public class WindowSpectrum extends Window100A implements IWindowChar{
	private channel _channel;
	private BarChartView mViewTimeHistory;
	private BarChartView mViewSummary;
	/**
	 * Stays null until the first SetSpectrum, and ReLoadChart does nothing until then.
	 */
	private DoubleArray pChart_b;
	private boolean pChart_vib;
	private double pChart_ref=1.0;
	
	public WindowSpectrum(AssManager manager,View rootView)
	{
		super(manager,rootView);
		this.create();
		this.fillStartStopControls();
		this.fillStatusControls();
	}

		private void nextChannel()
		{
			// Cycles X to Y to Z and back to X, then sends the new channel to the engine.
			if(_channel==channel.X)_channel=channel.Y;
			else if(_channel==channel.Y)_channel=channel.Z;
			else if(_channel==channel.Z)_channel=channel.X;
			((SV100AThread)engine).SetChannel(_channel);
		}
		
		private String getChannelLabel()
		{
			// Any channel other than X, Y or Z is labelled "...".
			return(_channel==channel.X?Labels.RMSChannelX:(_channel==channel.Y?Labels.RMSChannelY:(_channel==channel.Z?Labels.RMSChannelZ:"...")));
		}

	private void create()
	{
		// setTab runs only while tabSpectrumIsSet is false; setting the flag makes later
		// constructions skip it.
		if(!tabSpectrumIsSet){setTab(Labels.TimeHistory,Labels.Summary);tabSpectrumIsSet=true;}
		this.fillForm();
		this.setMarkers();
		mViewTimeHistory = new BarChartView(this.aManager,this,1,R.id.textResultTimeHistory);
		
		RelativeLayout l = (RelativeLayout) this.rootView.findViewById(R.id.layGraphTimeHistory);
		l.addView(mViewTimeHistory);
		
		mViewSummary = new BarChartView(this.aManager,this,2,R.id.textResultSummary);
		RelativeLayout l1 = (RelativeLayout) this.rootView.findViewById(R.id.layGraphSummary);
		l1.addView(mViewSummary);
	
		if(!Config.Simulator())
		{
			this._channel=channel.X;
			Button button = (Button) this.rootView.findViewById(R.id.buttonSummary);
	        button.setText( this.getChannelLabel());
	        button.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
	        		nextChannel();
	        		// Both buttons show the channel, so each click relabels both of them.
	        		SetTextViewValue(R.id.buttonSummary,getChannelLabel());SetTextViewValue(R.id.buttonTimeHistory,getChannelLabel());
	       		}
	        });;
	        
	        button = (Button) this.rootView.findViewById(R.id.buttonTimeHistory);
	        button.setText( this.getChannelLabel());
	        button.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
	        		nextChannel();
	        		SetTextViewValue(R.id.buttonSummary,getChannelLabel());SetTextViewValue(R.id.buttonTimeHistory,getChannelLabel());
	       		}
	        });;
		}
	}

	private void fillForm()
	{
		TextView textTitle=(TextView)this.rootView.findViewById(R.id.textViewTitle); 
		if(textTitle!=null)
		{
			textTitle.setText(Labels.Spectrum);
			int BigFont=this.GetBigTextSize();
			TextView tView=(TextView)this.rootView.findViewById(R.id.textResultSummary);
			tView.setTextSize(BigFont);
			tView=(TextView)this.rootView.findViewById(R.id.textResultTimeHistory);
			tView.setTextSize(BigFont);
			if(this.CanDisplayBaner())
			{
				ImageView im=(ImageView)this.rootView.findViewById(R.id.baner); 
				im.setBackgroundResource(R.drawable.baner);
			}
		}
	}
	
	@Override
	protected void OnTabSelection(int TabID)
	{
		((SV100AThread)this.engine).OnTabSelection(TabID);
	}
	@Override
	public void ReLoadChart(int nTabID)
	{
		this.reLoadChart(this.pChart_b,this.pChart_vib,this.pChart_ref,nTabID);
	}
	private void reLoadChart(final DoubleArray b,final boolean vib,final double ref,final int tab)
	{
		if(b==null){}
		else
		{
			// The fields are cached before the page check, so data that arrives while another page
			// is shown is kept for a later ReLoadChart.
			this.pChart_b=b;
			this.pChart_vib=vib;
			this.pChart_ref=ref;
			final boolean uiVib=vib;
			final double uiRef=ref;
           	// Chart updates run on the UI thread; the copy of b is taken when the runnable runs,
           	// not when reLoadChart is called.
           	this.aManager.GetStartActivity().runOnUiThread(new Runnable()
        	{
    			@Override
				public void run()
				{
        	    try
        	   	{
            	  // copy the data so the chart keeps its own buffer
            	  DoubleArray d=new DoubleArray();
            	  d.Array=new double[b.Size];
            	  d.Size=b.Size;
            	  for(int i=0;i<b.Size;++i)
            	  {
            		  d.Array[i]=b.Array[i];
            	  }
            	// tab 1 is the time history tab
            	if(tab==1)  
   	           	{
            		// The chart is changed only while page 4 is current and the chart exists.
            		if(aManager.GetStartActivity().GetCurrentPage()==4 && mViewTimeHistory!=null)
    				{
            			// The reference data is reset to empty before the new data is set.
            			mViewTimeHistory.SetReferensData(new DoubleArray());
    					mViewTimeHistory.SetData(d,uiVib,uiRef);
           	          mViewTimeHistory.ReLoadCursorString();
           	          mViewTimeHistory.repaint();
           	         
    				}
            	}
            	else
            	{
            		if(aManager.GetStartActivity().GetCurrentPage()==4 && mViewSummary!=null)
    				{
            			mViewSummary.SetReferensData(new DoubleArray());
            			mViewSummary.SetData(d,uiVib,uiRef);
            			mViewSummary.ReLoadCursorString();
            			mViewSummary.repaint();
    				}
            	}
        	  }catch(Exception e){aManager.Exception(this,e);}
			}
        });
		}
	}

	@Override
	protected void OnMarkerClick(int nMarkerID)
	{
		engine.ActiveMarker(nMarkerID);
	}

	public void SetSpectrum(DoubleArray b,boolean vib,double ref,int tab)
	{
		this.reLoadChart(b,vib,ref,tab);
	}

	private double _max(double a,double b,double c,double d,double e,double f,double g,double h)
	{
		// Takes the largest of eight values as the larger of the two four-value maxima, each built
		// from pairwise Math.max calls.
		return Math.max(_max(a,b,c,d),_max(e,f,g,h));
	}

	private double _max(double a,double b,double c,double d)
	{
		return Math.max(Math.max(a,b),Math.max(c,d));
	}
}
