/*
 * Tells whether the device's active network is a connected Wi-Fi network; a missing connectivity
 * service or no active network gives false.
 */
package com.jalranex.android.boldapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Mobile data, or a Wi-Fi network that is still connecting, also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
