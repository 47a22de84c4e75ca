package com.vellano.example;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.vellano.example.ExampleActivity.CALLS;
import static com.vellano.example.ExampleActivity.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.vellano.ParseX.ParseXBridge;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric tests that drive ParseXBridge against a Parse server, with ParseXNative recording
 * every callback the bridge makes to the game. Each test calls bridge entry points and answers any
 * started Facebook screen through activity.answer. It then waits with await for the recorded
 * callback text and checks the server's copy through ExampleGame.master. Arguments are recorded as
 * comma-separated text, so tests match a prefix or an ending where a value varies. Tests steer the
 * bridge's branches by setting ParseXNative's statics, and the bridge writes some of those statics
 * back.
 */
public class ParseXBridgeTest extends GameTest {

	/**
	 * Runs before every test, so each test starts from a newly registered player: logging out
	 * clears the current user, and establishAuthentication then registers one and saves it.
	 */
	@Before
	public void newPlayer() {
		ParseXBridge.setApplicationIdAndClientKey(ExampleGame.APP_ID, ExampleGame.CLIENT_KEY);
		ParseXBridge.setFacebookAppId("1234567890");
		ParseUser.logOut();
		ParseXBridge.establishAuthentication();
		await("parseUserRegistering()");
		// The prefix leaves off the closing parenthesis because the save callback also records an
		// update time after the success flag.
		await("parseUserSaveToServerDone(true");
	}

	/** The player's row on the server, read with the master key. */
	private JSONObject row() throws Exception {
		// The id comes from ParseXNative.s_objectId, so the row follows whatever
		// parseUserSetObjectId or a test last stored there.
		return new JSONObject(ExampleGame.master("GET", "users/" + ParseXNative.s_objectId, null));
	}

	/**
	 * Starts the Facebook screen, answers it with RESULT_OK, then waits for the login and for a
	 * successful link reported as linked.
	 */
	private void logInToFacebook() {
		ParseXBridge.doLoginToFacebook();
		activity.answer(RESULT_OK);
		await("facebookLoginDone(true)");
		await("facebookSetLinked(true, true)");
	}

	@Test
	public void aNewGameRegistersAndALaterStartAuthenticates() throws Exception {
		assertTrue(CALLS.contains("parseUserRegistering()"));
		assertTrue(CALLS.contains("parseUserLoginDone(true)"));
		assertEquals(ParseUser.getCurrentUser().getObjectId(), ParseXNative.s_objectId);
		assertEquals(ParseXNative.s_objectId, row().getString("objectId"));
		// A second start, with the same current user and a matching local id, takes the
		// authenticated branch instead of registering again.
		ParseXBridge.establishAuthentication();
		await("parseUserSetAuthenticated()");
	}

	@Test
	public void temperedAndRecoveringBranches() {
		// With the local data marked as not loaded, the bridge recovers by refreshing from the
		// server.
		ParseXNative.s_dataLoaded = false;
		ParseXBridge.establishAuthentication();
		await("parseUserRecoveringByRefresh()");
		// Once the user also carries a facebookId, recovery goes through a Facebook login instead
		// of a refresh.
		ParseUser.getCurrentUser().put("facebookId", "10001");
		ParseXBridge.establishAuthentication();
		await("parseUserRecoveringByLoginToFacebook()");
		ParseXNative.s_dataLoaded = true;
		// Loaded data with a local id that differs from the current user's counts as tampered. The
		// bridge logs in and saves again, and the assertion below checks that the local id was set
		// back to the current user's id.
		ParseXNative.s_objectId = "someone-else";
		ParseXBridge.establishAuthentication();
		await("parseUserTempered()");
		await("parseUserLoginDone(true)");
		await("parseUserSaveToServerDone(true");
		assertEquals(ParseUser.getCurrentUser().getObjectId(), ParseXNative.s_objectId);
	}

