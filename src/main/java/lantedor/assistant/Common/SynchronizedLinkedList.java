/*
 * Wraps a LinkedList so that each operation runs while holding a lock on the list, letting several
 * threads add, read and remove items. Reads by index return null when the index is past the end,
 * and iteration works on a snapshot copy.
 */
package lantedor.assistant.Common;

import java.util.Iterator;
import java.util.LinkedList;

public class SynchronizedLinkedList<T> implements Iterable<T>
{
	private LinkedList<T> list;
	
	
	public SynchronizedLinkedList()
	{
		list=new LinkedList<T>();
	}

	@Override
	public Iterator<T> iterator() {
		synchronized (list) {
			// Iterates over a copy taken under the lock, so adds and removes made meanwhile by
			// other threads neither break nor show in the iteration.
			return new LinkedList<T>(list).iterator();
		}
	}
	
	public boolean addFirst(T object)
	{
		synchronized (list) {
			list.addFirst(object);
	        return true;
		}	
	}
	
	public boolean add(T object) {
		synchronized (list) {
	        return list.add(object);
		}
	}
	
	/**
	 * Removes from the front, where the oldest items sit when items are appended with add. For
	 * example, with 7 items and maxSize 5, the first two are dropped.
	 */
	public void ClearToMaxSize(int maxSize)
	{
		synchronized (list) 
		{
			while(list.size()>maxSize)
			{
				list.removeFirst();
			}
		}
	}
	
	public T get(int index)
	{
		synchronized (list) 
		{
			T result=null;
			// Only the upper bound is checked, so a negative index still reaches LinkedList and
			// throws.
			if(index<list.size())
			{
				result=list.get(index);
			}
	        return result;
		}		
	}
	
	
	public T getLast()
	{
		synchronized (list) 
		{
			T result=null;
			if(list.size()>0)
			{
				result=list.get(list.size()-1);
			}
	        return result;
		}		
	}
	
	
	public T remove(int index)
	{
		synchronized (list) 
		{
			T result=null;
			if(index<list.size())
			{
				result=list.remove(index);
			}
	        return result;
		}		
	}
	
	
	public int size()
	{
		synchronized (list) 
		{
	        return list.size();
		}
	}
	
	
	public boolean isEmpty()
	{
		synchronized (list) 
		{
	        return list.isEmpty();
		}
	}
	
	
	/**
	 * Unlike get and getLast, this throws NoSuchElementException when the list is empty.
	 */
	public T removeFirst()
	{
		synchronized (list) {
	        return list.removeFirst();
		}
	}
	
	/**
	 * All elements are appended under one lock, so no other thread's change lands between them.
	 */
	public void add(T[] tab)
	{
    	synchronized (list) 
        {
    		for(int i=0;i<tab.length;i++)
    		{
    			list.add(tab[i]);
    		}
        }  
	}
	
	
	public void clear()
	{
		 synchronized (list) 
		 {
			 list.clear();
		}
	}
}
