package com.alipay.sdk.app;

/**
 * Stand-in for Alipay's EnvUtils (a billing service): the environment that payments would use.
 */
public class EnvUtils {
    private static volatile EnvEnum env;

    public static void setEnv(EnvEnum env) {
        EnvUtils.env = env;
    }

    public enum EnvEnum {
        SANDBOX
    }
}
