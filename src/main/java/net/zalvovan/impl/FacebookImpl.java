/*
 * Wraps the Facebook Android SDK in a process-wide singleton that signs a player in, resolves an
 * ID for them and signs out. signIn either refreshes an existing access token or registers
 * facebookCallback with LoginManager, stores the caller in signInCallback and starts an
 * interactive login. The host must forward onActivityResult so callbackManager can deliver that
 * login's outcome. A successful login then queries /me/ids_for_business, and each ending of that
 * chain reports once through the stored callback, clears it and unregisters callbackManager.
 * Separately, fetchDeferredAppLinkData keeps deep-link campaign fields in static fields and sends
 * them as a log map.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Facebook;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl {
    /**
     * On every failure path in this class playerId and accessToken are passed as null; only
     * results with code 0 carry them.
     */
    public interface SignInCallback {
        void onSignIn (Result result, String playerId, String accessToken);
    }
    
    public interface SignOutCallback {
        void onSignOut (Result result);
    }
    
    /**
     * Holder idiom: the JVM builds the instance on the first getInstance call, and class
     * initialization makes that creation happen once even across threads.
     */
    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }
    
    private static final String TAG = FacebookImpl.class.getName();

    /**
     * Registered with LoginManager only while an interactive login is pending; each branch reports
     * through signInCallback at most once, nulls it so a repeated event cannot reach the caller
     * twice, then unregisters.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.v(TAG, "onSuccess : " + loginResult);
            // Success is not reported here; the answer waits for requestIDsForBusiness, which then
            // owns clearing signInCallback and unregistering.
            requestIDsForBusiness();
        }
        
        @Override
        public void onError(FacebookException error) {
            Log.w(TAG, "onError : " + error);
            
            if (signInCallback != null) {
                // Errors carry the "FACEBOOK_DOMAIN" domain and the SDK's message, whereas a
                // cancel below is reported as code 131073 without a domain.
                Result result = new Result("FACEBOOK_DOMAIN", 65538, error.getMessage());
                signInCallback.onSignIn(result, null, null);
                
                signInCallback = null;
            }
            removeFacebookCallback();
        }
        
        @Override
        public void onCancel() {
            Log.v(TAG, "onCancel");
            
            if (signInCallback != null) {
                Result result = new Result(131073, "onCancel");
                signInCallback.onSignIn(result, null, null);
                
                signInCallback = null;
            }
            removeFacebookCallback();
        }
    };
    
    /**
     * Detaching from callbackManager lets the next signIn register facebookCallback afresh without
     * stacking listeners.
     */
    private void removeFacebookCallback() {
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }
    
    /**
     * Created once in the constructor and shared by every login; if onActivityResult is not
     * forwarded here, facebookCallback never fires and signInCallback is never answered.
     */
    private CallbackManager callbackManager;
    /**
     * Caller waiting on an interactive login; null means none is pending. A second signIn before
     * the first finishes overwrites it, so only the latest caller hears back.
     */
    private SignInCallback signInCallback;
    
    /**
     * Static values from the last deferred app link, overwritten on each fetch and read by
     * sendLog.
     */
    private static String deepLink;
    private static String campaignName;
    private static String adSetName;
    private static String adName;
    
    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }
    
    private FacebookImpl() {
        callbackManager = CallbackManager.Factory.create();
    }
    
    /**
     * Makes no request; answers the listener at once with code 196611 and a null payload, as do
     * the other social methods down to postPhoto.
     */
    public void requestMyProfile(Facebook.RequestMyProfileListener requestMyProfileListener) {
        Result result = new Result(196611, "deprecated at 3.11.4");
        requestMyProfileListener.onReceived(result, null);
    }
    
    public void requestFBFriends(Facebook.RequestFriendsListener requestFriendsListener) {
        Result result = new Result(196611, "deprecated at 3.11.4");
        requestFriendsListener.onReceived(result, null);
    }
    
    public void inviteFriends(String inviteMessage, String title, Facebook.InviteFriendsListener inviteFriendsListener) {
        Result result = new Result(196611, "deprecated at 3.11.4");
        inviteFriendsListener.onInvite(result, null);
    }
    
    public void requestInviters(Facebook.RequestInvitersListener requestInvitersListener) {
        Result result = new Result(196611, "deprecated at 3.11.4");
        requestInvitersListener.onReceived(result, null);
    }
    
    public void deleteInviters(List<String> inviterPlayerIDList, Facebook.DeleteInvitersListener deleteInvitersListener) {
        Result result = new Result(196611, "deprecated at 3.11.4");
        deleteInvitersListener.onDelete(result);
    }
    
    public void postStatusUpdate(String name, String picture, String link, String caption, String description, Map<String, String> extras,
                                 Facebook.PostStatusUpdateListener postStatusUpdateListener) {
        Result result = new Result(196611, "deprecated at 3.11.4");
        postStatusUpdateListener.onPost(result);
    }
    
    public void postStatusUpdate(String feedMessage, String name, String picture, String link, String caption, String description,
                                 Facebook.PostStatusUpdateListener postFeedListener) 
    {
        Result result = new Result(196611, "deprecated at 3.11.4");
        postFeedListener.onPost(result);
    }
    
    public void postPhoto(String postPhotoMessage, Bitmap image, Facebook.PostPhotoListener postPhotoListener)
    {
        Result result = new Result(196611, "deprecated at 3.11.4");
        postPhotoListener.onPost(result);
    }
    
    /**
     * The context comes from SessionImpl; if it is not set yet, this only logs an error and
     * fetches nothing.
     */
    public void fetchDeferredAppLinkData() {
        final Context context = SessionImpl.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                    // With no link data or no target URI the handler changes no state and sends no
                    // log.
                    if (appLinkData != null) {
                        Uri deepLinkUri = appLinkData.getTargetUri();
                        if (deepLinkUri != null) {
                            deepLink = deepLinkUri.toString();

                            // Android's Uri.getQueryParameter throws UnsupportedOperationException
                            // for an opaque URI such as "mailto:x"; deepLink is already stored by
                            // then, the campaign fields keep their earlier values, and sendLog
                            // still runs.
                            try {
                                campaignName = deepLinkUri.getQueryParameter("campaignName");
                                adSetName = deepLinkUri.getQueryParameter("adSetName");
                                adName = deepLinkUri.getQueryParameter("adName");
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            }

                            FacebookImpl.sendLog(context);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Query parameters missing from the link end up as null values in the map; google_ad_tracking
     * is 1 when limit-ad-tracking is on, otherwise 0.
     */
    private static void sendLog(Context context) {
        Map<String, Object> logDataMap = new HashMap<String, Object>();
        logDataMap.put("Campaign_Name", campaignName);
        logDataMap.put("ADSet_Name", adSetName);
        logDataMap.put("AD_Name", adName);
        logDataMap.put("match_type", "DeepLink");
        logDataMap.put("app_version", Utils.getAppVersion(context));
        logDataMap.put("app_name", context.getPackageName());
        logDataMap.put("DeepLink", deepLink);
        logDataMap.put("src_sdk", "Facebook");
        
        boolean is_limit_ad_tracking = SessionDataManager.getIsLimitAdTrackingEnabled(context);
        if (is_limit_ad_tracking) {
            logDataMap.put("google_ad_tracking", 1);
        } else {
            logDataMap.put("google_ad_tracking", 0);
        }

        ZalvovanLog.sendFacebookDeepLinkLog(logDataMap);
    }

    /**
     * Runs only after a successful interactive login and finishes that sign-in; every branch
     * answers signInCallback at most once and unregisters.
     */
    private void requestIDsForBusiness() {
        GraphRequestBatch graphRequestBatch = new GraphRequestBatch();
        
        int httpRequestTimeOutSec = Configuration.getHttpTimeOutSec();
        // Configuration gives seconds while the batch wants milliseconds, so a 30 second setting
        // becomes 30000.
        graphRequestBatch.setTimeout(httpRequestTimeOutSec * 1000);// ms
        
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing token even after login is reported as 196609.
        if (accessToken == null) {
            if (signInCallback != null) {
                Result result = new Result(196609, "AccessToken is null");
                signInCallback.onSignIn(result, null, null);
                signInCallback = null;
            }
            
            removeFacebookCallback();
        } else {
            GraphRequest graphRequest = new GraphRequest(accessToken, "/me/ids_for_business", null, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "/me/ids_for_business callback " + response);

                        // No response or no JSON body is treated as failure code 65538.
                        if (response == null || response.getJSONObject() == null) {
                            if (signInCallback != null) {
                                Result result = new Result(65538, "Facebook /me/ids_for_business's result is null");
                                signInCallback.onSignIn(result, null, null);
                                signInCallback = null;
                            }
                            
                            removeFacebookCallback();
                        } else {
                            JSONObject jsonObject = response.getJSONObject();
                            String appId = accessToken.getApplicationId();
                            
                            try {
                                // Each "data" entry carries an app object; the entry whose app id
                                // equals this token's application id supplies the business-scoped
                                // id returned as playerId. For token app "111" and data
                                // [{id:"A",app:{id:"222"}},{id:"B",app:{id:"111"}}] the result is
                                // "B".
                                if (jsonObject.has("data")) {
                                    boolean isGetMyId = false;
                                    
                                    JSONArray dataJsonArray = jsonObject.getJSONArray("data");
                                    for (int dataIndex = 0; dataIndex < dataJsonArray.length(); dataIndex++) {
                                        JSONObject infoJsonObject = dataJsonArray.getJSONObject(dataIndex);
                                        JSONObject appJObject = infoJsonObject.getJSONObject("app");
                                        String entryAppID = appJObject.getString("id");

                                        if (appId.equals(entryAppID)) {
                                            String my_id = infoJsonObject.getString("id");     // my biz id
                                            String access_token = accessToken.getToken();      // facebook access token
                                            
                                            StringBuffer buff = new StringBuffer();
                                            buff.append("Facebook");
                                            buff.append("\nchannelID : ").append(my_id);
                                            
                                            Log.d(TAG, buff.toString());
                                            
                                            if (signInCallback != null) {
                                                Result result = new Result(0, "Success");
                                                signInCallback.onSignIn(result, my_id, access_token);
                                                signInCallback = null;
                                            }
                                            
                                            removeFacebookCallback();
                                            // Returning here skips the fallback after the loop.
                                            return;
                                        }
                                    }
                                    
                                    // Reached when no entry matches, including an empty data
                                    // array; it falls back to the token's user id with code 0, so
                                    // the Result alone does not tell the caller which kind of id
                                    // it got.
                                    if (isGetMyId == false) {
                                        Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
                                        Log.e(TAG, "//                                  ERROR                                   //");
                                        Log.e(TAG, "// Your application is not set 'Business API'.                              //");
                                        Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
                                        Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
                                        
                                        String userID = accessToken.getUserId();            // facebook user id
                                        String access_token = accessToken.getToken();       // facebook access token
                                        
                                        if (signInCallback != null) {
                                            Result result = new Result(0, "Success");
                                            signInCallback.onSignIn(result, userID, access_token);
                                            
                                            signInCallback = null;
                                        }
                                        removeFacebookCallback();
                                    }
                                } else {
                                    if (signInCallback != null) {
                                        Result result = new Result(65538, "Facebook error \"data\" is empty");
                                        signInCallback.onSignIn(result, null, null);
                                        signInCallback = null;
                                    }
                                    
                                    removeFacebookCallback();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                
                                if (signInCallback != null) {
                                    Result result = new Result(196613, "Fail to JSONException");
                                    signInCallback.onSignIn(result, null, null);
                                    signInCallback = null;
                                }
                                
                                removeFacebookCallback();
                            }
                            
                        }
                    }
            });
            // A batch of one request; executeAsync returns at once and onCompleted runs later.
            graphRequestBatch.add(graphRequest);
            graphRequestBatch.executeAsync();
        }
    }
    
    /**
     * Never shows login UI: no SDK gives 196611, no token gives 196609, otherwise it refreshes the
     * token and reports its user id. It leaves signInCallback and callbackManager untouched, so it
     * does not disturb a pending interactive signIn.
     */
    public void autoSignIn(final SignInCallback signInCallback)
    {
        boolean exist = Utils.checkSDK(Channel.Facebook);
        if (exist == false) {
            String errorMessage = "Facebook SDK not found";
            Log.e(TAG, errorMessage);
            
            if (signInCallback != null) {
                Result result = new Result(196611, errorMessage);
                signInCallback.onSignIn(result, null, null);
            }
            return;
        }
        
        AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
        if (facebookAccessToken == null) {
            if (signInCallback != null) {
                Result result = new Result(196609, "AccessToken is null");
                signInCallback.onSignIn(result, null, null);
            }
        } else {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    String facebookChannelID = accessToken.getUserId();
                    String access_token = accessToken.getToken();
                    
                    Log.v(TAG, "facebookChannelID : " + facebookChannelID);
                    
                    if (signInCallback != null) {
                        Result result = new Result(0, "Success");
                        signInCallback.onSignIn(result, facebookChannelID, access_token);
                    }
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException facebookException) {
                    Log.w(TAG, "OnTokenRefreshFailed : " + facebookException);
                    
                    if (signInCallback != null) {
                        String errorMsg;
                        // A null exception is reported with an empty message.
                        if (facebookException == null) {
                            errorMsg = "";
                        } else {
                            errorMsg = facebookException.getMessage();
                        }
                        Result result = new Result("FACEBOOK_DOMAIN", 65537, errorMsg);
                        signInCallback.onSignIn(result, null, null);
                    }
                }
            });
        }
    }
    
    /**
     * Uses the shared Facebook.facebookPermissions list itself, so adding "public_profile" changes
     * that list for later calls; when it is null, a fresh list of user_friends, email and
     * public_profile is used.
     */
    private void login(Activity activity) {
        List<String> permissionList = Facebook.facebookPermissions;
        if (permissionList != null) {
            if (permissionList.contains("public_profile") == false) {
                permissionList.add("public_profile");
            } else {
            	Log.v(TAG, "public_profile already included");
            }
        } else {
            Log.v(TAG, "facebookPermissions is null");
            permissionList = new ArrayList<String>();
            permissionList.add("user_friends");
            permissionList.add("email");
            permissionList.add("public_profile");
        }
        
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionList);
    }
    
    /**
     * Checks run in order: SDK presence (196611), then a non-null activity (196610). With an
     * existing token a successful refresh answers at once with the token's user id, not a
     * business-scoped id.
     */
    public void signIn(final Activity activity, final SignInCallback signInCallback) {
        boolean exist = Utils.checkSDK(Channel.Facebook);
        if (exist == false) {
            String errorMessage = "Facebook SDK not found";
            Log.e(TAG, errorMessage);
            
            if (signInCallback != null) {
                Result result = new Result(196611, errorMessage);
                signInCallback.onSignIn(result, null, null);
            }
            
            return;
        }
        
        if (activity == null) {
            String errorMessage = "activity is null";
            Log.e(TAG, errorMessage);
            
            if (signInCallback != null) {
                Result result = new Result(196610, errorMessage);
                signInCallback.onSignIn(result, null, null);
            }
            
            return;
        }

        AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
        if (facebookAccessToken == null) {
            // The listener and the stored caller must be in place before login starts, since the
            // result can only arrive through onActivityResult afterwards.
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
            this.signInCallback = signInCallback;
            
            login(activity);
        } else {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    String facebookChannelID = accessToken.getUserId();
                    String access_token = accessToken.getToken();
                    
                    Log.v(TAG, "facebookChannelID : " + facebookChannelID);
                    
                    if (signInCallback != null) {
                        Result result = new Result(0, "Success");
                        signInCallback.onSignIn(result, facebookChannelID, access_token);
                    }
                }
                
                @Override
                public void OnTokenRefreshFailed(FacebookException facebookException) {
                    // Any refresh failure falls back to interactive login with the same activity,
                    // and the exception itself is not reported.
                    LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
                    FacebookImpl.this.signInCallback = signInCallback;
                
                    login(activity);
                }
            });
        }
    }
    
    /**
     * The host activity must forward its activity results here; callbackManager passes a login
     * result on to facebookCallback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult");
        
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Reports success synchronously right after LoginManager.logOut, and leaves any pending
     * signInCallback as it is.
     */
    public void signOut(SignOutCallback signOutCallback) {
        LoginManager.getInstance().logOut();
        
        if (signOutCallback != null) {
            signOutCallback.onSignOut(new Result(0, "Success"));
        }
    }
}
