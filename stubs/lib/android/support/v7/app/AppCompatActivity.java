// Stand-in for the support library's AppCompatActivity: a plain replacement for the library that
// no registry here serves; called members only. The toolbar goes to the platform's action bar,
// so the activity's theme must have no window action bar (e.g. @android:style/Theme.Material.Light.NoActionBar).
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}
}
