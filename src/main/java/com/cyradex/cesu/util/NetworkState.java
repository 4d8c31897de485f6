/*
 * refresh queries ConnectivityManager for the active network and caches whether it is connected in
 * a static flag. isNetworkAvailable only returns that flag, so it stays false until refresh has
 * run.
 */
package com.cyradex.cesu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyradex.cesu.MyApplication;

/**
 * The network state as last read by refresh().
 */
public class NetworkState {

    private static boolean networkAvailable;

    public static void refresh() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        networkAvailable = info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }
}
