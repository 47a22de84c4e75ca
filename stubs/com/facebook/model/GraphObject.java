// Stand-in for the Facebook SDK 3 (a sign-in service that can't run here): a Graph object.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject mJson;

	public GraphObject(JSONObject json) {
		mJson = json;
	}

	public JSONObject getInnerJSONObject() {
		return mJson;
	}
}
