/*
 * Builds request bodies for three auth server endpoints and posts each to url plus the endpoint
 * path through HttpAsyncTask. The listener gets the raw reply, which the caller parses, as
 * SessionImpl.signIn does. None of these methods reads its Context parameter.
 */
package net.zalvovan.impl;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.core.HttpAsyncTask;

/**
 * The requests to the auth server. Each answers {"resultCode":200,"resultMessage":..,"resultData":{..}}.
 */
public class SessionNetwork {

    /**
     * Signs the device in: resultData holds playerId and gameToken.
     */
    public static void signIn(Context context, String url, String deviceKey, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("deviceKey", deviceKey);
        body.put("gameCode", gameCode);
        new HttpAsyncTask(url + "/signIn", body, listener).execute();
    }

    /**
     * Looks the channel ids up: resultData holds count and players, each with playerId and the
     * channel's id key.
     */
    public static void profiles(Context context, String url, String deviceKey, String playerID, String channelCode, String gameCode,
                                List<String> idList, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("deviceKey", deviceKey);
        body.put("playerId", playerID);
        body.put("channelCode", channelCode);
        body.put("gameCode", gameCode);
        // JSONObject turns the list into a JSON array in the body.
        body.put("idList", idList);
        // The token that signIn stored; null before signIn succeeds.
        body.put("gameToken", gameToken);
        new HttpAsyncTask(url + "/profiles", body, listener).execute();
    }

    /**
     * Maps the Google Plus person id and the Games player id to the player.
     */
    public static void googleMapping(Context context, String url, String playerID, String gameCode, String gameToken, String plusId,
                                     String gamesId, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("playerId", playerID);
        body.put("gameCode", gameCode);
        // As in profiles, the token comes from signIn.
        body.put("gameToken", gameToken);
        body.put("plusId", plusId);
        body.put("gamesId", gamesId);
        new HttpAsyncTask(url + "/googleMapping", body, listener).execute();
    }
}
