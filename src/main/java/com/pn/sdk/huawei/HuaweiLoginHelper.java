/*
 * Drives HMS account sign-in for the SDK through one shared instance. Each sign-in method rebuilds
 * the AccountAuthService with its own parameters and records a mode string. Interactive sign-ins
 * open the HMS sign-in screen with a fixed request code; the host must forward its activity
 * results to onActivityResult, which parses the result and reports success or failure to the
 * stored ILoginListener. Silent sign-in reports success directly and falls back to the same screen
 * on an API failure. signOut and cancelAuthorization act on whichever service the last call built.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

public class HuaweiLoginHelper {
    private final String TAG = "PnSDK HuaweiLoginHelper";
    private AccountAuthService service; //用于获取登录信息
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    private static volatile HuaweiLoginHelper instance = null;
    /**
     * Shared by all three sign-in modes; onActivityResult ignores any other request code.
     */
    private final int REQUEST_CODE_SIGN_IN = 8888;

    /**
     * Only SignInIdToken assigns it; onActivityResult drops a result without parsing it while this
     * is still null.
     */
    private ILoginListener loginListener; //登录监听
    /**
     * Holds "idToken", "authorizationCode" or "Silent", or is empty before any sign-in;
     * onActivityResult checks it to choose which value goes in the token slot.
     */
    private String signInModeType = ""; //华为登录方式
    
    /**
     * The activity builds the service only on the first call; later calls ignore their argument
     * and return the existing instance.
     */
    public static HuaweiLoginHelper getInstance(Activity activity) {
        if (instance ==null) {
            synchronized (HuaweiLoginHelper.class) {
                if (instance ==null) {
                    instance =new HuaweiLoginHelper(activity);
                }
            }
        }
        return instance;
    }

    private HuaweiLoginHelper(Activity activity) {
        // Default parameters plus an ID token, as SignInIdToken builds them again each time.
        AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();
        service = AccountAuthManager.getService(activity, authParams); //华为登录
    }


    /**
     * Logs the account and reports a silent sign-in that succeeds to the last listener set.
     */
    private void dealWithResultOfSignIn(AuthAccount authAccount) {
        PnLog.i(TAG,"dealWithResultOfSignIn()");
        
        if(authAccount == null){
            PnLog.w(TAG, "authAccount is null, return!");
            return;
        }

        PnLog.i(TAG,"authAccount.toString(): " + authAccount.toString());
        PnLog.i(TAG,"accountFlag:" + authAccount.getAccountFlag());
        PnLog.i(TAG,"display name:" + authAccount.getDisplayName());
        PnLog.i(TAG,"photo uri string:" + authAccount.getAvatarUriString());
        PnLog.i(TAG,"photo uri:" + authAccount.getAvatarUri());
        PnLog.i(TAG,"email:" + authAccount.getEmail());
        PnLog.i(TAG,"openid:" + authAccount.getOpenId());
        PnLog.i(TAG,"unionid:" + authAccount.getUnionId());
        PnLog.i(TAG,"idToken is empty:" + TextUtils.isEmpty(authAccount.getIdToken()));
        PnLog.i(TAG,"serverAuthCode is empty:" + TextUtils.isEmpty(authAccount.getAuthorizationCode()));
        // Success carries the open id and ID token; the last argument, which holds error text on
        // failure reports, stays empty.
        if (loginListener != null) {
            loginListener.onLoginResult(true, authAccount.getOpenId(), authAccount.getIdToken(), "", "");
        }
    }


    /**
     * 华为登录
     * 方式1： 返回用户的OpenID/idToken/昵称/头像/Email地址，不支持获取服务器端访问凭证authorization code
     * param activity 登录所在Activity
     * param loginListener 登录监听
     */
    public void SignInIdToken(Activity activity,ILoginListener loginListener) {
        PnLog.i(TAG,"SignInIdToken()");
        this.loginListener = loginListener;
        // Set before the screen opens, so onActivityResult reads the ID token from the result.
        signInModeType = "idToken";
        // Replaces whatever service a previous mode left, so the ID-token parameters apply even
        // after another mode ran.
        service = AccountAuthManager.getService(activity, new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams());
        // The result arrives in the host Activity's onActivityResult, which must pass it on to
        // this object's onActivityResult.
        activity.startActivityForResult(service.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * 方式2：  支持获取服务器端访问凭证authorization code
     * param activity
     */
    public void SignInAuthorizationCode(Activity activity){
        PnLog.i(TAG,"SignInAuthorizationCode()");
        // This overwrites the shared service until the next sign-in builds its own. The listener
        // is not set here: the result goes to the last listener set, or
        // is dropped if none was.
        AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setAuthorizationCode().createParams();
        signInModeType = "authorizationCode";
        service = AccountAuthManager.getService(activity, authParams); //华为登录
        activity.startActivityForResult(service.getSignInIntent(),REQUEST_CODE_SIGN_IN);
    }

    /**
     *  方式3：免登录授权，失败时打开登录界面
     *  param activity
     */
    public void SignInSilent(final Activity activity) {
        PnLog.i(TAG,"SignInSilent()");
        // Default parameters, with neither an ID token nor an authorization code requested.
        AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).createParams();
        signInModeType = "Silent";
        service = AccountAuthManager.getService(activity, authParams); //华为登录
        // silentSignIn shows no screen; its outcome comes back through the listeners below, not
        // through onActivityResult.
        Task<AuthAccount> task =service.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {  //登录成功
            @Override
            public void onSuccess(AuthAccount authAccount) {
                // Success goes straight to dealWithResultOfSignIn, which skips a null account.
                dealWithResultOfSignIn(authAccount);
            }
        });
        task.addOnFailureListener(new OnFailureListener() { //登录失败
            @Override
            public void onFailure(Exception e) {
                // Only an ApiException opens the sign-in screen; any other failure ends here with
                // no listener told.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    PnLog.w(TAG, "sign failed status:" + apiException.getStatusCode());
                    Intent intent = service.getSignInIntent();
                    // The intent carries the isfullscreen extra and the shared request code, so
                    // its result reaches onActivityResult like the interactive modes and is read
                    // with getIdToken under the "Silent" mode.
                    intent.putExtra("intent.extra.isfullscreen", true);
                    activity.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                }
            }
        });   
    }

    /**
     *  注销登录，未退出应用
     */
    public void signOut() {
        PnLog.i(TAG,"signOut()");
        // Uses the service from the most recent sign-in, or the constructor's if none ran;
        // completion is only logged, whatever the outcome.
        Task<Void> signOutTask = service.signOut();
        signOutTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    PnLog.i(TAG,"huawei signOut complete"); 
                }
            });
    }


    /**
     *  取消华为帐号授权
     */
    public void cancelAuthorization(Activity activity){
        PnLog.i(TAG,"cancelAuthorization()");

        // Revokes through the current service; success and failure are only logged, with a status
        // code only for an ApiException.
        Task<Void> task = service.cancelAuthorization();
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    PnLog.i(TAG,"onSuccess: ");
                } else {
                    // 处理异常
                    Exception exception = task.getException();
                    if (exception instanceof ApiException) {
                        int statusCode = ((ApiException) exception).getStatusCode();
                        PnLog.i(TAG,"onFailure: "+statusCode);
                    }
                }
            }
        });

    }


    /**
     *  调用登录界面回调数据回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "onActivityResult()");
        // Results for other request codes are left for the host to handle.
        if(requestCode != REQUEST_CODE_SIGN_IN){
            PnLog.d(TAG, "not huawei login,return");
            return;
        }

        // Without a listener the result is not parsed at all, so a silent-sign-in fallback before
        // any SignInIdToken call reports nothing.
        if(loginListener == null){
            PnLog.e(TAG, "loginListener is null, return!");
            return;
        }

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            // 登录操作的结果，返回AuthAccount类的对象实例
            Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
            if (authAccountTask.isSuccessful()) {
                // 登录成功
                AuthAccount authAccount = authAccountTask.getResult();
                String openid = authAccount.getOpenId();
                // In the authorization-code mode the server's code stands in the token's place.
                String idToken = TextUtils.equals(signInModeType, "authorizationCode") ? authAccount.getAuthorizationCode() : authAccount.getIdToken();

                PnLog.i(TAG,"openid:"+openid);
                PnLog.i(TAG,"idToken is empty:"+TextUtils.isEmpty(idToken));

                // A successful task still needs a non-empty open id; an empty one is reported as a
                // failure with its own message.
                if(!TextUtils.isEmpty(openid)){
                    loginListener.onLoginResult(true,openid,idToken,"","");
                }else{
                    loginListener.onLoginResult(false,"","","","华为登录获取openid失败！");
                }
            } else {
                // 登录失败
                Exception exception = authAccountTask.getException();

                // A failed task without an exception gets a generic message.
                if(exception == null){
                    PnLog.e(TAG, "sign in failed,exception is null.");
                    loginListener.onLoginResult(false,"","","","华为登录发生未知异常.");
                    return;
                }
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    if(apiException!=null) {
                        PnLog.e(TAG, "huawei sign in failed statusCode:" + apiException.getStatusCode() + "  message：" + apiException.getMessage());
                        String errorMessage = apiException.getMessage();

                        // Status codes 13, 21, 1, 2, 3 and 8 swap the exception text for a
                        // translated string looked up by key; for example status 2 yields the text
                        // for "ERROR_HUAWEI_2", while status 5 keeps apiException.getMessage().
                        if(apiException.getStatusCode() == 13){
                            errorMessage = PnUtils.getTextTranslate("ERROR_HUAWEI_13");
                        }
                        if(apiException.getStatusCode() == 21){
                            errorMessage = PnUtils.getTextTranslate("ERROR_HUAWEI_21");
                        }
                        if(apiException.getStatusCode() == 1){
                            errorMessage = PnUtils.getTextTranslate("ERROR_HUAWEI_1");
                        }
                        if(apiException.getStatusCode() == 2){
                            errorMessage = PnUtils.getTextTranslate("ERROR_HUAWEI_2");
                        }
                        if(apiException.getStatusCode() == 3){
                            errorMessage = PnUtils.getTextTranslate("ERROR_HUAWEI_3");
                        }

                        if(apiException.getStatusCode() == 8){
                            errorMessage = PnUtils.getTextTranslate("ERROR_HUAWEI_8");
                        }


                        // Each failed ApiException ends in one report; the checks above only
                        // choose its message.
                        loginListener.onLoginResult(false,"","","",errorMessage);
                    }else {
                        PnLog.e(TAG, "huawei sign in failed exception is null! ");
                        loginListener.onLoginResult(false,"","","","华为登录发生未知异常.");
                    }
                }else {
                    // Other exception types pass their own message through unchanged.
                    loginListener.onLoginResult(false,"","","",exception.getMessage());
                    PnLog.e(TAG, "sign in failed , exception: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }
        }
    }


}
