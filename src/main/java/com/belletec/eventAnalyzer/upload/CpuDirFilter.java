/*
 * Accepts only entries whose whole name is "cpu" followed by digits, such as cpu0 or cpu12, so
 * cpufreq or cpuidle are skipped.
 */
package com.belletec.eventAnalyzer.upload;

import java.io.File;
import java.io.FilenameFilter;

class CpuDirFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.matches("cpu[0-9]+");
    }
}
