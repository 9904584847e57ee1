/*
 * Drives the SDK end to end under Robolectric. It builds GameActivity, starts AuthServer on the
 * port of the manifest's authUrl, and signs the session in. It then calls each Google Plus and
 * Facebook method once and prints what comes back. Every asynchronous call writes into its own
 * AtomicReference, and await runs the main looper until that reference is set. Calls that post to
 * the main thread can only answer while await runs the looper. The order is fixed: the session is
 * created before getUrl is read, and signed in before any channel connects.
 */
package net.zalvovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import authserver.AuthServer;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Channel;
import net.zalvovan.GooglePlus;
import net.zalvovan.impl.FacebookImpl;
import net.zalvovan.impl.GoogleMappingDataManager;
import net.zalvovan.impl.GooglePlusImpl;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a game that starts the auth/log server stand-in, creates and signs in the session,
 * then makes each call of the channel layer once and prints what it gives back. The stand-ins of
 * stubs/ play the device's Google account and Facebook; this run plays the user.
 * Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // setupActivity runs GameActivity through onCreate, which calls createSession. Without it
        // getUrl below would return null, and URI.create would throw.
        Activity activity = Robolectric.setupActivity(GameActivity.class);
        Context context = activity.getApplicationContext();
        SessionImpl session = SessionImpl.getInstance();
        AuthServer server = AuthServer.start(URI.create(session.getUrl("authUrl")).getPort());
        try {
            // The listener runs on a pool thread, so the AtomicReference carries the value to this
            // thread; await treats null as "not answered yet".
            AtomicReference<Object> answer = new AtomicReference<>();
            session.signIn(result -> answer.set(result));
            // If no answer comes within 10 seconds, await returns null and the line prints null.
            print("session signIn", await(answer), "playerID " + session.getPlayerID());

            // The device: a Google account signed in to Games, its Google+ person, two recent players
            // (one of them already a player of this game), and an advertising id.
            Players.signedInPlayer = new Player("g-me", "Me");
            People.currentPerson = new Person("plus-me");
            Players.recentlyPlayed = Arrays.asList(new Player("g-friend", "Friend"), new Player("g-stranger", "Stranger"));
            // Registers g-friend at the server before the friends request below, while g-stranger
            // stays unknown there.
            server.addPlayer("g-friend");
            AdvertisingIdClient.deviceInfo = new AdvertisingIdClient.Info("ad-id-1", true);
            // Set before connectToChannel below, since that is the first Google Plus sign-in.
            GooglePlus.ADD_PLUS_SCOPE = true;
            GooglePlusImpl google = GooglePlusImpl.getInstance();

            AtomicReference<Object> connected = new AtomicReference<>();
            // connectToChannel signs in with auto sign-in off and keeps the id only on success.
            // The array lets print show the result and the id together.
            session.connectToChannel(Channel.GooglePlus, (result, channelID) -> connected.set(new Object[] {result, "channelID " + channelID}));
            // server.player reads the server's entry for the session's player, showing what the
            // Google Plus connect recorded there.
            print("session connectToChannel GooglePlus", await(connected), "server mapped " + server.player(session.getPlayerID()));

            AtomicReference<Object> signIn = new AtomicReference<>();
            // The second argument is the auto sign-in flag. This call passes false, as
            // connectToChannel does.
            google.signIn(activity, false, (result, userID, authCode) -> signIn.set(new Object[] {result, "userID " + userID, "authCode " + authCode}));
            print("GooglePlus signIn", await(signIn));

            AtomicReference<Object> autoSignIn = new AtomicReference<>();
            // The same sign-in with the flag set to true, for comparison with the line above.
            google.signIn(activity, true, (result, userID, authCode) -> autoSignIn.set(new Object[] {result, "userID " + userID, "authCode " + authCode}));
            print("GooglePlus auto signIn", await(autoSignIn));

            AtomicReference<Object> profile = new AtomicReference<>();
            google.requestMyProfile(context, (result, myProfile) -> profile.set(new Object[] {result, myProfile}));
            print("GooglePlus requestMyProfile", await(profile));

            AtomicReference<Object> friends = new AtomicReference<>();
            google.requestFriends(context, (result, appBuddies, buddies) -> friends.set(new Object[] {result, "app buddies " + appBuddies, "buddies " + buddies}));
            print("GooglePlus requestFriends", await(friends));

            AtomicReference<Object> mapping = new AtomicReference<>();
            google.requestGoogleMapping(context, "plus-me", "g-me", result -> mapping.set(result));
            print("GooglePlus requestGoogleMapping", await(mapping));

            AtomicReference<Object> advertisingId = new AtomicReference<>();
            // Runs on a session pool thread. The "id " prefix makes even a null id a non-null
            // answer, so await still returns.
            session.getThreadPool().execute(() -> advertisingId.set("id " + google.getAdvertisingId(context)));
            print("GooglePlus getAdvertisingId", await(advertisingId));

            // These getters answer at once from the manifest, so no await is needed.
            print("GooglePlus manifest ids", "clientID " + google.getClientID(context), "clientSecret " + google.getClientSecret(context), "appID " + google.getAppID(context));
            // Reads the flags GoogleMappingDataManager keeps after the sign-ins and mapping above.
            print("GooglePlus mapping flags", "g-me mapped " + GoogleMappingDataManager.loadMapping(context, "g-me"),
                    "auto-sign check " + GoogleMappingDataManager.loadAutoSignCheck(context));

            AtomicReference<Object> signOut = new AtomicReference<>();
            google.signOut(result -> signOut.set(result));
            print("GooglePlus signOut", await(signOut));

            // Facebook: the business id Facebook keeps for this app, and the install's deferred link.
            FacebookImpl facebook = FacebookImpl.getInstance();
            // Answers the Graph path /me/ids_for_business with one entry. Its app id is read from
            // the manifest's Facebook application id, so the entry belongs to this app.
            GraphRequest.answers.put("/me/ids_for_business", new JSONObject(
                    "{\"data\":[{\"id\":\"biz-me\",\"app\":{\"id\":\"" + Utils.getMetaDataString(context, LoginManager.APPLICATION_ID) + "\"}}]}"));
            // The deferred link carries campaign, ad set and ad names; the loop below waits for
            // the FacebookDeepLink log.
            AppLinkData.deferredLink = "game://open?campaignName=winter&adSetName=set1&adName=ad1";

            AtomicReference<Object> facebookConnected = new AtomicReference<>();
            session.connectToChannel(Channel.Facebook, (result, channelID) -> facebookConnected.set(new Object[] {result, "channelID " + channelID}));
            // The user logs in as fb-me on the login screen.
            Intent loginScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
            // receiveResult delivers RESULT_OK with the user id to GameActivity.onActivityResult,
            // which hands it to FacebookImpl.
            shadowOf(activity).receiveResult(loginScreen, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-me"));
            print("Facebook signIn (connectToChannel)", await(facebookConnected));

            AtomicReference<Object> facebookAuto = new AtomicReference<>();
            facebook.autoSignIn((result, playerId, accessToken) -> facebookAuto.set(new Object[] {result, "playerId " + playerId}));
            print("Facebook autoSignIn", await(facebookAuto));

            // This call has no callback, so the loop polls the server's logs every 5 ms for up to
            // 10 seconds.
            facebook.fetchDeferredAppLinkData();
            AtomicReference<Object> deepLinkLog = new AtomicReference<>();
            long deadline = System.currentTimeMillis() + 10000;
            while (deepLinkLog.get() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
                // Each pass scans all received logs and keeps the first one whose logType is
                // FacebookDeepLink.
                server.logs().stream().filter(log -> "FacebookDeepLink".equals(log.optString("logType"))).findFirst().ifPresent(deepLinkLog::set);
            }
            print("Facebook fetchDeferredAppLinkData", "log server received " + deepLinkLog.get());

            // These calls are not awaited. Their lines print whenever their callbacks run, which
            // may be after later lines.
            facebook.requestMyProfile((result, myProfile) -> print("Facebook requestMyProfile", result));
            facebook.requestFBFriends((result, friendList) -> print("Facebook requestFBFriends", result));
            facebook.inviteFriends("Join me", "Invite", (result, invited) -> print("Facebook inviteFriends", result));
            facebook.requestInviters((result, inviters) -> print("Facebook requestInviters", result));
            facebook.deleteInviters(Arrays.asList("p1"), result -> print("Facebook deleteInviters", result));
            // The cast picks between the two postStatusUpdate overloads; a bare null last argument
            // would make the call ambiguous.
            facebook.postStatusUpdate("name", null, null, null, null, (Map<String, String>) null, result -> print("Facebook postStatusUpdate", result));
            facebook.postStatusUpdate("feed", "name", null, null, null, (String) null, result -> print("Facebook postStatusUpdate (feed)", result));
            facebook.postPhoto("photo", null, result -> print("Facebook postPhoto", result));

            AtomicReference<Object> facebookSignOut = new AtomicReference<>();
            facebook.signOut(result -> facebookSignOut.set(result));
            print("Facebook signOut", await(facebookSignOut));
        } finally {
            // Runs even when a call above throws, so the port is freed.
            server.stop();
        }
    }

    /**
     * Joins the call name and values on one line, expanding arrays. For example, print("x", new
     * Object[] {r, "id 1"}) gives "x -> [r, id 1]".
     */
    private static void print(String call, Object... values) {
        StringBuilder line = new StringBuilder(call).append(" ->");
        for (Object value : values) {
            line.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        System.out.println(line);
    }

    /** Lets the main looper run, as the game's would, until the answer has come. */
    private static Object await(AtomicReference<Object> answer) throws InterruptedException {
        // The loop body runs at least once, so queued main-thread work is run even when the answer
        // is already set.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (answer.get() == null && System.currentTimeMillis() < deadline);
        return answer.get();
    }
}
