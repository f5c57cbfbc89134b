package lantedor.assistant.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lantedor.assistant.R;

/**
 * Connection list adapter that chooses a device icon from the item text.
 */
public class ConnectListAdapter extends ArrayAdapter<String> 
{
		protected Context 	context;
		String 				lastConnectionName;
			
		
		public ConnectListAdapter(Context context, int resource, String[] data, String lastConnName) 
		{
			super(context, resource, data);
			this.context = context;
			this.lastConnectionName = lastConnName;
		}
		
		// Returns the view at the given position in the underlying data set.
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Use convertView if it is available, otherwise inflate it
			View row = convertView;
			if(row == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.conn_row, parent, false);
			}
			
			// Get data object (String) corresponding to this index and make
			// sure it is valid
			Object o = getItem(position);
			if(o != null)
			{
				// Set the first label (usually the title). This data is
				// contained in the item
				TextView label = (TextView)row.findViewById(R.id.label);
				label.setText(o.toString());
				
				ImageView icon = (ImageView)row.findViewById(R.id.icon);
				// The SV 100A and SV 104A matches come before the last-connection check, so a
				// device item never shows the selected Bluetooth icon.
				if(o.toString().contains("SV 100A"))
				{
					icon.setImageResource(R.drawable.talerz);
				}
				else if(o.toString().contains("SV 104A"))
				{
					icon.setImageResource(R.drawable.dozymetr);
				}
				else if(o.toString().compareTo(lastConnectionName)==0)
				{
					icon.setImageResource(R.drawable.bluetooth_selected);
				}
				else
				{
					icon.setImageResource(R.drawable.bluetooth);
				}
			}
			return row;
		}
	}
