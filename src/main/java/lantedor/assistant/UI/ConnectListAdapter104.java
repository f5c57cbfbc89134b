/*
 * Renders each row of a device list. The item string is used as a key to fetch a UnitInfo from the
 * manager, and that unit's state (name, number, battery, disk space, alarm, measurement status and
 * signal strength) drives the row's labels, icons, colours and heights. Rows are recycled. The
 * label's original text size is stored in the row tag when the row is first inflated, so that each
 * bind can restore it before shrinking the name to fit. The device family is picked from
 * substrings of the item string, and it selects the fallback icon, the result caption and the
 * signal thresholds. All of getView runs under a lock owned by the adapter instance.
 */
package lantedor.assistant.UI;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.MyThread;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.MainActivity;
import lantedor.assistant.R;

public class ConnectListAdapter104 extends ConnectListAdapter
{
	/**
	 * Supplies unit state, the start activity, the photo path and the platform check that getView
	 * uses for each row.
	 */
	private AssManager aManager;
	/**
	 * A private lock created with each adapter, so concurrent getView calls on the same adapter
	 * run one after another.
	 */
	private Boolean lock = new Boolean(true);
	
	public ConnectListAdapter104(Context context, int resource, String[] data, String lastConnName, AssManager aManager) 
	{
		super(context, resource, data, lastConnName);
		// Kept for the per-row lookups. The base class still receives the items, so getItem and
		// getCount work from the given array.
		this.aManager = aManager;
	}
	