	@Test
	public void saveMergesDeviceDataAndRefreshCopiesTheServerBack() throws Exception {
		// Index 1 reaches the server as the column myBestScore02.
		ParseXNative.s_bestScores[1] = 2500;
		// The user already holds a model, so the save appends this device's model after a bar, as
		// the zModel assertion shows.
		ParseUser.getCurrentUser().put("zModel", "iPhone9,1");
		ParseXBridge.doSaveParseUserToServer();
		String saved = await("parseUserSaveToServerDone(true");
		// All digits of the recorded call form the update time in seconds. For example,
		// parseUserSaveToServerDone(true, 1234) gives 1234, and that value must lie within a
		// minute of now.
		long seconds = Long.parseLong(saved.replaceAll("\\D", ""));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
		JSONObject row = row();
		assertEquals(2500, row.getInt("myBestScore02"));
		assertEquals("android", row.getString("zPlatform"));
		assertEquals("iPhone9,1|" + android.os.Build.MODEL, row.getString("zModel"));

		// This changes only the server copy, so the refresh has to carry the 9 into the local best
		// phase.
		ExampleGame.master("PUT", "users/" + ParseXNative.s_objectId, "{'myBestPhase':9}");
		ParseXBridge.doRefreshParseUserFromServer();
		await("parseUserSetMyBestPhase(9)");
		await("parseUserRefreshFromServerDone(true)");
		assertEquals(9, ParseXNative.s_bestPhase);
		ParseXBridge.doCopyParseDataToLocal();
		assertEquals("parseUserSetDataDone()", await("parseUserSetDataDone"));
	}

	@Test
	public void internetAndInitWarnings() {
		ParseXBridge.checkHasInternet();
		await("hasInternet(true)");
		// With no active network set on the shadowed ConnectivityManager, the next check reports
		// false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ParseXBridge.checkHasInternet();
		await("hasInternet(false)");
		// After destroy, setting the keys logs the warning about the activity init. Once the
		// activity is given, setting the keys again logs the warning about the application init.
		ParseXBridge.destroyParseXBridge();
		ParseXBridge.setApplicationIdAndClientKey(ExampleGame.APP_ID, ExampleGame.CLIENT_KEY);
		assertTrue(ShadowLog.getLogsForTag("ParseX").stream().anyMatch(l -> l.msg.equals("initParseXBridgeActivity never being called!")));
		ParseXBridge.initParseXBridgeActivity(activity);
		ParseXBridge.setApplicationIdAndClientKey(ExampleGame.APP_ID, ExampleGame.CLIENT_KEY);
		assertTrue(ShadowLog.getLogsForTag("ParseX").stream().anyMatch(l -> l.msg.equals("initParseXBridgeApplication never being called!")));
	}

	@Test
	public void facebookLoginLinkPublishAndLogout() throws Exception {
		// A request code the bridge did not start is not handled, so false comes back.
		assertFalse(ParseXBridge.onActivityResult(77777, RESULT_OK, null));
		ParseXBridge.doLoginToFacebook();
		// Cancelling the Facebook screen ends the login with failure.
		activity.answer(RESULT_CANCELED);
		await("facebookLoginDone(false)");
		logInToFacebook();
		assertTrue(CALLS.contains("facebookSetIdAndName(10001, Aki)"));
		// Logging in stores the Facebook id in the user's authData; the explicit link below also
		// writes it to the facebookId column.
		assertEquals("10001", row().getJSONObject("authData").getJSONObject("facebook").getString("id"));
		ParseXBridge.doGetAndLinkFacebookIdInBackground();
		await("facebookSetLinked(true, true)");
		assertEquals("10001", row().getString("facebookId"));
		ParseXBridge.doRequestFacebookPublishAction();
		// The publish-permission screen is started with request code 777.
		assertEquals(777, activity.answer(RESULT_OK).requestCode);
		await("facebookSetAccessToken(<token>)");
		// A new start hands the current token to the game again.
		ParseXBridge.establishAuthentication();
		await("facebookSetAccessToken(<token>)");
		// The game saves, which also waits for the new session data to be saved before it.
		ParseXBridge.doSaveParseUserToServer();
		await("parseUserSaveToServerDone(true");
		// The player logs in on another device; the next start restores that session.
		ExampleGame.master("PUT", "users/" + ParseXNative.s_objectId, "{'authData':{'facebook':{'id':'10001','access_token':'other-device',"
				+ "'expiration_date':'2027-01-01T00:00:00.000Z'}}}");
		// become reloads the user by its session token, which picks up the authData just written
		// on the server.
		ParseUser.become(ParseUser.getCurrentUser().getSessionToken());
		assertEquals("other-device", ParseFacebookUtils.getSession().getAccessToken());
		ParseXBridge.doLogoutFromFacebook();
		await("facebookSetLinked(true, false)");
		await("facebookLogoutDone(true)");
		// Logging out leaves the facebookId column empty.
		assertEquals("", row().getString("facebookId"));
	}

