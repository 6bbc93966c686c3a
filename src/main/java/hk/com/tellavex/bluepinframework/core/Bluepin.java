/*
 * Drives a repeating positioning loop: start() runs the first pass of calculatePosition, and each
 * pass schedules the next one on a new thread that sleeps for refreshTime milliseconds before
 * running it. While the profile is neither loaded nor loading, a pass asks MyScanner to load it.
 * Once the profile is loaded, a pass starts the scan and the device sensor a single time, then
 * hands one BluepinResult to the delegate. Clearing started ends the loop, and stop() undoes the
 * scan, sensor and MySingleton setup. Singletons such as EnvironmentInfo, MyConfig and
 * PositionInfo hold the state shared with the location code.
 */
package hk.com.tellavex.bluepinframework.core;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.MyScanner;
import hk.com.tellavex.bluepinframework.location.MySingleton;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.location.Sensor;

public class Bluepin {

    public static String assetFileKey;
    public static String bluepinDomain;
    private BluepinDelegate bluepinDelegate;
    public String authKey;
    public String deviceId;
    public String userId;
    /**
     * Set by start() and cleared by stop(); a scheduled pass checks it after its sleep, so
     * clearing it ends the loop at the next wake-up.
     */
    boolean started = false;
    /**
     * True once a pass has started the scan and created the sensor; stop() stops the sensor only
     * when this is set, then resets it so the next start sets both up again.
     */
    boolean startedMonitor = false;

    /**
     * Delay in milliseconds between one pass finishing and the next beginning; the scheduled
     * thread reads it when it starts sleeping.
     */
    public int refreshTime = 2000;
    public boolean loadLocalProfile;
    public String localProfileFilename;
    public boolean test = false;
    public boolean debug = false;
    public boolean logToDB = false;
    /**
     * Results replayed in order when test is true; each test pass reads its length, so it must be
     * set before start() in test mode.
     */
    public BluepinResult dummyResult[];
    private Context context;
    private AppCompatActivity activity;

    Sensor sensor;
    // The thread of the pending pass; a pass that a later start() has replaced does not run.
    volatile Thread nextPass;

    /**
     * Index of the next dummyResult to replay in test mode.
     */
    int counter = 0;


    /**
     * Leaves activity null, and that null activity is still passed to MyScanner.getMyScanner along
     * with the context.
     */
    public Bluepin(BluepinDelegate aDelegate, Context ctx) {
        bluepinDelegate = aDelegate;
        context = ctx;

    }

    public Bluepin(BluepinDelegate aDelegate, AppCompatActivity act, Context ctx) {
        bluepinDelegate = aDelegate;
        activity = act;
        context = ctx;
    }

    public static String getDomain() {
        return bluepinDomain;
    }

    /**
     * Runs the first pass on the caller's thread; calls made while already started do nothing, so
     * only one live loop exists.
     */
    public void start() {
        Log.d("bluepinDomain", bluepinDomain);
        if (!started) {

            Log.d("startCalculateResult", "startCalculateResult");
            started = true;
            calculatePosition();
        }
    }

    /**
     * Read by calculatePosition and passed to GetBluepinResult, so it takes effect from the next
     * pass.
     */
    public void startLogging() {
        logToDB = true;
    }


