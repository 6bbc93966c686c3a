/*
 * Tracks one beacon's recent signal readings and turns them into a smoothed RSSI, a distance and a
 * sort order for choosing beacons to locate from. setRssi stamps each reading with the current
 * time and keeps it in a bounded queue sized by the current event. getCount, getAverageRSSI and
 * isValid look only at readings stamped after MyConfig.getExpiredTime(). getAverageRSSI feeds
 * getDistance, which looks the value up in the current event's FingerPrint, and getTunedDistance
 * and compare build on both. Most of these methods fetch the current event from the
 * EnvironmentInfo singleton, so that event id must be present in its events map; setRssi only
 * checks that the id is not negative.
 */
package hk.com.tellavex.bluepinframework.location;

import hk.com.tellavex.bluepinframework.utility.BoundedQueue;
import hk.com.tellavex.bluepinframework.utility.KalmanFilter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Beacon {

    private String id;
    private String macAddress;
    private String alias;
    private double coordinateX;
    private double coordinateY;
    /**
     * Starts with room for 20 readings, but setRssi and clearAllRssi replace it with a queue sized
     * by the current event's getSignalsForAverage().
     */
    private BoundedQueue<Rssi> rSSIList = new BoundedQueue<>(20);
    /**
     * -1 means the beacon belongs to no event, and isValid then returns false.
     */
    private int eventId = -1;
    private boolean isTest;
    /**
     * Cache for the Kalman branch of getAverageRSSI: filteredRSSI is reused while
     * myUpdateFilterTime still equals MyConfig.getUpdateFilterTime(), and it is recomputed once
     * that config value changes.
     */
    private double filteredRSSI;
    private String myUpdateFilterTime = "0001";
    private int zeroCounter;
    private boolean isCorridor;
    private boolean isBridge;
    private boolean disablePrediction;
    private boolean disableDirection;
    private boolean disableCorridorAdjust;
    private boolean disableChangeFloor;
    private int group;
    private int minRssiGroup;
    /**
     * Passed to FingerPrint.getDistance, which removes it from the looked-up distance as the
     * vertical leg of a right triangle.
     */
    private double height;
    /**
     * Returned as the average RSSI while the current event is in test mode.
     */
    private double preDefinedRSSI;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Comparator order for beacons, where a negative result puts o1 first. Outside test mode, a
     * beacon with no unexpired readings goes after one that has some. When both averages are zero,
     * position decides. Otherwise the stronger average goes first, which is why o2 and o1 are
     * swapped in the final Double.compare. isFirstCompare switches on the bridge rule.
     */
    public static int compare(Beacon o1, Beacon o2, boolean isFirstCompare) {
        if (
                (o1.getCount() == 0 && o2.getCount() == 0) ||
                        EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
            // If only one average is zero, or in test mode with non-zero averages, control falls
            // through to the RSSI rules below.
            if (o1.getAverageRSSI() == 0 && o2.getAverageRSSI() == 0) {
                // 如果 rssi = 0 排序方法：
                // 1. X desc
                // 2. Y desc
                if (o1.getCoordinateX() != o2.getCoordinateX()) {
                    return Double.compare(o2.getCoordinateX(), o1.getCoordinateX());
                } else {
                    return Double.compare(o2.getCoordinateY(), o1.getCoordinateY());
                }
            }
        } else {
            // At most one count can be zero here, since the both-zero case took the branch above;
            // that beacon sorts after the other.
            if (o1.getCount() == 0) {
                return 1;
            }
            if (o2.getCount() == 0) {
                return -1;
            }
        }

        if (isFirstCompare) {
            // Bridge rule: a bridge beacon goes first when its average is negative, beats a
            // non-bridge by more than MyConfig.getBridgeRssiDiff(), and is above
            // MyConfig.getFirstBridgeRssi(). For example, with a diff of -5 and a threshold of
            // -80, a bridge at -72 goes ahead of a non-bridge at -70, which the plain RSSI order
            // would not do.
            if (o1.isBridge() && o1.getAverageRSSI() < 0 && o1.getAverageRSSI() > (o2.getAverageRSSI() + MyConfig.getBridgeRssiDiff()) && o1.getAverageRSSI() > MyConfig.getFirstBridgeRssi() && !o2.isBridge()) {
                return -1;
            }
            if (o2.isBridge() && o2.getAverageRSSI() < 0 && o2.getAverageRSSI() > (o1.getAverageRSSI() + MyConfig.getBridgeRssiDiff()) && o2.getAverageRSSI() > MyConfig.getFirstBridgeRssi() && !o1.isBridge()) {
                return 1;
            }
        }
        // rssi 起大就排上
        return Double.compare(o2.getAverageRSSI(), o1.getAverageRSSI());
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getAlias() {
        return alias;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    public double getCoordinateX() {
        return coordinateX;
    }

    /**
     * Returns the live queue, not a copy; toList gives a separate list.
     */
    public BoundedQueue<Beacon.Rssi> getrSSIList() {
        return rSSIList;
    }

    public double getCoordinateY() {
        return coordinateY;
    }

    void setCoordinateX(double coordinateX) {
        this.coordinateX = coordinateX;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getEventId() {
        return eventId;
    }

    void setCoordinateY(double coordinateY) {
        this.coordinateY = coordinateY;
    }

    void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public double getPreDefinedRSSI() {
        return preDefinedRSSI;
    }

    public void setPreDefinedRSSI(double preDefinedRSSI) {
        this.preDefinedRSSI = preDefinedRSSI;
    }

    /**
     * Distance to this beacon from its average RSSI, adjusted so that its circle and
     * anotherBeacon's circle touch or overlap. Aliases that are the same reference count as one
     * beacon and get the raw distance.
     */
    public double getTunedDistance(Beacon anotherBeacon) {

        if (this.alias == anotherBeacon.alias) {
            // same beacon
            return getDistance(getAverageRSSI());
        } else {
            // different beacon
            double distance = getDistance(getAverageRSSI());

            // distance between two signals
            double distanceBetweenTwoSignals = Math.hypot(
                    Math.abs(anotherBeacon.getCoordinateX() - this.getCoordinateX()),
                    Math.abs(anotherBeacon.getCoordinateY() - this.getCoordinateY()));

            // Example: distances 2 and 3 with beacons 10 apart do not meet, so this distance
            // becomes 10 - 3 = 7. Distances 10 and 2 with beacons 3 apart put the other circle
            // inside, so this distance becomes 2 + 3 = 5.
            if (distance + anotherBeacon.getDistance(anotherBeacon.getAverageRSSI()) < distanceBetweenTwoSignals) {
                // circles do not meet: stretch to touch the other circle
                distance = distanceBetweenTwoSignals - anotherBeacon.getDistance(anotherBeacon.getAverageRSSI());

            } else if (distance > (anotherBeacon.getDistance(anotherBeacon.getAverageRSSI()) + distanceBetweenTwoSignals)) {
                // other circle lies inside: shrink to touch it
                distance = anotherBeacon.getDistance(anotherBeacon.getAverageRSSI()) + distanceBetweenTwoSignals;
            }
            return distance;
        }

    }

    /**
     * 更新beacon 加入新的 rssi
     */
    public void setRssi(double rssi) {

        // no current event. ignore it.
        if (EnvironmentInfo.getInstance().getCurrentEventId() < 0) {
            return;
        }

        // An empty queue is rebuilt before adding, so the first reading resizes it to the current
        // event's getSignalsForAverage().
        if (rSSIList.size() == 0) {
            int signalsForAverage = EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getSignalsForAverage();
            rSSIList = new BoundedQueue<>(signalsForAverage);
        }

        // One entry is dropped before adding when the queue is full, so it never holds more
        // readings than its capacity.
        if (rSSIList.isFull()) {

            rSSIList.remove();
        }
        // The expiry checks in getCount and getAverageRSSI compare against this time stamp.
        rSSIList.add(new Rssi(rssi, new Timestamp((new Date()).getTime())));
    }

    /**
     * Time of the newest reading, or the present time when the queue has none, so a beacon without
     * readings looks freshly updated.
     */
    public Date getLastUpdateTime() {
        if (rSSIList.getLast() != null) {
            return rSSIList.getLast().getUpdatedTime();
        } else {
            return new Date();
        }
    }

    /**
     * In test mode a beacon is valid once its newest reading is negative; an empty queue makes
     * getLastRSSI() return 0 and so counts as invalid. Outside test mode the beacon needs at least
     * one unexpired reading.
     */
    public boolean isValid() {

        if (this.eventId == -1) {
            return false;
        }

        boolean valid = false;
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
            // 如果是測試模式, 把小於0的beacon都算做 有效
            if (getLastRSSI() < 0) {
                valid = true;
            }
        } else {
            if (getCount() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * 返回當下有效的rssi數目, 如果是測試模式一律返回1
     */
    public int getCount() {
        // Test mode returns 1 even for an empty queue; getAverageRSSI guards against that by
        // checking the queue size first.
        int result = 0;

        if (rSSIList == null) {
            return 0;
        }
        // 如果是測試模式一律返回1
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
            result = 1;
        } else {
            for (Rssi rssi : rSSIList) {
                if (rssi.updated_time.after(MyConfig.getExpiredTime()) || EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
                    result++;
                }
            }
        }
        return result;

    }

    /**
     * Copies the queue's Rssi references into a new list in iteration order, so adding to or
     * removing from the result leaves the queue alone.
     */
    public List<Rssi> toList() {
        List<Rssi> result = new ArrayList<>();
        for (Rssi rssi : rSSIList) {
            result.add(rssi);
        }
        return result;
    }

    /**
     * 0 stands for no reading, and isValid relies on this because it tests real readings for being
     * negative.
     */
    public double getLastRSSI() {

        if (rSSIList == null || rSSIList.getLast() == null) {
            return 0;
        }
        return rSSIList.getLast().getRssi();

    }

    /**
     * 根據rssi 計算出距離
     */
    public double getDistance(double rssi) {

        // Passes this beacon's height along so the fingerprint lookup can apply its height
        // correction.
        return EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getFingerPrint().getDistance(rssi, height);
    }

    /**
     * Returns 0 when there are no unexpired readings. In test mode it returns the predefined value
     * once any reading exists. Otherwise the current event picks either a Kalman estimate or a
     * trimmed mean.
     */
    public double getAverageRSSI() {

        double result = 0;
        // no rssi value so far
        if (rSSIList == null ||
                rSSIList.size() == 0 ||
                getCount() == 0) {
            return 0;
        }

        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
            return preDefinedRSSI;
        }

        // case 1: using kalman filter
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isKalmanFilter()) {


            // Returning the cached value means repeated calls with an unchanged stamp do not feed
            // the same readings through the filter again.
            if (myUpdateFilterTime.equals(MyConfig.getUpdateFilterTime())) {
                return filteredRSSI;
            } else {
                // The key is built before myUpdateFilterTime is refreshed, so it carries the stamp
                // of the previous computation. Each unexpired reading is fed in queue order, and
                // only the last output is kept.
                String filterKey = getId() + myUpdateFilterTime;
                filteredRSSI = 0;
                for (Rssi rssi : rSSIList) {

                    if (rssi.getUpdatedTime().after(MyConfig.getExpiredTime())) {
                        filteredRSSI = KalmanFilter.filter(rssi.getRssi(), filterKey);
                    }
                }
                myUpdateFilterTime = MyConfig.getUpdateFilterTime();
                return filteredRSSI;
            }
        } else {
            // case 2: average influence rssi

            List<Rssi> buffer = new ArrayList<>();
            for (Rssi rssi : rSSIList) {
                if (rssi.getUpdatedTime().after(MyConfig.getExpiredTime()) || EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
                    buffer.add(rssi);
                }
            }

            // sort list
            Collections.sort(buffer, new Comparator<Rssi>() {
                @Override
                public int compare(Rssi o1, Rssi o2) {
                    return Double.compare(o2.getRssi(), o1.getRssi());// 大數值排在前面, desc
                }
            });

            int startIndex = 0;
            // 留下來的數目
            float percentage = EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getSignalsIgnorePercentage();
            // Example: 10 unexpired readings with a 50 percent ignore setting give size = ceil(10
            // × 0.5) = 5. Since 5 > 3, startIndex = (10 - 5) / 2 = 2, and entries 2 to 6 of the
            // descending list are averaged.
            int size = (int) Math.ceil(buffer.size() * ((100.0F - percentage) / 100.0F));

            // trim both ends only when more than 3 signals remain
            if (size > 3) {
                // Integer division puts the extra dropped reading at the weak end when an odd
                // number is removed; in the example above, the two strongest and the three weakest
                // readings are dropped.
                startIndex = (buffer.size() - size) / 2;
                buffer = buffer.subList(startIndex, startIndex + size);
            }

            for (Rssi rssi : buffer) {

                result += rssi.rssi;
            }
            result = result / buffer.size();
        }

        return result;
    }

    public boolean isTest() {
        return isTest;
    }

    public void setTest(boolean test) {
        isTest = test;
    }

    public int getZeroCounter() {
        return zeroCounter;
    }

    public void setZeroCounter(int zeroCounter) {
        this.zeroCounter = zeroCounter;
    }

    public boolean isCorridor() {
        return isCorridor;
    }

    public void setCorridor(boolean corridor) {
        isCorridor = corridor;
    }

    public boolean isBridge() {
        return isBridge;
    }

    public void setBridge(boolean bridge) {
        isBridge = bridge;
    }

    public boolean isDisablePrediction() {
        return disablePrediction;
    }

    public void setDisablePrediction(boolean disablePrediction) {
        this.disablePrediction = disablePrediction;
    }

    public boolean isDisableDirection() {
        return disableDirection;
    }

    public void setDisableDirection(boolean disableDirection) {
        this.disableDirection = disableDirection;
    }

    public boolean isDisableCorridorAdjust() {
        return disableCorridorAdjust;
    }

    public void setDisableCorridorAdjust(boolean disableCorridorAdjust) {
        this.disableCorridorAdjust = disableCorridorAdjust;
    }

    public boolean isDisableChangeFloor() {
        return disableChangeFloor;
    }

    public void setDisableChangeFloor(boolean disableChangeFloor) {
        this.disableChangeFloor = disableChangeFloor;
    }

    /**
     * Empties the readings by replacing the queue with a new one sized for the current event,
     * discarding any capacity taken from an earlier event.
     */
    public void clearAllRssi() {
        int signalsForAverage = EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getSignalsForAverage();
        rSSIList = new BoundedQueue<>(signalsForAverage);
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getMinRssiGroup() {
        return minRssiGroup;
    }

    public void setMinRssiGroup(int minRssiGroup) {
        this.minRssiGroup = minRssiGroup;
    }

    /**
     * 內部類只是用來儲存 RSSI value 的時候 加上特定的時間點, 用來排除過期的 rssi value
     */
    public class Rssi {

        private double rssi;
        /**
         * Compared against MyConfig.getExpiredTime() to decide whether a reading still counts; the
         * single-argument constructor leaves it unset.
         */
        private Timestamp updated_time;

        public Rssi(double rssi, Timestamp updated_time) {
            this.rssi = rssi;
            this.updated_time = updated_time;
        }

        public Rssi(double rssi) {
            this.rssi = rssi;
        }

        public double getRssi() {
            return rssi;
        }

        public Timestamp getUpdatedTime() {
            return updated_time;
        }

    }
}
