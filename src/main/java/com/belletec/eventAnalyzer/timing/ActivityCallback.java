/*
 * Single-method callback that is handed an Activity once it is ready.
 */
package com.belletec.eventAnalyzer.timing;

import android.app.Activity;

public interface ActivityCallback {
    void onActivityReady(Activity activity);
}
