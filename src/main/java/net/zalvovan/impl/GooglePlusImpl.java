/*
 * Connects the app to Google Play Games through one GoogleApiClient held by a lazily created
 * singleton, and serves sign-in, sign-out, profile and friend queries over that client. The Plus
 * people API is added only when GooglePlus.ADD_PLUS_SCOPE is set. signIn builds and connects the
 * client. Its connection callback reads the current player ID, then reports success, fetches a
 * server auth code, or first posts a Plus-to-Games ID mapping to the auth server. Resolvable
 * connection failures launch a resolution screen with REQUEST_CODE_RESOLVE_ERR, so the host must
 * forward onActivityResult to finish the flow. Blocking work runs on the session thread pool. The
 * client, connection hint, scope flag and stored callback are instance state shared across these
 * paths.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.GooglePlus;
import net.zalvovan.Kakao;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained only through getInstance, so every caller shares the single client field; a new signIn
 * or retry replaces the client that other requests read.
 */
public class GooglePlusImpl {

	private static final String TAG = GooglePlusImpl.class.getName();
	
	/**
	 * Manifest meta-data key read by getClientID; signIn will not build a client while its value
	 * is empty.
	 */
	public static final String GOOGLE_CLIENT_ID = "google.client.id";
	/**
	 * Manifest meta-data key read by getClientSecret; an empty value also stops signIn before any
	 * client is built.
	 */
	public static final String GOOGLE_CLIENT_SECRET = "google.client.secret";
	/**
	 * Request code passed to startResolutionForResult; onActivityResult acts only on results
	 * carrying this exact value.
	 */
	public static final int REQUEST_CODE_RESOLVE_ERR = 20140709;
	
	/**
	 * Null until signIn reaches its build step; replaced by signIn and retry and read by every
	 * request method, so callers see whichever client was built last.
	 */
	private GoogleApiClient googleAPIClient;
	/**
	 * Set by each onConnected before any check runs, so it holds the hint of the latest connection
	 * even when that sign-in then fails; it may be null.
	 */
	private Bundle connectionHint;
	/**
	 * Copied from GooglePlus.ADD_PLUS_SCOPE just before each client is built; when false the
	 * connection callback skips the Plus lookup and the mapping request entirely.
	 */
	private boolean addPlusScope = false;
	/**
	 * Callback of the latest signIn that passed every check; requestCodeResolveErr reports to it
	 * and clears it on cancel or error, and retry's listeners report through it rather than
	 * through a parameter.
	 */
	private SignInCallback signInCallback;
	/**
	 * Cleared the first time the auto sign-in resolution is launched and not set back anywhere in
	 * this class, so that resolution can run once per instance.
	 */
	private boolean isFirstAutoSignIn = true;
	/**
	 * When true, getAuthCode makes a second request if the first returns a null code; this class
	 * only reads the flag.
	 */
	private boolean isGetCodeTwice = true;
	
	/**
	 * userID is the Games player ID on success; authCode is the server auth code on interactive
	 * paths and null on auto sign-in paths; both are null on any failure.
	 */
	public interface SignInCallback {
		
		public void onSignIn(Result result, String userID, String authCode);
	}
	
	/**
	 * signOut reports success through this listener on a thread-pool thread, whether or not the
	 * client was connected.
	 */
	public interface SignOutListener extends Kakao.ResponseListener {
		
		public void onSignOut(Result result);
	}
	
	/**
	 * Receives the outcome of requestGoogleMapping, which is a success only when the HTTP call
	 * succeeded and the body's resultCode is 200.
	 */
	public interface GoogleMappingCallback {
		public void onReceived(Result result);
	}
	
	public GoogleApiClient getGooglePlusClient() {
		return googleAPIClient;
	}
	
	public Bundle getConnectionHint() {
		return connectionHint;
	}
	
