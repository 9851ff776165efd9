/*
 * Process-wide front end of an event analytics SDK: callers set options and ids, initialize with
 * access keys and an endpoint, then report events and user or device property mutations.
 * initialize registers one signature per channel code and asks DeviceInfo for a device id;
 * InitCallback then builds storage, base info, the sender objects and lifecycle tracking, sets
 * isInit and replays calls queued in mCacheMethods. Until isInit is true, reportEvent and
 * reportCustom only queue their arguments. After that they build JSON envelopes stamped with the
 * NTP-calibrated clock and hand them to mSendMessageWorker. The clock and listener are static;
 * setDeviceId only works before initialization.
 */
package com.belletec.eventAnalyzer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.belletec.eventAnalyzer.cache.CacheMethod;
import com.belletec.eventAnalyzer.callBack.FunnySdkListener;
import com.belletec.eventAnalyzer.data.BaseInfo;
import com.belletec.eventAnalyzer.data.ConfigSettings;
import com.belletec.eventAnalyzer.data.IngestSignature;
import com.belletec.eventAnalyzer.database.EventDataManager;
import com.belletec.eventAnalyzer.report.BatchSendRunnable;
import com.belletec.eventAnalyzer.report.EventReporter;
import com.belletec.eventAnalyzer.timing.ActivityCallback;
import com.belletec.eventAnalyzer.timing.ActivityTracker;
import com.belletec.eventAnalyzer.timing.CalibratedClock;
import com.belletec.eventAnalyzer.timing.NetworkMonitor;
import com.belletec.eventAnalyzer.timing.NtpClock;
import com.belletec.eventAnalyzer.upload.ChannelType;
import com.belletec.eventAnalyzer.upload.DeviceIdUtils;
import com.belletec.eventAnalyzer.upload.DeviceInfo;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.JsonUtils;
import com.belletec.eventAnalyzer.upload.OaidHelper;
import com.belletec.eventAnalyzer.upload.Pair;
import com.belletec.eventAnalyzer.upload.PreferenceStore;
import com.belletec.eventAnalyzer.upload.TimeZoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FunnyDB SDK 桥接类
 */
public class FunnyBridge{

    private static String TAG = "FunnyBridge";

    /**
     * Instance returned by getInstance; init passes it to InitCallback, and registerLifecycle
     * passes it to ActivityTracker, as the bridge they update.
     */
    public static FunnyBridge mFunnyBridge = new FunnyBridge();
    /**
     * Read by postMsgToUnity and at run time by CompleteRunnable, so it must be set through
     * registerNotification before init for the completion message to arrive.
     */
    static FunnySdkListener sFunnySdkListener;

    /**
     * Static, so every instance shares one clock; built lazily by getCalibratedTime or replaced by
     * initNtpServer.
     */
    private static CalibratedClock mCalibratedTime;

    /**
     * One signature per channel code, filled by register; registering the same code again replaces
     * the earlier entry. The map is handed to BatchSendRunnable and EventReporter at init.
     */
    final ConcurrentHashMap<Integer, IngestSignature> signatures = new ConcurrentHashMap<>();
    /**
     * Set to true only by InitCallback.onResult, after the senders exist; while false, report
     * calls are queued instead of sent.
     */
    boolean isInit = false;

    Context mContext = null;

    /**
     * "unknown" works as a sentinel: reportCustom drops user mutations while base info still holds
     * it or an empty string.
     */
    private String mUserId = "unknown";

    private String mChannel = "unknown";

    /**
     * Written by setDeviceId before init and by InitCallback with the fetched id; baseInfoInit
     * copies it into base info, where "unknown" or empty blocks device mutations.
     */
    String mDeviceId = "unknown";

    private ActivityTracker mLifecycleCallbacks = null;
    BatchSendRunnable mSendRunnable = null;
    /**
     * Passed to JsonUtils.putBasicInfo for every event.
     */
    NetworkMonitor mReceiverMsg = null;
    /**
     * Built in InitCallback.onResult before isInit becomes true, so the report and flush paths,
     * which check isInit first, see a non-null reporter.
     */
    EventReporter mSendMessageWorker = null;

    /**
     * Profile read by every report; setters write into it directly and baseInfoInit fills it at
     * init.
     */
    private BaseInfo mBaseInfo = new BaseInfo();

    private boolean isNeedAutoSet = false;

    static {
        // Runs once when the class loads, before any instance or static call, so the OAID native
        // library is loaded before OaidHelper is used.
        OaidHelper.loadNativeLibrary();
        mCalibratedTime = null;
    }

