/*
 * Holds one event's map settings, beacons, positioning options and walkable-area polygons. Beacon
 * reads these options while it stores and averages readings: signalsForAverage sizes each reading
 * queue, signalsIgnorePercentage sets how much is trimmed, kalmanFilter picks the filter branch,
 * test switches to predefined RSSI values, and fingerPrint turns RSSI into distance. contains and
 * checkGoDirectly test points and moves against the polygons, and an empty polygon list allows
 * everything.
 */
package hk.com.tellavex.bluepinframework.location;

import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class Event {

    private int eventId;
    private String mapImage;
    /**
     * Boxed, so these map values stay null until they are set.
     */
    private Float mapX1;
    private Float mapY1;

    private Float mapX2;
    private Float mapY2;

    private Float mapW;
    private Float mapH;

    private ConcurrentMap<String, Beacon> beacons;

    private int refreshRate;
    private int signalsForActive;

    /**
     * When true, Beacon.getAverageRSSI runs the readings through a Kalman filter instead of taking
     * the trimmed mean.
     */
    private boolean kalmanFilter = false;
    /**
     * In test mode, Beacon reports one reading per beacon, uses preDefinedRSSI as the average, and
     * treats any negative last reading as valid.
     */
    private boolean test = false;

    private boolean oldAPI = false;

    private boolean isReversedMap = false;

    private float degreeToNorth = 0;
    /**
     * Starts as an empty FingerPrint from the constructor, so distances can only be looked up
     * after setFingerPrintList supplies entries.
     */
    private FingerPrint fingerPrint;

    // polygons
    private List<Polygon> polygons;


    // 每次 Calculate Distance 選取的beacon數目
    private int beaconsForCalDistance;
    private int sortBeaconsRule;

    // 要取平均的rssi數目
    private int signalsForAverage;
    // 剔除 百分比
    private int signalsIgnorePercentage;

    /**
     * With no polygons yet, contains and checkGoDirectly allow every point and move.
     */
    public Event() {
        fingerPrint = new FingerPrint();
        polygons = new ArrayList<>();
    }

    public int getBeaconsForCalDistance() {
        return beaconsForCalDistance;
    }

    public void setBeaconsForCalDistance(int beaconsForCalDistance) {
        this.beaconsForCalDistance = beaconsForCalDistance;
    }

    public int getSortBeaconsRule() {
        return sortBeaconsRule;
    }

    public void setSortBeaconsRule(int sortBeaconsRule) {
        this.sortBeaconsRule = sortBeaconsRule;
    }

    /**
     * Also used as the capacity of each beacon's reading queue, applied when that queue is empty
     * or cleared.
     */
    public int getSignalsForAverage() {
        return signalsForAverage;
    }

    public void setSignalsForAverage(int signalsForAverage) {
        this.signalsForAverage = signalsForAverage;
    }

    /**
     * Beacon keeps ceil(n × (100 - value) / 100) of n readings, and trims only when that count
     * exceeds 3; so 0 keeps all readings, and so does 100, since the count drops to 0.
     */
    public int getSignalsIgnorePercentage() {
        return signalsIgnorePercentage;
    }

    public void setSignalsIgnorePercentage(int signalsIgnorePercentage) {
        this.signalsIgnorePercentage = signalsIgnorePercentage;
    }

    public int getSignalsForActive() {
        return signalsForActive;
    }

    public void setSignalsForActive(int signalsForActive) {
        this.signalsForActive = signalsForActive;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public boolean isKalmanFilter() {
        return kalmanFilter;
    }

    public void setKalmanFilter(boolean kalmanFilter) {
        this.kalmanFilter = kalmanFilter;
    }

    public boolean isOldAPI() {
        return oldAPI;
    }

    public void setOldAPI(boolean oldAPI) {
        this.oldAPI = oldAPI;
    }

    /**
     * A point passes only if it lies inside every inbound polygon and outside every outbound one,
     * and polygons with fewer than three sides are ignored. For example, with an inbound floor
     * outline and an outbound pillar, a point on the floor away from the pillar passes.
     */
    public boolean contains(Point point) {
        if (polygons.size() == 0) {
            return true;
        } else {
            for (Polygon polygon : polygons) {
                if (polygon.getSides().size() >= 3) {
                    if (polygon.isInbound()) {
                        // inbound if contains
                        if (!polygon.contains(point)) {
                            return false;
                        }
                    } else {
                        // outbound if not contains
                        if (polygon.contains(point)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

    }

    /**
     * A move is blocked if the segment from current to next crosses any polygon with at least
     * three sides, whether that polygon is inbound or outbound.
     */
    public boolean checkGoDirectly(Point current, Point next) {
        if (polygons.size() == 0) {
            return true;
        } else {
            for (Polygon polygon : polygons) {
                if (polygon.getSides().size() >= 3) {
                    if (polygon.hasIntersection(current, next)) {
                        // not walkable cross
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public boolean isReversedMap() {
        return isReversedMap;
    }

    public void setReversedMap(boolean reversedMap) {
        isReversedMap = reversedMap;
    }

    public float getDegreeToNorth() {
        return degreeToNorth;
    }

    public void setDegreeToNorth(float degreeToNorth) {
        this.degreeToNorth = degreeToNorth;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public ConcurrentMap<String, Beacon> getBeacons() {
        return beacons;
    }

    public void setBeacons(ConcurrentMap<String, Beacon> beacons) {
        this.beacons = beacons;
    }

    public FingerPrint getFingerPrint() {
        return fingerPrint;
    }

    public void setFingerPrint(FingerPrint fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public String getMapImage() {
        return mapImage;
    }

    public void setMapImage(String mapImage) {
        this.mapImage = mapImage;
    }

    public Float getMapX1() {
        return mapX1;
    }

    public void setMapX1(Float mapX1) {
        this.mapX1 = mapX1;
    }

    public Float getMapX2() {
        return mapX2;
    }

    public void setMapX2(Float mapX2) {
        this.mapX2 = mapX2;
    }

    public Float getMapY1() {
        return mapY1;
    }

    public void setMapY1(Float mapY1) {
        this.mapY1 = mapY1;
    }

    public Float getMapY2() {
        return mapY2;
    }

    public void setMapY2(Float mapY2) {
        this.mapY2 = mapY2;
    }

    public Float getMapW() {
        return mapW;
    }

    public void setMapW(Float mapW) {
        this.mapW = mapW;
    }

    public Float getMapH() {
        return mapH;
    }

    public void setMapH(Float mapH) {
        this.mapH = mapH;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    /**
     * Must not be null, because contains and checkGoDirectly call size() on it.
     */
    public void setPolygons(List<Polygon> polygons) {
        this.polygons = polygons;
    }

}
