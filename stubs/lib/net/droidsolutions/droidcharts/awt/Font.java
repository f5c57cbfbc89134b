// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.awt;

import android.graphics.Typeface;

public class Font {
    private final String name;
    private final int style;
    private final int size;

    public Font(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    public Typeface getTypeFace() {
        return Typeface.create(name, style);
    }

    public int getSize() {
        return size;
    }
}
