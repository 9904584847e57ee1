/*
 * Keeps two values in a private SharedPreferences file: a device key made once and reused, and the
 * limit-ad-tracking flag. Writes use commit, so they are stored when the call returns.
 */
package net.zalvovan.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The session's values kept in a private SharedPreferences file: the device key and the
 * limit-ad-tracking flag.
 */
public class SessionDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Session";
    private static final String DEVICE_KEY = "deviceKey";
    private static final String IS_LIMIT_AD_TRACKING_ENABLED = "isLimitAdTrackingEnabled";

    private static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Made once per install and kept from then on.
     */
    public static String getDeviceKey(Context context) {
        SharedPreferences preference = getPreference(context);
        String deviceKey = preference.getString(DEVICE_KEY, null);
        // Only the first call on an install makes a random UUID; later calls return the stored
        // one, across sessions.
        if (deviceKey == null) {
            deviceKey = UUID.randomUUID().toString();
            preference.edit().putString(DEVICE_KEY, deviceKey).commit();
        }
        return deviceKey;
    }

    public static boolean getIsLimitAdTrackingEnabled(Context context) {
        // False when the flag was never written.
        return getPreference(context).getBoolean(IS_LIMIT_AD_TRACKING_ENABLED, false);
    }

    public static void setIsLimitAdTrackingEnabled(Context context, boolean isLimitAdTrackingEnabled) {
        getPreference(context).edit().putBoolean(IS_LIMIT_AD_TRACKING_ENABLED, isLimitAdTrackingEnabled).commit();
    }
}
