/*
 * Holds the location framework's tunable settings and run counters as static fields behind plain
 * getters and setters, so every caller in the process reads and writes one shared set of values.
 * Most accessors only store or return a field. The expiry timestamp is the exception: it is
 * derived from the beacon timeout on demand. saveConfig writes a caller-supplied JSON object to
 * app-private storage, and nothing here loads that file back or fills the fields from it.
 */
package hk.com.tellavex.bluepinframework.location;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class MyConfig {

	private static String version = "L1.0p";
	private static String uuid = "43795068-794D-6564-6961-426561636F6E";
	/**
	 * Computed lazily by getExpiredTime and then kept; it only moves when setExpiredTime is called
	 * again.
	 */
	private static Timestamp expiredTime;

	private static boolean logToDatabase=false;
	private static int maxLogs=300;
	/**
	 * Read as seconds and negative, so the derived expiry lies in the past: the default of -4.0
	 * places it four seconds before the moment of calculation.
	 */
	private static double beaconTimeout=(-4.0);
	private static int beaconsToSort=15;
	private static double minRssi=-92.0;
	private static boolean oldApi=false;
	private static int bridgeRssiDiff=5;
	private static int refreshTime=2000;
	private static String updateFilterTime="0000";

	/**
	 * These counters have only setters, so callers increment them by reading, adding and writing
	 * back; they start at zero in each process.
	 */
	private static int beaconsReceived=0;
	private static int beaconsProcessed=0;
	private static int strongBeaconsReceived=0;



	private static int towardsBeaconRssi=-60;

	private static int directionRule=4;




	//sensor calculation
	private static int sensorModeRssi=65;
	/**
	 * Default step length handed to PositionInfo when its singleton is built; changing it
	 * afterwards does not reach that existing instance.
	 */
	private static float stepDistance=0.7f;




	//profile
	private static int groups=1;
	private static boolean fullProfile=true;
	private static HashMap<Integer, Integer> minRssiGroup= new HashMap<Integer, Integer>();	//group id, minRssi

	/**
	 * Two bridge thresholds stored as doubles, defaulting to -85 and -90; nothing in this class
	 * compares them.
	 */
	private static double firstBridgeRssi = -85;
	private static double secondBridgeRssi = -90;

	/**
	 * Five percentage settings, default 90 for the first and 100 for the rest; they are only
	 * stored and returned here.
	 */
	private static int rssiPercentForN16dBm = 90;
	private static int rssiPercentForN12dBm = 100;
	private static int rssiPercentForN8dBm = 100;
	private static int rssiPercentForN4dBm = 100;
	private static int rssiPercentForP4dBm = 100;

	public static int getTowardsBeaconRssi() {
		return towardsBeaconRssi;
	}

	public static void setTowardsBeaconRssi(int towardsBeaconRssi) {
		MyConfig.towardsBeaconRssi = towardsBeaconRssi;
	}

	public static int getDirectionRule() {
		return directionRule;
	}

	public static void setDirectionRule(int directionRule) {
		MyConfig.directionRule = directionRule;
	}
	
	public static String getVersion() {
		return version;
	}

	public static void setVersion(String version) {
		MyConfig.version = version;
	}

	public static int getRssiPercentForN16dBm() {
		return MyConfig.rssiPercentForN16dBm;
	}

	public static void setRssiPercentForN16dBm(int rssiPercentForN16dBm) {
		MyConfig.rssiPercentForN16dBm = rssiPercentForN16dBm;
	}

	public static int getRssiPercentForN12dBm() {
		return MyConfig.rssiPercentForN12dBm;
	}

	public static void setRssiPercentForN12dBm(int rssiPercentForN12dBm) {
		MyConfig.rssiPercentForN12dBm = rssiPercentForN12dBm;
	}

	public static int getRssiPercentForN8dBm() {
		return MyConfig.rssiPercentForN8dBm;
	}

	public static void setRssiPercentForN8dBm(int rssiPercentForN8dBm) {
		MyConfig.rssiPercentForN8dBm = rssiPercentForN8dBm;
	}

	public static int getRssiPercentForN4dBm() {
		return MyConfig.rssiPercentForN4dBm;
	}

	public static void setRssiPercentForN4dBm(int rssiPercentForN4dBm) {
		MyConfig.rssiPercentForN4dBm = rssiPercentForN4dBm;
	}

	public static int getRssiPercentForP4dBm() {
		return MyConfig.rssiPercentForP4dBm;
	}

	public static void setRssiPercentForP4dBm(int rssiPercentForP4dBm) {
		MyConfig.rssiPercentForP4dBm = rssiPercentForP4dBm;
	}


	public static double getFirstBridgeRssi() {
		return MyConfig.firstBridgeRssi;
	}

	public static void setFirstBridgeRssi(double bridgeRssi) {
		MyConfig.firstBridgeRssi = bridgeRssi;
	}
	

	public static double getSecondBridgeRssi() {
		return MyConfig.secondBridgeRssi;
	}

	public static void setSecondBridgeRssi(double bridgeRssi) {
		MyConfig.secondBridgeRssi = bridgeRssi;
	}

	public static String getUuid() {
		return uuid;
	}

	public static void setUuid(String uuid) {
		MyConfig.uuid = uuid;
	}

	public static boolean isLogToDatabase() {
		return logToDatabase;
	}

	public static void setLogToDatabase(boolean logToDatabase) {
		MyConfig.logToDatabase = logToDatabase;
	}

	public static int getMaxLogs() {
		return maxLogs;
	}

	public static void setMaxLogs(int maxLogs) {
		MyConfig.maxLogs = maxLogs;
	}

	public static double getBeaconTimeout() {
		return beaconTimeout;
	}

	public static void setBeaconTimeout(double beaconTimeout) {
		MyConfig.beaconTimeout = beaconTimeout;
	}

	public static int getBeaconsToSort() {
		return beaconsToSort;
	}

	public static void setBeaconsToSort(int beaconsToSort) {
		MyConfig.beaconsToSort = beaconsToSort;
	}

	public static boolean isOldApi() {
		return oldApi;
	}

	public static void setOldApi(boolean oldApi) {
		MyConfig.oldApi = oldApi;
	}

	public static double getMinRssi() {
		return minRssi;
	}

	public static void setMinRssi(double minRssi) {
		MyConfig.minRssi = minRssi;
	}

	/**
	 * Returns the cached expiry, building it on the first call; a later change to the beacon
	 * timeout is not reflected until setExpiredTime runs again.
	 */
	public static Timestamp getExpiredTime() {
		if(expiredTime==null){
			setExpiredTime();
		}
		return expiredTime;
	}

	public static void setExpiredTime() {
		// Converts the timeout from seconds to whole milliseconds, truncating any fraction toward
		// zero: -4.0 gives -4000, and -2.5005 gives -2500.
		int offset=(int)(getBeaconTimeout()*1000.0);
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Adding a negative offset moves the calendar back, so with the default the stored time is
		// now minus 4000 ms.
		cal.add(Calendar.MILLISECOND, offset);
		MyConfig.expiredTime = new Timestamp(cal.getTime().getTime());
	}

	public static String getUpdateFilterTime() {
		return updateFilterTime;
	}

	public static void setUpdateFilterTime(String updateFilterTime) {
		MyConfig.updateFilterTime = updateFilterTime;
	}

	public static int getBridgeRssiDiff() {
		return bridgeRssiDiff;
	}

	public static void setBridgeRssiDiff(int bridgeRssiDiff) {
		MyConfig.bridgeRssiDiff = bridgeRssiDiff;
	}

	public static int getBeaconsReceived() {
		return beaconsReceived;
	}

	public static void setBeaconsReceived(int beaconsReceived) {
		MyConfig.beaconsReceived = beaconsReceived;
	}

	public static int getBeaconsProcessed() {
		return beaconsProcessed;
	}

	public static void setBeaconsProcessed(int beaconsProcessed) {
		MyConfig.beaconsProcessed = beaconsProcessed;
	}

	public static int getStrongBeaconsReceived() {
		return strongBeaconsReceived;
	}

	public static void setStrongBeaconsReceived(int strongBeaconsReceived) {
		MyConfig.strongBeaconsReceived = strongBeaconsReceived;
	}

	public static int getRefreshTime() {
		return refreshTime;
	}
	
	public static void setRefreshTime(int refreshTime) {
		MyConfig.refreshTime = refreshTime;
	}

	public static int getGroups() {
		return groups;
	}

	public static void setGroups(int groups) {
		MyConfig.groups = groups;
	}

	public static boolean isFullProfile() {
		return fullProfile;
	}

	public static void setFullProfile(boolean fullProfile) {
		MyConfig.fullProfile = fullProfile;
	}

	/**
	 * Hands out the live map rather than a copy, so entries a caller puts or removes change the
	 * shared configuration directly.
	 */
	public static HashMap<Integer, Integer> getMinRssiGroup() {
		return minRssiGroup;
	}

	/**
	 * Keeps the caller's map object itself, so later changes the caller makes to it show up here
	 * as well.
	 */
	public static void setMinRssiGroup(HashMap<Integer, Integer> minRssiGroup) {
		MyConfig.minRssiGroup = minRssiGroup;
	}

	


	public static float getStepDistance() {
		return stepDistance;
	}

	public static void setStepDistance(float stepDistance) {
		MyConfig.stepDistance = stepDistance;
	}

	/**
	 * Writes the given JSON text to the app's private file, replacing any previous content.
	 * Failures are logged and swallowed, so the caller gets no signal that the save did not
	 * happen.
	 */
	public static void saveConfig(Context context, JSONObject config){

		try (FileOutputStream fos = context.openFileOutput("MyConfig.json", Context.MODE_PRIVATE)) {
			// The whole object is serialised in one write using the platform default charset.
			fos.write(config.toString().getBytes());
			Log.d("SaveConfig", "Saved");
		} catch (FileNotFoundException e) {
			Log.e("SaveConfigError", e.getMessage());
		} catch (IOException e) {
			Log.e("SaveConfigError", e.getMessage());
		}		
	}

	public static int getSensorModeRssi() {
		return sensorModeRssi;
	}

	public static void setSensorModeRssi(int sensorModeRssi) {
		MyConfig.sensorModeRssi = sensorModeRssi;
	}



}
