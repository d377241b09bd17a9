/*
 * Adds in-app purchase and Google sign-in plugins on top of the shared set, registering them after
 * super.initPlugins so they join the plugins already exposed to page scripts.
 */
package com.telsaro.android;

import android.content.Intent;

import com.telsaro.AppActivity;
import com.telsaro.android.plugins.AndroidSocialPlugin;
import com.telsaro.android.plugins.PurchasesPlugin;

public abstract class AndroidAppActivity extends AppActivity {

    private AndroidSocialPlugin androidSocial;
    private PurchasesPlugin purchases;

    @Override
    protected void initPlugins() {
        super.initPlugins();
        purchases = new PurchasesPlugin(webView, this);
        webView.addJavascriptInterface(purchases, "PurchasesPlugin");

        androidSocial = new AndroidSocialPlugin(webView, this);
        webView.addJavascriptInterface(androidSocial, "AndroidSocialPlugin");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent forwards to Facebook and messages first; the sign-in plugin then gets the
        // same result, which it acts on only for its own request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (androidSocial != null) {
            androidSocial.onActivityResult(requestCode, resultCode, data);
        }
    }
}
