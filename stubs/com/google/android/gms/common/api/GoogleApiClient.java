// Stand-in for Play Games' API client: it only tells whether the player is connected.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private boolean mConnected;

	public boolean isConnected() {
		return mConnected;
	}

	/** Set by the GameHelper stand-in as the player connects or disconnects. */
	public void setConnected(boolean connected) {
		mConnected = connected;
	}
}
