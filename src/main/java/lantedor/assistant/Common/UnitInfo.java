/*
 * Holds the state of one measuring unit reached over a Bluetooth LE connection: its identity,
 * settings persisted per connection name in SharedPreferences, and live results decoded from
 * characteristic packets. The constructor sets defaults and then loads the stored unit name, PIN
 * and do-not-use flag, keyed by the connection name; the setters write them back. FillExtraResults
 * parses packets into the public fields, resets the liveness counter that TestLive advances, and
 * may raise a limit alert on the UI thread. After SetUnitTime, a background thread advances the
 * unit clock by one second per tick.
 */
package lantedor.assistant.Common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import lantedor.assistant.AssManager;
import lantedor.assistant.BluetoothLE.ChlBLEConnection.characteristicIndex;
import lantedor.assistant.MainActivity;

public class UnitInfo {
	public String  firmware;
	public int type;
	public int number;
	/**
	 * An empty UnitName means no stored name, so GetUnitName and MakeName fall back to other
	 * sources.
	 */
	private String UnitName, ConnectionName, ConnectionPin;
	private AssManager aManager;

	public int measureFunction;

	public double Leq1, Leq2, Leq3;
	public double Peak1, Peak2, Peak3;
	public double LAV1, LAV2, LAV3;
	public double SPL1, SPL2, SPL3;
	public double DOSE1, DOSE2, DOSE3;
	public double TWA1, TWA2, TWA3;
	
	public double A8;
	public double AwX;
	public double AwY;
	public double AwZ;
	public double Cexp;
	
	public String TestMessage;
	
	public Marker _marker1 = null;
	public Marker _marker2 = null;
	public Marker _marker3 = null;
	public Marker _marker4 = null;
	public String  marker4Name = "WAVE";
	public String  WaveTriggerStatus = "0";	
	
	private boolean doNotUse;
	public boolean isSittingOn;
	/**
	 * Smoothed signal strength, where 0 means no sample has been taken yet.
	 */
	private int mRSSI = 0;
	public int battery;
	public long freeSpace;
	public long totalSpace;
	/**
	 * Stays -1 until the first status packet or SetStarted call, then holds 0, 1 or 2; oldStarted
	 * keeps the previous packet's value so that a 0-to-1 transition can be detected.
	 */
	private int started;
	private int oldStarted = 0;
	public int WaveRecTime;
	/**
	 * Keeps the limit alert to one showing per run; it is re-armed when started goes from 0 to 1.
	 */
	public boolean limitCliced = false;
	public int action;
	public int referenceLevel;
	/**
	 * Decimal string of the 32-bit counter taken from packet bytes 3 to 6;
	 * FillExtraResults(String) also synchronizes on it.
	 */
	public String intTime = "0";
	public String Result;
	public String TH1, ER1, CR1;
	public String TH2, ER2, CR2;
	public String TH3, ER3, CR3;
	public String XC1, XC2, XC3;
	public String F1, F2, F3;//Z,A,C
	public String J1, J2, J3;//Z,A,C
	public String D1, D2, D3;//Impulse, Fast, Slow
	private long unitTime;
	private MyTimer timer;
	public String ProfileName1, ProfileName2, ProfileName3;
	public boolean IsSwitchOn, IsSwitchingOn;
	public int PrTime;
	public int ConnectionsRepetition;
	public boolean ConnectionProcess;
	/**
	 * Taken from packet byte 2; when positive, getSpace prefers it over freeSpace and totalSpace.
	 */
	private int spaceInPercent;
	public boolean ConnectionBusy;
	public boolean IdentUnit;	
	public boolean hasExtraResult;
	public boolean LoggerIsOn;
	public boolean LoggerStepIsEnough;
	public int  OctaveFilter;
	
