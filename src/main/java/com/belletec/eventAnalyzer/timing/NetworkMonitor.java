/*
 * Keeps the current network type string up to date by registering a connectivity-change receiver
 * on the given context during construction.
 */
package com.belletec.eventAnalyzer.timing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.belletec.eventAnalyzer.upload.FunnyLog;

public final class NetworkMonitor {
    Context context;
    private boolean registered = false;
    private volatile boolean enabled = true;
    public String networkType;
    private BroadcastReceiver receiver;

    public NetworkMonitor(Context context) {
        // "INIT" stays until the first connectivity broadcast arrives, or for good if the context
        // is null or registration fails.
        networkType = "INIT";
        receiver = new NetworkChangeReceiver(this);
        this.context = context;
        if (context == null) return;
        if (registered) return;

        try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            this.context.registerReceiver(receiver, filter);

            registered = true;
        } catch (Exception ignored) {
            // A failed registration is only logged; the monitor stays usable but its type never
            // changes from "INIT".
            FunnyLog.error("ReceiverMsg. registerReceiver error");
        }

    }
}
