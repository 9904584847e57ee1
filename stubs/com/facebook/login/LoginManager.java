/*
 * Stand-in for the Facebook Android SDK's LoginManager (a sign-in service). The login screen is
 * started from the host activity for a result; the user's answer comes back through the activity's
 * onActivityResult: RESULT_OK with EXTRA_USER_ID for the account that logged in, or EXTRA_ERROR
 * for a failed login, and RESULT_CANCELED when the user closed the screen.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";
    public static final String APPLICATION_ID = "com.facebook.sdk.ApplicationId";

    private static final LoginManager instance = new LoginManager();

    private String applicationId;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.setLoginCallback(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        try {
            applicationId = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(APPLICATION_ID);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException("application id not found");
        }
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Clears only the token; the real logOut also sets the current Profile to null.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data == null ? "no login result" : data.getStringExtra(EXTRA_ERROR)));
        } else {
            // The new token has a random value and no permissions or expiry date, unlike a real
            // AccessToken.
            AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), applicationId, data.getStringExtra(EXTRA_USER_ID));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
