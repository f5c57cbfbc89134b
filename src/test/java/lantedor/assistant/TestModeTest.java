/*
 * Starts MainActivity with the "testMode" intent extra. It checks the console that opens when a
 * unit is tapped in that mode, and the PIN dialog from the device list's long-press menu. The
 * first test also turns test mode off through the menu, because the list rows and the menu change
 * with Config.TestMode(). The second test gives the unit a changed PIN and checks that the new PIN
 * is stored and then sent when the console connects.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.UI.ActiveWindow;
import stubs.Instrument;

/** The test mode console, and "Set new PIN" from the device list's context menu (its connect is the console's). */
@RunWith(RobolectricTestRunner.class)
public class TestModeTest extends AppHarness {
	/**
	 * Text of the unit's row, and also the key of its stored PIN.
	 */
	private static final String DOSIMETER = "SV 104A #221133";

	private void startInTestMode() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("testMode", true)).setup().get();
		// position(...) is negative until the unit's row exists in the list.
		assertTrue(runUntil(15000, () -> position(DOSIMETER) >= 0));
	}

	private void openConsole() throws InterruptedException {
		tap(DOSIMETER);
		// The console reports its connection in text1 by naming the unit.
		assertTrue(runUntil(10000, () -> ("Connected to " + DOSIMETER).equals(text(R.id.text1))));
	}

	@Test
	public void consoleSendsTypedCommandsUntilTestModeIsDisabled() throws Exception {
		Instrument unit = unit(DOSIMETER, "1234", true, true);
		startInTestMode();
		assertTrue(Config.TestMode());
		// In test mode, the row's second label carries an extra bracketed value after the serial,
		// which is gone once test mode is disabled.
		shows(" # 221133 (-60)", () -> text(row(DOSIMETER), R.id.label2));
		// Send mail is missing from the menu in test mode, so chooseMenu returns false here and
		// true after disabling.
		assertFalse(chooseMenu(Labels.SendMail));

		openConsole();
		// the console's engine polls once a second in a loop, not one nested call a second
		Thread engine = ReflectionHelpers.getStaticField(ActiveWindow.class, "engine");
		run(3000);
		assertEquals(1, java.util.Arrays.stream(engine.getStackTrace()).filter(f -> f.getMethodName().equals("next")).count());
		((EditText) activity.findViewById(R.id.editText1)).setText("#7,BS;");
		activity.findViewById(R.id.buttonSend).performClick();
		// Sending echoes the command in a toast prefixed with SEND:.
		assertEquals("SEND:#7,BS;", ShadowToast.getTextOfLatestToast());
		// the window's setter shows commas as dots
		assertTrue(runUntil(5000, () -> "#7.BS.87;     length:[9]".equals(text(R.id.editOut))));
		// The unit receives the command with its commas intact.
		assertTrue(unit.received.contains("#7,BS;"));
		// button2 clears the output field.
		activity.findViewById(R.id.button2).performClick();
		run(100);
		assertEquals("", text(R.id.editOut));

		activity.onBackPressed();
		// Back returns to the device list and drops the connection.
		assertTrue(runUntil(5000, () -> deviceList() != null && deviceList().isShown()));
		assertTrue(runUntil(5000, () -> !unit.IsConnected()));

		// This menu item's text is a literal, not a value from Labels.
		assertTrue(chooseMenu("Disable Test Mode"));
		run(200);
		assertFalse(Config.TestMode());
		shows(" # 221133", () -> text(row(DOSIMETER), R.id.label2));
		assertTrue(chooseMenu(Labels.SendMail));
	}

	@Test
	public void newPinFromTheContextMenuIsStoredAndSentOnTheNextConnect() throws Exception {
		Instrument unit = unit(DOSIMETER, "1234", true, true);
		// The unit now expects 5678 while 1234 is still stored.
		unit.pin = "5678"; // changed on the instrument
		startInTestMode();

		ListView list = deviceList();
		// Calls the list's long-click listener directly with the unit's row and position, which
		// opens the context menu.
		list.getOnItemLongClickListener().onItemLongClick(list, row(DOSIMETER), position(DOSIMETER), 0);
		run(100);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(DOSIMETER, shadowOf(menu).getTitle().toString());
		assertEquals(Labels.SetNewPin, menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		run(100);

		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText pin = (EditText) dialog.findViewById(R.id.editText1);
		// The dialog opens with the PIN currently stored.
		assertEquals("1234", pin.getText().toString());
		pin.setText("56789");
		dialog.findViewById(R.id.button1).performClick();
		// cut to four digits and shown back, not yet stored
		assertEquals("5678", pin.getText().toString());
		assertTrue(dialog.isShowing());
		assertEquals("1234", storedPin());
		// The second OK stores the PIN shown, closes the dialog and shows a toast.
		dialog.findViewById(R.id.button1).performClick();
		run(100);
		assertFalse(dialog.isShowing());
		assertEquals(Labels.NewPinHasBeenSet, ShadowToast.getTextOfLatestToast());
		assertEquals("5678", storedPin());

		openConsole();
		// The console's connect sends the newly stored PIN.
		assertTrue(runUntil(5000, () -> unit.received.contains("[password] 5678")));
	}

	private static String storedPin() {
		// Returns "" rather than null when nothing is stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Assistant.ConnectionPin", Context.MODE_PRIVATE).getString(DOSIMETER, "");
	}
}