    public BaseInfo getBaseInfo(){
        // Callers get null before initialization.
        if (!isInit) {
            return null;
        }
        if (mBaseInfo == null){
            baseInfoInit();
        }
        return mBaseInfo;
    }

    public FunnyBridge() {
    }

    /**
     * Needs mContext set. Any exception is logged and stops the fill part-way, so fields after the
     * failing call keep their earlier values.
     */
    final void baseInfoInit() {
        if (mBaseInfo == null){
            return;
        }
        try {
            mBaseInfo.deviceId = mDeviceId;
            mBaseInfo.userId = mUserId;
            if (!"unknown".equals(mBaseInfo.userId)){
                isNeedAutoSet = true;
            }
            mBaseInfo.channel = mChannel;
            mBaseInfo.sdkType = "Android";
            mBaseInfo.sdkVersion = "0.9.2";
            mBaseInfo.deviceModel = Build.MODEL;
            mBaseInfo.manufacturer = Build.MANUFACTURER;

            Pair screenMetrics = DeviceInfo.getScreenMetrics(mContext);
            // The metrics pair is read by orientation: in portrait the first element is width and
            // the second height, in landscape they swap, e.g. (1080, 2340) gives width 1080 and
            // height 2340 in portrait, but width 2340 and height 1080 in landscape.
            boolean isPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            mBaseInfo.screenHeight = (Integer) (isPortrait ? screenMetrics.getSecond() : screenMetrics.getFirst());
            mBaseInfo.screenWidth = (Integer) (isPortrait ? screenMetrics.getFirst() : screenMetrics.getSecond());

            mBaseInfo.os = "Android OS " + Build.VERSION.RELEASE + " API-" + Build.VERSION.SDK_INT + " (" + Build.ID + "/" + Build.VERSION.INCREMENTAL + ")";
            mBaseInfo.osPlatform = "Android";
            mBaseInfo.osVersion = Build.VERSION.RELEASE + "";
            mBaseInfo.carrier = DeviceInfo.getCarrierName(mContext);
            mBaseInfo.systemLanguage = Locale.getDefault().getLanguage();
            mBaseInfo.zoneOffset = TimeZoneUtils.getTimeZoneOffsetHours();
            mBaseInfo.ramCapacity = DeviceInfo.getRamTotalGb(mContext);
            mBaseInfo.diskCapacity = DeviceInfo.getStorageTotalGb();

            mBaseInfo.deviceName = DeviceInfo.getDeviceName(mContext);
            mBaseInfo.cpuModel = DeviceInfo.getCpuName();
            mBaseInfo.cpuCoreCount = DeviceInfo.getCpuCoreCount();
            mBaseInfo.cpuFrequency = DeviceInfo.getMaxCpuFreqGhz();

            mBaseInfo.appVersion = DeviceInfo.getAppVersionName(mContext);
        } catch (Exception e) {
            FunnyLog.error("getBaseInfo. error " + e.getMessage());
        }
    }

    /**
     * Sends a set mutation (operate 1) with no properties, so that changing an id publishes a
     * mutation; before init it is queued like any reportCustom call.
     */
    private void autoReportCustom(int customType) {
        try{
            JSONObject properties = new JSONObject();
            getInstance().reportCustom(customType, 1, properties.toString());
        }catch (Exception e){

        }
    }

    /**
     * Calls made before init, in call order, with method name and boxed arguments;
     * reportCacheEvents replays and then clears them.
     */
    private final List<CacheMethod> mCacheMethods = new ArrayList<>();

    public void reportEvent(final String eventName, final String customProperty) {
        // Uses the project channel code.
        reportEvent(eventName, customProperty, ChannelType.CHANNEL_TYPE_PRJ.channelCode);
    }

