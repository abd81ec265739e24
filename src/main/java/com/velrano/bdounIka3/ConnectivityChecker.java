package com.velrano.bdounIka3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache: whether the device is on Wi-Fi.
 */
public final class ConnectivityChecker {

    /** The application context; AndromoActivity sets it when a screen is created. */
    static Context context;

    private ConnectivityChecker() {
    }

    /** Whether the active network is a connected Wi-Fi network. */
    @SuppressWarnings("deprecation")
    public static boolean isWifi() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
