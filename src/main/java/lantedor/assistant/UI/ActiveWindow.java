/*
 * Base screen class that wraps one inflated root view and turns unit state from
 * aManager.GetUnitInfo() into icons, texts and colours. Every view setter posts its work to the
 * start activity's UI thread, so background code can call it directly. Taps on the start, pause
 * and stop icons go to the shared static engine as measurement codes 1, 2 and 0, and
 * fillStatusControls and setStartStopIcon read the same started() codes back. Hooks such as
 * RefreshResults, Connected, Close and OnTabSelection do nothing here. StartWatchDog runs a
 * background loop on the isClosing and watchDog fields until a close is flagged.
 */
package lantedor.assistant.UI;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import it.sephiroth.slider.widget.MultiDirectionSlidingDrawer;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.MyThread;
import lantedor.assistant.BluetoothLE.ChlBLEConnection;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Time;
import lantedor.assistant.Common.UnitInfo;
import lantedor.assistant.R;

public class ActiveWindow {
	/**
	 * Static, so every window shares one engine; the click handlers, the turn-off dialog and
	 * setStartStopIcon call it, so it must be assigned before any of them run.
	 */
	protected static MyThread engine;
	/**
	 * Display size in pixels and the density scale factor, filled once by setParams from the
	 * constructor; they are not refreshed afterwards, so later changes in screen size are not
	 * picked up.
	 */
	protected int myHeight;
	protected int myWidth;
	protected float myDensity;
	/**
	 * Volatile because the watchdog thread reads it while another thread sets it; the loop notices
	 * a close at its next check, within about one second.
	 */
	protected volatile boolean isClosing = false;
	/**
	 * Volatile timestamp compared with Time.GetTime() by the watchdog; it starts at 0, so unless
	 * it is updated before StartWatchDog runs, the first check measures the age from zero.
	 */
	protected volatile long watchDog  = 0;
	protected AssManager aManager;
	protected View rootView;

	/**
	 * setParams runs here, so aManager must already return a start activity whose window service
	 * can be queried.
	 */
	ActiveWindow(AssManager aManager, View rootView) {
		this.aManager = aManager;
		this.rootView = rootView;
		this.setParams();
	}
	public View GetRootView(){
		return rootView;
	}
	
	public boolean Is100AWindow(){
		return false;
	}

	/**
	 * Maps started() to icon colours: 0 turns stop red, 1 turns start green, and 2 and 3 both turn
	 * pause yellow. Only state 0 also calls engine.ActiveMarker for each of the four marker slots
	 * that is non-null, e.g. markers 1 and 3 set gives ActiveMarker(1) and ActiveMarker(3). Any
	 * other code leaves the icons as they are.
	 */
	public void setStartStopIcon() {
		switch (aManager.GetUnitInfo().started()) {
		case 0:
			SetImageView(R.id.iconImageStop, R.drawable.stop_red);
			SetImageView(R.id.iconImageStart, R.drawable.start_blue);
			SetImageView(R.id.iconImagePause, R.drawable.pause_blue);

			if (aManager.GetUnitInfo()._marker1 != null) {
				engine.ActiveMarker(1);
			}
			if (aManager.GetUnitInfo()._marker2 != null) {
				engine.ActiveMarker(2);
			}
			if (aManager.GetUnitInfo()._marker3 != null) {
				engine.ActiveMarker(3);
			}
			if (aManager.GetUnitInfo()._marker4 != null) {
				engine.ActiveMarker(4);
			}
			break;
		case 1:
			SetImageView(R.id.iconImageStop, R.drawable.stop_blue);
			SetImageView(R.id.iconImageStart, R.drawable.start_green);
			SetImageView(R.id.iconImagePause, R.drawable.pause_blue);
			break;
		case 2:
			SetImageView(R.id.iconImageStop, R.drawable.stop_blue);
			SetImageView(R.id.iconImageStart, R.drawable.start_blue);
			SetImageView(R.id.iconImagePause, R.drawable.pause_yellow);
			break;
		case 3:
			SetImageView(R.id.iconImageStop, R.drawable.stop_blue);
			SetImageView(R.id.iconImageStart, R.drawable.start_blue);
			SetImageView(R.id.iconImagePause, R.drawable.pause_yellow);
			break;
		}
	}

