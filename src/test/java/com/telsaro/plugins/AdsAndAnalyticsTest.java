/*
 * Robolectric tests that drive the AdMob, Firebase and Adjust plugins through the AppTestCase
 * helpers and check two outputs: the calls each plugin posts, read back with posted() or
 * lastPosted() after idle(), and the lines the stub SDKs write to the Android log under their
 * tags. The stubs fix the numbers: a shown full-screen ad pays 25000 micros, MobileAds fills
 * unless a test turns fill off, and Adjust logs each event's fields as text.
 */
package com.telsaro.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;
import com.telsaro.base.AppTestCase;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsAndAnalyticsTest extends AppTestCase {

    private static final String PAGE = "telsaro.rewardedAdsManager.plugin.";

    @Test
    public void rewardedAdRunsFromInitToCloseAndPaysAdjust() throws Exception {
        AdMobPlugin adMob = plugin(AdMobPlugin.class);
        adMob.init();
        adMob.cache("rewarded");
        adMob.show("rewarded");
        idle();

        // The order matches the order in which FullScreenAd.show calls back: opened, the shown
        // hook (here the reward), the paid 25000 micros posted as 0.025, then dismissed.
        assertEquals(Arrays.asList(PAGE + "onInit()", PAGE + "onAdLoaded('rewarded')", PAGE + "onAdOpened('rewarded')",
                PAGE + "onReward()", PAGE + "onPaidEvent(0.025)", PAGE + "onAdClosed('rewarded')"), posted());
        assertEquals(Arrays.asList("trackAdRevenue admob_sdk revenue=0.025 USD"), logs("Adjust"));
    }

    @Test
    public void nameMissingFromTheConfigPostsNothing() throws Exception {
        AdMobPlugin adMob = plugin(AdMobPlugin.class);
        adMob.init();
        adMob.cache("banner");
        adMob.show("banner");
        idle();
        assertEquals(Arrays.asList(PAGE + "onInit()"), posted());
    }

    @Test
    public void failedLoadPostsItsEncodedMessage() throws Exception {
        AdMobPlugin adMob = plugin(AdMobPlugin.class);
        adMob.init();
        // fill is static in the MobileAds stub, so the finally block restores it; left false,
        // every later load in the run would get no fill.
        MobileAds.setFill(false);
        try {
            adMob.cache("interstitial");
            idle();
        } finally {
            MobileAds.setFill(true);
        }
        // The error code name and the stub's message are joined by " - ", with the spaces sent as
        // %20.
        assertEquals(PAGE + "onAdFailedToLoad('interstitial', 'ERROR_CODE_NO_FILL%20-%20No%20fill.')", lastPosted());
    }

    @Test
    public void amazonInstallTakesTheAmazonSection() throws Exception {
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        AdMobPlugin adMob = plugin(AdMobPlugin.class);
        adMob.init();
        adMob.cache("rewarded");
        // With that installer name, the plain "rewarded" name loads nothing and only
        // "amazon_rewarded" is posted.
        adMob.cache("amazon_rewarded");
        idle();
        assertEquals(Arrays.asList(PAGE + "onInit()", PAGE + "onAdLoaded('amazon_rewarded')"), posted());
    }

    @Test
    public void firebaseBatchMapsItsFieldsAndSkipsUnknownMethods() throws Exception {
        // The data field is itself a JSON string, so its quotes are escaped twice; level is absent
        // from the expected logEvent line, and the "unknown" entry writes nothing.
        plugin(FirebasePlugin.class).sendBatch("[{\"method\":\"logEvent\",\"name\":\"spend\",\"data\":"
                + "\"{\\\"value\\\":2.5,\\\"virtual_currency_name\\\":\\\"gems\\\",\\\"method\\\":\\\"shop\\\",\\\"currency\\\":\\\"USD\\\",\\\"level\\\":3}\"},"
                + "{\"method\":\"unknown\"},"
                + "{\"method\":\"setUserID\",\"id\":\"player-1\"},"
                + "{\"method\":\"setScreenName\",\"screen\":\"shop\",\"scene\":\"ShopScene\"}]");
        idle();
        // setAnalyticsCollectionEnabled is logged though it is not in the batch, ahead of the
        // batch's own entries.
        assertEquals(Arrays.asList("setAnalyticsCollectionEnabled true",
                "logEvent spend currency=USD method=shop value=2.5 virtual_currency_name=gems",
                "setUserId player-1", "setCurrentScreen shop ShopScene"), logs("FirebaseAnalytics"));
    }

    @Test
    public void adjustEventsAndCrashReportsReachTheirServices() {
        AdjustPlugin adjust = plugin(AdjustPlugin.class);
        adjust.logPurchase("purchase", "GPA.1", 0.99f, "USD");
        adjust.logEvent("level_up");
        RuntimeException crash = new RuntimeException("crash");
        activity.recordException(crash);

        // 0.99f widened to double prints as 0.9900000095367432, so the expected text uses the same
        // cast. The second event sets no revenue or order, so the stub prints null for each.
        assertEquals(Arrays.asList("trackEvent purchase revenue=" + (double) 0.99f + " USD orderId=GPA.1",
                "trackEvent level_up revenue=null null orderId=null"), logs("Adjust"));
        // The check compares by identity, so the very exception passed to recordException must
        // reach the Crashlytics log.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(log -> log.throwable == crash));
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
