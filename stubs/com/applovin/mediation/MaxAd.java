package com.applovin.mediation;

/** Stand-in for AppLovin MAX's ad (an ad service): the ad that a callback is about. */
public class MaxAd {
}
