/*
 * Tracks the device location through the fused location provider and shares it. The constructor
 * builds a balanced-power request and starts connecting a GoogleApiClient. onConnected and
 * onLocationChanged store each fix in the field and in Settings, notify every registered listener
 * and, when the user allows it, upload the coordinates through one async task at a time. Update
 * subscription runs on a dedicated looper thread, and start and stop retry every second until the
 * client is connected. The listener map is static, so all instances share it.
 */
package ru.zendavex.utill;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.listener.OnLocationUpdateListener;
import ru.zendavex.data.LPResponse;

public class GeoLocationService
    implements GoogleApiClient.ConnectionCallbacks, LocationListener {
    private static final String TAG = GeoLocationService.class.getSimpleName();
    // обновить позицию
    private static final int UPDATE_MIN_TIME = 5 * 60 * 1000;
    /**
     * Measured in metres: an update is delivered only after the device has moved at least this
     * far.
     */
    private static final int UPDATE_MIN_DISTANCE = 50;

    /**
     * Latest fix from connect or update. updateLocationOnServer, getLastX and getLastY read it,
     * and a failed settings check resets it to null.
     */
    private Location lastKnownLocation;
    private GoogleApiClient googleApiClient;
    private boolean isLocationServicesEnabled = false;
    /**
     * Result of the last settings check callback; false until one reports SUCCESS.
     */
    private boolean isGeoLocationServiceEnabled = false;
    private LocationRequest locationRequest;
    /**
     * Non-null while an upload runs; updateLocationOnServer skips new uploads until onPostExecute
     * or onCancelled clears it.
     */
    private LPAsyncTask<Long, Void, LPResponse> updateTask;
    /**
     * The looper of the thread that receives the updates; quit when updates stop or start again.
     */
    private volatile Looper updatesLooper;
    /**
     * A concurrent map keyed by the listener acts as a set that can change while callbacks iterate
     * over it.
     */
    private static ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener> listeners = new ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener>();

    public GeoLocationService() {
        locationRequest = new LocationRequest();

        // интервал мин/макс
        locationRequest.setInterval(UPDATE_MIN_TIME);
        // With a 300000 ms interval, updates may arrive faster than that, but no faster than
        // 150000 ms.
        locationRequest.setFastestInterval(UPDATE_MIN_TIME / 2);
        locationRequest.setSmallestDisplacement(UPDATE_MIN_DISTANCE);

        // приоритет
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // connect is asynchronous; onConnected runs later, and until then startLocationUpdates and
        // stopLocationUpdates keep retrying.
        googleApiClient = new GoogleApiClient.Builder(LPApplication.getInstance())
            .addConnectionCallbacks(this)
            .addApi(LocationServices.API)
            .build();

        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without both location permissions, nothing is read, stored or sent on connect.
        if (!checkPermission()) {
            return;
        }

        // Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        Log.v("TEST", "connected! mLastLocation:" + mLastLocation + " hasLastLocation():" + hasLastLocation());

        if (mLastLocation != null) {
            lastKnownLocation = mLastLocation;
            Settings.setLastLocation(mLastLocation);
            Log.v("TEST", "has last location on connect lat:" + mLastLocation.getLatitude() + " lng:" + mLastLocation.getLongitude());

            // Listeners receive the cached fix on connect, before any fresh update arrives.
            for (OnLocationUpdateListener listener : listeners.keySet()) {
                listener.onLocationUpdate(lastKnownLocation);
            }

            // As in onLocationChanged, the position is sent only while the user allows it.
            if (Settings.getSendUserLocationPermissionIsEnabled()) {
                updateLocationOnServer();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // updateLocationOnServer reads lastKnownLocation, so the new fix is kept first.
        Settings.setLastLocation(location);
        lastKnownLocation = location;
        Log.v("TEST",
            "onLocationChanged " + location.toString() + " location getLatitude:" + location.getLatitude() + " location getLongitude:" + location.getLongitude());
        if(Settings.getSendUserLocationPermissionIsEnabled()) {
            updateLocationOnServer();
        }

        for (OnLocationUpdateListener listener : listeners.keySet()) {
            listener.onLocationUpdate(location);
        }
    }

    /**
     * Reverse-geocodes at most one address in the app's current locale; index 0 holds the country
     * name and index 1 the locality. Both stay null if no address is found or the lookup throws.
     */
    public String[] getGeoCodingData(Location location) {
        String[] data = new String[2];

        Geocoder geocoder = new Geocoder(LPApplication.getInstance(), LPApplication.currentLocale);

        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses.size() > 0) {
                Log.v("TEST", "addresses.get(0):" + addresses.get(0).toString());

                data[1] = addresses.get(0).getLocality();
                data[0] = addresses.get(0).getCountryName();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public void startLocationUpdates() {
        // requestLocationUpdates delivers callbacks on the calling thread's Looper, so this thread
        // prepares one and then loops until updates stop or start again. Each retry starts a new
        // thread one second later and ends this one.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                if (googleApiClient.isConnected()) {
                    // Quitting the previous looper lets that thread's Looper.loop return and the
                    // thread finish.
                    if (updatesLooper != null) {
                        updatesLooper.quit();
                    }
                    updatesLooper = Looper.myLooper();
                    // Posting through this thread's looper makes the request run inside
                    // Looper.loop below, so the updates are tied to this thread.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (checkPermission()) {
                                Log.v("TEST", "onLocationChanged START");

                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, GeoLocationService.this);
                            }
                        }
                    });
                } else {
                    // not connected yet, retry in a second
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Looper.myLooper().quit();
                            startLocationUpdates();
                        }
                    }, 1000);
                }

                // Blocks here until a later start, stop or retry quits this looper.
                Looper.loop();
            }
        }.start();
    }

    /**
     * Retries on the main looper every second until connected, then unsubscribes and quits the
     * update thread's looper so that thread ends.
     */
    public void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            Log.v("TEST", "onLocationChanged STOP");

            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            if (updatesLooper != null) {
                updatesLooper.quit();
            }
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLocationUpdates();
                }
            }, 1000);
        }
    }

    /**
     * Sends lastKnownLocation as the two LPGeoPoint coordinates. Only one upload runs at a time,
     * and calls made during it are dropped, not queued.
     */
    public void updateLocationOnServer() {
        if (updateTask != null) {
            return;
        }

        LPGeoPoint position = new LPGeoPoint();

        position.setNewLocation(lastKnownLocation);

        int appStatus = LPApplication.getInstance().getApplicationStatus();

        // Nothing is sent until the app status reaches user-authenticated, and updateTask stays
        // null.
        if (appStatus >= LPApplication.APP_STATUS_USER_AUTH) {
            updateTask = new LPAsyncTask<Long, Void, LPResponse>(null) {
                @Override
                protected LPResponse doInBackground(Long... long_args) {
                    return LPApplication.getInstance().getAccountService().updateLocation(long_args[0], long_args[1]);
                }

                @Override
                protected void onPostExecute(LPResponse response) {
                    super.onPostExecute(response);

                    if (!response.ok && response.strErr != null) {
                        response.strErr.length();
                    }

                    // Clearing the task lets the next location change start a new upload.
                    updateTask = null;
                }

                @Override
                protected void onCancelled(LPResponse response) {
                    super.onCancelled(response);

                    updateTask = null;
                }
            };

            // Argument order matters: doInBackground reads index 0 as X and index 1 as Y.
            updateTask.executeInThreadPool(new Long[]{position.getX(), position.getY()});
        }
    }

    /**
     * Converts the cached fix through a new LPGeoPoint on every call; getLastY does the same for
     * the other coordinate.
     */
    public long getLastX() {
        LPGeoPoint position = new LPGeoPoint();

        position.setNewLocation(lastKnownLocation);

        return position.getX();
    }

    public long getLastY() {
        LPGeoPoint position = new LPGeoPoint();

        position.setNewLocation(lastKnownLocation);

        return position.getY();
    }

    /**
     * Starts an asynchronous settings check and returns false at once. The real answer reaches
     * listeners through onLocationStateChanged, and isGeoLocationServiceEnabled, when the callback
     * runs.
     */
    public boolean checkIsLocationServicesEnabled(final Activity activity, final boolean askForGpsEnabling) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates states = result.getLocationSettingsStates();

                // RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE both drop the cached fix and
                // mark the service off. Other codes leave the previous state.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        isGeoLocationServiceEnabled = true;
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        lastKnownLocation = null;
                        isGeoLocationServiceEnabled = false;
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied and cannot be fixed.
                        lastKnownLocation = null;
                        isGeoLocationServiceEnabled = false;
                        break;
                }

                Log.v("TEST", "listener:" + listeners.size());

                // Listeners hear the state before the null check below, so they are told even when
                // no detailed states come back.
                for (OnLocationUpdateListener listener : listeners.keySet()) {
                    listener.onLocationStateChanged(isGeoLocationServiceEnabled);
                }

                if(states == null) {
                    return;
                }

                Log.v("TEST", "connected:LocationSettingsStates:" + "isGpsPresent:" + states.isGpsPresent() + " isGpsUsable:" + states.isGpsUsable() +
                    " isNetworkLocationPresent:" + states.isNetworkLocationPresent() + " isNetworkLocationUsable:" + states.isNetworkLocationUsable() +
                    " isLocationPresent:" + states.isLocationPresent() + " isLocationUsable:" + states.isLocationUsable());

                // A source counts only if it is both present and usable.
                boolean isGpsLocationUsable = states.isGpsPresent() && states.isGpsUsable();
                boolean isNetworkLocationUsable = states.isNetworkLocationPresent() && states.isNetworkLocationUsable();

                if(!isGpsLocationUsable && !isNetworkLocationUsable) {
                    if(askForGpsEnabling) {
                    }
                }
            }
        });

        return false;
    }

    public boolean hasLastLocation() {
        return lastKnownLocation != null;
    }

    /**
     * The map is keyed by the listener, so adding the same one twice keeps a single entry and it
     * is notified once.
     */
    public static void addLocationUpdateListener(OnLocationUpdateListener listener) {
        listeners.put(listener, listener);
    }

    public static void removeLocationUpdateListener(OnLocationUpdateListener listener) {
        listeners.remove(listener);
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public boolean isGeoLocationServiceEnabled() {
        return isGeoLocationServiceEnabled;
    }

    /**
     * Both fine and coarse location must already be granted to the application context; nothing
     * here asks the user.
     */
    public boolean checkPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, 8001) &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002);
    }

    public boolean checkSelfPermission(String permission, int requestCode) {
        return ContextCompat.checkSelfPermission(LPApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

}
