package lantedor.assistant.Common;

public class UnitsConv {
	
	/**
	 * Converts dB scale (logarithmic) to metric scale (linear)
	 * @param log - logarithmic value in dB scale
	 * @param ref - reference value
	 * @param filter - FilterType object
	 * @return - linear value in metric scale [m/s^2, m/s, m]
	 */
    public static double logToLinMetric(double log, double ref, FilterType filter){
    	double f = 0;
    	if (filter.isVelFilter())
            f = ref * Math.pow(10, (log / 20.0 ) - 9);
        else
            if (filter.isDilFilter())
                f = ref * Math.pow(10, (log / 20.0 )- 12);
            else
                f = ref * Math.pow(10, (log / 20.0 )- 6 );
    	return f;
    }
    
    /**
     * Generate units symbol for linear metric value 
     * @param res - Result enum
     * @param filter - filter object
     * @param round_num - rounding number (0 = no prefix)
     * @return  - units symbol
     */
    public static String getUnitsForLinMetric(Result res, FilterType filter, int round_num){
		String str = "";
		
		if(round_num == 4){str = "p";} 
		else if(round_num == 3){str = "n";} 
		else if(round_num == 2){str = "u";} 
		else if(round_num == 1){str = "m";}

		if (res == Result.VDV)
            str += "m/s^1.75";
		else
			if (filter.isVelFilter())
                str += "m/s";
			else
				if (filter.isDilFilter())
				  str += "m";
				else
	                str +=  "m/s^2";
		return str;
    }
    
    
    
    /**
     * Generate formatted string for metric value
     * @param log - level on the db scale
     * @param ref - reference value
     * @param filter - filter object
     * @param res - result code
     * @param units - units (not used)
     * @param round - rounding
     * @return - formatted string
     */
    public static String formatLinMetricValueSimple( double log, double ref, FilterType filter, Result res, boolean units, boolean round){
    	double f = logToLinMetric(log, ref, filter);
    	if (round)
        {
            f = Math.round(f * 100) / (double)100;            
        }
    	return String.format("%.2f", f);
    }

    /**
     * Generate formatted string for metric value
     * @param log - level on the db scale
     * @param ref - reference value
     * @param filter - filter object
     * @param res - result code
     * @param units - append units symbol
     * @param round - rounding
     * @return - formatted string
     */
    public static String formatLinMetricValue(double log, double ref, FilterType filter, Result res, boolean units, boolean round){
    	double f = logToLinMetric(log, ref, filter);
    	int round_num = 0;
    	// Scales values below 1 by 1000 per step, up to four steps (p prefix). Each step's count
    	// selects the unit prefix.
    	if (round && (f > 0))
        {
            while (f < 1)
            {
                round_num++;
                f *= 1000;
                if (round_num == 4)
                    break;
            }
            
        }
    	
    	String str = "";
        // Precision depends on magnitude: integers above 99, one decimal above 9, two decimals
        // otherwise. "0.5" is padded to "0.50".
        if (f > 99)
         {
             str = String.valueOf((int) (double) (Math.round(f)));
         }
         else
         {
            if (f > 9)
            {
                f = Math.round(f * 10)/(double)10;
                str = String.valueOf(f);
            }
            else
            {
                f = Math.round(f * 100) / (double)100;
                str = String.valueOf(f);
                if (str.length() == 3)
                	str += "0";
            }
         }
    	if (units)
            str += " " + getUnitsForLinMetric(res, filter, round_num);
    	
    	return str;
    }

    /**
     * Generate formatted string for metric value
     * @param log - level on the db scale
     * @param ref - reference value
     * @param filter - filter object
     * @param res - result code
     * @param units - append units symbol
     * @param round - rounding
     * @return - formatted string
     */
    public static String formatLinMetricValue(String log, double ref, FilterType filter, Result res, boolean units, boolean round){
    	String s = "---";
    	// This compares references, so an empty string that is not the interned literal still
    	// reaches the parse. A parse failure leaves "---".
    	if ((log == "")||(log.compareTo("---") == 0))
            return s;
    	 
    	try{
    		s = formatLinMetricValue(Double.valueOf(log), ref, filter, res, units, round);
    	}catch(Exception e){
    		
    	}
    	return s;
    }

    public static String formatLinMetricValue(String log, double ref, int filter, Result res, boolean units, boolean round){
    	return formatLinMetricValue(log, ref, new FilterType(filter,true) , res, units, round);
    }

    /**
     * Converts linear value to logarithmic scale
     * @param lin - linear value
     * @param Ref - reference value
     * @return - logarithmic value in dB scale
     */
    public static double LinToDbRef(double lin, double Ref){
    	// Assumes lin > 0. Zero gives -Infinity and a negative value gives NaN.
    	return 20 * Math.log10(lin) - Ref;
    }

}
