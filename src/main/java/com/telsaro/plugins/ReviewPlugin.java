/*
 * Runs the Play in-app review when JavaScript calls requestReview and reports back to the page.
 * Two asynchronous steps run in turn: requestReviewFlow yields the ReviewInfo that
 * launchReviewFlow needs, and the completion listeners post the result.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class ReviewPlugin extends AndroidWebViewPlugin {
	private static final String TAG = ReviewPlugin.class.getSimpleName();

	public ReviewPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
	}

	@JavascriptInterface
	public void requestReview() {
		Log.d(TAG, "requestReview - start");

		// A new manager is made for each call and is kept by the listener lambda that later
		// launches the flow.
		ReviewManager manager = ReviewManagerFactory.create(activity);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			Log.d(TAG, "requestReview - finish");
			// 'failure' is posted only when requesting the flow fails. A launched flow answers
			// only once it completes.
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				Log.d(TAG, "launchReviewFlow - start");
				Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener(task1 -> {
					// The flow has finished; report ok regardless of the result.
					Log.d(TAG, "launchReviewFlow - finish");
					postJavascript("telsaro.platform.onRequestReview('ok')");
				});
			} else {
				// There was some problem, report the failure.
				postJavascript("telsaro.platform.onRequestReview('failure')");
			}
		});
	}
}
