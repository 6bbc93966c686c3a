package hk.com.tellavex.bluepinframework.utility.Step;

/**
 * Software step detector: one step for each peak of the acceleration's magnitude above a
 * threshold, with a minimum time between steps.
 */
public class StepDetector {

    // Gravity alone gives about 9.8 m/s²; a walking step lifts the magnitude above this.
    private static final float STEP_THRESHOLD = 11f;
    private static final long STEP_DELAY_NS = 250_000_000L;

    private StepListener listener;
    private float lastMagnitude;
    private long lastStepTimeNs = -STEP_DELAY_NS;

    public void registerListener(StepListener listener) {
        this.listener = listener;
    }

    public void updateAccel(long timeNs, float x, float y, float z) {
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        // A peak is counted once, as the magnitude rises across the threshold.
        if (magnitude > STEP_THRESHOLD && lastMagnitude <= STEP_THRESHOLD && timeNs - lastStepTimeNs >= STEP_DELAY_NS) {
            lastStepTimeNs = timeNs;
            listener.step(timeNs);
        }
        lastMagnitude = magnitude;
    }
}
