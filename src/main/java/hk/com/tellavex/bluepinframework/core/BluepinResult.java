/*
 * Carries one positioning outcome handed to BluepinDelegate: the event id, x and y, a heading,
 * status flags, an error code, the beacons used and a debug string. The single-int constructor
 * builds an error or placeholder result with zero coordinates, while the full constructor takes
 * every value from the caller. Both constructors record the creation time and read the stand-still
 * flag from PositionInfo rather than from the caller. Only debugUrl can change after construction.
 * A flag shared by the whole class reports a direction-rule change once, to whichever caller
 * checks it first.
 */
package hk.com.tellavex.bluepinframework.core;

import hk.com.tellavex.bluepinframework.location.Beacon;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.location.Sensor;

import java.util.Date;

public class BluepinResult {
    /**
     * Taken from MyConfig when the result is created, so it reflects the configuration at that
     * moment.
     */
    private final String version = MyConfig.getVersion();
    private int eventId;
    private double x, y;
    private float direction;
    private String debugUrl;
    private boolean isInterfered;
    private boolean isShiftedResult;
    private boolean isPredictedResult;
    private boolean isStandStill;
    private int errCode;
    private Date updateDate;
    private Beacon sortedBeacons[];
    private int adjustCounter;
    private int backwardCounter;
    /**
     * Static, so it is shared by all results and all callers.
     */
    private static boolean isDirectionRuleChanged;

    public BluepinResult(int anErrCode) {
        this.eventId = 0;
        this.x = 0;
        this.y = 0;
        // Falls back to 0 when no Sensor instance exists yet, e.g. before the first pass starts
        // the sensor; isInterfered stays false and debugUrl stays null.
        direction = Sensor.getInstance() == null ? 0 : Sensor.getInstance().getDirection();
        this.isShiftedResult = false;

        this.isPredictedResult = false;
        this.isStandStill = PositionInfo.getInstance().isStandStill();
        this.adjustCounter = 0;
        this.backwardCounter = 0;
        errCode = anErrCode;
        updateDate = new Date();
        this.sortedBeacons = null;
    }

    public BluepinResult(int eventId, double x, double y, float direction, boolean isInterfered,
                         boolean isShiftedResult, boolean isPredictedResult, int adjustCounter, int backwardCounter, Beacon sortedBeacons[], int errCode) {
        this.eventId = eventId;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.isInterfered = isInterfered;
        this.isShiftedResult = isShiftedResult;

        this.isPredictedResult = isPredictedResult;
        // Ignores any caller-supplied value; stand-still always comes from PositionInfo at
        // construction.
        this.isStandStill = PositionInfo.getInstance().isStandStill();
        this.adjustCounter = adjustCounter;
        this.backwardCounter = backwardCounter;
        this.errCode = errCode;
        updateDate = new Date();
        // The array is stored as given and getSortedBeacons returns that same array; error results
        // hold null here.
        this.sortedBeacons = sortedBeacons;
    }

    public int getEventId() {
        return eventId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public float getDirection() {
        return direction;
    }


    /**
     * Read-and-clear: after one setDirectionRuleChanged, the first check returns true and every
     * later check returns false until it is set again.
     */
    public static boolean isDirectionRuleChanged() {
        if (isDirectionRuleChanged) {
            isDirectionRuleChanged = false;
            return true;
        } else {
            return false;
        }

    }

    public static void setDirectionRuleChanged() {

        isDirectionRuleChanged = true;
    }

    public boolean isPredictedResult() {
        return isPredictedResult;
    }

    public boolean isShiftedResult() {
        return isShiftedResult;
    }

    public boolean isStandStill() {
        return isStandStill;
    }

    public boolean isInterfered() {
        return isInterfered;
    }

    public String getDebugUrl() {
        return debugUrl;
    }

    public int getAdjustCounter() {
        return adjustCounter;
    }

    public int getBackwardCounter() {
        return backwardCounter;
    }

    /**
     * Bluepin uses this to blank the value outside debug mode or to store an exception message.
     */
    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getVersion() {
        return version;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public Beacon[] getSortedBeacons() {
        return sortedBeacons;
    }
}
