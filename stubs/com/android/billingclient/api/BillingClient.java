// Stand-in for Google Play Billing (a billing service, not rebuilt): it answers unpaid, holding no product
// and no purchase unless a test's own call puts them there. Then it answers queries, launches, consumes and
// acknowledgements from what it holds; a launched flow ends only when a test's own call ends it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** What the store holds: products by sku, and purchases not consumed. */
    private static final Map<String, SkuDetails> PRODUCTS = new LinkedHashMap<>();
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static BillingClient flowClient;
    private static String flowSku;
    private static int orderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases, where the library's
         * build throws.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ready at once, and it answers on the caller's thread before returning, where the library
     * binds to the Play service and answers later; onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = PRODUCTS.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : PURCHASES) {
                if (skuType.equals(PRODUCTS.get(purchase.getSkus().get(0)).getType())) {
                    found.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), found);
    }

    /**
     * Shows no purchase screen: it only records this client and sku, and onPurchasesUpdated comes
     * only from finishBillingFlow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.skuDetails.getSku();
        synchronized (BillingClient.class) {
            if (!PRODUCTS.containsKey(sku)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            if (find(sku, null) != null) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
            flowClient = this;
            flowSku = sku;
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code;
        synchronized (BillingClient.class) {
            Purchase purchase = find(null, params.purchaseToken);
            code = owned(purchase) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            if (code == BillingResponseCode.OK) {
                PURCHASES.remove(purchase);
            }
        }
        int responseCode = code;
        handler.post(() -> responseListener.onConsumeResponse(result(responseCode), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code;
        synchronized (BillingClient.class) {
            Purchase purchase = find(null, params.purchaseToken);
            code = owned(purchase) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            if (code == BillingResponseCode.OK) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    PURCHASES.set(PURCHASES.indexOf(purchase), new Purchase(json.toString()));
                } catch (JSONException e) {
                    code = BillingResponseCode.ERROR;
                }
            }
        }
        int responseCode = code;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    /** Test hook: the store offers this product. */
    public static synchronized void addProduct(SkuDetails details) {
        PRODUCTS.put(details.getSku(), details);
    }

    /** Test hook: the store forgets every product and purchase. */
    public static synchronized void reset() {
        PRODUCTS.clear();
        PURCHASES.clear();
        flowClient = null;
        flowSku = null;
        orderCount = 0;
    }

    /**
     * Test hook: the buyer ends the launched flow. With OK the store holds a new purchase of the flow's
     * product in the given state; any other code reaches the listener with no purchase.
     */
    public static void finishBillingFlow(int responseCode, int purchaseState) throws JSONException {
        BillingClient client;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            client = flowClient;
            if (responseCode == BillingResponseCode.OK) {
                orderCount++;
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA.0000-" + orderCount)
                        .put("packageName", client.context.getPackageName())
                        .put("productIds", new JSONArray().put(flowSku))
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", purchaseState)
                        .put("acknowledged", false);
                Purchase purchase = new Purchase(json.toString());
                PURCHASES.add(purchase);
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
            flowClient = null;
            flowSku = null;
        }
        client.listener.onPurchasesUpdated(result(responseCode), purchases);
    }

    private static Purchase find(String sku, String token) {
        for (Purchase purchase : PURCHASES) {
            if (purchase.getSkus().contains(sku) || purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static boolean owned(Purchase purchase) {
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response code " + responseCode);
    }
}
