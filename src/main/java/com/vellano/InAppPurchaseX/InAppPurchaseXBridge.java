/*
 * Connects a cocos2d-x game's native code to Google Play in-app billing through an IabHelper kept
 * in static fields. After initInAppPurchaseXBridge stores the activity, setup creates the helper
 * with the public key from native code, and reSetup starts it asynchronously. On success the ready
 * flag is set and an inventory query restores owned items and reports prices. Purchases, restored
 * items and consumptions each go through a developer-payload check. Consumable items are consumed
 * before their content is granted, and each outcome is reported back to native code.
 */
package com.vellano.InAppPurchaseX;

import android.content.Intent;

import com.vellano.InAppPurchaseX.util.IabHelper;
import com.vellano.InAppPurchaseX.util.IabResult;
import com.vellano.InAppPurchaseX.util.Inventory;
import com.vellano.InAppPurchaseX.util.Purchase;
import com.vellano.InAppPurchaseX.util.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class InAppPurchaseXBridge {
	private static final int RC_REQUEST = 77777;
	private static final String TAG = "InAppPurchaseX";

	private static WeakReference<Cocos2dxActivity> s_activity = null;
	private static IabHelper s_IabHelper = null;
	private static boolean s_IabHelperReady = false;
	/**
	 * Product ids whose details, including price, the inventory query asks for.
	 */
	private static ArrayList<String> s_moreSkusList = new ArrayList<String>();

	/**
	 * Receives the query from restoreTransaction; on failure it returns without telling native
	 * code.
	 */
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				return;
			}
			else {
				List<Purchase> lPurchaseList = inventory.getAllPurchases();
				for (int i = 0; i < lPurchaseList.size(); i ++) {
					Purchase akPurchase = lPurchaseList.get(i);
					// A purchase whose payload differs from the current native payload is reported
					// as failed and skipped.
					if (verifyDeveloperPayload(akPurchase) == false) {
						transactionFailedWithError(akPurchase.getSku(),"Authenticity verification failed.");
						continue;
					}
					// Consumables are consumed first and granted in mConsumeFinishedListener.
					// Owned non-consumables are granted directly, so each restore grants them
					// again.
					if (isConsumeable(akPurchase.getSku()) == true) {
						s_IabHelper.consumeAsync(akPurchase, mConsumeFinishedListener);
					}
					else {
						provideContentForProductIdentifier(akPurchase.getSku());
					}
				}

				//report the prices of the queried products
				for(int i=0;i<s_moreSkusList.size();i++)
				{
					String sku = s_moreSkusList.get(i);
					if(inventory.hasDetails(sku))
					{
						SkuDetails details = inventory.getSkuDetails(sku);
						// For example, price "$0.99" with currency "USD" is reported as "$0.99
						// USD".
						productPrice(details.getSku(), details.getPrice() + " " + details.getPriceCurrency());
					}
				}
			}
		}
	};

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// The literal "null" stands in when no purchase came back, so the failure callback
			// still receives a string.
			String sku = "null";
			if (purchase != null)
				sku = purchase.getSku();

			if (result.isFailure()) {
				transactionFailedWithError(sku, result.toString());
				return;
			}
			else if (verifyDeveloperPayload(purchase) == false) {
				transactionFailedWithError(sku,"Authenticity verification failed.");
				return;
			}

			// Consuming before granting lets a consumable be bought again.
			if (isConsumeable(sku) == true) {
				s_IabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else {
				provideContentForProductIdentifier(sku);
			}
		}
	};

	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			String sku = "null";
			if (purchase != null)
				sku = purchase.getSku();

			if (result.isFailure()) {
				transactionFailedWithError(sku, result.toString());
				return;
			}
			else if (verifyDeveloperPayload(purchase) == false) {
				transactionFailedWithError(sku,"Authenticity verification failed.");
				return;
			}

			// Content is granted only after consumption succeeds and the payload passes a second
			// check.
			provideContentForProductIdentifier(sku);
		}
	};

	public static void initInAppPurchaseXBridge(Cocos2dxActivity activity)
	{
		if (s_activity == null){
			s_activity = new WeakReference<Cocos2dxActivity>(activity);
		}
	}

	public static void destroyInAppPurchaseXBridge()
	{
		if (s_IabHelper != null){
			s_IabHelper.dispose();
			s_IabHelper = null;
		}

		s_activity = null;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return s_IabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public static void setup() {
		// Does nothing without an activity, or when a helper already exists.
		if (s_activity == null || s_IabHelper != null) return;

		s_IabHelper = new IabHelper(s_activity.get(), getPublicKey());

		// debug logging off
		s_IabHelper.enableDebugLogging(false);

		// The single detail id, priced by the query that restoreTransaction starts.
		s_moreSkusList.add("com.puzzlehouse.autobit.noads");

		reSetup();
	}

	public static boolean isReady() {
		return s_IabHelperReady;
	}

	/**
	 * Uses the existing s_IabHelper, so setup must have created it first.
	 */
	public static void reSetup() {
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		s_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					productsInitialized(false);
					return;
				}

				// Set only on success; after a failure purchase and restoreTransaction keep
				// returning early.
				s_IabHelperReady =  true;
				productsInitialized(true);

				restoreTransaction();
			}
		});
	}

	public static void purchase(final String productIdentifier)
	{
		// Silently ignored until setup has finished successfully.
		if (s_IabHelper == null || s_IabHelperReady == false) return;

		// The native payload is attached to the purchase, and verifyDeveloperPayload later
		// compares each returned purchase against the same value.
		String payload = getPayLoad();
		s_IabHelper.launchPurchaseFlow(s_activity.get(), productIdentifier,
				RC_REQUEST, mPurchaseFinishedListener,payload);
	}

	public static void restoreTransaction()
	{
		if (s_IabHelper == null || s_IabHelperReady == false) return;

		// Posted to the UI thread because the setup listener also calls this.
		s_activity.get().runOnUiThread(new Runnable() {
			public void run() {
				s_IabHelper.queryInventoryAsync(true, s_moreSkusList, mGotInventoryListener);
			}
		});
	}

	static boolean verifyDeveloperPayload(Purchase purchase) {
		String developerPayload = purchase.getDeveloperPayload();
		// Exact string comparison with whatever native code returns now, so any change to the
		// payload fails older purchases.
		if (developerPayload.equals(getPayLoad()) == true)
			return true;

		return false;
	}

	private native static boolean isConsumeable(String productIdentifier);
	private native static void productsInitialized(boolean succeeded);
	private native static void productPrice(String productIdentifier, String priceString);
	private native static void transactionFailedWithError(String productIdentifier,String errorMsg);
	private native static void provideContentForProductIdentifier(String productIdentifier);
	private native static String getPublicKey();
	private native static String getPayLoad();
}
