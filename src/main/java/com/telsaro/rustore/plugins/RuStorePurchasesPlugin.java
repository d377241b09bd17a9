/*
 * Bridges JavaScript calls from a WebView to the RuStore payments SDK for loading products,
 * buying, restoring and consuming purchases. connect must run first: it creates the client and the
 * three interactors that every later call reads, and the purchase, product and restore methods
 * answer CODE_FAILED while those fields are still null. Each SDK call is asynchronous, and the
 * answer reaches JavaScript from a success or failure listener through callJSCallback. The
 * exception is connect, which reports through the "WebViewPayments.updateConnected" native event
 * instead. A typical flow is purchase (a two-step payment), then consumePurchase to confirm or
 * acknowledge it, with restore to recover a paid purchase that was never consumed.
 */
package com.telsaro.rustore.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rustore.sdk.pay.IntentInteractor;
import ru.rustore.sdk.pay.ProductInteractor;
import ru.rustore.sdk.pay.PurchaseInteractor;
import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.AcknowledgementState;
import ru.rustore.sdk.pay.model.AppUserId;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductPurchase;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductPurchaseStatus;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseStatus;
import ru.rustore.sdk.pay.model.PurchaseType;
import ru.rustore.sdk.pay.model.RuStorePaymentException;
import ru.rustore.sdk.pay.model.SdkTheme;

public class RuStorePurchasesPlugin extends AndroidWebViewPlugin {
    private final static String TAG = "RuStorePurchasesPlugin";

    /**
     * Shared state for all JS calls, set together once in connect and never reset, so a null
     * interactor means connect has not run yet.
     */
    private RuStorePayClient client;
    private IntentInteractor intentInteractor;
    private ProductInteractor productInteractor;
    private PurchaseInteractor purchaseInteractor;


    public RuStorePurchasesPlugin(WebView webView, BaseAppActivity context) {
        super(webView, context);
    }

    /**
     * The result goes out as an event, not a callback, so the JsCallContext is unused here.
     * Calling connect again reuses the existing client but repeats the availability check and
     * fires a fresh event.
     */
    public void connect(JsCallContext context, JSONObject args) throws JSONException {
        Log.d(TAG, "connect - " + args);

        // required argument; throws if missing
        args.getString("appId");

        // Lazy setup: the interactors are only fetched along with the client, so they are either
        // all null or all set.
        if (client == null) {
            client = RuStorePayClient.Companion.getInstance();

            intentInteractor = client.getIntentInteractor();
            productInteractor = client.getProductInteractor();
            purchaseInteractor = client.getPurchaseInteractor();
        }

        // Only the Available and Unavailable result types send an event; any other result type
        // leaves JavaScript without an update.
        purchaseInteractor.getPurchaseAvailability().addOnSuccessListener(result -> {
            if (result instanceof PurchaseAvailabilityResult.Available) {
                Log.d(TAG, "Purchases available");
                onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", true));
            } else if (result instanceof PurchaseAvailabilityResult.Unavailable) {
                Throwable reason = ((PurchaseAvailabilityResult.Unavailable) result).getCause();
                Log.d(TAG, "Purchases unavailable", reason);
                onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", false));
            }
        }).addOnFailureListener(error -> {
            Log.d(TAG, "checkPurchasesAvailability error", error);
            onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", false));
        });
    }

    /**
     * "productIds" is a comma-separated list with no trimming, e.g. "gems_10,gems_50" gives two
     * ids, while "a, b" gives "a" and " b". Parsing runs before the null check, so a missing key
     * throws JSONException even when not connected.
     */
    public void loadProducts(JsCallContext context, JSONObject args) throws JSONException {
        List<ProductId> products = new ArrayList<>();

        for (String productId : Arrays.asList(args.getString("productIds").split(","))) {
            products.add(new ProductId(productId));
        }

        Log.d(TAG, "loadProducts - " + products);

        if (productInteractor == null) {
            Log.d(TAG, "productInteractor is null");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        // The JSON array keeps the SDK's product order; a conversion error is reported as
        // CODE_FAILED rather than thrown from the listener.
        productInteractor.getProducts(products).addOnSuccessListener(list -> {
            Log.d(TAG, "loadProducts success");

            try {
                JSONArray productList = productsToJson(list);
                Log.d(TAG, "Got product details: " + productList);

                callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("products", productList));
            } catch (JSONException e) {
                Log.e(TAG, "Error convert products info", e);
                callJSCallback(context, CODE_FAILED);
            }
        }).addOnFailureListener(error -> {
            Log.d(TAG, "loadProducts - ", error);
            callJSCallback(context, CODE_FAILED);
        });
    }

