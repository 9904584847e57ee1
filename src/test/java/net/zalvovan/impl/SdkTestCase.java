/*
 * Sets up every SDK test. It resets the static fields that decide what Play services, Games, Plus
 * and Facebook answer, and starts GameActivity under Robolectric. It then starts an AuthServer on
 * the port of the session's authUrl and waits until the session has signed in there. Subclasses
 * call the SDK and wait with await, play the screens the SDK opened with answerScreen, and read
 * the server's logs with awaitLog. The server is stopped after each test.
 */
package net.zalvovan.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import authserver.AuthServer;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.plus.People;

import java.net.URI;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.zalvovan.GooglePlus;
import net.zalvovan.Result;
import net.zalvovan.example.GameActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the game as the example does: its Activity creates the session, which signs in at the
 * auth/log server stand-in. The device has Play services and a Google account signed in to Games,
 * and no Facebook token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /** What a callback gave: its result and up to two values. */
    protected record Answer(Result result, Object value, Object other) {
    }

    protected GameActivity activity;
    protected Context context;
    protected SessionImpl session;
    protected AuthServer server;
    /**
     * A new Games player with a random id for each test, signed in by default.
     */
    protected Player me;

    @Before
    public void startGame() throws Exception {
        // Static fields keep their values from the previous test, so they are reset before the
        // activity starts and uses them.
        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
        me = new Player("g-" + UUID.randomUUID(), "Me");
        Players.signedInPlayer = me;
        Players.recentlyPlayed = new ArrayList<Player>();
        People.currentPerson = null;
        Games.nullAuthCodes = 0;
        AdvertisingIdClient.deviceInfo = null;
        GooglePlus.ADD_PLUS_SCOPE = false;
        AccessToken.setCurrentAccessToken(null);
        AccessToken.refreshFails = false;
        GraphRequest.answers.clear();
        AppLinkData.deferredLink = null;

        activity = Robolectric.setupActivity(GameActivity.class);
        context = activity.getApplicationContext();
        session = SessionImpl.getInstance();
        // The port is read from the session's authUrl, so the server can only start after the
        // activity has created the session; the sign-in below then reaches it.
        server = AuthServer.start(URI.create(session.getUrl("authUrl")).getPort());
        AtomicReference<Result> signedIn = new AtomicReference<Result>();
        // Every test starts with the session signed in and a player held at the server.
        session.signIn(signedIn::set);
        assertTrue(await(signedIn::get).isSuccess());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run, as the game's would, until the answer has come. */
    protected static <T> T await(Supplier<T> answer) {
        // Waits up to 10 seconds, checking every 5 ms and idling the main looper in between so
        // that posted callbacks run.
        long deadline = System.currentTimeMillis() + 10000;
        // A null answer counts as not yet come, so a callback whose value is null cannot be
        // awaited.
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        }
        assertNotNull("no answer in time", answer.get());
        return answer.get();
    }

    /** Plays the user on the screen that the SDK opened for a result. */
    protected void answerScreen(int resultCode, Intent data) {
        // Idles first, so that a screen started from posted work is already recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no screen opened", screen);
        // Delivers the result to the activity's onActivityResult for the screen's intent, as if
        // that screen had finished.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    /** The first log of this type that the log server received. */
    protected JSONObject awaitLog(String logType) {
        // Waits until a log of this type has arrived.
        return await(() -> server.logs().stream().filter(log -> logType.equals(log.optString("logType"))).findFirst().orElse(null));
    }
}
