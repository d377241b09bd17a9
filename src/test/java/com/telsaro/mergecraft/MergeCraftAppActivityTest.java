/*
 * Smoke test of the launcher activity. After startup the WebView has loaded the bundled index.html
 * with JavaScript enabled, and each of the thirteen listed plugin classes is registered under its
 * simple name as an instance of that class. The list covers the four plugins BaseAppActivity
 * registers and the ones added further down its subclass chain.
 */
package com.telsaro.mergecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telsaro.android.plugins.AndroidSocialPlugin;
import com.telsaro.android.plugins.PurchasesPlugin;
import com.telsaro.base.AppTestCase;
import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.AudioPlugin;
import com.telsaro.base.plugins.LocalStoragePlugin;
import com.telsaro.mytarget.MyTargetPlugin;
import com.telsaro.plugins.AdMobPlugin;
import com.telsaro.plugins.AdjustPlugin;
import com.telsaro.plugins.AdverstingPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.MessagesPlugin;
import com.telsaro.plugins.ReviewPlugin;

import java.util.Arrays;

import org.junit.Test;

public class MergeCraftAppActivityTest extends AppTestCase {

    @Test
    public void startLoadsTheGamePageWithEveryPluginRegistered() {
        String page = shadowOf(webView()).getLastLoadedUrl();
        assertEquals("file:///android_asset/index.html", page);
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        // Printed output only reports progress; the assertions alone decide the result.
        System.out.println(activity.getClass().getSimpleName() + " is up, page " + page);

        for (Class<?> type : Arrays.asList(AppActivityPlugin.class, AudioPlugin.class, LocalStoragePlugin.class,
                LocalPushesPlugin.class, AdjustPlugin.class, FirebasePlugin.class, MessagesPlugin.class,
                ReviewPlugin.class, AdverstingPlugin.class, MyTargetPlugin.class, AdMobPlugin.class,
                PurchasesPlugin.class, AndroidSocialPlugin.class)) {
            // isInstance also fails on a null lookup, so this catches a missing registration as
            // well as one made with the wrong class.
            assertTrue(type.getSimpleName(), type.isInstance(shadowOf(webView()).getJavascriptInterface(type.getSimpleName())));
            System.out.println("registered " + type.getSimpleName());
        }
    }
}
