/*
 * Holds the game code and HTTP timeout in static fields that load fills from the manifest.
 * HttpAsyncTask reads the timeout; the session and the logs read the game code.
 */
package net.zalvovan;

import android.content.Context;

import net.zalvovan.util.Utils;

/**
 * The game's settings, read from its AndroidManifest.xml meta-data when the session is created.
 */
public class Configuration {
    public static final String GAME_CODE = "zalvovan.gameCode";
    public static final String HTTP_TIME_OUT_SEC = "zalvovan.httpTimeOutSec";
    private static final int DEFAULT_HTTP_TIME_OUT_SEC = 30;

    /**
     * Null until load runs.
     */
    private static String gameCode;
    private static int httpTimeOutSec = DEFAULT_HTTP_TIME_OUT_SEC;

    public static void load(Context context) {
        gameCode = Utils.getMetaDataString(context, GAME_CODE);
        String timeOut = Utils.getMetaDataString(context, HTTP_TIME_OUT_SEC);
        // A missing entry gives 30 seconds. A value that is not an integer makes parseInt throw
        // NumberFormatException out of load.
        httpTimeOutSec = timeOut == null ? DEFAULT_HTTP_TIME_OUT_SEC : Integer.parseInt(timeOut);
    }

    public static String getGameCode() {
        return gameCode;
    }

    public static int getHttpTimeOutSec() {
        return httpTimeOutSec;
    }
}
