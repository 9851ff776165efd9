/*
 * Wraps PhoneNumberAuthHelper's one-tap phone-number login behind a single process-wide instance.
 * getInstance stores the caller's context and result listener in static fields. On first use it
 * builds the helper, whose init registers the SDK info, checks the environment and pre-fetches the
 * number. getLoginToken then rebuilds the authorization page layout for landscape or portrait and
 * asks for a token. The status callbacks filtered in init pass only a final success token or a
 * failure JSON to the caller's listener, and getErrorMsg turns such a failure JSON into a display
 * message.
 */
package com.pn.sdk.ali;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.pn.sdk.utils.PnLayout;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wight.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process, so its PhoneNumberAuthHelper and SDK info are fixed when
 * the first getInstance call constructs it.
 */
public class AliMobileLoginHelper {

    private static final String TAG = "PnSDK AliMobileLoginHelper：";

    /**
     * Set once in the constructor; when empty, init returns before registering it with the
     * library.
     */
    private String mSdkInfo = "";
    /**
     * Stays null until init obtains it from PhoneNumberAuthHelper.getInstance.
     */
    private PhoneNumberAuthHelper mAlicomAuthHelper;
    private static AliMobileLoginHelper instance;
    private Dialog mDialog;
    private String mTerm1 = "";
    private String mTerm2 = "";
    /**
     * Static and overwritten on every getInstance call, so getLoginToken uses the context from the
     * most recent call, not the one the instance was built with.
     */
    private static Context mContext;
    /**
     * Rebuilt by initDynamicView on each getLoginToken call and registered as the custom view on
     * the authorization page.
     */
    private ImageView logoImg;
    private boolean checkRet;

    /**
     * Static so the token callback created once in init forwards results to whichever listener the
     * latest getInstance call supplied.
     */
    private static TokenResultListener sdkTokenResultListener;

    /**
     * Returns null without touching any state when context is null. Otherwise it replaces the
     * static context and listener on every call, but aliAuthSdkInfo is used only by the call that
     * constructs the instance; values passed later are not applied.
     */
    public static AliMobileLoginHelper getInstance(Context context, TokenResultListener listener,String aliAuthSdkInfo) {
        if (context == null) {
            PnLog.e(TAG, "context is null , getInstance fail!");
            return null;
        }
        mContext = context;
        sdkTokenResultListener = listener;
        // Double-checked locking, so concurrent first calls still construct only one instance.
        if (instance == null) {
            synchronized (AliMobileLoginHelper.class) {
                if (instance == null) {
                    instance = new AliMobileLoginHelper(context,aliAuthSdkInfo);
                }
            }
        }
        return instance;
    }

    public void getLoginToken(int screentOrientation, String term1, String term2) {
        PnLog.v(TAG, "**--getLoginToken()--**");
        // Stays null when init threw before PhoneNumberAuthHelper.getInstance returned, because
        // the constructor catches that failure.
        if (mAlicomAuthHelper == null) {
            PnLog.e(TAG, "getLoginToken()>> mAlicomAuthHelper is null , not init() eturn!");
            return;
        }

        mTerm1 = term1;
        mTerm2 = term2;

        // Orientation 0 selects the landscape layout; every other value, negative ones included,
        // selects portrait. The same value is also passed through to setScreenOrientation.
        if (screentOrientation == 0) {
            configLoginTokenLandscape(mContext, screentOrientation);
        } else {
            configLoginTokenPort(mContext, screentOrientation);
        }

        PnLog.d(TAG, "请求登录token");
        // The result arrives asynchronously in the TokenResultListener built in init, not here;
        // 5000 is the timeout handed to the library.
        mAlicomAuthHelper.getLoginToken(mContext, 5000);

    }

    private AliMobileLoginHelper(Context context,String aliAuthSdkInfo) {
        mSdkInfo = aliAuthSdkInfo;
        PnLog.i_permission(TAG,"aliAuthSdkInfo: " + (TextUtils.isEmpty(mSdkInfo) ? "empty" : "set"));
        PnLayout.init(context);
        PnLog.d(TAG, "阿里一键登录version: 2.12.3");
        // Both Exception and Error are caught, so a failing auth library still leaves a
        // constructed object whose getLoginToken just logs and returns.
        try {
            init(context);
        } catch (Exception e) {
            PnLog.e(TAG, "初始化阿里一键登录失败");
            e.printStackTrace();
        } catch (Error error) {
            PnLog.e(TAG, "初始化阿里一键登录错误");
            error.printStackTrace();
        }
    }

