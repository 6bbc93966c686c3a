package hk.com.tellavex.bluepinframework.utility;

/**
 * A point on the event map, as the polygons hold it.
 */
public class Point {

    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
