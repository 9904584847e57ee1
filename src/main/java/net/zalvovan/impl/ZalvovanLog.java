/*
 * Builds log entries and posts them to the logUrl server in the background. Each entry wraps the
 * given data under logData, beside logType, the player id and the game code. The result is only
 * written to the Android log, and nothing is retried.
 */
package net.zalvovan.impl;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;

/**
 * The logs sent to the log server, each with the session's player id and the game code.
 */
public class ZalvovanLog {
    private static final String TAG = ZalvovanLog.class.getName();

    public static void sendFacebookDeepLinkLog(Map<String, Object> logDataMap) {
        send("FacebookDeepLink", logDataMap);
    }

    public static void getBuddyList(int buddyCount, int appBuddyCount, Channel channel) {
        Map<String, Object> logDataMap = new HashMap<String, Object>();
        logDataMap.put("buddyCount", buddyCount);
        logDataMap.put("appBuddyCount", appBuddyCount);
        // The code, such as "GP" for Google Plus.
        logDataMap.put("channelCode", channel.getChannelCode());
        send("GetBuddyList", logDataMap);
    }

    public static void sendGooglePlusSignInFailLog(int step, String googlePlayerID) {
        Map<String, Object> logDataMap = new HashMap<String, Object>();
        logDataMap.put("step", step);
        logDataMap.put("googlePlayerId", googlePlayerID);
        send("GooglePlusSignInFail", logDataMap);
    }

    private static void send(final String logType, Map<String, Object> logDataMap) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String url = sessionImpl.getUrl("logUrl");
        // Also null before createSession, since getUrl then has no context; the log is dropped.
        if (url == null) {
            Log.w(TAG, "no log url, " + logType + " not sent");
            return;
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("logType", logType);
        // Read at send time, so it is null before signIn succeeds.
        body.put("playerId", sessionImpl.getPlayerID());
        body.put("gameCode", Configuration.getGameCode());
        body.put("logData", logDataMap);
        // Posts to logUrl itself, with no path appended, unlike the SessionNetwork requests.
        new HttpAsyncTask(url, body, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.v(TAG, logType + " log sent : " + result);
            }
        }).execute();
    }
}
