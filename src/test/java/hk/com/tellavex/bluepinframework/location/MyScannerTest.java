/*
 * Checks how a profile's JSON fills the EnvironmentInfo singleton, and how each of MyScanner's two
 * scan callbacks hands an advertisement to the matching profile beacon. The profile tests cover
 * the mapping of keys onto Event and Beacon, the defaults kept for absent keys, which event stays
 * current across reloads, and the handling of text that fails to parse. The scan test starts and
 * stops each callback in turn, advertising one matching and one non-matching packet while it runs,
 * and finally counts what each beacon received.
 */
package hk.com.tellavex.bluepinframework.location;

import static hk.com.tellavex.bluepinframework.TestSupport.*;
import static org.junit.Assert.*;

import hk.com.tellavex.bluepinframework.utility.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyScannerTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void profileKeysFillEventsFingerPrintPolygonsAndBeacons() {
        load(profile(
                event(3, ROOM + ",'mapX1':1.5,'kalmanFilter':true,'oldAPI':true,'reversedMap':true,'degreeToNorth':30",
                        beacon(1, 2, 4, ",'height':1,'corridor':true,'bridge':true,'disableChangeFloor':true,'preDefinedRSSI':-70")),
                event(5, "'polygons':[{'inbound':false,'points':[[0,0],[2,0],[2,2],[0,2]]}]", beacon(2, 1, 1, ""))));

        EnvironmentInfo info = EnvironmentInfo.getInstance();
        assertTrue(info.isProfileLoaded());
        assertFalse(info.isProfileLoading());
        // After reset no event is current, and loading this profile makes event 3 current.
        assertEquals(3, info.getCurrentEventId());
        Event first = info.getEvents().get(3);
        assertEquals(1.5f, first.getMapX1(), 0);
        assertTrue(first.isKalmanFilter() && first.isOldAPI() && first.isReversedMap() && !first.isTest());
        assertEquals(30, first.getDegreeToNorth(), 0);
        assertEquals(5, first.getBeaconsForCalDistance());
        assertEquals(10, first.getSignalsForAverage());
        // The parsed fingerprint turns −70 into a distance of 15.
        assertEquals(15, first.getFingerPrint().getDistance(-70, 0), 1e-9);
        // The parsed bounds let x 19 in and keep x 21 out at the same y.
        assertTrue(first.contains(new Point(19, 9)));
        assertFalse(first.contains(new Point(21, 9)));

        Beacon beacon = info.getAllBeacons().get(id(1));
        // The global map and the event's map hold the same Beacon object, so a reading heard
        // through one is seen through the other.
        assertSame(beacon, first.getBeacons().get(id(1)));
        assertEquals(3, beacon.getEventId());
        assertEquals(4, beacon.getCoordinateY(), 0);
        assertEquals(1, beacon.getHeight(), 0);
        assertTrue(beacon.isCorridor() && beacon.isBridge() && beacon.isDisableChangeFloor() && !beacon.isDisablePrediction());
        assertEquals(-70, beacon.getPreDefinedRSSI(), 0);

        // absent keys keep the class defaults
        Event second = info.getEvents().get(5);
        // mapX1 is a boxed value and stays null when the key is missing.
        assertNull(second.getMapX1());
        assertFalse(second.isOldAPI());
        assertFalse(second.getPolygons().get(0).isInbound());
        assertEquals(5, info.getAllBeacons().get(id(2)).getEventId());
    }

    @Test
    public void currentEventStaysWhenTheNewProfileHasItAndBadTextKeepsTheOldProfile() {
        load(profile(event(3, ROOM), event(5, ROOM)));
        // Event 5 is made current by hand, so the reloads below test whether that choice survives.
        EnvironmentInfo.getInstance().setCurrentEventId(5);
        // Event 5 is in the new profile, so it stays current even though its content changed.
        load(profile(event(4, ROOM), event(5, ROOM, beacon(1, 1, 1, ""))));
        assertEquals(5, EnvironmentInfo.getInstance().getCurrentEventId());
        // Event 5 is gone now, and the only event left, 6, becomes current.
        load(profile(event(6, ROOM)));
        assertEquals(6, EnvironmentInfo.getInstance().getCurrentEventId());

        EnvironmentInfo.getInstance().setProfileLoading(true);
        // The text is cut off, so parsing fails: the loading flag is still cleared, and the
        // previous profile stays with event 6 current.
        load("{'events': [");
        assertFalse(EnvironmentInfo.getInstance().isProfileLoading());
        assertEquals(6, EnvironmentInfo.getInstance().getCurrentEventId());
        assertTrue(EnvironmentInfo.getInstance().getEvents().containsKey(6));
    }

    @Test
    public void bothCallbacksHandProfileBeaconReadingsToTheirBeacon() {
        load(profile(event(1, ROOM, beacon(1, 2, 2, ""), beacon(2, 4, 4, ""))));
        MyScanner scanner = MyScanner.getMyScanner();
        Beacon first = EnvironmentInfo.getInstance().getAllBeacons().get(id(1));
        Beacon second = EnvironmentInfo.getInstance().getAllBeacons().get(id(2));

        // Both callbacks are run in turn, and each must route its reading to the right beacon.
        scanner.startScan(scanner.mScanCallback);
        advertise(UUID_TEXT, 1, -61);
        // Same minor 2 but a different UUID, so this reading must not reach beacon 2.
        advertise(FOREIGN_UUID, 2, -50);
        scanner.stopScan(scanner.mScanCallback);
        assertFalse(scanning());

        scanner.startScan(scanner.mLeScanCallback);
        advertise(UUID_TEXT, 2, -62);
        // Minor 9 isn't in the profile, so this reading is dropped.
        advertise(UUID_TEXT, 9, -50);
        scanner.stopScan(scanner.mLeScanCallback);
        assertFalse(scanning());

        // Each beacon holds exactly one reading, which proves that the foreign-UUID and
        // unknown-minor packets went nowhere.
        assertEquals(-61, first.getLastRSSI(), 0);
        assertEquals(1, first.toList().size());
        assertEquals(-62, second.getLastRSSI(), 0);
        assertEquals(1, second.toList().size());
    }
}
