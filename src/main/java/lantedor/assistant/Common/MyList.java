package lantedor.assistant.Common;

import java.lang.reflect.Array;

/**
 * Generic version of the same fixed 16384-slot queue, holding object references in an array
 * created for the given element type.
 */
public class MyList<T> 
{
	private final int maxSize=16384;
	private Boolean locker;
	private T[] myList;
	private int start;
	private int stop;
	
	public MyList(Class<T> type)
	{
		locker=new Boolean(true);		                           
		// Array.newInstance builds a real array of type T, so the cast holds and System.arraycopy
		// copies between arrays of the same component type.
		myList=(T[])Array.newInstance(type,maxSize);
		start=0;
		stop=0;
	}
	
	 public void add(T b) 
	 {
	        synchronized (locker) 
	        {
	        	if(stop<maxSize)
	        	{
	        		myList[stop++]=b;	        	
	        	}
	        	else        			        	        		        	
	        	{
	        		int length=Math.min(100,start);
	                // A full queue shifts back by 100, or by all the consumed elements when fewer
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
	  * The slot is left holding its reference after start advances, and no emptiness check is
	  * made.
	  */
	 public T removeFirst()
	 {
		 T result;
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
			 if (start-length>=0) 
	            {
	                //shift the stored data towards the front to make room at the end
	                System.arraycopy(myList, start, myList, start-length, stop-start);      
	            	start-=length;
	            	stop-=length;
	            }
		}      
	 }
	 
	 public void add(T[] tab,int fromIndex,int length)
	 {
		 synchronized (locker) 
		 {
			// Appends in place only if at least one slot remains free afterwards.
			if (stop+length<maxSize) 
         	{
				System.arraycopy(tab, fromIndex, myList, stop, length);				
				stop+=length;
         	}       	
			else
			{				
				// Shifts back by length, or by all the consumed elements when fewer than length
				// have been consumed; elements that still do not fit are dropped.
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
	 
	 
	 public void add(T[] tab)
	 {
		 this.add(tab,0,tab.length);
	 }
	 
	 public void clear() 
	 {
		 synchronized (locker) {			 
			 // Only the indexes reset; the references in the array stay until overwritten.
			 stop=0;
			 start=0;
		}
	 }
	 
}
