package com.belletec.eventAnalyzer.timing;

import android.os.SystemClock;

import java.util.Date;

/**
 * Syncing starts in the constructor. Reads made before the thread finishes use the device clock.
 */
public class NtpClock implements CalibratedClock {
    public NtpClock(String... servers) {
        this.servers = servers;
        this.syncThread.start();
    }

    String[] servers;

    // Volatile: the sync thread sets offset, then elapsedBase, while others read them.
    volatile long offset = 0;
    volatile long elapsedBase = 0;

    private final Thread syncThread = new Thread(new NtpSyncTask(this));

    @Override
    public Date toDate(long elapsedRealtime) {
        // Falls back to the device clock until a server has answered
        if (this.elapsedBase == 0) {
            return new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedRealtime);
        }
        // Example: offset 10000, base 500 and a reading of 800 give 10300.
        return new Date(elapsedRealtime - this.elapsedBase + this.offset);
    }
}