	/**
	 * Runs four checks in order: Play services available, a stored GooglePlus channel ID, a
	 * non-null client, and a connected client. The first failing check is reported with a null
	 * profile. On success the current player is read synchronously and the session player ID is
	 * attached. The listener is always called on the calling thread, with exactly one result.
	 */
	public void requestMyProfile(final Context context, final GooglePlus.RequestMyProfileListener getUserCallback) {
		Log.v(TAG, "requestMyProfile");
		
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		final int isGooglePlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context);
		if(isGooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
			Log.e(TAG, "isGooglePlayServicesAvailable : " + isGooglePlayServicesAvailable);
			// Shows a system error notification for the code in addition to returning the failure
			// result.
			googleApiAvailability.showErrorNotification(context, isGooglePlayServicesAvailable);
			
			// The message lists the ConnectionResult constants next to the actual code so the
			// caller can match the code against them.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("SERVICE_MISSING " + ConnectionResult.SERVICE_MISSING);
			stringBuffer.append("\nSERVICE_VERSION_UPDATE_REQUIRED " + ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
			stringBuffer.append("\nSERVICE_DISABLED " + ConnectionResult.SERVICE_DISABLED);
			stringBuffer.append("\nSERVICE_INVALID " + ConnectionResult.SERVICE_INVALID);
			stringBuffer.append("\nGooglePlayServices is not available : " + isGooglePlayServicesAvailable);
			// The availability code itself becomes the result's error code, under a domain string
			// rather than a plain numeric code.
			Result result = new Result("GOOGLEPLUS_DOMAIN", isGooglePlayServicesAvailable, stringBuffer.toString());
			getUserCallback.onReceived(result, null);
		} else {
			// An empty channel ID for this channel in the session is treated as not signed in,
			// even if the client happens to be connected.
			String googlePlusID = SessionImpl.getInstance().getChannelID(Channel.GooglePlus);
			if(TextUtils.isEmpty(googlePlusID)) {
				Log.d(TAG, "googlePlus is not logined");
				Result result = new Result(196609, "googlePlus is not logined");
				getUserCallback.onReceived(result, null);
			} else {
				if(googleAPIClient == null) {
					Log.e(TAG, "googleAPIClient is null");
					Result result = new Result(65538, "googleAPIClient is null");
					getUserCallback.onReceived(result, null);
				} else {
					boolean isConnected = googleAPIClient.isConnected();
					Log.v(TAG, "requestMyProfile. googleAPIClient isConnected :  " + isConnected);
					if(!isConnected) {
						Log.e(TAG, "googleAPIClient is not connected");
						Result result = new Result(65538, "googleAPIClient is not connected");
						getUserCallback.onReceived(result, null);
					} else {
						// getCurrentPlayer needs a connected client, which the checks above
						// guarantee at this point.
						Player player = Games.Players.getCurrentPlayer(googleAPIClient);
						Log.v(TAG, "player : " + player);
						Result result = new Result(0, "Success");
						GooglePlus.GooglePlusProfile profile = new GooglePlus.GooglePlusProfile(player);
						String playerID = SessionImpl.getInstance().getPlayerID();
						profile.setPlayerID(playerID);
						getUserCallback.onReceived(result, profile);
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same four checks as requestMyProfile, then loads recently played-with players on
	 * the session thread pool because await blocks. An empty list is answered at once. Otherwise
	 * the Google Plus IDs are sent to the auth server by requestProfiles, which delivers the final
	 * answer. Except for the first check, every answer goes through responseRequestFriends so it
	 * reaches the UI thread when a session activity exists.
	 */
	public void requestFriends(final Context context, final GooglePlus.RequestFriendsListener requestFriendsListener) {
		Log.v(TAG, "requestFriends");
		
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		final int isGooglePlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context);
		if(isGooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
			Log.e(TAG, "isGooglePlayServicesAvailable : " + isGooglePlayServicesAvailable);
			googleApiAvailability.showErrorNotification(context, isGooglePlayServicesAvailable);
			
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("SERVICE_MISSING " + ConnectionResult.SERVICE_MISSING);
			stringBuffer.append("\nSERVICE_VERSION_UPDATE_REQUIRED " + ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
			stringBuffer.append("\nSERVICE_DISABLED " + ConnectionResult.SERVICE_DISABLED);
			stringBuffer.append("\nSERVICE_INVALID " + ConnectionResult.SERVICE_INVALID);
			stringBuffer.append("\nGooglePlayServices is not available : " + isGooglePlayServicesAvailable);
			Result result = new Result("GOOGLEPLUS_DOMAIN", isGooglePlayServicesAvailable, stringBuffer.toString());
			requestFriendsListener.onReceived(result, null, null);
		} else {
			String googlePlusID = SessionImpl.getInstance().getChannelID(Channel.GooglePlus);
			if(TextUtils.isEmpty(googlePlusID)) {
				Log.e(TAG, "googlePlus is not logined");
				Result result = new Result(196609, "googlePlus is not logined");
				responseRequestFriends(requestFriendsListener, result, null, null);
			} else {
				if(googleAPIClient == null) {
					Log.e(TAG, "googleAPIClient is null");
					Result result = new Result(65538, "googleAPIClient is null");
					responseRequestFriends(requestFriendsListener, result, null, null);
				} else {
					boolean isConnected = googleAPIClient.isConnected();
					Log.v(TAG, "requestMyProfile. googleAPIClient isConnected :  " + isConnected);
					if(!isConnected) {
						Log.e(TAG, "googleAPIClient is not connected");
						Result result = new Result(65538, "googleAPIClient is not connected");
						responseRequestFriends(requestFriendsListener, result, null, null);
					} else {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								Players.LoadPlayersResult loadPlayersResult = null;
								try {
									// Asks for at most 25 players with forceReload false, so
									// cached data may be returned. await blocks this pool thread,
									// and a SecurityException becomes a 65538 failure with null
									// lists.
									loadPlayersResult = Games.Players.loadRecentlyPlayedWithPlayers(googleAPIClient, 25, false).await();
								}catch(SecurityException e) {
									String message = "SecurityException: " + e.toString();
									Log.e(TAG, message);
									Result result = new Result(65538, message);
									responseRequestFriends(requestFriendsListener, result, null, null);
									return;
								}
								Status status = loadPlayersResult.getStatus();
								Log.v(TAG, "status : " + status);
								
								// The buffer's data is valid only until release, so each Player is
								// turned into a profile during the loop below.
								PlayerBuffer buffer = loadPlayersResult.getPlayers();
								
								List<GooglePlus.GooglePlusProfile> buddyList = new ArrayList<GooglePlus.GooglePlusProfile>();
								Iterator<Player> iterators = buffer.iterator();
								while (iterators.hasNext()) {
									Player player = iterators.next();
									GooglePlus.GooglePlusProfile profile = new GooglePlus.GooglePlusProfile(player);
									buddyList.add(profile);
									
									String displayName = player.getDisplayName();
									Log.v(TAG, "displayName : " + displayName);
								}
								// Released once every profile has been built, so the buffer's data
								// is freed before the network step.
								buffer.release();

								// With no recent players the listener gets Success and two empty
								// lists, and the server is not contacted.
								if(buddyList.size() == 0) {
									Result result = new Result(0, "Success");
									List<GooglePlus.GooglePlusProfile> appBuddyList = new ArrayList<GooglePlus.GooglePlusProfile>();
									responseRequestFriends(requestFriendsListener, result, buddyList, appBuddyList);
								} else {
									
									// Keyed by Google Plus ID. A duplicate ID keeps the last
									// profile, so each ID is sent to the server once. For example,
									// players a, b, a give a two-entry map.
									Map<String, GooglePlus.GooglePlusProfile> map = new HashMap<String, GooglePlus.GooglePlusProfile>();
									Iterator<GooglePlus.GooglePlusProfile> profileIterators = buddyList.iterator();
									while(profileIterators.hasNext()) {
										GooglePlus.GooglePlusProfile profile = profileIterators.next();
										String key = profile.getGooglePlusID();
										map.put(key, profile);
									}
									// requestProfiles takes over from here and makes the single
									// listener call for this request.
									requestProfiles(map, requestFriendsListener);
								}
							}
						};
						// Queued on the shared session thread pool; requestFriends returns before
						// any listener call on this path.
						SessionImpl sessionImpl = SessionImpl.getInstance();
						sessionImpl.getThreadPool().execute(runnable);
					}
				}
			}
		}
	}
	
	/**
	 * On a pool thread, requests a server auth code for the manifest client ID and blocks on
	 * await. If the code is null and isGetCodeTwice is set, it asks once more. For example, null
	 * then a code gives Success with that code, while null twice gives a 65538 failure. The
	 * callback runs on the pool thread, not the UI thread.
	 */
	private void getAuthCode(final Activity activity, final String userID, final SignInCallback signInCallback) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String clientID = getClientID(activity.getApplicationContext());
				
				Games.GetServerAuthCodeResult getServerAuthCodeResult = Games.getGamesServerAuthCode(googleAPIClient, clientID).await();
				// Kept per request, so overlapping sign-ins do not read each other's code.
				String code = getServerAuthCodeResult.getCode();
				
				Log.d(TAG, "code is null : " + (code == null));
				
				// With the flag set, at most two requests are made; a second null code is final.
				if (code == null && isGetCodeTwice) {
					Log.d(TAG, "isGetCodeTwice : ture, Try Again.");
					getServerAuthCodeResult = Games.getGamesServerAuthCode(googleAPIClient, clientID).await();
					code = getServerAuthCodeResult.getCode();
					Log.d(TAG, "code is null : " + (code == null));
				}

				// Only a non-null code counts as success; the player ID is passed back only in
				// that case.
				if(code == null) {
					Result result = new Result(65538, "GooglePlus service error. code is null");
					signInCallback.onSignIn(result, null, null);
				} else {
					Result result = new Result(0, "Success");
					signInCallback.onSignIn(result, userID, code);
				}
			}
		};
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		sessionImpl.getThreadPool().execute(runnable);
	}
	
