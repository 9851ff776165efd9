/*
 * Keeps the login page's look as its Builder sets it: build copies the four builder fields into
 * public final fields and does not read its Context, so unset fields stay false or null.
 */
package com.netease.nis.quicklogin.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for NetEase quick login (one-tap sign-in): the login page's look, kept as given. */
public class UnifyUiConfig {
    public final boolean landscape;
    public final String loginBtnBackgroundRes;
    public final Drawable logoIconDrawable;
    public final boolean backPressedAvailable;

    private UnifyUiConfig(Builder b) {
        landscape = b.landscape;
        loginBtnBackgroundRes = b.loginBtnBackgroundRes;
        logoIconDrawable = b.logoIconDrawable;
        backPressedAvailable = b.backPressedAvailable;
    }

    public static class Builder {
        private boolean landscape;
        private String loginBtnBackgroundRes;
        private Drawable logoIconDrawable;
        private boolean backPressedAvailable;

        public Builder setLandscape(boolean landscape) {
            this.landscape = landscape;
            return this;
        }

        /** The name of a drawable in the app's resources. */
        public Builder setLoginBtnBackgroundRes(String drawableName) {
            this.loginBtnBackgroundRes = drawableName;
            return this;
        }

        public Builder setLogoIconDrawable(Drawable drawable) {
            this.logoIconDrawable = drawable;
            return this;
        }

        public Builder setBackPressedAvailable(boolean available) {
            this.backPressedAvailable = available;
            return this;
        }

        public UnifyUiConfig build(Context context) {
            return new UnifyUiConfig(this);
        }
    }
}
