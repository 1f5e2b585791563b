// Stand-in for the AppLovin MAX SDK's com.applovin.mediation.MaxReward (not served).
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
