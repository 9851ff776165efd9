/*
 * Process-wide singleton that runs Runnable tasks on thread pools created lazily and cached under
 * a string key. execute and executeAllowingCoreTimeout both go through the synchronized
 * getExecutor, which creates or reuses the pool for the key. Each call reapplies the core-thread
 * timeout flag, so the latest caller's choice holds for that key. Errors are logged and swallowed,
 * and a task is silently dropped if no pool could be obtained.
 */
package com.belletec.eventAnalyzer.upload;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor
{
    private HashMap<String, ThreadPoolExecutor> executorMap = new HashMap<>();
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static TaskExecutor instance = null;

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private synchronized ThreadPoolExecutor getExecutor(String threadPoolKey, boolean coreThreadIdleTimeoutEnabled) {
        try {
            ThreadPoolExecutor threadPool = executorMap.get(threadPoolKey);
            if (threadPool == null) {
                // Extra tasks queue behind the 4 core threads; only with 128 queued does the pool
                // grow toward 8 threads. For example, the 133rd concurrent task starts a fifth
                // thread, and the 137th goes to RequeueRejectedExecutionHandler.
                threadPool = new ThreadPoolExecutor(4,
                        8,
                        30,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue(128),
                        Executors.defaultThreadFactory(),
                        new RequeueRejectedExecutionHandler());
            }

            // Turning this on needs a keep-alive above zero, which the 30 seconds above provides.
            threadPool.allowCoreThreadTimeOut(coreThreadIdleTimeoutEnabled);

            executorMap.put(threadPoolKey, threadPool);
            return threadPool;
        } catch (Exception ex) {
            if (FunnyLog.isDebugEnabled())
            {
                FunnyLog.error("threadPoolService error: "+ex.getMessage());
            }

        }

        // Reached only when building or configuring the pool threw.
        return null;
    }

    public void execute(String threadPoolKey, Runnable command) {
        // Lets idle core threads end after the 30-second keep-alive.
        executeAllowingCoreTimeout(threadPoolKey, command, true);
    }

    public void executeAllowingCoreTimeout(String threadPoolKey, Runnable command, boolean coreThreadIdleTimeoutEnabled) {
        try {
            ThreadPoolExecutor threadPool = getExecutor(threadPoolKey, coreThreadIdleTimeoutEnabled);
            if (threadPool != null) {
                threadPool.execute(command);
            }
        } catch (Exception ex) {
            if (FunnyLog.isDebugEnabled())
            {
                FunnyLog.error("threadPoolService error: "+ex.getMessage());
            }
        }
    }
}
