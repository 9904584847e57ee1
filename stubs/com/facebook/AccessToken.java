/*
 * Stand-in for the Facebook Android SDK's AccessToken (a sign-in service): the logged-in user's
 * token, and its refresh, answered on the main looper as the real one is.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AccessToken {
    /** Facebook's side: whether the server refuses to refresh the current token. */
    public static boolean refreshFails;

    private static AccessToken currentAccessToken;

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only replaces the static field; the real SDK also caches the token and broadcasts the change
     * to any AccessTokenTracker.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = currentAccessToken;
                if (current == null || refreshFails) {
                    callback.OnTokenRefreshFailed(new FacebookException("Failed to refresh access token"));
                } else {
                    currentAccessToken = new AccessToken(UUID.randomUUID().toString(), current.applicationId, current.userId);
                    callback.OnTokenRefreshed(currentAccessToken);
                }
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
