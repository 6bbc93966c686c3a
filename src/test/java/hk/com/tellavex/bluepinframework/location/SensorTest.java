/*
 * Feeds Robolectric sensor events into location.Sensor and checks the values it publishes through
 * PositionInfo: step counts, heading and its direction rule, setting north, stand-still and
 * magnetic interference, and the learned step length. setUp registers shadow sensors of five types
 * before it creates and starts the Sensor. send looks each sensor up by type and stamps the event
 * with a millisecond time, so step timing can be controlled without waiting; only the stand-still
 * test really sleeps. The closest-beacon test also loads a profile, because the direction it
 * checks depends on heard beacons.
 */
package hk.com.tellavex.bluepinframework.location;

import static android.hardware.Sensor.*;
import static hk.com.tellavex.bluepinframework.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;

import hk.com.tellavex.bluepinframework.core.BluepinResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device's sensors played through location.Sensor, as Bluepin starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    private SensorManager manager;
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        reset();
        // The five sensors are added before the Sensor is created and started, and send later
        // finds each one by type through getDefaultSensor.
        manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD, TYPE_LINEAR_ACCELERATION, TYPE_GAME_ROTATION_VECTOR, TYPE_STEP_DETECTOR}) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
        }
        sensor = Sensor.createInstance(manager);
        sensor.start();
    }

    private void send(int type, long timeMs, float... values) {
        // Times are in milliseconds and converted to nanoseconds; for example, 600 ms becomes
        // 600,000,000 ns.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(type)).setValues(values).setTimestamp(timeMs * 1_000_000).build());
    }

    /** A flat phone whose top points heading degrees east of north. */
    private void sendCompass(double heading) {
        double radians = Math.toRadians(heading);
        // The horizontal field has a magnitude of 30, turned by the heading; at 90 degrees it is
        // (−30, 0), with a constant −40 on z.
        send(TYPE_MAGNETIC_FIELD, 0, (float) (-30 * Math.sin(radians)), (float) (30 * Math.cos(radians)), -40);
    }

    private static double offNorth(double degrees) {
        // Folds any angle into [0, 360) and returns its distance from north; for example, 358
        // gives 2 and −5 gives 5.
        double off = ((degrees % 360) + 360) % 360;
        return Math.min(off, 360 - off);
    }

    @Test
    public void stepsComeFromAccelerationPeaksOrTheBuiltInDetector() {
        // Resting at about gravity, a rise to 12 at 100 ms is the first peak, and the peak at 600
        // ms is the second.
        send(TYPE_ACCELEROMETER, 0, 0, 0, 9.8f);
        send(TYPE_ACCELEROMETER, 100, 0, 0, 12);
        send(TYPE_ACCELEROMETER, 200, 0, 0, 9.8f);
        // a second peak within the minimum time between steps
        send(TYPE_ACCELEROMETER, 300, 0, 0, 12);
        send(TYPE_ACCELEROMETER, 400, 0, 0, 9.8f);
        send(TYPE_ACCELEROMETER, 600, 0, 0, 12);
        assertEquals(2, PositionInfo.getInstance().getStepCounter());

        // the built-in detector counts, and silences the software one for a second
        send(TYPE_STEP_DETECTOR, 700, 1);
        send(TYPE_ACCELEROMETER, 800, 0, 0, 9.8f);
        send(TYPE_ACCELEROMETER, 1000, 0, 0, 12);
        assertEquals(3, PositionInfo.getInstance().getStepCounter());
    }

    @Test
    public void headingsAroundNorthArePublishedAsNorth() {
        // A flat-phone gravity reading is sent before the compass readings.
        send(TYPE_ACCELEROMETER, 0, 0, 0, 9.81f);
        for (int i = 0; i < 4; i++) {
            sendCompass(90);
        }
        assertEquals(90, PositionInfo.getInstance().getNativeDirection(), 1);
        for (int i = 0; i < 4; i++) {
            // The readings alternate between 2 and 358; a plain average would give 180, yet the
            // published heading stays within a degree of north.
            sendCompass(i % 2 == 0 ? 2 : 358);
        }
        assertEquals(0, offNorth(PositionInfo.getInstance().getNativeDirection()), 1);
        assertEquals(4, PositionInfo.getInstance().getDirectionRule());
    }

    @Test
    public void setToNorthMakesThePresentPoseNorthUntilReset() {
        float[] pose = {0.683f, 0.183f, 0.183f, 0.683f};
        send(TYPE_GAME_ROTATION_VECTOR, 0, pose);
        // Before setToNorth, this pose reads more than 10 degrees off north.
        assertTrue(offNorth(sensor.getDirectionFromGameRotationVector(0)) > 10);

        PositionInfo.getInstance().setToNorth();
        for (int i = 0; i < 4; i++) {
            send(TYPE_GAME_ROTATION_VECTOR, 0, pose);
        }
        // After setToNorth, the same pose reads as north and the rule becomes 1; after resetNorth,
        // it returns to 4.
        assertEquals(0, offNorth(PositionInfo.getInstance().getNativeDirection()), 0.01);
        assertEquals(1, PositionInfo.getInstance().getDirectionRule());

        PositionInfo.getInstance().resetNorth();
        for (int i = 0; i < 4; i++) {
            send(TYPE_GAME_ROTATION_VECTOR, 0, pose);
        }
        assertEquals(4, PositionInfo.getInstance().getDirectionRule());
    }

    @Test
    public void aNewClosestBeaconChangesTheDirectionRuleOnce() {
        load(profile(event(1, ROOM, beacon(1, 2, 2, ""), beacon(2, 18, 2, ""))));
        hear(1, -70);
        hear(2, -60);
        // Reading the direction and then passing beacon 1 sets the starting closest beacon, so
        // nothing is flagged yet.
        sensor.getDirection();
        sensor.getDirectionByBeacon(EnvironmentInfo.getInstance().getAllBeacons().get(id(1)), 0);
        assertFalse(BluepinResult.isDirectionRuleChanged());

        sensor.getDirectionByBeacon(EnvironmentInfo.getInstance().getAllBeacons().get(id(2)), 0);
        // Beacon 2 is heard louder, so passing it flags a change; reading the flag clears it, and
        // the next rotation event publishes rule 2.
        assertTrue(BluepinResult.isDirectionRuleChanged());
        assertFalse(BluepinResult.isDirectionRuleChanged());
        send(TYPE_GAME_ROTATION_VECTOR, 0, 0.683f, 0.183f, 0.183f, 0.683f);
        assertEquals(2, PositionInfo.getInstance().getDirectionRule());
    }

    @Test
    public void standStillAfterAQuietSecondAndInterferenceFromTheMagnetometer() throws Exception {
        // Movement of 1 on each axis is not standing still, and a small 0.1 only counts once a
        // full quiet second has passed.
        send(TYPE_LINEAR_ACCELERATION, 0, 1, 1, 1);
        assertFalse(PositionInfo.getInstance().isStandStill());
        send(TYPE_LINEAR_ACCELERATION, 0, 0.1f, 0, 0);
        assertFalse(PositionInfo.getInstance().isStandStill());
        Thread.sleep(1100);
        send(TYPE_LINEAR_ACCELERATION, 0, 0.1f, 0, 0);
        assertTrue(PositionInfo.getInstance().isStandStill());

        // largest axis plus half the smallest: 50 + 15 reaches 60
        send(TYPE_MAGNETIC_FIELD, 0, 50, -40, 30);
        assertTrue(PositionInfo.getInstance().isInterfered());
        // By magnitude the largest axis is 40 and the smallest is 0, which gives 40, below 60.
        send(TYPE_MAGNETIC_FIELD, 0, 0, 30, -40);
        assertFalse(PositionInfo.getInstance().isInterfered());
    }

    @Test
    public void stepDistanceMovesFivePercentTowardsTheMeasuredOne() {
        PositionInfo info = PositionInfo.getInstance();
        // 5 m over 10 steps is 0.5 m a step, which brings the step length down to 0.665.
        info.recalculateStepDistance(5, 10);
        assertEquals(0.665, info.getStepDistance(), 1e-6);
        // 6.5 m over 10 steps is 0.65 m a step, which leaves 0.665 unchanged.
        info.recalculateStepDistance(6.5f, 10);
        assertEquals(0.665, info.getStepDistance(), 1e-6);
        // 1 m a step lies above the current length, which grows by five percent: 0.665 × 1.05 =
        // 0.69825.
        info.recalculateStepDistance(10, 10);
        assertEquals(0.69825, info.getStepDistance(), 1e-6);
    }
}