	/**
	 * Returns null when the context is null; otherwise returns the manifest meta-data value under
	 * GOOGLE_CLIENT_ID, which may also be null when absent.
	 */
	public String getClientID(Context context) { // find clientID from AndroidManifest.xml
		String clientID = null;
		if(context == null) {
			Log.e(TAG, "context is null");
		} else {
			clientID = Utils.getMetaDataString(context, GooglePlusImpl.GOOGLE_CLIENT_ID);
		}
		return clientID;
	}
	
	/**
	 * Same pattern as getClientID, read under GOOGLE_CLIENT_SECRET; signIn requires a non-empty
	 * result.
	 */
	public String getClientSecret(Context context) { // find clientSecret from AndroidManifest.xml
		String clientSecret = null;
		if(context == null) {
			Log.e(TAG, "context is null");
		} else {
			clientSecret = Utils.getMetaDataString(context, GooglePlusImpl.GOOGLE_CLIENT_SECRET);
		}
		return clientSecret;
	}
	
	/**
	 * Reads the Play Games app ID meta-data key; signIn requires it together with the client ID
	 * and secret.
	 */
	public String getAppID(Context context) { // find appID from AndroidManifest.xml
		String appID = null;
		if(context == null) {
			Log.e(TAG, "context is null");
		} else {
			appID = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID");
		}
		return appID;
	}

