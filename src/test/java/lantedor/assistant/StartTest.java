/*
 * Launches MainActivity with no unit present and checks the device-list screen. It then loads the
 * German label file through the same path the app uses for its current labels. Labels holds static
 * fields, so the second test restores the one it checks.
 */
package lantedor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import lantedor.assistant.Common.Labels;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheDeviceList() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending main-thread work so the title is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = (TextView) activity.findViewById(R.id.textViewTitle);
		assertEquals(Labels.Connection, title.getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertNotNull(list);
	}

	@Test
	public void germanLabelFileIsLoadedAsTheAppLoadsIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AssManager aManager = ReflectionHelpers.getField(activity, "aManager");
		String english = Labels.Connection;
		try {
			// Swaps the current label file name, whatever its language suffix, for labels_de.xml
			// in the same folder.
			aManager.ReloadLabelsFromFile(aManager.GetLabelsPath().replaceAll("labels_[a-z]+\\.xml$", "labels_de.xml"));
			assertEquals("GERÄTE", Labels.Connection);
		} finally {
			// Labels.Connection is static, and other tests compare against the English text.
			Labels.Connection = english;
		}
	}
}
