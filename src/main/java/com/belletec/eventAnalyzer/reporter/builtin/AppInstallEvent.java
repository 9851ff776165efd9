/*
 * Sends #app_install once per stored install time. shouldReportInstall checks for a stored
 * first-install time. toJson reads the package's first install time and stores it, so later checks
 * return false. If reading package info throws, nothing is stored and the next check reports
 * again.
 */
package com.belletec.eventAnalyzer.reporter.builtin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belletec.eventAnalyzer.reporter.event.Event;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.PreferenceStore;

import org.json.JSONObject;

public class AppInstallEvent implements Event
{
    private static final String TAG = "d";

    public String getEventName() {
        return "#app_install";
    }

    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        PackageManager packageManager = context.getPackageManager();
        try {
            String package_name = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(package_name, 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            // Debug-only logging. isNotUpdated is true when the first install time and the last
            // update time match.
            if(FunnyLog.isDebugEnabled()) {
                boolean isNotUpdated = false;
                if(firstInstallTime == packageInfo.lastUpdateTime) {
                    isNotUpdated = true;
                }
                
                FunnyLog.info(TAG + " app first install time: " + packageInfo.firstInstallTime);
                FunnyLog.info(TAG + " app last update time: " + packageInfo.lastUpdateTime);
                FunnyLog.info(TAG + " is not updated: " + isNotUpdated);
            }
            jsonObject.put("#install_time", firstInstallTime);
            PreferenceStore preferenceStore = new PreferenceStore(context);
            preferenceStore.putLong("app_first_install_time", firstInstallTime);
        } catch (Throwable e) {
            if(FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
        }

        return jsonObject;
    }

    /**
     * Returns true only while the stored value is absent or 0.
     */
    public  boolean shouldReportInstall(Context context) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        long firstInstallTime = preferenceStore.getLong("app_first_install_time", 0L);
        if(firstInstallTime == 0) {
            return true;
        }
        return false;
    }
}
