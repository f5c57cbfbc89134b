/*
 * Declares what a chart view offers its controller: zooming both axes or only the X axis, moving a
 * cursor by a default or given step, toggling cursor movement, shifting the visible range in four
 * directions, reloading, and reading the cursor's X coordinate.
 */
package lantedor.assistant.BL;

public interface IChartView {

    public abstract void ZoomOut() ;

    public abstract void ZoomIn() ;

    public abstract void CursorRight() ;

    public abstract boolean CursorRight(double step);

    public abstract void CursorLeft();

    public abstract boolean CursorLeft(double step);

    public abstract void MovingCursor(boolean enable);

    public abstract boolean MovingCursor();

    public abstract void RangeUp();

    public abstract void RangeUp(double step);

    public abstract void RangeRight(double step);

    public abstract void RangeLeft(double step);

    public abstract void RangeDown();

    public abstract void RangeDown(double step);

    public abstract void ZoomOutX();

    public abstract void ZoomInX();

    public abstract void ReLoadChart();

    public abstract double GetCursorXCoordinate();
}
