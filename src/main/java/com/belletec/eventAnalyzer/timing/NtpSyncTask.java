/*
 * Runs once on NtpClock's background thread. It queries each server in order with a 3000 ms
 * timeout and stops at the first one that answers.
 */
package com.belletec.eventAnalyzer.timing;

import android.os.SystemClock;

import com.belletec.eventAnalyzer.upload.FunnyLog;

class NtpSyncTask implements Runnable {
    NtpSyncTask(NtpClock ntpClock) {
        this.clock = ntpClock;
        sntpClient = new SntpClient();
    }

    final NtpClock clock;
    final SntpClient sntpClient;
    @Override
    public void run() {
        for (String server : clock.servers) {
            boolean success = sntpClient.requestOffset(server, 3000);
            if (!success) {
                continue;
            }
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("offset from " + server + " is: " + sntpClient.getOffset());
            }
            // clock.offset receives the corrected absolute time in ms (current device time plus
            // the server offset), not a difference. elapsedBase is written second because
            // NtpClock.toDate treats a nonzero elapsedBase as synchronized. If no server answers,
            // both fields stay 0.
            clock.offset = System.currentTimeMillis() + sntpClient.getOffset();
            clock.elapsedBase = SystemClock.elapsedRealtime();
            break;
        }
    }
}
