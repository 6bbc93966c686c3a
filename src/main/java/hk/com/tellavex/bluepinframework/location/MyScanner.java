/*
 * Loads an event profile, either from the server through Volley, from a given JSON text or from a
 * file in the app's private storage, and parses it into Event and Beacon objects that it publishes
 * to EnvironmentInfo. It also runs BLE scans through either the newer BluetoothLeScanner API or
 * the older LeScanCallback API. Each advertisement is parsed for an iBeacon frame whose
 * UUID_major_minor id is looked up among the loaded beacons, and a match gets the reading's RSSI.
 * The profile therefore has to be loaded before readings can land anywhere. Each load attempt ends
 * by clearing EnvironmentInfo's profileLoading flag.
 */
package hk.com.tellavex.bluepinframework.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import hk.com.tellavex.bluepinframework.core.Bluepin;
import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.Polygon;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the profile (from the server, a JSON text or a local file) into EnvironmentInfo, and
 * hands each iBeacon reading of a profile beacon to that beacon.
 */
public class MyScanner {

    /**
     * Set by the first two-argument getMyScanner. The arguments of every later call are ignored.
     */
    private static MyScanner myScanner;
    private final AppCompatActivity activity;
    private final Context context;

    /**
     * Callback for the older adapter API. It passes the raw advertisement bytes and the RSSI
     * straight to readBeacon.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            readBeacon(scanRecord, rssi);
        }
    };

    /**
     * Callback for the BluetoothLeScanner API. A result that carries no scan record is skipped,
     * because readBeacon needs the raw bytes.
     */
    public ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() != null) {
                readBeacon(result.getScanRecord().getBytes(), result.getRssi());
            }
        }
    };

    private MyScanner(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Creates the one scanner on the first call; later calls return it as it is.
     */
    public static MyScanner getMyScanner(AppCompatActivity activity, Context context) {
        if (myScanner == null) {
            myScanner = new MyScanner(activity, context);
        }
        return myScanner;
    }

    /**
     * Returns null until the two-argument getMyScanner has run once.
     */
    public static MyScanner getMyScanner() {
        return myScanner;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Asks the server for the profile of authKey. An error answer clears profileLoading, so the
     * next pass asks again.
     */
    public void getEvent(String authKey) {
        // The key is put into the path as it is. For example, the key demo asks for /getEvent/demo
        // on the Bluepin domain over HTTPS.
        String url = String.format("https://%s/getEvent/%s", Bluepin.getDomain(), authKey);
        // Volley hands the response body to loadProfile on its delivery thread. A server that
        // answers with an error status goes to the error branch, so nothing is loaded.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> loadProfile(response),
                error -> {
                    Log.e("GetEventError", String.valueOf(error));
                    EnvironmentInfo.getInstance().setProfileLoading(false);
                });
        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * The key is not used: the text is parsed at once on the caller's thread. That is why a caller
     * can read the new current event as soon as this returns.
     */
    public void getEvent(String authKey, String jsonProfile) {
        loadProfile(jsonProfile);
    }

    /**
     * Loads the profile from a file in the app's private files, where MyConfig.saveConfig writes
     * MyConfig.json.
     */
    public void getEvent(Context context, String filename) {
        // Try-with-resources closes the stream. A missing file, a read error or an empty file
        // (Scanner.next then finds no token) all end in the catch, which clears the loading flag
        // as the server path does.
        try (InputStream in = context.openFileInput(filename)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            loadProfile(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            Log.e("GetEventError", String.valueOf(e));
            EnvironmentInfo.getInstance().setProfileLoading(false);
        }
    }

    /**
     * The keys are the setters' property names; an absent key keeps the class default. A text
     * that does not parse leaves the old profile in place.
     */
    private void loadProfile(String jsonProfile) {
        try {
            // Both maps are filled locally and handed to EnvironmentInfo only after every event
            // has parsed. A JSONException in any event therefore drops the whole new profile and
            // keeps the old maps.
            ConcurrentHashMap<Integer, Event> events = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, Beacon> allBeacons = new ConcurrentHashMap<>();
            JSONArray eventList = new JSONObject(jsonProfile).getJSONArray("events");
            // Stays -1 when the events array is empty.
            int firstEventId = -1;
            for (int i = 0; i < eventList.length(); i++) {
                Event event = readEvent(eventList.getJSONObject(i));
                // A repeated eventId replaces the earlier event. allBeacons merges every event's
                // beacons, so a beacon id used in two events ends up holding the later event's
                // beacon.
                events.put(event.getEventId(), event);
                allBeacons.putAll(event.getBeacons());
                if (i == 0) {
                    firstEventId = event.getEventId();
                }
            }
            EnvironmentInfo environmentInfo = EnvironmentInfo.getInstance();
            environmentInfo.setEvents(events);
            environmentInfo.setAllBeacons(allBeacons);
            // The current event is kept if the new profile still has it; otherwise the first
            // listed event is chosen. For example, with current event 1 and a profile holding only
            // event 7, the current event becomes 7.
            if (!events.containsKey(environmentInfo.getCurrentEventId())) {
                environmentInfo.setCurrentEventId(firstEventId);
            }
            // Set only after a successful parse. The loading flag below is cleared in both cases,
            // so a failed parse still lets a later pass try again.
            environmentInfo.setProfileLoaded(true);
        } catch (JSONException e) {
            Log.e("ProfileError", String.valueOf(e));
        }
        EnvironmentInfo.getInstance().setProfileLoading(false);
    }

    /**
     * eventId is required: getInt throws JSONException when it is absent or not a number. Every
     * other key falls back to the value a new Event already holds.
     */
    private static Event readEvent(JSONObject json) throws JSONException {
        Event event = new Event();
        event.setEventId(json.getInt("eventId"));
        event.setMapImage(json.optString("mapImage", event.getMapImage()));
        event.setMapX1(optFloat(json, "mapX1", event.getMapX1()));
        event.setMapY1(optFloat(json, "mapY1", event.getMapY1()));
        event.setMapX2(optFloat(json, "mapX2", event.getMapX2()));
        event.setMapY2(optFloat(json, "mapY2", event.getMapY2()));
        event.setMapW(optFloat(json, "mapW", event.getMapW()));
        event.setMapH(optFloat(json, "mapH", event.getMapH()));
        event.setKalmanFilter(json.optBoolean("kalmanFilter", event.isKalmanFilter()));
        event.setTest(json.optBoolean("test", event.isTest()));
        event.setOldAPI(json.optBoolean("oldAPI", event.isOldAPI()));
        event.setReversedMap(json.optBoolean("reversedMap", event.isReversedMap()));
        event.setDegreeToNorth(optFloat(json, "degreeToNorth", event.getDegreeToNorth()));
        event.setBeaconsForCalDistance(json.optInt("beaconsForCalDistance", event.getBeaconsForCalDistance()));
        event.setSignalsForAverage(json.optInt("signalsForAverage", event.getSignalsForAverage()));
        event.setSignalsIgnorePercentage(json.optInt("signalsIgnorePercentage", event.getSignalsIgnorePercentage()));

        // The distance table is set only when the key is present. Each entry needs both rssi and
        // distance as numbers. The entries are inner-class objects, so they are created through
        // the FingerPrint that will own them.
        JSONArray fingerPrintList = json.optJSONArray("fingerPrint");
        if (fingerPrintList != null) {
            FingerPrint fingerPrint = new FingerPrint();
            List<FingerPrint.FingerPrintDetail> details = new ArrayList<>();
            for (int i = 0; i < fingerPrintList.length(); i++) {
                JSONObject detail = fingerPrintList.getJSONObject(i);
                details.add(fingerPrint.new FingerPrintDetail(detail.getDouble("rssi"), detail.getDouble("distance")));
            }
            fingerPrint.setFingerPrintList(details);
            event.setFingerPrint(fingerPrint);
        }

        // Each polygon needs a points array of [x, y] pairs. inbound defaults to true, and the
        // polygons are appended to the list that the new Event already holds.
        JSONArray polygonList = json.optJSONArray("polygons");
        for (int i = 0; polygonList != null && i < polygonList.length(); i++) {
            JSONObject polygon = polygonList.getJSONObject(i);
            JSONArray pointList = polygon.getJSONArray("points");
            List<Point> points = new ArrayList<>();
            for (int j = 0; j < pointList.length(); j++) {
                points.add(new Point(pointList.getJSONArray(j).getDouble(0), pointList.getJSONArray(j).getDouble(1)));
            }
            event.getPolygons().add(new Polygon(points, polygon.optBoolean("inbound", true)));
        }

        // Beacons are keyed by id, so a repeated id keeps the later entry. The id has to match
        // what readBeacon builds (the upper-case UUID, an underscore, the major, an underscore,
        // the minor), or the beacon never receives readings.
        ConcurrentHashMap<String, Beacon> beacons = new ConcurrentHashMap<>();
        JSONArray beaconList = json.optJSONArray("beacons");
        for (int i = 0; beaconList != null && i < beaconList.length(); i++) {
            JSONObject item = beaconList.getJSONObject(i);
            Beacon beacon = new Beacon();
            beacon.setId(item.getString("id"));
            beacon.setEventId(event.getEventId());
            beacon.setMacAddress(item.optString("macAddress", beacon.getMacAddress()));
            beacon.setAlias(item.optString("alias", beacon.getAlias()));
            beacon.setCoordinateX(item.optDouble("x", beacon.getCoordinateX()));
            beacon.setCoordinateY(item.optDouble("y", beacon.getCoordinateY()));
            beacon.setHeight(item.optDouble("height", beacon.getHeight()));
            beacon.setCorridor(item.optBoolean("corridor", beacon.isCorridor()));
            beacon.setBridge(item.optBoolean("bridge", beacon.isBridge()));
            beacon.setDisablePrediction(item.optBoolean("disablePrediction", beacon.isDisablePrediction()));
            beacon.setDisableDirection(item.optBoolean("disableDirection", beacon.isDisableDirection()));
            beacon.setDisableCorridorAdjust(item.optBoolean("disableCorridorAdjust", beacon.isDisableCorridorAdjust()));
            beacon.setDisableChangeFloor(item.optBoolean("disableChangeFloor", beacon.isDisableChangeFloor()));
            beacon.setPreDefinedRSSI(item.optDouble("preDefinedRSSI", beacon.getPreDefinedRSSI()));
            beacons.put(beacon.getId(), beacon);
        }
        event.setBeacons(beacons);
        return event;
    }

    /**
     * json.has is checked first because optDouble alone would give NaN for an absent key rather
     * than the fallback. For example, "mapW": 12.5 gives 12.5f, and no mapW key gives the Event's
     * default.
     */
    private static Float optFloat(JSONObject json, String key, Float fallback) {
        return json.has(key) ? Float.valueOf((float) json.optDouble(key)) : fallback;
    }

    /**
     * Reads the iBeacon frame of a raw advertisement: Apple's company id 0x004C, the type 0x02
     * 0x15, a 16-byte UUID, major and minor. Other frames are ignored.
     */
    private static void readBeacon(byte[] scanRecord, int rssi) {
        // The record is a run of AD structures, each starting with a length byte that counts its
        // type and data, so the next one starts at i + length + 1. The loop stops at a zero length
        // (padding) or at a length byte of 128 or more, because the signed byte reads as negative.
        // For example, 2,1,6,26,... is a 2-byte flags structure at 0 and a 26-byte structure at 3.
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
            int length = scanRecord[i];
            // The checks require 26 bytes (type, 2-byte company id, 2-byte type and length,
            // 16-byte UUID, major, minor and power) and that the structure ends inside the array.
            // They also require the manufacturer-specific type 0xff and company id 0x004C, stored
            // low byte first.
            if (length >= 26 && i + length < scanRecord.length && (scanRecord[i + 1] & 0xff) == 0xff
                    && scanRecord[i + 2] == 0x4c && scanRecord[i + 3] == 0x00 && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                // The 20 bytes after the prefix hold the UUID, the major and the minor.
                // ByteBuffer's default big-endian order reads the UUID's two halves in the order
                // they are sent. The trailing power byte is not read.
                ByteBuffer frame = ByteBuffer.wrap(scanRecord, i + 6, 20);
                String uuid = new UUID(frame.getLong(), frame.getLong()).toString().toUpperCase();
                // The masks read major and minor as unsigned. For example, minor 40000 arrives as
                // the short -25536 and prints as 40000.
                String id = uuid + "_" + (frame.getShort() & 0xffff) + "_" + (frame.getShort() & 0xffff);
                Beacon beacon = EnvironmentInfo.getInstance().getAllBeacons().get(id);
                // Readings from beacons that are not in the loaded profile are dropped.
                if (beacon != null) {
                    beacon.setRssi(rssi);
                }
            }
        }
    }

    /**
     * The adapter comes from the context's BluetoothManager.
     */
    private BluetoothAdapter getAdapter() {
        // The adapter is looked up on every call rather than kept in a field.
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void startScan(ScanCallback callback) {
        getAdapter().getBluetoothLeScanner().startScan(callback);
    }

    public void stopScan(ScanCallback callback) {
        getAdapter().getBluetoothLeScanner().stopScan(callback);
    }

    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        getAdapter().startLeScan(callback);
    }

    /**
     * Stopping needs the same callback object that started the scan, which is why the callbacks
     * are kept as public fields.
     */
    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        getAdapter().stopLeScan(callback);
    }
}
