/*
 * Robolectric shadow for InAppPurchaseXBridge's native methods. Each method records its name and
 * arguments with received, so tests can await the callback. The getters answer from the static
 * fields here.
 */
package com.vellano.example;

import static com.vellano.example.ExampleActivity.received;

import com.vellano.InAppPurchaseX.InAppPurchaseXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's C++ side of InAppPurchaseXBridge: its public key, payload and consumable products. */
@Implements(InAppPurchaseXBridge.class)
public class InAppPurchaseXNative {
	static final String NO_ADS = "com.puzzlehouse.autobit.noads";
	static final String COINS = "com.puzzlehouse.autobit.coins";
	/**
	 * Nothing here assigns it, so getPublicKey returns null until a test sets it.
	 */
	static String s_publicKey;
	static String s_payload = "autobit-player-1";

	/**
	 * Only COINS counts as consumable; NO_ADS, any other id and null all give false, since equals
	 * is called on the constant.
	 */
	@Implementation protected static boolean isConsumeable(String productIdentifier) { received("isConsumeable", productIdentifier); return COINS.equals(productIdentifier); }
	@Implementation protected static void productsInitialized(boolean succeeded) { received("productsInitialized", succeeded); }
	@Implementation protected static void productPrice(String productIdentifier, String priceString) { received("productPrice", productIdentifier, priceString); }
	@Implementation protected static void transactionFailedWithError(String productIdentifier, String errorMsg) { received("transactionFailedWithError", productIdentifier, errorMsg); }
	@Implementation protected static void provideContentForProductIdentifier(String productIdentifier) { received("provideContentForProductIdentifier", productIdentifier); }
	@Implementation protected static String getPublicKey() { received("getPublicKey"); return s_publicKey; }
	/**
	 * Returns s_payload, which is fixed at autobit-player-1 unless a test changes it.
	 */
	@Implementation protected static String getPayLoad() { received("getPayLoad"); return s_payload; }
}
