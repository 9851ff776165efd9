/*
 * Puts tasks a ThreadPoolExecutor rejects back on its queue, blocking the submitting thread until
 * there is room; after shutdown or a failed put, the task is dropped.
 */
package com.belletec.eventAnalyzer.upload;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class RequeueRejectedExecutionHandler implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
            if (!executor.isShutdown()) {
                executor.getQueue().put(r);
            }
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.error("CustomRejectedExecHandler: " + e.getMessage());
            }
        }
    }
}
