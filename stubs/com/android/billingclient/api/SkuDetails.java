// Stand-in for Google Play Billing (a billing service, not rebuilt): it answers unpaid, holding no product
// and no purchase unless a test's own call puts them there.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it: its JSON holds at least productId and type ("inapp" or "subs").
 */
public class SkuDetails {

    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
