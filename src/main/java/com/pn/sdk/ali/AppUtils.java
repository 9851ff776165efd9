package com.pn.sdk.ali;

import android.content.Context;

import com.pn.sdk.utils.PnLayout;

/**
 * Sizes for the one-tap login page: dp and px conversions (rounded) and the screen height, from
 * PnLayout's screen metrics.
 */
public class AppUtils {

    public static int px2dp(Context context, float px) {
        return (int) (px / PnLayout.getMetrics(context).density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * PnLayout.getMetrics(context).density + 0.5f);
    }

    public static int getPhoneHeightPixels(Context context) {
        return PnLayout.getMetrics(context).heightPixels;
    }
}
