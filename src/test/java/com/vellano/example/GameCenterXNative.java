/*
 * Robolectric runs these methods in place of the bridge's native ones, recording each call and
 * keeping the sign-in state the bridge asks for.
 */
package com.vellano.example;

import static com.vellano.example.ExampleActivity.received;

import com.vellano.GameCenterX.GameCenterXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's C++ side of GameCenterXBridge: it keeps whether the player is signed in. */
@Implements(GameCenterXBridge.class)
public class GameCenterXNative {
	static boolean s_signedIn = false;

	@Implementation protected static boolean isGameCenterSignedIn() { received("isGameCenterSignedIn"); return s_signedIn; }
	@Implementation protected static void onSignIn(boolean success) { s_signedIn = success; received("onSignIn", success); }
	/**
	 * A successful sign-out leaves the player signed out; a failed one leaves them signed in.
	 */
	@Implementation protected static void onSignOut(boolean success) { s_signedIn = !success; received("onSignOut", success); }
	@Implementation protected static void onGameCenterRated() { received("onGameCenterRated"); }
	@Implementation protected static void onGameCenterLiked() { received("onGameCenterLiked"); }
}
