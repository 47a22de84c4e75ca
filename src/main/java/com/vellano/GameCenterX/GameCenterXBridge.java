/*
 * Bridges a cocos2d-x game's native code to Google Play Games through a GameHelper kept in static
 * fields. initGameCenterXBridge must store the activity before setup runs, and setup builds and
 * configures the helper on the UI thread. Once the helper exists, the activity's start, stop and
 * result callbacks are forwarded to it. Views asked for while signed out start a sign-in and set a
 * flag instead. The nested listener reports the sign-in result to native code and, on success,
 * opens the view that was asked for.
 */
package com.vellano.GameCenterX;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameCenterXBridge {

	/**
	 * Held weakly so the bridge does not keep the activity alive, and every use goes through
	 * get().
	 */
	private static WeakReference<Cocos2dxActivity> s_activity = null;
	/**
	 * Request code for the leaderboard and achievement screens, distinct from the billing bridge's
	 * 77777.
	 */
	private static final int RC_REQUEST = 77778;

	private static GoogleApiClient s_GoogleClient = null;
	/**
	 * Both fields are volatile because the UI thread writes them and the game thread reads them,
	 * for example through isReady.
	 */
	private static volatile GameHelper s_GameHelper = null;
	private static volatile boolean s_GameHelperReady = false;
	/**
	 * Set when a view request has to start a sign-in first; the listener clears it after a
	 * successful sign-in.
	 */
	private static boolean s_FirstTimeSignInLeaderboard = false;
	private static boolean s_FirstTimeSignInAchievement = false;

	public static void initGameCenterXBridge(Cocos2dxActivity activity)
	{
		// Only the first activity is kept; later calls are ignored until destroyGameCenterXBridge
		// clears the reference.
		if (s_activity == null){
			s_activity = new WeakReference<Cocos2dxActivity>(activity);
		}
	}

	public static void destroyGameCenterXBridge()
	{
		if (s_GameHelper != null){
			s_GameHelper.onStop();
			s_GameHelper = null;
		}
		s_GameHelperReady = false;

		s_activity = null;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false while no helper exists. Otherwise every result is forwarded whatever its
		// request code, and true is returned.
		if (s_GameHelper == null) {
			return false;
		}
		s_GameHelper.onActivityResult(requestCode, resultCode, data);
		return true;
	}

	public static void onActivityStart()
	{
		if (s_GameHelper == null) return;
		// The native side decides whether the helper should connect, so a game that reports signed
		// out never starts it here.
		if(!isGameCenterSignedIn()) return;

		s_GameHelper.onStart(s_activity.get());
	}

	public static void onActivityStop()
	{
		if (s_GameHelper == null) return;
		if(!isGameCenterSignedIn()) return;

		s_GameHelper.onStop();
	}

	public static void setup() {
		// Once a helper exists, further calls do nothing.
		if (s_GameHelper == null) {
			//make the gamehelper run in ui thread.
			s_activity.get().runOnUiThread(new Runnable() {
				public void run() {
					s_GameHelper = new GameHelper(s_activity.get(), 7);
				}
			});

			// Both runnables run on the UI thread in the order posted, so setup sees the helper
			// built above. Ready is set and the helper started only there, once it exists, even
			// when the game's thread calls setup.
			s_activity.get().runOnUiThread(new Runnable() {
				public void run() {
					s_GameHelper.setup(new GameCenterXBridgeListener());
					s_GameHelperReady = true;
					onActivityStart();
				}
			});
		}
	}

	public static void signOut() {
		s_activity.get().runOnUiThread(new Runnable() {
			public void run() {
				s_GameHelper.signOut();

				// Native code is told the sign-out succeeded without waiting for any result from
				// the helper.
				onSignOut(true);
			}
		});
	}

	public static boolean isReady() {
		// Becomes true only after the second setup runnable has finished, and
		// destroyGameCenterXBridge resets it.
		return s_GameHelperReady;
	}

	public static void reSignIn() {
		s_activity.get().runOnUiThread(new Runnable() {
			public void run() {
				s_GameHelper.reconnectClient();
			}
		});
	}

	public static void displayGameCenter()
	{
		if (s_GameHelper == null) return;

		s_activity.get().runOnUiThread(new Runnable() {
			public void run() {
				// While signed out, the view is deferred: the flag is set and sign-in starts, and
				// the listener calls this method again once sign-in succeeds.
				if (!s_GameHelper.isSignedIn()){
					s_FirstTimeSignInLeaderboard = true;
					s_GameHelper.beginUserInitiatedSignIn();
				}
				else{
					s_activity.get().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(s_GameHelper.getApiClient()), RC_REQUEST);
				}
			}
		});
	}

	public static void submitScore(final String leaderboardId, final int nScore)
	{
		if (s_GameHelper == null) return;

		s_activity.get().runOnUiThread(new Runnable() {
			public void run() {
					if (s_GameHelper.isSignedIn()){
						Games.Leaderboards.submitScore(s_GameHelper.getApiClient(),leaderboardId,nScore);
					}
				}
		});
	}

	public static void displayLeaderboard(final String leaderboardId)
	{
		if (s_GameHelper == null) return;

		s_activity.get().runOnUiThread(new Runnable() {
			public void run() {
				// Uses the leaderboard flag, so after sign-in the listener opens the full
				// leaderboard list through displayGameCenter, not this one board.
				if (!s_GameHelper.isSignedIn()){
					s_FirstTimeSignInLeaderboard = true;
					s_GameHelper.beginUserInitiatedSignIn();
				}
				else{
					s_activity.get().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(s_GameHelper.getApiClient(),leaderboardId), RC_REQUEST);
				}
			}
		});
	}

	public static void unlock(final String achievementId)
	{
		// Runs on the calling thread without posting. While signed out nothing is sent and nothing
		// is kept for later.
		if (s_GameHelper != null && s_GameHelper.isSignedIn()){
			Games.Achievements.unlock(s_GameHelper.getApiClient(),achievementId);
		}
	}

	public static void increment(final String achievementId,int nSteps)
	{
		if (s_GameHelper != null && s_GameHelper.isSignedIn()){
			Games.Achievements.increment(s_GameHelper.getApiClient(),achievementId,nSteps);
		}
	}

	public static void displayAchievements()
	{
		if (s_GameHelper == null) return;

		s_activity.get().runOnUiThread(new Runnable() {
			public void run() {
				if (!s_GameHelper.isSignedIn()){
					s_FirstTimeSignInAchievement = true;
					s_GameHelper.beginUserInitiatedSignIn();
				}
				else{
					s_activity.get().startActivityForResult(Games.Achievements.getAchievementsIntent(s_GameHelper.getApiClient()), RC_REQUEST);
				}
			}
		});
	}

	private native static boolean isGameCenterSignedIn();
	private native static void onSignIn(boolean success);
	private native static void onSignOut(boolean success);
	private native static void onGameCenterRated();
	private native static void onGameCenterLiked();

	/**
	 * Passed to the helper in setup, which routes sign-in outcomes here.
	 */
	static class GameCenterXBridgeListener implements GameHelper.GameHelperListener{

		@Override
		public void onSignInSucceeded() {
			onSignIn(true);

			// finish the view the user asked for before signing in
			if (s_FirstTimeSignInLeaderboard)
			{
				s_FirstTimeSignInLeaderboard = false;
				displayGameCenter();
			}

			if (s_FirstTimeSignInAchievement)
			{
				s_FirstTimeSignInAchievement = false;
				displayAchievements();
			}
		}
		@Override
		public void onSignInFailed() {
			onSignIn(false);
		}
	}
}