	public UnitInfo(AssManager mg, String cName){
		aManager = mg;
		
		doNotUse = false;
		type = 0;
		number = 0;
		firmware = "";
		started = -1;
		isSittingOn = false;
		battery = -1;
		freeSpace = -1;
		totalSpace = -1;
		WaveRecTime = -1;
		
		LoggerIsOn = true;
		LoggerStepIsEnough = true;
		
		action = 0;
		referenceLevel = 1;
		Result = "";
		TH1 = ""; ER1 = ""; CR1 = "";
		TH2 = ""; ER2 = ""; CR2 = "";
		TH3 = ""; ER3 = ""; CR3 = "";
		XC1 = ""; XC2 = ""; XC3 = "";
		F1 = ""; F2 = ""; F3 = "";
		J1 = ""; J2 = ""; J3 = "";
		D1 = ""; D2 = ""; D3 = "";
		ProfileName1 = "P1";
		ProfileName2 = "P2";
		ProfileName3 = "P3";
		UnitName = "";
		ConnectionName = cName;
		IsSwitchOn = false;
		IsSwitchingOn = false;
		PrTime = 28800;
		ConnectionsRepetition = 0;
		ConnectionProcess = false;
		spaceInPercent = -1;
		Leq1 = 0; Peak1 = 0; LAV1 = 0; SPL1 = 0; DOSE1 = 0; TWA1 = 0;
		ConnectionPin = "";
		ConnectionBusy = false;
		IdentUnit = false;
		hasExtraResult = false;
		OctaveFilter = 0;
		// Must run after ConnectionName is assigned, because that name is the key for every stored
		// preference.
		init();	
	}
	
	public int started(){
		return started;
	}
	
	int testLive = 0;
	/** 
	 * test if packet live was read,
	 * if not the unit will be marked as disconnected
	 */
	public void TestLive(){
		// The post-increment compares the old count, so starting from 0 the 32nd call without a
		// non-empty packet clears both switch flags and restarts the count; FillExtraResults sets
		// it back to 0.
		if(testLive++ > 30){
			IsSwitchOn = false;
			IsSwitchingOn = false;
			testLive = 0;
		}
	}
	
	/**
	 * A value of 0 resets the average and the first non-zero sample seeds it, so seeding gives
	 * (val*3+val)/4 = val; after that each sample is weighted 1 to 3, e.g. -60 then -81 gives
	 * -261/4 = -65 with integer truncation.
	 */
	public void RSSI(int val){
		if(val == 0){
			mRSSI = 0;
		}
		if(mRSSI == 0){
			mRSSI = val;
		}
		mRSSI = (mRSSI * 3 + val)/4;
	}
	
	public int RSSI(){
		return mRSSI;
	}
	
	/**
	 * The connection name must split on "#" into exactly two parts; e.g. "ABC#123*" gives the name
	 * "ABC" when none is stored, and number 123 if number is still 0. Parse errors are ignored,
	 * and the type string is the last fallback.
	 */
	public String MakeName(){
		String l = UnitName;
		String[] t = ConnectionName.split("#");
		if(t.length == 2){
			try{		
				if(l.length() == 0){
					l = t[0];
				}	
				String s = t[1].replace("*", "");
				if(number == 0){
					number = Integer.valueOf(s);
				}
			}catch(Exception e){}
		}
		if (l.length()==0){
			l = getTypeString();
		}
		return l;
	}
	
	/**
	 * Each of four characters is read as one hex digit into its own byte, e.g. "12A4" gives
	 * {1,2,10,4}; any other length leaves all four zeros.
	 */
	public byte[] GetPin(){
		byte[] pin = {0, 0, 0, 0};
		try{
			if(ConnectionPin.length() == 4){
				pin[0] =  hexStringToByteArray("0" + ConnectionPin.substring(0, 1))[0];
				pin[1] =  hexStringToByteArray("0" + ConnectionPin.substring(1, 2))[0];
				pin[2] =  hexStringToByteArray("0" + ConnectionPin.substring(2, 3))[0];
				pin[3] =  hexStringToByteArray("0" + ConnectionPin.substring(3, 4))[0];
			}
		}catch(Exception e){
			
		}
		return pin;
	}
	
	private void init(){
		String name = "Assistant.UnitName";
		String key = ConnectionName;
		SharedPreferences settings = aManager.GetStartActivity().getSharedPreferences(name, aManager.GetStartActivity().MODE_PRIVATE);
		UnitName = settings.getString(key, "");
		
		name = "Assistant.ConnectionPin";
		key = ConnectionName;
		settings = aManager.GetStartActivity().getSharedPreferences(name, aManager.GetStartActivity().MODE_PRIVATE);
		// The default is "0000", so PinIsEmpty returns true only when an empty string was stored.
		ConnectionPin = settings.getString(key, "0000");
		
		name = "Assistant.DoNotUse";
		key = ConnectionName;
		settings = aManager.GetStartActivity().getSharedPreferences(name, aManager.GetStartActivity().MODE_PRIVATE);
		doNotUse = settings.getBoolean(key, false);		
	}
	
