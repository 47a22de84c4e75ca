// Stand-in for the Facebook SDK 3 (a sign-in service that can't run here): runs Graph requests and
// answers their callbacks on the UI thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = requests;
	}

	public RequestAsyncTask execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : mRequests) {
					request.complete();
				}
			}
		});
		return this;
	}
}
