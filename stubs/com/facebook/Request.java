// Stand-in for the Facebook SDK 3 Graph request (Facebook is a sign-in service that can't run here).
// It answers a Graph path from the JSON put in GRAPH (the example's or a test's Facebook data), and
// fails without an open session or when it holds nothing for the path.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public static final Map<String, String> GRAPH = new HashMap<String, String>();

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
			}
		});
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		return new RequestAsyncTask(requests).execute();
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	void complete() {
		String json = mSession != null && mSession.isOpened() ? GRAPH.get(mGraphPath) : null;
		GraphObject answer = null;
		try {
			answer = json == null ? null : new GraphObject(new JSONObject(json));
		} catch (JSONException e) {
			// a malformed answer fails the request
		}
		mCallback.onCompleted(new Response(answer));
	}
}
