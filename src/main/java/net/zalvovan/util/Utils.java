/*
 * Static helpers over the app's package info: its version name, whether a channel's SDK classes
 * load, and manifest meta-data values. A failed package lookup is logged and returns null.
 */
package net.zalvovan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import net.zalvovan.Channel;
import net.zalvovan.Log;

public class Utils {
    private static final String TAG = Utils.class.getName();

    /**
     * The app's version name, or null when the package manager does not know the app.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found : " + e.getMessage());
            return null;
        }
    }

    /**
     * Whether the channel's SDK classes are on the class path.
     */
    public static boolean checkSDK(Channel channel) {
        // Facebook is checked through LoginManager; every other channel is checked through the
        // Games class.
        String className = channel == Channel.Facebook ? "com.facebook.login.LoginManager" : "com.google.android.gms.games.Games";
        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, channel + " SDK not found : " + className);
            return false;
        }
    }

    /**
     * A value of the app's manifest meta-data as a string, or null for a null context or a missing
     * entry.
     */
    public static String getMetaDataString(Context context, String name) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // metaData is null when the manifest declares no meta-data at all.
            Object value = metaData == null ? null : metaData.get(name);
            // toString turns non-string entries into text: an integer entry 30 becomes "30", which
            // Configuration then parses back.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found : " + e.getMessage());
            return null;
        }
    }
}
