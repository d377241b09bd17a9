/*
 * Lets page JavaScript hand text to other apps. sendSMS opens the messaging app with the body
 * filled in. sendMessageAllVariants opens the system share flow, and when that activity returns,
 * onActivityResult tells the page.
 */
package com.telsaro.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MessagesPlugin extends AndroidWebViewPlugin {
	private static final String TAG = MessagesPlugin.class.getSimpleName();
	private static final int REQUEST_CODE = 1000;

	public MessagesPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
	}

	@JavascriptInterface
	public void sendSMS(String message) {
		Log.d(TAG, "sendSMS - " + message);

		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.putExtra("sms_body", message);
		smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(smsIntent);
	}

	@JavascriptInterface
	public void sendMessageAllVariants(String data) throws JSONException {
		Log.d(TAG, "sendMessageAllVariants data " + data);
		HashMap map = Utils.convertJsonToMap(data);

		// Title, message and link are joined with newlines in this fixed order, and absent keys
		// are skipped. For example, {"title":"Hi","link":"x"} becomes "Hi\nx", and with none of
		// the keys the shared text is empty.
		List<Object> strMessages = new ArrayList<>();

		if (map.containsKey("title")) {
			strMessages.add(map.get("title"));
		}
		if (map.containsKey("message")) {
			strMessages.add(map.get("message"));
		}
		if (map.containsKey("link")) {
			strMessages.add(map.get("link"));
		}

		String message = TextUtils.join("\n", strMessages);

		Log.d(TAG, "sendMessageAllVariants - " + message);

		Intent shareIntent = new Intent();
		shareIntent.setType("text/plain");
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivityForResult(shareIntent, REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CODE ties this result to the share started above. resultCode is not checked, so
		// the page gets onInviteFriends(0) whether or not anything was sent.
		if (requestCode == REQUEST_CODE) {
			postJavascript("telsaro.platform.onInviteFriends(0)");
		}
	}
}
