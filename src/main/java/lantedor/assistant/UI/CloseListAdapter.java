package lantedor.assistant.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lantedor.assistant.R;

/** Adapter to provide data to the XML list view */
public class CloseListAdapter extends ArrayAdapter<String> 
{ 
	/**
	 * Font size and colour are applied to every row so the list matches the caller's styling.
	 */
	private Context context;
	private int rowResource;
	private int fontSize, fontColor;

	public CloseListAdapter(Context context, int resource, String[] data, int fSize, int fColor) 
	{
		super(context, resource, data); 
		this.context = context; 
		this.rowResource = resource;
		this.fontSize = fSize;
		this.fontColor = fColor;
	} 

	public CloseListAdapter(Context context, int resource, ArrayList<String> data, int fSize, int fColor) 
	{
		super(context, resource, data); 
		this.context = context; 
		this.rowResource = resource; 
		this.fontSize = fSize;
		this.fontColor = fColor;		
	} 

	// Returns the view at the given position in the underlying data set.
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as is, so every field set below must be set again for each
		// position.
		View row = convertView; 

		if(row == null) 
		{
			// Set up row with context and resource
			LayoutInflater inflater = LayoutInflater.from(context); 
			// Read from a resource and attach it to the parent 
			row = inflater.inflate(rowResource, parent, false); 
		} 

		// Check if position is in range 
		if(position < getCount()) 
		{
			// Get data object (String) corresponding to this index and make
			// sure it is valid
			Object o = getItem(position);
			// Null items leave the recycled row's old text in place.
			if(o != null) 
			{
				final String infoName = o.toString();
				// Set the first label (the column)
				TextView label1 = (TextView) row.findViewById(R.id.label1); 
				label1.setText(infoName);
				label1.setTextSize(fontSize);
				label1.setTextColor(fontColor);
			}
		}

		return row;
	} 
}
