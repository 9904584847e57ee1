/*
 * Drives FacebookImpl's sign-in, auto sign-in, sign-out, deferred deep-link log and retired social
 * calls, and checks each callback's result code, domain and value. Each callback is wrapped in an
 * Answer held by an AtomicReference. The test plays the login screen that sign-in opens with
 * answerScreen, then waits with await until the reference is set. The graph answer for
 * /me/ids_for_business, the current AccessToken and AccessToken.refreshFails are set per test, on
 * top of the state SdkTestCase resets. The value checked is the business id for this app where one
 * matches, else the Facebook user id.
 */
package net.zalvovan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Channel;
import net.zalvovan.Result;
import net.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookImplTest extends SdkTestCase {
    /**
     * Graph path whose answer the tests set; sign-in picks from its data list the entry whose app
     * id is this app's, as loginGivesTheBusinessIdOfThisApp shows.
     */
    private static final String IDS_FOR_BUSINESS = "/me/ids_for_business";
    private final FacebookImpl facebook = FacebookImpl.getInstance();

    /**
     * This app's Facebook id, read from the manifest meta-data; tokens and business entries are
     * built with it so that they count as this app's.
     */
    private String appId() {
        return Utils.getMetaDataString(context, LoginManager.APPLICATION_ID);
    }

    /**
     * Starts a sign-in without waiting, so the caller can answer the login screen first. The
     * returned reference fills once the callback runs, which is at once when no screen opens, as
     * with a null host.
     */
    private AtomicReference<Answer> startSignIn(Activity host) {
        AtomicReference<Answer> answer = new AtomicReference<Answer>();
        // value is the player id the callback gives and other is the access token.
        facebook.signIn(host, (result, playerId, accessToken) -> answer.set(new Answer(result, playerId, accessToken)));
        return answer;
    }

    /** A login where the user logs in as fb-user, with this answer from /me/ids_for_business. */
    private Answer logIn(String idsForBusiness) throws Exception {
        // Without a current token, signIn opens the login screen instead of refreshing, and
        // answerScreen below needs that screen.
        AccessToken.setCurrentAccessToken(null);
        // With null, the path keeps whatever GraphRequest.answers already holds; the last case in
        // idsForBusinessWithoutAMatchOrBroken clears the map first to test a missing answer.
        if (idsForBusiness != null) {
            GraphRequest.answers.put(IDS_FOR_BUSINESS, new JSONObject(idsForBusiness));
        }
        AtomicReference<Answer> answer = startSignIn(activity);
        // RESULT_OK with EXTRA_USER_ID is a successful login as fb-user.
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-user"));
        return await(answer::get);
    }

    /**
     * Auto sign-in opens no screen, so it is only awaited; it answers from the cached token or
     * fails.
     */
    private Answer autoSignIn() {
        AtomicReference<Answer> answer = new AtomicReference<Answer>();
        facebook.autoSignIn((result, playerId, accessToken) -> answer.set(new Answer(result, playerId, accessToken)));
        return await(answer::get);
    }

    @Test
    public void loginGivesTheBusinessIdOfThisApp() throws Exception {
        // The entry for app 1 is skipped; only the one whose app id equals appId() gives its id,
        // biz-mine.
        GraphRequest.answers.put(IDS_FOR_BUSINESS, new JSONObject("{\"data\":[{\"id\":\"biz-other\",\"app\":{\"id\":\"1\"}},"
                + "{\"id\":\"biz-mine\",\"app\":{\"id\":\"" + appId() + "\"}}]}"));
        AtomicReference<Answer> connected = new AtomicReference<Answer>();
        // Going through the session also stores the business id as the Facebook channel ID.
        session.connectToChannel(Channel.Facebook, (result, channelID) -> connected.set(new Answer(result, channelID, null)));
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-user"));
        assertTrue(await(connected::get).result().isSuccess());
        assertEquals("biz-mine", connected.get().value());
        assertEquals("biz-mine", session.getChannelID(Channel.Facebook));
    }

    @Test
    public void idsForBusinessWithoutAMatchOrBroken() throws Exception {
        // An empty data list is no error: sign-in falls back to the Facebook user id.
        Answer noMatch = logIn("{\"data\":[]}");
        assertTrue(noMatch.result().isSuccess());
        assertEquals("fb-user", noMatch.value());

        // A body without data gives 65538 and an entry without app gives 196613; once the answers
        // are cleared, a missing answer gives 65538 as well.
        assertEquals(65538, logIn("{\"paging\":{}}").result().getCode());
        assertEquals(196613, logIn("{\"data\":[{\"id\":\"biz-mine\"}]}").result().getCode());
        GraphRequest.answers.clear();
        assertEquals(65538, logIn(null).result().getCode());
    }

    @Test
    public void loginCanceledOrFailed() {
        AtomicReference<Answer> canceled = startSignIn(activity);
        // A canceled login screen gives 131073.
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals(131073, await(canceled::get).result().getCode());

        AtomicReference<Answer> failed = startSignIn(activity);
        // RESULT_OK carrying EXTRA_ERROR still fails, in FACEBOOK_DOMAIN with 65538 and the error
        // text as the message.
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network"));
        Result result = await(failed::get).result();
        assertEquals("FACEBOOK_DOMAIN", result.getDomain());
        assertEquals(65538, result.getCode());
        assertEquals("network", result.getMessage());

        // A null host answers 196610 before signIn returns, so get() is read without await.
        assertEquals(196610, startSignIn(null).get().result().getCode());
    }

    @Test
    public void aCachedTokenIsRefreshedOrTheLoginOpens() throws Exception {
        // A cached token for this app is refreshed and its user id given, with no login screen
        // opened.
        AccessToken.setCurrentAccessToken(new AccessToken("token", appId(), "fb-cached"));
        AtomicReference<Answer> refreshed = startSignIn(activity);
        assertEquals("fb-cached", await(refreshed::get).value());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // When the refresh fails, signIn falls back to the login screen; the empty data list makes
        // the value the new user id, fb-new.
        AccessToken.refreshFails = true;
        GraphRequest.answers.put(IDS_FOR_BUSINESS, new JSONObject("{\"data\":[]}"));
        AtomicReference<Answer> loggedIn = startSignIn(activity);
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-new"));
        assertEquals("fb-new", await(loggedIn::get).value());
    }

    @Test
    public void autoSignInRefreshesTheToken() {
        // With no token, auto sign-in answers 196609 and opens nothing.
        assertEquals(196609, autoSignIn().result().getCode());

        AccessToken.setCurrentAccessToken(new AccessToken("token", appId(), "fb-cached"));
        Answer answer = autoSignIn();
        assertTrue(answer.result().isSuccess());
        assertEquals("fb-cached", answer.value());

        // Unlike signIn, a failed refresh here opens no login screen but gives 65537 in
        // FACEBOOK_DOMAIN.
        AccessToken.refreshFails = true;
        Result failed = autoSignIn().result();
        assertEquals("FACEBOOK_DOMAIN", failed.getDomain());
        assertEquals(65537, failed.getCode());
    }

    @Test
    public void signOutClearsTheToken() {
        AccessToken.setCurrentAccessToken(new AccessToken("token", appId(), "fb-cached"));
        AtomicReference<Result> signedOut = new AtomicReference<Result>();
        // signOut answers before returning, so get() is read without await.
        facebook.signOut(signedOut::set);
        assertTrue(signedOut.get().isSuccess());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void theDeferredDeepLinkIsLogged() throws Exception {
        // With no deferred link the first fetch must log nothing, as the count of one at the end
        // checks.
        AppLinkData.deferredLink = null;
        facebook.fetchDeferredAppLinkData();
        // Limit ad tracking on is logged as google_ad_tracking 1.
        SessionDataManager.setIsLimitAdTrackingEnabled(context, true);
        // campaignName, adSetName and adName from the link's query are logged as Campaign_Name,
        // ADSet_Name and AD_Name.
        AppLinkData.deferredLink = "game://open?campaignName=c1&adSetName=s1&adName=a1";
        facebook.fetchDeferredAppLinkData();

        JSONObject log = awaitLog("FacebookDeepLink");
        assertEquals(session.getPlayerID(), log.getString("playerId"));
        JSONObject data = log.getJSONObject("logData");
        assertEquals("c1", data.getString("Campaign_Name"));
        assertEquals("s1", data.getString("ADSet_Name"));
        assertEquals("a1", data.getString("AD_Name"));
        assertEquals(AppLinkData.deferredLink, data.getString("DeepLink"));
        assertEquals("1.0.0", data.getString("app_version"));
        assertEquals(context.getPackageName(), data.getString("app_name"));
        assertEquals(1, data.getInt("google_ad_tracking"));
        // Gives a log from the first fetch time to arrive before the FacebookDeepLink logs are
        // counted.
        Thread.sleep(200);
        assertEquals(1, server.logs().stream().filter(each -> "FacebookDeepLink".equals(each.optString("logType"))).count());
    }

    @Test
    public void retiredSocialCallsAnswerDeprecated() {
        List<Result> results = new ArrayList<Result>();
        // Each retired call answers before returning, so the eight results are checked without
        // await; all give 196611 with the same deprecation message.
        facebook.requestMyProfile((result, profile) -> results.add(result));
        facebook.requestFBFriends((result, friends) -> results.add(result));
        facebook.inviteFriends("message", "title", (result, invited) -> results.add(result));
        facebook.requestInviters((result, inviters) -> results.add(result));
        facebook.deleteInviters(Arrays.asList("p1"), results::add);
        // The null casts choose between the two postStatusUpdate overloads, one taking a Map and
        // the other a String.
        facebook.postStatusUpdate("name", null, null, null, null, (Map<String, String>) null, results::add);
        facebook.postStatusUpdate("feed", "name", null, null, null, (String) null, results::add);
        facebook.postPhoto("photo", null, results::add);
        assertEquals(8, results.size());
        for (Result result : results) {
            assertEquals(196611, result.getCode());
            assertEquals("deprecated at 3.11.4", result.getMessage());
        }
    }
}
