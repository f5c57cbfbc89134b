/*
 * Lists the known measuring units and routes a tap on one to the matching device window, or
 * switches the unit on first if needed. Bluetooth scanning runs through aManager.Connect with a
 * listener whose callbacks call RefreshListView. That method rebuilds the adapter on the UI
 * thread, throttled and with the scroll position kept. The window also shows a timed splash
 * dialog, a context menu for setting a new PIN, and options to send a mail or SMS built from
 * aManager.CreatAutoMessage. The hide-unused filter is static, so it is shared by every instance
 * of this window.
 */
package lantedor.assistant.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import lantedor.assistant.AssManager;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.IConnectionListener;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.R;

public class WindowConnection extends ActiveWindow {

	/**
	 * Time of the last list rebuild, used to throttle RefreshListView. It starts at 0, so the
	 * first call passes as long as Time.GetTime returns at least 1000.
	 */
	private long lockerRefreshing = 0;
	/**
	 * Static, so the hide-unused choice survives when this window is recreated.
	 */
	private static boolean hideNoUse = false;
	/**
	 * Set while a scan is running so that scanBluetooth cannot start a second one. It is cleared
	 * when the listener reports that scanning has stopped.
	 */
	private boolean lockScanBluetooth = false;
	private boolean activeAutoSMS = false;
	private String SMSNumber;
	/**
	 * Request code passed with the Bluetooth settings intent; the settings result comes back to
	 * the start activity under this code.
	 */
	public final static int BLUETOOTH_SETTINGS_REQUEST_CODE = 100;

	/**
	 * Connection name of the last long-pressed row. The context-menu listener reads it, so it must
	 * be set before showContextMenu is called.
	 */
	private String currentElem = "";
	private ConnectListAdapter104 listAdapter;

	@Override
	public boolean IsWindowConnection() {
		return true;
	}