    private void init(Context context) {
        PnLog.d(TAG, "初始化阿里一键登录");
        // The library reports every status through onTokenSuccess, intermediate ones included, so
        // this listener filters them. Only code 600000 forwards the bare token, codes 600024 and
        // 600001 are ignored, and any other code closes the page and forwards the raw JSON as a
        // failure.
        final TokenResultListener tokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                PnLog.d(TAG, "初始化阿里一键登录>>成功");
                if (TextUtils.isEmpty(ret)) {
                    PnLog.e(TAG, "初始化阿里一键登录>>ret is empty!");
                    return;
                }

                // A parse failure is logged and leaves tokenRet null, which the check below turns
                // into a return; in that case the caller's listener is not notified.
                TokenRet tokenRet = null;
                try {
                    tokenRet = TokenRet.fromJson(ret);
                } catch (Exception e) {
                    PnLog.e(TAG, "初始化阿里一键登录>>tokenRet赋值失败！");
                    e.printStackTrace();
                }
                if (tokenRet == null) {
                    PnLog.e(TAG, "初始化阿里一键登录>>tokenRet is null ,return!");
                    return;
                }
                if ("600000".equals(tokenRet.getCode())) {
                    PnLog.i_permission(TAG,"初始化阿里一键登录>>获取token成功");
                    // Closes the authorization page, then hands only the token string, not the
                    // JSON, to the caller.
                    mAlicomAuthHelper.quitLoginPage();
                    if (sdkTokenResultListener != null) {
                        sdkTokenResultListener.onTokenSuccess(tokenRet.getToken());
                    }
                } else if ("600024".equals(tokenRet.getCode())) {//支持终端验证
                    PnLog.d(TAG, "初始化阿里一键登录>>支持终端验证");
                } else if ("600001".equals(tokenRet.getCode())) {//唤起授权页成功，等待用户操作
                } else {//其他状态码，退出授权页并回调失败
                    PnLog.d(TAG, "初始化阿里一键登录>>code: " + tokenRet.getCode());
                    // The caller receives the full JSON, which getErrorMsg can turn into a
                    // message; for example, code 600015 gives 一键登录登录超时(600015).
                    mAlicomAuthHelper.quitLoginPage();
                    if (sdkTokenResultListener != null) {
                        sdkTokenResultListener.onTokenFailed(ret);
                    }
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                // Failures are forwarded unchanged and, unlike the unknown-code branch above, do
                // not call quitLoginPage.
                PnLog.e(TAG, "初始化阿里一键登录>>onTokenFailed:" + ret);
                if (sdkTokenResultListener != null) {
                    sdkTokenResultListener.onTokenFailed(ret);
                }
            }
        };
        // Registers the filtering listener with the library's instance, and later getLoginToken
        // results flow back through it.
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(context, tokenResultListener);
        // The library reporter's logging follows the private track-log switch from PnUtils.
        if (PnUtils.isPrivateTrackLog()) {
            mAlicomAuthHelper.getReporter().setLoggerEnable(true);
        } else {
            mAlicomAuthHelper.getReporter().setLoggerEnable(false);
        }

        // Without SDK info the method stops here. The helper already exists, so getLoginToken
        // still proceeds, but no SDK info is set and the environment check, click listener and
        // pre-fetch below never run.
        if (TextUtils.isEmpty(mSdkInfo)) {
            PnLog.e(TAG, "初始化阿里一键登录>>mSdkInfo is empty , setAuthSDKInfo faild!");
            return;
        }
        mAlicomAuthHelper.setAuthSDKInfo(mSdkInfo);

        //检查终端验证环境
        mAlicomAuthHelper.checkEnvAvailable(2);

