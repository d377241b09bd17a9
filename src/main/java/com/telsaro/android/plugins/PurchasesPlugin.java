/*
 * Connects Google Play Billing to a WebView page: methods marked @JavascriptInterface are called
 * from script, and results go back as calls on telsaro.payments through postJavascript. The
 * constructor reads the product catalog from the app config into productMap (by name) and
 * skuProductMap (by SKU). init connects the BillingClient, and refresh loads SkuDetails into
 * skuDetailsMap; purchase needs all three in place. purchaseSku holds the SKU of the billing flow
 * in progress until onPurchasesUpdated settles it. consumePurchaseProcessing and consumedPurchases
 * track consume and acknowledge requests by order id, so restore and consumePurchase skip orders
 * that are in flight or already done.
 */
package com.telsaro.android.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {

	final static String TAG = PurchasesPlugin.class.getSimpleName();

	private BillingClient client = null;
	/**
	 * Text of the last connection failure, written by BillingStateListener; it is empty after a
	 * successful setup and appended to "not ready" errors.
	 */
	String clientError = "";
	
	private String publicKey = null;
	
	/**
	 * Keyed by the product name from the config, while skuProductMap holds the same entries keyed
	 * by SKU id; initIAP fills both together so getProductName can map a SKU back to its name.
	 */
	private Map<String, IAPProduct> productMap = new ConcurrentHashMap<>();
	private Map<String, IAPProduct> skuProductMap = new ConcurrentHashMap<>();

	/**
	 * Filled only by a successful refresh, so purchase fails, and isConsumable and isSubscription
	 * return false, for SKUs whose details were never loaded.
	 */
	private Map<String, SkuDetails> skuDetailsMap = new ConcurrentHashMap<>();

	/**
	 * Empty means no billing flow is in progress; restore does nothing while it is set.
	 */
	private String purchaseSku = "";
	/**
	 * Order ids with a consume or acknowledge request sent; restore returns early while this map
	 * has any entry.
	 */
	private Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
	/**
	 * Order ids whose consume returned OK, so restore won't report them again if a purchase query
	 * still lists them.
	 */
	private Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();
	public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);

		// A config without a valid iap section makes construction fail with an unchecked
		// exception.
		try {
			initIAP();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@JavascriptInterface
	public void init() {
		// The client is built on the UI thread and created only once; repeated init calls reuse it
		// and either report readiness or reconnect.
		activity.runOnUiThread(() -> {
			if (client == null) {
				client = BillingClient.newBuilder(activity)
					.enablePendingPurchases()
					.setListener(PurchasesPlugin.this)
					.build();
			}

			if (client.isReady()) {
				postJavascript("telsaro.payments.onInitialized(true)");
			} else {
				Log.d(TAG, "BillingClient: Start connection...");
				client.startConnection(new BillingStateListener(this));
			}
		});
	}

	@JavascriptInterface
	public void refresh(final String type) {
		try {
			// Any type other than "subscription" selects the consumable products, e.g. type
			// "inapp" queries CONSUMABLE SKUs as SkuType.INAPP.
			List<String> skus = getSkuList(TextUtils.equals("subscription", type) ? IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE);
			// With no SKUs configured for this type, success is reported with an empty list and
			// the client is not touched.
			if (skus.isEmpty()) {
				notifyProductRequestSuccess(type, new ArrayList<>());
				return;
			}
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(skus)
				.setType(TextUtils.equals("subscription", type) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
				.build();

			client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
					Log.d(TAG, "querySkuDetailsAsync " + type + "response code = " + result.getResponseCode() + "; message = "+result.getDebugMessage());
					if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						String errorString = getDescriptionOfError(result);

						postJavascript("telsaro.payments.onProductRequestFailure(" + JSONObject.quote(type) + ", '" + errorString + "', '" + encode(result.getDebugMessage()) + "')");
					} else {
						for (SkuDetails skuDetails : skuDetailsList) {
							// Details are cached by SKU so that purchase can start a flow and
							// purchases can be classified later.
							skuDetailsMap.put(skuDetails.getSku(), skuDetails);
						}
						notifyProductRequestSuccess(type, skuDetailsList);
					}
				}
			});

			// Sent right after the async query, not after its answer; it acknowledges
			// subscriptions that are purchased but not yet acknowledged.
			if (TextUtils.equals("subscription", type)) {
				consumeSubscriptions();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@JavascriptInterface
	public void refreshSubscriptionsTokens() throws JSONException {
		Log.d(TAG, "refreshSubscriptionsTokens start");
		if (client == null || !client.isReady()) {
			String err = "client is null or not ready - " + (client == null ? "null" : clientError);
			Log.e(TAG, "refreshSubscriptionsTokens " + err);
			postJavascript("telsaro.payments.onRefreshSubscriptionsTokensResult('failure', undefined, '" + encode(err) + "')");
			return;
		}

		// Answers synchronously, so the token list is built and posted within this call.
		Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.SUBS);
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
			Log.d(TAG, "refreshSubscriptionsTokens length " + result.getPurchasesList().size());
			JSONArray array = new JSONArray();
			for (Purchase p : result.getPurchasesList()) {
				Log.d(TAG, "refreshSubscriptionsTokens purchase " + p.getOriginalJson());
				String sku = getSku(p);
				// Purchases without a SKU are left out of the token list.
				if (TextUtils.isEmpty(sku)) { continue; }

				JSONObject object = new JSONObject();
				object.put("name", getProductName(sku));
				object.put("purchaseToken", p.getPurchaseToken());
				object.put("productId", sku);
				object.put("packageName", p.getPackageName());

				array.put(object);
			}

			postJavascript("telsaro.payments.onRefreshSubscriptionsTokensResult('success', '" + encode(array.toString()) +"')");
		} else {
			String err = getDescriptionOfError(result.getBillingResult());
			postJavascript("telsaro.payments.onRefreshSubscriptionsTokensResult('failure', undefined, '" + encode(err) + "')");
		}
	}

	/**
	 * Only the first SKU of a purchase is used; returns null when the list is empty.
	 */
	private String getSku(Purchase p) {
		List<String> skus =  p.getSkus();
		Log.d(TAG, "getSku - " + skus.toString());
		return skus.isEmpty() ? null : skus.get(0);
	}

	@JavascriptInterface
	public boolean hasProductByName(String name) {
		return productMap.containsKey(name);
	}

	/**
	 * Sends each SkuDetails JSON with the configured product name added, e.g. details for SKU
	 * "gold" configured as "coins" gain "name":"coins".
	 */
	private void notifyProductRequestSuccess(String type, List<SkuDetails> skuDetailsList) {
		try {
			JSONArray array = new JSONArray();
			for (SkuDetails details : skuDetailsList) {
				JSONObject object = new JSONObject(details.getOriginalJson());
				object.put("name", getProductName(details.getSku()));
				array.put(object);
				Log.d(TAG, "details = " + object.toString());
			}

			String request = "telsaro.payments.onProductRequestSuccess(" + JSONObject.quote(type) + ", '" + encode(array.toString()) +"')";
			postJavascript(request);
		} catch (JSONException e) {
			Log.e(TAG, "notifyProductRequestSuccess " + type + " error", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@JavascriptInterface
	public void purchase(String productName) {
		if (client == null || !client.isReady()) {
			String err = "client is null or not ready - " + (client == null ? "null" : clientError);
			Log.e(TAG, err);
			postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, " + JSONObject.quote(err) + ")");
			return;
		}

		IAPProduct iapProduct = productMap.get(productName);
		if (iapProduct == null) {
			String err = "cant find product:" + productName;
			Log.e(TAG, err);
			postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, " + JSONObject.quote(err) + ")");
			return;
		}

		// Purchase goes through three lookups: name to product, product to SKU, SKU to cached
		// details; any missing step ends with a failure result.
		String sku = iapProduct.sku;

		SkuDetails skuDetails = skuDetailsMap.get(sku);
		if (skuDetails == null) {
			String err = "cant find sku details:" + sku;
			Log.e(TAG, err);
			postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, " + JSONObject.quote(err) + ")");
			return;
		}

		// Set before launching because the purchase result arrives later in onPurchasesUpdated,
		// which matches purchases against this SKU.
		purchaseSku = sku;

		BillingFlowParams params = BillingFlowParams.newBuilder()
			.setSkuDetails(skuDetails)
			.build();

		BillingResult result = client.launchBillingFlow(activity, params);
		Log.d(TAG, "launchBillingFlow result code:" + result.getResponseCode() + "; message=" + result.getDebugMessage());
		// An already-owned subscription starts an acknowledge pass, and since the code is not OK
		// the failure is still reported below.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && isSubscription(sku)) {
			consumeSubscriptions();
		}
		// Clearing purchaseSku on a launch failure lets restore run again; on OK the outcome
		// arrives through onPurchasesUpdated.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			purchaseSku = "";

			String errorString = getDescriptionOfError(result);
			postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, '" + errorString + "')");
		}
	}

	@JavascriptInterface
	public synchronized void restore() throws JSONException {
		Log.d(TAG, "restore start");
		// Each early return only logs; the page receives no restore callback.
		if (client == null || !client.isReady()) {
			Log.d(TAG, "restore error - client is null or not ready");
			return;
		}

		if (!TextUtils.isEmpty(purchaseSku)) {
			Log.d(TAG, "restore error - purchasing now");
			return;
		}

		if (!consumePurchaseProcessing.isEmpty()) {
			Log.d(TAG, "restore error - consume now");
			return;
		}

		Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.d(TAG, "restore error - get purchases list error " + getDescriptionOfError(result.getBillingResult()));
			return;
		}

		Log.d(TAG, "restore purchases list length - " + result.getPurchasesList().size());

		// Each call reports at most one order: the first purchased consumable with a token that is
		// neither being consumed nor already consumed.
		String resultStr = "";
		Purchase found = null;
		for (Purchase purchase : result.getPurchasesList()) {
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				Log.d(TAG, "restore " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
				continue;
			}

			String sku = getSku(purchase);
			if (TextUtils.isEmpty(sku)) { continue; }

			boolean consuming = consumePurchaseProcessing.containsKey(purchase.getOrderId());
			boolean consumed = consumedPurchases.containsKey(purchase.getOrderId());

			// E.g. for [pending A, purchased subscription B, consumable C in consumedPurchases,
			// purchased consumable D], only D is reported.
			if (!TextUtils.isEmpty(resultStr) || !isConsumable(sku) || consuming || consumed ||
				TextUtils.isEmpty(purchase.getPurchaseToken())) continue;

			try {
				resultStr = convertPurchaseToJson(purchase).toString();
				found = purchase;
				break; //make sure only one purchase will be handled
			} catch (JSONException e) {
				Log.e(TAG, "restore json error", e);
			}
		}

		// With no candidate the result is only logged.
		if (found == null) {
			Log.d(TAG, "restore result - '" + resultStr + "'");
			return;
		}

		Log.d(TAG, "restore result - '" + resultStr + "'");
		postJavascript("telsaro.payments.onRestoreResult('" + encode(resultStr) + "')");
	}

	/**
	 * Classification relies on cached details, so a SKU never refreshed counts as neither
	 * consumable nor subscription.
	 */
	private boolean isConsumable(String sku) {
		SkuDetails skuDetails = skuDetailsMap.get(sku);
		return skuDetails != null && BillingClient.SkuType.INAPP.equals(skuDetails.getType());
	}

	private boolean isSubscription(String sku) {
		SkuDetails skuDetails = skuDetailsMap.get(sku);
		return skuDetails != null && BillingClient.SkuType.SUBS.equals(skuDetails.getType());
	}

	/**
	 * Maps a response code to short text: OK gives an empty string, and unlisted codes give "error
	 * code N", e.g. BillingResponseCode.ERROR gives "error code 6".
	 */
	final String getDescriptionOfError(BillingResult billingResult) {
		String result = "error code " + billingResult.getResponseCode();
		switch (billingResult.getResponseCode()) {
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: result = "billing unavailable"; break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: result = "item already owned"; break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: result = "item not owned"; break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: result = "item unavailable"; break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR: result = "developer error"; break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: result = "service disconnected"; break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: result = "feature not support"; break;
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: result = "service timeout"; break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: result = "service unavailable"; break;
			case BillingClient.BillingResponseCode.USER_CANCELED: result = "user canceled"; break;
			case BillingClient.BillingResponseCode.OK: result = ""; break;
		}

		return result;
	}

	/**
	 * One config entry: name is the item key, sku is its "id", and type is one of the constants
	 * below.
	 */
	private class IAPProduct {
		public static final int CONSUMABLE = 0;
		public static final int NON_CONSUMABLE = 1;
		public static final int SUBSCRIPTION = 2;

		public final String name;
		public final String sku;
		public final int type;

		private IAPProduct(String name, String sku, int type) {
			this.name = name;
			this.sku = sku;
			this.type = type;
		}
	}

	/**
	 * Expects android.iap.items mapping product names to objects with "id" and an optional "type",
	 * plus an iap.key string; a missing key throws JSONException. A type of "subscription" gives
	 * SUBSCRIPTION, and any other or absent type gives CONSUMABLE.
	 */
	private void initIAP() throws JSONException {
		String sdkboxconfig = Utils.loadSDKBoxConfig(activity);
		productMap.clear();
		JSONObject android = new JSONObject(sdkboxconfig).getJSONObject("android");
		JSONObject iap = android.getJSONObject("iap");
		JSONObject items = iap.getJSONObject("items");
		for (int i = 0; i < items.names().length(); i++) {
			String productName = items.names().getString(i);
			JSONObject item = items.getJSONObject(productName);
			String id = item.getString("id");
			int type = item.has("type") && "subscription".equals(item.getString("type"))? IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE;
			IAPProduct iapProduct = new IAPProduct(productName, id, type);
			productMap.put(productName, iapProduct);
			skuProductMap.put(id, iapProduct);
		}

		publicKey = iap.getString("key");
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		Log.d(TAG, "onPurchasesUpdated:" + responseCode + "; message=" + billingResult.getDebugMessage());

		if (purchases != null) {
			for (Purchase p : purchases) {
				Log.d(TAG, "onPurchasesUpdated purchase - " + p.getOrderId() + " purchaseState - " + p.getPurchaseState());
			}
		}

		// Cancel and error results both clear purchaseSku so a new purchase or restore can start.
		if (BillingClient.BillingResponseCode.USER_CANCELED == responseCode) {
			Log.d(TAG, "User canceled the purchase");
			postJavascript("telsaro.payments.onPurchaseResult('cancel')");
			purchaseSku = "";
		} else if (BillingClient.BillingResponseCode.OK != responseCode) {
			String errorString = getDescriptionOfError(billingResult);
			postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, '" + errorString + "')");
			purchaseSku = "";
		} else {
			if (purchases == null) {
				postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, 'purchase failed')");
				purchaseSku = "";
				return;
			}

			// A purchased item with the pending SKU wins first and is reported as success.
			for (Purchase p : purchases) {
				Log.d(TAG, "onPurchasesUpdated - " + p.getOrderId() + " purchaseState - " + p.getPurchaseState());
				if (Purchase.PurchaseState.PURCHASED == p.getPurchaseState() && p.getSkus().contains(purchaseSku)) {
					Log.d(TAG, "purchase success");
					notifyPurchaseSuccess(p);
					purchaseSku = "";
					return;
				}
			}

			// If none is purchased, a matching purchase in another state, such as pending, is
			// reported with its JSON.
			for (Purchase p : purchases) {
				if (Purchase.PurchaseState.PURCHASED != p.getPurchaseState() && p.getSkus().contains(purchaseSku)) {
					Log.d(TAG, "onPurchasesUpdated pending - " + p.getOrderId() + " purchaseState - " + p.getPurchaseState());
					try {
						postJavascript("telsaro.payments.onPurchaseResult('pending', '" + encode(convertPurchaseToJson(p).toString()) + "')");
						purchaseSku = "";
						return;
					} catch (JSONException e) {
						Log.e(TAG, "onPurchasePending error", e);
					}
				}
			}

			// With no flow active, e.g. a pending purchase that completed later, a purchased
			// consumable asks the page to run restoreThrottled instead of reporting it here.
			if (TextUtils.isEmpty(purchaseSku)) {
				for (Purchase p : purchases) {
					if (Purchase.PurchaseState.PURCHASED == p.getPurchaseState() && isConsumable(getSku(p))) {
						Log.d(TAG, "found purchased - " + p.getOrderId() + ", start restore");
						postJavascript("telsaro.payments.restoreThrottled()");
						return;
					}
				}
			}
		}
	}

	/**
	 * Collects the configured SKUs of one product type, in the map's iteration order.
	 */
	private List<String> getSkuList(int productType) {
		List<String> result = new ArrayList<>();
		for (IAPProduct p : productMap.values()) {
			if (p.type == productType) {
				result.add(p.sku);
			}
		}
		return result;
	}

	/**
	 * Merges cached SkuDetails JSON (empty if not refreshed), the configured name when known,
	 * orderId, purchaseState and the purchase's own JSON under "receipt".
	 */
	private JSONObject convertPurchaseToJson(Purchase purchase) throws JSONException {
		String sku = getSku(purchase);
		SkuDetails skuDetails = skuDetailsMap.get(sku);
		String name = getProductName(sku);

		JSONObject result = skuDetails != null ? new JSONObject(skuDetails.getOriginalJson()) : new JSONObject();
		if (!TextUtils.isEmpty(name)) {
			result.put("name", name);
		}
		result.put("orderId", purchase.getOrderId());
		result.put("purchaseState", purchase.getPurchaseState());
		result.put("receipt", new JSONObject(purchase.getOriginalJson()));

		return result;
	}

	private void notifyPurchaseSuccess(Purchase purchase) {
		try {
			JSONObject result = convertPurchaseToJson(purchase);
			String request = "telsaro.payments.onPurchaseResult('success', '" + encode(result.toString()) +"')";
			postJavascript(request);
			Log.d(TAG, "notifyPurchaseSuccess " + result.toString());
		} catch (JSONException e) {
			Log.e(TAG, "notifyPurchaseSuccess error", e);
		}
	}

	/**
	 * Returns an empty string for a SKU missing from the config.
	 */
	private String getProductName(String sku) {
		IAPProduct product = skuProductMap.get(sku);
		return product != null ? product.name : "";
	}

	/**
	 * Queries subscriptions and passes each purchased, unacknowledged one to consumePurchase,
	 * which acknowledges rather than consumes non-INAPP SKUs.
	 */
	private synchronized void consumeSubscriptions() {
		Purchase.PurchasesResult queryPurchases = client.queryPurchases(BillingClient.SkuType.SUBS);
		if (queryPurchases.getResponseCode() == BillingClient.BillingResponseCode.OK && queryPurchases.getPurchasesList() != null) {
			Log.d(TAG, "consumeSubscriptions " + queryPurchases.getPurchasesList().size());
			for (Purchase p : queryPurchases.getPurchasesList()) {
				if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
					consumePurchase(p);
				}
			}
		} else {
			Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(queryPurchases.getBillingResult()));
		}
	}

	@JavascriptInterface
	public void consumePurchase(final String orderId) {
		Log.d(TAG, "consumePurchase - "+ orderId);
		Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);

		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.d(TAG, "consumePurchase - get purchases list error " + getDescriptionOfError(result.getBillingResult()));
			return;
		}

		Log.d(TAG, "consumePurchase purchases list length - " + result.getPurchasesList().size());
		for (Purchase p : result.getPurchasesList()) {
			if (TextUtils.equals(p.getOrderId(), orderId)) {
				consumePurchase(p);
			}
		}
	}

	private synchronized void consumePurchase(Purchase purchase) {
		String sku = getSku(purchase);
		String token = purchase.getPurchaseToken();
		final String orderId = purchase.getOrderId();

		// Returns silently when the SKU or token is missing, the order is already in process or
		// the purchase is not completed.
		if (TextUtils.isEmpty(sku) || TextUtils.isEmpty(token) ||
			consumePurchaseProcessing.containsKey(orderId) ||
			purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

		// INAPP details mean consume; anything else, including a SKU without cached details, takes
		// the acknowledge path.
		if (isConsumable(sku)) {
			// Marked before the async call so a repeat request or restore skips this order until
			// the response arrives.
			consumePurchaseProcessing.put(orderId, true);
			Log.d(TAG, "consumePurchase to consume product " + orderId);
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(token)
				.build();
			client.consumeAsync(consumeParams, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					// Removed whatever the outcome, so a failed consume can be requested again;
					// only OK adds the order to consumedPurchases.
					consumePurchaseProcessing.remove(orderId);
					Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() +";message=" +
						billingResult.getDebugMessage());
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						consumedPurchases.put(orderId, true);
					}
				}
			});
		} else {
			Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - "+ purchase.isAcknowledged());

			if (!purchase.isAcknowledged()) {
				consumePurchaseProcessing.put(orderId, true);

				Log.d(TAG, "to consume subscription " + orderId);
				AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						// The key stays, set to false, so containsKey checks still treat this
						// order as in process and it is not acknowledged again.
						consumePurchaseProcessing.put(orderId, false);
						Log.d(TAG, "consume subscription response code:" + billingResult.getResponseCode() +";message=" +
							billingResult.getDebugMessage());
					}
				});
			}
		}
	}
}
