/*
 * Integer identifiers for the app's screens. Each of the seven constants, 0 to 6, is distinct.
 */
package lantedor.assistant.Common;

public class Windows 
{ 
	public static final int Connection = 0;
	public static final int Sv104Dose = 1;
	public static final int Sv104Dose_tel = 2;
	public static final int Pager = 3; 
	public static final int InSituCheck = 4; 	
	public static final int Test = 5;
	public static final int Sv301 = 6; 	
}
