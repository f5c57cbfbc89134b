/*
 * Fixed buffer of 32768 doubles, where Size counts filled slots from zero.
 */
package lantedor.assistant.Common;

public class DoubleArray
{
    private static final int maxSize = 32768;
    public double[] Array;
    public int Size;

    public DoubleArray()
	{
        Array = new double[maxSize];
		Size = 0;
	}
}
