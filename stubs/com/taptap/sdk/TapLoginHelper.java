package com.taptap.sdk;

import android.app.Activity;

import com.tapsdk.bootstrap.TapBootstrap;

/**
 * Stand-in for the TapTap SDK (sign-in). The TapTap user is played by the host: it sets the
 * account that signs in, or an error; with neither, the user cancels. startTapLogin answers
 * through the registered callback.
 */
public class TapLoginHelper {
    /** The token of the TapTap account that signs in; with none, the user cancels. */
    public static volatile AccessToken account;
    /** When set, sign-in fails with this error. */
    public static volatile String error;

    private static volatile TapLoginResultCallback callback;

    public static void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        TapLoginResultCallback cb = callback;
        if (cb == null) {
            return;
        }
        if (TapBootstrap.getConfig() == null) {
            cb.onLoginError(new AccountGlobalError("TapBootstrap not initialized"));
        } else if (error != null) {
            cb.onLoginError(new AccountGlobalError(error));
        } else if (account != null) {
            cb.onLoginSuccess(account);
        } else {
            cb.onLoginCancel();
        }
    }

    public static void logout() {
        // The stand-in keeps no session.
    }

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }
}