	/**
	 * Runs on the UI thread because the scan callbacks that call it may come from other threads.
	 */
	public void RefreshListView() {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				long t = Time.GetTime();
				// A call less than 1000 Time.GetTime units after the previous rebuild is dropped,
				// not deferred. With the last rebuild at 5000, a call at 5600 returns here and one
				// at 6000 rebuilds.
				if (t - lockerRefreshing < 1000) {
					return;
				}
				lockerRefreshing = t;
				ArrayList<String> tmpList = new ArrayList<String>();
				for (UnitInfo tmp : aManager.getUnitInfoList()) {
					// When hideNoUse is set, units flagged DoNotUse are left out. Otherwise every
					// unit's connection name is listed.
					if (hideNoUse) {
						if (!tmp.DoNotUse()) {
							tmpList.add(tmp.ConnectionName());
						}
					} else {
						tmpList.add(tmp.ConnectionName());
					}
				}

				String[] allNames = new String[tmpList.size()];
				int i = 0;
				for (String s : tmpList) {
					allNames[i++] = s;
				}
				// The last connection name is passed in, presumably so the adapter can mark that
				// row.
				listAdapter = new ConnectListAdapter104(aManager.GetStartActivity(), R.layout.conn_row_104, allNames, aManager.getLastConnectionName(),
						aManager);
				ListView listView = (ListView) rootView.findViewById(R.id.listView1);
				if (listView != null) {

					// save index and top position
					int index = listView.getFirstVisiblePosition();
					// The first visible row and its pixel offset below the padding are taken
					// before setAdapter, which resets scrolling. If no child exists, the offset is
					// 0.
					View v = listView.getChildAt(0);
					int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

					listView.setAdapter(listAdapter);

					// restore index and position
					listView.destroyDrawingCache();
					// Hiding and showing the list again forces a redraw.
					listView.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					// Puts the list back at the saved row and offset, so a refresh does not jump
					// to the top.
					listView.setSelectionFromTop(index, top);
				}
			}
		});
	}

	public WindowConnection(AssManager man, View root, boolean startScanning) {
		super(man, root);
		create();
		// The splash is shown only when IfSplash returns false.
		if (!aManager.IfSplash()) {
			splash();
		}
		// Scanning is skipped in the simulator and when the caller asks for no scan.
		if (!Config.Simulator() && startScanning) {
			scanBluetooth();
		}
	}

	private void create() {
		TextView textTitle = (TextView) getCurrentView().findViewById(R.id.textViewTitle);
		if (textTitle != null) {
			textTitle.setText(Labels.Connection);

			ListView listView = (ListView) getCurrentView().findViewById(R.id.listView1);

			// The simulator fills the list with fixed names and selects the first one. Otherwise
			// the list stays empty until RefreshListView runs.
			if (Config.Simulator()) {

				String[] allNames = new String[] { "SV 104A #221133", "SV 104A #342176", "SV 104A #235120" };
				listAdapter = new ConnectListAdapter104(aManager.GetStartActivity(), R.layout.conn_row_104, allNames, allNames[0], aManager);
				listView.setAdapter(listAdapter);

			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					try {
						Object o = l.getItemAtPosition(position);
						// Checks run in this order: closing, simulator, unit switched off (connect
						// it and refresh), connection busy, test mode, urban monitoring, and then
						// device type 104, 100 or 200. An earlier match returns before the later
						// ones.
						if (aManager.IsClosing()) {
							return;
						}
						if (Config.Simulator()) {
							aManager.Open104AWindow(o.toString(), CanDisplayBaner());
						} else {
							if (!aManager.GetUnitInfo(o.toString()).IsSwitchOn) {
								aManager.ConnectON(o.toString());
								RefreshListView();
								return;
							}
							if (aManager.GetUnitInfo(o.toString()).ConnectionBusy) {
								aManager.ShowMessage(Labels.ConnectionIsBusy);
								return;
							}

							if (Config.TestMode()) {
								aManager.OpenTestWindow(o.toString());
								return;
							}

							if (Config.IsUrbanMonitoring()) {
								aManager.Open301Window(o.toString(), CanDisplayBaner());
								return;
							}

							if (aManager.GetUnitInfo(o.toString()).type == 104) {
								aManager.Open104AWindow(o.toString(), CanDisplayBaner());
							}
							if (aManager.GetUnitInfo(o.toString()).type == 100) {
								aManager.Open100AWindow(o.toString());
							}
							if (aManager.GetUnitInfo(o.toString()).type == 200) {
								aManager.ShowMessage("Not ready. During implementation...");
							}
						}

					} catch (Exception ex) {
						aManager.ShowMessage(ex.getMessage());
						aManager.Exception(this, ex);
					}
				}
			});

			RelativeLayout l = (RelativeLayout) getParentView(R.id.menu_content).findViewById(R.id.menuBottom);
			l.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toolbar toolbar = (Toolbar) getParentView(R.id.menu_content).findViewById(R.id.toolbar);
					toolbar.showOverflowMenu();
				}
			});

			// A long press on the bottom strip calls Config.ToggleUrbanMonitoring for its effect.
			// Returning false leaves the long press unconsumed.
			l.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {

					if (Config.ToggleUrbanMonitoring()) {
					}

					return false;
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
					Object o = l.getItemAtPosition(position);
					if (aManager.IsClosing()) {
						return true;
					}
					// The name must be stored before the menu opens, because onCreateContextMenu
					// looks the unit up through currentElem.
					currentElem = o.toString();
					listView.showContextMenu();
					return true;
				}
			});

			listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
					UnitInfo unit = aManager.GetUnitInfo(currentElem);
					menu.setHeaderTitle(unit.GetUnitName());
					// Item ID 1 carries the set-new-PIN action.
					menu.add(Menu.NONE, 1, Menu.NONE, Labels.SetNewPin);
				}
			});

			// The icon shows the current filter state: ico_hide_b when unused units are hidden,
			// ico_hide_g when all units are shown. A click flips the static flag, updates the icon
			// and rebuilds the list.
			ImageView imageView = (ImageView) getCurrentView().findViewById(R.id.ico_hide);
			if (hideNoUse) {
				SetImageView(R.id.ico_hide, R.drawable.ico_hide_b);
			} else {
				SetImageView(R.id.ico_hide, R.drawable.ico_hide_g);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideNoUse = !hideNoUse;
					if (hideNoUse) {
						SetImageView(R.id.ico_hide, R.drawable.ico_hide_b);
					} else {
						SetImageView(R.id.ico_hide, R.drawable.ico_hide_g);
					}
					RefreshListView();
				}
			});

		}
	}

	public String GetCurrentElem() {
		return currentElem;
	}

	/**
	 * Asks on the UI thread whether to open the system Bluetooth settings. No closes the dialog
	 * and does nothing else.
	 */
	private void bluetoothEnable() {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(aManager.GetStartActivity()).setMessage(Labels.DoYouWantTurnBluetooth)
						.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intentBluetooth = new Intent();
								intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
								aManager.GetStartActivity().startActivityForResult(intentBluetooth, BLUETOOTH_SETTINGS_REQUEST_CODE);
							}
						}).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
		});
	}

	private void scanBluetooth() {
		// If Bluetooth is off, only the prompt is shown; the scan is still started right after it.
		if (!lockScanBluetooth) {
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			if (!bluetooth.isEnabled()) {
				bluetoothEnable();
			}
			lockScanBluetooth = true;
			IConnectionListener listener = new IConnectionListener() {
				@Override
				public void SetScanningStatus(boolean isRun) {
					if (!isRun) {
						lockScanBluetooth = false;
						scanCompleted();
					}
				}

				@Override
				public void ItemFound(String name) {
					// A found unit is looked up through GetUnitInfo by name, with the result
					// discarded, and then the list is rebuilt. This is skipped while the app is
					// closing.
					if (!aManager.IsClosing()) {
						aManager.GetUnitInfo(name);
						RefreshListView();
					}
				}

				@Override
				public void ItemList(String name) {

				}

				@Override
				public void ItemRemove(String name) {
					RefreshListView();
				}
			};
			aManager.Connect(listener);
		}
	}

	private void scanCompleted() {

	}

	private void splash() {
		final Dialog dialog = new Dialog(aManager.GetStartActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.splash_);
		// The dialog keeps a height-to-width ratio of 1.39 and fits the screen. With a width of
		// 1000 and a height of 1200, h would be 1390, so h becomes 1200 and w becomes 863.
		int h = (int) (myWidth * 1.39);
		int w = myWidth;
		if (h > myHeight) {
			h = myHeight;
			w = (int) (h / 1.39);
		}
		dialog.getWindow().getAttributes().height = h;
		dialog.getWindow().getAttributes().width = w;
		Thread thread = new Thread() {

			@Override
			public String toString() {
				return "Splash Thread";
			}

			public void run() {
				try {
					aManager.GetStartActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.show();
						}
					});

					// The background thread keeps the dialog up for 5000 ms and then cancels it on
					// the UI thread, unless the app is already closing.
					sleep(5000);
					if (!aManager.IsClosing()) {
						aManager.GetStartActivity().runOnUiThread(new Runnable() {
							public void run() {
								dialog.cancel();
							}
						});
					}
				} catch (Exception ex) {
					aManager.Exception(this, ex);
				}
			}
		};
		thread.start();

	}

	/**
	 * Works on the current unit from aManager.GetUnitInfo(). If that unit is connected, it sends
	 * the first command, then the second command from the first one's Loaded callback. After the
	 * second reply it logs the removal and closes the connection.
	 */
	public void TurnOFFDevice() {
		aManager.StartWaiting();
		final String name = aManager.GetUnitInfo().ConnectionName();
		if (aManager.GetConnection().IsConnected(name)) {
			aManager.GetConnection().Send(name, "#1,S0;", new IStringResult() {
				@Override
				public void Warning(String str) {
					aManager.AddToLog("Warning:ExtraCommand(#7,PO;) " + str);
				}

				@Override
				public void Loaded(final String str) {
					aManager.GetConnection().Send(name, "#7,PO;", new IStringResult() {
						@Override
						public void Warning(String str) {
							aManager.AddToLog("Warning:ExtraCommand(#7,PO;) " + str);
						}

						@Override
						public void Loaded(String str2) {
							aManager.AddToLog("Remove:" + name);
							aManager.GetConnection().Close();
						}
					});
				}
			});
		}

		// The shutdown thread starts right away, alongside the sends, and does not wait for their
		// Loaded callbacks. It runs Closing, then StopWaiting, then Exit.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					aManager.Closing();
					aManager.StopWaiting();
					aManager.Exit();
				} catch (Exception e) {
					aManager.AddToLog("Err in TurnOff:" + e.getMessage());
				}

			}
		};
		thread.start();

	}

	@Override
	public boolean OnOptionsItemSelected(MenuItem item) {
		// These IDs must match the ones added in OnPrepareOptionsMenu: 0 mail, 1 SMS, 3 exit, 4
		// leave test mode, 5 about.
		if (item.getItemId() == 0) {
			sendMail();
		} else if (item.getItemId() == 1) {
			sendSMS();
		} else if (item.getItemId() == 3) {
			 aManager.ShowDialogClose();
		} else if (item.getItemId() == 4) {
			aManager.SetTestMode(false);
		}
		else if (item.getItemId() == 5) {
			aManager.ShowAbout();
		}
		return true;
	}

	@Override
	public boolean OnPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Test mode shows only the disable item; otherwise mail, SMS and About are shown. Exit is
		// added in both cases.
		if (Config.TestMode()) {
			menu.add(Menu.NONE, 4, Menu.NONE, "Disable Test Mode");
		} else {
			menu.add(Menu.NONE, 0, Menu.NONE, Labels.SendMail);
			menu.add(Menu.NONE, 1, Menu.NONE, Labels.SendSMS);
			menu.add(Menu.NONE, 5, Menu.NONE, Labels.About);
		}
		menu.add(Menu.NONE, 3, Menu.NONE, Labels.Exit);
		return true;
	}

	@Override
	public void WakeUp(UnitInfo uInfo) {
		super.WakeUp(uInfo);
		if (uInfo.DoNotUse()) {
		}
	}

	/**
	 * Opens a dialog for the auto-SMS number, prefilled with the stored one. OK stores the typed
	 * number and turns auto-SMS on. Clear empties the number and turns it off. Both buttons close
	 * the dialog.
	 */
	public void autoSMS() {
		final Dialog dialog = new Dialog(aManager.GetStartActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.set_text_dialog);
		TextView t;
		t = (TextView) dialog.findViewById(R.id.textView1);
		t.setText(Labels.SetPhoneNumber);
		Button ok = (Button) dialog.findViewById(R.id.button1);
		final EditText e = (EditText) dialog.findViewById(R.id.editText1);
		e.setText(SMSNumber);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SMSNumber = e.getText().toString();
				activeAutoSMS = true;
				aManager.ShowMessage(Labels.AutoSMSEndbled);
				dialog.cancel();

			}
		});
		Button clear = (Button) dialog.findViewById(R.id.button2);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SMSNumber = "";
				activeAutoSMS = false;
				aManager.ShowMessage(Labels.AutoSMSDisabled);
				dialog.cancel();
			}
		});
		dialog.show();

	}

	public void sendMail() {
		// ACTION_SENDTO with a mailto: Uri limits the chooser to mail apps; the subject and body
		// come from aManager.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("image/*");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Assistant");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, aManager.CreatAutoMessage());
		intent.setData(Uri.parse("mailto:"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		for (UnitInfo u : aManager.getUnitInfoList()) {
			if (u.IsSwitchOn && !u.DoNotUse()) {
				// Each unit's photo path comes from the shared photo path by replacing "tmp.jpg"
				// with the unit number. With number 42, ".../tmp.jpg" becomes ".../42.jpg". Only
				// switched-on, in-use units whose file exists are considered.
				String p = aManager.GetPhotoPath().replace("tmp.jpg", u.number + ".jpg");
				File f = new File(p);
				if (f.exists()) {
					Uri uri = Uri.parse("file://" + f.getAbsolutePath());
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
		}

		// If no app can handle the intent, the ActivityNotFoundException is passed to
		// aManager.Exception instead of crashing.
		try {
			aManager.GetStartActivity().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			aManager.Exception(this, ex);
		}
	}

	public void sendSMS() {
		// Opens the SMS app through an smsto: Uri with no recipient, prefilled with the same
		// automatic message as the mail.
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("smsto:"));
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.putExtra("sms_body", aManager.CreatAutoMessage());
		try {
			aManager.GetStartActivity().startActivity(smsIntent);
		} catch (ActivityNotFoundException ex) {
			aManager.Exception(this, ex);
		}
	}

}
