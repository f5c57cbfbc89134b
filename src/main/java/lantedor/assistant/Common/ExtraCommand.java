/*
 * Pairs a command string with its result callback; the timeout defaults to 4000.
 */
package lantedor.assistant.Common;

public class ExtraCommand
{
    public String Command;
    public IStringResult result;
    public int timeOut;

	public ExtraCommand(String cmd, IStringResult res)
	{
        Command = cmd;
        result = res;
        timeOut = 4000;
	}
}
