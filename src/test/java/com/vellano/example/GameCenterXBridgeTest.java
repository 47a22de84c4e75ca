/*
 * Checks the Play Games bridge through the example activity: sign-in through its screen, the
 * screens opened once signed in, and scores and achievements reaching the Games statics only while
 * signed in. GameTest opens a fresh game for each test, and GameCenterXNative records the native
 * calls in CALLS. Results reach the bridge by answering screens with ExampleActivity.answer.
 */
package com.vellano.example;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.vellano.example.ExampleActivity.CALLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;
import com.vellano.GameCenterX.GameCenterXBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GameCenterXBridgeTest extends GameTest {

	/** The game's own thread makes the calls; then the UI thread runs what they posted. */
	private static void onGameThread(Runnable calls) throws InterruptedException {
		Thread thread = new Thread(calls);
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupWiresTheHelperAndStartStopFollowTheNativeSignIn() {
		// Before setup the bridge claims no result; after it, the bridge claims even request code
		// 1.
		assertFalse(GameCenterXBridge.onActivityResult(1, RESULT_OK, null));
		GameCenterXBridge.setup();
		assertTrue(GameCenterXBridge.isReady());
		assertTrue(GameCenterXBridge.onActivityResult(1, RESULT_OK, null));
		GameCenterXBridge.reSignIn();
		activity.answer(RESULT_OK);
		// With the native side signed out, a restart does not reconnect, so onSignIn(true) stays
		// at one. Signed in, a restart reports it again.
		GameCenterXNative.s_signedIn = false;
		game.pause().stop().start().resume();
		assertEquals(1, CALLS.stream().filter("onSignIn(true)"::equals).count());
		GameCenterXNative.s_signedIn = true;
		game.pause().stop().start().resume();
		assertEquals("onSignIn(true)", CALLS.get(CALLS.size() - 1));
	}

	@Test
	public void signInOpensTheAllLeaderboardsScreenThenBoardsAndAchievementsOpenDirectly() {
		GameCenterXBridge.setup();
		GameCenterXBridge.displayLeaderboard("board.phase");
		// 9001 is the sign-in screen's request code, and accepting it opens the all-leaderboards
		// screen under 77778.
		assertEquals(9001, activity.answer(RESULT_OK).requestCode);
		assertTrue(CALLS.contains("onSignIn(true)"));
		IntentForResult screen = activity.answer(RESULT_CANCELED);
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", screen.intent.getAction());
		assertEquals(77778, screen.requestCode);
		// Once signed in, a named board opens directly, with its id as an extra.
		GameCenterXBridge.displayLeaderboard("board.phase");
		assertEquals("board.phase", activity.answer(RESULT_CANCELED).intent.getStringExtra(Games.EXTRA_ID));
		GameCenterXBridge.displayGameCenter();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", activity.answer(RESULT_CANCELED).intent.getAction());
		GameCenterXBridge.displayAchievements();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", activity.answer(RESULT_CANCELED).intent.getAction());
		assertTrue(noScreen());
	}

	@Test
	public void cancelledSignInReportsFailureAndOpensNothing() {
		GameCenterXBridge.setup();
		GameCenterXBridge.displayGameCenter();
		activity.answer(RESULT_CANCELED);
		assertTrue(CALLS.contains("onSignIn(false)"));
		assertTrue(noScreen());
	}

	@Test
	public void scoresAndAchievementsReachPlayGamesOnlyWhileSignedIn() {
		// The Games statics outlive a test, so they are cleared first.
		Games.Leaderboards.scores.clear();
		Games.Achievements.unlocked.clear();
		Games.Achievements.steps.clear();
		GameCenterXBridge.setup();
		GameCenterXBridge.submitScore("board.phase", 500);
		GameCenterXBridge.unlock("first");
		GameCenterXBridge.increment("runs", 1);
		assertTrue(Games.Leaderboards.scores.isEmpty() && Games.Achievements.unlocked.isEmpty() && Games.Achievements.steps.isEmpty());

		GameCenterXBridge.reSignIn();
		activity.answer(RESULT_OK);
		GameCenterXBridge.submitScore("board.phase", 1200);
		GameCenterXBridge.unlock("first");
		GameCenterXBridge.increment("runs", 2);
		GameCenterXBridge.increment("runs", 3);
		assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.get("board.phase"));
		assertTrue(Games.Achievements.unlocked.contains("first"));
		// Increments add up: 2 + 3 gives 5 steps.
		assertEquals(Integer.valueOf(5), Games.Achievements.steps.get("runs"));

		GameCenterXBridge.signOut();
		assertTrue(CALLS.contains("onSignOut(true)"));
		// After sign-out the score is dropped and 1200 stays.
		GameCenterXBridge.submitScore("board.phase", 9999);
		assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.get("board.phase"));
	}

	@Test
	public void callsFromTheGameThreadReconnectAReturningPlayerAndPostEachScore() throws Exception {
		GameCenterXBridge.setup();
		GameCenterXBridge.reSignIn();
		activity.answer(RESULT_OK);
		// Tearing down and starting again with the native side still signed in makes setup, called
		// off the UI thread, reconnect without a screen, which gives the second onSignIn(true).
		GameCenterXBridge.destroyGameCenterXBridge();
		GameCenterXBridge.initGameCenterXBridge(activity);
		onGameThread(GameCenterXBridge::setup);
		assertEquals(2, CALLS.stream().filter("onSignIn(true)"::equals).count());
		onGameThread(() -> {
			GameCenterXBridge.submitScore("board.phase", 7);
			GameCenterXBridge.submitScore("board.score", 52000);
		});
		assertEquals(Long.valueOf(7), Games.Leaderboards.scores.get("board.phase"));
		assertEquals(Long.valueOf(52000), Games.Leaderboards.scores.get("board.score"));
	}
}
