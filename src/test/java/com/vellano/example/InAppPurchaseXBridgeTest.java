/*
 * Checks the billing bridge against the Play Store binder that ExampleGame.open binds. It covers
 * setup reporting prices, purchases through the buy screen, restore, and the checks that keep
 * unpaid or forged purchases from being delivered. Each purchase needs the store's checkout result
 * delivered through the activity, under the request code the helper used.
 */
package com.vellano.example;

import static android.app.Activity.RESULT_OK;
import static com.vellano.example.ExampleActivity.CALLS;
import static com.vellano.example.ExampleActivity.await;
import static com.vellano.example.InAppPurchaseXNative.COINS;
import static com.vellano.example.InAppPurchaseXNative.NO_ADS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.vellano.InAppPurchaseX.InAppPurchaseXBridge;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InAppPurchaseXBridgeTest extends GameTest {

	/** The game's key pair; the Play Store signs with its private half once paid. */
	private void payWithGameKey() throws Exception {
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		InAppPurchaseXNative.s_publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
		ExampleGame.s_store.payment = key.getPrivate();
	}

	private void setup() {
		InAppPurchaseXBridge.setup();
		// Waits for the first price, reported once setup and the inventory query are done.
		await("productPrice");
	}

	/** Launches the purchase, and the user pays on the buy screen; returns the screen's result. */
	private Intent buy(String sku) throws Exception {
		InAppPurchaseXBridge.purchase(sku);
		// The purchase is checked out but its result is not delivered, which leaves it for a later
		// restore to find.
		return ExampleGame.s_store.checkout(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private void deliver(Intent result) {
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, RESULT_OK, result);
	}

	@Test
	public void setupReportsProductsAndPricesAndOnlyPurchaseResultsAreTaken() {
		setup();
		assertTrue(CALLS.contains("productsInitialized(true)"));
		assertTrue(CALLS.contains("productPrice(com.puzzlehouse.autobit.noads, $0.99 USD)"));
		assertTrue(InAppPurchaseXBridge.isReady());
		// 77778 is the Play Games screen's request code, which the billing bridge leaves alone.
		assertFalse(InAppPurchaseXBridge.onActivityResult(77778, RESULT_OK, null));
	}

	@Test
	public void billingUnavailableFailsSetup() {
		// Binding then fails, so the helper answers setup at once with a failure.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayStore.ACTION_BIND);
		InAppPurchaseXBridge.setup();
		await("productsInitialized(false)");
	}

	@Test
	public void purchaseDoesNothingBeforeSetupAndFailsUnpaid() throws Exception {
		InAppPurchaseXBridge.purchase(NO_ADS);
		// Before setup no buy screen is launched.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		setup();
		deliver(buy(NO_ADS));
		await("transactionFailedWithError(null");
		assertFalse(CALLS.toString().contains("provideContent"));
	}

	@Test
	public void paidPurchasesAreDeliveredAndConsumablesConsumedFirst() throws Exception {
		payWithGameKey();
		setup();
		deliver(buy(NO_ADS));
		assertEquals("provideContentForProductIdentifier(" + NO_ADS + ")", await("provideContent"));
		deliver(buy(COINS));
		assertEquals("provideContentForProductIdentifier(" + COINS + ")", await("provideContent"));
		InAppPurchaseXBridge.restoreTransaction();
		await("productPrice");
		// No ads is delivered again; the coins were consumed, so they are not.
		assertEquals(3, CALLS.stream().filter(c -> c.startsWith("provideContent")).count());
	}

	@Test
	public void restoreDeliversOwnedItemsAndConsumesConsumables() throws Exception {
		payWithGameKey();
		setup();
		buy(NO_ADS);
		buy(COINS);
		InAppPurchaseXBridge.restoreTransaction();
		await("productPrice");
		// Restore delivers both items bought without delivery.
		await("provideContentForProductIdentifier(" + COINS + ")");
		assertTrue(CALLS.contains("provideContentForProductIdentifier(" + NO_ADS + ")"));
	}

	@Test
	public void wrongPayloadAndBadSignatureAreFailuresNotDelivered() throws Exception {
		payWithGameKey();
		setup();
		Intent result = buy(COINS);
		// A developer payload other than the one the game expects fails the bridge's own check,
		// even with a valid signature.
		InAppPurchaseXNative.s_payload = "someone-else";
		deliver(result);
		assertEquals("transactionFailedWithError(" + COINS + ", Authenticity verification failed.)", await("transactionFailedWithError"));
		InAppPurchaseXNative.s_payload = "autobit-player-1";
		// Signing with another key fails the helper's signature check, and that check's IabResult
		// text becomes the error.
		ExampleGame.s_store.payment = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		deliver(buy(NO_ADS));
		assertTrue(await("transactionFailedWithError").startsWith("transactionFailedWithError(" + NO_ADS + ", IabResult: Signature"));
		assertFalse(CALLS.toString().contains("provideContent"));
	}
}
