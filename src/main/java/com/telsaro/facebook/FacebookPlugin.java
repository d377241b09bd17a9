package com.telsaro.facebook;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.plugins.IFacebookPlugin;

/**
 * Not exposed to the page: the activity hands it results and its destroy.
 */
public class FacebookPlugin extends AndroidWebViewPlugin implements IFacebookPlugin {

    private static final String TAG = FacebookPlugin.class.getSimpleName();

    public FacebookPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
