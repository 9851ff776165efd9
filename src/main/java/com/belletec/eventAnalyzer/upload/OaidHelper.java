/*
 * Wraps the MdidSdkHelper device-identifier SDK to obtain an OAID and pass it to a
 * DeviceInfo.DeviceIdCallback. The constructor checks through isSdkPresent that the SDK class can
 * be loaded, which also sets the static sdkAvailable flag that requestIds depends on; if the class
 * is missing, the callback receives null at once. requestIds runs initSdk, which initialises the
 * certificate once per instance, sets a timeout and calls InitSdk with an OaidListener.
 * Identifiers then arrive through that listener, while error codes from InitSdk produce an
 * immediate null result.
 */
package com.belletec.eventAnalyzer.upload;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OaidHelper {

    /**
     * Compared with MdidSdkHelper.SDK_VERSION_CODE in the constructor; a mismatch is only logged
     * and does not block use.
     */
    public static int sdkVersion = 20220815;

    /**
     * Written only by isSdkPresent; until that has returned true, requestIds does nothing.
     */
    private static boolean sdkAvailable;

    /**
     * Static and shared by all instances; while empty, initSdk fills it from the asset named by
     * certAssetName.
     */
    private static String certContent = "";

    /**
     * Passed as the first boolean argument to MdidSdkHelper.InitSdk.
     */
    public boolean oaidEnabled = true;

    private static String certAssetName = "";

    /**
     * Left null when the SDK class is absent; OaidListener checks for that before using it.
     */
    DeviceInfo.DeviceIdCallback callback = null;

    /**
     * Per instance, so each new helper calls InitCert again, though the certificate text stays
     * cached in the static field.
     */
    private boolean certInitialized = false;

    public OaidHelper(DeviceInfo.DeviceIdCallback callback) {
        if (isSdkPresent()) {
            if (MdidSdkHelper.SDK_VERSION_CODE != sdkVersion && FunnyLog.isDebugEnabled()) {
                FunnyLog.info("SDK version not match.");
            }

            this.callback = callback;
        } else {
            callback.onResult(null);
        }
    }

    /**
     * Appends a newline after every line, keeping the line layout of PEM text; any failure,
     * including a missing asset, yields an empty string.
     */
    public static String readAssetText(Context context, String name) {
        try {
            InputStream is = context.getAssets().open(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("loadPemFromAssetFile failed");
            }
            return "";
        }
    }

    /**
     * Catches Throwable so that a missing native library, reported as an Error, is logged and does
     * not propagate.
     */
    public static void loadNativeLibrary() {
        try {
            System.loadLibrary("msaoaidsec");
        } catch (Throwable ex) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info(ex.toString());
            }
        }
    }

    private void initSdk(Context context, boolean getUDID, boolean getOAID, boolean getVAID) {
        // ensure cert init.
        if (!certInitialized) {
            // Only Error subclasses are caught here, such as link failures from the SDK;
            // exceptions would propagate to the caller.
            try {
                // prepare cert content.
                if (TextUtils.isEmpty(certContent)) {
                    certContent = readAssetText(context, certAssetName);
                }
                // Stays false on failure, so the next initSdk call on this instance retries the
                // certificate.
                certInitialized = MdidSdkHelper.InitCert(context, certContent);
            }
            catch (Error e) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.info(e.toString());
                }
            }

            // A failed certificate init is only logged; InitSdk is still called below.
            if (!certInitialized) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.info("getDeviceIds: cert init failed");
                }
            }
        }

        try {
            MdidSdkHelper.setGlobalTimeout(5 * 1000L); // 5 seconds timeout.
        }
        catch (Error e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("setGlobalTimeout exception: " + e.toString());
            }
        }

        int code = 0;
        try {
            // The listener keeps a reference to this helper so it can reach callback when results
            // arrive.
            code = MdidSdkHelper.InitSdk(context, oaidEnabled, getUDID, getOAID, getVAID, new OaidListener(this));
        } catch (Error e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.error(e.toString());
            }

            callback.onResult(null);

            return;
        }

        // Error codes report no id at once; delayed, sync ok and unknown codes are only logged.
        String message;
        if (code == 1008615) {
            if (FunnyLog.isDebugEnabled()) {
                message = "sdk call error";
                FunnyLog.info(message);
            }

            callback.onResult(null);
        } else if (code == 1008611) {
            if (FunnyLog.isDebugEnabled()) {
                message = "manufacturer not supported";
                FunnyLog.info(message);
            }

            callback.onResult(null);
        } else if (code == 1008612) {
            if (FunnyLog.isDebugEnabled()) {
                message = "device not supported";
                FunnyLog.info(message);
            }

            callback.onResult(null);
        } else if (code == 1008613) {
            if (FunnyLog.isDebugEnabled()) {
                message = "failed to load config file";
                FunnyLog.info(message);
            }

            callback.onResult(null);
        } else if (code == 1008614) {
            if (FunnyLog.isDebugEnabled()) {
                message = "resut delay (async)";
                FunnyLog.info(message);
            }

        } else if (code == 1008616) {
            if (FunnyLog.isDebugEnabled()) {
                message = "cert not init or check not pass";
                FunnyLog.info(message);
            }

            callback.onResult(null);
        } else if (code == 1008610) {
            if (!FunnyLog.isDebugEnabled()) {
                return;
            }

            message = "result ok (sync)";
            FunnyLog.info(message);

        } else {
            if (!FunnyLog.isDebugEnabled()) {
                return;
            }

            message = "getDeviceIds: unknown code: " + code;
            FunnyLog.info(message);

        }
    }

    public static void setCertContent(String content) {
        certContent = content;
    }

    public static void setCertAssetName(String name) {
        certAssetName = name;
    }

    /**
     * Writes sdkAvailable as a side effect, so requestIds works only after this has run, as the
     * constructor does.
     */
    public static boolean isSdkPresent() {
        boolean sdkPresent;
        try {
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            sdkPresent = true;
        } catch (Throwable ex) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info(ex.toString());
            }

            sdkPresent = false;
        }

        sdkAvailable = sdkPresent;
        return sdkPresent;
    }

    public void requestIds(Context context) {
        if (!sdkAvailable) {
            return;
        }

        // Passes true for the getUDID flag and false for the getOAID and getVAID flags.
        initSdk(context, true, false, false);
    }

}
