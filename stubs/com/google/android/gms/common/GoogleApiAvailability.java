/*
 * Stand-in for Google Play services' GoogleApiAvailability (not served): whether Play services are
 * installed on the device.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
    /** The device's side: ConnectionResult.SUCCESS when Play services are installed, else their error. */
    public static int status = ConnectionResult.SUCCESS;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /**
     * Only logs the code; the real method posts a system notification.
     */
    public void showErrorNotification(Context context, int errorCode) {
        Log.w("GoogleApiAvailability", "Google Play services error notification : " + errorCode);
    }
}