	/**
	 * Checks in order that the SDK is present, the activity is non-null, the three manifest values
	 * are set and Play services are available. Each failure is reported and stops the call before
	 * any client is built. It then stores the callback, replaces the client with one using the
	 * Games scope, plus the Plus scope when the flag is set, and connects. The outcome arrives
	 * later in onConnected or onConnectionFailed, not on return.
	 */
	public void signIn(final Activity activity, final boolean autoSignIn, final SignInCallback signInCallback) {
		Result result;
		boolean isExistGooglePlusSDK = Utils.checkSDK(Channel.GooglePlus);
		if(!isExistGooglePlusSDK) {
			result = new Result(196611, "GooglePlus SDK is not included.");
			signInCallback.onSignIn(result, null, null);
		} else {				
			if(activity == null) {
				result = new Result(196610, "Activity is null");
				signInCallback.onSignIn(result, null, null);
			} else {
				
				String clientID = getClientID(activity);
				String clientSecret = getClientSecret(activity);
				String appID = getAppID(activity);
				
				boolean isEmptyClientID = TextUtils.isEmpty(clientID);
				boolean isEmptyClientSecret = TextUtils.isEmpty(clientSecret);
				boolean isEmptyAppID = TextUtils.isEmpty(appID);
				
				// All three values are required; if any is empty the else branch below lists every
				// missing entry in one message.
				if(!isEmptyClientID && !isEmptyClientSecret && !isEmptyAppID) {
					final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
					final int isGooglePlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext());
					if(isGooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
						Log.e(TAG, "isGooglePlayServicesAvailable : " + isGooglePlayServicesAvailable);
						googleApiAvailability.showErrorNotification(activity, isGooglePlayServicesAvailable);
						
						StringBuffer stringBuffer = new StringBuffer();
						stringBuffer.append("SERVICE_MISSING " + ConnectionResult.SERVICE_MISSING);
						stringBuffer.append("\nSERVICE_VERSION_UPDATE_REQUIRED " + ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
						stringBuffer.append("\nSERVICE_DISABLED " + ConnectionResult.SERVICE_DISABLED);
						stringBuffer.append("\nSERVICE_INVALID " + ConnectionResult.SERVICE_INVALID);
						stringBuffer.append("\nGooglePlayServices is not available : " + isGooglePlayServicesAvailable);
						result = new Result("GOOGLEPLUS_DOMAIN", isGooglePlayServicesAvailable, stringBuffer.toString());
						signInCallback.onSignIn(result, null, null);
					} else {
						// Stored before connecting so requestCodeResolveErr can still report once
						// the resolution screen returns through onActivityResult.
						this.signInCallback = signInCallback;
						
						GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
							@Override
							public void onConnected(Bundle connectionHint) {
								Log.d(TAG, "GooglePlus connected");
								Log.d(TAG, "autoSignIn : " + autoSignIn);
								
								GooglePlusImpl.this.connectionHint = connectionHint;
								
								Log.d(TAG, "set connectionHint : " + connectionHint);
								
								// Checks the field, not the client that connected, because signIn
								// or retry may have replaced the field in the meantime.
								if(googleAPIClient == null || !googleAPIClient.isConnected()) {
									Log.e(TAG, "googleAPIClient null or not connected. Are you call connectToChannel API? maybe try to googlePlus autoSignIn. but googleAPIClient is modified");
									Result result = new Result(65538, "googleAPIClient null or not connected");
									signInCallback.onSignIn(result, null, null);
									return;
								}
								
								Players players = Games.Players;
								if(players == null) {
									String errorMessage = "GooglePlayGames players is null";
									Log.e(TAG, errorMessage);
									Result result = new Result(65538, errorMessage);
									signInCallback.onSignIn(result, null, null);
									return;
								}
								
								// A null player ID ends the flow with a 65538 failure; an empty
								// string is not rejected by this check.
								String googlePlayerID = players.getCurrentPlayerId(googleAPIClient);
								Log.v(TAG, "googlePlayerID  : " + googlePlayerID);
								if(googlePlayerID == null) {
									String errorMessage = "googlePlayerID is null or empty";
									Log.e(TAG, errorMessage);
									Result result = new Result(65538, errorMessage);
									signInCallback.onSignIn(result, null, null);
									return;
								}

								// Without the Plus scope no mapping is done. For example, auto
								// sign-in reports Success with player ID P and a null code, while
								// interactive sign-in goes on to getAuthCode for P.
								if (!addPlusScope) {
									if(autoSignIn) {
										Result result = new Result(0, "Success");
										signInCallback.onSignIn(result, googlePlayerID, null);
									} else {
										getAuthCode(activity, googlePlayerID, signInCallback);
									}
									return;
								}
								
								// A stored mapping for this player ID means the server mapping
								// already succeeded on this device, so no network request is made.
								boolean isMapping = GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), googlePlayerID);	
								if(isMapping) {
									Log.d(TAG, googlePlayerID + " is already mapped");
									// Once a mapping exists the auto-sign check is saved, which
									// blocks the one-time auto-sign resolution in
									// onConnectionFailed.
									boolean isAutoSignCheck = GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext());	
									if(!isAutoSignCheck) {
										GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
									}
									if(autoSignIn) {
										Result result = new Result(0, "Success");
										signInCallback.onSignIn(result, googlePlayerID, null);
									} else {
										getAuthCode(activity, googlePlayerID, signInCallback);	
									}								
								} else {
									
									// If the Plus person cannot be read, kind 1 is logged and
									// retry takes over. retry signs out, reconnects with the Plus
									// scope and reports through the stored signInCallback field.
									String personId;
									try {
										People people = Plus.PeopleApi;
										if(people == null) {
											Log.d(TAG, "people is null");
											ZalvovanLog.sendGooglePlusSignInFailLog(1, googlePlayerID);
											retry(activity, autoSignIn);
											return;
										}
										// getCurrentPerson may throw IllegalStateException, which
										// the catch below handles the same way as a null person or
										// ID.
										Person person = people.getCurrentPerson(googleAPIClient);
										if(person == null || person.getId() == null) {
											Log.d(TAG, "person or personId is null");
											ZalvovanLog.sendGooglePlusSignInFailLog(1, googlePlayerID);
											retry(activity, autoSignIn);
											return;
										}
										personId = person.getId();
										Log.v(TAG, "personId (GooglePlus Id) : " + personId);
									} catch (IllegalStateException e) {
										e.printStackTrace();
										ZalvovanLog.sendGooglePlusSignInFailLog(1, googlePlayerID);
										retry(activity, autoSignIn);
										return;
									}
									
									// On a mapping success, auto sign-in passes the success result
									// and the player ID on, and interactive sign-in fetches an
									// auth code. On failure the client is signed out without a
									// listener and the mapping failure is reported.
									requestGoogleMapping(activity.getApplicationContext(), personId, googlePlayerID, new GoogleMappingCallback() {
										@Override
										public void onReceived(Result result) {
											Log.v(TAG, "requestGoogleMapping" + result);
											if(result.isSuccess()) {
												if(autoSignIn) {
													signInCallback.onSignIn(result, googlePlayerID, null);
												} else {
													getAuthCode(activity, googlePlayerID, signInCallback);
												}
											} else {
												// signOut only queues work on the pool, so the
												// callback below is invoked before the disconnect
												// has necessarily happened.
												signOut(null);
												signInCallback.onSignIn(result, null, null);
											}
										}
									});
								}
							}

							@Override
							public void onConnectionSuspended(int cause) {
								Log.d(TAG, "GooglePlus connection is suspended : " + cause);
							}
						};
						
						GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(ConnectionResult result) {
								Log.d(TAG, "GooglePlus connection failed. request connect " + result);
								// Refer to the javadoc for ConnectionResult to see what error codes might be returned in
								// onConnectionFailed.
								if (result.hasResolution()) {
									Log.d(TAG, "result : " + result);
									// Auto sign-in shows UI only under the condition below;
									// interactive sign-in launches any available resolution.
									if (autoSignIn) {
										boolean isAutoSignCheck = GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext());
										// This resolution runs at most once per instance. It needs
										// the Plus scope, an auto-sign check that no mapping
										// success or retry failure has saved yet,
										// isFirstAutoSignIn still true, and SIGN_IN_REQUIRED. Every
										// other failure during auto sign-in is reported to the
										// caller without showing any UI.
										if (addPlusScope && !isAutoSignCheck && isFirstAutoSignIn && ConnectionResult.SIGN_IN_REQUIRED == result.getErrorCode()) {
											Log.d(TAG, "isFirstAutoSignIn : true, AutoSignIn Again");
											isFirstAutoSignIn = false;
											try {
												result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
											} catch (IntentSender.SendIntentException e) {
												// The intent could not be sent, so connect is called
												// again to get a fresh ConnectionResult, which
												// re-enters this listener.
												googleAPIClient.connect();
											}
										} else {
											// The ConnectionResult error code is reported under a
											// domain string, so the caller can compare it with
											// ConnectionResult constants.
											Result nmResult = new Result("GOOGLEPLUS_DOMAIN", result.getErrorCode(),
													"GooglePlus connection failed. see https://developers.google.com/android/reference/com/google/android/gms/common/ConnectionResult");
											signInCallback.onSignIn(nmResult, null, null);
										}
									} else {
										// The result of this resolution comes back through
										// onActivityResult and requestCodeResolveErr, which
										// reconnects on RESULT_OK.
										try {
											result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
										} catch (IntentSender.SendIntentException e) {// The intent was canceled before it was sent.  Return to the default state and attempt to connect to get an updated ConnectionResult.
											e.printStackTrace();
											googleAPIClient.connect();
										}
									}
								} else {
									// A failure with no resolution ends the flow with a 65538
									// failure and no UI.
									Result nmResult = new Result(65538, "GooglePlus connection failed.");
									signInCallback.onSignIn(nmResult, null, null);
								}
							}
						};
						
						// The earlier client is disconnected before the field is pointed at the
						// new client below.
						if(googleAPIClient != null) {
							googleAPIClient.disconnect();
							googleAPIClient = null;
						}
						GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
								.addConnectionCallbacks(connectionCallbacks)
								.addOnConnectionFailedListener(onConnectionFailedListener)
								.addApi(Games.API).addScope(Games.SCOPE_GAMES);
						// Read on every signIn, so a change to GooglePlus.ADD_PLUS_SCOPE takes
						// effect at the next build; the connection callback reads the field when
						// it runs.
						this.addPlusScope = GooglePlus.ADD_PLUS_SCOPE;
						android.util.Log.i("Zalvovan-Google", "addPlusScope "+this.addPlusScope);
						if (this.addPlusScope) {
							builder.addApi(Plus.API)
									.addScope(Plus.SCOPE_PLUS_LOGIN);
						}
						googleAPIClient = builder.build();
						
						// connect returns immediately; all further reporting happens in the two
						// listeners built above.
						googleAPIClient.connect();
					}
				} else {
					// Each missing value adds a ready-to-paste meta-data snippet with its key, so
					// one failure can list all three entries.
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("please check your AndroidManifest.xml\n");
					if(isEmptyClientID) {
						stringBuilder.append("clientID not found\n\n");
						stringBuilder.append("<meta-data\n");
						stringBuilder.append("    android:name=\"" + GooglePlusImpl.GOOGLE_CLIENT_ID + "\"\n");
						stringBuilder.append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />\n");
					}
					
					if(isEmptyClientSecret) {
						stringBuilder.append("clientSecret not found\n\n");
						stringBuilder.append("<meta-data\n");
						stringBuilder.append("    android:name=\"" + GooglePlusImpl.GOOGLE_CLIENT_SECRET + "\"\n");
						stringBuilder.append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />\n");
					}
					
					if(isEmptyAppID) {
						stringBuilder.append("appID not found\n\n");
						stringBuilder.append("<meta-data\n");
						stringBuilder.append("    android:name=\"" + "com.google.android.gms.games.APP_ID" + "\"\n");
						stringBuilder.append("    android:value=\"@string/gms_app_id\" />\n");
					}

					Log.e(TAG, stringBuilder.toString());
					
					// Reported with code 65538 under a domain string; no client is built and the
					// stored callback is left unchanged.
					result = new Result("NETMARBLES_DOMAIN", 65538, stringBuilder.toString());
					signInCallback.onSignIn(result, null, null);
				}
			}
		}
	}
	
	/**
	 * First signs out. After that, auto sign-in reports a 65538 failure without reconnecting, and
	 * interactive sign-in builds a client that always includes the Plus scope and connects it. In
	 * this connect, a failed person lookup is final: kind 2 is logged, the auto-sign check is
	 * saved, the client is signed out and a failure is reported. A mapping success always leads to
	 * getAuthCode. Every report goes through the signInCallback field.
	 */
	public void retry(final Activity activity, final boolean autoSignIn) {
		
		GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.d(TAG, "GooglePlus connected");
				
				GooglePlusImpl.this.connectionHint = connectionHint;
				
				Log.d(TAG, "set connectionHint : " + connectionHint);
				
				if(googleAPIClient == null || !googleAPIClient.isConnected()) {
					Log.e(TAG, "googleAPIClient null or not connected. Are you call connectToChannel API? maybe try to googlePlus autoSignIn. but googleAPIClient is modified");
					Result result = new Result(65538, "googleAPIClient null or not connected");
					signInCallback.onSignIn(result, null, null);
					return;
				}
				
				Players players = Games.Players;
				if(players == null) {
					String errorMessage = "googlePlayGames players is null";
					Log.e(TAG, errorMessage);
					Result result = new Result(65538, errorMessage);
					signInCallback.onSignIn(result, null, null);
					return;
				}
				
				String googlePlayerID = players.getCurrentPlayerId(googleAPIClient);
				Log.v(TAG, "googlePlayerID  : " + googlePlayerID);
				if(googlePlayerID == null) {
					String errorMessage = "googlePlayerID is null or empty";
					Log.e(TAG, errorMessage);
					Result result = new Result(65538, errorMessage);
					signInCallback.onSignIn(result, null, null);
					return;
				}
				
				String personId;
				try {
					People people = Plus.PeopleApi;
					if(people == null) {
						Log.v(TAG, "retry but people is null");
						ZalvovanLog.sendGooglePlusSignInFailLog(2, googlePlayerID);
						// Saving the auto-sign check here blocks the one-time auto-sign resolution
						// in signIn's failure listener on later auto sign-ins.
						GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
						signOut(null);
						Result result = new Result(65538, "googlePlayGames people is null");
						signInCallback.onSignIn(result, null, null);
						return;
					}
					Person person = people.getCurrentPerson(googleAPIClient);
					if(person == null || person.getId() == null) {
						Log.v(TAG, "retry but person or personId is null");
						ZalvovanLog.sendGooglePlusSignInFailLog(2, googlePlayerID);
						GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
						signOut(null);
						Result result = new Result(65538, "googlePlayGames people is null");
						signInCallback.onSignIn(result, null, null);
						return;
					}
					personId = person.getId();
					Log.v(TAG, "personId (GooglePlus Id) : " + personId);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					ZalvovanLog.sendGooglePlusSignInFailLog(2, googlePlayerID);
					GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
					signOut(null);
					Result result = new Result(65538, "IllegalStateException " + e.getMessage());
					signInCallback.onSignIn(result, null, null);
					return;
				}
				
				requestGoogleMapping(activity.getApplicationContext(), personId, googlePlayerID, new GoogleMappingCallback() {
					@Override
					public void onReceived(Result result) {
						Log.v(TAG, "requestGoogleMapping" + result);
						if(result.isSuccess()) {
							// Only the interactive branch of retry reaches connect, so an auth
							// code is always requested here.
							getAuthCode(activity, googlePlayerID, signInCallback);
						} else {
							signOut(null);
							signInCallback.onSignIn(result, null, null);
						}
					}
				});
			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.d(TAG, "GooglePlus connection is suspended : " + cause);
			}
		};
		
		GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Log.d(TAG, "GooglePlus connection failed. request connect " + result);
				// Refer to the javadoc for ConnectionResult to see what error codes might be returned in
				// onConnectionFailed.
				if (result.hasResolution()) {
					// Unlike signIn's listener, every resolvable failure launches the resolution
					// screen, with no auto sign-in check.
					Log.d(TAG, "result : " + result);
					try {
						result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
					} catch (IntentSender.SendIntentException e) {// The intent was canceled before it was sent.  Return to the default state and attempt to connect to get an updated ConnectionResult.
						e.printStackTrace();
						googleAPIClient.connect();
					}
				} else {
					Result nmResult = new Result(65538, "GooglePlus connection failed.");
					signInCallback.onSignIn(nmResult, null, null);
				}
			}
		};
		
		// The listener runs on a pool thread, so the new client is built and connected from that
		// thread.
		signOut(new SignOutListener() {
			@Override
			public void onSignOut(Result result) {
				if (result.isSuccess()) {
					if (autoSignIn) {
						String errorMessage = "person or people is null";
						Result nmResult = new Result(65538, errorMessage);
						signInCallback.onSignIn(nmResult, null, null);
					} else {
						if(googleAPIClient != null) {
							// The old reference is dropped without another disconnect; signOut has
							// already disconnected it when it was connected.
							googleAPIClient = null;
						}
						
						GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
						builder.addConnectionCallbacks(connectionCallbacks)
								.addOnConnectionFailedListener(onConnectionFailedListener)
								.addApi(Games.API).addScope(Games.SCOPE_GAMES)
								.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN);
						googleAPIClient = builder.build();

						googleAPIClient.connect();
					}
				} else {
					Result nmResult = new Result(65538, "GooglePlus connection failed.");
					signInCallback.onSignIn(nmResult, null, null);
				}
			}
		});
	}

	/**
	 * On a pool thread: if the client is connected, requests a Games sign-out and then
	 * disconnects. Either way the listener, when given, gets Success. The field keeps pointing at
	 * the disconnected client, so later requests see a non-null client that is not connected.
	 */
	public void signOut(final SignOutListener listener) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(googleAPIClient != null && googleAPIClient.isConnected()) {
					
					try {
						// The pending result is not awaited; disconnect follows at once. A
						// SecurityException is caught so the disconnect and listener call still
						// happen.
						PendingResult<Status> pendingResultStatus = Games.signOut(googleAPIClient);
						Log.v(TAG, "pendingResultStatus : " + pendingResultStatus);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
					
					googleAPIClient.disconnect();
					if(listener != null) {
						Result result = new Result(0, "Success");
						listener.onSignOut(result);
					}
				}  else {
					Log.d(TAG, "GooglePlus not connected");
					if(listener != null) {
						Result result = new Result(0, "Success");
						listener.onSignOut(result);
					}
				}
			}
		};
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		sessionImpl.getThreadPool().execute(runnable);
	}
	
	/**
	 * RESULT_CANCELED reports 131073 to the stored callback and clears it. RESULT_OK reconnects
	 * the current client, so the outcome arrives in that client's connection listeners. Any other
	 * code is reported as the error code under a domain string, with a message describing common
	 * Games result codes, and the callback is cleared. Clearing means a second cancel or error for
	 * the same sign-in is not reported.
	 */
	private void requestCodeResolveErr(int resultCode) {
		if (resultCode == Activity.RESULT_CANCELED) { // request code result canceled
			String message = "Try googlePlus login, but user canceled.";
			Log.d(TAG, message);
			if (signInCallback != null) {
				Result result = new Result(131073, message);
				signInCallback.onSignIn(result, null, null);
				signInCallback = null;
			}
		} else if (Activity.RESULT_OK == resultCode) {
			if (googleAPIClient == null) {
				Log.e(TAG, "googleAPIClient is null");
			} else {
				// The callback is not cleared here, because the reconnect's own listeners still
				// report to it.
				googleAPIClient.connect();
			}
		} else { // GamesActivityResultCodes
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("see https://developer.android.com/reference/com/google/android/gms/games/GamesActivityResultCodes.html");
			stringBuffer.append("\n\nRESULT_APP_MISCONFIGURED(10004 (0x00002714))\n");
			stringBuffer.append("Result code sent back to the calling Activity when the game is not properly configured to access the Games service. Developers should check the logs for more details.");
			stringBuffer.append("\nRESULT_LICENSE_FAILED(10003 (0x00002713))\n");
			stringBuffer.append("Result code sent back to the calling Activity when the game is not licensed to the user.");
			stringBuffer.append("\nRESULT_NETWORK_FAILURE(10006 (0x00002716))\n");
			stringBuffer.append("Result code sent back to the calling Activity when the server request resulted in a network error.");
			stringBuffer.append("\nRESULT_RECONNECT_REQUIRED(10001 (0x00002711))\n");
			stringBuffer.append("Result code sent back to the calling Activity when a reconnect is required.");
			stringBuffer.append("\n\nThe GoogleApiClient is in an inconsistent state and must reconnect to the service to resolve the issue. Further calls to the service using the current connection are unlikely to succeed.");
			stringBuffer.append("\nRESULT_SIGN_IN_FAILED(10002 (0x00002712))\n");
			stringBuffer.append("Result code sent back to the calling Activity when the server request resulted in a network error.");
			Log.e(TAG, stringBuffer.toString());
			if (signInCallback != null) {
				Result result = new Result("GOOGLEPLUS_DOMAIN", resultCode, stringBuffer.toString());
				signInCallback.onSignIn(result, null, null);
				signInCallback = null;
			}
		}
	}
	
	/**
	 * The host activity must forward its results here; codes other than REQUEST_CODE_RESOLVE_ERR
	 * are ignored.
	 */
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult. resultCode : " + resultCode);
		switch(requestCode) {
			case REQUEST_CODE_RESOLVE_ERR:
				requestCodeResolveErr(resultCode);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Posts the listener call to the session activity's UI thread; without an activity it calls
	 * the listener on the current thread, often a pool thread. The lists are passed on in the
	 * order given.
	 */
	private void responseRequestFriends(final GooglePlus.RequestFriendsListener requestFriendsListener, final Result result, final List<GooglePlus.GooglePlusProfile> appBuddyList, final List<GooglePlus.GooglePlusProfile> buddyList) {
		SessionImpl sessionImpl = SessionImpl.getInstance();
		Activity mainActivity = sessionImpl.getActivity();
		if(mainActivity == null) {
			Log.w(TAG, "activity is null");
			requestFriendsListener.onReceived(result, appBuddyList, buddyList);
		} else {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					requestFriendsListener.onReceived(result, appBuddyList, buddyList);
				}
			});
		}
	}
	
	/**
	 * Sends every Google Plus ID in the map to the auth server via SessionNetwork.profiles. The
	 * response splits the friends: an ID listed with a non-empty playerId gets that player ID and
	 * goes to appBuddyList, and all others go to buddyList. For example, map {a, b} and players
	 * [{playerId: p1, ID a}] give appBuddyList [a with p1] and buddyList [b].
	 */
	private void requestProfiles(final Map<String, GooglePlus.GooglePlusProfile> map, final GooglePlus.RequestFriendsListener requestFriendsListener) {
		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// A missing resultCode becomes -1 and fails the 200 test; a missing
						// resultMessage throws JSONException, which is reported as 196613.
						int resultCode = jsonObject.optInt("resultCode", -1);
						String resultMessage = jsonObject.getString("resultMessage");
						
						if (200 == resultCode) {
							JSONObject resultJsonObject = jsonObject.getJSONObject("resultData");
							
						    int count = resultJsonObject.optInt("count", -1);
						    Log.v(TAG, "player count : " + count);
						    
						    JSONArray playersJsonArray = resultJsonObject.getJSONArray("players");
						    
						    List<GooglePlus.GooglePlusProfile> buddyList = new ArrayList<GooglePlus.GooglePlusProfile>();
						    List<GooglePlus.GooglePlusProfile> appBuddyList = new ArrayList<GooglePlus.GooglePlusProfile>();
						    
						    Map<String, String> playerIDs = new HashMap<String, String>();
						    for(int i = 0; i < playersJsonArray.length(); i++) {
						    	JSONObject playerJsonObject = playersJsonArray.getJSONObject(i);
						    	String playerID = playerJsonObject.optString("playerId");
						    	String googlePlusID = playerJsonObject.optString(Channel.GooglePlus.getIdKey());
								// Entries missing either ID are skipped; when two entries share a
								// Google Plus ID, the later playerId wins.
								if(!TextUtils.isEmpty(playerID) && !TextUtils.isEmpty(googlePlusID)) {
									playerIDs.put(googlePlusID, playerID);
								}
						    }
						    
						    Iterator<String> keys = map.keySet().iterator();
						    while( keys.hasNext() ){
						        String key = keys.next();
						        GooglePlus.GooglePlusProfile profile = map.get(key);
						        
						        if (playerIDs.containsKey(key)) {
						            profile.setPlayerID(playerIDs.get(key));
						        	appBuddyList.add(profile);
						        } else {
						        	buddyList.add(profile);
						        }
						    }
						    
						    Log.v(TAG, "googlePlusProfileList : " + appBuddyList + "\nbudyList: " + buddyList);
						    Result successResult = new Result(0, "Success");
						    // Passes the size of buddyList, the friends without a player ID, with
						    // 0 and the channel.
						    ZalvovanLog.getBuddyList(buddyList.size(), 0, Channel.GooglePlus);
						    responseRequestFriends(requestFriendsListener, successResult, appBuddyList, buddyList);
						    
						} else {
							Result errorResult = new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage);
							responseRequestFriends(requestFriendsListener, errorResult, null, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, e.getMessage());
						responseRequestFriends(requestFriendsListener, errorResult, null, null);
					}
				} else {
					responseRequestFriends(requestFriendsListener, result, null, null);
				}
			}
		};
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		// The session activity must be set, since its application context is passed to the request
		// below.
		Activity activity = sessionImpl.getActivity();
		String url = sessionImpl.getUrl("authUrl");
		String deviceKey = sessionImpl.getDeviceKey();
		String playerID = sessionImpl.getPlayerID();
		String channelCode = Channel.GooglePlus.getChannelCode();
		String gameCode = Configuration.getGameCode();
		String gameToken = sessionImpl.getGameToken();
		
		List<String> idList = new ArrayList<String>(map.keySet());		
		SessionNetwork.profiles(activity.getApplicationContext(), url, deviceKey, playerID, channelCode, gameCode, idList, gameToken, httpAsyncTaskListener);
	}
	
	/**
	 * Posts the Plus ID and Games ID together with the session player ID, game code and game token
	 * to the auth URL. Success means the HTTP call succeeded and the body's resultCode is 200. A
	 * body that is not valid JSON gives 196613, and an HTTP failure passes its own result through.
	 * The callback runs wherever HttpAsyncTask delivers onReceive.
	 */
	public void requestGoogleMapping(final Context context, final String plusId, final String gamesId, final GoogleMappingCallback callback) {		
		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int resultCode = jsonObject.optInt("resultCode", -1);
						String resultMessage = jsonObject.getString("resultMessage");
						
						if (200 != resultCode) {
							Result errorResult = new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage);
							Log.d(TAG, errorResult.toString());
							callback.onReceived(errorResult);
						} else {
							JSONObject resultJsonObject = jsonObject.getJSONObject("resultData");
							Log.d(TAG, "resultData : " + resultJsonObject);
							// Both values are saved before the callback, so a later signIn for
							// this player ID finds the mapping and skips this request.
							GoogleMappingDataManager.saveMapping(context, gamesId);
							GoogleMappingDataManager.saveAutoSignCheck(context);
							Result successResult = new Result(0, "Success");
							callback.onReceived(successResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, e.getMessage());
						callback.onReceived(errorResult);
					}
				} else {
					callback.onReceived(result);
				}
			}
		};
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		Activity activity = sessionImpl.getActivity();
		String url = sessionImpl.getUrl("authUrl");
		String playerID = sessionImpl.getPlayerID();
		String gameCode = Configuration.getGameCode();
		String gameToken = sessionImpl.getGameToken();
		
		SessionNetwork.googleMapping(activity.getApplicationContext(), url, playerID, gameCode, gameToken, plusId, gamesId, httpAsyncTaskListener);
	}
	
	/**
	 * Blocks while talking to Play services. Returns null for a null context or any of the four
	 * caught failures. The limit-ad-tracking flag is stored in SessionDataManager only when the
	 * info was retrieved.
	 */
	public String getAdvertisingId(final Context context) {
		String advertisingId = null;
		if (context == null) {
			Log.e(TAG, "context is null");
		} else {
			try {
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
				advertisingId = info.getId();
				boolean isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
				SessionDataManager.setIsLimitAdTrackingEnabled(context, isLimitAdTrackingEnabled);
			} catch (IOException e) {
				// Unrecoverable error connecting to Google Play services.
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				// Google Play services is not available entirely.
				e.printStackTrace();
			} catch (IllegalStateException e) {
				// getAdvertisingIdInfo() must be called on a background thread.
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				// The recoverable connection error occurred.
				e.printStackTrace();
			}
		}
		return advertisingId;
	}
	
	/**
	 * Holds the single instance; it is created when the holder class is first initialized, which
	 * the JVM performs once even across threads.
	 */
	private static class GooglePlusImplHolder {
		static final GooglePlusImpl instance = new GooglePlusImpl();
	}
	
	/**
	 * Every call returns the same instance, so the client, callback and flags are shared by all
	 * callers.
	 */
	public static GooglePlusImpl getInstance() {
		return GooglePlusImplHolder.instance;
	}
}
