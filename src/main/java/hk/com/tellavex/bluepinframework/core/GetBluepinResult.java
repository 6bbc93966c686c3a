/*
 * Computes one indoor position fix from the current beacon RSSI averages and the step and
 * standstill state, and returns it as a BluepinResult. Beacons are first ranked across all events
 * to pick the active event, then re-ranked inside that event. A position then comes from a
 * corridor interpolation, a multi-beacon calculation or a strongest-beacon fallback. That measured
 * point is reconciled with a step or standstill prediction before the outcome is written back to
 * the PositionInfo singleton. Event-switch debounce state lives in static fields, so it carries
 * from one call to the next, while EnvironmentInfo and MyConfig supply the map, the beacons and
 * the thresholds.
 */
package hk.com.tellavex.bluepinframework.core;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.com.tellavex.bluepinframework.location.Beacon;
import hk.com.tellavex.bluepinframework.location.CPCalculator;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.MyScanner;
import hk.com.tellavex.bluepinframework.location.MySingleton;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.utility.Common;
import hk.com.tellavex.bluepinframework.utility.KalmanFilter;
import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.PointD;
import hk.com.tellavex.bluepinframework.utility.Polygon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the static fields below, which every call reads and updates.
 */
public class GetBluepinResult {
    /**
     * Event id that most recently topped the ranking without yet being switched to; it starts at
     * -1.
     */
    static private int changeEventId = -1;
    /**
     * Number of further calls on which changeEventId stayed on top; a switch happens when it is
     * already 1 and the same event is seen on top again.
     */
    static private int changeEventCounter = 0;
    /**
     * Recomputed near the start of every call before it is read, so no value carries over between
     * calls in practice.
     */
    static private boolean disablePrediction;

    /**
     * Public entry point; delegates directly to calculateBluepinResult.
     */
    static public BluepinResult getBluepinResult(boolean isLogging, String clusterId, String deviceId) {
        return GetBluepinResult.calculateBluepinResult(isLogging, clusterId, deviceId);
    }

