// Stand-in for Google Play Billing (a billing service, not rebuilt): it answers unpaid, holding no product
// and no purchase unless a test's own call puts them there.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
