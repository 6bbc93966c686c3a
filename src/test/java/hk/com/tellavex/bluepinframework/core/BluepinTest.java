/*
 * Every test resets the framework's statics, puts the demo profile in a temporary folder that a
 * local BluepinServer serves, points Bluepin at that server's domain and collects every delivered
 * BluepinResult. Each test then starts Bluepin, plays advertisements through the registered
 * callbacks and waits for results or profile state. tearDown stops Bluepin and the server.
 */
package hk.com.tellavex.bluepinframework.core;

import static hk.com.tellavex.bluepinframework.TestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;

import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.Sensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import server.BluepinServer;

/**
 * The jobs as a host app runs them: Bluepin started against the server stand-in, the radio
 * played through the callbacks that MyScanner registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BluepinTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * A copy-on-write list lets the delegate append results while the test thread streams over
     * them.
     */
    private final List<BluepinResult> results = new CopyOnWriteArrayList<>();
    private File profiles;
    private BluepinServer server;
    private Bluepin bluepin;

    @Before
    public void setUp() throws Exception {
        reset();
        profiles = temporaryFolder.newFolder();
        Files.write(new File(profiles, "demo.json").toPath(), demoProfile().getBytes(StandardCharsets.UTF_8));
        server = server(profiles.getPath());
        // Sends every request to the local server instead of a real domain.
        Bluepin.bluepinDomain = server.getDomain();
        bluepin = new Bluepin(results::add, context());
        // A short pass interval, so results arrive soon after the readings.
        bluepin.refreshTime = 50;
        bluepin.authKey = "demo";
    }

    @After
    public void tearDown() {
        bluepin.stop();
        server.stop();
    }

    private BluepinResult awaitResult(int errCode) throws InterruptedException {
        // Returns null until a result with that code arrives, which keeps await polling.
        return await(() -> results.stream().filter(r -> r.getErrCode() == errCode).findFirst().orElse(null));
    }

    /** The readings of a phone at (15, 3) in the demo room. */
    private static void playPoint() {
        // Index minor - 1. Minor 2 has the strongest reading (-47), which is why it is expected
        // first in the sorted beacons.
        int[] rssi = {-66, -47, -52, -68};
        for (int minor = 1; minor <= 4; minor++) {
            advertise(UUID_TEXT, minor, rssi[minor - 1]);
        }
    }

    @Test
    public void serverProfileGivesTrilateratedPositionAndStopEndsTheScan() throws Exception {
        bluepin.start();
        // The scan callback is registered only once the demo profile has loaded, so the four
        // beacons are known by the next line.
        await(() -> scanning());
        assertEquals(4, EnvironmentInfo.getInstance().getAllBeacons().size());
        playPoint();

        BluepinResult result = awaitResult(0);
        assertEquals(1, result.getEventId());
        assertEquals(15, result.getX(), 0.5);
        assertEquals(3, result.getY(), 0.5);
        assertEquals(UUID_TEXT + "_1_2", result.getSortedBeacons()[0].getId());
        // With debug off, the debug URL is empty.
        assertEquals("", result.getDebugUrl());

        bluepin.stop();
        assertFalse(scanning());
    }

    @Test
    public void localOldApiProfileScansThroughLeScanCallbackAndDebugKeepsHitmapUrl() throws Exception {
        MyConfig.saveConfig(context(), new JSONObject(profile(event(1, ROOM + ",'oldAPI':true",
                beacon(1, 2, 2, ""), beacon(2, 18, 2, ""), beacon(3, 18, 8, ""), beacon(4, 2, 8, "")))));
        bluepin.loadLocalProfile = true;
        bluepin.localProfileFilename = "MyConfig.json";
        bluepin.debug = true;
        bluepin.start();
        await(() -> scanning());
        // An event with oldAPI true scans through exactly one LeScanCallback and no ScanCallback.
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        playPoint();

        BluepinResult result = awaitResult(0);
        assertEquals(15, result.getX(), 0.5);
        // The URL is passed as the assertion message so a failure shows it.
        assertTrue(result.getDebugUrl(), result.getDebugUrl().startsWith("https://" + server.getDomain() + "/projectb/hitmap/"));

        bluepin.stop();
        assertFalse(scanning());
    }

    @Test
    public void unknownKeyLoadsNothingAndThePassKeepsAsking() throws Exception {
        bluepin.authKey = "unknown";
        bluepin.start();
        // Thirty idle-and-sleep rounds give the failing requests time to come back. Each error
        // clears the loading flag, so later passes keep asking.
        for (int i = 0; i < 30; i++) {
            await(() -> true);
            Thread.sleep(10);
        }
        assertFalse(EnvironmentInfo.getInstance().isProfileLoaded());
        assertTrue(results.isEmpty());

        bluepin.authKey = "demo";
        await(() -> EnvironmentInfo.getInstance().isProfileLoaded());
        assertEquals(1, EnvironmentInfo.getInstance().getCurrentEventId());
    }

    @Test
    public void reloadTakesTheGivenJsonThenTheServerProfileAgain() throws Exception {
        bluepin.start();
        await(() -> scanning());
        // The text is parsed synchronously. Event 1 is not in it, so the first listed event, 7,
        // becomes current at once.
        bluepin.reloadProfile(profile(event(7, ROOM, beacon(9, 5, 5, ""))));
        assertEquals(7, EnvironmentInfo.getInstance().getCurrentEventId());
        assertTrue(EnvironmentInfo.getInstance().getAllBeacons().containsKey(id(9)));

        bluepin.reloadProfile();
        await(() -> EnvironmentInfo.getInstance().isProfileLoaded());
        // The demo profile has no event 7, so the current event goes back to its first event, 1.
        assertEquals(1, EnvironmentInfo.getInstance().getCurrentEventId());
        assertEquals(4, EnvironmentInfo.getInstance().getAllBeacons().size());
    }

    private void startLocal() throws Exception {
        MyConfig.saveConfig(context(), new JSONObject(demoProfile()));
        bluepin.loadLocalProfile = true;
        bluepin.localProfileFilename = "MyConfig.json";
        bluepin.start();
    }

    @Test
    public void testModeReplaysDummyResultsInOrderThenErrorCodeZero() throws Exception {
        bluepin.test = true;
        // The four results checked below are the first dummy (x 3), the second dummy (code -9),
        // then a result with code 0 and x 0, and then the first dummy again.
        bluepin.dummyResult = new BluepinResult[]{
                new BluepinResult(1, 3, 4, 90, false, false, false, 0, 0, null, 0),
                new BluepinResult(-9)};
        startLocal();
        await(() -> results.size() >= 4);
        assertEquals(3, results.get(0).getX(), 0);
        assertEquals(-9, results.get(1).getErrCode());
        assertEquals(0, results.get(2).getErrCode());
        assertEquals(0, results.get(2).getX(), 0);
        assertEquals(3, results.get(3).getX(), 0);
    }

    @Test
    public void stopThenStartWithinRefreshTimeKeepsOnePassChainAndRestartsTheSensor() throws Exception {
        SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so that starting Bluepin has a sensor to listen on, and the
        // listener checks below have something to find.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        bluepin.refreshTime = 1000;
        bluepin.test = true;
        bluepin.dummyResult = new BluepinResult[0];
        startLocal();
        bluepin.stop();
        assertFalse(shadowOf(manager).hasListener(Sensor.getInstance()));
        bluepin.start();
        assertTrue(shadowOf(manager).hasListener(Sensor.getInstance()));
        // Each start delivers one result at once, so a start, a stop and a second start give two
        // results.
        assertEquals(2, results.size());

        // the pass that the first start scheduled wakes within this time and must not run
        Thread.sleep(1500);
        // Only the second start's pass adds a result within 1.5 s at a 1000 interval. A pass left
        // over from the first start would make this four.
        assertEquals(3, results.size());
    }

    @Test
    public void partialProfileGivesMinus8() throws Exception {
        // With fullProfile false, the first result carries code -8.
        MyConfig.setFullProfile(false);
        startLocal();
        assertEquals(-8, await(() -> results.isEmpty() ? null : results.get(0)).getErrCode());
    }

    @Test
    public void loggingSendsThePositionWhenTheTopBeaconIsNotValid() throws Exception {
        // In a test event the readings become the predefined values; a positive one is not valid.
        Files.write(new File(profiles, "log.json").toPath(), profile(event(1, ROOM + ",'test':true",
                beacon(1, 2, 2, ",'preDefinedRSSI':1"), beacon(2, 18, 2, ",'preDefinedRSSI':-60"))).getBytes(StandardCharsets.UTF_8));
        bluepin.authKey = "log";
        bluepin.start();
        await(() -> scanning());
        advertise(UUID_TEXT, 1, -50);
        advertise(UUID_TEXT, 2, -60);
        // Waiting for three -2 results before checking shows that nothing was logged over several
        // passes, not just that the check ran too early.
        await(() -> results.stream().filter(r -> r.getErrCode() == -2).count() >= 3);
        assertTrue(server.getSavedPositions().isEmpty());

        bluepin.startLogging();
        String saved = await(() -> server.getSavedPositions().isEmpty() ? null : server.getSavedPositions().get(0));
        // The pattern allows any two path segments after the command, then requires the fields 0,
        // 0.00, 0.00, 0 and a final "-".
        assertTrue(saved, saved.matches("/savePositionWithGroup/[^/]+/[^/]+/0/0\\.00/0\\.00/0/-"));
    }
}