	public void fillStartStopControls() {
		// Icons are refreshed before the null check below, so a layout without the icons still
		// gets the update attempt, which SetImageView reports as a missing image.
		setStartStopIcon();

		// main window
		ImageView imgPause = ((ImageView) rootView
				.findViewById(R.id.iconImagePause));
		ImageView imgStart = ((ImageView) rootView
				.findViewById(R.id.iconImageStart));

		ImageView imgStop = ((ImageView) rootView
				.findViewById(R.id.iconImageStop));
		// If any of the three icons is missing, nothing is wired, including the drawer listeners
		// further down.
		if (imgPause == null || imgStart == null || imgStop == null)
			return;

		// Pause, start and stop send 2, 1 and 0, the same codes setStartStopIcon later reads back
		// through started().
		imgPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				engine.setMeasurement(2);
			}
		});

		imgStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				engine.setMeasurement(1);
			}
		});

		imgStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				engine.setMeasurement(0);
			}
		});

		MultiDirectionSlidingDrawer mDrawer = (MultiDirectionSlidingDrawer) rootView
				.findViewById(R.id.slidingDrawer1);
		if (mDrawer != null) {

			mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
				public void onDrawerOpened() {
					SetImageView(R.id.info, R.drawable.strzalka_dol);
				}
			});
			mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
				public void onDrawerClosed() {
					SetImageView(R.id.info, R.drawable.strzalka);
				}
			});
			// When a drawer exists, this requires menu_contentBottom and menuBottom in the same
			// root view; if either lookup returns null the call throws here. A tap on the bottom
			// menu opens the toolbar's overflow menu.
			RelativeLayout l = (RelativeLayout) getParentView(R.id.menu_contentBottom).findViewById(R.id.menuBottom);
			l.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Toolbar toolbar = (Toolbar) getParentView(R.id.menu_contentBottom).findViewById(R.id.toolbar);
					toolbar.showOverflowMenu();

				}
			});
		}
	}

	public void fillStatusControls() {

		// A negative battery value shows N/A, but the icon chain below still runs, so it also gets
		// the lowest icon. Example: 70 shows "70%" and falls into the under-85 branch, bateria75.
		if (aManager.GetUnitInfo().battery < 0) {
			SetTextViewValue(R.id.batteryText, "N/A");
		} else {
			SetTextViewValue(R.id.batteryText, aManager.GetUnitInfo().battery
					+ "%");
		}
		if (aManager.GetUnitInfo().battery < 35) {
			SetImageView(R.id.batteryIcon, R.drawable.bateria25);
		} else if (aManager.GetUnitInfo().battery < 60) {
			SetImageView(R.id.batteryIcon, R.drawable.bateria50);
		} else if (aManager.GetUnitInfo().battery < 85) {
			SetImageView(R.id.batteryIcon, R.drawable.bateria75);
		} else {
			SetImageView(R.id.batteryIcon, R.drawable.bateria100);
		}
		// Disk uses the thresholds 35, 60 and 75 rather than battery's 85, so 80 already shows the
		// full icon; a negative value shows N/A with the lowest icon.
		int space = aManager.GetUnitInfo().getSpace();
		if (space < 0) {
			SetTextViewValue(R.id.diskText, "N/A");
		} else {
			SetTextViewValue(R.id.diskText, space + "%");
		}
		if (space < 35) {
			SetImageView(R.id.diskIcon, R.drawable.dysk25);
		} else if (space < 60) {
			SetImageView(R.id.diskIcon, R.drawable.dysk50);
		} else if (space < 75) {
			SetImageView(R.id.diskIcon, R.drawable.dysk75);
		} else {
			SetImageView(R.id.diskIcon, R.drawable.dysk100);
		}
		// Type 104 picks a different icon pair for the same sitting flag.
		if (aManager.GetUnitInfo().isSittingOn) {
			if (aManager.GetUnitInfo().type == 104) {
				SetImageView(R.id.bodyIcon, R.drawable.go);
			} else {
				SetImageView(R.id.bodyIcon, R.drawable.jest);
			}
		} else {
			if (aManager.GetUnitInfo().type == 104) {
				SetImageView(R.id.bodyIcon, R.drawable.stay);
			} else {
				SetImageView(R.id.bodyIcon, R.drawable.nie_ma);
			}
		}
		// Alarm actions 2 and 1 pass startAnimate, which requires those drawables to be
		// Animatable; any other action shows the static off icon.
		if (aManager.GetUnitInfo().action == 2) {
			SetImageView(R.id.alarmIcon, R.drawable.alarm2, true);
		} else if (aManager.GetUnitInfo().action == 1) {
			SetImageView(R.id.alarmIcon, R.drawable.alarm1, true);
		} else {
			SetImageView(R.id.alarmIcon, R.drawable.alarm_off);
		}
		// Same started() codes as setStartStopIcon; code 3 uses the started colours and icon,
		// unlike the pause icon chosen there.
		switch (aManager.GetUnitInfo().started()) {
		case 0:
			SetTextBackgroundColor(R.id.IntText, R.color.stop);
			SetImageBackgroundColor(R.id.IntTimeIcon, R.color.stop);
			SetImageView(R.id.IntTimeIcon, R.drawable.int_time_off);
			break;
		case 1:
			SetTextBackgroundColor(R.id.IntText, R.color.start);
			SetImageBackgroundColor(R.id.IntTimeIcon, R.color.start);
			SetImageView(R.id.IntTimeIcon, R.drawable.int_time_on);
			break;
		case 2:
			SetTextBackgroundColor(R.id.IntText, R.color.pause);
			SetImageBackgroundColor(R.id.IntTimeIcon, R.color.pause);
			SetImageView(R.id.IntTimeIcon, R.drawable.int_time_pauze);
			break;
		case 3:
			SetTextBackgroundColor(R.id.IntText, R.color.start);
			SetImageBackgroundColor(R.id.IntTimeIcon, R.color.start);
			SetImageView(R.id.IntTimeIcon, R.drawable.int_time_on);
			break;
		}

	}

	public View getCurrentView() {
		return rootView;
	}

	/**
	 * Returns null when there is no root view or no matching child; callers here chain
	 * findViewById on the result without a check.
	 */
	public View getParentView(int viewParent) {
		View myView = rootView;
		if (myView==null)return null;
		return myView.findViewById(viewParent);
	}

	/**
	 * No-op hook; subclasses override it to redraw when a Bluetooth characteristic delivers new
	 * data.
	 */
	public void RefreshResults(ChlBLEConnection.characteristicIndex chIndex) {
	}

	public void SetImageView(final int iViewID, final int resId) {
		SetImageView(iViewID, resId, false);
	}

	public void Connected(String instrumentName) {
	}

	/**
	 * The view is looked up only when the runnable runs on the UI thread, and any failure, such as
	 * a missing view or wrong cast, is passed to ShowMessage instead of reaching the caller. The
	 * colour setters that follow work the same way.
	 */
	public void SetImageBackgroundColor(final int imageViewID,
			final int colorResource) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					ImageView v = (ImageView) rootView
							.findViewById(imageViewID);

					v.setBackgroundColor(aManager.GetStartActivity()
							.getResources().getColor(colorResource));
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}

	public void SetTextBackgroundColor(final int textViewID,
			final int colorResource) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					TextView t = (TextView) rootView.findViewById(textViewID);

					t.setBackgroundColor(aManager.GetStartActivity()
							.getResources().getColor(colorResource));
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}
	public void SetTextColor(final int textViewID,
			final int colorResource) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					TextView t = (TextView) rootView.findViewById(textViewID);

					t.setTextColor(aManager.GetStartActivity().getResources().getColor(colorResource));
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}
	/**
	 * A missing view is reported with its id rather than thrown. With startAnimate the new
	 * drawable is cast to Animatable and started; a drawable that is not animatable raises a cast
	 * error, which the catch reports.
	 */
	public void SetImageView(final int iViewID, final int resId,
			final boolean startAnimate) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					ImageView iView = (ImageView) rootView
							.findViewById(iViewID);

					if (iView == null) {
						aManager.ShowMessage("IMG is null:" + iViewID);
					} else {
						iView.setImageResource(resId);
						if (startAnimate)
							((Animatable) iView.getDrawable()).start();
					}
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}

	/**
	 * A missing button is skipped silently.
	 */
	public void SetButtonTextValue(final int bViewID, final String value) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					Button b = (Button) rootView.findViewById(bViewID);
					if (b != null) {
						b.setText(value);
					}
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}
	/**
	 * Looks up the text view inside the given parent view and skips silently if either view is
	 * missing. The shown text has commas turned into dots, while the original string is measured;
	 * this swaps one character for another, so the width check still applies.
	 */
	public void SetTextViewValue(final int viewParent, final int tViewID, final String value) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					View v = rootView.findViewById(viewParent);
					if (v == null) return;
					
					TextView t = (TextView) v.findViewById(tViewID);
					if (t != null) {
						t.setText(value.replace(",", "."));
						// Usable width excludes padding; before layout it is 0, and the density
						// guard below then skips the shrinking.
						double w = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
						double m = t.getPaint().measureText(value);
						// shrink the font until the text fits the available width
						if (w > myDensity) {
							while (w < m+(myDensity*4)) {
								float s = t.getTextSize();
								if (s < 8)break;
								t.setTextSize(TypedValue.COMPLEX_UNIT_PX, s - 1);
								m = t.getPaint().measureText(value);
							}
						}
					}
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}

	/**
	 * Any text other than Labels.Alarm stops a blink started by StartBlinking, both the view
	 * animation and, where canCancelAnimation allows, the property animator; setting the alarm
	 * label keeps it blinking.
	 */
	public void SetTextViewValue(final int tViewID, final String value) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					TextView t = (TextView) rootView.findViewById(tViewID);
					if (t != null) {
						t.setText(value.replace(",", "."));
						if (value.compareTo(Labels.Alarm) != 0) {
							t.clearAnimation();
							if (AssManager.canCancelAnimation()) {
								t.animate().cancel();
							}
						}
					}
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}

	/**
	 * Commas become dots here too; a missing view is skipped.
	 */
	public void SetEditTextValue(final int eViewID, final String value) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					EditText e = (EditText) rootView.findViewById(eViewID);
					if (e != null) {
						e.setText(value.replace(",", "."));
					}
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}



	/**
	 * The single-argument setTextSize takes sp, not pixels, unlike the pixel sizes used in the
	 * shrink loop.
	 */
	public void SetTextViewSize(final int tViewID, final int size) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					TextView t = (TextView) rootView.findViewById(tViewID);
					if (t != null) {
						t.setTextSize(size);
					}
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}
			}
		});
	}

	public  boolean CanDisplayBaner(){
		// Pixels divided by density gives dp. Example: 2400 px at density 2.0 is 1200 dp, which is
		// over 1000, so the result is true.
		return myHeight/myDensity>1000;	
		
	}

	/**
	 * A new fade starts only when the view has no running animation, so repeated calls keep the
	 * current phase. It fades from 0 to 1 in 300 ms after a 300 ms offset, reverses, and repeats
	 * until SetTextViewValue clears it.
	 */
	public  void StartBlinking(final int tViewID) {
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					TextView t = (TextView) rootView.findViewById(tViewID);

					Animation animation = t.getAnimation();

					if (animation == null ||
						!animation.hasStarted()||
						animation.hasEnded()) {

						AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setDuration(300);
						anim.setStartOffset(300);
						anim.setRepeatMode(Animation.REVERSE);
						anim.setRepeatCount(Animation.INFINITE);
						t.startAnimation(anim);
					} 	
				} catch (Exception ex) {
					aManager.ShowMessage("ERR:UI :" + ex.getMessage());
				}

			}
		});
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("Override")
	private void setParams() {
		// Reads the default display's metrics once; the values stay in raw pixels, and
		// GetWidthTotal and GetHeightTotal return them unchanged.
		Display display = ((WindowManager) aManager.GetStartActivity()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		myWidth = outMetrics.widthPixels;
		myHeight = outMetrics.heightPixels;
		myDensity = outMetrics.density;
	}

	public int GetWidthTotal() {
		return myWidth;
	}

	public int GetHeightTotal() {
		return myHeight;
	}

	public boolean IsWindowConnection() {
		return false;
	}

	public int GetBigTextSize() {
		int textSize = 15;
		int tmp = 0;

		TextView tView = new TextView(aManager.GetStartActivity());
		// Grows the font one unit at a time until a sample reading fills a sixth of the screen
		// width, and returns the first size that does. On a 1080 px wide screen the target is
		// 180 px. The result is capped at 40.
		while (tmp < GetWidthTotal() / 6) {
			tView.setTextSize(textSize++);
			tmp = (int) tView.getPaint().measureText("0,00");
		}
		// textSize was post-incremented after the last size was set, so one is taken off to get
		// the size that first reached the target.
		textSize--;
		if (textSize > 40)
			textSize = 40;
		return textSize;
	}

	/**
	 * Same search as GetBigTextSize, but the target is half the screen width and the cap is 120.
	 * Example: a 1080 px wide screen needs the sample to reach 540 px.
	 */
	public int GetMegaBigTextSize() {
		int textSize = 15;
		int tmp = 0;
		TextView tView = new TextView(aManager.GetStartActivity());
		while (tmp < GetWidthTotal() / 2) {
			tView.setTextSize(textSize++);
			tmp = (int) tView.getPaint().measureText("0,00");
		}
		textSize--;
		if (textSize > 120)
			textSize = 120;
		return textSize;
	}

	public void Close() {
	}

	/**
	 * Builds and shows the dialog directly rather than posting it, so it has to be called on the
	 * UI thread. Only Yes reaches engine.TurnOFFDevice; No just closes the dialog.
	 */
	public void TurnOFFDevice() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(aManager.GetStartActivity());
		alertDialogBuilder.setMessage(Labels.AreYouSureYouWantToTurnOff);
		alertDialogBuilder.setPositiveButton(Labels.Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						engine.TurnOFFDevice();
					}
				})
				.setNegativeButton(Labels.No,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								return;
							}
						}).show();
	}

	public String GetConnectionName() {
		return aManager.GetUnitInfo().ConnectionName();
	}

	public void WakeUp(UnitInfo uInfo) {
		// Does nothing when DoNotUse() is true; otherwise it vibrates for 500 ms and plays the
		// beep once.
		if (!uInfo.DoNotUse()) {
			((Vibrator) aManager.GetStartActivity().getApplicationContext()
					.getSystemService(aManager.GetStartActivity().getApplicationContext().VIBRATOR_SERVICE))
					.vibrate(500);

			final AudioManager audioManager = (AudioManager) aManager.GetStartActivity()
					.getApplicationContext()
					.getSystemService(
							aManager.GetStartActivity()
									.getApplicationContext().AUDIO_SERVICE);
			// A new SoundPool is created on each call, and loading is asynchronous, so playback
			// starts in the load listener rather than here.
			SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			aManager.GetStartActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			final int soundID = soundPool.load(aManager.GetStartActivity(),
					R.raw.beep, 1);
			soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						public void onLoadComplete(SoundPool sp, int soundId,
								int status) {
							float actualVolume = (float) audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);
							float maxVolume = (float) audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							// Plays at the current music volume as a fraction of its maximum, e.g.
							// 7 of 15 gives about 0.47 on both channels.
							float volume = actualVolume / maxVolume;

							sp.play(soundID, volume, volume, 1, 0, 1f);
						}
					});
		}
	}

	public boolean OnOptionsItemSelected(android.view.MenuItem item){
		// Id 0 is the Exit entry added by OnPrepareOptionsMenu; every item reports itself as
		// handled.
		if (item.getItemId() == 0) {
		aManager.ShowDialogClose();
		}
		return true;
	}
	public boolean OnPrepareOptionsMenu(Menu menu){
		// Clearing first leaves Exit as the only entry each time the menu is prepared.
		menu.clear(); 
		menu.add(Menu.NONE, 0, Menu.NONE,Labels.Exit);
		return true;
	}
	public void OnBackPressed(){
		aManager.ShowDialogClose();
	}
	
	protected void setTab(final String title1, final String title2 ){
		// Each tab gets half of the width left after two margins; getDimension returns pixels.
		// Example: width 1080 with myMargin 16 px gives (1080 - 32) / 2 = 524. The inner A and E
		// parts are narrower by spaceBetweenTab, and C by spaceBetweenTab1.
		int tmp = (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.myMargin);
		tmp = (tmp * 2);	
		tmp = (myWidth - tmp) / 2 ;
		
		TabHost tabHost = (TabHost) getParentView(R.id.tab_exp).findViewById(R.id.tabHost);
		// setup() must come before addTab for a TabHost found in a layout rather than owned by a
		// tab activity.
		tabHost.setup();
		
		TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab 1");
		spec1.setContent(R.id.tab1);
		final View tabView1 = aManager.GetStartActivity().getLayoutInflater().inflate(R.layout.custom_tab1, tabHost, false);
		TextView t = (TextView) tabView1.findViewById(R.id.tabTextView1);
		t.setText(title1);
		RelativeLayout tab1Layout = (RelativeLayout) tabView1.findViewById(R.id.tab);
		tab1Layout.getLayoutParams().width = tmp;
		
		RelativeLayout tab1A ;
		RelativeLayout tab1C ;
		RelativeLayout tab1E ;
		
		tab1A = (RelativeLayout) tabView1.findViewById(R.id.tab1_A);
		tab1A.getLayoutParams().width = tmp - (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.spaceBetweenTab);
		tab1C = (RelativeLayout) tabView1.findViewById(R.id.tab1_C);
		tab1C.getLayoutParams().width = tmp - (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.spaceBetweenTab1);
		tab1E = (RelativeLayout) tabView1.findViewById(R.id.tab1_E);
		tab1E.getLayoutParams().width = tmp- (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.spaceBetweenTab);
			
		spec1.setIndicator(tabView1);
		
		
		TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab 2");
		spec2.setContent(R.id.tab2);
		// The second tab inflates its own layout, but it uses the same child ids as the first, so
		// both are sized and restyled through identical lookups.
		final View tabView2 = aManager.GetStartActivity().getLayoutInflater().inflate(R.layout.custom_tab2, tabHost, false);
		TextView t1 = (TextView) tabView2.findViewById(R.id.tabTextView1);
		t1.setText(title2);
		RelativeLayout tab2Layout = (RelativeLayout) tabView2.findViewById(R.id.tab);
		tab2Layout.getLayoutParams().width = tmp;
		
		RelativeLayout tab2A ;
		RelativeLayout tab2C ;
		RelativeLayout tab2E ;
		
		tab2A = (RelativeLayout) tabView2.findViewById(R.id.tab1_A);
		tab2A.getLayoutParams().width = tmp - (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.spaceBetweenTab);
		tab2C = (RelativeLayout) tabView2.findViewById(R.id.tab1_C);
		tab2C.getLayoutParams().width = tmp - (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.spaceBetweenTab1);
		tab2E = (RelativeLayout) tabView2.findViewById(R.id.tab1_E);
		tab2E.getLayoutParams().width = tmp- (int) aManager.GetStartActivity().getResources().getDimension(R.dimen.spaceBetweenTab);
		
		spec2.setIndicator(tabView2);
		
		tabHost.addTab(spec1);		
		tabHost.addTab(spec2);

		// Set after both tabs are added, so the selection made while adding the first tab does not
		// reach it; the starting look comes from the inflated layouts. Any tag other than "Tab 1"
		// counts as tab 2, and OnTabSelection is called before the two headers swap styles.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
	    {@SuppressWarnings("deprecation")
		@SuppressLint({ "NewApi", "Override" }) 
	    public void onTabChanged(String tabId) 
	    {
	        if(tabId.compareTo("Tab 1")== 0)
	        {
	        	OnTabSelection(1);
	        	tabView1.findViewById(R.id.tab1_A_).setBackgroundResource(R.drawable.shape_button_white_a);
	        	tabView1.findViewById(R.id.tab1_C_).setBackgroundResource(R.color.white);
	        	tabView1.findViewById(R.id.tab1_D).setBackgroundResource(R.color.white);
	        	tabView1.findViewById(R.id.tab1_E).setBackgroundResource(R.color.white);
	        	
	        	tabView2.findViewById(R.id.tab1_A_).setBackgroundResource(R.drawable.shape_button_disable_a);
	        	tabView2.findViewById(R.id.tab1_C_).setBackgroundResource(R.color.tabColor);
	        	tabView2.findViewById(R.id.tab1_D).setBackgroundResource(R.color.tabColor);
	        	tabView2.findViewById(R.id.tab1_E).setBackgroundResource(R.color.blue);	      
	        	}
	        else
	        {
	        	OnTabSelection(2);	        	
	        	tabView1.findViewById(R.id.tab1_A_).setBackgroundResource(R.drawable.shape_button_disable_a);
	        	tabView1.findViewById(R.id.tab1_C_).setBackgroundResource(R.color.tabColor);
	        	tabView1.findViewById(R.id.tab1_D).setBackgroundResource(R.color.tabColor);
	        	tabView1.findViewById(R.id.tab1_E).setBackgroundResource(R.color.blue);
	        	
	        	tabView2.findViewById(R.id.tab1_A_).setBackgroundResource(R.drawable.shape_button_white_a);
	        	tabView2.findViewById(R.id.tab1_C_).setBackgroundResource(R.color.white);
	        	tabView2.findViewById(R.id.tab1_D).setBackgroundResource(R.color.white);
	        	tabView2.findViewById(R.id.tab1_E).setBackgroundResource(R.color.white);
	        	
	        	}		
	    }});
	}
	
	/**
	 * Hook that receives 1 or 2 from the tab listener in setTab.
	 */
	protected void OnTabSelection(int tabID){
		//not implemented
	}
	/**
	 * Checks once a second. When more than 15000 time units have passed since watchDog, it tries
	 * Reconnect; on success the timestamp is reset, and on failure the connection window opens.
	 * Because a failure leaves watchDog unchanged, the attempt repeats every second until a
	 * reconnect succeeds or isClosing is set. Any exception ends the loop after being logged.
	 */
	protected void StartWatchDog(){
		new Thread() {
			public void run() {
				try {
					while (!isClosing) {
						// reconnect when nothing has been received for 15 s
						if (Time.GetTime()-watchDog>15000) {
							if (aManager.GetConnection().Reconnect()) {
								watchDog=Time.GetTime();
							} else {
								aManager.OpenConnectionWindow("");	
							}
						}
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					Log.e("WatchDog", e.getMessage());
				}
			}
		}.start();
	}
	
}
