/*
 * Holds one debug overlay and one error overlay in static fields, each fed by its own synchronized
 * list capped at 100 messages. Logging and opening do nothing unless PnLog.DEBUG is set. Messages
 * are stored even before an overlay exists. openLogOverlay creates each overlay on first use, then
 * moves both onto the given activity and shows them.
 */
package com.pn.sdk.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogOverlayManager {

    private static final String TAG = "PnSDK LogOverlayManager";
    private static DebugLogOverlay debugLogOverlay;
    private static DebugLogOverlay errorLogOverlay;
    private static List<String> logMessages = Collections.synchronizedList(new ArrayList<>());
    private static List<String> errorLogMessages = Collections.synchronizedList(new ArrayList<>());

    public static void openLogOverlay(Activity activity) {
        openDebugLogOverlay(activity);
        openErrorLogOverlay(activity);
    }

    public static void log(String logStr) {
        if (!PnLog.DEBUG) {
            return;
        }

        // Drops the oldest message before adding, so the list keeps the last 100; the overlay then
        // redraws from this list.
        if (logMessages.size() >= 100) {
            logMessages.remove(0);
        }
        logMessages.add(logStr);

        if (debugLogOverlay != null) {
            debugLogOverlay.log(logStr);
        }
    }

    public static void log_error(String error_logStr) {
        if (!PnLog.DEBUG) {
            return;
        }

        if (errorLogMessages.size() >= 100) {
            errorLogMessages.remove(0);
        }
        errorLogMessages.add(error_logStr);

        if (errorLogOverlay != null) {
            errorLogOverlay.log(error_logStr);
        }
    }

    private static void openDebugLogOverlay(Activity activity) {
        PnLog.d(TAG, "openDebugLogOverlay() called with: activity = [" + activity + "]");
        if (PnLog.DEBUG) {
            if (debugLogOverlay == null) {
                // Created once with the first activity; later calls reuse it and only move it to
                // the new activity.
                debugLogOverlay = new DebugLogOverlay(activity, logMessages, false);
            }
            debugLogOverlay.onActivityChanged(activity);
            debugLogOverlay.show();
        }
    }

    private static void openErrorLogOverlay(Activity activity) {
        PnLog.d(TAG, "openErrorLogOverlay() called with: activity = [" + activity + "]");
        if (PnLog.DEBUG) {
            if (errorLogOverlay == null) {
                errorLogOverlay = new DebugLogOverlay(activity, errorLogMessages, true);
            }
            errorLogOverlay.onActivityChanged(activity);
            errorLogOverlay.show();
        }
    }

    /**
     * Hides only the debug panel; the error panel stays visible.
     */
    public static void closeDebugLogOverlay() {
        if (PnLog.DEBUG && debugLogOverlay != null) {
            debugLogOverlay.hide();
        }
    }
}
