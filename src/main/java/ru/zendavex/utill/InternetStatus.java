/*
 * Reports whether the device has a usable network through Android's ConnectivityManager. isOnline
 * queries the active network on every call, while the Wi-Fi info used by isEnabledWifi is read
 * once, in the constructor.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetStatus {
    private static final String TAG = "InternetStatus";
    private final Context context;

    private final ConnectivityManager connectivity;


    private NetworkInfo networkInfo;


    public InternetStatus(Context con) {
        context = con;
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; isOnline then always returns false.
        if (connectivity != null) {
            // This Wi-Fi snapshot is not refreshed after construction.
            wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            Log.d(TAG, "no connectivity");
        }
    }

    public boolean isEnabledWifi() {
        return wifiInfo != null && wifiInfo.isAvailable();
    }

    private NetworkInfo mobileInfo;
    private NetworkInfo wifiInfo;

    public boolean isOnline() {
        if (connectivity == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
        // Online needs an active network that is both available and connected.
        boolean isOnline = activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();

        if (!isOnline) {
            Log.d(TAG, "online " + isOnline);
        }
        return isOnline;
    }
}
