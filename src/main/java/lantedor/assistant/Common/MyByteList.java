package lantedor.assistant.Common;

/**
 * Fixed-capacity byte queue of 16384 slots: bytes are appended at stop and taken from start, and
 * space is reclaimed only by shifting the stored bytes toward index 0.
 */
public class MyByteList 
{
	private final int maxSize=16384;
	private Boolean locker;
	private byte[] myList;
	private int start;
	private int stop;
	
	public MyByteList()
	{
		locker=new Boolean(true);
		myList=new byte[maxSize];
		start=0;
		stop=0;
	}
	
	 public void add(byte b) 
	 {
	        synchronized (locker) 
	        {
	        	if(stop<maxSize)
	        	{
	        		// With room left, the byte goes at stop; start is not checked, so consumed
	        		// bytes at the front stay unused until a shift.
	        		myList[stop++]=b;	        	
	        	}
	        	else        			        	        		        	
	        	{
	        		int length=100;
	                // A full buffer shifts back by 100 only when at least 100 bytes have been
	                // consumed; otherwise the write below goes one past the end of the array.
	                if (start-length>=0) 	                
	                {
	                    //shift the stored data towards the front to make room at the end
	                    System.arraycopy(myList, start, myList, start-length, stop-start);      
	                	start-=length;
		            	stop-=length;
	                }
	        		
	    			myList[stop++]=b;

	        	}
	        }
	    }
	 
	 public int size()
	 {
		 synchronized (locker) 
	        {
			 int result=stop-start;
			 return result;
	        }
	 }
	 
	 
	 public boolean isEmpty()
	 {
		 boolean result;
		 synchronized (locker) 
	        {
			 result=start==stop;
			 return result;
	        }
	 }
	 
	 /**
	  * No emptiness check is made here, so callers test isEmpty first.
	  */
	 public byte removeFirst()
	 {
		 byte result;
		 synchronized (locker) 
		 {
			 result=myList[start++];
		 }
		 return result;
	 }
	 
	 public void move(int length)
	 {
		synchronized (locker) 
        {
			 // Shifts back by length only if at least length consumed slots lie in front of start;
			 // with fewer, nothing changes.
			 if (start-length>=0) 
	            {
	                //shift the stored data towards the front to make room at the end
	                System.arraycopy(myList, start, myList, start-length, stop-start);      
	            	start-=length;
	            	stop-=length;
	            }
		}      
	 }
	 
	 public void add(byte[] tab,int fromIndex,int length)
	 {
		 synchronized (locker) 
		 {
			// Appends in place only if the buffer keeps at least one free slot afterwards, e.g.
			// stop 16000 plus length 300 fits.
			if (stop+length<maxSize) 
         	{
				System.arraycopy(tab, fromIndex, myList, stop, length);				
				stop+=length;
         	}       	
			else
			{				
				 //shift the stored data towards the front to make room at the end
                System.arraycopy(myList, start, myList, start-length, stop-start);      
            	start-=length;
            	stop-=length;
			
				System.arraycopy(tab, fromIndex, myList, stop, length);				
				stop+=length;            	
			}
         }
	 }
	 
	 
	 public void add(byte[] tab)
	 {
		 this.add(tab,0,tab.length);
	 }
	 
	 public void clear() 
	 {
		 synchronized (locker) {			 
			 // Only the indexes are reset; the old bytes stay in the array and are overwritten by
			 // later adds.
			 stop=0;
			 start=0;
		}
	 }
	 
}
