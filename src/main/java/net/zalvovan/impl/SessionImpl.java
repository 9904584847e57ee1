/*
 * Singleton holding the state all SDK calls share: activity and context, a cached thread pool,
 * device key, player id, game token and channel ids. Call createSession first, since it sets the
 * context getUrl reads and the pool that HttpAsyncTask runs on. Then call signIn, whose reply
 * fills playerID and gameToken, then connectToChannel for each channel. Network replies arrive on
 * pool threads, so these fields are volatile and the channel ids sit in a concurrent map.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session: created from the game's Activity, signed in at the auth server, then connected to
 * channels. Server URLs come from the manifest meta-data "zalvovan.authUrl" and "zalvovan.logUrl".
 */
public class SessionImpl {
    private static final String TAG = SessionImpl.class.getName();

    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, String channelID);
    }

    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    private Context applicationContext;
    private Activity activity;
    private ExecutorService threadPool;
    private String deviceKey;
    /**
     * Written on a pool thread by signIn and read from other threads.
     */
    private volatile String playerID;
    private volatile String gameToken;
    private final Map<Channel, String> channelIDs = new ConcurrentHashMap<Channel, String>();

    /**
     * Reads the game's settings and keeps the activity that channel sign-ins start from.
     */
    public void createSession(Activity activity) {
        this.activity = activity;
        this.applicationContext = activity.getApplicationContext();
        Configuration.load(applicationContext);
        // The pool is made once and kept across later createSession calls.
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        deviceKey = SessionDataManager.getDeviceKey(applicationContext);
        // A new session drops the previous sign-in and channel ids.
        playerID = null;
        gameToken = null;
        channelIDs.clear();
    }

    /**
     * Signs the device in at the auth server, which gives the player id and the game token. The
     * listener is called on a pool thread.
     */
    public void signIn(final SignInListener listener) {
        // Before createSession the pool is null, so this throws NullPointerException.
        SessionNetwork.signIn(applicationContext, getUrl("authUrl"), deviceKey, Configuration.getGameCode(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // A transport failure passes the HttpAsyncTask Result through unchanged.
                if (!result.isSuccess()) {
                    listener.onSignIn(result);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing resultCode reads as -1 and fails the check. For example,
                    // {"resultCode":500,"resultMessage":"x"} gives code 65538 with "resultCode :
                    // 500, resultMessage : x".
                    int resultCode = jsonObject.optInt("resultCode", -1);
                    if (200 != resultCode) {
                        listener.onSignIn(new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + jsonObject.optString("resultMessage")));
                        return;
                    }
                    // A reply that is not JSON, or that lacks resultData, playerId or gameToken,
                    // throws JSONException and becomes code 196613.
                    JSONObject resultData = jsonObject.getJSONObject("resultData");
                    playerID = resultData.getString("playerId");
                    gameToken = resultData.getString("gameToken");
                    Log.d(TAG, "signed in. playerID : " + playerID);
                    // Success is reported only after both values are stored, so the listener can
                    // read them.
                    listener.onSignIn(new Result(0, "Success"));
                } catch (JSONException e) {
                    listener.onSignIn(new Result(196613, e.getMessage()));
                }
            }
        });
    }

    /**
     * Signs in through the channel and keeps the channel id it gives, which getChannelID returns.
     */
    public void connectToChannel(final Channel channel, final ConnectToChannelListener listener) {
        // Every channel other than GooglePlus goes to Facebook.
        if (channel == Channel.GooglePlus) {
            // Auto sign-in off; the authCode is not kept.
            GooglePlusImpl.getInstance().signIn(activity, false, new GooglePlusImpl.SignInCallback() {
                @Override
                public void onSignIn(Result result, String userID, String authCode) {
                    onChannelSignIn(channel, result, userID, listener);
                }
            });
        } else {
            // The accessToken is not kept.
            FacebookImpl.getInstance().signIn(activity, new FacebookImpl.SignInCallback() {
                @Override
                public void onSignIn(Result result, String playerId, String accessToken) {
                    onChannelSignIn(channel, result, playerId, listener);
                }
            });
        }
    }

    private void onChannelSignIn(Channel channel, Result result, String channelID, ConnectToChannelListener listener) {
        // A failed sign-in leaves any earlier id for the channel in place. The listener still gets
        // the id it was given.
        if (result.isSuccess()) {
            channelIDs.put(channel, channelID);
        }
        listener.onConnect(result, channelID);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Null for a channel never connected successfully in this session.
     */
    public String getChannelID(Channel channel) {
        return channelIDs.get(channel);
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getGameToken() {
        return gameToken;
    }

    /**
     * The server URL under "zalvovan." + name in the manifest meta-data, or null before the
     * session is created.
     */
    public String getUrl(String name) {
        // For example, "authUrl" reads the entry zalvovan.authUrl.
        return Utils.getMetaDataString(applicationContext, "zalvovan." + name);
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
