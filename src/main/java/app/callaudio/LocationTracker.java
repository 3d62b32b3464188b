/*
 * Tracks the device location and GSM cell, and reports both to one registered callback.
 * startNetworkUpdates must run first: it obtains the location and telephony managers, refreshes
 * the cached provider flags and subscribes the network listener. startGpsUpdates uses that manager
 * and the cached GPS flag to add the GPS listeners for a six-second window, after which a timer
 * thread removes them unless a newer window has begun. Both listeners, and setLocationCallback,
 * feed updateLocation. It gathers cell id, area code, MCC and MNC, falls back to the last known
 * fix, keeps the coordinates in static fields and calls the callback. stopUpdates unsubscribes
 * everything and clears the managers until the next start.
 */
package app.callaudio;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import app.util.DeviceUtils;

import app.util.Logger;

import com.brarotec.android.MainApplication;

/**
 * Location tracker will provide the location provide method & status listeners
 */
public class LocationTracker {

    /**
     * Passed as the minimum distance to both provider subscriptions, together with the 15-minute
     * minimum interval, so a provider reports at most once per interval and only after moving at
     * least this far.
     */
    public static final int MIN_DISTANCE_M = 1000;
    public static final int LOCATION_INTERVAL_MS = 900000; // 15 min

    /**
     * Null until startNetworkUpdates obtains it and null again after stopUpdates;
     * getLocationManager hands it out unchecked.
     */
    public static LocationManager locationManager = null;
    /**
     * Set only when the network subscription call did not throw; together with a non-null manager
     * it makes startNetworkUpdates a no-op.
     */
    private static boolean networkRequested = false;
    /**
     * Each startGpsUpdates call increments this and hands the value to its timer thread, which
     * acts only if the value has not moved on; volatile so the timer thread sees increments made
     * on other threads.
     */
    private static volatile int gpsSession = 0;
    /**
     * Filled when the class loads, cleared by stopUpdates and fetched again by
     * startNetworkUpdates; updateLocation does nothing while it is null.
     */
    public static TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    public static final String TAG = "LocationStateReceiver";
    public static LocationCallback locationCallback = null;

    /**
     * Cached results of isAnyProviderEnabled; a flag keeps its previous value when the check
     * throws or the device lacks that provider, and startGpsUpdates refuses to start while
     * gpsEnabled is false.
     */
    public static boolean gpsEnabled = false;
    public static boolean networkEnabled =false;

    /**
     * startGpsUpdates sets 1, every GPS fix sets 2, and the six-second timer thread sets 3.
     */
    public static int fixPhase = 0;
        // 0 -> No GPS yet
        // 1 -> GPS + Network search
        // 2 -> GPS first fix acquired
        // 3 -> GPS 6 sec search, falling back to Network positioning



    // Listeners

