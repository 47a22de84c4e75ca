// Stand-in for Play Games' leaderboards and achievements: screens are plain Intents, and what the
// game submits is kept here, where the example prints it.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final String EXTRA_ID = "id";

	public static final class Leaderboards {
		public static final Map<String, Long> scores = new LinkedHashMap<String, Long>();

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra(EXTRA_ID, leaderboardId);
		}

		/**
		 * Ignores the client and whether it is connected, and overwrites any earlier score, unlike
		 * Play Games, which keeps the player's best score on its server.
		 */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			scores.put(leaderboardId, score);
		}
	}

	public static final class Achievements {
		public static final Set<String> unlocked = new LinkedHashSet<String>();
		public static final Map<String, Integer> steps = new LinkedHashMap<String, Integer>();

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		public static void unlock(GoogleApiClient client, String id) {
			unlocked.add(id);
		}

		public static void increment(GoogleApiClient client, String id, int numSteps) {
			Integer now = steps.get(id);
			steps.put(id, now == null ? numSteps : now + numSteps);
		}
	}
}
