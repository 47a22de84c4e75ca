/*
 * Runs one whole session of the example game under Robolectric. open resets the static state that
 * tests share, stocks the Play Store binder with two products, stores Facebook answers and seeds
 * the Parse server, then builds the activity. playOneSession then calls every bridge entry in
 * order. It answers each screen through ExampleActivity.answer and waits on native calls with
 * await. GameTest uses open too, so every test starts from this state. The Parse steps need the
 * server at SERVER, reached with the master key that master sends.
 */
package com.vellano.example;

import static com.vellano.example.ExampleActivity.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.facebook.Request;
import com.google.android.gms.games.Games;
import com.vellano.GameCenterX.GameCenterXBridge;
import com.vellano.InAppPurchaseX.InAppPurchaseXBridge;
import com.vellano.ParseX.ParseXBridge;

import java.security.KeyPairGenerator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game: one session through every public entry of the three bridges, answering each screen as
 * a user would. Every line without indent is a call that reached the game's native side.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	static final String APP_ID = "bridges-app", CLIENT_KEY = "bridges-client";
	static final String SERVER = "http://localhost:1337/parse/";
	/**
	 * The store binder the helper binds to; tests reach it to set its payment key or to check out
	 * a buy screen.
	 */
	static PlayStore s_store;

	/** Opens the game with the Play Store, Facebook and the Parse server holding the example's data. */
	static ActivityController<ExampleActivity> open() throws Exception {
		// Tests share these statics in one JVM, so each opening clears the recorded calls, the
		// await position and the native side's state.
		ExampleActivity.CALLS.clear();
		ExampleActivity.s_awaited = 0;
		GameCenterXNative.s_signedIn = false;
		ParseXNative.s_objectId = "";
		ParseXNative.s_dataLoaded = true;
		Application app = RuntimeEnvironment.getApplication();
		s_store = new PlayStore(app);
		// The two products whose prices the game reports after setup.
		s_store.sell(InAppPurchaseXNative.NO_ADS, "$0.99", "USD");
		s_store.sell(InAppPurchaseXNative.COINS, "$1.99", "USD");
		// Robolectric answers the helper's bind intent, with this action and the Play Store
		// package, by handing over s_store as the binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayStore.ACTION_BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), s_store);
		// The game's public key from its store listing; here a fresh one.
		InAppPurchaseXNative.s_publicKey = Base64.encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

		// Canned Facebook answers keyed by path; the friend's id here matches the user row saved
		// below.
		Request.GRAPH.put("me", "{'id':'10001','name':'Aki'}");
		Request.GRAPH.put("me/friends", "{'data':[{'id':'10002','name':'Ben'}]}");
		Request.GRAPH.put("me/invitable_friends", "{'data':[{'id':'AVm3','name':'Cho','picture':{'data':{'url':'http://localhost/cho.png'}}}]}");
		Request.GRAPH.put("me/apprequests", "{'data':["
				+ "{'id':'501','from':{'id':'10002'},'data':'gift:coins','created_time':'2026-12-01T09:00:00+0000'},"
				+ "{'id':'502','from':{'id':'10003'},'data':'help:phase3','created_time':'2026-12-02T09:00:00+0000'}]}");

		// Deletes every Promo object left by an earlier run before adding the example's two.
		master("DELETE", "purge/Promo", null);
		String icon = master("POST", "files/promo-icon.png", ExampleGame.class.getResourceAsStream("/promo-icon.png").readAllBytes());
		// The server answers an upload with the stored file's name, which the promo then
		// references as its icon file.
		icon = new org.json.JSONObject(icon).getString("name");
		master("POST", "classes/Promo", "{'name':'Autobit Rally','stampText':'NEW','target':'all','iOSAppId':'1001',"
				+ "'iOSUrlScheme':'autobitrally://','androidAppId':'com.puzzlehouse.rally','enable':true,"
				+ "'icon':{'__type':'File','name':'" + icon + "'}}");
		// A disabled promo beside the enabled one.
		master("POST", "classes/Promo", "{'name':'Old Puzzle','enable':false}");
		// A user row with the Facebook id of the friend in the friends answer.
		master("POST", "users", "{'username':'ben-10002','password':'ben','facebookId':'10002','myBestPhase':7}");
		// setup() creates, starts and resumes the activity, so onCreate has already handed it to
		// the three bridges.
		return Robolectric.buildActivity(ExampleActivity.class).setup();
	}

	/** A call to the Parse server with the master key, sending an image or JSON; returns its answer. */
	static String master(String method, String path, Object body) throws Exception {
		// JSON bodies are written with single quotes, which are swapped for double quotes here.
		// Byte arrays go up as PNG, and a null body sends no content.
		RequestBody content = body == null ? null : body instanceof byte[]
				? RequestBody.create(MediaType.parse("image/png"), (byte[]) body)
				: RequestBody.create(MediaType.parse("application/json"), body.toString().replace('\'', '"'));
		okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(SERVER + path).method(method, content)
				.header("X-Parse-Application-Id", APP_ID).header("X-Parse-Master-Key", "bridges-master");
		return new OkHttpClient().newCall(request.build()).execute().body().string();
	}

	@Test
	public void playOneSession() throws Exception {
		// Routes Android log output to the console, between the call lines.
		ShadowLog.stream = System.out;
		ActivityController<ExampleActivity> game = open();
		ExampleActivity activity = game.get();

		System.out.println("== Play Games");
		GameCenterXBridge.setup();
		System.out.println("  isReady " + GameCenterXBridge.isReady());
		GameCenterXBridge.displayGameCenter();
		// The first answer accepts the sign-in screen, after which the bridge opens the
		// leaderboards screen, closed by the second answer.
		activity.answer(Activity.RESULT_OK);
		activity.answer(Activity.RESULT_CANCELED);
		GameCenterXBridge.displayLeaderboard("board.phase");
		activity.answer(Activity.RESULT_CANCELED);
		GameCenterXBridge.submitScore("board.phase", 1200);
		GameCenterXBridge.unlock("achievement.first_run");
		GameCenterXBridge.increment("achievement.ten_runs", 3);
		GameCenterXBridge.displayAchievements();
		activity.answer(Activity.RESULT_CANCELED);
		System.out.println("  Play Games keeps scores " + Games.Leaderboards.scores + ", unlocked "
				+ Games.Achievements.unlocked + ", steps " + Games.Achievements.steps);
		// Stopping and restarting runs onStop and onStart, which the activity forwards to the Play
		// Games bridge.
		game.pause().stop();
		game.start().resume();
		GameCenterXBridge.signOut();
		GameCenterXBridge.displayAchievements();
		activity.answer(Activity.RESULT_CANCELED);
		GameCenterXBridge.reSignIn();
		activity.answer(Activity.RESULT_OK);

		System.out.println("== Billing");
		InAppPurchaseXBridge.setup();
		// await only looks at calls after the last one it matched, so each wait uses up one
		// matching call.
		await("productPrice");
		System.out.println("  isReady " + InAppPurchaseXBridge.isReady());
		InAppPurchaseXBridge.restoreTransaction();
		await("productPrice");
		InAppPurchaseXBridge.purchase(InAppPurchaseXNative.NO_ADS);
		Intent buyScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("  screen " + buyScreen.getAction() + " " + buyScreen.getExtras());
		// The store's checkout gives the buy screen's result, delivered under the request code the
		// helper used. No payment key is set here, so this purchase ends as a failure.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_OK, s_store.checkout(buyScreen));

		System.out.println("== Parse and Facebook");
		ParseXBridge.checkHasInternet();
		ParseXBridge.setApplicationIdAndClientKey(APP_ID, CLIENT_KEY);
		ParseXBridge.setFacebookAppId("1234567890");
		// Best score and phase on the native side, set before the first save to the server.
		ParseXNative.s_bestScores[0] = 3400;
		ParseXNative.s_bestPhase = 4;
		ParseXBridge.establishAuthentication();
		await("parseUserSaveToServerDone");
		ParseXBridge.doSaveParseUserToServer();
		await("parseUserSaveToServerDone");
		ParseXBridge.doRefreshParseUserFromServer();
		await("parseUserRefreshFromServerDone");
		ParseXBridge.doCopyParseDataToLocal();
		ParseXBridge.doLoginToFacebook();
		// Accepts the Facebook login screen.
		activity.answer(Activity.RESULT_OK);
		await("facebookLoginDone");
		await("facebookSetLinked");
		ParseXBridge.doRequestFacebookPublishAction();
		// Accepts the publish permission screen.
		activity.answer(Activity.RESULT_OK);
		await("facebookSetAccessToken");
		ParseXBridge.doGetAndLinkFacebookIdInBackground();
		await("facebookSetLinked");
		ParseXBridge.doGetInviteList();
		await("inviteFriendsGetDone");
		ParseXBridge.doRefreshMyFriends();
		await("socialMyFriendsRefreshDone");
		ParseXBridge.doSendFacebookRequest("gift:coins", "10002,10003", "A gift", "Coins for you");
		await("socialSetFacebookSendAllRequestsDone");
		ParseXBridge.doRetreiveFacebookRequests();
		await("socialFacebookRequestsRetrieveDone");
		ParseXBridge.doGetPromo();
		await("promoSetEnd");
		System.out.println("== Debug entries");
		ParseXBridge.test1();
		ParseXBridge.test2();
		// test2 opens a login screen, answered like the first one.
		activity.answer(Activity.RESULT_OK);
		await("facebookLoginDone");
		ParseXBridge.test3();
		ParseXBridge.test4();
		ParseXBridge.test5();
		await("socialSetFacebookSendAllRequestsDone");
		ParseXBridge.test6();
		await("parseUserRefreshFromServerDone");
		ParseXBridge.test7();
		ParseXBridge.test8();
		ParseXBridge.doLogoutFromFacebook();
		await("facebookLogoutDone");
		System.out.println("== Next start");
		// Authentication runs again after logging out, as on the game's next start, before the
		// activity is destroyed and the bridges are torn down.
		ParseXBridge.establishAuthentication();
		game.pause().stop().destroy();
	}
}
