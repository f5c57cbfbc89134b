/*
 * Named marker with a fixed ID; its start and stop times begin at -1.
 */
package lantedor.assistant.Common;

public class Marker
{
	private int ID;

	public int GetID()
	{
		return ID;
	}

	public String name;
	public long timeStart;
	public long timeStop;

	public Marker(int id)
	{
		ID = id;
		name = "";
		timeStart = -1;
		timeStop = -1;
	}
}