	public String ConnectionName(){
		return ConnectionName;
	}
	
	public String GetUnitName(){
		if(UnitName.length() == 0){
			return ConnectionName();
		}
		return UnitName;
	}
	
	public void SetUnitName(String uName){
		UnitName = uName;
		String name = "Assistant.UnitName";
		String key = ConnectionName;
		SharedPreferences settings = aManager.GetStartActivity().getSharedPreferences(name, aManager.GetStartActivity().MODE_PRIVATE);
	    SharedPreferences.Editor e = settings.edit();		
	    e.putString(key, UnitName);
	    // commit writes synchronously before returning, so the value is on disk when the setter
	    // ends.
	    e.commit();
	}

	public String GetConnectionPin(){
		return ConnectionPin;
	}
	
	public boolean DoNotUse(){
		return doNotUse;
	}
	
	public void SetDoNotUse(boolean val){
		doNotUse = val;
		String name = "Assistant.DoNotUse";
		String key = ConnectionName;
		SharedPreferences settings = aManager.GetStartActivity().getSharedPreferences(name, aManager.GetStartActivity().MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();		
	    e.putBoolean(key, doNotUse);
	    e.commit();		
	}
	
	public void SetConnectionPin(String cPin){
		ConnectionPin = cPin;
		String name = "Assistant.ConnectionPin";
		String key = ConnectionName;
		SharedPreferences settings = aManager.GetStartActivity().getSharedPreferences(name, aManager.GetStartActivity().MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();		
	    e.putString(key, ConnectionPin);
	    e.commit();
	}
	
	public boolean PinIsEmpty(){
		return(ConnectionPin.length() == 0);
	}
	
	/**
	 * Returns -1 when nothing is known; e.g. free 250 and total 1000 give round(25.0) = 25. A
	 * spaceInPercent of 0 falls through to this computation.
	 */
	public int getSpace(){
		int i = -1;
		if(spaceInPercent>0){
			i = spaceInPercent;
		}else{
			if((freeSpace < 0) || (totalSpace < 0)){
				return i;
			}else{
				double r = (double)freeSpace/totalSpace;
				i = (int)Math.round(100*r);
			}
		}
		return i;
	}
	
	private void messageAlarm(){
	    	  // Suppressed for units marked do-not-use and in urban monitoring mode; callers may
	    	  // be on a background thread, so the dialog is posted to the UI thread and any
	    	  // failure to build it is reported through ShowMessage.
	    	  if(!doNotUse && !Config.IsUrbanMonitoring()){
	    		  aManager.GetActiveWindow().WakeUp(this);
	    		  String message;
	    		  if(type == 104){
	    			  message = GetUnitName() + ": " + Labels.LimitReached104;
	    		  }else{
	    			  message = GetUnitName() + ": " + Labels.LimitReached;	    			  
	    		  }
	    		  final String s = message;
	    		  aManager.GetStartActivity().runOnUiThread(new Runnable() {  					  
	    			  public void run() {   
	    	    		  try{
	    	    		    new AlertDialog.Builder(aManager.GetStartActivity()).setMessage(s)
	    	    	    	    .setPositiveButton(Labels.Ok, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {
	    							
	    						}
	    	    	    	    })
	    	    	    	    .show();   
	    	    		  }catch(Exception e)
	    	    		  {
	    	    	    	  	aManager.ShowMessage("ERR:ShowMessage :"+e.getMessage());
	    	    	      }
	    	    	  } 
	    		  });	    		  
	      }
	}
	
	/**
	 * Type 0 gives "", 100 to 299 give "SV <type>A" (e.g. 104 gives "SV 104A"), and any other
	 * value gives "SVAN <type>".
	 */
	public static String getTypeString(int type){
		String s;
		if(type == 0){
			s = "";
		}else
		if(type/100 == 1 || type/100 == 2){
			s = new String("SV "+type+"A");
		}else{
			s = new String("SVAN "+type);
		}	
		return s;
	}
	
	public String getTypeString(){
		return getTypeString(type);
	}

	/**
	 * E.g. type 104 and number 123 give "SV 104A #123".
	 */
	public String getString(){
		String str = getTypeString();
		str += " #";
		str += number;
		return str;
	}
	
    /**
     * Expects an even number of hex digits, since each pair forms one byte; GetPin prepends "0" to
     * make a single digit a pair.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    } 
    
	public void FillExtraResults(String result, characteristicIndex chIndex){
		// Any decoding or parsing failure is reported through ShowMessage and not thrown to the
		// caller.
		try{
			synchronized (intTime) {
				byte[] r = hexStringToByteArray(result.trim());
				FillExtraResults(r, chIndex);
				if(DOSE1 > 0){
					double d = DOSE1;
					double time = Double.valueOf(intTime);
					double x = 100 * time / d;
					@SuppressWarnings("unused")
					int i = (int)x - (int)time;
				}
			}
		}catch(Exception e){
			aManager.ShowMessage("ERROR:" + e.getMessage());
		}
	}
	
	/**
	 * An all-zero packet is ignored entirely and does not reset the liveness counter. Byte 0 holds
	 * status flags, bytes 1 and 2 hold battery and space, bytes 3 to 6 hold the counter, bytes 7
	 * to 18 hold 16-bit fields, and byte 19 holds filter and detector bits.
	 */
	public void FillExtraResults(byte[] result, characteristicIndex chIndex){
		{
			boolean isEmpty = true;
			for(byte b: result){
				if(b != 0){
					isEmpty = false;
				}
			}
			if(isEmpty){
				return;
			}
		}
		testLive = 0;
		IsSwitchOn = true;
		if(chIndex == characteristicIndex.forResultsP1){
			// Bit 1 wins: it gives 2 whatever bit 0 is; bit 0 alone gives 1; and bit 0 clear with
			// bit 1 clear gives 0.
			int s = result[0] & 1;
			if(s == 0){
				started = 0;
			}
			int p = result[0] & 2;
			if(p == 2){
				started = 2;
			}
			if((p == 0) && (s == 1)){
				started = 1;
			}
			int i = result[0] & 4;
			int r = result[0] & 8;
			isSittingOn = (r==8)?true:false;
			// Bit 5 overrides bit 4, so both set give action 2.
			int tAction = 0;
			if((result[0] & 16) > 0){
				tAction = 1;
			}
			if((result[0] & 32) > 0){
				tAction = 2;
			}
			action = tAction; 
			// This check reads intTime before it is updated below, so it sees the previous
			// packet's counter, which must exceed 3.
			if((action > 0) && !limitCliced){
				if(Integer.valueOf(intTime) > 3){
					messageAlarm();	
					limitCliced = true;
				}
			}
			// Runs after the alert check, so a start packet can still raise an alert from the old
			// run before re-arming.
			if((started == 1)&&(oldStarted == 0)){
				limitCliced = false;
				action = 0;
			}
			oldStarted = started;
			// Big-endian unsigned, e.g. bytes 00 00 01 2C give 300.
			long t =	result[6] & 0xFF;
			t += (result[5] & 0xFF)*256;
			t += (result[4] & 0xFF)*256*256;
			t += (result[3] & 0xFF)*256*256*256;
			intTime = t + "";
			aManager.AddToLog("ExtraResult[:" + chIndex.index() + "]"+ intTime);
			IdentUnit = ((result[0] & 64)>0)?true:false;
			ConnectionBusy = ((result[0] & 128)>0)?true:false;
			battery = result[1];
			spaceInPercent = result[2];
		}
		
		if((type==104)||(type==200)){
			if(chIndex == characteristicIndex.forResultsP1){
				// Each field is a big-endian unsigned 16-bit value divided by 100, e.g. 0x1F 0x40
				// gives 8000, which becomes 80.00.
				Leq1 = result[8] & 0xFF;
				Leq1 += (result[7] & 0xFF) * 256;
				Leq1 /= 100;
				Peak1 = result[10] & 0xFF;
				Peak1 += (result[9] & 0xFF) * 256;
				Peak1 /= 100;
				LAV1 = result[12] & 0xFF;
				LAV1 += (result[11] & 0xFF) * 256;
				LAV1 /= 100;
				SPL1= result[14] & 0xFF;
				SPL1 += (result[13] & 0xFF) * 256;
				SPL1 /= 100;
				if(type==200){
					Result = String.format("%.1f", SPL1) + "dB"; 
				}
				DOSE1= result[16] & 0xFF;
				DOSE1 += (result[15] & 0xFF) * 256;
				DOSE1 /= 100;
				if(type==104){				
					Result = String.format("%.2f", DOSE1) + "%";
				}
				if(Config.IsUrbanMonitoring()){
					Result = String.format("%.1f", SPL1) + "dB";
				}
				// The urban monitoring branch overrides the type-specific text, and the comma
				// replacement keeps a locale decimal comma out of Result.
				Result = Result.replace(",", ".");
				// Byte 17 is sign-extended, so TWA can be negative: 0xFF 0x9C gives -256+156 =
				// -100, which becomes -1.00.
				int tmp = result[17] << 8;
				tmp += (result[18] & 0xFF);
				TWA1 = tmp;	
				TWA1 /= 100;
				// A zero byte 19 keeps the previous strings. Otherwise D1 starts at "I" and bits 6
				// and 7 override it; e.g. 0x81 sets F1 to "Z" and D1 to "S".
				if((result[19] & 0xFF)>0){
					int f = result[19] & 1;
					if(f==1) F1 = "Z";
					f = result[19] & 2;
					if(f==2) F1 = "A";
					f = result[19] & 3;
					if(f==3) F1 = "C";
					f = result[19] & 8;
					if(f==8) J1 = "Z";
					f = result[19] & 16;
					if(f==16) J1 = "A";
					f = result[19] & 24;
					if(f==24) J1 = "C";
					f = result[19] & 64;
					D1 = "I";
					if(f==64) D1 = "F";
					f = result[19] & 128;
					if(f==128) D1 = "S";
				}
			}else if(chIndex == characteristicIndex.forResultsP2){
				Leq2 = result[8] & 0xFF;
				Leq2 += (result[7] & 0xFF) * 256;
				Leq2 /= 100;
				Peak2 = result[10] & 0xFF;
				Peak2 += (result[9] & 0xFF) * 256;
				Peak2 /= 100;
				LAV2 = result[12] & 0xFF;
				LAV2 += (result[11] & 0xFF) * 256;
				LAV2 /= 100;
				SPL2 = result[14] & 0xFF;
				SPL2 += (result[13] & 0xFF) * 256;
				SPL2 /= 100;
				DOSE2 = result[16] & 0xFF;
				DOSE2 += (result[15] & 0xFF) * 256;
				DOSE2 /= 100;
				int tmp = result[17] << 8;
				tmp += (result[18] & 0xFF);
				TWA2 = tmp;
				TWA2 /= 100;
			}else if(chIndex == characteristicIndex.forResultsP3){
				Leq3 = result[8] & 0xFF;
				Leq3 += (result[7] & 0xFF) * 256;
				Leq3 /= 100;
				Peak3 = result[10] & 0xFF;
				Peak3 += (result[9] & 0xFF) * 256;
				Peak3 /= 100;
				LAV3 = result[12] & 0xFF;
				LAV3 += (result[11] & 0xFF) * 256;
				LAV3 /= 100;
				SPL3 = result[14] & 0xFF;
				SPL3 += (result[13] & 0xFF) * 256;
				SPL3 /= 100;
				DOSE3 = result[16] & 0xFF;
				DOSE3 += (result[15] & 0xFF) * 256;
				DOSE3 /= 100;
				int tmp = result[17] << 8;
				tmp += (result[18] & 0xFF);
				TWA3 = tmp;
				TWA3 /= 100;
			}
		}else
		if((type==100)){
			// This must be decoded first, because toLinear uses referenceLevel for the later
			// fields; e.g. a raw 12000 gives 10^(120/20) = 1000000.
			if(chIndex == characteristicIndex.forResultsP1){
				double low = result[8] & 0xFF;
				double value = result[7] & 0xFF;
				referenceLevel = (int) Math.round(
						Math.pow(10.0, (low + value * 256)/100/20)
				);
				low = result[10] & 0xFF;
				value = result[9] & 0xFF;
				value = low + value * 256;
				AwX = toLinear(value / 100.0);
				
				low = result[12] & 0xFF;
				value = result[11] & 0xFF;
				value = low + value * 256;
				AwY = toLinear(value / 100.0);
				
				low = result[14] & 0xFF;
				value = result[13] & 0xFF;
				value = low + value * 256;
				AwZ = toLinear(value / 100.0);
				
				low = result[16] & 0xFF;
				value = result[15] & 0xFF;
				value = low + value * 256;
				value = value / 100.0;
				// A decoded value of exactly 532.48 is shown as "--" and not converted.
				if(value == 532.48){
					Result = "--";
				}else{
					Cexp = toLinear(value);
					Result = String.format("%.2f", Cexp);
					Result = Result.replace(",", ".");
					Result += " m/s2";
				}
				
				low = result[18] & 0xFF;
				value = result[17] & 0xFF;
				value = low + value * 256;
				value = value / 100.0;
				// The same 532.48 value leaves A8 at its previous value.
				if(value != 532.48){
					A8 = toLinear(value);
	            }
				if((result[19] & 0xFF)>0){
					int f = result[19] & 1;
					if(f==1) F1 = "Z";
					f = result[19] & 2;
					if(f==2) F1 = "A";
					f = result[19] & 3;
					if(f==3) F1 = "C";
					f = result[19] & 8;
					if(f==8) J1 = "Z";
					f = result[19] & 16;
					if(f==16) J1 = "A";
					f = result[19] & 24;
					if(f==24) J1 = "C";
					f = result[19] & 64;
					D1 = "I";
					if(f==64) D1 = "F";
					f = result[19] & 128;
					if(f==128) D1 = "S";
				}		
			}
		}
		hasExtraResult = true;
		IsSwitchOn = true;
	
	}
	
	protected double toLinear(double val){
		// Converts a dB value through UnitsConv.logToLinMetric, where ref*10^(val/20-k) has its
		// offset k chosen by the filter's kind, then rounds to two decimals, e.g. 0.1234 becomes
		// 0.12.
		FilterType filtr = new FilterType(FilterType.ftWd, true);
		double result = UnitsConv.logToLinMetric(
				val,
				referenceLevel,
				filtr
		);
		return Math.round(result*100)/100.0;
	}
	 
	private String convertDetector(int d){
    	if(d == 0) return "I";
    	if(d == 1) return "F";
    	if(d == 2) return "S";
    	return "";
    }
	
	private String convertFilter(int f){
    	if(f == 1) return "Z";
    	if(f == 2) return "A";
    	if(f == 3) return "C";
    	return "";		
	}

	/**
	 * Returns true only on a change to 1, e.g. 0 to 1 returns true and 1 to 1 returns false; the
	 * value is stored either way.
	 */
	public boolean SetStarted(int index){
		boolean tmp = false;
		if(index != started){
			if(index==1){
				tmp = true;
			}
		}
		started = index;
		return tmp;
	}
	
	public void SetUnitTime(String str){
		// The old thread is stopped first so that two threads never both advance unitTime.
		if(timer != null){
			timer.End();
		}
		unitTime = Time.getMiliSecond(str, "yyyy-MM-dd HH:mm:ss");
		timer = new MyTimer();
		timer.start();
	}
	public void ResetUnitTime()
	{
		if(timer != null){
			timer.End();
		}
		// The thread reference is kept, which is harmless because End only clears its flag.
		unitTime = 0;
	}
	public long GetUnitTime(){
		return unitTime;
	}
	
	
	private class MyTimer extends Thread{
		
		// Set before start, so an End() that comes before run() begins still stops the thread.
		private volatile boolean isRun = true;
		
		public String toString(){
			return "MyTimerThread";
		}
		
		public void End(){
			isRun = false;
		}

		@Override
		public void run() {
			super.run();
			try {
				// The closing check comes before sleeping and the isRun check after it, so an End
				// during the sleep prevents the last increment, though the thread may linger up to
				// a second.
				do{
					if(aManager.IsClosing()){
						return;
					}
					sleep(1000);
					if(!isRun){
						return;
					}
					unitTime += 1000;
				}while(isRun);
			} catch (Exception e) {
				// An interrupt during sleep or any other exception ends the thread and is reported
				// to the manager.
				aManager.Exception(this, e);
			}
		}		
	}
	
	/**
	 * Check firmware version
	 * @param limit - limit minimum version
	 * @return true if greater than 
	 */
	public boolean CheckFirmware(String limit){
		// Compares dotted parts numerically from the left, e.g. "1.10.2" against "1.9.5" is true
		// because 10 > 9; equal versions, differing part counts or non-numeric parts give false.
		try{
			String[] tab = firmware.split("\\.");
			String[] tabLimit = limit.split("\\.");
			if(tab.length == tabLimit.length){
				for(int i=0; i<tab.length; i++){
					if(Integer.valueOf(tab[i]) > Integer.valueOf(tabLimit[i])){
						return true;
					}
					if(Integer.valueOf(tab[i]) < Integer.valueOf(tabLimit[i])){
						return false;
					}
				}				
			}
		}catch(Exception e){
			aManager.Exception(this, e);
		}
		return false;
	}
}
