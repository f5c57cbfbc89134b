// Stand-in for MultiDirectionSlidingDrawer: a plain replacement for the library that no registry
// here serves; called members only. It is the platform's SlidingDrawer (one direction: the
// platform's android:orientation, vertical by default, opening upwards), so a layout declares it
// with the platform attributes naming two of its children:
//   <it.sephiroth.slider.widget.MultiDirectionSlidingDrawer android:id="@+id/slidingDrawer1"
//       android:handle="@+id/info" android:content="@+id/drawerContent" ...>
//       <ImageView android:id="@+id/info" .../> <RelativeLayout android:id="@+id/drawerContent" .../>
//   </it.sephiroth.slider.widget.MultiDirectionSlidingDrawer>
// Without android:handle or android:content the constructor throws, as the platform's does.
package it.sephiroth.slider.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
		setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				listener.onDrawerOpened();
			}
		});
	}

	public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
		setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				listener.onDrawerClosed();
			}
		});
	}
}
