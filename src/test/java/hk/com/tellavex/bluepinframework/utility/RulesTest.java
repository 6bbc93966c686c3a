/*
 * Checks the building blocks under the positioning passes: Event's polygon tests for containment
 * and for a straight path, CPCalculator's point from three fingerprint distances,
 * Common.checkForward's comparison of directions, and KalmanFilter's per-key smoothing. The setUp
 * reset clears the shared singletons before each test, and the KalmanFilter test clears its own
 * state with clearAll.
 */
package hk.com.tellavex.bluepinframework.utility;

import static hk.com.tellavex.bluepinframework.TestSupport.*;
import static org.junit.Assert.*;

import hk.com.tellavex.bluepinframework.location.Beacon;
import hk.com.tellavex.bluepinframework.location.CPCalculator;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geometry and filtering that the positioning passes rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static Polygon rectangle(double x1, double y1, double x2, double y2, boolean inbound) {
        // Corners in order (x1, y1), (x2, y1), (x2, y2), (x1, y2).
        return new Polygon(Arrays.asList(new Point(x1, y1), new Point(x2, y1), new Point(x2, y2), new Point(x1, y2)), inbound);
    }

    @Test
    public void eventKeepsPositionsInsideTheFloorAndOutOfThePillar() {
        Event event = new Event();
        // An inbound 20 by 10 floor with an outbound pillar from (8, 4) to (12, 6) inside it.
        event.setPolygons(Arrays.asList(rectangle(0, 0, 20, 10, true), rectangle(8, 4, 12, 6, false)));

        assertTrue(event.contains(new Point(1, 1)));
        // The pillar's centre and a point past the floor's right edge are both rejected.
        assertFalse(event.contains(new Point(10, 5)));
        assertFalse(event.contains(new Point(25, 5)));

        assertTrue(event.checkGoDirectly(new Point(1, 1), new Point(3, 3)));
        // The first path crosses the pillar and the second leaves the floor, so only the short
        // path at the corner is direct.
        assertFalse(event.checkGoDirectly(new Point(1, 5), new Point(15, 5)));
        assertFalse(event.checkGoDirectly(new Point(1, 1), new Point(25, 1)));
    }

    @Test
    public void cpCalculatorRecoversAPointFromThreeFingerPrintDistances() throws Exception {
        load(demoProfile());
        List<Beacon> beacons = new ArrayList<>();
        for (int minor = 1; minor <= 3; minor++) {
            Beacon beacon = EnvironmentInfo.getInstance().getAllBeacons().get(id(minor));
            // the demo table: distance = (-40 - rssi) / 2
            hear(minor, -40 - 2 * Math.hypot(beacon.getCoordinateX() - 15, beacon.getCoordinateY() - 3));
            beacons.add(beacon);
        }
        // The three distances agree exactly with (15, 3), so the point comes back within 1e-6.
        PointD point = new CPCalculator().calculate_coordinates(beacons);
        assertEquals(15, point.getX(), 1e-6);
        assertEquals(3, point.getY(), 1e-6);
    }

    @Test
    public void checkForwardComparesDirectionsAndFallsBackWhenUnknown() {
        PointD origin = new PointD(0, 0);
        // (1, 0) and (1, 1) are 45 degrees apart, inside 60; (1, 0) and (−1, 0.1) are about 174
        // degrees apart, past 110.
        assertTrue(Common.checkForward(origin, new PointD(1, 0), origin, new PointD(1, 1), 60, false));
        assertFalse(Common.checkForward(origin, new PointD(1, 0), origin, new PointD(-1, 0.1), 110, true));
        // With a null first point the call falls back to true, while a movement of zero length
        // gives false.
        assertTrue(Common.checkForward(null, origin, origin, new PointD(1, 0), 10, true));
        assertFalse(Common.checkForward(origin, origin, origin, new PointD(1, 0), 10, false));
    }

    @Test
    public void kalmanEstimateSmoothsAJumpPerKey() {
        for (int i = 0; i < 5; i++) {
            // A steady −70 stays −70 for key a.
            assertEquals(-70, KalmanFilter.filter(-70, "a"), 1e-9);
        }
        double estimate = KalmanFilter.filter(-50, "a");
        // A jump to −50 is smoothed to somewhere between −70 and −60, while key b, heard for the
        // first time, starts at −50.
        assertTrue(String.valueOf(estimate), estimate > -70 && estimate < -60);
        assertEquals(-50, KalmanFilter.filter(-50, "b"), 0);

        KalmanFilter.clearAll();
        // clearAll drops every key's state, so a starts again at −50.
        assertEquals(-50, KalmanFilter.filter(-50, "a"), 0);
    }
}
