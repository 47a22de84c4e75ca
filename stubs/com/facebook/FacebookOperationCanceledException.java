// Stand-in for the Facebook SDK 3 (a sign-in service that can't run here): the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
