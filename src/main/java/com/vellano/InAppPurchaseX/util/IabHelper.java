/*
 * Binds to the Play Store billing service, checks that version 3 in-app billing is supported, then
 * lets the game buy, list and consume items through that binder. startSetup must finish before the
 * other calls, because they all use the service it stores; dispose unbinds and drops it. The
 * blocking binder calls for setup, inventory and consumption each run on a new thread, and their
 * listeners are posted to the main looper. A purchase ends in handleActivityResult, so the
 * activity must forward its results there. Every purchase read back is checked by verify against
 * the RSA public key given at construction.
 */
package com.vellano.InAppPurchaseX.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3) through a bound binder. Setup,
 * queries and consumption run off the caller's thread, and every listener is answered on the UI
 * thread. Each purchase's signature is checked against the app's public key.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Codes the helper makes itself are negative, while IabResult counts only 0 as success; for
	 * example, -1005 marks a buy screen the user cancelled.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper so every asynchronous listener runs on the UI thread, whatever
	 * thread did the work.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code of the pending buy screen, set together with mPurchaseListener, which is
	 * non-null only between a started buy screen and its handled result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener is called on the UI thread once the service connects, or directly on the
	 * caller's thread when binding fails at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// isBillingSupported is a blocking binder call, so it is moved off
				// onServiceConnected, which runs on the main thread, and only its result is posted
				// back.
				background(new Runnable() {
					public void run() {
						int response;
						try {
							response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						} catch (RemoteException e) {
							response = IABHELPER_REMOTE_EXCEPTION;
						}
						final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Billing v3 is not supported.");
						mUiHandler.post(new Runnable() {
							public void run() {
								listener.onIabSetupFinished(result);
							}
						});
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// The package makes the bind intent explicit, which Android requires for binding to a
		// service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(bind, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Clearing the connection keeps dispose from unbinding a service that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds only when setup bound the service, and a second call unbinds nothing. Dropping the
	 * pending purchase listener makes a later buy result return false.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Needs a finished setup, since it calls mService directly. Only a launched buy screen stores
	 * the listener; any failure before that answers the listener at once with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the screen starts so handleActivityResult can match the result to this
			// launch.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		} catch (IntentSender.SendIntentException e) {
			// The screen never opened, so no result will come to clear the listener.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** Checks the result of the buy screen; false when the result is not for the purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving when no purchase is pending, are left for
		// the caller's other handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each launch is answered once and a repeated result
		// returns false.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as success, but a missing intent does not. For
		// example, a RESULT_CANCELED screen always ends as -1005, whatever its code.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			if (resultCode == Activity.RESULT_CANCELED) response = IABHELPER_USER_CANCELLED;
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		Purchase purchase = null;
		IabResult result;
		try {
			// Missing purchase data parses as an empty string, which throws JSONException and ends
			// as -1002 with a null purchase.
			purchase = new Purchase(purchaseData == null ? "" : purchaseData);
			// A failed signature still hands the parsed purchase to the listener, so callers must
			// check the result before delivering it.
			result = verify(purchaseData, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
					: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + ".");
		} catch (JSONException e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Owned purchases are read first, and SKU details only when asked and only if the first step
	 * succeeded, since the details query covers every owned SKU. The listener always gets the
	 * inventory, which can hold earlier results when a later step fails.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		background(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inventory, moreSkus);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory refresh.");
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		background(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consuming " + purchase.getSku() + ".");
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		});
	}

	/** Adds the owned purchases whose signature holds; others are skipped. */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		// Pages through owned items: each reply may carry a continuation token, and a null or
		// empty token ends the loop.
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			// A failed page returns its code at once, leaving earlier pages' purchases in the
			// inventory.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				// Parsed before verification, so malformed JSON throws and ends the whole query as
				// -1002, while a bad signature only skips that item.
				Purchase purchase = new Purchase(data.get(i));
				if (verify(data.get(i), signatures.get(i))) {
					inventory.mPurchaseMap.put(purchase.getSku(), purchase);
				} else {
					Log.w(TAG, "Purchase signature verification failed for " + purchase.getSku());
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// Asks for details of every owned SKU plus moreSkus, without duplicates; owned [a] and
		// moreSkus [a, b] give [a, b].
		ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) skus.add(sku);
			}
		}
		// With nothing to ask for, the service is not called and the query counts as successful.
		if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails sku = new SkuDetails(json);
			inventory.mSkuMap.put(sku.getSku(), sku);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** RSA signature (SHA1withRSA) of the purchase data, checked with the base64 X.509 public key. */
	private boolean verify(String signedData, String signature) {
		// The key is decoded on every call, and the MIME decoder skips line breaks in the base64
		// text. Any exception, such as a null signature or a bad key, counts as a failed check.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getMimeDecoder().decode(mPublicKey)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.getMimeDecoder().decode(signature));
		} catch (Exception e) {
			if (mDebugLog) Log.d(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Each call starts a new thread named after TAG, with no pool or limit.
	 */
	private static void background(Runnable work) {
		new Thread(work, TAG).start();
	}
}