	@Test
	public void friendsInvitesAndRequests() {
		logInToFacebook();
		ParseXBridge.doGetInviteList();
		await("inviteSetFriend(AVm3, Cho, http://localhost/cho.png)");
		await("inviteFriendsGetDone(true)");
		ParseXBridge.doRefreshMyFriends();
		await("socialSetFacebookFriend(10002, Ben)");
		// The Parse friend's object id is generated by the server, so only the Facebook id and the
		// score are checked.
		assertTrue(await("socialSetParseFriend").endsWith(", 10002, 7)"));
		await("socialMyFriendsRefreshDone(true)");
		ParseXBridge.doSendFacebookRequest("gift:coins", "10002,10003", "A gift", "Coins for you");
		// The first send is awaited and passed over; the one awaited next must name 10003.
		await("socialSetFacebookSendRequest");
		assertTrue(await("socialSetFacebookSendRequest").endsWith(", 10003)"));
		await("socialSetFacebookSendAllRequestsDone(true)");

		TimeZone zone = TimeZone.getDefault();
		// The expected created times assume Asia/Tokyo as the default zone; the previous default
		// is put back at the end.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		ParseXBridge.doRetreiveFacebookRequests();
		await("socialSetFacebookRetrieveRequest(502, 10003, help:phase3, 1796202000)");
		await("socialSetFacebookRetrieveRequest(501, 10002, gift:coins, 1796115600)");
		await("socialFacebookRequestsRetrieveDone(true)");
		TimeZone.setDefault(zone);
	}

	@Test
	public void promoSendsOnlyEnabledRows() {
		ParseXBridge.doGetPromo();
		await("promoSetBegin()");
		// In the pattern, .* covers the URL scheme, the Android app id and the start of the icon
		// URL.
		assertTrue(await("promoSetData").matches("promoSetData\\(Autobit Rally, NEW, all, 1001, .*promo-icon.png\\)"));
		await("promoSetEnd(true)");
		// The disabled row must produce no call at all.
		assertFalse(CALLS.toString().contains("Old Puzzle"));
	}

	@Test
	public void debugEntriesLogOrDelegate() {
		// Each debug entry is checked by its visible effect: a log line, a callback, or the login
		// screen it opens.
		ParseXBridge.test4();
		assertTrue(ShadowLog.getLogsForTag("ParseX").stream().anyMatch(l -> l.msg.equals("Has Internet!")));
		ParseXBridge.test5();
		await("socialSetFacebookSendAllRequestsDone(false)");
		ParseXBridge.test6();
		await("parseUserRefreshFromServerDone(true)");
		ParseXBridge.test2();
		// The screen test2 opens carries the stub session's login action; cancelling it fails the
		// login.
		assertEquals("com.facebook.LOGIN", activity.answer(RESULT_CANCELED).intent.getAction());
		await("facebookLoginDone(false)");
	}
}
