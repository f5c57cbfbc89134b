/*
 * Wraps a numeric filter code and a vibration flag, and turns them into category tests and a
 * display name. Sound codes and vibration codes reuse the same small numbers: 2 is ftA for sound
 * and ftHP3 for vibration. Only the vib flag, set at construction, tells them apart in
 * getFilterName. The category predicates compare the code alone and never read vib, and the
 * display text is taken from Labels fields.
 */
package lantedor.assistant.Common;

public class FilterType
{
	/**
	 * Sound weighting codes; ftZ is 0 and is the one code that getFilterName names the same way in
	 * both modes.
	 */
	public static int ftZ = 0;
    public static int ftLin = 1;
    public static int ftA = 2;
    public static int ftC = 3;
    public static int ftG = 4;
    public static int ftB = 5;
    /**
     * User codes R1 to R3 are negative, so they cannot collide with any positive sound or
     * vibration code.
     */
    public static int ftR1 = -1;
    public static int ftR2 = -2;
    public static int ftR3 = -3;

    /**
     * Vibration codes run from 1 to 24, and values 1 to 5 equal ftLin, ftA, ftC, ftG and ftB.
     */
    public static int ftHP1 = 1;
    public static int ftHP3 = 2;
    public static int ftHP10 = 3;
    public static int ftVel1 = 4;
    public static int ftVel3 = 5;
    public static int ftVel10 = 6;
    public static int ftVelMF = 7;
    public static int ftDil1 = 8;
    public static int ftDil3 = 9;
    public static int ftDil10 = 10;
    public static int ftWBxy = 11;
    public static int ftWBz = 12;
    public static int ftHA = 13;
    public static int ftWBc = 14;
    public static int ftKB = 15;
    public static int ftWk = 16;
    public static int ftWd = 17;
    public static int ftWc = 18;
    public static int ftWj = 19;
    public static int ftWm = 20;
    public static int ftWh = 21;
    public static int ftWg = 22;
    public static int ftWb = 23;
    public static int ftWf = 24;

    /**
     * Band-limited W codes are exactly 100 above the plain ones; for example ftWk 16 becomes
     * ftBandLimitWk 116.
     */
    public static int ftBandLimitWk = 116;
    public static int ftBandLimitWd = 117;
    public static int ftBandLimitWc = 118;
    public static int ftBandLimitWj = 119;
    public static int ftBandLimitWm = 120;
    public static int ftBandLimitWh = 121;
    public static int ftBandLimitWg = 122;
    public static int ftBandLimitWb = 123;
    public static int ftBandLimitWf = 124;

    /**
     * Spectrum codes run from 16384 to 16387, well clear of both small-number tables.
     */
    public static int ftHP = 16384;
    public static int ftS1 = 16385;
    public static int ftS2 = 16386;
    public static int ftS3 = 16387;

    /**
     * Code that isUnknown tests for; getFilterName also yields FilterTypeUnknown for it, because
     * no branch matches it.
     */
    public static int ftUnknown = 65535;

    private int filter;
    /**
     * Chooses which name table getFilterName reads, and cannot be changed after construction.
     */
    private boolean vib;

	public FilterType(int f, boolean vib)
	{
        filter = f;
        this.vib = vib;
	}

	public int getFilter() { return filter; }

	/**
	 * Gives the raw number, not the display name; for example ftWk gives 16.
	 */
	@Override
    public String toString() { return String.valueOf(filter);}

    public boolean isUnknown() { return filter == ftUnknown; }
    public boolean isVibFilter() { return vib;}
    /**
     * True for the four codes 16384 to 16387, whatever vib is.
     */
    public boolean isSpectrum() { return (filter == ftHP) || (filter == ftS1) || (filter == ftS2) || (filter == ftS3); }

    /**
     * These Vel and Dil tests compare the code only and never read vib.
     */
    public boolean isVelFilter(){ return (filter == ftVel1) || (filter == ftVel3) || (filter == ftVel10) || (filter == ftVelMF); }
    public boolean isDilFilter(){ return (filter == ftDil1) || (filter == ftDil3) || (filter == ftDil10); }
    /**
     * Any code that is neither a Vel nor a Dil code counts here, including spectrum, user and
     * unknown codes.
     */
    public boolean isAccFilter(){ return !isVelFilter() && !isDilFilter();}

    public boolean isKBFilter(){ return  filter == ftKB;}
    /**
     * Each W test accepts both the plain and the band-limited code; for example isWkFilter is true
     * for 16 and for 116.
     */
    public boolean isWkFilter(){ return  (filter == ftWk) || (filter == ftBandLimitWk);}
    public boolean isWdFilter(){ return  (filter == ftWd) || (filter == ftBandLimitWd);}
    public boolean isWmFilter(){ return  (filter == ftWm) || (filter == ftBandLimitWm);}
    public boolean isWbFilter(){ return  (filter == ftWb) || (filter == ftBandLimitWb);}
    public boolean isWhFilter(){ return  (filter == ftWh) || (filter == ftBandLimitWh);}
	public boolean isHAFilter(){ return filter == ftHA;}
    /**
     * Same set of codes as isWholeBodyFilter.
     */
    public boolean isVDVFilter(){ return isWholeBodyFilter();}

