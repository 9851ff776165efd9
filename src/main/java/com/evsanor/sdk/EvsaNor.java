/*
 * Game analytics front end: every public call is a static, synchronized method that checks its
 * arguments, logs and drops bad ones, then queues the real work on a single worker thread so that
 * tasks run one at a time in call order. init must come first because it queues initOperation,
 * which collects device facts and identifies the device through a mobile EvsaNorEvent. A later
 * setUser identifies the player through a second, user EvsaNorEvent, and the name, level, server,
 * charge and session events need that identity. onResume and onStop count visible activities on a
 * separate single thread and hand off through a semaphore and a one-slot queue to decide whether a
 * session ends.
 */
package com.evsanor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belletec.eventAnalyzer.upload.DeviceIdHasher;
import com.belletec.eventAnalyzer.upload.DeviceIdUtils;
import com.belletec.eventAnalyzer.upload.DeviceInfo;
import com.belletec.eventAnalyzer.upload.OaidHelper;
import com.belletec.eventAnalyzer.upload.PreferenceStore;
import com.evsanor.event.EvsaNorEvent;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and the constructor is private, so the class is used only through its static
 * methods.
 */
public class EvsaNor {

    @Deprecated // Do NOT use.
    public enum TGTUserType {
        TGTTypeAnonymous(0),
        TGTTypeRegistered(1);

        private int number;
        private TGTUserType(int number) { this.number = number; }
        public int getNumber() { return number; }

    }

    @Deprecated // Do NOT use.
    public enum TGTUserSex {
        TGTSexMale(0),
        TGTSexFemale(1),
        TGTSexUnknown(2);

        private int number;
        private TGTUserSex(int number) { this.number = number; }
        public int getNumber() { return number; }
    }

    /**
     * Joined with the app id to name the index both event senders share, e.g. appId "abc" gives
     * "game_analysis-abc".
     */
    private static String indexPrefix = "game_analysis-";
    private static String module = "GameAnalysis";
    private static String version = "2.1.6";
    /**
     * Holds the application context, not the caller's Activity, so init does not keep an Activity
     * alive.
     */
    private static Context context = null;
    private static String appId = null;
    private static String channel = null;
    private static String gameVersion = null;
    /**
     * Device-scoped sender; init creates it and initOperation identifies it before any queued task
     * that reads its identify.
     */
    private static EvsaNorEvent evsanorMobile = null;
    /**
     * Player-scoped sender; its identify stays null until setUserOperation runs, and the name,
     * level, server and charge tasks check it first.
     */
    private static EvsaNorEvent evsanorUser = null;
    /**
     * One thread with an unbounded queue, so queued operations run strictly in submission order
     * and initOperation always runs before any later task.
     */
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Pending orders from onChargeRequest by order id, read and written only inside synchronized
     * methods.
     */
    @Deprecated // Do NOT use.
    private static HashMap<String, JSONObject> orders = new HashMap<String, JSONObject>();
    /**
     * Per-activity-class visible count; it is touched only by tasks on sessionThreadPool, whose
     * single thread keeps those updates in order.
     */
    private static HashMap<String, Integer> activities = new HashMap<String, Integer>();
    /**
     * Separate from threadPool so that the up-to-30-second waits in onResume do not hold back
     * event uploads.
     */
    private static ThreadPoolExecutor sessionThreadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Starts with one permit; the first session takes it, onResume puts it back and the onStop
     * waiting thread tries to take it to learn whether the app came back.
     */
    private static Semaphore semaphore = new Semaphore(1);
    /**
     * One-slot handoff from the onStop waiting thread to onResume: true means keep the current
     * session, false means start a new one. An offer made while a value is still waiting is
     * dropped.
     */
    private static LinkedBlockingQueue<Boolean> linkedBlockingQueue = new LinkedBlockingQueue<Boolean>(1);
    /**
     * Start of the current session in epoch seconds; 0 means no session has started yet.
     */
    private static long time = 0;
    /**
     * Screen size in landscape order, set by initOperation and copied into identify payloads.
     */
    private static int width = 0;
    private static int height = 0;
    private static String deviceName = null;
    private static String systemVersion = null;
    private static String provider = null;
    private static String network = null;
    private static String ANID = null;
    private static String AAID = null;
    private static String IMEI = null;
    /**
     * Both UUIDs hold the same value, read from or saved to preferences in initOperation.
     */
    private static String installUUID = null;
    private static String persistUUID = null;
    private static String OAID = null;
    /**
     * Defaults to true, so messages reach logcat until enableLog(false) is called.
     */
    private static boolean logEnabled = true;

