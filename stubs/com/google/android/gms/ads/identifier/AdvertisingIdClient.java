/*
 * Stand-in for Google Play services' AdvertisingIdClient (not served): the device's advertising id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    /** The device's side: its advertising id and its limit-ad-tracking setting. */
    public static Info deviceInfo;

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /** Blocks, as the real one does, so it refuses the main thread. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            // Every status other than SUCCESS throws GooglePlayServicesNotAvailableException here,
            // so this stub never throws GooglePlayServicesRepairableException, which the real
            // client uses for errors that can be repaired.
            throw new GooglePlayServicesNotAvailableException(status);
        }
        if (deviceInfo == null) {
            throw new IOException("advertising id service not connected");
        }
        return deviceInfo;
    }
}
