/*
 * Static logger that writes to Android Log under one fixed tag, with state shared through the
 * static level field. error, info and warn print only when setLogLevel has stored 2. In that case
 * each message is prefixed with its caller's file, method, line and thread id.
 */
package com.belletec.eventAnalyzer.upload;

import android.util.Log;

public final class FunnyLog {
    private static String tag = "FunnyDBLog";

    // 1: 默认级别, 2: 调试级别
    private static int level = 1;

    /**
     * Any int is accepted, but only 2 enables output, so every other value silences all three log
     * methods.
     */
    public static void setLogLevel(int level) {
        FunnyLog.level = level;
    }

    public static void error(String str) {
        if (!isDebugEnabled()) {
            return;
        }

        // A null message is dropped silently instead of being logged.
        if (str == null) {
            return;
        }

        // The debug check above already requires level 2, so any message that reaches this point
        // is always prefixed.
        if (level == 2) {
            StringBuilder strBuilder = new StringBuilder();
            str = strBuilder.append(callerLocation()).append(" :").append(str).toString();
        }

        Log.e(tag, str);
    }

    public static boolean isDebugEnabled() {
        return level == 2;
    }

    /**
     * Index 0 is this method and 1 is error, info or warn, so index 2 is the code that called the
     * logger. The prefix looks like "File.java:method:42:ThreadId: 7".
     */
    private static String callerLocation() {
        // Index 2 is correct only while callerLocation is called directly from a logging method,
        // so adding a wrapper in between would report the wrong caller.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(stackTrace[2].getFileName()).append(":");
        strBuilder.append(stackTrace[2].getMethodName()).append(":");
        strBuilder.append(stackTrace[2].getLineNumber()).append(":");

        Thread currentThread = Thread.currentThread();
        return strBuilder.append("ThreadId: ").append(currentThread.getId()).toString();
    }

    public static void info(String str) {
        if (!isDebugEnabled()) {
            return;
        }

        if (str == null) {
            return;
        }

        if (level == 2) {
            StringBuilder strBuilder = new StringBuilder();
            str = strBuilder.append(callerLocation()).append(" :").append(str).toString();
        }

        Log.i(tag, str);
    }

    public static void warn(String str) {
        if (!isDebugEnabled()) {
            return;
        }

        if (str == null) {
            return;
        }

        if (level == 2) {
            StringBuilder strBuilder = new StringBuilder();
            str = strBuilder.append(callerLocation()).append(" :").append(str).toString();
        }

        Log.w(tag, str);
    }
}
