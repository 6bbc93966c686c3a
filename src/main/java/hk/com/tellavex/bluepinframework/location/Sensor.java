/*
 * Turns Android motion, magnetic and rotation sensor events into step counts, a stand-still flag,
 * a magnetic interference flag and a smoothed heading, all pushed into the PositionInfo singleton.
 * createInstance must run before getInstance returns anything but null, and start registers the
 * listeners that feed onSensorChanged. Each event updates cached sensor arrays, then getDirection
 * picks a heading by rule: a calibrated offset from setToNorth, a beacon-derived offset from
 * getDirectionByBeacon, or the compass. Headings go into a bounded queue and are published only
 * when every queued reading lies within ten degrees of their circular mean. Steps come from the
 * built-in step detector while it has fired within the last second, otherwise from the software
 * StepDetector.
 */
package hk.com.tellavex.bluepinframework.location;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import hk.com.tellavex.bluepinframework.core.BluepinResult;
import hk.com.tellavex.bluepinframework.utility.BoundedQueue;
import hk.com.tellavex.bluepinframework.utility.Step.StepDetector;
import hk.com.tellavex.bluepinframework.utility.Step.StepListener;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements both listener interfaces so one object receives platform sensor events and the
 * software step detector's callbacks.
 */
public class Sensor implements SensorEventListener, StepListener {

	private final SensorManager mSensorManager;
	/**
	 * Each sensor field stays null when the device has no sensor of that type; start checks for
	 * the type again before registering.
	 */
	private android.hardware.Sensor mStepSensor;
	private android.hardware.Sensor mMagnetometerSensor;
	private android.hardware.Sensor mAccelerometerSensor;
	private android.hardware.Sensor mRotationVectorSensor;
	private android.hardware.Sensor mGameRotationVectorSensor;
	private android.hardware.Sensor mLinearAccelerometerSensor;

	/**
	 * Null until createInstance is first called.
	 */
	private static Sensor sensor = null;

	/**
	 * Recent headings in degrees, used as the smoothing window for checkStable and
	 * getAverageAngle.
	 */
	private BoundedQueue<Float> angleList = new BoundedQueue<Float>(4);
	/**
	 * Set only when linear acceleration exceeds MOTION_THRESHOLD; isNoLongerMoving compares the
	 * current time against it.
	 */
	private Timestamp lastMovingTime;

	// Status
	private float[] mRotationVector = new float[5]; // Rotation vector values
	private float[] mGameRotationVector = new float[5]; // Game rotation vector
	private float[] mGeomagnetic = new float[3]; // Geomagnetic values
	private float[] mGravity = new float[3]; // Accelerometer values
	/**
	 * Wall-clock milliseconds of the last built-in step event; the initial 0 makes step() treat
	 * the built-in detector as silent.
	 */
	private long mAndroidStepLastUpdated = 0;

	private StepDetector simpleStepDetector = new StepDetector();

	private boolean useBuiltInStepCounter = false;

	/**
	 * An offset of 0 means unset, so getDirection cannot tell a real offset of exactly 0 from no
	 * offset.
	 */
	private float setToNorthDirection = 0;
	private float towardsBeaconRelativeDirection = 0;
	/**
	 * Rewritten on every getDirection call to the rule that produced the latest heading.
	 */
	private int directionRule = 0; // 1: set to north 2: point towards beacon
									// 4: compass (default)
	private boolean mUseRotationVectorSensor = false; // Use Rotation Vector
														// sensor or geomagnetic
														// and gravity to get
														// orientation

	private Beacon towardsBeacon = null;
	/**
	 * Heading recorded when the closest beacon was last updated; a new beacon bearing is used only
	 * if the heading has not turned more than ANGLE_THRESHOLD since then.
	 */
	private float directionTowardsBeacon = 0;
	private int directionTowardsBeaconCounter = 0;
	private int directionTowardsBeaconBound = 0;
	/**
	 * The last 20 beacon sightings, searched for the strongest RSSI.
	 */
	private BoundedQueue<Beacon> beacons = new BoundedQueue<Beacon>(20);

	/**
	 * Magnitude of linear acceleration, in m/s², above which the device counts as moving.
	 */
	private static final float MOTION_THRESHOLD = 0.8f;
	private static final int SWITCH_STEP_METHOD_TIME = 1000; // Millisecond
	/**
	 * Accelerometer components smaller than this are zeroed.
	 */
	private static final float DIRECTION_MOTION_THRESHOLD = 0.2f;
	/**
	 * Tolerance in degrees for heading stability and for beacon heading comparisons.
	 */
	private static final float ANGLE_THRESHOLD = 10;

