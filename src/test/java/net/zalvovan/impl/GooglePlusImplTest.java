/*
 * Drives GooglePlusImpl through Games sign-in and auto sign-in, the resolution screen, the Play
 * services and manifest checks, and the optional plus scope with its mapping at the server, then
 * profile, friends, mapping, advertising id and manifest ids. Each test shapes the device through
 * static fields such as Players.signedInPlayer, People.currentPerson, Games.nullAuthCodes and
 * GooglePlus.ADD_PLUS_SCOPE, which SdkTestCase resets before every test. A sign-in starts through
 * startSignIn, which lets its connection attempt run. It is then awaited or, when a resolution
 * screen opened, answered with answerScreen. Results are checked by code and domain, and the
 * AuthServer's player records and logs show what was mapped and logged.
 */
package net.zalvovan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Channel;
import net.zalvovan.GooglePlus;
import net.zalvovan.Result;

import org.json.JSONObject;
import org.junit.Test;

public class GooglePlusImplTest extends SdkTestCase {
    private final GooglePlusImpl google = GooglePlusImpl.getInstance();

    /**
     * Starts and waits; only for sign-ins that open no screen, since nothing here answers one.
     */
    private Answer signIn(boolean autoSignIn) {
        AtomicReference<Answer> answer = new AtomicReference<Answer>();
        startSignIn(autoSignIn, answer);
        return await(answer::get);
    }

    /** Answered at once, on the caller's thread. */
    private Answer requestMyProfile() {
        AtomicReference<Answer> answer = new AtomicReference<Answer>();
        google.requestMyProfile(context, (result, profile) -> answer.set(new Answer(result, profile, null)));
        // Read without await; if the answer came later, the caller's result() call would fail on
        // null.
        return answer.get();
    }

