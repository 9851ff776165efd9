package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

/** Stand-in for Aliyun push: the app's push credentials. */
public class PushInitConfig {
    public final Application application;
    public final String appKey;
    public final String appSecret;

    private PushInitConfig(Builder b) {
        application = b.application;
        appKey = b.appKey;
        appSecret = b.appSecret;
    }

    public static class Builder {
        private Application application;
        private String appKey;
        private String appSecret;

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig(this);
        }
    }
}
