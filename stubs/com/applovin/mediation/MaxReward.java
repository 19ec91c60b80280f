// Stand-in for AppLovin MAX SDK com.applovin.mediation.MaxReward (called members only).
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
