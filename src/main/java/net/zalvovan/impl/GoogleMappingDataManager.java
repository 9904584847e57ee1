/*
 * Keeps per-id boolean flags in a private SharedPreferences file that is opened once and cached in
 * a static field. One flag marks a games id as mapped, the other marks that auto sign-in was
 * checked for the current Session player id. Each method does nothing and reads as false when the
 * context is null, and a missing key also reads as false. Flags are only ever set to true here;
 * nothing clears them.
 */
package net.zalvovan.impl;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalvovan.Session;

public class GoogleMappingDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.GoogleMapping";

    /**
     * Cached from the first non-null context; contexts passed later are not used to reopen it.
     */
    private static SharedPreferences preference = null;

    private static void createPreference(Context context) {
        if (preference == null) {
            preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void saveMapping(Context context, String gamesId) {
        if (context != null) {
            GoogleMappingDataManager.createPreference(context);
            String key = GoogleMappingDataManager.getMappingKey(gamesId);

            SharedPreferences.Editor editor = GoogleMappingDataManager.preference.edit();
            editor.putBoolean(key, true);
            // commit writes synchronously and returns only after the value is stored.
            editor.commit();
        }
    }

    public static boolean loadMapping(Context context, String gamesId) {
        boolean result = false;
        if (context != null) {
            GoogleMappingDataManager.createPreference(context);
            String key = GoogleMappingDataManager.getMappingKey(gamesId);

            result = GoogleMappingDataManager.preference.getBoolean(key, false);
        }
        return result;
    }

    public static void saveAutoSignCheck(Context context) {
        if (context != null) {
            GoogleMappingDataManager.createPreference(context);
            // String concatenation turns a null player id into the key "checkAutoSignIn_null",
            // shared by every call made without a player.
            String key = "checkAutoSignIn_" + Session.getInstance().getPlayerID();

            SharedPreferences.Editor editor = GoogleMappingDataManager.preference.edit();
            editor.putBoolean(key, true);
            editor.commit();
        }
    }

    public static boolean loadAutoSignCheck(Context context) {
        boolean result = false;
        if (context != null) {
            GoogleMappingDataManager.createPreference(context);
            String key = "checkAutoSignIn_" + Session.getInstance().getPlayerID();

            result = GoogleMappingDataManager.preference.getBoolean(key, false);
        }
        return result;
    }

    /**
     * For "g123" the key is "g123_mapped"; a null id gives "null_mapped".
     */
    private static String getMappingKey(String gamesId) {
        return gamesId + "_mapped";
    }
}
