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
	        		int length=Math.min(100,start);
	                // A full buffer shifts back by 100, or by all the consumed bytes when fewer
	                // than 100 have been consumed; with none consumed the new one is dropped.
	                if (length>0) 	                
	                {
	                    //shift the stored data towards the front to make room at the end
	                    System.arraycopy(myList, start, myList, start-length, stop-start);      
	                	start-=length;
		            	stop-=length;
	                }
	        		
	    			if (stop<maxSize)
	    				myList[stop++]=b;

	        	}
	        }
	    }
	 
	 public int size()
	 {
		 synchronized (locker) 
	        {
			 return stop-start;
	        }
	 }
	 
	 
	 public boolean isEmpty()
	 {
		 synchronized (locker) 
	        {
			 return start==stop;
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
				// Shifts back by length, or by all the consumed bytes when fewer than length
				// have been consumed; bytes that still do not fit are dropped.
				int shift=Math.min(length,start);
				 //shift the stored data towards the front to make room at the end
                System.arraycopy(myList, start, myList, start-shift, stop-start);      
            	start-=shift;
            	stop-=shift;
			
				if (stop+length<=maxSize)
				{
					System.arraycopy(tab, fromIndex, myList, stop, length);				
					stop+=length;
				}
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