	// Returns the view at the given position in the underlying data set.
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Use convertView if it is available, otherwise inflate it
            synchronized (lock) 
            {
	            View row = convertView;
	            // A recycled row keeps the tag it got when it was first inflated, so the original
	            // size survives reuse.
	            if(row == null)
	            {
	                    LayoutInflater inflater = LayoutInflater.from(context);
	                    row = inflater.inflate(R.layout.conn_row_104, parent, false);
	                    // The name's size from the layout, restored before each fit below.
	                    row.setTag(((TextView)row.findViewById(R.id.label)).getTextSize());
	            }

	            // Get data object (String) corresponding to this index and make
	            // sure it is valid
	            Object o = getItem(position);
	            // If the item is null, a recycled row keeps showing whatever content it had
	            // before.
	            if(o != null)
	            {
	                    // The item string is the lookup key. getView relies on GetUnitInfo
	                    // returning a unit for every listed item, because uInfo is used without a
	                    // null check.
	                    UnitInfo uInfo = this.aManager.GetUnitInfo(o.toString());

	                    // Set the first label (usually the title). This data is
	                    // contained in the item
	                    TextView label = (TextView)row.findViewById(R.id.label);
	                    // The displayed name comes from MakeName. The raw item string is shown
	                    // only in label2, when the unit number is 0.
	                    String value = uInfo.MakeName();
	                    label.setText(value);

						//Adjust size of the text sensor name
						MainActivity activity=this.aManager.GetStartActivity();
						// The screen width in pixels, taken from the default display metrics, sets
						// the room the name may use.
						Display display=((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					    DisplayMetrics outMetrics= new DisplayMetrics();
					    display.getMetrics(outMetrics);

						double width=outMetrics.widthPixels;
						// The size is restored first. Otherwise a recycled row would start from a
						// size already shrunk for an earlier, longer name and would never grow
						// back.
						label.setTextSize(TypedValue.COMPLEX_UNIT_PX,(Float)row.getTag());
						double textLength=label.getPaint().measureText(value);

						// The size drops 1 px at a time until the name fits in 36% of the screen
						// width. For example, on a 1080 px screen the limit is 388.8 px, so a name
						// that measures 420 px at 40 px shrinks to 39, then 38, and so on. The
						// loop stops after it steps down from a size below 8 px, which leaves
						// about 7 px as the floor, so a very long name can still be wider than the
						// limit.
						while(width*0.36<textLength)
						{
							float currentTextSize=label.getTextSize();
							label.setTextSize(TypedValue.COMPLEX_UNIT_PX,currentTextSize-1);
							textLength=label.getPaint().measureText(value);

							if(currentTextSize<8.0f) break;
						}
						//End of adjustment

	                    TextView label1 = (TextView)row.findViewById(R.id.label2);
	                    		
	                    // Number 0 shows the item string, and any other number shows " # n". In
	                    // test mode the RSSI() value is appended in parentheses, for example " # 3
	                    // (r)".
	                    if(uInfo.number == 0)
	                    {	
	                    	String t = o.toString();
	                    	if(Config.TestMode())
	                    		t += " ("+uInfo.RSSI()+")"; 
	                    	label1.setText(t);
	                    }	
	                    else
	                    {	
	                    	String t = " # " + uInfo.number;
	                    	
	                    	if(Config.TestMode())
	                    		t += " ("+uInfo.RSSI()+")"; 	                    	
	                    	
	                    	label1.setText(t);
	                    }	

	                    RelativeLayout layAll = (RelativeLayout)row.findViewById(R.id.layVResult2);
	                    ViewGroup.LayoutParams p = layAll.getLayoutParams();

	                    // The height of the result area is measured in label2 line heights. A
	                    // switched-on unit with a known battery gets 2.7 lines, or 7.5 if it has
	                    // an extra result. Any other unit gets 2.7 lines, or 4.7 if it has an
	                    // extra result or an unknown battery. With 20 px lines the heights are 54,
	                    // 150 and 94 px.
	                    if(uInfo.IsSwitchOn && uInfo.battery >= 0)
	                    {
	                    	if(uInfo.hasExtraResult == false)
	                    		p.height = (int)(label1.getLineHeight() * 2.7);
	                    	else
	                    		p.height = (int)(label1.getLineHeight() * 7.5);	                    	
	                    }
	                    else
	                    {
	                    	if(uInfo.hasExtraResult == false && uInfo.battery >= 0)
	                    		p.height = (int)(label1.getLineHeight() * 2.7);
	                    	else
	                    		p.height = (int)(label1.getLineHeight() * 4.7);	                    	
	                    }
	                                        
	                    // The params are set back so that the new height is applied to the layout.
	                    layAll.setLayoutParams(p);


	                    ImageView icon = (ImageView)row.findViewById(R.id.icon);

	                    // A unit photo is looked up at the photo path with "tmp.jpg" replaced by
	                    // the unit number, so number 5 gives 5.jpg. If that file is missing, the
	                    // family drawable is used. If the path holds no "tmp.jpg", every unit
	                    // reads the same file. An item matching none of the three families keeps
	                    // the recycled row's previous icon.
	                    if(o.toString().contains("SV 100A"))
	                    {
	                    	String path = aManager.GetPhotoPath().replace("tmp.jpg", uInfo.number + ".jpg");
	                    	File f = new File(path);
	                    	if(f.exists())
	                    	{
	                    		icon.setImageBitmap(BitmapFactory.decodeFile(path));
	                    	}
	                    	else
	                    	{
		                            icon.setImageResource(R.drawable.talerz);
	                    	}
	                    }
	                    else if(o.toString().contains("SV 104"))
	                    {
	                    	String path = aManager.GetPhotoPath().replace("tmp.jpg", uInfo.number + ".jpg");
	                    	File f = new File(path);
	                    	if(f.exists())
	                    	{
	                    		icon.setImageBitmap(BitmapFactory.decodeFile(path));
	                    	}
	                    	else
	                    	{
		                            icon.setImageResource(R.drawable.dozymetr);
	                    	}
	                    }
	                    else if(o.toString().contains("SV 200A"))
	                    {
	                    	String path = aManager.GetPhotoPath().replace("tmp.jpg", uInfo.number + ".jpg");
	                    	File f = new File(path);
	                    	if(f.exists())
	                    	{
	                    		icon.setImageBitmap(BitmapFactory.decodeFile(path));
	                    	}
	                    	else
	                    	{
	                    		icon.setImageResource(R.drawable.ico_sv200a);
	                    	}
	                    }

	                    // Both text labels become bold and use the button colour for units flagged
	                    // DoNotUse, or literki otherwise. This is set on every bind, so recycled
	                    // rows never keep the wrong colour.
	                    label1 = (TextView)row.findViewById(R.id.label);

	                    label1.setTypeface(null, Typeface.BOLD);
	            		if(uInfo.DoNotUse())
	            			label1.setTextColor(context.getResources().getColor(R.color.button));
	            		else
	            			label1.setTextColor(context.getResources().getColor(R.color.literki));
	            		
	                    label1 = (TextView)row.findViewById(R.id.label2);
	                    label1.setTypeface(null, Typeface.BOLD);
	            		if(uInfo.DoNotUse())
	            			label1.setTextColor(context.getResources().getColor(R.color.button));
	            		else
	            			label1.setTextColor(context.getResources().getColor(R.color.literki));

	                    // The lock icon shows while the unit's connection is busy, and the ident
	                    // icon shows while IdentUnit is set.
	                    icon = (ImageView)row.findViewById(R.id.lock);
	                    if(uInfo.ConnectionBusy)
	                    	icon.setVisibility(View.VISIBLE);
	                    else
	                    	icon.setVisibility(View.INVISIBLE);

	                    icon = (ImageView)row.findViewById(R.id.ident);
	                    if(uInfo.IdentUnit)
	                    	icon.setVisibility(View.VISIBLE);
	                    else
	                    	icon.setVisibility(View.INVISIBLE);
	                    
	                    label1 = (TextView)row.findViewById(R.id.batteryText_);
	                    icon = (ImageView)row.findViewById(R.id.batteryIcon_);
	                    
	                    // A negative battery value shows "N/A", but it still falls into the lowest
	                    // icon because it is below 35. The bands are below 35, 35 to 64, 65 to 89,
	                    // and 90 and above, so 70 shows bateria75.
	                    if(uInfo.battery < 0)
		                    label1.setText("N/A");
	                    else	                    
		                    label1.setText(uInfo.battery + "%");
	                    
	                    if(uInfo.battery < 35)
	                    {
	    	                icon.setImageResource(R.drawable.bateria25);	                    	
	                    }
	                    else if(uInfo.battery < 65)
	                    {
	    	                icon.setImageResource(R.drawable.bateria50);
	                    }
	                    else if(uInfo.battery < 90)
	                    {
	    	                icon.setImageResource(R.drawable.bateria75);	                    	
	                    }
	                    else
	                    {
	                    	icon.setImageResource(R.drawable.bateria100);
	                    }

	                    icon = (ImageView)row.findViewById(R.id.diskIcon_);
	                    label1 = (TextView)row.findViewById(R.id.diskText_);
	                    
	                    // Disk space uses the same N/A rule and the same bands. For example, -1
	                    // shows "N/A" with dysk25, and 90 shows dysk100.
	                    int space = uInfo.getSpace();
	                    if(space < 0)
		                    label1.setText("N/A");
	                    else	                    
		                    label1.setText(space + "%");
	                    
	                    if(space < 35)
	                    {
	    	                icon.setImageResource(R.drawable.dysk25);	                    	
	                    }
	                    else if(space < 65)
	                    {
	    	                icon.setImageResource(R.drawable.dysk50);
	                    }
	                    else if(space < 90)
	                    {
	    	                icon.setImageResource(R.drawable.dysk75);	                    	
	                    }
	                    else
	                    {
	                    	icon.setImageResource(R.drawable.dysk100);
	                    }
	            		
	                    icon = (ImageView)row.findViewById(R.id.bodyIcon_);
	                    // Type 104 units show go or stay, and all other types show jest or nie_ma,
	                    // depending on isSittingOn.
	                    if(uInfo.isSittingOn)
	                    {
	                    	if(uInfo.type == 104)
	                    		icon.setImageResource(R.drawable.go);	 	                    	
	                    	else	                    			                    	
	                    		icon.setImageResource(R.drawable.jest);	
	                    }
	                    else
	                    {
	                    	if(uInfo.type == 104)
	                    		icon.setImageResource(R.drawable.stay);	 
	                    	else	                    			                    	
	                    		icon.setImageResource(R.drawable.nie_ma);	 
	                    }
	                    
	                    // The body icon is hidden for type 200 units and shown for the others.
	                    if(uInfo.type == 200)
	                    {
	                    	icon.setVisibility(View.INVISIBLE);
	                    }	                    	
	                    else
	                    	icon.setVisibility(View.VISIBLE);

	                    icon = (ImageView)row.findViewById(R.id.alarmIcon_);
	                    // Action 2 or 1 loads an alarm drawable and starts it. The cast requires
	                    // those resources to be Animatable drawables. Any other action shows
	                    // alarm_off.
	                    if(uInfo.action == 2)	                    	
	                    {
	    	                icon.setImageResource(R.drawable.alarm2);
	    	                
	    	                ((Animatable) icon.getDrawable()).start();
	                    }
	                    else if(uInfo.action == 1)
	                    {
	    	                icon.setImageResource(R.drawable.alarm1);
	    	                
	    	                ((Animatable) icon.getDrawable()).start();
	    	                
	                    }	                    
	                    else
	    	                icon.setImageResource(R.drawable.alarm_off);
	                    
	                    RelativeLayout lay = (RelativeLayout)row.findViewById(R.id.connection_content2);
	                    icon = (ImageView)row.findViewById(R.id.status_);	                    

	                    // Measurement state is shown only for a switched-on unit with a known
	                    // battery. A started() value of 0 selects the stop colour and icon, 1
	                    // selects start, and 2 selects pause. Any other value leaves the
	                    // background and icon as they were in the recycled row.
	                    if(uInfo.IsSwitchOn && uInfo.battery >= 0)
	                    {
	            			TextView label2 = (TextView)row.findViewById(R.id.status);
	                        label2.setText("");
	                        icon.setVisibility(View.VISIBLE);

	                        if (uInfo.started() == 0)
	                        {
	                        	lay.setBackgroundResource(R.color.stop);	                        		
	                        	icon.setImageResource(R.drawable.stop_white);
	                        }
	                        else if (uInfo.started() == 1)
	                        {
	                        	lay.setBackgroundResource(R.color.start);
	                        	icon.setImageResource(R.drawable.start_white);	                        	
	                        }
	                        else if (uInfo.started() == 2)
	                        {
	                        	lay.setBackgroundResource(R.color.pause);	                        		
	                        	icon.setImageResource(R.drawable.pause_white);
	                        }
	        	
	            				TextView label3 = (TextView)row.findViewById(R.id.measurement_time);
	            				
	    	                    // The caption defaults to MeasurementStart, so any started() value
	    	                    // other than 0 or 2 reads as start. The time comes from intTime
	    	                    // formatted by MyThread.formatTime.
	    	                    String str = Labels.MeasurementStart;
	    	    	        	if(uInfo.started() == 0)
	    	    	        		str = Labels.MeasurementStop;
	    	    	        	else if(uInfo.started() == 2)
	    	    	        		str = Labels.MeasurementPause;
	                        
	            				label3.setText(str + " :  "+ MyThread.formatTime(Integer.valueOf(uInfo.intTime).intValue()));

	                        TextView label4 = (TextView)row.findViewById(R.id.current_dose);

	                        // Urban monitoring mode takes precedence over the device family and
	                        // shows "L" followed by F1, D1 and the result, the same format as SV
	                        // 200A. An item matching no family leaves the dose text as it was in
	                        // the recycled row.
	                        if(Config.IsUrbanMonitoring())
	            				label4.setText("L" + uInfo.F1 + uInfo.D1 + ": " + uInfo.Result);
	            			else if(o.toString().contains("SV 100A"))
	            				label4.setText(Labels.CurrentExposure + ": " + uInfo.Result);
	                        else if(o.toString().contains("SV 104")) 
	            				label4.setText(Labels.CurrentDose + ": " + uInfo.Result);
	                        else if(o.toString().contains("SV 200A"))
	            				label4.setText("L" + uInfo.F1 + uInfo.D1 + ": " + uInfo.Result);
	                    }
	                    else
	                    {
	                    	// When the unit is not measuring, the colour, status icon, time and
	                    	// dose are cleared. The status text shows synchronisation if the unit
	                    	// is switched on but its battery is still unknown, turning on if it is
	                    	// switching on, and turned off otherwise.
	                    	lay.setBackgroundResource(R.color.white);
	                    	icon.setVisibility(View.INVISIBLE);
	                    	
	        				TextView label2 = (TextView)row.findViewById(R.id.measurement_time);
	                    	label2.setText("");
	                    	
	        				label1 = (TextView)row.findViewById(R.id.status);
	        				if(uInfo.IsSwitchOn)
	        					label1.setText(Labels.DataSynchronization);
	        				else if(uInfo.IsSwitchingOn)
	        					label1.setText(Labels.TurningON);
	        				else
	        					label1.setText(Labels.TurnedOff);

	        				TextView label3 = (TextView)row.findViewById(R.id.current_dose);
	    					label3.setText("");
	                    }
	                    
	                    icon = (ImageView)row.findViewById(R.id.siecIcon_);
	                    // Signal is graded on the negated RSSI, so larger values are weaker. A
	                    // reading of 0 becomes 120, which is the weakest grade. When
	                    // IsAndroidVersion6 is false, the value rises by 35, and by 20 more for SV
	                    // 100A. For example, an RSSI of -60 for SV 100A there gives 60 + 35 + 20 =
	                    // 115, which is siec0.
	                    int rssi = -uInfo.RSSI();
	                    if(rssi == 0) rssi = 120;
	                    
	        	        if(!aManager.IsAndroidVersion6())
	        	        {
	        	        	rssi+=35;
	        	        	if(o.toString().contains("SV 100A"))
	        	        		rssi+=20;
	        	        }
	                    
	                    
	            		// SV 100A uses the cut-offs 70, 82, 90 and 97, while other units use 62,
	            		// 72, 82 and 92. So 75 shows siec75 for SV 100A but siec50 for the others.
	            		if(o.toString().contains("SV 100A") )
	            		{
	                        if(rssi < 70)
			                    icon.setImageResource(R.drawable.siec100);	       	
	                        else if(rssi < 82)
		                        icon.setImageResource(R.drawable.siec75);	                        			                            		
	                        else if(rssi < 90)
		                        icon.setImageResource(R.drawable.siec50);	                        			                            		
	                        else if(rssi < 97)
		                        icon.setImageResource(R.drawable.siec25);	                        			                            		
	                        else
		                        icon.setImageResource(R.drawable.siec0);	                        			                            		
	            		}
	            		else
	            		{
	                        if(rssi < 62)
			                    icon.setImageResource(R.drawable.siec100);	       	
	                        else if(rssi < 72)
		                        icon.setImageResource(R.drawable.siec75);	                        			                            		
	                        else if(rssi < 82)
		                        icon.setImageResource(R.drawable.siec50);	                        			                            		
	                        else if(rssi < 92)
		                        icon.setImageResource(R.drawable.siec25);	                        			                            		
	                        else
		                        icon.setImageResource(R.drawable.siec0);	                        			                            		
	            		}
	            		
	
					}
	
	            // The row is returned while the lock is held, so one bind finishes completely
	            // before another getView call on this adapter can start.
	            return row;
            }
	    }
	}
