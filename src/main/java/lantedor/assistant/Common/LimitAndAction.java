/*
 * Holds limit and action values as letter-delimited strings; the x accessors pull one entry out of
 * a list, and Clear empties the strings.
 */
package lantedor.assistant.Common;

public class LimitAndAction
{
	public String B;
	public String CP;
	public String E;
	public String F;
	public String b;
	public String e;
	public String f;

	public boolean readAren;
	public boolean showingCrestFactor;

	public LimitAndAction()
	{
		Clear();
	}

	// each value list is split on its own letter; the part before ':' of the given entry is returned
	public String xb(int os)
	{
		// For example, b = "b12:3b45:6" splits into "", "12:3" and "45:6", so os 1 gives "12". A
		// value that is only the letter splits to an empty array, and "" is returned.
		String[] tab = b.split("b");
		return (tab.length > 0) ? tab[os].split(":")[0] : "";
	}

	public String xB(int os)
	{
		String[] tab = B.split("B");
		return (tab.length > 0) ? tab[os].split(":")[0] : "";
	}

	public String xf(int os)
	{
		String[] tab = f.split("f");
		return (tab.length > 0) ? tab[os].split(":")[0] : "";
	}

	public String xF(int os)
	{
		String[] tab = F.split("F");
		return (tab.length > 0) ? tab[os].split(":")[0] : "";
	}

	/**
	 * Leaves readAren unchanged.
	 */
	public void Clear()
	{
		e = "";
		E = "";

		f = "";
		F = "";

		b = "";
		B = "";

		CP = "";
		showingCrestFactor = false;
	}
}
