/*
 * Drives PurchasesPlugin as the page would, against a BillingClient whose catalogue and purchase
 * outcomes the test sets, and checks the scripts posted back. Each test starts from a reset store
 * holding one in-app product and one subscription. init connects, refresh loads product details
 * for a type, and purchase starts a flow that finishBillingFlow completes with a chosen response
 * and state. Answers arrive as calls to telsaro.payments handlers with a percent-encoded JSON
 * argument, which argument() decodes. The tests cover success, each failure message, cancel,
 * pending, restore around consumption, and subscription acknowledgement.
 */
package com.telsaro.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.SkuDetails;
import com.telsaro.base.AppTestCase;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PurchasesPluginTest extends AppTestCase {

    /**
     * Full store product ids. The page uses the short names coins_small and no_ads, and the plugin
     * maps them to these, as the sku-details failure message shows.
     */
    private static final String COINS = "com.telsaro.mergecraft.coins_small";
    private static final String NO_ADS = "com.telsaro.mergecraft.no_ads_monthly";

    private PurchasesPlugin purchases;

    @Before
    public void stockTheStore() throws Exception {
        // Reset first so products and purchases from an earlier test don't carry into this one.
        BillingClient.reset();
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + COINS + "\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + NO_ADS + "\",\"type\":\"subs\",\"price\":\"$2.99\"}"));
        // The instance the started activity registered. Stocking happens before any init, so the
        // connection made in each test sees both products.
        purchases = plugin(PurchasesPlugin.class);
    }

    @Test
    public void consumableIsBoughtThroughPurchase() throws Exception {
        purchases.init();
        // No idle() is needed here: init's answer has already been posted when it returns.
        assertEquals("telsaro.payments.onInitialized(true)", lastPosted());
        assertTrue(purchases.hasProductByName("coins_small"));
        purchases.refresh("consumable");
        // refresh's answer is queued on the main looper, so idle() runs it before the posted
        // script is read.
        idle();
        // The product list comes back as percent-encoded JSON in single quotes after the product
        // type; argument strips the prefix and decodes up to the closing quote.
        JSONArray products = new JSONArray(argument(lastPosted(), "telsaro.payments.onProductRequestSuccess(\"consumable\", '"));
        assertEquals("coins_small", products.getJSONObject(0).getString("name"));

        purchases.purchase("coins_small");
        BillingClient.finishBillingFlow(BillingResponseCode.OK, PurchaseState.PURCHASED);
        JSONObject result = new JSONObject(argument(lastPosted(), "telsaro.payments.onPurchaseResult('success', '"));
        assertEquals("coins_small", result.getString("name"));
        // GPA.0000-1 is the order id the store assigns to this test's first completed purchase.
        assertEquals("GPA.0000-1", result.getString("orderId"));
    }

    @Test
    public void storeAnswersOtherThanSuccessReachThePage() throws Exception {
        purchases.purchase("coins_small");
        // Before init the client is not ready. The failure text reaches the page as a
        // double-quoted third argument, with undefined in the receipt slot.
        assertEquals("telsaro.payments.onPurchaseResult('failure', undefined, \"client is null or not ready - null\")", lastPosted());

        purchases.init();
        // gold_bar is not a known short name, so it fails on the name itself. coins_small is known
        // but fails on sku details until refresh has loaded them.
        purchases.purchase("gold_bar");
        assertEquals("telsaro.payments.onPurchaseResult('failure', undefined, \"cant find product:gold_bar\")", lastPosted());
        purchases.purchase("coins_small");
        assertEquals("telsaro.payments.onPurchaseResult('failure', undefined, \"cant find sku details:" + COINS + "\")", lastPosted());

        purchases.refresh("consumable");
        idle();
        purchases.purchase("coins_small");
        // USER_CANCELED maps to the 'cancel' result with no further arguments.
        BillingClient.finishBillingFlow(BillingResponseCode.USER_CANCELED, PurchaseState.UNSPECIFIED_STATE);
        assertEquals("telsaro.payments.onPurchaseResult('cancel')", lastPosted());

        purchases.purchase("coins_small");
        BillingClient.finishBillingFlow(BillingResponseCode.OK, PurchaseState.PENDING);
        // An OK response whose purchase is PENDING is reported as 'pending' with an encoded
        // payload, not as success.
        assertTrue(lastPosted().startsWith("telsaro.payments.onPurchaseResult('pending', '"));
    }

    @Test
    public void restoreFindsAnUnconsumedPurchaseAndNotOneBeingConsumed() throws Exception {
        purchases.init();
        purchases.refresh("consumable");
        idle();
        purchases.purchase("coins_small");
        BillingClient.finishBillingFlow(BillingResponseCode.OK, PurchaseState.PURCHASED);

        // The purchased but unconsumed coins come back from restore with their order id.
        purchases.restore();
        JSONObject restored = new JSONObject(argument(lastPosted(), "telsaro.payments.onRestoreResult('"));
        assertEquals("GPA.0000-1", restored.getString("orderId"));

        // From here on nothing more may be posted. consumePurchase itself posts nothing, the
        // restore made while consumption is running does not report the purchase, and after idle()
        // lets consumption finish the last restore finds nothing either.
        int count = posted().size();
        purchases.consumePurchase("GPA.0000-1");
        purchases.restore();
        idle();
        purchases.restore();
        assertEquals(count, posted().size());
    }

    @Test
    public void subscriptionIsAcknowledgedNotConsumed() throws Exception {
        purchases.init();
        purchases.refresh("subscription");
        idle();
        purchases.purchase("no_ads");
        BillingClient.finishBillingFlow(BillingResponseCode.OK, PurchaseState.PURCHASED);
        assertTrue(lastPosted().startsWith("telsaro.payments.onPurchaseResult('success', '"));

        purchases.refresh("subscription");
        idle();
        // A second client on the same activity reads the store's held subscriptions directly, to
        // check the acknowledgement itself rather than the plugin's report of it; its connection
        // callbacks have nothing to check.
        BillingClient store = BillingClient.newBuilder(activity).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        List<Purchase> held = store.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        assertEquals(1, held.size());
        // The subscription was acknowledged, not consumed, so the store still holds it after the
        // second refresh.
        assertTrue(held.get(0).isAcknowledged());

        purchases.refreshSubscriptionsTokens();
        // The token reported to the page for no_ads must equal the token the store holds for that
        // purchase.
        JSONArray tokens = new JSONArray(argument(lastPosted(), "telsaro.payments.onRefreshSubscriptionsTokensResult('success', '"));
        assertEquals("no_ads", tokens.getJSONObject(0).getString("name"));
        assertEquals(held.get(0).getPurchaseToken(), tokens.getJSONObject(0).getString("purchaseToken"));
        // hasProductByName answers false for a name the plugin does not know.
        assertFalse(purchases.hasProductByName("gold_bar"));
    }

    /** The decoded text of the page call's quoted argument that follows the prefix. */
    private static String argument(String script, String prefix) throws Exception {
        assertTrue(script, script.startsWith(prefix));
        String rest = script.substring(prefix.length());
        // Stops at the first single quote. That works because percent-encoded text carries any
        // quote in the payload as %27, so the first raw quote closes the argument.
        return URLDecoder.decode(rest.substring(0, rest.indexOf('\'')), "UTF-8");
    }
}
