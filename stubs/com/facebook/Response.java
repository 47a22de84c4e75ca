// Stand-in for the Facebook SDK 3 (a sign-in service that can't run here): a Graph answer, with no
// object when the request failed.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject mGraphObject;

	Response(GraphObject graphObject) {
		mGraphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
