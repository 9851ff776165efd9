/*
 * Loads the native cpuinfo library once, when the class initializes, and exposes its CPU-name
 * function.
 */
package com.belletec.eventAnalyzer.collect.cpuinfo;

public class CpuInfo {

    static {
        System.loadLibrary("cpuinfo");
    }

    public static native String getCpuName();

}