    /**
     * Returns -2 when there is no current event or the strongest event beacon is invalid, and -9
     * when the event has no beacon with a nonzero average. Otherwise it returns a full result
     * whose last argument is -2 when no current position is set, or 0.
     */
    private static BluepinResult calculateBluepinResult(boolean isLogging, String clusterId, String deviceId) {
        // Calls KalmanFilter.clearAll and stamps MyConfig with the current minute and second
        // ("mmss") before any beacon is read.
        KalmanFilter.clearAll();
        MyConfig.setUpdateFilterTime(new SimpleDateFormat("mmss").format(new Date()));
        MyConfig.setExpiredTime();
        // Copies the values into a new list, so the removeIf below leaves the environment's beacon
        // map untouched.
        ArrayList<Beacon> beacons = new ArrayList<>(EnvironmentInfo.getInstance().getAllBeacons().values());
        beacons.removeIf(i -> (i.getAverageRSSI() == 0));

        boolean getPosition = false;
        // 1 when the prediction comes from standing still, 0 otherwise
        int positionType = 0;
        // Snapshot taken before any event switch below. A switch also sets getPosition to false,
        // so the snapshot is only used when no switch happened.
        PointD currentPosition = PositionInfo.getInstance().getCurrentPosition();
        PointD predictionPoint = null;

        try {
            // A failing comparison is only printed, and the list keeps whatever order the sort
            // reached.
            Collections.sort(beacons, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon o1, Beacon o2) {
                    return Beacon.compare(o1, o2, true);
                }
            });
        } catch(Exception ex) {
            System.out.print(ex.getMessage());
        }

        if (beacons.size()>0) {
            // The interfered flag is ORed with its old value, so this line can set it but never
            // clears it.
            PositionInfo.getInstance().setInterfered(beacons.get(0).isDisableDirection() || PositionInfo.getInstance().isInterfered());
            // Prediction is disabled when the strongest beacon forbids it, or when PositionInfo's
            // direction rule exceeds the configured limit; with no beacons it stays enabled.
            disablePrediction = beacons.get(0).isDisablePrediction() || PositionInfo.getInstance().getDirectionRule() > MyConfig.getDirectionRule();
        } else {
            disablePrediction = false;
        }

        // Standing still reuses the current position as the prediction and marks it as
        // positionType 1.
        if (!disablePrediction && PositionInfo.getInstance().isStandStill()) {
            if (PositionInfo.getInstance().getCurrentPosition() != null) {
                predictionPoint = PositionInfo.getInstance().getCurrentPosition();
                getPosition = true;
                positionType = 1;
            }
        } else if (!disablePrediction && (PositionInfo.getInstance().getStepCounter() > 0)) {
            // Marks that walking occurred, which the stop-walking check further down relies on.
            PositionInfo.getInstance().setMovingBefore(true);
            if (PositionInfo.getInstance().getCurrentPosition() != null) {
                predictionPoint = PositionInfo.getInstance().calculatePredictedPoint();
                // The predicted point is accepted only inside the current event's area.
                // requireNonNull throws a NullPointerException if the current event id has no
                // entry in the events map.
                if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(predictionPoint.getX(), predictionPoint.getY()))) {
                    getPosition = true;
                }
            }
        }

        // Test events replace every beacon's live readings with its predefined RSSI, after the
        // zero-average filter above has already run on the live values.
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()) != null && EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
            for (Beacon beacon : beacons) {
                beacon.clearAllRssi();
                beacon.setRssi(beacon.getPreDefinedRSSI());
            }
        }

        // Two strong bridge beacons switch the event at once, with no debounce. The top beacon
        // must pass the first threshold, and the second must pass the second threshold and be
        // valid.
        if (beacons.size() > 1 && (beacons.get(0).isBridge() && beacons.get(1).isBridge() && beacons.get(0).getAverageRSSI() > MyConfig.getFirstBridgeRssi() && beacons.get(1).getAverageRSSI() > MyConfig.getSecondBridgeRssi() && beacons.get(1).isValid())) {
            if (EnvironmentInfo.getInstance().getCurrentEventId() != beacons.get(0).getEventId()) {
                EnvironmentInfo.getInstance().setCurrentEventId(beacons.get(0).getEventId());
                Log.d("BluepinLog", "119");
                // A switch discards the current and calculated positions and the pending
                // prediction, because they belong to the old event's coordinates.
                PositionInfo.getInstance().setCurrentPosition(null);
                PositionInfo.getInstance().resetCalculatedPosition();
                changeEventCounter = 0;

                getPosition = false;
                System.out.print("change to bridge: " + EnvironmentInfo.getInstance().getCurrentEventId());
            }
        } else if (beacons.size()>1 && beacons.get(0).getAverageRSSI() != 0 && EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())==null) {
            EnvironmentInfo.getInstance().setCurrentEventId(beacons.get(0).getEventId());
            Log.d("BluepinLog", "130");
            PositionInfo.getInstance().setCurrentPosition(null);
            PositionInfo.getInstance().resetCalculatedPosition();
            changeEventCounter = 0;

            getPosition = false;
            System.out.print("change to floor");
        }else if (beacons.size() > 1 && beacons.get(0).getAverageRSSI() != 0 && EnvironmentInfo.getInstance().getCurrentEventId() != beacons.get(0).getEventId() && !beacons.get(0).isBridge() && !beacons.get(0).isDisableChangeFloor()) {
            // Trace: call 1 sees event E on top, so changeEventId becomes E and the counter 0.
            // Call 2 raises the counter to 1. Call 3 switches, so E must be on top for three
            // consecutive calls.
            if (changeEventCounter == 1 && changeEventId == beacons.get(0).getEventId()) {
                EnvironmentInfo.getInstance().setCurrentEventId(beacons.get(0).getEventId());
                Log.d("BluepinLog", "141");
                PositionInfo.getInstance().setCurrentPosition(null);
                PositionInfo.getInstance().resetCalculatedPosition();
                changeEventCounter = 0;

                getPosition = false;
                System.out.print("change to floor");
            } else {
                if (changeEventId == beacons.get(0).getEventId()) {
                    changeEventCounter++;
                } else {
                    // A different candidate restarts the count from 0.
                    changeEventId = beacons.get(0).getEventId();
                    changeEventCounter = 0;
                }
            }
        }

        // -1 means no event has been chosen yet, so there is nothing to position against.
        if (EnvironmentInfo.getInstance().getCurrentEventId()==-1) {
            Log.d("BluepinLog", "event id is -1");
            return new BluepinResult(-2);
        }

        // Only beacons of the active event take part from here on; beacons was ranked across all
        // events only for the switch decision.
        ArrayList<Beacon> eventBeacons = new ArrayList<>(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getBeacons().values());

        eventBeacons.removeIf(i -> (i.getAverageRSSI() == 0) );

        if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).isTest()) {
            for (Beacon beacon : eventBeacons) {
                beacon.clearAllRssi();
                beacon.setRssi(beacon.getPreDefinedRSSI());
            }
        }

        try {
            // Ranks with the false flag, unlike the cross-event sort above that passes true.
            Collections.sort(eventBeacons, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon o1, Beacon o2) {
                    return Beacon.compare(o1, o2, false);
                }
            });
        } catch(Exception ex) {
            System.out.print("Sort: " + ex.getMessage());
        }

        CPCalculator cpCalculator = new CPCalculator();
        StringBuilder records = new StringBuilder();

        // Checked after the test override, so a test event still needs at least one beacon whose
        // live average was nonzero.
        if (eventBeacons.size()==0) {
            return new BluepinResult(-9);
        }

        // An invalid strongest beacon ends the call. With logging on, an all-zero position record
        // is sent first.
        if (!eventBeacons.get(0).isValid()) {
            if (isLogging) {
                try {
                    // Group "0", zero coordinates, 0 and "-" record that no position was found for
                    // this device.
                    String url = String.format("https://%s/savePositionWithGroup/%s/%s/%s/%.2f/%.2f/%d/%s", Bluepin.getDomain(), clusterId, deviceId, "0", 0f, 0f, 0, "-");
                    JsonObjectRequest savePositionRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        Log.d("Logging", "logging id:" + response.getString("inserted_id"));
                                    } catch (JSONException e) {
                                        Log.d("LoggingError", e.getMessage());
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("LoggingError", String.valueOf(error));
                        }
                    });

                    // The request is queued on the shared Volley queue and runs asynchronously;
                    // the method returns -2 without waiting for the response.
                    MySingleton.getInstance(MyScanner.getMyScanner().getContext()).addToRequestQueue(savePositionRequest);
                } catch(Exception e) {
                    // Any failure while building or queuing the request is shown as a short toast
                    // and does not change the return value.
                    Toast.makeText(MyScanner.getMyScanner().getContext(), "request2: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            Log.d("BluepinLog", "beacon not valid");
            return new BluepinResult(-2);
        }

        PointD source = null;
        PointD fixedRssiPosition = null;
        boolean isValidPosition = false;
        boolean isOutOfBound = false;
        boolean treatAsCorridor = false;
        boolean isTooFar = false;

        // When the strongest beacon is a valid corridor or bridge beacon, the fix comes from
        // beacon coordinates instead of the multi-beacon calculation.
        if (eventBeacons.size()>1 && (eventBeacons.get(0).isCorridor() || eventBeacons.get(0).isBridge()) && eventBeacons.get(0).isValid()) {
            if (!eventBeacons.get(0).isDisableCorridorAdjust() && (eventBeacons.get(1).isCorridor() || eventBeacons.get(1).isBridge()) && eventBeacons.get(1).isValid() && eventBeacons.get(0).getAverageRSSI() < -80) {
                double diff = eventBeacons.get(0).getAverageRSSI() - eventBeacons.get(1).getAverageRSSI();
                // Example: top at -82 and second at -85 give diff 3, so ratio is 0.2. With the top
                // beacon at (10,0) and the second at (20,0), x = 10 - (10-20)*0.2 = 12. Any diff
                // of 5 or more clamps ratio to 0, which keeps the top beacon's spot. There is no
                // upper clamp, so a diff below -5 gives a ratio above 1 and a point past the
                // second beacon.
                double ratio = (5 - diff)/10;
                if (ratio<0) ratio = 0;

                double updateX = eventBeacons.get(0).getCoordinateX() - (eventBeacons.get(0).getCoordinateX() - eventBeacons.get(1).getCoordinateX())*ratio;
                double updateY = eventBeacons.get(0).getCoordinateY() - (eventBeacons.get(0).getCoordinateY() - eventBeacons.get(1).getCoordinateY())*ratio;

                fixedRssiPosition = new PointD(updateX, updateY);
            }else {
                fixedRssiPosition = new PointD(eventBeacons.get(0).getCoordinateX(), eventBeacons.get(0).getCoordinateY());
            }
            source = fixedRssiPosition;

            // treatAsCorridor is set either way; the point is only flagged out of bound when it
            // falls outside the event area.
            if (!Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(fixedRssiPosition.getX(), fixedRssiPosition.getY()))) {
                treatAsCorridor = true;
                isOutOfBound = true;
            } else {
                treatAsCorridor = true;
            }
        }

        // With getBeaconsForCalDistance() = 5, passes i = 0, 1 and 2 require at least 3, 4 and 5
        // valid beacons. A value below 3 skips the loop. Each pass clears isOutOfBound, which also
        // drops a flag set by the corridor block above.
        for (int i = 0; i <= Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getBeaconsForCalDistance()-3; i++) {
            if (isValidPosition || isTooFar) break;
            if (!eventBeacons.get(0).isValid() && !Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).isTest()) break;

            // every pass starts a fresh record list and out-of-bound flag
            records = new StringBuilder();
            isOutOfBound = false;

            //check first 3 beacons
            ArrayList<Beacon> inRangeBeacons = new ArrayList<>();

            int counts = 0;
            for (Beacon beacon : eventBeacons) {
                // Only the first 10 ranked event beacons are considered, whether valid or not.
                if (counts >= 10) break;
                counts++;

                if (beacon.isValid()) {
                    // Each record is the beacon id from index 37 onward plus its average RSSI, for
                    // the debug URL.
                    records.append(String.format("%s_%.2f,", beacon.getId().substring(37), beacon.getAverageRSSI()));
                    inRangeBeacons.add(beacon);
                }

                if (!treatAsCorridor) {
                    isOutOfBound = false;
                    if (inRangeBeacons.size() >= i + 3) {
                        // Recomputed every time the valid list reaches or exceeds i+3, using every
                        // valid beacon collected so far. source can therefore be overwritten by
                        // later beacons in the same pass, even after isValidPosition is already
                        // true.
                        source = cpCalculator.calculate_coordinates(inRangeBeacons);

                        // A zero in either coordinate skips the range and area checks for this
                        // attempt.
                        if (source.getX() != 0 && source.getY() != 0) {
                            double distanceToBeacon = Math.sqrt(Math.pow((eventBeacons.get(0).getCoordinateX() - source.getX()), 2) + Math.pow((eventBeacons.get(0).getCoordinateY() - source.getY()), 2));

                            // The result must lie within the distance that the strongest beacon's
                            // own RSSI implies; otherwise the calculation is treated as too far
                            // and the loop stops.
                            if (distanceToBeacon <= eventBeacons.get(0).getDistance(eventBeacons.get(0).getAverageRSSI())) {
                                if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).contains(new Point(source.getX(), source.getY()))) {
                                    isValidPosition = true;
                                } else {
                                    // An outside-area result is flagged out of bound only on the
                                    // last pass, so earlier passes can retry with more beacons.
                                    if (i == EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getBeaconsForCalDistance()-3) {
                                        isOutOfBound = true;
                                    }
                                }
                            } else {
                                isTooFar = true;
                            }
                        }
                    }
                }
            }
        }

        // The too-far fallback uses the same interpolation as the corridor case, but ignores
        // beacon types and the corridor-adjust switch. Reaching it needs at least 3 valid beacons,
        // so index 1 exists.
        if (isTooFar) {
            if (eventBeacons.get(1).isValid() && eventBeacons.get(0).getAverageRSSI() < -80) {
                double ratio = (5 - (eventBeacons.get(0).getAverageRSSI() - eventBeacons.get(1).getAverageRSSI()))/10;
                if (ratio<0) ratio = 0;

                double updateX = eventBeacons.get(0).getCoordinateX() - (eventBeacons.get(0).getCoordinateX() - eventBeacons.get(1).getCoordinateX())*ratio;
                double updateY = eventBeacons.get(0).getCoordinateY() - (eventBeacons.get(0).getCoordinateY() - eventBeacons.get(1).getCoordinateY())*ratio;

                fixedRssiPosition = new PointD(updateX, updateY);
            }else {
                fixedRssiPosition = new PointD(eventBeacons.get(0).getCoordinateX(), eventBeacons.get(0).getCoordinateY());
            }
            source = fixedRssiPosition;

            if (!Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(fixedRssiPosition.getX(), fixedRssiPosition.getY()))) {
                isOutOfBound = true;
            } else {
                Log.d("BluepinFramework", "treat as corridor");
                // A fallback point inside the area counts as a valid position.
                isValidPosition = true;
            }
        }

        boolean isStopWalking = false;
        boolean isForward = false;
        if ((treatAsCorridor || isValidPosition) && !isOutOfBound) {
            // Stopping after walking, near a beacon at or above the sensor-mode RSSI, drops the
            // prediction so the measured point is used.
            if (PositionInfo.getInstance().isStandStill() && PositionInfo.getInstance().isMovingBefore() && eventBeacons.get(0).getAverageRSSI()>=MyConfig.getSensorModeRssi()) {
                PositionInfo.getInstance().setMovingBefore(false);
                isStopWalking = true;
                getPosition = false;
            }

            if (getPosition) {
                // Top beacon's own coordinates, which replace the prediction when the beacon is
                // under 1 unit away and lies within 60 of the heading check from the snapshot
                // position.
                PointD realtimePoint = new PointD(eventBeacons.get(0).getCoordinateX(), eventBeacons.get(0).getCoordinateY());

                //doesn't matter stand still or moving if beacon is near
                if (eventBeacons.get(0).getDistance(eventBeacons.get(0).getAverageRSSI()) < 1 && Common.checkForward(currentPosition, source, currentPosition, realtimePoint, 60, false)) {
                    isForward = true;
                    predictionPoint = realtimePoint;
                } else {
                    // sqrt(pow(d,2)) is |d|, so the counters below only change when the prediction
                    // and the measured point differ by 1.5 or more on some axis.
                    if (!(Math.sqrt(Math.pow(predictionPoint.getX() - source.getX(), 2)) < 1.5 && Math.sqrt(Math.pow(predictionPoint.getY() - source.getY(), 2)) < 1.5)) {
                        if (PositionInfo.getInstance().getCalculatedPosition()!=null) {
                            // The adjust counter grows while consecutive measurements stay within
                            // 1.5 on both axes of the previous calculated point, and both counters
                            // reset when the measurement jumps.
                            if (!(Math.sqrt(Math.pow(PositionInfo.getInstance().getCalculatedPosition().getX() - source.getX(), 2)) < 1.5 && Math.sqrt(Math.pow(PositionInfo.getInstance().getCalculatedPosition().getY() - source.getY(), 2)) < 1.5)) {
                                PositionInfo.getInstance().resetAdjustCounter();
                                PositionInfo.getInstance().resetBackwardCounter();
                            } else {
                                PositionInfo.getInstance().addAdjustCounter();
                            }

                            // A measured point outside the 110 forward check from the prediction
                            // counts as one more backward step.
                            if (Common.checkForward(currentPosition, predictionPoint, currentPosition, source, 110, true)) {
                                PositionInfo.getInstance().resetBackwardCounter();
                            } else {
                                PositionInfo.getInstance().addBackwardCounter();
                            }

                            // The AND binds tighter than the OR. The prediction is dropped when a
                            // standstill coincides with enough stable measurements (over 2 in a
                            // corridor, over 1 elsewhere), or when backward steps exceed 2
                            // regardless of motion.
                            if (((treatAsCorridor && PositionInfo.getInstance().getAdjustCounter() > 2) || (!treatAsCorridor && PositionInfo.getInstance().getAdjustCounter() > 1)) && PositionInfo.getInstance().isStandStill() || PositionInfo.getInstance().getBackwardCounter() > 2) {
                                getPosition = false;
                                PositionInfo.getInstance().resetAdjustCounter();
                                PositionInfo.getInstance().resetBackwardCounter();
                            }
                        }
                    }
                }
            }
        }

        // No measured fix and no prediction: all position state is cleared, and the result will
        // carry status -2.
        if (!isValidPosition && !getPosition && !treatAsCorridor){
            Log.d("BluepinLog", "401");
            PositionInfo.getInstance().setCurrentPosition(null);
            PositionInfo.getInstance().setCalculatedPosition(null);
            PositionInfo.getInstance().setPrediction(false);
            PositionInfo.getInstance().setOutOfBound(false);

            // Appends to whatever the last loop pass left in records.
            int counts = 0;
            for (Beacon beacon : eventBeacons) {
                if (counts >= 10) break;
                counts++;

                if (beacon.isValid()) {
                    records.append(String.format("%s_%.2f,", beacon.getId().substring(37), beacon.getAverageRSSI()));
                }
            }
        } else {
            if (getPosition) {
                // A standstill prediction keeps the existing position and reports getPosition as
                // false.
                if (positionType!=0) {
                    PositionInfo.getInstance().setAsSamePosition(true);
                    getPosition = false;
                } else {
                    PositionInfo.getInstance().setCurrentPosition(predictionPoint);
                }
            } else {
                // A measured point is adopted only inside the event area and only if it passes the
                // 110 forward check against the last movement. Otherwise the position is kept, and
                // an outside point leaves state untouched.
                if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(source.getX(), source.getY()))) {
                    if (Common.checkForward(PositionInfo.getInstance().getLastPosition(), PositionInfo.getInstance().getCurrentPosition(), PositionInfo.getInstance().getCurrentPosition(), source, 110, true)) {
                        PositionInfo.getInstance().setCurrentPosition(source);
                        PositionInfo.getInstance().resetBackwardCounter();
                    } else {
                        PositionInfo.getInstance().setAsSamePosition(false);
                    }

                    PositionInfo.getInstance().resetCalculatedPosition();
                    PositionInfo.getInstance().resetAdjustCounter();
                }
            }

            // Set after the reset above, so the calculated position becomes this call's measured
            // point.
            if (treatAsCorridor || isValidPosition) PositionInfo.getInstance().setCalculatedPosition(source);
            PositionInfo.getInstance().setPrediction(getPosition);
            PositionInfo.getInstance().setOutOfBound(isOutOfBound);
        }

        StringBuilder polygons = new StringBuilder();
        // Every polygon vertex is flattened into "x_y_I," or "x_y_O," entries for the debug URL.
        if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getPolygons()!=null) {
            for (Polygon polygon : Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getPolygons()) {
                for (Point point : polygon.getPoints()){
                    polygons.append(String.format("%.2f_%.2f_%s,", point.x, point.y, polygon.isInbound() ? "I":"O"));
                }
            }
        }

        // hitmap debug URL; it goes on the result, and Bluepin keeps it only in debug mode
        String url = String.format("https://%s/projectb/hitmap/%s?reverse=%s&ratio=20&step=%s&standstill=%s&predict=%s&adjust_counter=%s&backward_counter=%s&dir=%s&out=%s&ms=%s&shift=%s&px=%s&py=%s&ppx=%s&ppy=%s&image=%s&x1=%s&x2=%s&y1=%s&y2=%s&image_w=%s&image_h=%s&beacons=%s&polygons=%s",
            Bluepin.getDomain(),
            "hitmap.php",
            Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).isReversedMap() ? 1:0,
            String.format("%d", PositionInfo.getInstance().getTotalStepCounter()),
            PositionInfo.getInstance().isStandStill() ? 1:0,
            PositionInfo.getInstance().isPrediction() ? 1:0,
            PositionInfo.getInstance().getAdjustCounter(),
            PositionInfo.getInstance().getBackwardCounter(),
            String.format("%.2f", PositionInfo.getInstance().getDirectionForMap()),
            PositionInfo.getInstance().isOutOfBound() ? 1:0,
            isStopWalking ? 1:0,
            isForward ? 1:0,
            PositionInfo.getInstance().getCurrentPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCurrentPosition().getX()),
            PositionInfo.getInstance().getCurrentPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCurrentPosition().getY()),
            PositionInfo.getInstance().getCalculatedPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCalculatedPosition().getX()),
            PositionInfo.getInstance().getCalculatedPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCalculatedPosition().getY()),

            Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapImage(),
            String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapX1()),
            String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapX2()),
            String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapY1()),
            String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapY2()),
            String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapW()),
            String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapH()),
            records.toString(),
            polygons.toString()
        );

        BluepinResult bluepinResult;
        // When there is no current position, coordinates, direction, interference and counters are
        // reported as 0 or false. The beacon array is the cross-event list, not the event's list.
        bluepinResult = new BluepinResult(EnvironmentInfo.getInstance().getCurrentEventId(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getCurrentPosition().getX(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getCurrentPosition().getY(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getNativeDirection() ,
                PositionInfo.getInstance().getCurrentPosition() == null ? false : PositionInfo.getInstance().isInterfered(),
                isForward,
                getPosition,
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getAdjustCounter(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getBackwardCounter(),
                beacons.toArray(new Beacon[beacons.size()]),
                PositionInfo.getInstance().getCurrentPosition() == null ? -2 : 0
        );
        // The URL is attached to every result that reaches this point.
        bluepinResult.setDebugUrl(url);

        return bluepinResult;
    }
}
