/*
 * Gets the device OAID from the MdidSdkHelper SDK and passes it to an AppIdsUpdater. The
 * constructor loads the native library only when the CPU ABI is not x86 and records this in
 * isArchSupport. getDeviceIds then initializes the certificate from the "oaid_cert" config, until
 * that succeeds, and starts InitSdk. For the return codes after which the SDK will not call back,
 * it calls onSupport itself with an empty IdSupplierImpl. onSupport reads the ids only when the
 * architecture is supported, stores the support, limit and permission flags, and hands the OAID,
 * which may be null, to the updater. Timing uses static nanoTime fields that all instances share.
 */
package com.pn.sdk.thirdHelper;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class OaidHelper  implements IIdentifierListener {
    private static final String TAG = "PnSDK "+ OaidHelper.class.getSimpleName();

    // 当前OaidHelper支持的SDK版本号
    public static final int HELPER_VERSION_CODE = 20240310;
    /**
     * Becomes true only when InitCert returns true; after that, later getDeviceIds calls skip
     * certificate setup.
     */
    private boolean isCertInit = false;
    // 系统api是否对该平台和cpu架构上有支持
    private boolean isArchSupport = false;
    /**
     * Receives the OAID from onSupport; when it is null, onSupport returns before reporting
     * anything or updating any flag.
     */
    private final AppIdsUpdater appIdsUpdater;
    private boolean isSupported = false;
    private boolean isLimited = false;
    private boolean isSupportRequestOAIDPermission = false;//移动广告联盟的oaid扩展接口是否有效，电信广告联盟开发者扩展接口
    /**
     * Passed to InitSdk as its logging switch; it starts from PnLog.DEBUG.
     */
    public  boolean isSDKLogOn = PnLog.DEBUG;
    /**
     * These hold System.nanoTime() values. They are static, so all instances
     * share them.
     */
    public static long startTimeNanos = 0;
    public static long endTimeNanos = 0;
    /**
     * loadLibrary runs first because the version check reads the isArchSupport value it sets; a
     * version mismatch is only logged and construction carries on.
     */
    public OaidHelper(AppIdsUpdater updater) {
        loadLibrary("msaoaidsec");
        // loadLibrary函数会判断当前是否支持该平台和cpu架构
        if (isArchSupport && MdidSdkHelper.SDK_VERSION_CODE != HELPER_VERSION_CODE) {
            PnLog.e(TAG, "SDK version not match. OaidSDK: " + MdidSdkHelper.SDK_VERSION_CODE + " OaidHelper:" + HELPER_VERSION_CODE);
        }

        appIdsUpdater = updater;
        
    }


    
    /**
     * Reads ro.product.cpu.abi through the hidden SystemProperties class by reflection. An empty
     * value counts as non-x86. If reflection or the load throws, isArchSupport is false and the
     * native library is not loaded. Every Throwable is caught, so construction does not fail here.
     */
    private void loadLibrary(String libname) {
        //获取系统api接口
        try {
            final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            final Method get = SystemProperties.getMethod("get", String.class, String.class);
            //如果cpu是x86类型的，则不加载
            final String cpuChip = (String) get.invoke(SystemProperties, "ro.product.cpu.abi", "");
            // Any ABI string containing "x86", such as "x86_64", is treated as x86 and the library
            // is not loaded.
            if (cpuChip.contains("x86")) {
                isArchSupport = false;
            } else {
                isArchSupport = true;
                PnLog.d(TAG, "System.loadLibrary(" + libname + ")");
                //load oaid lib
                System.loadLibrary(libname);

            }
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
            isArchSupport = false;
        }

        if (!isArchSupport) {//出现x86的cpu
            PnLog.w(TAG, "Arch: x86");
        } else {
            PnLog.i(TAG,"Arch: Not x86");
        }
    }

    /**
     * Only the OAID flag is true here, so VAID and AAID are not requested.
     */
    public void getDeviceIds(final Context cxt) {
        // getDeviceIds函数需要被调用到，SDK才会开始获取，这里仅获取OAID
        PnLog.d(TAG, "getDeviceIds() ");
        getDeviceIds(cxt, true, false, false);
    }

    private void getDeviceIds(final Context cxt, boolean getOAID, boolean getVAID, boolean getAAID) {
        startTimeNanos = System.nanoTime();
        if (!isCertInit) {
            try {
                startTimeNanos = System.nanoTime();
                // With an empty config value InitCert is not called and isCertInit stays false, so
                // every call reads the config again.
                String oaid_cert = PnConfigParameterUtil.getConfig("oaid_cert");//获取证书代码字符串
                if(!TextUtils.isEmpty(oaid_cert)){
                    PnLog.d(TAG, "OIAD初始化证书");
                    PnLog.d(TAG, "证书字符串：" + PnUtils.replaceStar(oaid_cert));
                    // isCertInit takes InitCert's return value; an Error thrown by it is printed
                    // and leaves the flag false.
                    isCertInit = MdidSdkHelper.InitCert(cxt, oaid_cert);
                }else {
                    PnLog.d(TAG,  "证书字符串空");
                }

            } catch (final Error e) {
                e.printStackTrace();
            }
            if (!isCertInit) {
                PnLog.w(TAG, "getDeviceIds: cert init failed");
            }
        }
        // If InitSdk throws, this becomes the SDK's call-error code, answered below with an empty
        // supplier.
        int errCode = 0;
        try {
            try {
                // An Error from setting the 5000 ms timeout is printed only, and InitSdk still
                // runs.
                MdidSdkHelper.setGlobalTimeout(5000);
            } catch (Error err) {
                err.printStackTrace();
            }
            // 方法调用后，需要时间去获取，不会立即返回结果
            errCode = MdidSdkHelper.InitSdk(cxt, isSDKLogOn, getOAID, getVAID, getAAID, this);
        } catch (final Error e) {
            e.printStackTrace();
            errCode = 1008615;
        } finally {
            PnLog.d(TAG, "Time Consume:" + (endTimeNanos-startTimeNanos));
        }
        // Built on the calling thread and passed to onSupport in the branches that call it, so the
        // updater is still called even when the SDK will not call back.
        final IdSupplierImpl idSupplier = new IdSupplierImpl();//用来模拟构造当前线程中调用onSupport方法得到的IdSupplier
        // 根据返回值check错误码
        if (errCode == 1008616) {
            PnLog.w(TAG, "证书未初始化或证书无效，SDK内部不会回调onSupport");
            // Only this branch also stores "CERT_ERROR" under the "oaid" key in PnSP.
            PnSP.put("oaid", "CERT_ERROR");
            this.onSupport(idSupplier);
        } else if (errCode == 1008612) {
            PnLog.w(TAG, "不支持的设备, SDK内部不会回调onSupport");
            // 不支持的设备，自行构造IdSupplier回调onSupport
            this.onSupport(idSupplier);
        } else if (errCode == 1008613) {
            PnLog.w(TAG, "加载配置文件出错, SDK内部不会回调onSupport");
            this.onSupport(idSupplier);
        } else if (errCode == 1008611) {
            PnLog.w(TAG, "不支持的设备厂商, SDK内部不会回调onSupport");
            this.onSupport(idSupplier);
        } else if (errCode == 1008614) {
            // For this code, for the next one and for unknown codes the helper does not call
            // onSupport; the updater hears only from the SDK's own callback.
            PnLog.i(TAG, "获取接口是异步的，SDK内部会回调onSupport");
        } else if (errCode == 1008610) {
            PnLog.i(TAG, "获取接口是同步的，SDK内部会回调onSupport");
        } else if (errCode == 1008615) {
            PnLog.w(TAG, "sdk调用出错, SDK内部不会回调onSupport");
            this.onSupport(idSupplier);
        } else {
            PnLog.w(TAG, "getDeviceIds: unknown code: " + errCode);
        }
    }


    @Override
    public void onSupport(IdSupplier ids) {
        //此接口处理结果中获取到的id可能为空，需要业务自行判断处理
        String oaid = null, vaid = null, aaid = null;
        boolean support = false;
        boolean limit = false;

        // A null supplier or updater returns before any flag is set, so the getters keep the
        // values from an earlier call.
        if (ids == null) {
            PnLog.w(TAG, "onSupport: supplier is null");
            return;
        }

        if (appIdsUpdater == null) {
            PnLog.w(TAG, "onSupport: callbackListener is null");
            return;
        }

        // 只有cpu架构支持的情况下才获取id
        endTimeNanos = System.nanoTime();
        // On x86, or when the library load threw, the ids are not read: support and limit stay
        // false, oaid stays null, and the updater receives null.
        if (isArchSupport) {
            support = ids.isSupported();
            limit = ids.isLimited();
            oaid = ids.getOAID();
            vaid = ids.getVAID();
            aaid = ids.getAAID();
        }


        // Nanoseconds are converted to milliseconds; for example, a difference of 12,500,000 ns
        // gives 12.5 ms.
        float useTimeMs = ((float)(endTimeNanos - startTimeNanos))/1000000f;
        String idsStr = "support: " + (support ? "true" : "false") +
        	"\nlimit: " + (limit ? "true" : "false") +
            "\nIs arch Support: " + (!isArchSupport ? "false" : "true") +
        	"\nOAID: " + oaid +
            "\nVAID: " + vaid +
            "\nAAID: " + aaid +
            "\nTime Consume: " + useTimeMs + "ms\n";


        PnLog.d(TAG, "onSupport: ids: \n" + idsStr);
        setIsSupported(support);
        setIsLimited(limit);

        // This flag is read from the supplier even when isArchSupport is false, unlike the ids
        // above.
        setSupportRequestOAIDPermission(ids.isSupportRequestOAIDPermission());

        appIdsUpdater.onIdsValid(oaid);


    }


    /**
     * Returns raw nanoseconds from the shared static fields, so the value reflects the latest run
     * of any instance.
     */
    public long getTimeConsume(){
        return endTimeNanos-startTimeNanos;
    }
    /**
     * 从assetDir读取证书
     *
     * @param context  执行上下文
     * @param certName assets目录放置的cert文件，assets路径下的相对路径，如"xxx.cert.m"
     * @return pem证书
     */
    public static String loadPemFromAssetFile(Context context, String certName) {
        // Each line is appended with "\n", so the result ends in a newline even when the file does
        // not; an IOException gives "".
        try {
            InputStream is = context.getAssets().open(certName);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));

            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = in.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            in.close();
            return builder.toString();
        } catch (IOException e) {
            PnLog.e(TAG, "loadPemFromAssetFile failed");
            return "";
        }
    }


    // 返回cpu架构是否支持
    public boolean isArchSupport() {
        return isArchSupport;
    }

    /**
     * oaid扩展接口
     *
     * @param context      上下文对象
     * @param callbackListener 电信广告联盟开发者扩展接口：IPermissionCallbackListener：权限请求结果回调监听
     */
    public void requestOAIDPermission(Context context, IPermissionCallbackListener callbackListener) {
        MdidSdkHelper.requestOAIDPermission(context, callbackListener);
    }

    public boolean getIsSupported() {
        return isSupported;
    }

    public boolean setIsSupported(boolean supported) {
        // Returns the value just assigned.
        return isSupported = supported;
    }
    public boolean getIsLimited() {
        return isLimited;
    }

    public boolean setIsLimited(boolean Limited) {
        return isLimited = Limited;
    }

    public boolean getIsSupportRequestOAIDPermission() {
        return isSupportRequestOAIDPermission;
    }
    public void setSupportRequestOAIDPermission(boolean supportRequestOAIDPermission) {
        isSupportRequestOAIDPermission = supportRequestOAIDPermission;
    }

    /**
     * onIdsValid can receive null when the ids were not read or the SDK returned none.
     */
    public interface AppIdsUpdater {
        void onIdsValid(String ids);
    }
}
