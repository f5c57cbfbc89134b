/*
 * Holds app-wide flags in static fields shared by every caller: test mode is set directly, urban
 * monitoring flips on each toggle call and reports its new state, and Simulator always returns
 * false.
 */
package lantedor.assistant.Common;

public class Config
{
    private static boolean testMode = false;
	private static boolean isUrbanMonitoring = false;

    public static boolean TestMode(){ return testMode;}
    public static void SetTestMode(boolean mode){ testMode = mode;}
    public static boolean Simulator(){ return false;}

	public static boolean ToggleUrbanMonitoring(){
		isUrbanMonitoring = !isUrbanMonitoring;
		return isUrbanMonitoring;
	}
	public static boolean IsUrbanMonitoring(){ return isUrbanMonitoring;}
}
