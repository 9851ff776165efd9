/*
 * Each setter records its arguments in the builder's map, and create() copies that map into an
 * unmodifiable one, so later setter calls on the same builder leave an already-created config
 * unchanged. The stub checks no value and applies none to any page.
 */
package com.mobile.auth.gatewayauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Aliyun number auth (one-tap sign-in): the login page's look. The stand-in shows no
 * page; the config keeps each value it is given, by setter name (setLogBtnText: "logBtnText").
 */
public class AuthUIConfig {
    public final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        /**
         * Two-argument setters store each argument under its own key, such as
         * "appPrivacyBaseColor" and "appPrivacyColor", rather than under the setter's name.
         */
        public Builder setAppPrivacyColor(int baseColor, int color) {
            values.put("appPrivacyBaseColor", baseColor);
            values.put("appPrivacyColor", color);
            return this;
        }

        public Builder setPrivacyState(boolean state) {
            values.put("privacyState", state);
            return this;
        }

        public Builder setPrivacyBefore(String text) {
            values.put("privacyBefore", text);
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            values.put("checkboxHidden", hidden);
            return this;
        }

        public Builder setStatusBarColor(int color) {
            values.put("statusBarColor", color);
            return this;
        }

        public Builder setStatusBarUIFlag(int flag) {
            values.put("statusBarUIFlag", flag);
            return this;
        }

        public Builder setLightColor(boolean light) {
            values.put("lightColor", light);
            return this;
        }

        public Builder setNavHidden(boolean hidden) {
            values.put("navHidden", hidden);
            return this;
        }

        public Builder setNavColor(int color) {
            values.put("navColor", color);
            return this;
        }

        public Builder setStatusBarHidden(boolean hidden) {
            values.put("statusBarHidden", hidden);
            return this;
        }

        public Builder setAuthPageActIn(String enterAnim, String exitAnim) {
            values.put("authPageActInEnter", enterAnim);
            values.put("authPageActInExit", exitAnim);
            return this;
        }

        public Builder setAuthPageActOut(String enterAnim, String exitAnim) {
            values.put("authPageActOutEnter", enterAnim);
            values.put("authPageActOutExit", exitAnim);
            return this;
        }

        public Builder setSloganTextColor(int color) {
            values.put("sloganTextColor", color);
            return this;
        }

        public Builder setSloganTextSize(int size) {
            values.put("sloganTextSize", size);
            return this;
        }

        public Builder setSloganOffsetY(int offset) {
            values.put("sloganOffsetY", offset);
            return this;
        }

        public Builder setLogBtnText(String text) {
            values.put("logBtnText", text);
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            values.put("logBtnTextColor", color);
            return this;
        }

        public Builder setLogBtnBackgroundPath(String drawableName) {
            values.put("logBtnBackgroundPath", drawableName);
            return this;
        }

        public Builder setLogBtnOffsetY(int offset) {
            values.put("logBtnOffsetY", offset);
            return this;
        }

        public Builder setLogBtnWidth(int width) {
            values.put("logBtnWidth", width);
            return this;
        }

        public Builder setSwitchAccText(String text) {
            values.put("switchAccText", text);
            return this;
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            values.put("vendorPrivacyPrefix", prefix);
            return this;
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            values.put("vendorPrivacySuffix", suffix);
            return this;
        }

        public Builder setScreenOrientation(int orientation) {
            values.put("screenOrientation", orientation);
            return this;
        }

        public Builder setNumFieldOffsetY(int offset) {
            values.put("numFieldOffsetY", offset);
            return this;
        }

        public Builder setNumberSize(int size) {
            values.put("numberSize", size);
            return this;
        }

        public Builder setSwitchOffsetY_B(int offset) {
            values.put("switchOffsetY_B", offset);
            return this;
        }

        public Builder setPrivacyOffsetY_B(int offset) {
            values.put("privacyOffsetY_B", offset);
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(values);
        }
    }
}
