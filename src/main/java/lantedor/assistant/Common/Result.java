/*
 * Lists the kinds of result that can be reported, each with a fixed integer key and a flag that
 * says whether integration type applies to it. Two static methods return fixed subsets of these
 * kinds.
 */
package lantedor.assistant.Common;

public enum Result 
{
		Time(1,false),
		L10(2,true),
		Ltm5(3,false),
		Ltm3(4,false),
		LEPd(5,true),
		Lden(6,true),
		L95(7,false),
		SEL(8,true),
		Leq(9,true),
		SPL(10,false),
		Lmin(11,false),
		Lmax(12,false),
		P_P(13,true),
		VDV(14,true),
		Lpeak(15,false);
	
		public static boolean IsVib;
		private int key;
		private boolean myConsiderIntegrationType;
		Result(int k,boolean considerIntegrationType)
		{
			key=k;
			myConsiderIntegrationType=considerIntegrationType;
		}
		public int GetKey()
		{
			return key;
		}
		
		public boolean GetConsiderIntegrationType()
		{
			return myConsiderIntegrationType;
		}
		
		/**
		 * Each call builds a new array, so callers can change the one they get without affecting
		 * later calls.
		 */
		public static Result[] GetVlmResults()
		{
			Result[] res={Lpeak,P_P,Lmax,Leq,VDV};
			return res;
		}
		public static Result[] GetSlmResult()
		{
			Result[] res={Lpeak,Lmax,Lmin,SPL,Leq,SEL,L95,Lden,LEPd,Ltm3,Ltm5,L10};
			return res;
		}
		
}
