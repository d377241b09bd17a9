/*
 * Wires a set of native plugins into the activity's web view so page scripts can call them under
 * fixed JavaScript names, and forwards activity lifecycle events to the plugins that need them.
 * initPlugins runs after the base class's own setup. It builds every plugin against the shared
 * webView and this activity, then registers all but the Facebook plugin as JavaScript interfaces.
 * The AdMob plugin's paid-event callback is routed into the Adjust plugin, so ad revenue reaches
 * it without any page code. Subclasses extend initPlugins and onActivityResult by calling super
 * first.
 */
package com.telsaro;

import android.content.Intent;
import android.util.Log;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.facebook.FacebookPlugin;
import com.telsaro.mytarget.MyTargetPlugin;
import com.telsaro.plugins.AdMobPlugin;
import com.telsaro.plugins.AdjustPlugin;
import com.telsaro.plugins.AdverstingPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.IFacebookPlugin;
import com.telsaro.plugins.MessagesPlugin;
import com.telsaro.plugins.ReviewPlugin;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class AppActivity extends BaseAppActivity {

    private static final String TAG = AppActivity.class.getSimpleName();

    /**
     * Built in initPlugins but never registered with the web view; it only receives activity
     * results and the destroy call, and is nulled once destroyed.
     */
    private IFacebookPlugin facebook;
    /**
     * Protected so subclasses can reach it; the paid-event listener set up in initPlugins also
     * reads it, and it is assigned before that listener is attached.
     */
    protected AdjustPlugin adjust;
    private FirebasePlugin firebase;
    private MessagesPlugin messages;
    private ReviewPlugin review;
    private AdverstingPlugin advertising;
    private MyTargetPlugin myTarget;
    private AdMobPlugin adMob;

    @Override
    protected void initPlugins() {
        super.initPlugins();
        facebook = new FacebookPlugin(webView, this);
        adjust = new AdjustPlugin(webView, this);
        firebase = new FirebasePlugin(webView, this);
        messages = new MessagesPlugin(webView, this);
        review = new ReviewPlugin(webView, this);
        advertising = new AdverstingPlugin(webView, this);
        myTarget = new MyTargetPlugin(webView, this);
        adMob = new AdMobPlugin(webView, this);

        webView.addJavascriptInterface(adjust, "AdjustPlugin");
        webView.addJavascriptInterface(firebase, "FirebasePlugin");
        webView.addJavascriptInterface(messages, "MessagesPlugin");
        webView.addJavascriptInterface(review, "ReviewPlugin");
        webView.addJavascriptInterface(advertising, "AdverstingPlugin");
        webView.addJavascriptInterface(myTarget, "MyTargetPlugin");
        webView.addJavascriptInterface(adMob, "AdMobPlugin");

        adMob.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                // AdMob reports value in micros, so dividing by one million gives currency units:
                // 1,500,000 micros becomes 1.5.
                adjust.onPaidEvent(adValue.getValueMicros() / 1e6, adValue.getCurrencyCode());
            }
        });
    }

    @Override
    public void recordException(Throwable e) {
        super.recordException(e);
        // Reports the throwable to Crashlytics in addition to whatever the base class records.
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Null checks skip plugins not yet built or, for Facebook, already released in onDestroy.
        if (facebook != null) {
            facebook.onActivityResult(requestCode, resultCode, data);
        }

        if (messages != null) {
            messages.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (facebook != null) {
            facebook.onDestroy();
            // Clearing the field makes the null check in onActivityResult skip the destroyed
            // plugin.
            facebook = null;
        }
        super.onDestroy();
    }
}
