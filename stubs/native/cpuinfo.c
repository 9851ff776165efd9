/* Stand-in for the native library "cpuinfo" that CpuInfo loads: built for the host by the pom with gcc.
 * getCpuName answers the host's CPU name from /proc/cpuinfo, or "" when it can't be read. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_belletec_eventAnalyzer_collect_cpuinfo_CpuInfo_getCpuName(JNIEnv *env, jclass cls) {
    char line[512], name[512] = "";
    FILE *f = fopen("/proc/cpuinfo", "r");
    if (f) {
        while (fgets(line, sizeof line, f)) {
            char *colon = strchr(line, ':');
            if (colon && (!strncmp(line, "model name", 10) || !strncmp(line, "Hardware", 8))) {
                colon++;
                while (*colon == ' ' || *colon == '\t') colon++;
                strncpy(name, colon, sizeof name - 1);
                name[strcspn(name, "\n")] = 0;
                break;
            }
        }
        fclose(f);
    }
    return (*env)->NewStringUTF(env, name);
}
