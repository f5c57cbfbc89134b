/*
 * Holds six public string fields, all set to empty by the constructor so that none starts null.
 */
package lantedor.assistant.Common;

public class UrbanPoint {

	public String Res_main;
	public String Datetime;
	public String Geolocalization;
	public String Res_octave;
	public String Conf_main_1;
	public String Status;
	
	public UrbanPoint(){
		Res_main = "";
		Datetime = "";
		Geolocalization = "";
		Res_octave = "";
		Conf_main_1 = "";
		Status = "";
	}
}
