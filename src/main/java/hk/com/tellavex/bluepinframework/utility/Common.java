package hk.com.tellavex.bluepinframework.utility;

/**
 * Geometry shared by the positioning rules.
 */
public class Common {

    /**
     * Whether the direction from2 to to2 lies within maxAngle degrees of the direction from1 to
     * to1. With a missing point or a vector of no length the direction is unknown, and
     * whenUnknown is returned: the first fix has no last position and must still be taken.
     */
    public static boolean checkForward(PointD from1, PointD to1, PointD from2, PointD to2, int maxAngle, boolean whenUnknown) {
        if (from1 == null || to1 == null || from2 == null || to2 == null) {
            return whenUnknown;
        }
        double x1 = to1.getX() - from1.getX();
        double y1 = to1.getY() - from1.getY();
        double x2 = to2.getX() - from2.getX();
        double y2 = to2.getY() - from2.getY();
        double lengths = Math.hypot(x1, y1) * Math.hypot(x2, y2);
        if (lengths == 0) {
            return whenUnknown;
        }
        double cos = Math.max(-1, Math.min(1, (x1 * x2 + y1 * y2) / lengths));
        return Math.toDegrees(Math.acos(cos)) <= maxAngle;
    }
}
