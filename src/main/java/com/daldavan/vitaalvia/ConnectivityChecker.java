/*
 * Turns the platform's connectivity broadcasts into a static flag that any code can read without a
 * Context.
 */
package com.daldavan.vitaalvia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the connection state that the platform last reported with its connectivity change
 * broadcast. Until the first change arrives the device counts as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    /**
     * Volatile, so threads other than the receiver's see the latest state.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager and a missing active network both count as disconnected.
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        connected = info != null && info.isConnected();
    }
}
