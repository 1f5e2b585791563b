// Stand-in for Play Billing's ConsumeResponseListener (com.android.billingclient:billing, not served): the listener for consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
