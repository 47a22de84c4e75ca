// Stand-in for Parse's old Facebook utilities (for Facebook SDK 3), which no registry serves. It keeps
// the Facebook session and hands on to the real Parse SDK's "facebook" authData login and link.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import bolts.Task;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ParseFacebookUtils {
	private static final String AUTH_TYPE = "facebook";
	private static Session s_session;
	private static String s_facebookId;
	private static boolean s_initialized = false;

	/**
	 * Restores the session of a user who logged in with Facebook before, unless it is the session at
	 * hand. A Parse logout leaves the Facebook session as it is.
	 */
	public static void initialize(String appId) {
		// The appId argument is ignored here, whereas Parse's own initialize uses it to set up
		// Facebook with that app id.
		if (s_initialized) return;
		s_initialized = true;
		ParseUser.registerAuthenticationCallback(AUTH_TYPE, new AuthenticationCallback() {
			@Override
			public boolean onRestore(Map<String, String> authData) {
				if (authData != null && (s_session == null || !authData.get("access_token").equals(s_session.getAccessToken()))) {
					s_facebookId = authData.get("id");
					s_session = new Session(authData.get("access_token"),
							ParseDateFormat.getInstance().parse(authData.get("expiration_date")));
				}
				return true;
			}
		});
	}

	public static Session getSession() {
		return s_session;
	}

	public static boolean isLinked(ParseUser user) {
		return user.isLinked(AUTH_TYPE);
	}

	public static void logIn(Collection<String> permissions, Activity activity, int activityCode, final LogInCallback callback) {
		s_session = new Session();
		s_session.addCallback(new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				session.removeCallback(this);
				if (exception != null) {
					callback.done(null, new ParseException(ParseException.OTHER_CAUSE, exception.getMessage()));
					return;
				}
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user == null) {
							callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Facebook user not found."));
							return;
						}
						s_facebookId = user.getId();
						ParseTaskUtils.callbackOnMainThreadAsync(ParseUser.logInWithInBackground(AUTH_TYPE, authData(session)), callback);
					}
				}).executeAsync();
			}
		});
		s_session.openForRead(activity, activityCode, permissions);
	}

	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
		if (s_session != null) {
			s_session.onActivityResult(null, requestCode, resultCode, data);
		}
	}

	public static Task<Void> saveLatestSessionDataInBackground(ParseUser user) {
		return user.linkWithInBackground(AUTH_TYPE, authData(s_session));
	}

	private static Map<String, String> authData(Session session) {
		Map<String, String> authData = new HashMap<String, String>();
		authData.put("id", s_facebookId);
		authData.put("access_token", session.getAccessToken());
		authData.put("expiration_date", ParseDateFormat.getInstance().format(session.getExpirationDate()));
		return authData;
	}
}
