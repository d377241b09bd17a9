package com.telsaro.mytarget;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Registered to the page; it has no calls of its own in this version.
 */
public class MyTargetPlugin extends AndroidWebViewPlugin {
    public MyTargetPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