	/**
	 * Interference scores at or above this mark the compass as interfered.
	 */
	private static final int INTERFERENCE_THRESHOLD = 60;

	/**
	 * Constructor private for singleton design pattern
	 */
	private Sensor(SensorManager sensorManager) {

		mSensorManager = sensorManager;

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD) != null) {
			mMagnetometerSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR) != null) {
			mRotationVectorSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null) {
			mAccelerometerSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
			mGameRotationVectorSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LINEAR_ACCELERATION) != null) {
			mLinearAccelerometerSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LINEAR_ACCELERATION);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR) != null) {
			mStepSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR);
		}

	}

	/**
	 * Creates the singleton instance if it does not exist yet
	 */
	public static Sensor createInstance(SensorManager sensorManager) {
		// Not synchronized; later calls return the existing instance and ignore their argument.
		if (sensor == null)
			sensor = new Sensor(sensorManager);

		return sensor;
	}

	public static Sensor getInstance() {

		return sensor;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// A built-in step enables built-in counting, so step() stops adding software-detected
		// steps.
		if (event.sensor.getType() == android.hardware.Sensor.TYPE_STEP_DETECTOR) {
			mAndroidStepLastUpdated = (new Date()).getTime();
			useBuiltInStepCounter = true;
			PositionInfo.getInstance().addStepCounter();
		} else {
			if (event.sensor.getType() == android.hardware.Sensor.TYPE_LINEAR_ACCELERATION) {
				float[] linearAcceleration = event.values.clone();
				// Euclidean magnitude, for example (0.6, 0.6, 0) gives about 0.85, which is above
				// 0.8 and counts as motion.
				double totalMotionAcceleration = Math.sqrt(Math.pow(linearAcceleration[0], 2) + Math.pow(linearAcceleration[1], 2) + Math.pow(linearAcceleration[2], 2));

				if (Math.abs(totalMotionAcceleration) > MOTION_THRESHOLD) {
					if (PositionInfo.getInstance().isStandStill()) {
						PositionInfo.getInstance().setStandStill(false);
					}

					lastMovingTime = new Timestamp(System.currentTimeMillis());

				} else {
					// Stand-still is set only once below-threshold readings continue for more than
					// a second after the last motion.
					if (!PositionInfo.getInstance().isStandStill() && isNoLongerMoving()) {
						PositionInfo.getInstance().setStandStill(true);
					}
				}
			} else if (event.sensor.getType() == android.hardware.Sensor.TYPE_ACCELEROMETER) {
				// mGravity shares the event's array, so the zeroing below also changes the values
				// passed to the step detector.
				mGravity = event.values;

				for (int i = 0; i < 3; i++) {
					if (Math.abs(mGravity[i]) < DIRECTION_MOTION_THRESHOLD) {
						mGravity[i] = 0;
					}
				}

				simpleStepDetector.updateAccel(event.timestamp, event.values[0], event.values[1], event.values[2]);
			} else if (event.sensor.getType() == android.hardware.Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic = event.values;
				PositionInfo.getInstance().setInterfered(getInterferedValue() >= INTERFERENCE_THRESHOLD);
			}
		}

		if (event.sensor.getType() == android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR) {
			float[] orientation = new float[3];
			// Cached for getDirectionFromGameRotationVector, which the calibrated rules use.
			mGameRotationVector = event.values;
			float[] rotationMatrix = new float[9];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, mGameRotationVector);
			SensorManager.getOrientation(rotationMatrix, orientation);
		}

		if (event.sensor.getType() == android.hardware.Sensor.TYPE_ROTATION_VECTOR) {
			mRotationVector = event.values;

			// Once any rotation vector event arrives, the compass rule switches from gravity and
			// magnetic data to the rotation vector for the rest of the instance's life.
			if (!mUseRotationVectorSensor) {
				mUseRotationVectorSensor = true;
			}
		}

		// Runs for every event type, so the window refills at the combined event rate of all
		// registered sensors.
		angleList.add(getDirection());

		if (checkStable()) {
			PositionInfo.getInstance().setDirection(getAverageAngle());
			PositionInfo.getInstance().setDirectionRule(directionRule);
		}
	}

	/**
	 * Getting interference value
	 */
	private int getInterferedValue() {
		// Largest absolute component plus half the smallest, rounded up; for (-30, 10, 45) the
		// sorted values are 10, 30, 45 and the score is 45 + 5 = 50, below 60.
		float[] tempGeomagnetic = mGeomagnetic.clone();

		tempGeomagnetic[0] = Math.abs(tempGeomagnetic[0]);
		tempGeomagnetic[1] = Math.abs(tempGeomagnetic[1]);
		tempGeomagnetic[2] = Math.abs(tempGeomagnetic[2]);

		Arrays.sort(tempGeomagnetic);
		return (int) (Math.ceil(tempGeomagnetic[2]) + Math.ceil((tempGeomagnetic[0] / 2)));
	}

	/**
	 * True when the last recorded motion is more than SWITCH_STEP_METHOD_TIME milliseconds old.
	 */
	private boolean isNoLongerMoving() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MILLISECOND, -1 * SWITCH_STEP_METHOD_TIME);
		Timestamp latest = new Timestamp(cal.getTime().getTime());

		if (latest.after(lastMovingTime)) {
			return true;
		}
		return false;
	}

	/**
	 * Registers the software step detector callback and every sensor present at UI rate.
	 */
	public void start() {
		simpleStepDetector.registerListener(this);

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null) {
			mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
			mSensorManager.registerListener(this, mGameRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LINEAR_ACCELERATION) != null) {
			mSensorManager.registerListener(this, mLinearAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD) != null) {
			mSensorManager.registerListener(this, mMagnetometerSensor, SensorManager.SENSOR_DELAY_UI);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR) != null) {
			mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
		}

		if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR) != null) {
			mSensorManager.registerListener(this, mStepSensor, SensorManager.SENSOR_DELAY_UI);
		}

	}

	/**
	 * Unregisters this listener from all sensors
	 */
	public void stop() {

		mSensorManager.unregisterListener(this);

	}

	@Override
	public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
		// Accuracy changes from any registered sensor are forwarded as the compass status.
		PositionInfo.getInstance().setCompassStatus(accuracy);
	}

	/**
	 * Example: readings 350, 355, 5 and 10 average to 0, and the largest gap is 10, which is not
	 * above the threshold, so the window is stable.
	 */
	private boolean checkStable() {
		float angle = getAverageAngle();

		for (Float f : angleList) {
			if (Math.abs(getDegreeDiff(angle, f)) > ANGLE_THRESHOLD) {
				return false;
			}
		}

		return true;
	}

	private float getAverageAngle() {
		double sin = 0;
		double cos = 0;

		for (Float f : angleList) {
			sin += Math.sin(Math.toRadians(f));
			cos += Math.cos(Math.toRadians(f));
		}

		// Mean on the circle, in 0..360, so readings that straddle north average near north: for
		// example 359 and 1 average to 0, not 180.
		return (float) ((Math.toDegrees(Math.atan2(sin, cos)) + 360) % 360);
	}

	/**
	 * Shortest angular distance, in 0..180; 350 and 10 differ by 340, which becomes 20.
	 */
	private float getDegreeDiff(float degree1, float degree2) {
		float diff = (Math.abs(degree2 - degree1) % 360);
		return diff > 180 ? 360 - diff : diff;
	}

	@Override
	public void step(long timeNs) {
		// Fall back to the software step detector when the built-in one has been silent for a second
		if ((new Date()).getTime() - mAndroidStepLastUpdated > SWITCH_STEP_METHOD_TIME) {
			useBuiltInStepCounter = false;
		}

		if (!useBuiltInStepCounter) {
			PositionInfo.getInstance().addStepCounter();
		}

	}

	/**
	 * Rule priority: a set-to-north offset wins over a beacon offset, and the compass is used only
	 * when both are 0.
	 */
	public float getDirection() {
		float[] orientation = new float[3];
		float[] remap = new float[9];
		float direction = 0;

		if (setToNorthDirection != 0) {

			directionRule = 1;
			direction = getDirectionFromGameRotationVector(setToNorthDirection);
		} else if (towardsBeaconRelativeDirection != 0) {

			directionRule = 2;
			direction = getDirectionFromGameRotationVector(towardsBeaconRelativeDirection);

		} else {

			directionRule = 4;

			if (mUseRotationVectorSensor) {
				float[] rotationMatrix = new float[9];
				SensorManager.getRotationMatrixFromVector(rotationMatrix, mRotationVector);
				// Keeps X and takes the new Y from the device Z axis before reading the azimuth.
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remap);
			} else {
				SensorManager.getRotationMatrix(remap, new float[9], mGravity, mGeomagnetic);
			}

			SensorManager.getOrientation(remap, orientation);
			// Azimuth from radians to degrees in 0..360, so -90 becomes 270.
			direction = (float) (Math.toDegrees(orientation[0]) + 360) % 360;

		}
		return direction;
	}

	/**
	 * The game rotation vector has no magnetic reference, so its azimuth is made absolute by
	 * adding the given offset and the map's angle from north, then wrapped; 400 becomes 40 and -30
	 * becomes 330.
	 */
	public float getDirectionFromGameRotationVector(float relative) {
		float direction = 0;
		try {
			float[] orientation = new float[3];
			float[] remap = new float[9];
			float[] rotationMatrix = new float[9];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, mGameRotationVector);
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remap);
			SensorManager.getOrientation(remap, orientation);

			for (int i = 0; i < 3; i++) {
				orientation[i] = (float) (orientation[i] * 180 / Math.PI);
			}

			direction = orientation[0] + relative + PositionInfo.getInstance().getAngleFromNorth();
			while (direction > 360 || direction < 0) {
				if (direction < 0) {
					direction += 360;
				} else {
					direction -= 360;
				}
			}
			return direction;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same score as getInterferedValue, returned as a float.
	 */
	private float getInterference() {
		float[] tempGeomagnetic = mGeomagnetic.clone();

		tempGeomagnetic[0] = Math.abs(tempGeomagnetic[0]);
		tempGeomagnetic[1] = Math.abs(tempGeomagnetic[1]);
		tempGeomagnetic[2] = Math.abs(tempGeomagnetic[2]);

		Arrays.sort(tempGeomagnetic);

		return (int) (Math.ceil(tempGeomagnetic[2]) + Math.ceil((tempGeomagnetic[0] / 2)));
	}

	public void setToNorth() {
		// Stores the negated current heading; with azimuth a and map angle A the offset is -(a +
		// A), so getDirection then reports a + (-(a + A)) + A = 0 for the current facing.
		setToNorthDirection = 0 - getDirectionFromGameRotationVector(0);
	}

	public void resetNorth() {
		setToNorthDirection = 0;
	}

	public void resetPointToBeaconDirection() {
		towardsBeaconRelativeDirection = 0;
	}

	/**
	 * Tracks the strongest-RSSI beacon among recent sightings and, when it changes while the
	 * heading has stayed steady, derives a relative offset from the bearing between the previous
	 * and new closest beacons. It does nothing while the set-to-north rule is active.
	 */
	public void getDirectionByBeacon(Beacon beacon, float degree) {

		Beacon closestBeacon = beacon;

		if (beacons.isFull())
			beacons.remove();

		beacons.add(beacon);

		for (Beacon b : beacons) {
			if (b.getLastRSSI() > closestBeacon.getLastRSSI()) {
				closestBeacon = b;
			}
		}

		if (directionRule > 1) {

			if (towardsBeacon != null && towardsBeacon.getId() != closestBeacon.getId()) {

				if (getDegreeDiff(degree, directionTowardsBeacon) < ANGLE_THRESHOLD) {
					Event event = EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().currentEventId);

					float theta = 0;

					// Reversed maps flip the Y axis before taking the bearing.
					if (event.isReversedMap())
						theta = (float) (Math.atan2(0 - (closestBeacon.getCoordinateY() - towardsBeacon.getCoordinateY()), closestBeacon.getCoordinateX() - towardsBeacon.getCoordinateX()) * 180 / Math.PI);
					else
						theta = (float) (Math.atan2(closestBeacon.getCoordinateY() - towardsBeacon.getCoordinateY(), closestBeacon.getCoordinateX() - towardsBeacon.getCoordinateX()) * 180 / Math.PI);

					// Converts the map bearing into an offset relative to the current heading,
					// adding the map's angle from north and subtracting 90 degrees.
					theta = theta + PositionInfo.getInstance().getAngleFromNorth() - degree - 90;

					// With the bound at 0, as it starts, the first qualifying sighting exceeds it
					// and the offset is adopted at once.
					if (directionTowardsBeaconBound == 0 || getDegreeDiff(towardsBeaconRelativeDirection, theta) < ANGLE_THRESHOLD)
						directionTowardsBeaconCounter++;

					if (directionTowardsBeaconCounter > directionTowardsBeaconBound) {
						towardsBeaconRelativeDirection = theta;
						// Notifies BluepinResult that the direction rule's offset changed.
						BluepinResult.setDirectionRuleChanged();
						if (directionTowardsBeaconCounter > 1)
							directionTowardsBeaconBound = directionTowardsBeaconCounter;

						directionTowardsBeaconCounter = 0;
					}

				}

				// Both branches remember the closest beacon and current heading for comparison on
				// the next sighting.
				towardsBeacon = closestBeacon;
				directionTowardsBeacon = degree;

			} else {
				towardsBeacon = closestBeacon;
				directionTowardsBeacon = degree;
			}
		}
	}
}