        //设置UI控件点击监听
        mAlicomAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                // Clicks on the page's built-in controls are only logged, at error level; no other
                // action is taken.
                PnLog.e(TAG, "初始化阿里一键登录>>OnUIControlClick:code=" + code + ", jsonObj=" + jsonObj);
            }
        });

        //预取号，提前加载资源
        mAlicomAuthHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
            // The pre-fetch outcome is only logged, so a failure here does not block a later
            // getLoginToken call.
            @Override
            public void onTokenSuccess(String vendor) {
                PnLog.d(TAG, "初始化阿里一键登录>>" + vendor + " 预取号成功！");
            }

            @Override
            public void onTokenFailed(String vendor, String ret) {
                PnLog.d(TAG, "初始化阿里一键登录>>" + vendor + " 预取号失败！" + ret);
            }
        });

    }

    /**
     * Always returns a non-null string, and empty input gives 取消一键登录. For
     * {"code":"600008","msg":"x"} the switch replaces x with 一键登录蜂窝网络未开启(600008). An unlisted code
     * such as 600003 keeps the msg taken from the JSON.
     */
    public static String getErrorMsg(String tokenFailedJson) {
        String msg = "取消一键登录";
        if (TextUtils.isEmpty(tokenFailedJson)) {
            PnLog.d(TAG, "tokenFailedJson is empty");
            return msg;
        }
        // -1 matches no case, so input without a code, or text that fails to parse as JSON, falls
        // to default and keeps whatever msg is set at that point.
        String code = "-1";
        String strHead = "一键登录";
        try {
            JSONObject jsonObject = new JSONObject(tokenFailedJson);
            if (jsonObject.has("msg")) {
                msg = jsonObject.getString("msg");
            }
            if (jsonObject.has("code")) {
                code = jsonObject.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (code) {
            case "600000":
                msg = "获取token成功";
                break;
            case "600001":
                msg = "唤起授权页成功";
                break;
            case "600002":
                msg = strHead + "唤起授权页失败(600002)";
                break;
            case "600004":
                msg = strHead + "获取运营商配置信息失败(600004)";
                break;
            case "600005":
                msg = strHead + "手机终端不安全，切换登录方式(600005)";
                break;
            case "600007":
                msg = strHead + "未检测到sim卡(600007)";
                break;
            case "600008":
                msg = strHead + "蜂窝网络未开启(600008)";
                break;
            case "600009":
                msg = strHead + "无法判断运营商(600009)";
                break;
            case "600010":
                msg = strHead + "未知异常(600010)";
                break;
            case "600011":
                msg = strHead + "获取token失败，切换登录方式(600011)";
                break;
            case "600012":
                msg = strHead + "预取号失败(600012)";
                break;
            case "600013":
                msg = strHead + "系统维护，功能不可⽤";
                break;
            case "600014":
                msg = strHead + "运营商维护升级";
                break;
            case "600015":
                msg = strHead + "登录超时(600015)";
                break;
            case "600017":
                msg = strHead + "初始失败(600017)";
                break;
            case "600021":
                msg = strHead + "运营商已切换(600021)";
                break;
            case "600024":
                msg = strHead + "支持终端认证(600024)";
                break;
            case "700000":
                msg = "点击返回，⽤户取消免密登录(700000)";
                break;
            case "700001":
                msg = "点击切换按钮，⽤户取消免密登录(700001)";
                break;
            case "700002":
                msg = strHead + "点击登录按钮";
                break;
            // Codes 700003 and 700004 yield an empty string rather than the default message.
            case "700003":
                msg = "";
                break;
            case "700004":
                msg = "";
                break;
            case "700005":
                msg = strHead + "点击协议";
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * 竖屏
     */
    private void configLoginTokenPort(Context context, int screentOrientation) {
        PnLog.v(TAG, "**--configLoginTokenPort()--**");
        initDynamicView(context, screentOrientation);//创建自定义logo控件

        // Clears any previously registered XML and view configs before adding the fresh logo view,
        // so repeated getLoginToken calls do not stack custom views.
        mAlicomAuthHelper.removeAuthRegisterXmlConfig();
        mAlicomAuthHelper.removeAuthRegisterViewConfig();
        mAlicomAuthHelper.addAuthRegistViewConfig("switch_acc_tv", new AuthRegisterViewConfig.Builder()
                .setView(logoImg)
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        PnLog.d(TAG, "click logo image");
                    }
                })
                .build());
        // Portrait keeps the status bar visible, sets no button offset or width, and places the
        // number and slogan at fixed offsets 180 and 220. The checkbox is hidden and the privacy
        // state starts unchecked.
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                        .setAppPrivacyColor(Color.parseColor("#d2d2d2"), Color.parseColor("#929292"))
                        .setPrivacyState(false)
                        .setPrivacyBefore("登录即同意")
                        .setCheckboxHidden(true)
                        //授权页状态栏参数设置
                        .setStatusBarColor(Color.TRANSPARENT)
                        .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                        .setLightColor(false)
                        //授权页导航栏
                        .setNavHidden(true)
                        .setNavColor(Color.parseColor("#FC4F08"))
                        //状态栏显示
                        .setStatusBarHidden(false)
                        //自定义授权页进入页面的动画
                        .setAuthPageActIn("in_activity", "out_activity")
                        //自定义授权页退出页面的动画
                        .setAuthPageActOut("in_activity", "out_activity")
                        .setSloganTextColor(Color.parseColor("#d2d2d2"))
                        //授权页登录按钮参数设置
                        .setLogBtnText("本机号码一键登录")
                        .setLogBtnTextColor(0xffffffff)
                        .setLogBtnBackgroundPath("pn_phonenumber_submit")
                        .setSwitchAccText("其他方式登录 >")
                        //授权页协议相关
                        .setVendorPrivacyPrefix("《")
                        .setVendorPrivacySuffix("》")
                        .setScreenOrientation(screentOrientation)
                        .setSloganTextSize(12)
                        .setNumFieldOffsetY(180)
                        .setSloganOffsetY(220)
                        .create());

    }

    /**
     * 横屏竖直居中
     */
    private void configLoginTokenLandscape(Context context, int screentOrientation) {
        PnLog.v(TAG, "**--configLoginTokenPort()--**");
        initDynamicView(context, screentOrientation);//创建自定义logo控件

        // The same clear-then-add order as portrait keeps a single logo view registered across
        // repeated calls.
        mAlicomAuthHelper.removeAuthRegisterXmlConfig();
        mAlicomAuthHelper.removeAuthRegisterViewConfig();
        mAlicomAuthHelper.addAuthRegistViewConfig("switch_acc_tv", new AuthRegisterViewConfig.Builder()
                .setView(logoImg)
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        PnLog.d(TAG, "click logo image");
                    }
                })
                .build());

        // The screen height in pixels, converted to dp, drives the login button position.
        int screenHeightDp = AppUtils.px2dp(context, AppUtils.getPhoneHeightPixels(context));

        // Example: a 360 dp tall screen gives 360 * 0.6 = 216, then 216 / 2 + 50 = 158 as the
        // button Y offset; the cast and the integer division truncate.
        int logBtnOffsetY = (int) (screenHeightDp * 0.6);
        logBtnOffsetY = logBtnOffsetY / 2 + 50;
        // Unlike portrait, this config hides the status bar and sets number size 25. It also gives
        // the button a width of 932 px converted to dp, and offsets for the switch text and the
        // privacy line measured from the bottom.
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                        .setAppPrivacyColor(Color.parseColor("#d2d2d2"), Color.parseColor("#929292"))
                        .setPrivacyState(false)
                        .setPrivacyBefore("登录即同意")
                        .setCheckboxHidden(true)
                        //授权页状态栏参数设置
                        .setStatusBarColor(Color.TRANSPARENT)
                        .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                        .setLightColor(false)
                        //授权页导航栏
                        .setNavHidden(true)
                        .setNavColor(Color.parseColor("#FC4F08"))
                        //状态栏隐藏
                        .setStatusBarHidden(true)
                        //自定义授权页进入页面的动画
                        .setAuthPageActIn("in_activity", "out_activity")
                        //自定义授权页退出页面的动画
                        .setAuthPageActOut("in_activity", "out_activity")
                        .setSloganTextColor(Color.parseColor("#d2d2d2"))
                        .setNumberSize(25)
                        .setLogBtnText("本机号码一键登录")
                        .setLogBtnTextColor(0xffffffff)
                        .setLogBtnBackgroundPath("pn_phonenumber_submit")
                        .setLogBtnOffsetY(logBtnOffsetY)
                        .setLogBtnWidth(AppUtils.px2dp(context, 932.0F))
                        .setSwitchAccText("其他方式登录 >")
                        .setVendorPrivacyPrefix("《")
                        .setVendorPrivacySuffix("》")
                        .setScreenOrientation(screentOrientation)
                        .setSloganTextSize(12)
                        .setNumFieldOffsetY(100)
                        .setSloganOffsetY(140)
                        //切换按钮和协议相对于底部偏移
                        .setSwitchOffsetY_B(AppUtils.px2dp(context, 125.0F))
                        .setPrivacyOffsetY_B(AppUtils.px2dp(context, 35.0F))
                        .create());
    }

    /**
     * 动态设置控件布局
     */
    private void initDynamicView(Context context, int screentOrientation) {
        //自定义logo图片
        logoImg = new ImageView(context);
        //设置布局大小和位置
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dp2px(context, 82.0F), AppUtils.dp2px(context, 82.0F));
        //居中显示
        logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Orientation 0 gives the logo the value px2dp returns for 5; every other orientation uses
        // the value for 315. The logo itself is a square 82 dp converted to pixels.
        int topMargin;
        if (screentOrientation == 0) {
            topMargin = AppUtils.px2dp(context, 5.0F);
        } else {
            topMargin = AppUtils.px2dp(context, 315.0F);
        }
        logoLayoutParams.topMargin = topMargin;
        // getAppIcon returns null on failure, and passing null leaves the ImageView without an
        // image.
        logoImg.setImageDrawable(getAppIcon(context));
        logoImg.setLayoutParams(logoLayoutParams);
    }


    //显示加载对话框
    private void showLoadingDialog(Context context, String hint) {
        // Creates and shows the loading dialog and keeps it in mDialog.
        mDialog = CustomProgressDialog.createLoadingDialog(context, "加载中");
        mDialog.show();
    }

    //获取应用程序图标
    private Drawable getAppIcon(Context activity) {
        // Loads the host app's own icon through PackageManager. Any exception, such as the package
        // not being found, is printed and null is returned.
        try {
            String packname = activity.getPackageName();
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packname, 0);
            return info.loadIcon(pm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