    /**
     * Band-limited codes are not in this set, so isWkFilter can be true for code 116 while this
     * returns false.
     */
    public boolean isWholeBodyFilter() { return (filter == ftWBxy) || (filter == ftWBz) || (filter == ftWBc) ||
            (filter == ftWk) || (filter == ftWd) || (filter == ftWc) || (filter == ftWj) || (filter == ftWm) || (filter == ftWg) || (filter == ftWb) || (filter == ftWf); }
    /**
     * The negative R codes plus the spectrum S codes; ftHP 16384 is not included.
     */
    public boolean isUserFilter() { return (filter == ftR1) || (filter == ftR2) || (filter == ftR3) || (filter == ftS1) || (filter == ftS2) || (filter == ftS3); }

    public boolean isZFilter(){ return filter == ftZ; }
    public boolean isLinFilter(){ return filter == ftLin; }
    public boolean isAFilter(){ return filter == ftA; }
    public boolean isCFilter(){ return filter == ftC; }

    /**
     * Returns a Labels string for the code. u is read only for a non-vibration Lin code, so on
     * every other path it may be null. A code with no match in the chosen branch falls through to
     * FilterTypeUnknown.
     */
    public String getFilterName(UnitInfo u, boolean shortName)
    {
        // Checked before vib, so code 0 gives Z in both modes.
        if (filter == ftZ) return Labels.FilterTypeZ;

        // Vibration table; for example new FilterType(2, true) returns HP3.
        if (vib)
        {
            if (this.filter == ftHP1) return Labels.FilterTypeHP1;
            else if (this.filter == ftHP3) return Labels.FilterTypeHP3;
            else if (this.filter == ftHP10) return Labels.FilterTypeHP10;
            else if (this.filter == ftVel1) return Labels.FilterTypeVel1;
            else if (this.filter == ftVel3) return Labels.FilterTypeVel3;
            else if (this.filter == ftVel10) return Labels.FilterTypeVel10;
            else if (this.filter == ftVelMF) return Labels.FilterTypeVelMF;
            else if (this.filter == ftDil1) return Labels.FilterTypeDil1;
            else if (this.filter == ftDil3) return Labels.FilterTypeDil3;
            else if (this.filter == ftDil10) return Labels.FilterTypeDil10;
            else if (this.filter == ftWBxy) return Labels.FilterTypeWBxy;
            else if (this.filter == ftWBz) return Labels.FilterTypeWBz;
            else if (this.filter == ftHA) return Labels.FilterTypeHA;
            else if (this.filter == ftWBc) return Labels.FilterTypeWBc;
            else if (this.filter == ftKB) return Labels.FilterTypeKB;
            else if (this.filter == ftWk) return Labels.FilterTypeWk;
            else if (this.filter == ftWd) return Labels.FilterTypeWd;
            else if (this.filter == ftWc) return Labels.FilterTypeWc;
            else if (this.filter == ftWj) return Labels.FilterTypeWj;
            else if (this.filter == ftWm) return Labels.FilterTypeWm;
            else if (this.filter == ftWh) return Labels.FilterTypeWh;
            else if (this.filter == ftWg) return Labels.FilterTypeWg;
            else if (this.filter == ftWb) return Labels.FilterTypeWb;
            else if (this.filter == ftWf) return Labels.FilterTypeWf;
            else if (this.filter == ftBandLimitWk) return Labels.FilterTypeBandLimitWk;
            else if (this.filter == ftBandLimitWd) return Labels.FilterTypeBandLimitWd;
            else if (this.filter == ftBandLimitWc) return Labels.FilterTypeBandLimitWc;
            else if (this.filter == ftBandLimitWj) return Labels.FilterTypeBandLimitWj;
            else if (this.filter == ftBandLimitWm) return Labels.FilterTypeBandLimitWm;
            else if (this.filter == ftBandLimitWh) return Labels.FilterTypeBandLimitWh;
            else if (this.filter == ftBandLimitWg) return Labels.FilterTypeBandLimitWg;
            else if (this.filter == ftBandLimitWb) return Labels.FilterTypeBandLimitWb;
            else if (this.filter == ftBandLimitWf) return Labels.FilterTypeBandLimitWf;
            else if (this.filter == ftHP) return Labels.FilterTypeSpectrumHP;
            else if (this.filter == ftS1) return Labels.FilterTypeSpectrumS1;
		    else if (this.filter == ftS2) return Labels.FilterTypeSpectrumS2;
		    else if (this.filter == ftS3) return Labels.FilterTypeSpectrumS3;
        }
        else
        {
            // Sound table; for example new FilterType(2, false) returns A.
            if (filter == ftLin)
            {
                // Only unit types 948 and 958 get Lin, and shortName picks L or Lin for them.
                if ((u.type == 948) || (u.type == 958))
					return shortName ? Labels.FilterTypeLinShort : Labels.FilterTypeLin;
                // other instruments show Lin as Z
                return Labels.FilterTypeZ;
            }
            else
            {
                if (filter == ftA) return Labels.FilterTypeA;
                else if (filter == ftC) return Labels.FilterTypeC;
                else if (filter == ftG) return Labels.FilterTypeG;
                else if (filter == ftB) return Labels.FilterTypeB;

                else if (filter == ftR1) return Labels.FilterTypeR1;
				else if (filter == ftR2) return Labels.FilterTypeR2;
				else if (filter == ftR3) return Labels.FilterTypeR3;
            }

        }

        // Reached for codes missing from the chosen table, such as 116 with vib false, or
        // ftUnknown.
        return Labels.FilterTypeUnknown;
    }
}
