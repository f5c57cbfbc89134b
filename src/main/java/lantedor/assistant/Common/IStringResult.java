/*
 * Callback that receives either a loaded string or a warning.
 */
package lantedor.assistant.Common;

public interface IStringResult
{
	void Loaded(String msg);
	void Warning(String msg);
}