    public void stopLogging() {
        logToDB = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Does not interrupt the pending pass thread; that thread wakes after its sleep, sees started
     * false and returns.
     */
    public void stop() {
        if (started) {
            started = false;
            // The scan is stopped only when a current event exists, with the same callback choice
            // calculatePosition used, so the stop matches the scan that was started.
            if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()) != null) {

                boolean oldAPI;
                try {
                    oldAPI = EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isOldAPI();
                } catch (Exception ignored) {
                    // A failed event lookup is treated as the newer scan API, as in
                    // calculatePosition.
                    oldAPI = false;
                }
                if (oldAPI) {
                    MyScanner.getMyScanner(activity,context).stopScan(MyScanner.getMyScanner(activity,context).mLeScanCallback);
                } else {
                    MyScanner.getMyScanner(activity,context).stopScan(MyScanner.getMyScanner(activity,context).mScanCallback);

                }
            }
            MySingleton.getInstance(context).clearSingleton();
            if (startedMonitor)
                sensor.stop();
            startedMonitor = false;
        }
    }

    public void setBeaconTimeout(int time) {
        if (time < 0) {
            MyConfig.setBeaconTimeout(time);
        }
    }

    /**
     * Marks the profile as unloaded and loading before requesting it, so passes deliver no result
     * and issue no second request until it is marked loaded again.
     */
    public void reloadProfile() {
        EnvironmentInfo.getInstance().setProfileLoaded(false);
        EnvironmentInfo.getInstance().setProfileLoading(true);
        MyScanner.getMyScanner().getEvent(authKey);

    }

    /**
     * Unlike the no-argument form, leaves the loaded and loading flags unchanged.
     */
    public void reloadProfile(String jsonProfile) {
        MyScanner.getMyScanner().getEvent(authKey, jsonProfile);
    }


    private boolean isStartedMonitor() {
        return startedMonitor;
    }

    private void setStartedMonitor(boolean startedMonitor) {
        this.startedMonitor = startedMonitor;
    }

    private void calculatePosition() {

        // Serialised on this instance so a scheduled pass cannot overlap one still running.
        synchronized (this) {
            try {
                // A pass that finds the profile still unloaded delivers no result but still
                // schedules the next pass, so the loop polls until loading completes.
                if (!EnvironmentInfo.getInstance().isProfileLoaded() && !EnvironmentInfo.getInstance().isProfileLoading()) {
                    EnvironmentInfo.getInstance().setProfileLoading(true);
                    if (loadLocalProfile) {
                        MyScanner.getMyScanner(activity, context).getEvent(context, localProfileFilename);
                    } else {
                        MyScanner.getMyScanner(activity, context).getEvent(authKey);
                    }
                }


                if (EnvironmentInfo.getInstance().isProfileLoaded()) {
                    if (!startedMonitor) {

                        boolean oldAPI;
                        try {
                            oldAPI = EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isOldAPI();
                        } catch (Exception ignored) {
                            oldAPI = false;
                        }
                        if (oldAPI) {
                            MyScanner.getMyScanner().startScan(MyScanner.getMyScanner().mLeScanCallback);
                        } else {
                            MyScanner.getMyScanner().startScan(MyScanner.getMyScanner().mScanCallback);

                        }
                        sensor = Sensor.createInstance((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
                        sensor.start();
                        startedMonitor = true;

                    }
                    // Lowercased manufacturer and model joined by an underscore, e.g. "Maker" and
                    // "M1" give "maker_m1".
                    deviceId = Build.MANUFACTURER.toLowerCase() + "_" + Build.MODEL.toLowerCase();

                    if (test) {
                        // Past the end of dummyResult, an error-code-0 result is delivered instead
                        // of an out-of-range read.
                        BluepinResult testResult = dummyResult.length > counter ? (new BluepinResult(dummyResult[counter].getEventId(), dummyResult[counter].getX(), dummyResult[counter].getY(), dummyResult[counter].getDirection(), false, false, false, 0, 0, null, dummyResult[counter].getErrCode())) : new BluepinResult(0);
                        bluepinDelegate.calculateResult(testResult);
                    } else if (MyConfig.isFullProfile()) {
                        BluepinResult bluepinResult = GetBluepinResult.getBluepinResult(logToDB, deviceId, userId);
                        // Outside debug mode the debug URL is blanked before the result leaves the
                        // framework.
                        if (!debug) {
                            bluepinResult.setDebugUrl("");
                        }
                        bluepinDelegate.calculateResult(bluepinResult);
                    } else {
                        bluepinDelegate.calculateResult(new BluepinResult(-8));
                    }

                }
            } catch (final Exception e) {
                e.printStackTrace();
                BluepinResult bluepinResult = new BluepinResult(-1);
                // The message carries the source position of the top stack frame and the exception
                // message, and a result with error -1 still reaches the delegate.
                String errorMsg = "Line:"+e.getStackTrace()[0].getLineNumber()+" - "+e.getMessage();
                bluepinResult.setDebugUrl(errorMsg);
                Log.e("bluepinResultError",errorMsg);
               bluepinDelegate.calculateResult(bluepinResult);
            }
            try {
                if (test) {
                    // With two dummy results, counter goes 0, 1, 2 and then back to 0, so passes
                    // deliver dummy 0, dummy 1, an error-code-0 result, and then repeat.
                    if (dummyResult.length > counter) {
                        counter++;
                    } else {

                        counter = 0;

                    }
                }
                // Schedule the next position update after refreshTime milliseconds
                nextPass = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(refreshTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // After stop() and then start(), the older sleeping thread is no longer
                        // nextPass, so it exits instead of running a second loop beside the new
                        // one.
                        if (started && nextPass == Thread.currentThread())
                            calculatePosition();
                    }
                });
                nextPass.start();
            } catch (Exception e) {
                // If scheduling fails, no further pass is queued, so the loop ends after reporting
                // error -7.
                bluepinDelegate.calculateResult(new BluepinResult(-7));
            }finally{
                // The step counter is reset after every pass, including failed ones.
                PositionInfo.getInstance().resetStepCounter();
            }
        }
    }

    /**
     * Always uses mScanCallback and ignores the old-API choice made in calculatePosition.
     */
    public static void startScan() {
        MyScanner.getMyScanner().startScan(MyScanner.getMyScanner().mScanCallback);
    }

    public static void stopScan() {
        MyScanner.getMyScanner().stopScan(MyScanner.getMyScanner().mScanCallback);
    }
}
