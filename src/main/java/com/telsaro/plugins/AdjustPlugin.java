/*
 * Forwards purchase, custom-event and ad-revenue reports to the Adjust SDK. The first two are
 * exposed to web content as JavaScript-callable methods, and ad revenue is reported through a
 * plain Java method.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

public class AdjustPlugin extends AndroidWebViewPlugin {
	private static final String TAG = AdjustPlugin.class.getSimpleName();

	public AdjustPlugin(WebView webView, BaseAppActivity activity_) {
		super(webView, activity_);
	}
	
	/**
	 * The transaction id is set as the order id, and the revenue is attached in the given
	 * currency.
	 */
	@JavascriptInterface
	public void logPurchase(String event, String transactionID, float value, String currencyCode) {
		AdjustEvent adjustEvent = new AdjustEvent(event);
		adjustEvent.setRevenue(value, currencyCode);
		adjustEvent.setOrderId(transactionID);
		Adjust.trackEvent(adjustEvent);
		Log.d(TAG, "logPurchase " + event + " " + value + " " + currencyCode + " " + transactionID);
	}
	
	@JavascriptInterface
	public void logEvent(String event) {
		AdjustEvent adjustEvent = new AdjustEvent(event);
		Adjust.trackEvent(adjustEvent);
		Log.d(TAG, "logEvent " + event);
	}

	/**
	 * Revenue is reported with the "admob_sdk" source; this method is callable from Java only, not
	 * from JavaScript.
	 */
	public void onPaidEvent(final Double revenue, final String currency) {
		AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
		adjustAdRevenue.setRevenue(revenue, currency);
		Adjust.trackAdRevenue(adjustAdRevenue);
	}
}
