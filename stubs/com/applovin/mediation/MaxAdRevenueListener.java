// Stand-in for the AppLovin MAX SDK's com.applovin.mediation.MaxAdRevenueListener (not served):
// told of each paid impression.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
