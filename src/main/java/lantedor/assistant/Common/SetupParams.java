/*
 * Holds three marker names and stores them in a file at a path fixed at construction. The
 * constructor tries to load the names from that file, and Save writes the current values back to
 * it.
 */
package lantedor.assistant.Common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SetupParams {

		public String Marker1Name;
		public String Marker2Name;
		public String Marker3Name;
		
		private String _path;
		
		
		public SetupParams(String path)
		{
			// Any failure while reading, such as a missing file or unexpected content, leaves all
			// three names at their defaults.
			_path=path;			
			try
			{
				DeSerialize();
			}
			catch(Exception e)
			{
				Marker1Name="DIRT ROAD";
				Marker2Name="TURN";
				Marker3Name="SPEED BUMP";				
			}
						
		}
		
		public void Save() throws Exception 
		{
			Serialize();
		}
		
	   /*
	    * writes the marker names to the file
	    */
	    private void Serialize() throws Exception 
	    {
	    	
	    	FileOutputStream fos = new FileOutputStream(_path);
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        
	        
	        // The three names are written in the same order DeSerialize reads them back, so
	        // changing this order would swap names on the next load.
	        oos.writeObject(Marker1Name);
	        oos.writeObject(Marker2Name);
	        oos.writeObject(Marker3Name);
	        
	        oos.flush();
			oos.close();	     
	   }

	    /*
	     * reads the marker names from the file
	     */
	    private void DeSerialize() throws Exception 
	    {
	        try (FileInputStream fis = new FileInputStream(_path);
	        	ObjectInputStream ois = new ObjectInputStream(fis))
	        {
		        Marker1Name=(String)ois.readObject();
		        Marker2Name=(String)ois.readObject();
		        Marker3Name=(String)ois.readObject();
	        }
	    }
		
		
}
