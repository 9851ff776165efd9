package com.applovin.sdk;

/** Stand-in for AppLovin's SDK configuration (an ad service): handed to the init listener. */
public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
