package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * 资源工具
 */
public class PnHelper {

    /**
     * Resource id by name in the app's package; 0 when there is no such resource.
     */
    public static int getIdentifier(String name, String type) {
        return PnApplication.mPnApplication.getResources()
                .getIdentifier(name, type, PnApplication.mPnApplication.getPackageName());
    }
}
