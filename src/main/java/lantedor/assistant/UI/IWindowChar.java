/*
 * Contract for a window that sets text views by id, reloads a chart by index and reports its total
 * width.
 */
package lantedor.assistant.UI;

public interface IWindowChar
{
	void SetTextViewValue(int tViewID, String value);
	void ReLoadChart(int index);
	int	 GetWidthTotal();
}