    public void purchase(JsCallContext context, JSONObject args) throws JSONException {
        String productId = args.getString("productId");
        // A missing, JSON-null or empty "userId" all end up as null, so no AppUserId is attached
        // to the purchase.
        String appUserId = args.isNull("userId") ? null : args.optString("userId", null);

        if (TextUtils.isEmpty(appUserId)) {
            appUserId = null;
        }

        Log.d(TAG, "purchase - " + productId + " appUserId - " + appUserId);

        if (purchaseInteractor == null) {
            Log.d(TAG, "purchaseInteractor is null");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        // Only the product id and the optional user id are supplied here; the remaining positional
        // arguments are passed as null.
        ProductPurchaseParams params = new ProductPurchaseParams(
                new ProductId(productId),
                null,null,null,
                appUserId != null ? new AppUserId(appUserId) : null,
                null);

        // Requests a TWO_STEP purchase; consumePurchase later completes such purchases through
        // confirmTwoStepPurchase.
        purchaseInteractor.purchase(params, PreferredPurchaseType.TWO_STEP, SdkTheme.LIGHT, null)
                .addOnFailureListener(error -> {
                    Log.d(TAG, "purchase error", error);

                    int result = CODE_FAILED;
                    // A user cancellation is reported as CODE_CANCELLED so JavaScript can tell it
                    // apart from a real failure; every other error becomes CODE_FAILED.
                    if (error instanceof RuStorePaymentException.ProductPurchaseCancelled) {
                        result = CODE_CANCELLED;
                    }
                    Log.d(TAG, "purchase " + (result == CODE_CANCELLED ? "cancelled" : "failed"));
                    callJSCallback(context, result);
                })
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "purchase success " + result.toString());
                    String purchaseId = result.getPurchaseId().getValue();
                    Log.d(TAG, "purchase success");
                    purchaseInteractor.getPurchase(new PurchaseId(purchaseId))
                            .addOnSuccessListener(purchase -> {
                                try {
                                    JSONObject info = purchaseToJson(purchase);
                                    callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchase", info));
                                } catch (JSONException e) {
                                    Log.d(TAG, "convert to json error", e);
                                    callJSCallback(context, CODE_FAILED);
                                }

                            })
                            .addOnFailureListener(error -> {
                                Log.d(TAG, "get purchase info error", error);
                                callJSCallback(context, CODE_FAILED);
                            });
                });
    }

    /**
     * Scans consumable purchases only and returns the first unconsumed one. When none qualifies it
     * answers CODE_FAILED instead of an empty success, so JavaScript cannot tell "nothing to
     * restore" from an error.
     */
    public void restore(JsCallContext context) throws JSONException {
        Log.d(TAG, "restore");

        if (purchaseInteractor == null) {
            Log.d(TAG, "purchaseInteractor is null");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        purchaseInteractor.getPurchases(ProductType.CONSUMABLE_PRODUCT, null, null).addOnSuccessListener(purchases -> {

            Log.d(TAG, "restore purchases - " + purchases);

            // first product purchase still awaiting confirmation or acknowledgement
            Purchase purchase = null;
            for (Purchase p : purchases) {
                String jsId = p.getPurchaseId() != null ? p.getPurchaseId().getValue() : null;
                // Entries with a null or empty purchase id, or that are not ProductPurchase, are
                // skipped because they could not be consumed later.
                if (!TextUtils.isEmpty(jsId) && p instanceof ProductPurchase) {
                    ProductPurchase pp = (ProductPurchase) p;
                    PurchaseType purchaseType = p.getPurchaseType();
                    PurchaseStatus purchaseStatus = p.getStatus();
                    AcknowledgementState acknowledgementState = pp.getAcknowledgementState();

                    // Example: a TWO_STEP purchase in PAID still waits for confirmation, so it
                    // qualifies. A ONE_STEP purchase in CONFIRMED whose acknowledgement is already
                    // ACKNOWLEDGED does not, because acknowledgePurchase has already handled it.
                    boolean suitable = (purchaseType == PurchaseType.TWO_STEP && purchaseStatus == ProductPurchaseStatus.PAID) ||
                            (purchaseType == PurchaseType.ONE_STEP
                                    && acknowledgementState == AcknowledgementState.PENDING
                                    && (purchaseStatus == ProductPurchaseStatus.CONFIRMED || purchaseStatus == ProductPurchaseStatus.PAID));

                    if (suitable) {
                        purchase = p;
                        break;
                    }
                }
            }

            if (purchase == null) {
                callJSCallback(context, CODE_FAILED);
                return;
            }

            Log.d(TAG, "restore purchase - " + purchase);
            try {
                JSONObject info = purchaseToJson(purchase);
                callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchase", info));
            } catch (JSONException e) {
                Log.d(TAG, "convert to json error", e);
                callJSCallback(context, CODE_FAILED);
            }
        }).addOnFailureListener(error -> {
            Log.d(TAG, "get purchases error", error);
            callJSCallback(context, CODE_FAILED);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launch intent is forwarded only on a fresh start, not when the activity is restored
        // from saved state, and only if connect has already created intentInteractor.
        if (savedInstanceState == null && intentInteractor != null) {
            intentInteractor.proceedIntent(activity.getIntent(), SdkTheme.LIGHT);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Forwards intents that arrive while the activity is running, again only once connect has
        // run.
        if (intentInteractor != null) {
            intentInteractor.proceedIntent(intent, SdkTheme.LIGHT);
        }
    }

    /**
     * The purchase type is not known from the arguments, so the purchase is fetched first to
     * choose between confirmation and acknowledgement.
     */
    public void consumePurchase(JsCallContext context, JSONObject args) throws JSONException {
        Log.d(TAG, "consume - " + args);

        if (purchaseInteractor == null) {
            Log.d(TAG, "purchaseInteractor is null");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        // The "orderId" argument is used as the PurchaseId for the lookup and for the later
        // confirm or acknowledge call. It is read after the null check, so a missing key throws
        // only when connected.
        PurchaseId orderId = new PurchaseId(args.getString("orderId"));

        purchaseInteractor.getPurchase(orderId).addOnSuccessListener(purchase -> {
            PurchaseType purchaseType = purchase.getPurchaseType();
            PurchaseStatus purchaseStatus = purchase.getStatus();

            Log.d(TAG, "consume purchaseType - " + purchaseType + " status - " + purchaseStatus);

            // Any type other than TWO_STEP, including a null type, takes the acknowledgement path.
            if (purchaseType == PurchaseType.TWO_STEP) {
                confirmPurchase(context, orderId);
            } else {
                acknowledgePurchase(context, orderId);
            }
        }).addOnFailureListener(error -> {
            Log.d(TAG, "consume get purchase info error", error);
            callJSCallback(context, CODE_FAILED);
        });
    }

    /**
     * Success carries no payload to JavaScript, only CODE_SUCCEED.
     */
    private void confirmPurchase(JsCallContext context, PurchaseId purchaseId) {
        purchaseInteractor.confirmTwoStepPurchase(purchaseId, null)
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "confirmPurchase success " + result);
                    callJSCallback(context, CODE_SUCCEED);
                })
                .addOnFailureListener(error -> {
                    Log.d(TAG, "confirmPurchase error", error);
                    callJSCallback(context, CODE_FAILED);
                });
    }

    private void acknowledgePurchase(JsCallContext context, PurchaseId purchaseId) {
        // After this succeeds, the acknowledgement state is no longer PENDING, so restore's filter
        // no longer picks this one-step purchase.
        purchaseInteractor.updateAcknowledgementState(purchaseId, AcknowledgementState.ACKNOWLEDGED, null)
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "acknowledgePurchase success " + result);
                    callJSCallback(context, CODE_SUCCEED);
                })
                .addOnFailureListener(error -> {
                    Log.d(TAG, "acknowledgePurchase error", error);
                    callJSCallback(context, CODE_FAILED);
                });
    }

    /**
     * Missing ids and types become empty strings rather than being omitted, so JavaScript always
     * finds these keys as strings.
     */
    private JSONObject purchaseToJson(Purchase purchase) throws JSONException {
        PurchaseType purchaseType = purchase.getPurchaseType();
        PurchaseStatus purchaseStatus = purchase.getStatus();

        JSONObject result = new JSONObject();

        result.put("orderId", purchase.getOrderId() != null ? purchase.getOrderId().getValue() : "");
        result.put("purchaseId", purchase.getPurchaseId() != null ? purchase.getPurchaseId().getValue() : "");
        result.put("invoiceId", purchase.getInvoiceId() != null ? purchase.getInvoiceId().getValue() : "");
        result.put("sandbox", purchase.getSandbox());
        result.put("purchaseType", purchaseType != null ? purchaseType.name() : "");
        // The status is named only when the returned status object is an enum constant such as
        // ProductPurchaseStatus; otherwise it is sent as "".
        result.put("status", purchaseStatus instanceof Enum ? ((Enum) purchaseStatus).name() : "");

        // productId and acknowledgementState exist only on ProductPurchase, so other purchase
        // kinds omit these two keys entirely.
        if (purchase instanceof ProductPurchase) {
            ProductPurchase p = (ProductPurchase) purchase;
            AcknowledgementState acState = p.getAcknowledgementState();
            result.put("productId", p.getProductId() != null ? p.getProductId().getValue() : "");
            result.put("acknowledgementState", acState != null ? acState.name() : "");
        }

        return result;
    }

    /**
     * An empty product list yields an empty array, which loadProducts still reports as
     * CODE_SUCCEED.
     */
    private JSONArray productsToJson(List<Product> products) throws JSONException {
        JSONArray result = new JSONArray();
        for (Product product : products) {
            result.put(productToJsonObject(product));
        }

        return result;
    }

    private JSONObject productToJsonObject(Product product) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("productId", product.getProductId() != null ? product.getProductId().getValue() : "");
        result.put("title", product.getTitle() != null ? product.getTitle().getValue() : "");
        result.put("desc", product.getDescription() != null ? product.getDescription().getValue() : "");

        // Price and currency are sent only together; a product without a price has neither key.
        if (product.getPrice() != null) {
            // The SDK price value is divided by 100 before sending. With an integer value such as
            // 14999 this gives 149, dropping the remainder.
            result.put("price", product.getPrice().getValue() / 100);
            result.put("price_currency_code", product.getCurrency() != null ? product.getCurrency().getValue() : "");
        }

        // Like the other text fields, a missing image URL is sent as "" rather than left out.
        result.put("icon", product.getImageUrl() != null ? product.getImageUrl().getValue() : "");

        return result;
    }
}
