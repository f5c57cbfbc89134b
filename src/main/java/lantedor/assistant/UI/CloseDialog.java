/*
 * Builds a list dialog from the manager's start activity, with a title and the manager's version
 * text, and offers closing actions. Items are collected with AddItem and must all be added before
 * Show. Show wires the click handling, copies the items into a CloseListAdapter with the given
 * font size and colour, and then displays the dialog. A click on row 0 asks for confirmation
 * before turning devices off, and a click on row 1 exits through the manager. Every click then
 * cancels the list dialog.
 */
package lantedor.assistant.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import lantedor.assistant.AssManager;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.R;

public class CloseDialog 
{
	private ArrayList<String> 	myList; 
	private int 				selectedId; 
	private Activity 			myContext;
	private Dialog 				dialog;
	private int fontSize, fontColor;
	private AssManager aManager;

	public CloseDialog(AssManager aManager, String title, int fSize, int fColor)
	{
		this.aManager = aManager;
		myList = new ArrayList<String>();
		dialog = new Dialog(aManager.GetStartActivity());
		dialog.setContentView(R.layout.custlist);
		dialog.setTitle(title);
		myContext = aManager.GetStartActivity();
		this.fontSize = fSize;
		this.fontColor = fColor;		
	}

	public void AddItem(String val)
	{
		myList.add(val);
	}
	/**
	 * Only the Yes button calls TurnOFFDevice. No just lets the alert close, and nothing else
	 * happens.
	 */
	private void turnOffAll()
	{
			new AlertDialog.Builder(aManager.GetStartActivity())
				.setMessage(Labels.AreYouSureYouWantToCloseDevices)
			       .setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) { 
			        	   aManager.TurnOFFDevice();  
			           }
			        })
			        .setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) { 
			               // do nothing
			           }
			        })
			        .show();		
	}
	public void Show()
	{
		String version = aManager.Version(); 
		TextView t = (TextView) dialog.findViewById(R.id.textVersion);
		t.setText(Labels.Version + version);
		 
		ListView listView = (ListView) dialog.findViewById(R.id.clistView1);
		// Set the OnClickListener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,long id) 
			{
				// The position is kept for GetSelectedId. Before any click it reads 0, the int
				// default, which is the same as the turn-off row.
				selectedId = position;
				if(selectedId==0)
				{
					turnOffAll();
				}
				else if(selectedId==1)
				{
					aManager.Exit();
				}
				
				// This runs for every row, so positions other than 0 and 1 only close the dialog.
				dialog.cancel();
			}
		});
		// The adapter receives a copy of the list as it is now, so items added after Show never
		// appear in this dialog.
		String[] allNames = new String[myList.size()];
		for(int i=0;i<allNames.length;i++)
			allNames[i] = myList.get(i);
		listView.setAdapter(new CloseListAdapter(myContext, R.layout.close_list_row, allNames, fontSize, fontColor));
		listView.invalidate();
		dialog.show();
	}

	public int GetSelectedId(){ return selectedId; }

}
