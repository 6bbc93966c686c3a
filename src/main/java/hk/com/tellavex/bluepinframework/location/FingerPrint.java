/*
 * Converts an RSSI value to a horizontal distance using a calibration table of RSSI and distance
 * pairs, interpolating linearly between neighbouring entries and then removing the beacon's
 * height.
 */
package hk.com.tellavex.bluepinframework.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FingerPrint {


    private List<FingerPrintDetail> fingerPrintList = new ArrayList<>();

    public List<FingerPrintDetail> getFingerPrintList() {
        return fingerPrintList;
    }

    /**
     * Keeps the caller's list itself and sorts it in place by distance, so the caller sees the new
     * order; entries added later through getFingerPrintList are not re-sorted.
     */
    public void setFingerPrintList(List<FingerPrintDetail> fingerPrintList) {
        this.fingerPrintList = fingerPrintList;

        // sort list
        Collections.sort(fingerPrintList, new Comparator<FingerPrintDetail>() {
            @Override
            public int compare(FingerPrintDetail o1, FingerPrintDetail o2) {
                return Double.compare(o1.distance,o2.distance);//x為小數值要排在前面，所以要用asc
            }
        });
    }

    /**
     * The table must hold at least one entry, and the checks assume RSSI falls as distance grows,
     * so entry 0 has the strongest signal.
     */
    public double getDistance(double currentRssi, double height) {
        double distance = 0;

        // Anything at or above the strongest entry returns 0 at once, skipping the height step;
        // anything at or below the last entry takes the last distance.
        if (currentRssi >= fingerPrintList.get(0).getRssi()) {
            return 0;
        } else if (currentRssi <= fingerPrintList.get(fingerPrintList.size() - 1).getRssi()) {
            distance = fingerPrintList.get(fingerPrintList.size() - 1).getDistance();
        } else {
            // Starting at i = size never reads past the end: the first test compares against the
            // last entry, fails in this branch, and short-circuits before get(i).
            for (int i = fingerPrintList.size(); i > 0; i--) {
                // Example: entries (-60, 1) and (-70, 3) with an RSSI of -65 give 3 - (5 / 10) × 2
                // = 2.
                if (currentRssi < fingerPrintList.get(i - 1).getRssi() && currentRssi >= fingerPrintList.get(i).getRssi()) {
                    // 內插法
                    distance =
                            fingerPrintList.get(i).getDistance()
                                            -
                            (
                                    (currentRssi - fingerPrintList.get(i).getRssi())
                                            /
                                            (fingerPrintList.get(i - 1).getRssi() - fingerPrintList.get(i).getRssi())
                            ) * (
                                    fingerPrintList.get(i).getDistance() -
                                            fingerPrintList.get(i - 1).getDistance()
                            );
                    break;
                }
            }
        }

        // 校正高度
        return calDistanceByHeight(distance, height);
    }

    /**
     * cal distance by height
     */
    private double calDistanceByHeight(double distance, double height) {
        // Example: distance 5 at height 3 gives sqrt(25 - 9) = 4, and any distance below the
        // height gives 0.
        if ((distance - height) < 0) {
            return 0;
        } else {
            return Math.sqrt(Math.pow(distance, 2) - Math.pow(height, 2));
        }
    }

    public class FingerPrintDetail {
        private double rssi;
        private double distance;

        public FingerPrintDetail(double rssi, double distance) {
            this.rssi = rssi;
            this.distance = distance;
        }

        public double getRssi() {
            return rssi;
        }

        public double getDistance() {
            return distance;
        }
    }

}
