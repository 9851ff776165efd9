package com.bytedance.applog;

/**
 * Stand-in for the ByteDance AppLog SDK's logger hook (analytics/attribution service).
 */
public interface ILogger {
    void log(String msg, Throwable t);
}
