// Host part for Robolectric (test class path only): Robolectric's own TabHost shadow stacks the
// tab indicators and never switches tabs; these empty shadows, registered in
// src/test/resources/robolectric.properties, let the platform's TabHost and TabSpec code run.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
