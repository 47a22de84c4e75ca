// Stand-in for the Facebook SDK 3 session (Facebook is a sign-in service that can't run here).
// Opening and new permissions go through a Facebook screen started for result; the screen's result,
// handed back to onActivityResult, opens the session with a new token or reports the cancellation
// to the status callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Session {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	private static final long TOKEN_LIFETIME = 60L * 24 * 3600 * 1000;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity mActivity;
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mActivity = activity;
			mPermissions = permissions;
		}

		/**
		 * The audience is dropped and the request comes back unchanged, unlike the SDK's request,
		 * which stores it.
		 */
		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}
	}

	private SessionState mState = SessionState.CREATED;
	private String mToken;
	private Date mExpirationDate;
	private final List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private ArrayList<String> mAsked;
	private int mRequestCode;

	public Session() {
	}

	/** An open session restored from a token saved earlier. */
	public Session(String token, Date expirationDate) {
		mState = SessionState.OPENED;
		mToken = token;
		mExpirationDate = expirationDate;
	}

	public void openForRead(Activity activity, int requestCode, Collection<String> permissions) {
		mState = SessionState.OPENING;
		mRequestCode = requestCode;
		ask(activity, permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		ask(request.mActivity, request.mPermissions);
	}

	private void ask(Activity activity, Collection<String> permissions) {
		mAsked = new ArrayList<String>(permissions);
		activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, mAsked), mRequestCode);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (mAsked == null || requestCode != mRequestCode) return false;
		Exception error = null;
		if (resultCode == Activity.RESULT_OK) {
			mPermissions.addAll(mAsked);
			// The token is a random hex number made locally, where the SDK uses the token
			// Facebook's login returns.
			mToken = Long.toHexString(new SecureRandom().nextLong());
			mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
			mState = mState == SessionState.OPENING ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED;
		} else {
			error = new FacebookOperationCanceledException("User canceled log in.");
			if (mState == SessionState.OPENING) mState = SessionState.CLOSED_LOGIN_FAILED;
		}
		mAsked = null;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, mState, error);
		}
		return true;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return mToken;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	public void addCallback(StatusCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}
}
