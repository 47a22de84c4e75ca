// Stand-in for Play Games' GameHelper (a sign-in service that can't run here). Sign-in goes
// through a sign-in screen started for result; the result comes back through onActivityResult.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
	public static final int RC_SIGN_IN = 9001;
	private static final String SIGNED_IN = "signedIn";

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private final Activity mActivity;
	private final GoogleApiClient mClient = new GoogleApiClient();
	private GameHelperListener mListener;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	/** Connects a player who signed in before. */
	public void onStart(Activity activity) {
		if (signedInBefore()) {
			connected();
		}
	}

	public void onStop() {
		mClient.setConnected(false);
	}

	public void reconnectClient() {
		mClient.setConnected(false);
		if (signedInBefore()) {
			connected();
		} else {
			beginUserInitiatedSignIn();
		}
	}

	public void beginUserInitiatedSignIn() {
		mActivity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_SIGN_IN) return;
		if (resultCode == Activity.RESULT_OK) {
			remember(true);
			connected();
		} else {
			mListener.onSignInFailed();
		}
	}

	public void signOut() {
		remember(false);
		mClient.setConnected(false);
	}

	/** Play Games remembers a player who signed in on this device until they sign out. */
	private boolean signedInBefore() {
		return mActivity.getSharedPreferences(SIGNED_IN, 0).getBoolean(SIGNED_IN, false);
	}

	private void remember(boolean signedIn) {
		mActivity.getSharedPreferences(SIGNED_IN, 0).edit().putBoolean(SIGNED_IN, signedIn).apply();
	}

	private void connected() {
		mClient.setConnected(true);
		mListener.onSignInSucceeded();
	}
}
