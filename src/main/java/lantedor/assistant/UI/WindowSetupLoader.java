/*
 * Shows and edits the instrument's setup values: the loaded setup file, the next logger file name,
 * the instrument clock, the measurement standard, the exposure duration and three marker names.
 * The constructor runs create, which reads the SetupParams and builds the form. The form sets
 * labels and initial values and adds click listeners to the rows; every listener first calls
 * measurementIsStoped and does nothing more while a measurement runs. Accepted edits go to the
 * SV100AThread engine, except marker names, which are written into param and saved. Outside code
 * pushes engine values into the result views through the Load* methods, while a background thread
 * refreshes the clock once a second.
 */
package lantedor.assistant.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.SV100AThread;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.LimitAndAction;
import lantedor.assistant.Common.SetupParams;
import lantedor.assistant.Common.Time;
import lantedor.assistant.R;

public class WindowSetupLoader extends Window100A {
	/**
	 * Starts empty, so choiceSetupFile shows the "setup list is empty" alert until LoadSetups
	 * fills this from the engine.
	 */
	private CharSequence[] setupNames = new String[0];
	/**
	 * Holds the most recently created alert; the single-choice handlers close their list through
	 * this field, so they cancel whichever dialog was stored here last.
	 */
	private AlertDialog alert;

	public WindowSetupLoader(AssManager manager,View rootView)
	{
		super(manager,rootView);
		this.create();
		this.fillStartStopControls();
		this.fillStatusControls();
	}
	/**
	 * Read once in create; marker-name edits in editValue write into it and call Save.
	 */
	SetupParams param;
	
	private void create()
	{
		// param must be set before fillForm, because fillForm reads the marker names from it.
		param=this.aManager.GetSetupParms();
		this.fillForm();
		if(Config.Simulator())
		{
		}
		
		
	}

	// The clock thread started last; an older one still running ends on its next pass.
	private static volatile Thread clockThread;

	public void StartTimer()
	{	
	    // The loop ends when isClose becomes true or a later call to StartTimer replaces this
	    // thread, so only one thread refreshes the clock.
	    clockThread = new Thread()
	    {
	    	@Override
			public String toString()
			{
				return "WindowsSetupLoader.Thread - for UnitTime";
			}
	        public void run()
	        {
	        	try{
	        		// isClose is cleared only once the new thread runs, not when StartTimer
	        		// returns; this reopens the isClose guards in refreshUnitTime and the Load*
	        		// methods.
	        		isClose=false;
	        		// refresh the instrument clock once per second until the window is closed
		            while(!isClose && clockThread == this)
			        {
		            	refreshUnitTime();
		                // An interrupt during the sleep throws InterruptedException, which the
		                // catch below reports, ending this thread.
		                sleep(1000);
			        } 
	        	}catch(Exception e)
	        	{
	        		// Any exception, including one from refreshUnitTime, ends the clock thread; it
	        		// runs again only after another StartTimer call, for example from LoadSetups
	        		// when the window is closed.
	        		aManager.Exception(this,e);
	        	}
	        }
	    };
	    clockThread.start();
	}

