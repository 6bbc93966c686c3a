/*
 * Holds the shared location state: events by id, beacons by string key, profile loading flags and
 * the current event id, all reached through one lazily created instance.
 */
package hk.com.tellavex.bluepinframework.location;

import java.util.concurrent.ConcurrentHashMap;

public class EnvironmentInfo {

    private static EnvironmentInfo environmentInfo;
    ConcurrentHashMap<Integer, Event> events = new ConcurrentHashMap<>();
    boolean profileLoaded = false;
    boolean profileLoading = false;
    ConcurrentHashMap<String, Beacon> allBeacons = new ConcurrentHashMap<>();
    /**
     * -1 means there is no current event, and Beacon.setRssi drops readings while it stays so.
     */
    int currentEventId = -1;

    private EnvironmentInfo() {

    }

    public static EnvironmentInfo getInstance() {
        if (environmentInfo == null) {
            environmentInfo = new EnvironmentInfo();
        }
        return environmentInfo;
    }

    /**
     * Swaps in a fresh instance with empty maps and no current event; code that still holds the
     * old instance keeps seeing its state.
     */
    public static void clear() {
        environmentInfo = new EnvironmentInfo();
    }

    public boolean isProfileLoaded() {
        return profileLoaded;
    }

    public void setProfileLoaded(boolean profileLoaded) {
        this.profileLoaded = profileLoaded;
    }

    public boolean isProfileLoading() {
        return profileLoading;
    }

    public void setProfileLoading(boolean profileLoading) {
        this.profileLoading = profileLoading;
    }

    public int getCurrentEventId() {
        return currentEventId;
    }

    public void setCurrentEventId(int currentEventId) {
        this.currentEventId = currentEventId;
    }

    public ConcurrentHashMap<String, Beacon> getAllBeacons() {
        return allBeacons;
    }

    public void setAllBeacons(ConcurrentHashMap<String, Beacon> allBeacons) {
        this.allBeacons = allBeacons;
    }

    public ConcurrentHashMap<Integer, Event> getEvents() {
        return events;
    }

    public void setEvents(ConcurrentHashMap<Integer, Event> events) {
        this.events = events;
    }

}
