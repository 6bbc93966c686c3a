package hk.com.tellavex.bluepinframework.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * An area of the event map. An inbound polygon is where positions may be; an outbound one, such
 * as a pillar, is where they may not.
 */
public class Polygon {

    private final List<Point> points;
    private final boolean inbound;

    public Polygon(List<Point> points, boolean inbound) {
        this.points = points;
        this.inbound = inbound;
    }

    public List<Point> getPoints() {
        return points;
    }

    public boolean isInbound() {
        return inbound;
    }

    /**
     * Each side is {from, to}; the last one closes back to the first point.
     */
    public List<Point[]> getSides() {
        List<Point[]> sides = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            sides.add(new Point[]{points.get(i), points.get((i + 1) % points.size())});
        }
        return sides;
    }

    /**
     * Ray casting: a ray from the point to the right crosses the sides an odd number of times
     * when the point is inside.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        for (Point[] side : getSides()) {
            Point a = side[0];
            Point b = side[1];
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < a.x + (point.y - a.y) * (b.x - a.x) / (b.y - a.y)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Whether the segment from start to end crosses any side.
     */
    public boolean hasIntersection(Point start, Point end) {
        for (Point[] side : getSides()) {
            if (crosses(start, end, side[0], side[1])) {
                return true;
            }
        }
        return false;
    }

    private static boolean crosses(Point p1, Point p2, Point q1, Point q2) {
        double d1 = cross(q1, q2, p1);
        double d2 = cross(q1, q2, p2);
        double d3 = cross(p1, p2, q1);
        double d4 = cross(p1, p2, q2);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    // Which side of the line a-b the point c lies on: positive left, negative right, 0 on it.
    private static double cross(Point a, Point b, Point c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }
}
