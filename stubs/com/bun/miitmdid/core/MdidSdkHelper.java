package com.bun.miitmdid.core;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Stand-in for the MSA OAID SDK (a device service). The device's OAID is what the host sets in
 * {@link #deviceOaid}: with one, InitSdk answers through the listener at once (sync ok); with
 * none, it returns "device not supported". A missing cert gives "cert not init".
 */
public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20220815;
    public static volatile String deviceOaid;
    private static boolean certOk;

    public static boolean InitCert(Context context, String cert) {
        certOk = !TextUtils.isEmpty(cert);
        return certOk;
    }

    public static void setGlobalTimeout(long timeout) {
        // InitSdk answers at once, so no timeout applies.
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean oaid, boolean vaid, boolean aaid,
                              IIdentifierListener listener) {
        if (!certOk) {
            return 1008616;
        }
        final String id = deviceOaid;
        if (id == null) {
            return 1008612;
        }
        listener.onSupport(new IdSupplier() {
            public boolean isSupported() { return true; }
            public boolean isLimited() { return false; }
            public String getOAID() { return oaid ? id : null; }
            public String getVAID() { return null; }
            public String getAAID() { return null; }
        });
        return 1008610;
    }
}
