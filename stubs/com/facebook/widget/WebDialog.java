// Stand-in for the Facebook SDK 3 web dialog (Facebook is a sign-in service that can't run here). The
// requests dialog completes as sent, with a new request id and its receivers (the "to" list), or as
// cancelled when it has no receivers.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Bundle mParameters;
	private final OnCompleteListener mListener;

	WebDialog(Bundle parameters, OnCompleteListener listener) {
		mParameters = parameters;
		mListener = listener;
	}

	public void show() {
		String to = mParameters.getString("to", "");
		if (to.trim().isEmpty()) {
			mListener.onComplete(null, new FacebookOperationCanceledException("No receivers."));
			return;
		}
		Bundle values = new Bundle();
		values.putString("request", Long.toString(System.currentTimeMillis()));
		String[] receivers = to.split(",");
		for (int i = 0; i < receivers.length; i++) {
			values.putString("to[" + i + "]", receivers[i].trim());
		}
		mListener.onComplete(values, null);
	}

	public static class RequestsDialogBuilder {
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			mParameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mParameters, mListener);
		}
	}
}