	private void fillForm()
	{
		TextView textTitle=(TextView)rootView.findViewById(R.id.textViewTitle);
		// If the layout has no title view, no row gets a label, value or listener.
		if(textTitle!=null)
		{
				textTitle.setText(Labels.SetupLoader);
				// Final so the row-4 listener can read its CP code, which is the standard
				// pre-selected in choiceStandard.
				final LimitAndAction limits=aManager.GetLimitAndAction();
				RelativeLayout row1Layout=(RelativeLayout)rootView.findViewById(R.id.row1);
				TextView label1=(TextView)rootView.findViewById(R.id.textV1);
				label1.setText(Labels.LastSetupLoaded);
				row1Layout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                    	// The result view is looked up on each click and passed on, so the chosen
                    	// setup name is written into it.
                    	TextView res=(TextView)rootView.findViewById(R.id.textV1Result);
                    	if(measurementIsStoped())
                    	{
                    		choiceSetupFile(Labels.SelectSetupToLoading,res);
                    	}
                    }
                });
	
				    RelativeLayout row2Layout=(RelativeLayout)rootView.findViewById(R.id.row2);
					TextView label2=(TextView)rootView.findViewById(R.id.textV2);
					label2.setText(Labels.NextFileName);
					row2Layout.setOnClickListener(new View.OnClickListener()
	                {
	                    public void onClick(View v)
	                    {
	                    	TextView res=(TextView)rootView.findViewById(R.id.textV2Result);
	                    	if(measurementIsStoped())
	                    	{
	                    		// The next file name allows at most 8 characters, and the validate
	                    		// flag restricts it to ASCII letters and digits.
	                    		editValue(res,Labels.NextFileName,8,true);
	                    	}
	                    }
	                });
		            		
					RelativeLayout row3Layout=(RelativeLayout)rootView.findViewById(R.id.row3);
					TextView label3=(TextView)rootView.findViewById(R.id.textV3);
					label3.setText(Labels.InstrumentClock);
					// The clock row gets its first value here; the thread started below keeps
					// overwriting it with the same format.
					String unitTimeText = Time.getDate(this.aManager.GetUnitInfo().GetUnitTime(), "yyyy-MM-dd HH:mm:ss");
					SetTextViewValue(R.id.textV3Result,unitTimeText);
					
					row3Layout.setOnClickListener(new View.OnClickListener()
	               {
	                   public void onClick(View v)
	                   {
	                   	if(measurementIsStoped())
	                   	{
	                   		setClockMessage();
	                   	}
	                   }
	               });
					// Starting the timer during form building means a clock thread is running from
					// construction on.
					StartTimer();
					RelativeLayout row4Layout=(RelativeLayout)rootView.findViewById(R.id.row4);
					TextView label4=(TextView)rootView.findViewById(R.id.textV4);
					label4.setText(Labels.Standard);
					SetTextViewValue(R.id.textV4Result,limits.CP);
					row4Layout.setOnClickListener(new View.OnClickListener()
	               {
	                   public void onClick(View v)
	                   {
	                	   TextView res=(TextView)rootView.findViewById(R.id.textV4Result);
	                   	if(measurementIsStoped())
	                   	{
	                   		choiceStandard(limits.CP,Labels.Standard,res);
	                   	}
	                   }
	               });
					RelativeLayout row5Layout=(RelativeLayout)rootView.findViewById(R.id.row5);
					TextView label5=(TextView)rootView.findViewById(R.id.textV5);
					label5.setText(Labels.ExposureDuration);
					// No initial value is set for the exposure row here; LoadExposureDuration
					// fills textV5Result.
					row5Layout.setOnClickListener(new View.OnClickListener()
	               {
	                   public void onClick(View v)
	                   {
	                	   TextView res=(TextView)rootView.findViewById(R.id.textV5Result);
	                   	if(measurementIsStoped())
	                   	{
	                   		choiceExposureDuration(Labels.ExposureDuration,res);
	                   	}
	                   }
	               });
							RelativeLayout row6Layout=(RelativeLayout)rootView.findViewById(R.id.row6);
							TextView label6=(TextView)rootView.findViewById(R.id.textV6);
							label6.setText(Labels.Marker1name);
							SetTextViewValue(R.id.textV6Result,param.Marker1Name);
							row6Layout.setOnClickListener(new View.OnClickListener()
			               {
			                   public void onClick(View v)
			                   {
			                	   TextView res=(TextView)rootView.findViewById(R.id.textV6Result);
			                   	if(measurementIsStoped())
			                   	{
			                   		// Marker names allow up to 11 characters with no character
			                   		// filter, because isValidate is false.
			                   		editValue(res,Labels.Marker1name,11,false);
			                   	}
			                   }
			               });
										
							RelativeLayout row7Layout=(RelativeLayout)rootView.findViewById(R.id.row7);
							TextView label7=(TextView)rootView.findViewById(R.id.textV7);
							label7.setText(Labels.Marker2name);
							SetTextViewValue(R.id.textV7Result,param.Marker2Name);
							row7Layout.setOnClickListener(new View.OnClickListener()
			               {
			                   public void onClick(View v)
			                   {
			                	   TextView res=(TextView)rootView.findViewById(R.id.textV7Result);
			                   	if(measurementIsStoped())
			                   	{
			                   		editValue(res,Labels.Marker2name,11,false);
			                   	}
			                   }
			               });
									
							RelativeLayout row8Layout=(RelativeLayout)rootView.findViewById(R.id.row8);
							TextView label8=(TextView)rootView.findViewById(R.id.textV8);
							label8.setText(Labels.Marker3name);
							SetTextViewValue(R.id.textV8Result,param.Marker3Name);
							row8Layout.setOnClickListener(new View.OnClickListener()
			               {
			                   public void onClick(View v)
			                   {
			                	   TextView res=(TextView)rootView.findViewById(R.id.textV8Result);
			                   	if(measurementIsStoped())
			                   	{
			                   		editValue(res,Labels.Marker3name,11,false);
			                   	}
			                   }
			               });
				if(CanDisplayBaner())
				{
					ImageView im=(ImageView)rootView.findViewById(R.id.baner); 
					im.setBackgroundResource(R.drawable.baner);
				}
		}
	}
	
	/**
	 * Returns true only when started() is 0; otherwise shows a "measurement is running" alert and
	 * returns false, so a row click then only shows that alert.
	 */
	private boolean measurementIsStoped()
	{
		boolean YesNo=true;
		if(this.aManager.GetUnitInfo().started()==0) YesNo=true;
		else
		{
			android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this.aManager.GetStartActivity());
			builder.setTitle(Labels.MeasurementIsRun);
			builder.setPositiveButton(Labels.Ok,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which) 
					{
					}
				});  
			 this.alert=builder.create();
			 this.alert.show();
			 YesNo=false;
		}
		return YesNo;
	}

	private void choiceSetupFile(String title,TextView t)
	{
		final TextView t1=t;
		String lastSetupName=((SV100AThread)this.engine).GetLastSetupFileName();
		// Pre-selects the entry equal to the last loaded setup name; with no match e stays 0, and
		// with duplicates the last match wins. For example, with names {A, B, C} and last setup B,
		// e becomes 1.
		int e=0;
		for(int i=0;i<setupNames.length;++i)
		{
			String tt=setupNames[i].toString();
            if(tt.compareTo(lastSetupName)==0){e=i;}
		}	
		// Emptiness is checked after the loop, which does nothing on an empty array.
		if(setupNames.length==0)
		{
			android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this.aManager.GetStartActivity());
			builder.setTitle(Labels.SetupListIsEmpty);
			builder.setPositiveButton(Labels.Ok,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which) 
					{
					}
				});  
			 this.alert=builder.create();
			 this.alert.show();
		}
		else
		{
			android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this.aManager.GetStartActivity());
			builder.setTitle(title);
			builder.setSingleChoiceItems(setupNames,e, new DialogInterface.OnClickListener() 
			{
		        public void onClick(DialogInterface dialog, int which) 
		        {
					// The chosen name is shown and sent to the engine, then alert.cancel closes
					// the list, which is the dialog stored in alert at that moment.
					String nn=setupNames[which].toString();
						t1.setText(nn);
					((SV100AThread)ActiveWindow.engine).SetSetupFile(nn);
		         	alert.cancel();
		        }
		    });
			 this.alert=builder.create();
			 this.alert.show();
		}
	}	

	/**
	 * The engine's SetClock runs only from the OK button; closing the dialog any other way leaves
	 * the instrument clock unchanged.
	 */
	private void setClockMessage()
	{
		android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this.aManager.GetStartActivity());
		builder.setTitle(Labels.InstrumentClockMessage);
		builder.setPositiveButton(Labels.Ok,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which) 
				{		
					 ((SV100AThread)engine).SetClock();
				}
			});  
		 this.alert=builder.create();
		 this.alert.show();
	}

	private void choiceExposureDuration(String title,TextView t)
	{
		final TextView t1=t;
		 final Dialog dialog = new Dialog(aManager.GetStartActivity());
		 dialog.setContentView(R.layout.time_dialog);
		 dialog.setTitle(title);
		 final TimePicker timePicker=(TimePicker)dialog.findViewById(R.id.timePicker1);
		 timePicker.setIs24HourView(true);
		 // The engine's minutes are split into hours and minutes for the picker. For example, 135
		 // becomes h=2, m=15. With 0 or less, the picker keeps its own starting time.
		 int m=((SV100AThread)this.engine).GetExposureDurationInMin();
		 if(m>0)
		 {
			 int h=m/60; m=m-(h*60);
			 timePicker.setCurrentHour(h);
			 timePicker.setCurrentMinute(m);
		 }
		 
		 ImageView im=(ImageView)dialog.findViewById(R.id.iconOK);
		 im.setOnClickListener(new View.OnClickListener()
         {
	             public void onClick(View v)
	             {
		             int h=timePicker.getCurrentHour();
		             int m=timePicker.getCurrentMinute();
		             // Converts back to minutes. For example, 2:15 gives 135; the 24-hour picker
		             // limits this to 0..1439. The row then shows the engine's own text for the
		             // new value, not a locally built string.
		             int sumOfMin=h*60+m;
		             ((SV100AThread)ActiveWindow.engine).SetExposureDuration(sumOfMin);
		             t1.setText(((SV100AThread)ActiveWindow.engine).GetExposureDuration());
		             dialog.cancel();
		          }
          });
          dialog.show();
	
	}

	private void choiceWaveRecLength(String title,TextView t)
	{
		final TextView   t1=t;
		 final Dialog dialog = new Dialog(aManager.GetStartActivity());
		 dialog.setContentView(R.layout.time_dialog);
		 dialog.setTitle(title);
		 final TimePicker timePicker=(TimePicker)dialog.findViewById(R.id.timePicker1);
		 timePicker.setIs24HourView(true);
		 // The seconds value goes through the same hours/minutes split. For example, 90 seconds
		 // shows as 1:30 in the picker, and OK sends h*60+m back as seconds.
		 int m=((SV100AThread)this.engine).GetWaveRecLengthInSec(); 
		 if(m>0)
		 {
			 int h=m/60; m=m-(h*60);
			 timePicker.setCurrentHour(h);
			 timePicker.setCurrentMinute(m);
		 }
		 
		 ImageView im=(ImageView)dialog.findViewById(R.id.iconOK);
		 im.setOnClickListener(new View.OnClickListener()
         {
	             public void onClick(View v)
	             {
		             int h=timePicker.getCurrentHour();
		             int m=timePicker.getCurrentMinute();
		             int sumOfSec=h*60+m;
		             ((SV100AThread)ActiveWindow.engine).SetWaveRecLength(sumOfSec);
		             t1.setText(((SV100AThread)ActiveWindow.engine).GetWaveRecLength());
		             dialog.cancel();
		          }
          });
          dialog.show();
		
	}

	private void choiceStandard(String currentStandard,String title,TextView t)
	{
		// Pre-selects the entry whose first two letters equal currentStandard. For example, "FR"
		// gives index 2. With no match, e stays 0, the first entry.
		int e=0;
		final CharSequence[] namesDialog=new String[]{"EC - Direc. 2002/44/EC","BR - Brazilian","FR - French","GE - German","IT - Italian"
				,"UD - User defined","UK - English","PL - Polish"};
		// the first two letters of each entry are the standard code
		for(int i=0;i<namesDialog.length;++i)
		{
			String tt=namesDialog[i].toString().substring(0,2);
	          if(tt.compareTo(currentStandard)==0){e=i;}
		}
		//choice standard dialog
		android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this.aManager.GetStartActivity());
		builder.setTitle(title);
		builder.setSingleChoiceItems(namesDialog,e, new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	// Only the two-letter code is shown in the row and sent to the engine, not the
	        	// full entry text.
	        	String standard=namesDialog[which].toString().subSequence(0,2).toString();
	        	t.setText(standard);
	        	((SV100AThread)ActiveWindow.engine).SetStandard(standard);
	         	alert.cancel();
	        }
	    });
		 alert=builder.create();
		 alert.show();
	}
	
	public void LoadLastSetupName()
	{
		// Like the other Load* methods, this does nothing while the window is closed, so the
		// engine's callbacks then leave the views untouched.
		if(!isClose)
		{
			String lastSetupName=((SV100AThread)this.engine).GetLastSetupFileName();
			SetTextViewValue(R.id.textV1Result,lastSetupName);
		}
	}

	public void LoadSetups()
	{
		// A closed window gets its clock thread restarted here; that thread clears isClose once it
		// runs. The fetched list is then cached for choiceSetupFile.
		if(isClose)
		{
			this.StartTimer();
		}
		this.setupNames=((SV100AThread)this.engine).GetSetupFilesTab();
	}

	public void LoadExposureDuration()
	{
		if(!isClose)
		{
			String eDuration=((SV100AThread)this.engine).GetExposureDuration();
			SetTextViewValue(R.id.textV5Result,eDuration);
		}
	}

	public void LoadWaveRecLength()
	{
		if(!isClose)
		{
			((SV100AThread)this.engine).GetWaveRecLength();
		}
	}

	public void LoadNextLoggerFileName()
	{
		if(!isClose)
		{
			String nextLoggerFileName=((SV100AThread)this.engine).GetNextLoggerFileName();
			SetTextViewValue(R.id.textV2Result,nextLoggerFileName);
		}
	}

	/**
	 * Runs on the clock thread, not from a click; it uses the same date format as fillForm.
	 */
	private void refreshUnitTime()
	{
		if(!isClose)
		{
			String unitTimeText = Time.getDate(this.aManager.GetUnitInfo().GetUnitTime(), "yyyy-MM-dd HH:mm:ss");
			SetTextViewValue(R.id.textV3Result,unitTimeText);
		}
	}
	
	private void editValue(TextView t,String title,int length,boolean isValidate)
	{
		
	    // Inflated without a parent because the view becomes the dialog's content below.
	    View textEntryView = LayoutInflater.from(this.aManager.GetStartActivity()).inflate(R.layout.input_dialog, null);
	                
		String val=t.getText().toString();
	
		final EditText editText = (EditText)textEntryView.findViewById(R.id.editText1);
	    editText.setText(val);
	    // Places the cursor after the pre-filled current value, so typing appends to it.
	    final int position = editText.length();
	    Editable etext = editText.getText();
	    Selection.setSelection(etext, position);
	    if(isValidate==true)
	    {
	    	  // only letters and digits are allowed
	    	  editText.addTextChangedListener(new TextWatcher(){
		    	    public void afterTextChanged(Editable s)
		    	    {
		    	    	// Rebuilds the text from ASCII letters and digits only; each dropped
		    	    	// character shows a message. For example, "ab-1" becomes "ab1" with one
		    	    	// message for '-'.
		    	    	String text="";
		    	    	for (int iChar = 0; iChar < s.length(); iChar++) 
		    	    	{
		    	    	    char c = s.charAt(iChar);
		    	    	    if(c=="\n".charAt(0))
		    	    	    {
		    	    	    	aManager.ShowMessage(Labels.ThisSignIsNotAllowed);
		    	    	    }
		    	    	    else if(c>="a".charAt(0)&& c<="z".charAt(0))
		    	    	    {
				    	    	    text=text+String.valueOf(c);
				    	    }
				    	        
		    	    	    else if(c>="A".charAt(0)&& c<="Z".charAt(0))  
				    	    {
				    	    	   text=text+String.valueOf(c);
				    	    }
				    	    else if(c>="0".charAt(0)&& c<="9".charAt(0))  
					    {
					    	   text=text+String.valueOf(c);
					    }
				    	    else
				    	    {
				    	    	aManager.ShowMessage(Labels.ThisSignIsNotAllowed);
				    	    }
		    	    	}
		    	    	// Text is rewritten only when something was dropped. The setText call runs
		    	    	// this watcher again, but that pass drops nothing, so the lengths match
		    	    	// and it stops.
		    	    	if(text.length()!=s.length())
		    	    	{
		    	            
		    	            editText.setText(text);
		    	            int position = editText.length();
		    	            Editable etext = editText.getText();
		    	            Selection.setSelection(etext, position);
		    	        }
		   }
		    	    public void beforeTextChanged(CharSequence s,int start,int count,int after){
		    	    }


		    	    public void onTextChanged(CharSequence s, int start, int before, int count){

		    	    }

		    	});
	    
	    }
		 	new AlertDialog.Builder(this.aManager.GetStartActivity()).setView(textEntryView)
					.setMessage(title) 
					.setPositiveButton(Labels.Ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
	            			try{
	            				// Any exception from saving or the engine call is shown as an
	            				// error message instead of escaping the click handler.
	            				String name=editText.getText().toString();
	            				aManager.HideKeyboard(editText);
	            					// The limit is checked only on OK. For example, a 12-character
	            					// marker name with limit 11 only shows the warning, and
	            					// neither the view nor param changes.
	            					if(name.length()>length)
	            					{aManager.ShowMessage(Labels.MaxLengthWarning+length);}
	            					else
	            					{
	            						t.setText(name);
	            						// The title string selects where the value goes: the
	            						// marker titles update param and save it, and NextFileName
	            						// goes to the engine. Any other title only changes the
	            						// view.
	            						if(title.compareTo(Labels.Marker1name)==0 )
	            						{param.Marker1Name=name;param.Save();}
	            						if(title.compareTo(Labels.Marker2name)==0 )
	            						{param.Marker2Name=name;param.Save();}
	            						if(title.compareTo(Labels.Marker3name)==0 )
	            						{param.Marker3Name=name;param.Save();}
	            						if(title.compareTo(Labels.NextFileName)==0 )
	            						{ 
	            							((SV100AThread)ActiveWindow.engine).SetNextLoggerFileName(name);
	            						}
	            						
	            					}
	                			}catch(Exception ex){aManager.ShowMessage("Error:" + ex.getMessage());}
	        				}
	        			}).setNegativeButton(Labels.Cancel, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int whichButton) 
	            		{
	            	    	// Cancel only hides the keyboard, so the row keeps its previous text.
	            	    	aManager.HideKeyboard(editText);
	            		}
				}).show();
	}
}
