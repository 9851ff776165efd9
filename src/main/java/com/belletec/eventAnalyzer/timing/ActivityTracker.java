/*
 * Detects app foreground and background transitions from activity lifecycle callbacks. Started
 * activities are kept as weak references in a list. When the list goes from empty to one entry, a
 * foreground event is reported if AppForegroundEvent allows it. When a stop empties the list, the
 * background start time is recorded and a background event is reported. Resumed and paused also
 * add an untracked activity, which covers trackers registered after an activity had already
 * started. currentActivity follows the latest created or started activity and is cleared when the
 * app goes to background.
 */
package com.belletec.eventAnalyzer.timing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.belletec.eventAnalyzer.FunnyBridge;
import com.belletec.eventAnalyzer.reporter.builtin.AppBackgroundEvent;
import com.belletec.eventAnalyzer.reporter.builtin.AppForegroundEvent;
import com.belletec.eventAnalyzer.upload.FunnyLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak references let destroyed activities be garbage-collected; their cleared entries are
     * removed only during containsActivity scans.
     */
    private final List<WeakReference<Activity>> resumedActivities = new ArrayList<>();
    private WeakReference<Activity> currentActivity;
    private FunnyBridge bridge;
    public ActivityTracker(FunnyBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Matches by identity. With remove set, only the first match is removed. Cleared references
     * are dropped on the way.
     */
    private boolean containsActivity(Activity activity, boolean remove) {
        for (Iterator<WeakReference<Activity>> it = resumedActivities.iterator(); it.hasNext(); ) {
            final Activity ac = it.next().get();
            if (ac == null) {
                it.remove();
                continue;
            }

            if (ac == activity) {
                if (remove) {
                    it.remove();
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {


        // Reaching pause without being tracked means the start was missed. The activity is added
        // and, if it is the only entry, treated as the move to foreground.
        if (!containsActivity(activity, false)) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.warn(activity.getLocalClassName() + " sdk init in the onActivityPaused step");
            }
            resumedActivities.add(new WeakReference<>(activity));
            if (resumedActivities.size() == 1 && AppForegroundEvent.shouldReportForeground()) {
                AppForegroundEvent.reportForeground(activity, currentActivity);
            }

        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!containsActivity(activity, false)) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.warn(activity.getLocalClassName() + " sdk init in the onActivityResumed step");
            }
            resumedActivities.add(new WeakReference<>(activity));
            if (resumedActivities.size() == 1) {
                if (AppForegroundEvent.shouldReportForeground()) {
                    AppForegroundEvent.reportForeground(activity, currentActivity);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);


        // Checked before adding, so the foreground report fires only on the transition from no
        // tracked activities. Example: A starts (report), B starts (no report), A stops, B stops
        // (background).
        if (resumedActivities.isEmpty()) {
            if (AppForegroundEvent.shouldReportForeground()) {
                AppForegroundEvent.reportForeground(activity, currentActivity);
            }
        }

        // A second start without a stop in between is not added twice; it is only logged.
        if (!containsActivity(activity, false)) {
            resumedActivities.add(new WeakReference<>(activity));
        } else {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.warn(activity.getLocalClassName() + " this activity lifeCycle is abnormal in the onActivityStarted step.");
            }
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // remove is true, so a tracked activity is dropped here before the emptiness check below.
        if (!containsActivity(activity, true) && FunnyLog.isDebugEnabled()) {
            FunnyLog.warn(activity.getLocalClassName() + " sdk may be init in onActivityStopped step");
            return;
        }


        // An empty list means the last visible activity has stopped.
        if (resumedActivities.isEmpty()) {
            currentActivity = null;
            // The background start time is stored before the background report and uses the
            // monotonic elapsedRealtime clock, so later comparisons against elapsedRealtime are
            // unaffected by wall-clock changes.
            AppForegroundEvent.setBackgroundStartTime(SystemClock.elapsedRealtime());
            AppBackgroundEvent.reportBackground();
        }

    }

}
