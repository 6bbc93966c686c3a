package hk.com.tellavex.bluepinframework.utility;

/**
 * A position on the event map.
 */
public class PointD {

    private final double x;
    private final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Takes x and y from the first two rows of a column matrix, such as CPCalculator's 3x1
     * least-squares result.
     */
    public PointD(double[][] column) {
        this(column[0][0], column[1][0]);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
