/*
 * Broadcast receiver that, on each connectivity change, recomputes the network type through
 * NetworkTypeHelper and writes it into the public field of the NetworkMonitor that owns it.
 */
package com.belletec.eventAnalyzer.timing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belletec.eventAnalyzer.network.NetworkTypeHelper;
import com.belletec.eventAnalyzer.upload.FunnyLog;

class NetworkChangeReceiver extends BroadcastReceiver {
    NetworkChangeReceiver(NetworkMonitor monitor) {
        this.monitor = monitor;
    }
    final NetworkMonitor monitor;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Uses the monitor's stored context, not the broadcast's. Any exception, including one
            // from a null action, is swallowed and leaves the previous type in place.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                monitor.networkType = NetworkTypeHelper.getNetworkType(monitor.context);
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.info("networkType: " + monitor.networkType);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
