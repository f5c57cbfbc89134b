/*
 * Three axes, X, Y and Z, whose getVal returns 0, 1 and 2 in that order.
 */
package lantedor.assistant.Common;

public enum channel 
{
	X(0),
	Y(1),
	Z(2);

	private int val;

	public int getVal()
	{
		return val;
	}

	private channel(int val)
	{
		this.val=val;
	}
}
