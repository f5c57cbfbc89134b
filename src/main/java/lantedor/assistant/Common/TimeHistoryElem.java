/*
 * Holds one data value together with its time, both starting at zero.
 */
package lantedor.assistant.Common;

public class TimeHistoryElem 
{	
	public double data;
	public long time;
	public TimeHistoryElem()
	{
		data=0;
		time=0;
	}
}
