/*
 * Each test resets the shared singletons, loads a profile into EnvironmentInfo, plays beacon
 * readings through hear, runs one or more positioning passes and checks the returned BluepinResult
 * along with the state the pass leaves behind: the current event id, and the out-of-bound and
 * stand-still flags in PositionInfo. Because EnvironmentInfo and PositionInfo outlive a single
 * test, reset must run first, and readings must be heard after load so that they reach the beacons
 * of the profile just loaded.
 */
package hk.com.tellavex.bluepinframework.core;

import static hk.com.tellavex.bluepinframework.TestSupport.*;
import static org.junit.Assert.*;

import hk.com.tellavex.bluepinframework.location.Beacon;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.PositionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The positioning rules, one pass at a time, on profiles loaded as reloadProfile(json) loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class GetBluepinResultTest {

    /**
     * Four beacons, minors 1 to 4, on the corners of the rectangle from (2, 2) to (18, 8).
     */
    private static final String CORNERS = beacon(1, 2, 2, "") + "," + beacon(2, 18, 2, "") + ","
            + beacon(3, 18, 8, "") + "," + beacon(4, 2, 8, "");

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Runs one pass with the boolean always false and fixed cluster and device names, so only the
     * loaded profile and the heard readings change the result.
     */
    private static BluepinResult pass() {
        return GetBluepinResult.getBluepinResult(false, "cluster", "device");
    }

    /** Readings of a phone near (15, 3), then near (6, 4), in the room of CORNERS. */
    private static void hearPoint(int[] rssi) {
        // Readings are cleared before the new ones are heard, so the previous point's signals
        // don't mix into this one.
        for (Beacon beacon : EnvironmentInfo.getInstance().getAllBeacons().values()) {
            beacon.clearAllRssi();
        }
        for (int minor = 1; minor <= 4; minor++) {
            hear(minor, rssi[minor - 1]);
        }
    }

    /**
     * Indexed by minor minus one; here the strongest signals come from minors 2 and 3 at x 18, and
     * in NEAR_6_4 from minors 1 and 4 at x 2.
     */
    private static final int[] NEAR_15_3 = {-66, -47, -52, -68};
    private static final int[] NEAR_6_4 = {-50, -64, -65, -51};

    @Test
    public void bridgeBeaconsSwitchTheEventAtOnceAndAFloorChangeOnTheThirdPass() {
        load(profile(event(1, ROOM, CORNERS),
                event(2, ROOM, beacon(5, 2, 2, ",'bridge':true"), beacon(6, 4, 2, ",'bridge':true")),
                event(3, ROOM, beacon(7, 2, 2, ""))));
        // The bridge beacons of event 2 are much stronger than corner beacon 1 of event 1, and a
        // single pass is enough to make event 2 current.
        hear(1, -80);
        hear(5, -60);
        hear(6, -70);
        pass();
        assertEquals(2, EnvironmentInfo.getInstance().getCurrentEventId());

        // With the bridge readings gone, beacon 7 of event 3 is the strongest, yet the event only
        // changes on the third pass in a row.
        EnvironmentInfo.getInstance().getAllBeacons().get(id(5)).clearAllRssi();
        EnvironmentInfo.getInstance().getAllBeacons().get(id(6)).clearAllRssi();
        hear(7, -50);
        pass();
        pass();
        assertEquals(2, EnvironmentInfo.getInstance().getCurrentEventId());
        pass();
        assertEquals(3, EnvironmentInfo.getInstance().getCurrentEventId());
    }

    @Test
    public void withNoEventChosenThePassGivesMinus2() {
        // An empty profile picks no event, leaving the id at -1.
        load(profile());
        assertEquals(-1, EnvironmentInfo.getInstance().getCurrentEventId());
        assertEquals(-2, pass().getErrCode());
    }

    @Test
    public void tooFarFromTheTopBeaconFallsBackToTheBlendOfTheTwoStrongestAndOutsideThePolygonsIsOutOfBound() {
        // beaconsForCalDistance 5 with signalsForAverage 10 gives the 0.3 ratio: x = 2 + 0.3 × (18
        // − 2) = 6.8.
        String tooFar = "'beaconsForCalDistance':5,'signalsForAverage':10,"
                + "'fingerPrint':[{'rssi':-40,'distance':0},{'rssi':-100,'distance':3}]";
        String beacons = beacon(1, 2, 2, "") + "," + beacon(2, 18, 2, "") + "," + beacon(3, 10, 8, "");
        Runnable hearAll = () -> {
            hear(1, -82);
            hear(2, -84);
            hear(3, -86);
        };
        load(profile(event(1, tooFar, beacons)));
        hearAll.run();
        BluepinResult result = pass();
        assertEquals(0, result.getErrCode());
        // ratio (5 - 2) / 10 of the way from beacon 1 to beacon 2
        assertEquals(6.8, result.getX(), 1e-9);
        // Beacons 1 and 2 both sit at y 2, so the blend keeps y at 2.
        assertEquals(2, result.getY(), 1e-9);
        assertFalse(PositionInfo.getInstance().isOutOfBound());

        // The same readings again, now with an outbound rectangle from (5, 0) to (9, 4) around
        // (6.8, 2), so the result is flagged out of bound and the debug URL carries out=1.
        load(profile(event(1, tooFar + ",'polygons':[{'inbound':false,'points':[[5,0],[9,0],[9,4],[5,4]]}]", beacons)));
        hearAll.run();
        result = pass();
        assertTrue(PositionInfo.getInstance().isOutOfBound());
        assertTrue(result.getDebugUrl(), result.getDebugUrl().contains("&out=1&"));
    }

    @Test
    public void corridorBeaconsBlendByTheirSignalGap() {
        load(profile(event(1, ROOM, beacon(1, 10, 5, ",'corridor':true"), beacon(2, 20, 5, ",'corridor':true"))));
        hear(1, -85);
        hear(2, -88);
        // A 3 dB gap between −85 and −88 puts x at 12, a fifth of the way from beacon 1 at x 10
        // towards beacon 2 at x 20.
        assertEquals(12, pass().getX(), 1e-9);
    }

    @Test
    public void standingStillKeepsTheLastPosition() {
        load(profile(event(1, ROOM, CORNERS)));
        hearPoint(NEAR_15_3);
        BluepinResult first = pass();
        assertEquals(15, first.getX(), 0.5);

        hearPoint(NEAR_6_4);
        // The readings now point near x 6, but while PositionInfo reports standing still the pass
        // hands back the previous coordinates exactly.
        BluepinResult still = pass();
        assertEquals(first.getX(), still.getX(), 0);
        assertEquals(first.getY(), still.getY(), 0);

        // Clearing the flag lets the same readings move x to about 6.
        PositionInfo.getInstance().setStandStill(false);
        assertEquals(6, pass().getX(), 0.5);
    }

    @Test
    public void readingsOlderThanTheBeaconTimeoutStopCountingAndGiveMinus9() throws Exception {
        load(profile(event(1, ROOM, CORNERS)));
        // The Bluepin instance is built only to set the beacon timeout; sleeping 1.1 s then ages
        // the readings past it, leaving nothing to position from.
        new Bluepin(result -> { }, context()).setBeaconTimeout(-1);
        hearPoint(NEAR_15_3);
        assertEquals(0, pass().getErrCode());
        Thread.sleep(1100);
        assertEquals(-9, pass().getErrCode());
    }
}
