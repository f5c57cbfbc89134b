// Stand-in for the support library's Toolbar: a plain replacement for the library that no
// registry here serves; called members only (showOverflowMenu() comes from android.widget.Toolbar).
// Layouts declare it by its full name: <android.support.v7.widget.Toolbar android:id="@+id/toolbar" .../>.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
