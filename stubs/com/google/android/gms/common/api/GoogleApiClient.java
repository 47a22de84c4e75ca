// Stand-in for Play Games' API client: it only tells whether the player is connected.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	boolean connected;

	public boolean isConnected() {
		return connected;
	}

	/** Set by the GameHelper stand-in as the player connects or disconnects. */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
