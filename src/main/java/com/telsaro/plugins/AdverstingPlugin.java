package com.telsaro.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Registered to the page under this spelling; it has no calls of its own in this version.
 */
public class AdverstingPlugin extends AndroidWebViewPlugin {
	public AdverstingPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
	}
}