    /** Starts a sign-in and lets its connection attempt run. */
    private void startSignIn(boolean autoSignIn, AtomicReference<Answer> answer) {
        // value is the user id and other is the auth code, which auto sign-in leaves null.
        google.signIn(activity, autoSignIn, (result, userID, authCode) -> answer.set(new Answer(result, userID, authCode)));
        // One idle runs the work the sign-in posted to the main looper. The answer may still be
        // pending, for example when a resolution screen opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Connects the session's GooglePlus channel, which requestMyProfile and requestFriends need:
     * before it, requestMyProfile answers 196609.
     */
    private void connectGoogle() {
        AtomicReference<Result> connected = new AtomicReference<Result>();
        session.connectToChannel(Channel.GooglePlus, (result, channelID) -> connected.set(result));
        assertTrue(await(connected::get).isSuccess());
    }

    private Answer requestFriends() {
        AtomicReference<Answer> answer = new AtomicReference<Answer>();
        google.requestFriends(context, (result, appBuddies, buddies) -> answer.set(new Answer(result, appBuddies, buddies)));
        return await(answer::get);
    }

    private Result requestGoogleMapping(String gamesId) {
        AtomicReference<Result> answer = new AtomicReference<Result>();
        // Maps the fixed plus id plus-1 and the given Games id to the session's player at the
        // server.
        google.requestGoogleMapping(context, "plus-1", gamesId, answer::set);
        return await(answer::get);
    }

    @Test
    public void signInGivesThePlayerIdAndAnAuthCode() {
        // value is the Games player id and other is an auth code, here starting with 4/.
        Answer answer = signIn(false);
        assertTrue(answer.result().isSuccess());
        assertEquals(me.getPlayerId(), answer.value());
        assertTrue(((String) answer.other()).startsWith("4/"));
    }

    @Test
    public void aNullAuthCodeIsAskedForOnceMore() {
        // A null auth code is asked for once more and the second code is used. With two nulls the
        // sign-in gives up with 65538 and no player id, so it asks at most twice.
        Games.nullAuthCodes = 1;
        assertNotNull(signIn(false).other());

        Games.nullAuthCodes = 2;
        Answer answer = signIn(false);
        assertEquals(65538, answer.result().getCode());
        assertNull(answer.value());
    }

    @Test
    public void plusScopeMapsThePersonAtTheServerOnce() {
        // With the plus scope, the sign-in reads the current person and stores its id with the
        // Games id on the session's player at the server.
        GooglePlus.ADD_PLUS_SCOPE = true;
        People.currentPerson = new Person("plus-me");
        assertTrue(signIn(false).result().isSuccess());
        JSONObject player = server.player(session.getPlayerID());
        assertEquals("plus-me", player.optString("plusId"));
        assertEquals(me.getPlayerId(), player.optString("gamesId"));

        // Mapped: the next sign-in no longer reads the person, so an unreadable one does not matter.
        People.currentPerson = null;
        Answer again = signIn(false);
        assertTrue(again.result().isSuccess());
        assertEquals(me.getPlayerId(), again.value());
    }

    @Test
    public void aResolutionAnswersThroughOnActivityResult() {
        // With no signed-in player the connection needs a resolution, so the sign-in opens a
        // screen.
        Players.signedInPlayer = null;
        AtomicReference<Answer> accepted = new AtomicReference<Answer>();
        startSignIn(false, accepted);
        // Set before the screen is answered, so the connection after RESULT_OK finds the player.
        Players.signedInPlayer = me;
        answerScreen(Activity.RESULT_OK, null);
        assertEquals(me.getPlayerId(), await(accepted::get).value());

        // A canceled resolution gives 131073.
        Players.signedInPlayer = null;
        AtomicReference<Answer> canceled = new AtomicReference<Answer>();
        startSignIn(false, canceled);
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals(131073, await(canceled::get).result().getCode());

        // signedInPlayer is still null, so this sign-in opens the screen again; any other result
        // code, 10002 here, becomes the code in GOOGLEPLUS_DOMAIN.
        AtomicReference<Answer> failed = new AtomicReference<Answer>();
        startSignIn(false, failed);
        answerScreen(10002, null);
        assertEquals("GOOGLEPLUS_DOMAIN", await(failed::get).result().getDomain());
        assertEquals(10002, failed.get().result().getCode());
    }

    @Test
    public void missingPlayServicesOrMetaDataFailTheSignIn() throws Exception {
        // The Play services status is passed on as the code in GOOGLEPLUS_DOMAIN.
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        Result result = signIn(false).result();
        assertEquals("GOOGLEPLUS_DOMAIN", result.getDomain());
        assertEquals(ConnectionResult.SERVICE_MISSING, result.getCode());

        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
        // Removes the client id and the Games app id from the manifest meta-data that Robolectric
        // holds for this package.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.remove(GooglePlusImpl.GOOGLE_CLIENT_ID);
        metaData.remove("com.google.android.gms.games.APP_ID");
        result = signIn(false).result();
        assertEquals(65538, result.getCode());
        // A single failure with 65538 names every missing id; the client secret is still there, so
        // it is not named.
        assertTrue(result.getMessage().contains("clientID not found"));
        assertTrue(result.getMessage().contains("appID not found"));
        assertFalse(result.getMessage().contains("clientSecret not found"));
    }

    @Test
    public void autoSignInGivesThePlayerIdWithoutACode() {
        // Auto sign-in gives the player id but no auth code.
        Answer answer = signIn(true);
        assertTrue(answer.result().isSuccess());
        assertEquals(me.getPlayerId(), answer.value());
        assertNull(answer.other());
    }

    @Test
    public void autoSignInOpensTheResolutionOnlyOnce() {
        GooglePlus.ADD_PLUS_SCOPE = true;
        // With no player, the first auto sign-in opens the resolution, and the user cancels it.
        Players.signedInPlayer = null;
        AtomicReference<Answer> first = new AtomicReference<Answer>();
        startSignIn(true, first);
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals(131073, await(first::get).result().getCode());

        // After that one resolution, the next auto sign-in opens no screen, as the null next
        // started activity shows, and fails with SIGN_IN_REQUIRED.
        Result second = signIn(true).result();
        assertEquals("GOOGLEPLUS_DOMAIN", second.getDomain());
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, second.getCode());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anUnreadablePersonIsRetriedThenFails() {
        // With the plus scope and People.currentPerson null, the person cannot be read. Auto
        // sign-in then fails with 65538, logs GooglePlusSignInFail with step 1 and leaves the auto
        // sign-in check unset.
        GooglePlus.ADD_PLUS_SCOPE = true;
        Answer auto = signIn(true);
        assertEquals(65538, auto.result().getCode());
        assertEquals(1, awaitLog("GooglePlusSignInFail").optJSONObject("logData").optInt("step"));
        assertFalse(GoogleMappingDataManager.loadAutoSignCheck(context));

        // A manual sign-in reads the person again and fails the same way, but it sets the auto
        // sign-in check and logs step 2.
        Answer retried = signIn(false);
        assertEquals(65538, retried.result().getCode());
        assertTrue(GoogleMappingDataManager.loadAutoSignCheck(context));
        // Waits for the step 2 log, which may arrive after the answer.
        await(() -> server.logs().stream().filter(log -> log.optJSONObject("logData").optInt("step") == 2).findFirst().orElse(null));
    }

    @Test
    public void retryReconnectsWithPlusAndMaps() {
        // A list rather than a reference, because retry answers through the callback given to
        // signIn, so both answers land here; the list is read while answers may still be added.
        List<Answer> answers = new CopyOnWriteArrayList<Answer>();
        google.signIn(activity, false, (result, userID, authCode) -> answers.add(new Answer(result, userID, authCode)));
        await(() -> answers.isEmpty() ? null : answers);
        // The person is set only after the first answer, so the plusId plus-retry at the server
        // shows that the retried connection read it and mapped it.
        People.currentPerson = new Person("plus-retry");
        google.retry(activity, false);
        await(() -> answers.size() < 2 ? null : answers);
        assertTrue(answers.get(1).result().isSuccess());
        assertEquals("plus-retry", server.player(session.getPlayerID()).optString("plusId"));
    }

    @Test
    public void signOutDisconnects() {
        signIn(false);
        // signOut disconnects the client that signIn connected.
        assertTrue(google.getGooglePlusClient().isConnected());
        AtomicReference<Result> signedOut = new AtomicReference<Result>();
        google.signOut(signedOut::set);
        assertTrue(await(signedOut::get).isSuccess());
        assertFalse(google.getGooglePlusClient().isConnected());
    }

    @Test
    public void myProfileCarriesTheSessionPlayerId() {
        // Before the channel is connected, the profile request answers 196609.
        assertEquals(196609, requestMyProfile().result().getCode());

        connectGoogle();
        GooglePlus.GooglePlusProfile profile = (GooglePlus.GooglePlusProfile) requestMyProfile().value();
        assertEquals(me.getPlayerId(), profile.getGooglePlusID());
        // The profile pairs the Games id with the session's player id.
        assertEquals(session.getPlayerID(), profile.getPlayerID());

        // A disconnected client gives 65538, though the session's channel is still connected.
        google.getGooglePlusClient().disconnect();
        assertEquals(65538, requestMyProfile().result().getCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void friendsSplitIntoAppBuddiesAndBuddies() throws Exception {
        connectGoogle();
        // g-a and g-b get player ids at the server, g-c does not; the mapped ones become app
        // buddies with their player ids and the rest plain buddies.
        Players.recentlyPlayed = Arrays.asList(new Player("g-a", "A"), new Player("g-b", "B"), new Player("g-c", "C"));
        String playerA = server.addPlayer("g-a");
        String playerB = server.addPlayer("g-b");
        Answer answer = requestFriends();
        assertTrue(answer.result().isSuccess());
        List<String> appBuddies = new ArrayList<String>();
        for (GooglePlus.GooglePlusProfile profile : (List<GooglePlus.GooglePlusProfile>) answer.value()) {
            appBuddies.add(profile.getGooglePlusID() + "=" + profile.getPlayerID());
        }
        // Compared as a set, since the order of app buddies is not checked.
        assertTrue(appBuddies.containsAll(Arrays.asList("g-a=" + playerA, "g-b=" + playerB)) && appBuddies.size() == 2);
        List<GooglePlus.GooglePlusProfile> buddies = (List<GooglePlus.GooglePlusProfile>) answer.other();
        assertEquals(1, buddies.size());
        assertEquals("g-c", buddies.get(0).getGooglePlusID());
        // The logged buddyCount is 1, the number of plain buddies here.
        assertEquals(1, awaitLog("GetBuddyList").optJSONObject("logData").optInt("buddyCount"));
    }

    @Test
    public void friendsWithNoneOrAServerError() {
        connectGoogle();
        // No recently played players give two empty lists and success.
        Answer none = requestFriends();
        assertTrue(none.result().isSuccess());
        assertEquals(0, ((List<?>) none.value()).size());
        assertEquals(0, ((List<?>) none.other()).size());

        Players.recentlyPlayed = Arrays.asList(new Player("g-a", "A"));
        // The server's 500 answer to the lookup gives 65538 and no app buddies list.
        server.nextAnswer = "{\"resultCode\":500,\"resultMessage\":\"down\"}";
        Answer failed = requestFriends();
        assertEquals(65538, failed.result().getCode());
        assertNull(failed.value());
    }

    @Test
    public void mappingIsSavedAtTheServerAndOnTheDevice() {
        // Stores the Games id on the player at the server and, on the device, the mapping flag for
        // that id and the auto sign-in check.
        assertTrue(requestGoogleMapping(me.getPlayerId()).isSuccess());
        assertEquals(me.getPlayerId(), server.player(session.getPlayerID()).optString("gamesId"));
        assertTrue(GoogleMappingDataManager.loadMapping(context, me.getPlayerId()));
        assertTrue(GoogleMappingDataManager.loadAutoSignCheck(context));
    }

    @Test
    public void mappingFailsOnAServerErrorOrABrokenAnswer() {
        // A 500 answer gives 65538 and an OK answer without resultData gives 196613; neither saves
        // the mapping on the device.
        server.nextAnswer = "{\"resultCode\":500,\"resultMessage\":\"down\"}";
        assertEquals(65538, requestGoogleMapping("g-error").getCode());
        server.nextAnswer = "{\"resultCode\":200,\"resultMessage\":\"OK\"}";
        assertEquals(196613, requestGoogleMapping("g-broken").getCode());
        assertFalse(GoogleMappingDataManager.loadMapping(context, "g-error"));
        assertFalse(GoogleMappingDataManager.loadMapping(context, "g-broken"));
    }

    @Test
    public void advertisingIdIsReadOffTheMainThreadOnly() {
        // Device info with the id ad-1 and limit ad tracking on.
        AdvertisingIdClient.deviceInfo = new AdvertisingIdClient.Info("ad-1", true);
        // On the main thread the id is not read: it gives null, and the limit flag stays unsaved.
        assertNull(google.getAdvertisingId(context));
        assertFalse(SessionDataManager.getIsLimitAdTrackingEnabled(context));

        AtomicReference<String> advertisingId = new AtomicReference<String>();
        // On a session pool thread, the id is read and the limit flag is saved.
        session.getThreadPool().execute(() -> advertisingId.set(google.getAdvertisingId(context)));
        assertEquals("ad-1", await(advertisingId::get));
        assertTrue(SessionDataManager.getIsLimitAdTrackingEnabled(context));
    }

    @Test
    public void idsComeFromTheManifest() {
        // Values from the test app's manifest meta-data.
        assertEquals("123456789012-example.apps.googleusercontent.com", google.getClientID(context));
        assertEquals("example-client-secret", google.getClientSecret(context));
        assertEquals("123456789012", google.getAppID(context));
        // A null context gives null rather than throwing.
        assertNull(google.getAppID(null));
    }

    @Test
    public void mappingFlagsArePerIdAndPerPlayer() throws Exception {
        // The mapping flag is kept per Games id.
        GoogleMappingDataManager.saveMapping(context, "g-saved");
        assertTrue(GoogleMappingDataManager.loadMapping(context, "g-saved"));
        assertFalse(GoogleMappingDataManager.loadMapping(context, "g-other"));

        GoogleMappingDataManager.saveAutoSignCheck(context);
        assertTrue(GoogleMappingDataManager.loadAutoSignCheck(context));
        // Another player on this device: a new device key signs in as a new player.
        context.getSharedPreferences(SessionDataManager.SETTING_FILENAME, 0).edit().clear().commit();
        // The cleared settings give a new device key, so this sign-in creates a new server player,
        // for whom the auto sign-in check is unset.
        session.createSession(activity);
        AtomicReference<Result> signedIn = new AtomicReference<Result>();
        session.signIn(signedIn::set);
        assertTrue(await(signedIn::get).isSuccess());
        assertFalse(GoogleMappingDataManager.loadAutoSignCheck(context));
    }
}
