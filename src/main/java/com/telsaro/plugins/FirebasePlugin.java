/*
 * Bridges analytics calls from page JavaScript to Firebase Analytics. The constructor gets the
 * shared FirebaseAnalytics instance and enables collection. sendBatch decodes a JSON array and
 * sends each entry, by its method field, to logEvent, setUserID or setScreenName, which JavaScript
 * can also call directly. logEvent copies a fixed set of keys into a Bundle through the two
 * mapValue2Bundle helpers.
 */
package com.telsaro.plugins;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePlugin extends AndroidWebViewPlugin {
	private static final String TAG = FirebasePlugin.class.getSimpleName();

	private final FirebaseAnalytics firebase;

	public FirebasePlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
		firebase = FirebaseAnalytics.getInstance(activity);
		firebase.setAnalyticsCollectionEnabled(true);
	}

	/**
	 * Entries run in array order. A method that matches no case is skipped. A missing field makes
	 * getString throw, which leaves earlier entries applied and later ones not run. For example,
	 * [{"method":"setUserID","id":"u1"}] ends in setUserID("u1").
	 */
	@JavascriptInterface
	public void sendBatch(String data) throws JSONException {
		JSONArray array = new JSONArray(data);
		Log.d(TAG, "sendBatch " + array.length() + " length");

		for (int i = 0; i < array.length(); i++) {
			JSONObject operation = array.getJSONObject(i);
			String method = operation.getString("method");

			switch (method) {
				case "logEvent":
					logEvent(operation.getString("name"), operation.getString("data"));
					break;

				case "setUserID":
					setUserID(operation.getString("id"));
					break;

				case "setScreenName":
					setScreenName(operation.getString("screen"), operation.getString("scene"));
					break;
			}
		}
	}

	/**
	 * The value argument must be JSON object text. Only the four mapped keys are copied, and any
	 * other key is dropped, so {"value":5,"currency":"USD","x":1} logs VALUE 5.0 and CURRENCY USD.
	 */
	@JavascriptInterface
	public void logEvent(String name, String value) throws JSONException {
		Log.d(TAG, "logEvent " + name + " " + value);

		JSONObject firebaseValue = new JSONObject(value);
		Bundle params = new Bundle();

		mapValue2BundleDouble(firebaseValue, params, "value", FirebaseAnalytics.Param.VALUE);
		mapValue2BundleString(firebaseValue, params, "virtual_currency_name", FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME);
		mapValue2BundleString(firebaseValue, params, "method", FirebaseAnalytics.Param.METHOD);
		mapValue2BundleString(firebaseValue, params, "currency", FirebaseAnalytics.Param.CURRENCY);

		firebase.logEvent(name, params);
	}

	@JavascriptInterface
	public void setScreenName(String name, String scene) {
		Log.d(TAG, "setScreenName " + name + " " + scene);
		// JavascriptInterface calls arrive on a WebView background thread, so the screen is set
		// later on the UI thread, after this method returns.
		activity.runOnUiThread(() -> firebase.setCurrentScreen(activity, name, scene));
	}

	@JavascriptInterface
	public void setUserID(String id) {
		Log.d(TAG, "set user id " + id);
		firebase.setUserId(id);
	}

	/**
	 * A key is put only when present, so an absent key leaves that parameter out of the Bundle.
	 */
	private void mapValue2BundleString(JSONObject jsonValue, Bundle firebaseBundle, String keyValue, String keyBundle) throws JSONException {
		if (jsonValue.has(keyValue)) {
			firebaseBundle.putString(keyBundle, jsonValue.getString(keyValue));
		}
	}

	private void mapValue2BundleDouble(JSONObject jsonValue, Bundle firebaseBundle, String keyValue, String keyBundle) throws JSONException {
		if (jsonValue.has(keyValue)) {
			firebaseBundle.putDouble(keyBundle, jsonValue.getDouble(keyValue));
		}
	}
}