    public static final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // The status is fetched fresh from the manager on each event; only the started and
            // first-fix events log the time to first fix, and satellite updates are ignored.
            GpsStatus status = getLocationManager().getGpsStatus(null);
            switch (event)
            {
                case(GpsStatus.GPS_EVENT_FIRST_FIX):
                    int firstFixTimeMs = status.getTimeToFirstFix();
                    Logger.begin("onGpsStatusChanged(): time to first fix in ms = ").append(firstFixTimeMs).toString();
                    break;
                case(GpsStatus.GPS_EVENT_SATELLITE_STATUS):
                    break;
                case(GpsStatus.GPS_EVENT_STARTED):
                    int tff = status.getTimeToFirstFix();
                    Logger.begin("onGpsStatusChanged(): GPS started, time to get first fix in ms = ").append(tff).toString();
                    break;
            }
        }
    };


    /**
     * Cell id of the last report; updateLocation skips an unforced call without a location when
     * the cell is unchanged, and stopUpdates resets it to 0 so the next report always goes out.
     */
    public static int lastCellId = 0;
    /**
     * Operator string whose MCC and MNC are currently held; they are re-parsed only when the new
     * string differs from it, ignoring case.
     */
    public static String lastOperator = "";
    /**
     * Kept across calls, so a failed parse leaves the previous codes in place.
     */
    public static short mobileCountryCode = 0;
    public static short mobileNetworkCode = 0;
    public static GsmCellLocation cellLocation = null;
    public static int cellId = 0;
    public static int locationAreaCode = 0;



    /**
     * The coordinates and accuracy of the last fix; they are kept when a report has no fix, even
     * though the callback then receives zeros.
     */
    public static double latitude = 0.0;
    final public static double getLatitude() {
        return latitude;
    }
    public static double longitude = 0.0;
    final public static double getLongitude() {
        return longitude;
    }
    public static double accuracy = 0.0;
    final public static double getAccuracy () {
        return accuracy;
    }


    /**
     * Builds one report: cell id and area code from the GSM cell, MCC and MNC from the operator
     * string, then coordinates from the given location or the last known fix. The report is sent
     * even with no fix, in which case latitude, longitude and accuracy go out as 0. force bypasses
     * the same-cell check; setLocationCallback uses it to send an immediate report.
     */
    public static void updateLocation(Location location, boolean force) {
        // Nothing is reported until setLocationCallback runs. After stopUpdates this returns at
        // once until startNetworkUpdates assigns telephonyManager again.
        if (telephonyManager == null || locationCallback == null) return;

        try {
            cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
            // Masking keeps the low 16 bits of a known CID; an unknown CID (-1) stays negative
            // and the < 0 check below turns it into 0.
            cellId = cellLocation.getCid();
            if (cellId >= 0) cellId &= 0xffff;
            locationAreaCode = cellLocation.getLac();
            String msg = "";
            msg = "Retrieved CID:" + cellId + " LAC:" + locationAreaCode;
            if (cellId < 0) cellId = 0;
            if (locationAreaCode < 0) locationAreaCode = 0;
        }
        catch (Exception e){
            // Any failure reading the cell, including a cell that is not GSM, reports cell and
            // area as 0. A cell id of 0 never counts as unchanged, so such calls always report.
            cellId = 0;
            locationAreaCode = 0;
        }

        // Nothing new to report: same cell, no new location and not forced
        if (cellId > 0 && cellId == lastCellId && !force && location == null) {
            return;
        }
        // Stored before the operator and location lookups, so the next call compares against this
        // cell even if this one finds no fix.
        lastCellId = cellId;

        try {

            // The first three digits are the MCC and the rest the MNC; for example "23415" gives
            // MCC 234 and MNC 15. Strings shorter than three characters, or a failing parse, leave
            // the old codes.
            String operator = telephonyManager.getNetworkOperator();
            if (operator != null && operator.length() >= 3) {
                if (lastOperator.compareToIgnoreCase(operator) != 0) {
                    lastOperator = operator;
                    mobileCountryCode = (short) Integer.parseInt(operator.substring(0, 3));
                    mobileNetworkCode = (short) Integer.parseInt(operator.substring(3));
                }
            }
        }
        catch (Exception e){
        }

        // Locals start at zero so the callback receives 0 for latitude, longitude and accuracy
        // when no fix is found; the static fields are not reset.
        double lat = 0;
        double lon = 0;
        double accuracy = 0.0;

        // The GPS last-known fix is tried first and the network one only if that gave nothing,
        // each only when its cached flag is true.
        if (location == null) {
            try {
                if (gpsEnabled)
                    location = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null && networkEnabled)
                    location = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception e) {
            }
        }

        if (location != null) {
            // Chained assignments update the static fields and the locals that feed the callback
            // in one step.
            lat = latitude = location.getLatitude();
            lon = longitude = location.getLongitude();
            accuracy = LocationTracker.accuracy = location.getAccuracy();
        }
        // Coordinates and accuracy are narrowed to float for the callback.
        locationCallback.onLocationChanged(mobileCountryCode, mobileNetworkCode, locationAreaCode, cellId,
                (float)lat, (float)lon, (float)accuracy);
    }

    public static int setFixPhase(int phase) {
        fixPhase = phase;
        return fixPhase;
    }

    public static GpsStatus.Listener getGpsStatusListener() {
        return gpsStatusListener;
    }
    public static LocationListener getGpsListener() {
        return gpsListener;
    }

    public static LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Each GPS fix is reported unforced and moves the fix phase to 2.
     */
    public static final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location, false);
            setFixPhase(2);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Network fixes are reported the same way but leave the fix phase unchanged.
     */
    public static final LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location, false);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };



    /**
     * Refreshes the cached flags for the providers this device has and returns true when either
     * cached flag is true. A provider the device lacks keeps its earlier flag, which starts as
     * false.
     */
    public static boolean isAnyProviderEnabled() {
        if (DeviceUtils.hasGpsFeature()) {
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                Logger.appendException(e, Logger.begin("Exception getting GPS provider:"));
            }
        }
        if (DeviceUtils.hasNetworkLocation ()) {
            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Logger.appendException(e, Logger.begin("Exception getting Network GPS provider:"));
            }
        }
        if (!gpsEnabled && !networkEnabled)
            return false;
        return true;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////// INTERFACE ////////////////////////////////////////////////////////////

    public static int getFixPhase() {
        return fixPhase;
    }

    /**
     * Removes both location listeners and the GPS status listener when a manager exists; the
     * managers and last cell id are cleared even when nothing was started.
     */
    public static void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(networkListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager.removeUpdates(gpsListener);
        }

        // Deleting any saved data;
        lastCellId = 0;
        // Cleared here: updateLocation stays inert until startNetworkUpdates assigns
        // telephonyManager again.
        telephonyManager = null;
        locationManager = null;
    }

    /**
     * Subscribes the network provider with the shared interval and distance. networkRequested is
     * not cleared by stopUpdates, but the manager being null there lets the next call subscribe
     * again.
     */
    public static void startNetworkUpdates() {

        // Only the first call, the first after stopUpdates, or one after a failed subscription
        // sets up the manager and subscribes.
        if (locationManager != null && networkRequested)
            return;
        if (locationManager == null)
            locationManager = (LocationManager) MainApplication.getAppContext ().getSystemService (Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;
        // Fetched again on every setup because stopUpdates sets it to null.
        telephonyManager = (TelephonyManager) MainApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Called for its side effect of refreshing gpsEnabled and networkEnabled, which
        // startGpsUpdates and the last-known fallback rely on; the return value is ignored.
        isAnyProviderEnabled ();

        try {
            locationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL_MS,
                    MIN_DISTANCE_M, networkListener);
            networkRequested = true;
        }
        catch (Exception ex) {
            networkRequested = false;
            Logger.appendException(ex, Logger.begin("Exception requesting network updates:"));
        }

        return;
    }

    /**
     * Opens a GPS window: phase 1, the status listener, GPS updates and a six-second timer.
     * Returns false when the cached GPS flag is off or the GPS subscription throws; the status
     * listener and timer are already in place by then.
     */
    public static boolean startGpsUpdates() {
        if (!gpsEnabled) {
            return false;
        }
        fixPhase = 1;
        // Calling again within six seconds gives the earlier timer an outdated session, so only
        // the latest window's timer ends GPS tracking.
        final int session = ++gpsSession;
        locationManager.addGpsStatusListener(gpsStatusListener);
        new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is ignored and the thread continues as if the window
                    // had expired.
                    Thread.sleep(6000);
                }
                catch (Exception ex) {
                }
                // A later call owns the GPS window now
                if (session != gpsSession) return;
                // Give up on GPS after the timeout
                setFixPhase(3);
                // The manager may have been cleared by stopUpdates while the thread slept.
                if (getLocationManager() != null) {
                    getLocationManager().removeGpsStatusListener(getGpsStatusListener());
                    getLocationManager().removeUpdates(getGpsListener());
                }
            }
        }.start();

        try {

            locationManager.requestLocationUpdates (
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, MIN_DISTANCE_M, gpsListener);
        }
        catch (Exception e) {
            Logger.appendException(e, Logger.begin("Exception requesting GPS updates:"));
            return false;
        }
        return true;
    }

    /**
     * Stores the callback and forces one report, so the new callback receives the current cell and
     * fix state at once, provided the telephony manager is set.
     */
    public static void setLocationCallback(LocationCallback locationCallback1) {
        locationCallback = locationCallback1;
        updateLocation(null, true);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //////// END OF LOCATION TRACKER //////////////////////////////////////////////////////////////

    /**
     * Location Callback is a simple interface implemented by various modules in order to get the
     * latest updates from Location Tracker
     */
    public interface LocationCallback {
        /**
         * mcc and mnc come from the operator string, lac and cid from the GSM cell (0 when
         * unknown); latitude, longitude and accuracy are 0 when no fix was available.
         */
        public void onLocationChanged(int mcc, int mnc, int lac, int cid,
                                      float latitude, float longitude, float accuracy);
    }
}
