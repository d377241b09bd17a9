package com.telsaro.base.plugins;

import android.content.Intent;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Base of the objects the page calls: answers go back as JavaScript run in the page.
 */
public class AndroidWebViewPlugin {

    protected final WebView webView;
    protected final BaseAppActivity activity;

    public AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Runs the script in the page on the UI thread.
     */
    public void postJavascript(final String script) {
        runOnMainThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Percent-encodes text, as decodeURIComponent reads it, so it is safe inside the page's
     * single-quoted strings.
     */
    protected String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void runOnMainThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
