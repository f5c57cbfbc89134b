/*
 * Static helpers for times: the current time of day in milliseconds, and conversions between epoch
 * milliseconds and formatted date strings.
 */
package lantedor.assistant.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Time 
{	
	public final static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Counts milliseconds since local midnight by reading fixed character positions of the
	 * formatted string. For example, 01:02:03.004 gives (3600+120+3)*1000+4 = 3723004.
	 */
	public static long GetTime()
	{
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String time=sdf.format(cal.getTime());
        long t=0;
        t+=Integer.valueOf(time.substring(11,13)).intValue()*60*60;//hours
        t+=Integer.valueOf(time.substring(14,16)).intValue()*60;//minutes
        t=(t+Integer.valueOf(time.substring(17,19)).intValue())*1000;//seconds
        t+=Integer.valueOf(time.substring(20,23)).intValue();//milliseconds
        return t;
	}
	
	
	public static String getDate(long milliseconds, String format) 
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(milliseconds);
	}
	
	public static long getMiliSecond(String dateTime, String format) 
	{
		long t = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(dateTime));
			t = cal.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
         
		return t;
	}
	
}
