package com.applovin.mediation;

/** Stand-in for AppLovin MAX's reward (an ad service): what a rewarded ad gives, set by the host. */
public class MaxReward {
    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