    public void reportEvent(final String eventName, final String customProperty, int channel) {
        // Queued calls are stamped when they are replayed, so #time reflects replay time, not call
        // time.
        if (!isInit) {
            mCacheMethods.add(new CacheMethod("reportEvent", new Object[]{eventName, customProperty, channel}));
            return;
        }
        // When collection is off the event is dropped, not queued.
        if (!ConfigSettings.canCollect()) return;
        if (FunnyLog.isDebugEnabled()) {
            FunnyLog.info("reportEvent eventName: " + eventName + "\n" + "customProperty: " + customProperty);
        }

        try {
            JSONObject event = new JSONObject();
            // #time is the calibrated clock applied to elapsedRealtime, as epoch milliseconds.
            event.put("#time", getCalibratedTime().toDate(SystemClock.elapsedRealtime()).getTime());
            event.put("#log_id", DeviceInfo.generateUuid());
            event.put("#event", eventName);

            // Top-level custom keys are put after the # fields, so a key named #time, #log_id or
            // #event replaces them. Malformed JSON is only logged, and the event is still sent
            // without custom fields.
            try {
                if (!TextUtils.isEmpty(customProperty)) {
                    JSONObject jsonObject = new JSONObject(customProperty);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        event.put(key, jsonObject.get(key));
                    }
                }
            } catch (JSONException e) {
                FunnyLog.error("reportEvent customProperty error: " + e.getMessage());
            }

            if (mBaseInfo != null) {
                // 填充公共字段
                JsonUtils.putSdkInfo(event, mBaseInfo);
                JsonUtils.putBasicInfo(event, mBaseInfo, mReceiverMsg, mContext);
                JsonUtils.putUserInfo(event, mBaseInfo);
                JsonUtils.putDeviceInfo(event, mBaseInfo);

                // 应用安装、应用启动及设备登录事件额外填充的字段
                if (eventName.equals("#app_install") || eventName.equals("#app_start") || eventName.equals("#device_login")) {
                    JsonUtils.putHardwareInfo(event, mBaseInfo);
                }
            }
            // Wrapped as {type: "Event", data: event} and reported on the caller's channel code.
            JSONObject eventJson = new JSONObject();
            eventJson.put("type", "Event");
            eventJson.put("data", event);
            mSendMessageWorker.report(eventJson, channel);
        } catch (Exception e) {
            FunnyLog.error("reportEvent error: " + e.getMessage());
        }
    }

    public long getCurTimeInMills() {
        // Same calibrated epoch milliseconds that reports use for #time.
        return getCalibratedTime().toDate(SystemClock.elapsedRealtime()).getTime();
    }

    /**
     * Loads a debug hook by class name and passes it the activity; if the class is absent or is
     * not an ActivityCallback, the exception is logged at info level and initialization continues.
     */
    public void initModule(final Activity activity) {
        try {
            Class<?> initTaskClass = Class.forName("com.belletec.event.analyzer.debug.InitTask");
            Object initTask = initTaskClass.newInstance();
            ActivityCallback callback = (ActivityCallback) initTask;
            callback.onActivityReady(activity);
        } catch (Exception e) {
            FunnyLog.info(e.toString());
        }
    }

    /**
     * An empty endPoint falls back to the default ingest URL; null is passed through. Before init
     * the context is cast to Activity, so any other context makes this return -1 and post -1 to
     * the listener. A return of 1 only means no exception; the rest of setup and the success
     * message come from InitCallback.
     */
    public int initialize(Context context, String accessKeyId, String accessKeySecret, String endPoint, long installStartTime) {
        mContext = context;
        String ingestEndPoint = "".equals(endPoint) ? "https://ingest.sg.example" : endPoint;
        try {
            int channelType = ChannelType.CHANNEL_TYPE_PRJ.channelCode;
            register(channelType, accessKeyId, accessKeySecret, ingestEndPoint);
            if (!isInit) {
                initModule((Activity) mContext);
            }
            // Runs even after init; InitCallback then only refreshes mDeviceId and returns.
            doInitBase(installStartTime, channelType);
            return 1;
        } catch (Exception e) {
            FunnyLog.error("initialize error: " + e.getMessage());
            postMsgToUnity(-1, e.getMessage());
            return -1;
        }
    }

    /**
     * Takes keys from a map and any channel code. A missing endPoint key stays null, since only an
     * empty string is replaced. After init a call only registers another channel's signature.
     * Failures return -1 without notifying the listener.
     */
    public int initialize(Context context, HashMap<String, String> info, int channelType) {
        mContext = context;
        String accessKeyId = info.get("accessKeyId");
        String accessKeySecret = info.get("accessKeySecret");
        String endPoint = info.get("endPoint");
        String ingestEndPoint = "".equals(endPoint) ? "https://ingest.sg.example" : endPoint;
        try {
            register(channelType, accessKeyId, accessKeySecret, ingestEndPoint);

            if (!isInit) {
                initModule((Activity) mContext);
                doInitBase(-1, channelType);
            }

            return 1;
        } catch (Exception e) {
            FunnyLog.error("initialize error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 上传自定义数据
     *
     * @param customType 数据类型，1：用户 Mutation，2：设备 Mutation
     * @param operate    字段操作，1：set，2：add，3：setOnce
     * @param customStr  属性 JSON 格式
     */
    public void reportCustom(int customType, int operate, String customStr) {
        if (!isInit) {
            mCacheMethods.add(new CacheMethod("reportCustom", new Object[]{customType, operate, customStr}));
            return;
        }
        if (!ConfigSettings.canCollect()) return;
        if (FunnyLog.isDebugEnabled())
            FunnyLog.info("reportCustom customType: " + customType + " customStr: " + customStr + " operateType:" + operate);

        try {
            JSONObject data = new JSONObject();
            JSONObject properties;
            String type;
            String operateType;
            // Any operate value outside 1 to 3 leaves #operate out of the payload.
            switch (operate) {
                case 1:
                    operateType = "set";
                    data.put("#operate", operateType);
                    break;
                case 3:
                    operateType = "setOnce";
                    data.put("#operate", operateType);
                    break;
                case 2:
                    operateType = "add";
                    data.put("#operate", operateType);
                    break;
            }
            // Null or empty customStr means no properties; malformed JSON throws here, is logged
            // at the end, and nothing is sent.
            if (TextUtils.isEmpty(customStr)) {
                properties = new JSONObject();
            } else {
                properties = new JSONObject(customStr);
            }
            data.put("#time", getCalibratedTime().toDate(SystemClock.elapsedRealtime()).getTime());
            data.put("#log_id", DeviceInfo.generateUuid());

            JSONObject customJson = new JSONObject();
            // Type 1 needs a known user id and type 2 a known device id; otherwise, or for any
            // other type, the method returns without sending.
            switch (customType) {
                case 1:
                    if ("unknown".equals(mBaseInfo.userId) || "".equals(mBaseInfo.userId)) {
                        return;
                    }
                    data.put("#identify", mBaseInfo.userId);
                    JsonUtils.putSdkInfo(data, mBaseInfo);
                    type = "UserMutation";
                    break;
                case 2:
                    if ("unknown".equals(mBaseInfo.deviceId) || "".equals(mBaseInfo.deviceId)) {
                        return;
                    }

                    // Device fields are put after the caller's properties, so they replace keys of
                    // the same name from customStr.
                    properties.put("#device_id", mBaseInfo.deviceId);
                    properties.put("#device_model", mBaseInfo.deviceModel);
                    properties.put("#device_name", mBaseInfo.deviceName);
                    properties.put("#manufacturer", mBaseInfo.manufacturer);

                    properties.put("#ram_capacity", mBaseInfo.ramCapacity);

                    properties.put("#cpu_model", mBaseInfo.cpuModel);
                    properties.put("#cpu_core_count", mBaseInfo.cpuCoreCount);
                    properties.put("#cpu_frequency", mBaseInfo.cpuFrequency);

                    properties.put("#screen_width", mBaseInfo.screenWidth);
                    properties.put("#screen_height", mBaseInfo.screenHeight);

                    JsonUtils.putSdkInfo(properties, mBaseInfo);
                    data.put("#identify", mBaseInfo.deviceId);
                    type = "DeviceMutation";
                    break;
                default:
                    return;
            }
            customJson.put("type", type);
            data.put("properties", properties);
            customJson.put("data", data);
            // Mutations are always sent on the project channel, whatever channel code init used.
            mSendMessageWorker.report(customJson, ChannelType.CHANNEL_TYPE_PRJ.channelCode);
        } catch (Exception e) {
            FunnyLog.error("reportCustom error: " + e.getMessage());
        }
    }

    public static FunnyBridge getInstance() {
        return mFunnyBridge;
    }

    public void enableDebug() {
        FunnyLog.error("enableDebug");
        FunnyLog.setLogLevel(2);
    }

    public Context getContext() {
        return mContext;
    }

    public void showToast(Context context, String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    public void setSDKStatus(int status) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info(TAG + "->setSDKStatus: " + status);
        // Only 1, 2 and 3 reach ConfigSettings; any other value is logged and ignored.
        if (status == 1 || status == 2 || status == 3) {
            ConfigSettings.setSdkStatus(status);
        } else {
            if (FunnyLog.isDebugEnabled()) FunnyLog.warn("status illegal");
            return;
        }
    }

    public void setSDKSendType(int sendType) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info(TAG + "->setSDKSendType: " + sendType);
        // Only 1 and 2 are stored; other values leave the send type unchanged.
        if (sendType == 1 || sendType == 2) {
            ConfigSettings.setSendType(sendType);
        } else {
            if (FunnyLog.isDebugEnabled()) FunnyLog.warn("sendType illegal");
            return;
        }
    }

    public void setReportInterval(int reportInterval) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info(TAG + "->setReportInterval: " + reportInterval);
        // Accepted range is 1000 to 60000: 500 is ignored and the current interval kept, while
        // 90000 is stored as 60000.
        if (reportInterval < 1000) {
            if (FunnyLog.isDebugEnabled()) FunnyLog.warn("reportInterval can't < 1000");
            return;
        }
        if (reportInterval > 60000) {
            if (FunnyLog.isDebugEnabled()) FunnyLog.warn("reportInterval can't > 60000, use 60000");
            reportInterval = 60000;
        }
        ConfigSettings.setReportInterval(reportInterval);
    }

    public void setReportLimit(int reportSizeLimit) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info(TAG + "->setReportLimit: " + reportSizeLimit);
        // Accepted range is 1 to 50: 0 is ignored, 80 is stored as 50.
        if (reportSizeLimit < 1) {
            if (FunnyLog.isDebugEnabled()) FunnyLog.warn("reportSizeLimit can't < 1");
            return;
        }
        if (reportSizeLimit > 50) {
            if (FunnyLog.isDebugEnabled())
                FunnyLog.warn("reportSizeLimit can't > 50, use 50");
            reportSizeLimit = 50;
        }
        ConfigSettings.setReportSizeLimit(reportSizeLimit);
    }

    /**
     * Does nothing without a listener; otherwise posts {code, message} to the main looper for
     * CompleteRunnable. This class uses 0 for success and -1 for an initialize failure.
     */
    static void postMsgToUnity(int code, String message) {
        if (sFunnySdkListener == null) return;
        JSONObject MsgData = new JSONObject();
        try {
            MsgData.put("code", code);
            MsgData.put("message", message);
            new Handler(Looper.getMainLooper()).post(new CompleteRunnable(MsgData));
        } catch (JSONException e) {
            FunnyLog.error(e.toString());
        }
    }

    private void register(int channelType, String accessKeyId, String accessKeySecret, String ingestEndPoint) {
        // Each call replaces the entry for its channel code.
        IngestSignature sign = new IngestSignature(accessKeyId, accessKeySecret, ingestEndPoint);
        signatures.put(channelType, sign);
        FunnyLog.info("register success");
    }

    /**
     * Unregistering first keeps a single registration of the tracker when this runs more than
     * once. The application context is cast to Application, and any exception is logged.
     */
    final void registerLifecycle() {
        if (mContext == null) {
            return;
        }
        try {
            Application app = (Application) mContext.getApplicationContext();
            if (app == null) {
                FunnyLog.error("registerLifecycle application is null");
                return;
            }
            if (mLifecycleCallbacks == null) {
                mLifecycleCallbacks = new ActivityTracker(this);
            }
            app.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            app.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        } catch (Exception e) {
            FunnyLog.error("registerLifecycle error: " + e.getMessage());
        }
    }

    public static void registerNotification(final FunnySdkListener funnySdkListener) {
        sFunnySdkListener = funnySdkListener;
    }

    /**
     * Replays queued calls in order. From InitCallback isInit is already true, so each call is
     * sent instead of queued again. An unknown method name throws before the queue is cleared.
     */
    final void reportCacheEvents() {
        if (mCacheMethods.size() == 0) return;
        for (CacheMethod value : mCacheMethods) {
            if (FunnyLog.isDebugEnabled()) FunnyLog.info("send cache events: " + value.toString());
            switch (value.method) {
                case "reportEvent":
                    reportEvent((String) value.params[0], (String) value.params[1], (int) value.params[2]);
                    break;
                case "reportCustom":
                    reportCustom((int) value.params[0], (int) value.params[1], (String) value.params[2]);
                    break;
                default:
                    throw new IllegalArgumentException("请检查是否变更或者增加了函数名！并做相应调整");
            }
        }
        mCacheMethods.clear();
    }

    /**
     * Updates base info at once and sends an empty user mutation, which is queued before init and
     * dropped while the id is "unknown" or empty.
     */
    public void setUserId(String userId) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info("setUserId: " + userId);
        mUserId = userId;
        mBaseInfo.userId = mUserId;
        autoReportCustom(1);
    }

    public String getDeviceId(Context context) {
        // Throws IllegalStateException before initialization.
        if (!isInit) {
            throw new IllegalStateException("请在初始化后调用");
        }
        return mDeviceId;
    }

    /**
     * Only effective before init. A device id already stored under "device_id" wins over the
     * argument, so only the first id ever set is kept. A new id is stored, copied into base info
     * and announced by a device mutation, which is queued until init.
     */
    public void setDeviceId(Context context, String deviceId) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info("setDeviceId: " + deviceId);
        if (isInit) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.warn("调用失败，请在初始化前进行调用");
            }
            return;
        } else {
            PreferenceStore preferenceManager = new PreferenceStore(context);
            String cacheDeviceId = preferenceManager.getString("device_id", null);
            if (!TextUtils.isEmpty(cacheDeviceId)) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.warn("Not many updates，set deviceId failed，cur deviceID: " + cacheDeviceId);
                }
                mDeviceId = cacheDeviceId;
                return;
            }
            mDeviceId = deviceId;
            preferenceManager.putString("device_id", mDeviceId);
            mBaseInfo.deviceId = mDeviceId;
            autoReportCustom(2);
        }
    }

    public void setChannel(String channel) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info("setChannel: " + channel);
        mChannel = channel;
        mBaseInfo.channel = mChannel;
    }

    public void setOAIDCerInfo(String certInfo) {
        OaidHelper.setCertContent(certInfo);
    }

    public void setOAIDCerAssetName(String assetName) {
        OaidHelper.setCertAssetName(assetName);
    }

    public void getUniqueIdentify(int type) {
        // 4 requests the OAID through OaidHelper with OaidCallback. 1, 2 and 3 log IMEI, Android
        // ID and advertising ID, and only when debug logging is on. Other values do nothing.
        switch (type) {
            case 4:
                new OaidHelper(new OaidCallback(this)).requestIds(mContext);
                break;
            case 2:
                if (!FunnyLog.isDebugEnabled()) return;
                FunnyLog.info("android: " + DeviceIdUtils.getAndroidId(mContext));
                break;
            case 1:
                if (!FunnyLog.isDebugEnabled()) return;
                FunnyLog.info("imei: " + DeviceIdUtils.getImei(mContext));
                break;
            case 3:
                if (!FunnyLog.isDebugEnabled()) return;
                FunnyLog.info("gaid: " + DeviceIdUtils.getAdvertisingId(mContext));
                break;
        }
    }

    public CalibratedClock getCalibratedTime() {
        // Builds the shared NTP clock on first use.
        if (mCalibratedTime == null) {
            initNtpServer();
        }

        return mCalibratedTime;
    }

    /**
     * Replaces any current clock with a new NtpClock over the three server names.
     */
    public static void initNtpServer() {
        String[] serverNames = {"ntp.aliyun.com", "time.android.com", "cn.pool.ntp.org"};
        mCalibratedTime = new NtpClock(serverNames);
    }

    public void flush() {
        // Does nothing before init or when ConfigSettings.canSend is false.
        if (!isInit) return;
        if (!ConfigSettings.canSend()) return;
        if (FunnyLog.isDebugEnabled()) FunnyLog.info("flush");
        mSendMessageWorker.flush();
    }

    final void updateDBDataWithSQL() {
        // Cutoff is calibrated now minus 1.296E9 ms, which is 15 days (1.296E9 / 86,400,000),
        // handed to the data manager as the expiry time.
        double expireTime = getCalibratedTime().toDate(SystemClock.elapsedRealtime()).getTime() - 1.296E9;
        EventDataManager.getInstance().scheduleClearExpiredData(expireTime);
    }

    private void doInitBase(long appInstallTime, final int channelType) {
        // The rest of setup runs in InitCallback once an id arrives; the map-based initialize
        // passes -1 as the install time.
        DeviceInfo.fetchDeviceId(mContext, new InitCallback(this,appInstallTime,channelType));
    }

    /**
     * Runs after isInit is true, so the event goes out at once, and the #device_login name makes
     * reportEvent add hardware info. A failing put is only logged, and the event is still sent
     * with the fields set so far.
     */
    final void reportDeviceLogin() {
        JSONObject props = new JSONObject();
        try {
            // 在设备 ID 设置成功后，再提交设备相关信息
            props.put("#device_name", mBaseInfo.deviceName);
            props.put("#ram_capacity", mBaseInfo.ramCapacity);
            props.put("#cpu_model", mBaseInfo.cpuModel);
            props.put("#cpu_core_count", mBaseInfo.cpuCoreCount);
            props.put("#cpu_frequency", mBaseInfo.cpuFrequency);
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) FunnyLog.warn(e.toString());
        }
        reportEvent("#device_login", props.toString());
    }
}
