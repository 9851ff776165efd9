/*
 * Holds an Activity and uses it both as the Context and as the launcher for
 * startActivityForResult, so results return to that Activity's onActivityResult.
 */
package com.pn.sdk.permissions.baselibrary.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 以Activity启动页面
 */
public class ActivitySource {

    private final Activity mActivity;

    public ActivitySource(Activity activity) {
        this.mActivity = activity;
    }

    public Context getContext() {
        return mActivity;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mActivity.startActivityForResult(intent, requestCode);
    }
}
