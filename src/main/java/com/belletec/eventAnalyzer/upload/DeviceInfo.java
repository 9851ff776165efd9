/*
 * Gathers device facts for event reporting: hardware figures read from /sys and platform services,
 * screen size, carrier, storage, RAM and a persistent device id. fetchDeviceId returns the cached
 * preference value. If none is cached, it tries IMEI, Android ID, advertising ID and finally
 * OaidHelper, and DeviceIdCacheCallback hashes and stores the result. Several getters swallow
 * errors and return a neutral value such as 0, 1, "unknown" or a (0, 0) pair.
 */
package com.belletec.eventAnalyzer.upload;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belletec.eventAnalyzer.collect.cpuinfo.CpuInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public final class DeviceInfo {
    /**
     * Parses the first line of the file as a float. A missing file, an empty file (readLine gives
     * null) or non-numeric text returns 0.
     */
    public static float readFloatFromFile(String filePath) {
        float result = 0F;
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile(filePath, "r");
            result = Float.parseFloat(reader.readLine().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                FunnyLog.warn(e.toString());
            }
        }

        return result;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.error(e.getMessage());
            }
            return "unknown";
        }
    }

    /**
     * When an id is stored, it is already hashed and goes straight to the callback. Otherwise the
     * fallback chain runs, wrapped so that its answer is hashed and saved before the callback sees
     * it.
     */
    public static void fetchDeviceId(Context context, final DeviceIdCallback callback) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        String deviceID = preferenceStore.getString("device_id", null);
        if (TextUtils.isEmpty(deviceID)) {
            // 获取厂商唯一标识
            resolveDeviceIdFallback(context, new DeviceIdCacheCallback(preferenceStore, callback));
        } else {
            callback.onResult(deviceID);
        }
    }

    public static int getCpuCoreCount() {
        // From API 17 the runtime processor count is used. Earlier versions count the cpuN
        // directories, so an empty listing gives 0, and a failed listing gives 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        }

        try {
            File file = new File("/sys/devices/system/cpu/");
            // 过滤出 cpu 数量
            File[] files = file.listFiles(new CpuDirFilter());
            if (files != null) {
                return files.length;
            }
        } catch (Exception e) {
            FunnyLog.info(e.toString());
            return 1;
        }

        return 1;
    }

    public static String getDeviceName(Context ctx) {
        String deviceName = null;

        try {
            ContentResolver resolver = ctx.getContentResolver();
            deviceName = Settings.Global.getString(resolver, Settings.Global.DEVICE_NAME);
            // A user-set name that merely equals the model string becomes "". An unset setting or
            // an exception leaves null.
            if (!TextUtils.isEmpty(deviceName) && !Build.MODEL.equals("unknown")) {
                if (deviceName.equals(Build.MODEL)) {
                    deviceName = "";
                }
            }
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
        }

        return deviceName;
    }

    /**
     * Stops at the first non-empty source, in the order IMEI, Android ID, advertising ID.
     * OaidHelper receives the callback only when all three are empty.
     */
    private static void resolveDeviceIdFallback(Context context, final DeviceIdCallback callback) {
        final String imeiID = DeviceIdUtils.getImei(context);
        if (!TextUtils.isEmpty(imeiID)) {
            callback.onResult(imeiID);
            return;
        }

        final String androidID = DeviceIdUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(androidID)) {
            callback.onResult(androidID);
            return;
        }

        final String gaid = DeviceIdUtils.getAdvertisingId(context);
        if (!TextUtils.isEmpty(gaid)) {
            callback.onResult(gaid);
            return;
        }

        OaidHelper oaidHelper = new OaidHelper(callback);
        oaidHelper.requestIds(context);
    }

    public static double getMaxCpuFreqGhz() {

        double maxFrequencyInGhz = 0D;
        try {
            File file = new File("/sys/devices/system/cpu/");
            // 过滤出cpu数量
            File[] files = file.listFiles(new CpuDirFilter());
            if (files == null) {
                return maxFrequencyInGhz;
            }

            float cpuMaxFreq = 0F;
            // Keeps the highest maximum frequency across all cores; an unreadable core reads as 0.
            for (File f : files) {
                String filePath = f.getAbsolutePath() + "/cpufreq/cpuinfo_max_freq";
                float maxFreq = readFloatFromFile(filePath);

                if (maxFreq > cpuMaxFreq) {
                    cpuMaxFreq = maxFreq;
                }
            }

            // The sysfs value is in kHz, so two divisions by 1000 give GHz, then it is rounded to
            // two decimals: 2841600 → 2.8416 → 284.16 → 284 → 2.84. Locale.CHINA keeps '.' as the
            // decimal separator so parseDouble accepts the text.
            maxFrequencyInGhz = Double.parseDouble(String.format(Locale.CHINA, "%.2f", Math.round(cpuMaxFreq / 1000 / 1000 * 100) / 100F));
        } catch (Exception e) {
            FunnyLog.warn(e.toString());
        }

        return maxFrequencyInGhz;
    }

    /**
     * Returns width then height in pixels, or (0, 0) when the window service is missing or throws.
     */
    public static Pair getScreenMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return new Pair(0, 0);
            }
            // getRealMetrics counts the full display including system bars; before API 17 only
            // getMetrics exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            } else {
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            }
        } catch (Exception e) {
            FunnyLog.error("getDisplayMetrics error" + e.getMessage());
            return new Pair(0, 0);
        }
        return new Pair(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static String getCpuName() {
        return CpuInfo.getCpuName();
    }

    public static String getCarrierName(Context context) {
        String carrierName;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();

        // getSimOperator gives MCC plus MNC. The mainland codes listed map to fixed carrier names,
        // other codes use the SIM operator name, and an empty code yields "unknown".
        if (operator.length() > 0) {
            switch (operator) {
                case "46000":
                case "46002":
                case "46007":
                case "46008":
                    carrierName = "中国移动";
                    break;
                case "46001":
                case "46006":
                case "46009":
                case "46010":
                    carrierName = "中国联通";
                    break;
                case "46003":
                case "46005":
                case "46011":
                    carrierName = "中国电信";
                    break;
                case "46004":
                    carrierName = "中国卫通";
                    break;
                case "46020":
                    carrierName = "中国铁通";
                    break;
                default:
                    carrierName = telephonyManager.getSimOperatorName();
                    break;
            }
        } else {
            carrierName = "unknown";
        }

        return carrierName;
    }

    public static float getStorageTotalGb() {
        try {
            File sdcardFile = Environment.getExternalStorageDirectory();
            String path = sdcardFile.getPath();
            StatFs statFs = new StatFs(path);
            long blockSize = statFs.getBlockSizeLong();
            long blockCount = statFs.getBlockCountLong();
            float bytesPerGb = (float) 1024 * 1024 * 1024;
            // The product is computed in long bytes and then rounded up to whole GiB, so
            // 64,000,000,000 bytes / 1,073,741,824 ≈ 59.6 gives 60.
            return (float) Math.ceil(blockSize * blockCount / bytesPerGb);
        } catch (Exception e) {
            return 0F;
        }
    }

    public static float getRamTotalGb(Context context) {
        float result = 0F;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            float bytesPerGb = (float) 1024 * 1024 * 1024;
            // Rounds up to whole GiB: 3,900,000,000 bytes ≈ 3.63 gives 4. Below API 16 the result
            // stays 0.
            result = (float) Math.ceil(memoryInfo.totalMem / bytesPerGb);
        }
        return result;
    }

    public interface DeviceIdCallback {
        void onResult(String deviceId);
    }
}
