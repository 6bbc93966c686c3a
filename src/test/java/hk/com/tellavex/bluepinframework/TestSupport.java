/*
 * Test helpers. reset clears the framework's static singletons and caches through reflection, so
 * every test starts from nothing. The builders put profile JSON together from single-quoted
 * fragments, and iBeacon and advertise write raw iBeacon advertisements and deliver them to
 * whatever scan callbacks Robolectric's Bluetooth shadows hold. await idles the main looper and
 * polls until a condition holds.
 */
package hk.com.tellavex.bluepinframework;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import hk.com.tellavex.bluepinframework.core.GetBluepinResult;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.MyScanner;
import hk.com.tellavex.bluepinframework.location.MySingleton;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.location.Sensor;
import hk.com.tellavex.bluepinframework.utility.KalmanFilter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

import server.BluepinServer;

/**
 * Shared by the tests: resets the singletons that outlive a test in Robolectric's sandbox, builds
 * profiles and plays the BLE radio.
 */
public final class TestSupport {

    /**
     * Every beacon id that the builders make uses this UUID. FOREIGN_UUID matches no beacon built
     * here.
     */
    public static final String UUID_TEXT = "43795068-794D-6564-6961-426561636F6E";
    public static final String FOREIGN_UUID = "00000000-1111-2222-3333-444444444444";
    /** The inbound room 20 x 10 and the distance table d = (-40 - rssi) / 2 of the demo profile. */
    public static final String ROOM = "'beaconsForCalDistance':5,'signalsForAverage':10,'signalsIgnorePercentage':20,"
            + "'fingerPrint':[{'rssi':-40,'distance':0},{'rssi':-100,'distance':30}],"
            + "'polygons':[{'inbound':true,'points':[[0,0],[20,0],[20,10],[0,10]]}]";

    public static void reset() throws Exception {
        // The queue is cleared first so that any request left from the previous test is cancelled
        // and its queue stopped before the instance is dropped.
        MySingleton queue = (MySingleton) getStatic(MySingleton.class, "instance");
        if (queue != null) {
            queue.clearSingleton();
        }
        // Nulling these statics makes the next getter build a new instance. The names have to
        // match the private fields, or getDeclaredField throws NoSuchFieldException.
        setStatic(PositionInfo.class, "myInfo", null);
        setStatic(Sensor.class, "sensor", null);
        setStatic(MyScanner.class, "myScanner", null);
        setStatic(GetBluepinResult.class, "changeEventId", -1);
        setStatic(GetBluepinResult.class, "changeEventCounter", 0);
        EnvironmentInfo.clear();
        KalmanFilter.clearAll();
        MyConfig.setFullProfile(true);
        MyConfig.setBeaconTimeout(-4.0);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The server stand-in, serving the profiles in folder. */
    public static BluepinServer server(String folder) throws Exception {
        return new BluepinServer(0, new File(folder), new File("target/test-keystore.p12"), "changeit");
    }

    public static String demoProfile() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/profiles/demo.json")), StandardCharsets.UTF_8);
    }

    /** Profile JSON written with single quotes. */
    public static String profile(String... events) {
        // Swapping quotes turns the fragments into valid JSON, so no value may itself contain an
        // apostrophe.
        return ("{'events':[" + String.join(",", events) + "]}").replace('\'', '"');
    }

    public static String event(int eventId, String settings, String... beacons) {
        // For example, event(1, ROOM, b) gives {'eventId':1,<ROOM>,'beacons':[b]}. settings must
        // not be empty, or the JSON gets two commas in a row.
        return "{'eventId':" + eventId + "," + settings + ",'beacons':[" + String.join(",", beacons) + "]}";
    }

    public static String beacon(int minor, double x, double y, String flags) {
        // flags goes straight after y, so a non-empty value has to start with a comma, such as
        // ",'preDefinedRSSI':1".
        return "{'id':'" + id(minor) + "','alias':'B" + minor + "','x':" + x + ",'y':" + y + flags + "}";
    }

    public static String id(int minor) {
        // Major is fixed at 1, to match what iBeacon writes. For example, id(3) is UUID_TEXT
        // followed by _1_3.
        return UUID_TEXT + "_1_" + minor;
    }

    /** Loads a profile as Bluepin.reloadProfile(json) does. */
    public static void load(String profile) {
        // There is no activity here. The JSON overload parses synchronously, and the first call
        // also creates the scanner with the test context.
        MyScanner.getMyScanner(null, context()).getEvent("", profile);
    }

    public static void hear(int minor, double rssi) {
        // Skips the radio and sets the reading on the profile beacon directly. The minor has to be
        // in the loaded profile, or get returns null.
        EnvironmentInfo.getInstance().getAllBeacons().get(id(minor)).setRssi(rssi);
    }

    public static byte[] iBeacon(String uuid, int minor) {
        UUID value = UUID.fromString(uuid);
        // The 30 bytes are a flags structure {2,1,6}, then a 26-byte manufacturer structure: type
        // 0xff, company 0x4C 0x00, prefix 0x02 0x15, the 16-byte UUID, major 1, the minor and a
        // measured-power byte. That is 9 + 16 + 2 + 2 + 1 bytes.
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59).array();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Hands one advertisement to every scan callback registered, of either API. */
    public static void advertise(String uuid, int minor, int rssi) {
        byte[] bytes = iBeacon(uuid, minor);
        BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:55");
        // The callback lists are copied, so a callback that starts or stops a scan does not
        // disturb the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            // parseFromBytes keeps the raw bytes, so MyScanner's getBytes sees exactly the array
            // built above.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos()));
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, bytes);
        }
    }

    public static boolean scanning() {
        // True while either API has a callback registered.
        return !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()
                || !shadowOf(adapter()).getLeScanCallbacks().isEmpty();
    }

    /** Idles the main looper, where Volley answers, until probe gives a value other than null or false. */
    public static <T> T await(Supplier<T> probe) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, so about ten seconds plus idle time before
        // the AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            // Treating Boolean.FALSE as "not yet" lets one method serve both boolean checks and
            // lookups that return null.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
