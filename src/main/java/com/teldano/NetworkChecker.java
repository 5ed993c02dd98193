/*
 * Keeps only the application context from init, so the context passed in is not held. Until init
 * runs, and whenever there is no ConnectivityManager or no active network, isConnected returns
 * false, which callers treat as offline.
 */
package com.teldano;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. init is called by AudioCacheService.onCreate.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
