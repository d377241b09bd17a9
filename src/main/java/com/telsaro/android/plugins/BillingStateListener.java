/*
 * Receives the result of a billing client connection attempt and reports it to the page script
 * through onInitialized. It also stores any failure detail in the plugin's clientError, which
 * later "not ready" replies include.
 */
package com.telsaro.android.plugins;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class BillingStateListener implements BillingClientStateListener {
	final PurchasesPlugin plugin;

	BillingStateListener(final PurchasesPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		int responseCode = result.getResponseCode();
		String message = result.getDebugMessage();

		String resultJS;
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			resultJS = "telsaro.payments.onInitialized(true)";
			// Clearing the error on success keeps an old failure out of later "not ready"
			// messages.
			plugin.clientError = "";
		} else {
			resultJS = "telsaro.payments.onInitialized(false, '" + plugin.getDescriptionOfError(result) + "')";
			plugin.clientError = "onBillingSetupFinished: code=" + responseCode + "; message="  + message;
		}

		Log.d(PurchasesPlugin.TAG, "onBillingSetupFinished: code=" + responseCode + "; message="  + message);
		plugin.postJavascript(resultJS);
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.d(PurchasesPlugin.TAG, "onBillingServiceDisconected");
		// The next init call finds the client not ready and starts a new connection.
		plugin.clientError = "onBillingServiceDisconected";
		plugin.postJavascript("telsaro.payments.onInitialized(false)");
	}
}
