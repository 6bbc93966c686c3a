package hk.com.tellavex.bluepinframework.utility;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One-dimensional Kalman filter over RSSI values, with one estimate for each key.
 */
public class KalmanFilter {

    // How much the true signal is expected to drift between readings, and how noisy one reading is.
    private static final double PROCESS_NOISE = 0.01;
    private static final double MEASUREMENT_NOISE = 3;

    // key -> {estimate, error covariance}
    private static final ConcurrentHashMap<String, double[]> states = new ConcurrentHashMap<>();

    /**
     * Feeds one value into the key's filter and returns the new estimate. The first value of a
     * key starts its estimate.
     */
    public static double filter(double value, String key) {
        double[] state = states.get(key);
        if (state == null) {
            states.put(key, new double[]{value, MEASUREMENT_NOISE});
            return value;
        }
        double covariance = state[1] + PROCESS_NOISE;
        double gain = covariance / (covariance + MEASUREMENT_NOISE);
        state[0] += gain * (value - state[0]);
        state[1] = (1 - gain) * covariance;
        return state[0];
    }

    public static void clearAll() {
        states.clear();
    }
}
