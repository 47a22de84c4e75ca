package com.vellano.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.vellano.GameCenterX.GameCenterXBridge;
import com.vellano.InAppPurchaseX.InAppPurchaseXBridge;
import com.vellano.ParseX.ParseXBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The game's activity: it hands itself to the three bridges and forwards its lifecycle to them. */
public class ExampleActivity extends Cocos2dxActivity {
	/** Request code of the purchase bridge's buy screen. */
	static final int RC_PURCHASE = 77777;

	/** Every call the game's native side got, one line each, in order. */
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
	static int s_awaited = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameCenterXBridge.initGameCenterXBridge(this);
		InAppPurchaseXBridge.initInAppPurchaseXBridge(this);
		ParseXBridge.initParseXBridgeActivity(this);
		ParseXBridge.initParseXBridgeApplication(getApplication());
	}

	@Override
	protected void onStart() {
		super.onStart();
		GameCenterXBridge.onActivityStart();
	}

	@Override
	protected void onStop() {
		GameCenterXBridge.onActivityStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ParseXBridge.onActivityResult(requestCode, resultCode, data)) return;
		if (requestCode == RC_PURCHASE && InAppPurchaseXBridge.onActivityResult(requestCode, resultCode, data)) return;
		if (!GameCenterXBridge.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		GameCenterXBridge.destroyGameCenterXBridge();
		InAppPurchaseXBridge.destroyInAppPurchaseXBridge();
		ParseXBridge.destroyParseXBridge();
		super.onDestroy();
	}

	/** What the native side does with each call: keeps it and prints it. */
	static void received(String name, Object... args) {
		StringBuilder line = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			line.append(i == 0 ? "" : ", ").append(args[i]);
		}
		String call = line.append(')').toString();
		CALLS.add(call);
		System.out.println(call);
	}

	/** Runs the UI thread until the game gets a call that starts with prefix, after the last one awaited. */
	static String await(String prefix) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (CALLS) {
				for (int i = s_awaited; i < CALLS.size(); i++) {
					if (CALLS.get(i).startsWith(prefix)) {
						s_awaited = i + 1;
						return CALLS.get(i);
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("the game never got " + prefix + "; it got " + CALLS);
	}

	/** The user answers the screen the game opened last with resultCode; returns that screen. */
	IntentForResult answer(int resultCode) {
		IntentForResult screen = shadowOf(this).getNextStartedActivityForResult();
		System.out.println("  screen " + screen.intent.getAction() + " " + screen.intent.getExtras() + " (request " + screen.requestCode + ")");
		shadowOf(this).receiveResult(screen.intent, resultCode, null);
		return screen;
	}
}