    private EvsaNor() {

    }

    /**
     * Accepts 1 to 256 characters and passes the host on to EvsaNorEvent; anything else is logged
     * and ignored.
     */
    public static synchronized void setHost(String host) {
        if(null == host || host.length() == 0 || host.length() > 256) { log("host is illegal"); return;}
        EvsaNorEvent.setHost(host);
    }

    public static synchronized void enableLog(boolean enable) {
        logEnabled = enable;
    }

    /**
     * Hands the OAID cert to the OAID reader. It must come before init's OAID read to count.
     */
    public static synchronized void setOAIDCert(String cert) {
        OaidHelper.setCertContent(cert);
    }

    public static synchronized void setCustomEventHost(String host) {
        if(null == host || host.length() == 0 || host.length() > 256) { log("host is illegal"); return;}
        EvsaNorEvent.setCustomEventHost(host);
    }

    /**
     * Validates in a fixed order: a null context or an appId outside 1 to 256 characters returns
     * before any state changes, so init can be called again with good arguments.
     */
    public static synchronized void init(Context context, String appId, String channel, String gameVersion) {
        if(null == context) { log("context is illegal"); return;}
        if(null == appId || appId.length() == 0 || appId.length() > 256) { log("appId is illegal"); return;}
        // A non-null appId marks a finished init, so a second call with any arguments is ignored
        // rather than replacing the senders.
        if (null != EvsaNor.appId) { log("duplicately call init, ignore"); return;}
        EvsaNor.context = context.getApplicationContext();
        EvsaNor.appId = appId;
        // An invalid channel or gameVersion stays null instead of failing init; initOperation
        // later fills gameVersion from the package info and drops the null channel from payloads.
        if(null != channel && 0 != channel.length() && channel.length() <= 256) { EvsaNor.channel = channel;}
        if(null != gameVersion && 0 != gameVersion.length() && gameVersion.length() <= 256) { EvsaNor.gameVersion = gameVersion;}
        String index = indexPrefix + appId;
        evsanorMobile = new EvsaNorEvent(context, index, module, "game_mobile");
        evsanorUser = new EvsaNorEvent(context, index, module, "game_user");
        // A failure to load the OAID native library is only printed, so init still completes and
        // OAID may simply stay null.
        try {
            OaidHelper.loadNativeLibrary();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The device probing in initOperation runs on the worker, so init returns without waiting
        // for it.
        threadPool.execute(new Runnable() {
            public void run() {initOperation();}
        });
    }

    /**
     * The client id takes the app id's place. isCN and properties change nothing: the region is
     * the host given to setHost.
     */
    public static synchronized void init(Context context, String clientId, String channel, String gameVersion, boolean isCN, JSONObject properties) {
        init(context, clientId, channel, gameVersion);
    }

    /**
     * Returns only what init accepted: empty before init, and without "channel" when the given
     * channel was invalid.
     */
    public static synchronized Map<String, String> getStartInfo() {
        Map<String, String> map = new HashMap<String, String>();
        if(appId != null) map.put("appId", appId);
        if(channel != null) map.put("channel", channel);
        return map;
    }

    /**
     * Needs init first; the user id must be 1 to 256 characters. The identify itself happens later
     * on the worker, after any earlier queued tasks.
     */
    public static synchronized void setUser(String userId) {
        if(null == appId) { log("please call init first"); return;}
        if(null == userId || 0 == userId.length() || userId.length() > 256) { log("userId is illegal, length shoud > 0 and <= 256"); return;}
        final String theUserId = userId;
        threadPool.execute(new Runnable() {
            public void run() {setUserOperation(theUserId);}
        });
    }

    /**
     * Drops the user identify, so user events wait for the next setUser.
     */
    public static synchronized void clearUser() {
        if(null == appId) { log("please call init first"); return;}
        threadPool.execute(new Runnable() {
            public void run() {evsanorUser.clearIdentify();}
        });
    }

    /**
     * The method is replaced by {@link #setUser(String)} and {@link #setName(String)}.
     * @param userType Don't care
     * @param userSex Don't care
     * @param userAge Don't care
     */
    @Deprecated // Do NOT use.
    public static synchronized void setUser(String userId, TGTUserType userType, TGTUserSex userSex, int userAge, String name) {
        setUser(userId);
        setName(name);
    }

    /**
     * The method is replaced by {@link #setUser(String)} and {@link #setName(String)}.
     */
    @Deprecated // Do NOT use.
    public static synchronized void setUserDeprecated(String userId, int userType, int userSex, int userAge, String name) {
        setUser(userId);
        setName(name);
    }

    /**
     * The user-identify check happens only when the task runs, so setName right after setUser
     * works because the setUser task is already ahead in the queue.
     */
    public static synchronized void setName(String name) {
        if(null == appId) { log("please call init first"); return;}
        if(null == name || 0 == name.length() || name.length() > 256) { log("name is illegal, length shoud > 0 and <= 256"); return;}
        final String theName = name;
        threadPool.execute(new Runnable() {
            public void run() {setNameOperation(theName);}
        });
    }

    /**
     * Zero is allowed; only negative levels are refused.
     */
    public static synchronized void setLevel(int level) {
        if(null == appId) { log("please call init first"); return;}
        if(level < 0) { log("level is illegal, shoud >= 0"); return;}
        final int theLevel = level;
        threadPool.execute(new Runnable() {
            public void run() {setLevelOperation(theLevel);}
        });
    }

    /**
     * Same pattern as setName: validate now, require the user identify on the worker.
     */
    public static synchronized void setServer(String server) {
        if(null == appId) { log("please call init first"); return;}
        if(null == server || 0 == server.length() || server.length() > 256) { log("server is illegal, length shoud > 0 and <= 256"); return;}
        final String theServer = server;
        threadPool.execute(new Runnable() {
            public void run() {setServerOperation(theServer);}
        });
    }

    /**
     * The method is replaced by {@link #onCharge(String, String, long, String, String)}.
     * @param virtualCurrencyAmount Don't care
     */
    @Deprecated // Do NOT use.
    public static synchronized void onChargeRequest(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        // Only stores the order details; nothing is sent until onChargeSuccess is called with the
        // same id.
        if(null == orderId || 0 == orderId.length() || orderId.length() > 256) { log("orderId is illegal, length shoud > 0 and <= 256"); return;}
        // Once 100 orders are pending, all of them are dropped before the new one is stored, so
        // the map never grows past 100 entries.
        if(orders.size() >= 100) {
            log("too many orders requested and not finished, reset");
            orders.clear();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("product", product);
            jsonObject.put("amount", amount);
            jsonObject.put("currencyType", currencyType);
            jsonObject.put("payment", payment);
            orders.put(orderId, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The method is replaced by {@link #onCharge(String, String, long, String, String)}.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onChargeSuccess(String orderId) {
        if(null == orderId || 0 == orderId.length() || orderId.length() > 256) { log("orderId is illegal, length shoud > 0 and <= 256"); return;}
        // Removing the order means a repeated success for the same id finds nothing and sends
        // nothing; an unknown id also returns silently.
        JSONObject jsonObject = orders.remove(orderId);
        if(null == jsonObject) return;
        String product = null;
        long amount = 0;
        String currencyType = null;
        String payment = null;
        try {
            if(jsonObject.has("product")) product = jsonObject.getString("product");
            if(jsonObject.has("amount")) amount = jsonObject.getLong("amount");
            if(jsonObject.has("currencyType")) currencyType = jsonObject.getString("currencyType");
            if(jsonObject.has("payment")) payment = jsonObject.getString("payment");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The stored details pass through onCharge, so init and the amount range are checked here,
        // not when the order was stored.
        onCharge(orderId, product, amount, currencyType, payment);
    }

    /**
     * The method is replaced by {@link #onCharge(String, String, long, String, String)}.
     * @param reason Don't care
     */
    @Deprecated // Do NOT use.
    public static synchronized void onChargeFail(String orderId, String reason) {
        if(null == orderId || 0 == orderId.length() || orderId.length() > 256) { log("orderId is illegal, length shoud > 0 and <= 256"); return;}
        // Forgets the pending order so it can never be reported as a charge.
        orders.remove(orderId);
    }

    /**
     * @param orderId optional. If exists, the length shoud > 0 and <= 256
     * @param product optional. If exists, the length shoud > 0 and <= 256
     * @param amount required. shoud > 0 and <= 100000000000
     * @param currencyType optional. If exists, the length shoud > 0 and <= 256
     * @param payment optional. If exists, the length shoud > 0 and <= 256
     */
    public static synchronized void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        if(null == appId) { log("please call init first"); return;}
        // Amount is the only required field and must lie in 1 to 100000000000; e.g. 0 or
        // 100000000001 is refused.
        if(amount <= 0 || amount > 100000000000L) { log("amount is illegal, shoud > 0 and <= 100000000000"); return;}
        // Invalid optional strings become null rather than failing the call, and onChargeOperation
        // leaves null fields out of the payload.
        if(null == orderId || 0 == orderId.length() || orderId.length() > 256) { orderId = null;}
        if(null == product || 0 == product.length() || product.length() > 256) { product = null;}
        if(null == currencyType || 0 == currencyType.length() || currencyType.length() > 256) { currencyType = null;}
        if(null == payment || 0 == payment.length() || payment.length() > 256) { payment = null;}
        final String theOrderId = orderId;
        final String theProduct = product;
        final long theAmount = amount;
        final String theCurrencyType = currencyType;
        final String thePayment = payment;
        threadPool.execute(new Runnable() {
            public void run() {onChargeOperation(theOrderId, theProduct, theAmount, theCurrencyType, thePayment);}
        });
    }

    /**
     * The method is replaced by {@link #onCharge(String, String, long, String, String)}.
     * @param virtualCurrencyAmount Don't care
     */
    @Deprecated // Do NOT use.
    public static synchronized void onChargeOnlySuccess(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        onCharge(orderId, product, amount, currencyType, payment);
    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void chargeTo3rd(String orderId, long amount, String currencyType, String payment) {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onSecondActive() {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onReward(long virtualCurrencyAmount, String reason) {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onMissionStart(String missionId, String missionType) {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onMissionFinish(String missionId) {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onMissionFail(String missionId, String reason) {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onItemPurchase(String item, int count, long cost) {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onItemUse(String item, int count) {

    }

    /**
     * No-op.
     */
    @Deprecated // Do NOT use.
    public static synchronized void serverHealth(long connectMillis, boolean success, String code) {

    }

    public static synchronized void onResume(Activity activity) {

        // Activities are counted by class name, so two instances of one class count twice under a
        // single key.
        final String activityName = activity.getClass().getName();
        sessionThreadPool.execute(new Runnable() {
            public void run() {
                // Runs only when no activity is counted, i.e. on the first resume or when
                // returning from the background.
                if(0 == activities.size()) {
                    if(0 != time) {
                        // Puts a permit back so a waiting onStop thread can take it and report
                        // that the session continues.
                        semaphore.release();
                        boolean shouldContinue = false;
                        try {
                            // Blocks this session thread until onStop's waiting thread or its
                            // range check supplies a verdict; true keeps the old start time.
                            shouldContinue = linkedBlockingQueue.poll(30, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // On false the app was away too long or the last session was ignored, so a
                        // new start time is taken and the permit is taken back.
                        if(!shouldContinue) {
                            time = new Date().getTime()/1000;
                            semaphore.tryAcquire();
                            log("session new");
                        }
                    } else {
                        // First session since init: take the start time and the initial permit so
                        // later onStop waits have to be released by onResume.
                        time = new Date().getTime()/1000;
                        semaphore.tryAcquire();
                        log("session new");
                    }
                }
                // Raises this class's count; onStop lowers it and removes the key at zero.
                if(activities.containsKey(activityName))  {
                    activities.put(activityName, activities.get(activityName) + 1);
                } else {
                    activities.put(activityName, 1);
                }
            }
        });
    }

    public static synchronized void onStop(Activity activity) {
        final String activityName = activity.getClass().getName();
        sessionThreadPool.execute(new Runnable() {
            public void run() {
                // A stop for a class that was never resumed is ignored.
                if(!activities.containsKey(activityName)) { return;}
                int count = activities.get(activityName);
                // With more than one instance of this class still counted, only the count drops
                // and no session check happens.
                if(count > 1) {
                    activities.put(activityName, count - 1);
                    return;
                }
                activities.remove(activityName);
                // The session check runs only when the last counted activity stops.
                if(0 != activities.size()) { return;}
                // Seconds since the session start, e.g. start 1000 and stop 1003 give 3.
                final long playTime = new Date().getTime()/1000 - time;
                // Sessions under 5 seconds or over 604800 seconds (seven days) are not reported;
                // false is queued so the next resume starts a fresh session.
                if(playTime < 5 || playTime > 604800) {
                    linkedBlockingQueue.offer(false);
                    log("seesion ignore");
                    return;
                }
                // A plain thread does the 30-second wait so sessionThreadPool stays free to run
                // the onResume task that would release the permit.
                new Thread(new Runnable() {
                    public void run() {
                        boolean shouldContinue = false;
                        try {
                            // Succeeds only if onResume releases the permit within 30 seconds,
                            // meaning the app came back quickly.
                            shouldContinue = semaphore.tryAcquire(30, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The app came back: the resuming task receives true and keeps the earlier
                        // start time.
                        if(shouldContinue) {
                            linkedBlockingQueue.offer(true);
                            log("session continue");
                            return;
                        }
                        // No return within 30 seconds: queue false for the next onResume, then
                        // report the play time.
                        linkedBlockingQueue.offer(false);
                        log("session end");
                        // Without init there is no sender to report through, so only the session
                        // bookkeeping happens.
                        if(null == appId) { return;}
                        threadPool.execute(new Runnable() {
                            public void run() {sessionOperation(playTime);}
                        });
                    }
                }).start();

            }
        });
    }

    /**
     *
     * @param eventCode required. The length shoud > 0 and <= 256
     * @param properties optional. The key/value of properties should match the following rules:
     * 1. The length shoud > 0 and <= 256
     * 2. The value shold be in range: [-1e11, 1e11]
     */
    public static synchronized void onEvent(String eventCode, JSONObject properties) {
        // Only init is required; custom events go through the mobile sender and need no user
        // identify.
        if(null == appId) { log("please call init first"); return;}
        if(null == eventCode || 0 == eventCode.length()|| eventCode.length() > 256) { log("eventCode is illegal, length shoud > 0 and <= 256"); return;}
        // A null properties object is allowed; a non-null one must pass every rule in
        // checkProperties or the event is dropped.
        if(null != properties && !checkProperties(properties)) { log("properties is illegal"); return;}
        final String theEventCode = eventCode;
        final JSONObject theProperties = properties;
        threadPool.execute(new Runnable() {
            public void run() {
                onEventOperation(theEventCode, theProperties);
            }
        });

    }

    /**
     * The method is replaced by {@link #onEvent(String, JSONObject)}.
     */
    @Deprecated // Do NOT use.
    public static synchronized void onEventDeprecated(String eventCode, String propertiesString) {
        // Treats null as no properties; a string that is not a JSON object fails parsing and only
        // prints the exception.
        if(null == propertiesString) {
            onEvent(eventCode, null);
            return;
        }
        try {
            onEvent(eventCode, new JSONObject(propertiesString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InlinedApi")
    private static void initOperation() {
        // Runs on the worker after init; every field set here is read by the later tasks on the
        // same thread.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // Width is always the longer side, e.g. 1080 by 2340 is stored as 2340 by 1080, whatever
        // the orientation at init.
        if(height > width) {
            int temp = width;
            width = height;
            height = temp;
        }

        String DeviceModel = android.os.Build.MODEL;
        String Brand = android.os.Build.BRAND;

        // Brand and model are used only if 1 to 256 characters; e.g. brand "B" with an empty model
        // gives "B unknown", and both missing give "unknown".
        if ((DeviceModel == null || DeviceModel.length() == 0 || DeviceModel.length() > 256) && (Brand == null || Brand.length() == 0 || Brand.length() > 256)) deviceName = "unknown";
        else if (DeviceModel == null || DeviceModel.length() == 0 || DeviceModel.length() > 256) deviceName = Brand + " unknown";
        else if(Brand == null || Brand.length() == 0 || Brand.length() > 256) deviceName = DeviceModel;
        else deviceName = Brand + " " + DeviceModel;

        systemVersion = android.os.Build.VERSION.RELEASE;
        // A valid release such as "13" becomes "Android 13"; an invalid one becomes "unknown"
        // without the prefix.
        if(null == systemVersion || 0 == systemVersion.length() || systemVersion.length() > 256) { systemVersion = "unknown";} else { systemVersion = "Android " + systemVersion;}
        // Operator name, or "unknown" when there is no telephony service or the name is empty or
        // over 256 characters.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(null != telephonyManager) {
            provider = telephonyManager.getNetworkOperatorName();
            if(null == provider || 0 == provider.length() || provider.length() > 256) { provider = "unknown";}
        } else {
            provider = "unknown";
        }

        // Identifiers over 64 characters or empty are treated as absent, so the payload omits
        // them.
        ANID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(null != ANID) {
            if(0 == ANID.length() || ANID.length() > 64) { ANID = null;}
        }

        AAID = DeviceIdUtils.getAdvertisingId(context);
        if(null != AAID) {
            if(0 == AAID.length() || AAID.length() > 64) { AAID = null;}
        }

        // IMEI is only read when the optional IMEI helper class is bundled.
        try {
            // Loaded by name through reflection, so builds without the class just leave IMEI null.
            Class<?> imei = Class.forName("com.evsanor.util.deprecated.IMEI");
            Method getIMEI = imei.getMethod("getIMEI", Context.class);
            IMEI = (String) getIMEI.invoke(null, context);
        } catch (Throwable e) {
        }

        // A UUID made once per install.
        PreferenceStore preferenceStore = new PreferenceStore(context);
        // The first run saves a new UUID; later runs read the same one back.
        installUUID = preferenceStore.getString("evsanor_install_uuid", null);
        if(null == installUUID) { installUUID = DeviceInfo.generateUuid(); preferenceStore.putString("evsanor_install_uuid", installUUID);}
        persistUUID = installUUID;

        // Network is "0" for Wi-Fi, "-2" for mobile data and "-1" for other types, no connection
        // or no connectivity service.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null != connectivityManager) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                int networkType = activeNetInfo.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    network = "0";
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    network = "-2";
                } else { network = "-1";}
            }
        }
        if(network == null) { network = "-1";}

        // Only when init got no valid gameVersion is it read from the package info; failure or a
        // bad name gives "unknown".
        if(null == gameVersion) {
            try {
                // From API level N the MATCH_ flag is used; older releases use the GET_ flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if(null != packageInfo) { gameVersion = packageInfo.versionName;}
                } else {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                    if(null != packageInfo) { gameVersion = packageInfo.versionName;}
                }
            } catch (PackageManager.NameNotFoundException e) {}
            if(null == gameVersion || 0 == gameVersion.length() || gameVersion.length() > 256) {
                gameVersion = "unknown";
            }
        }

        try {
            // The OAID reader answers through a callback; wait for it here on the worker.
            final String[] oaid = new String[1];
            // Counted down once by the callback; the array lets the callback hand the value back
            // from another thread.
            final CountDownLatch latch = new CountDownLatch(1);
            new OaidHelper(new DeviceInfo.DeviceIdCallback() {
                public void onResult(String deviceId) { oaid[0] = deviceId; latch.countDown();}
            }).requestIds(context);
            // Waits at most 5 seconds; if the callback has not answered by then, OAID stays null
            // and init continues.
            latch.await(5, TimeUnit.SECONDS);
            OAID = oaid[0];
            log("OAID = " + OAID);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Optional identifiers are added only when present, under device_id for IMEI, device_id2
        // for AAID, device_id3 for ANID and device_id4 for OAID.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "mobile");

            jsonObject.put("device", "Android");

            if (null != channel) { jsonObject.put("channel", channel); }

            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("system_version", systemVersion);
            jsonObject.put("provider", provider);
            jsonObject.put("network", network);
            jsonObject.put("ver", gameVersion);
            jsonObject.put("ga_ver", version);

            if (null != IMEI) { jsonObject.put("device_id", IMEI); }
            if (null != AAID) { jsonObject.put("device_id2", AAID); }
            if (null != ANID) { jsonObject.put("device_id3", ANID); }
            if (null != OAID) { jsonObject.put("device_id4", OAID); }

            jsonObject.put("install_uuid", installUUID);
            jsonObject.put("persist_uuid", persistUUID);

            // A saved mobile identify is reused. Only a run without one derives a new ID from AAID
            // and ANID (hashed), and either of them may be null: with both null a random UUID is used.
            if(evsanorMobile.hasSavedIdentify()) { evsanorMobile.autoIdentify(jsonObject); }
            else { evsanorMobile.identify(DeviceIdHasher.hash(null != AAID ? AAID : null != ANID ? ANID : DeviceInfo.generateUuid()), jsonObject);}

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logged after the identify step, with null shown for values init did not accept or could
        // not read.
        log(String.format("Init success (%s), game version: %s, app id: %s, channel: %s,OAID: %s", version, gameVersion, appId, channel, OAID));

    }

    /**
     * Sends two records: a user identify that carries the full device description and the mobile
     * identify, then a "user" event on the mobile sender so the device side also records the link.
     */
    private static void setUserOperation(String userId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "user");

            jsonObject.put("device", "Android");

            if(null != channel) { jsonObject.put("channel", channel);}

            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("system_version", systemVersion);
            jsonObject.put("provider", provider);
            jsonObject.put("network", network);
            jsonObject.put("ver", gameVersion);
            jsonObject.put("ga_ver", version);

            if(null != IMEI) { jsonObject.put("device_id", IMEI);}
            if(null != AAID) { jsonObject.put("device_id2", AAID);}
            if(null != ANID) { jsonObject.put("device_id3", ANID);}
            if(null != OAID) { jsonObject.put("device_id4", OAID);}

            jsonObject.put("install_uuid", installUUID);
            jsonObject.put("persist_uuid", persistUUID);

            // Reads the mobile identify set by initOperation, which the single worker has already
            // run.
            jsonObject.put("mobile_identify", evsanorMobile.getIdentify());

            evsanorUser.identify(userId, jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Carries only the device identifiers, not the screen or system details sent with the user
        // identify above.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "mobile");

            jsonObject.put("device", "Android");

            jsonObject.put("ga_ver", version);

            if(null != IMEI) { jsonObject.put("device_id", IMEI);}
            if(null != AAID) { jsonObject.put("device_id2", AAID);}
            if(null != ANID) { jsonObject.put("device_id3", ANID);}
            if(null != OAID) { jsonObject.put("device_id4", OAID);}
            jsonObject.put("install_uuid", installUUID);
            jsonObject.put("persist_uuid", persistUUID);

            evsanorMobile.event("user", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void setNameOperation(String name) {
        // Events that need a player are dropped with a log until setUserOperation has given the
        // user sender an identify.
        if(null == evsanorUser.getIdentify()) { log("please call setUser first"); return;}
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "user");

            jsonObject.put("device", "Android");

            jsonObject.put("ga_ver", version);
            jsonObject.put("name", name);

            evsanorUser.event("name", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same identify check as setNameOperation; the level is sent as the number given.
     */
    private static void setLevelOperation(int level) {
        if(null == evsanorUser.getIdentify()) { log("please call setUser first"); return;}
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "user");

            jsonObject.put("device", "Android");

            jsonObject.put("ga_ver", version);
            jsonObject.put("level", level);

            evsanorUser.event("level", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void setServerOperation(String server) {
        if(null == evsanorUser.getIdentify()) { log("please call setUser first"); return;}
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "user");

            jsonObject.put("device", "Android");

            jsonObject.put("ga_ver", version);
            jsonObject.put("server", server);

            evsanorUser.event("server", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onChargeOperation(String orderId, String product, long amount, String currencyType, String payment) {
        // Builds the charge record, leaving out every optional field that onCharge set to null.
        if(null == evsanorUser.getIdentify()) { log("please call setUser first"); return;}
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "user");

            jsonObject.put("device", "Android");

            jsonObject.put("ga_ver", version);
            if(null != orderId) { jsonObject.put("order_id", orderId);}
            if(null != product) { jsonObject.put("product", product);}
            jsonObject.put("amount", amount);
            if(null != currencyType) { jsonObject.put("currency_type", currencyType);}
            if(null != payment) { jsonObject.put("payment", payment);}

            evsanorUser.event("charge", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void sessionOperation(long playTime) {
        // Returns without logging when no user is set, so play time for a session with no user is
        // never sent.
        if(null == evsanorUser.getIdentify()) { return;}
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifyType", "user");

            jsonObject.put("device", "Android");

            jsonObject.put("ga_ver", version);
            jsonObject.put("play_time", playTime);

            evsanorUser.event("play_game", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Custom events carry the device context each time because they do not go through an identify.
     */
    private static void onEventOperation(String eventCode, JSONObject properties) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", eventCode);
            // org.json's put removes a key when given null, so a call without properties, or with
            // no channel, sends no "props" or "channel" key.
            jsonObject.put("props", properties);

            jsonObject.put("device", "Android");

            jsonObject.put("ga_ver", version);
            jsonObject.put("channel", channel);
            jsonObject.put("ver", gameVersion);
            jsonObject.put("sys_ver", systemVersion);
            jsonObject.put("network", network);

            evsanorMobile.custom("custom", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * All messages go to logcat at debug level under the tag "EvsaNor", unless enableLog(false).
     */
    private static void log(String log) {
        if (logEnabled) { Log.d("EvsaNor", log);}
    }

    private static boolean checkProperties(JSONObject properties) {

        // More than 64 keys fails at once, before any key is looked at.
        if(properties.length() > 64) { return false;}

        Iterator<String> iter = properties.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            // Each key must be 1 to 256 characters.
            if(null == key || key.length() == 0 || key.length() > 256) { return false;}
            Object value = null;
            try {
                value = properties.get(key);
            } catch (JSONException e) {
                return false;
            }
            if(null == value) { return false;}
            // String values must be 1 to 256 characters.
            if(value instanceof String) {
                String stringValue = (String)(value);
                if(null == stringValue || stringValue.length() == 0 || stringValue.length() > 256) {
                    return false;}
            } else if(value instanceof Number) {
                double doubleValue = ((Number) value).doubleValue();
                if(doubleValue < -1e11 || doubleValue > 1e11) { return false;}
            } else { return false;}
        }
        return true;
    }

}
