// Stand-in for the chart library droidcharts: a plain replacement for the library that no
// registry here serves; called members only.
package net.droidsolutions.droidcharts.awt;

public abstract class Rectangle2D {
    private final double x, y, width, height;

    private Rectangle2D(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }

    public static class Double extends Rectangle2D {
        public Double(double x, double y, double width, double height) {
            super(x, y, width, height);
        }
    }
}
