/*
 * Drives Google sign-in from an Activity through static state. signIn builds a GoogleSignInClient
 * on the games sign-in defaults, stores the listener and launches the sign-in screen with request
 * code RC_SIGN_IN. The host Activity must pass its onActivityResult on to this class, which
 * ignores other request codes. For a sign-in result it reads the account from the returned Intent
 * and reports through a single onLoginResult call carrying success, account id, ID token, email
 * and an error message. The client and listener are shared static fields, so each signIn replaces
 * both, and signOut uses whichever client was built last.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

public  class GoogleHelper {
    private static final String TAG = "PnSDK "+ GoogleHelper.class.getSimpleName();

    private static final int RC_SIGN_IN = 9001;
    private static GoogleSignInClient mGoogleSignInClient = null;
    private static ILoginListener loginListener = null;

    /**
     * Email and account id are always requested on top of DEFAULT_GAMES_SIGN_IN. Only when
     * signInType is exactly "idtoken" does it also request an ID token for the client id read from
     * the "google_service_client_id" config; for any other type no ID token is requested.
     */
    private static void initGoogleSignInClient(Activity ctx, String signInType) {
        GoogleSignInOptions gso=GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        if (TextUtils.equals(signInType, "idtoken")) {

            String server_client_id =  PnConfigParameterUtil.getConfig("google_service_client_id");
            gso = new GoogleSignInOptions.Builder(gso).requestIdToken(server_client_id).requestEmail().requestId().build();
        } else {
            gso = new GoogleSignInOptions.Builder(gso).requestEmail().requestId().build();
        }

        mGoogleSignInClient = GoogleSignIn.getClient(ctx.getApplicationContext(), gso);
    }
    /**
     * The listener is stored before the intent starts because the result comes back later through
     * onActivityResult, which drops any result while loginListener is null.
     */
    public static void signIn(Activity ctx, String signInType, ILoginListener listener ) {
        PnLog.d(TAG,"GooglHelper-->login");
        //通过initGoogleSignInClient方法初始化谷歌登陆的Api接口
        initGoogleSignInClient(ctx, signInType);
        loginListener = listener;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ctx.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void signOut(Activity activity) {
        // If no client exists yet, this builds one without an ID token request; signIn builds its own.
        if(null == mGoogleSignInClient) {
            initGoogleSignInClient(activity, "");
        }
        // The completion listener is bound to the given Activity and only logs whether it
        // succeeded; the caller is not told the outcome.
        mGoogleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) { PnLog.d(TAG,"Google signOut+++++" + task.isSuccessful()); }
        });
    }

    public static void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent();

        //登陆返回来请求码判断,是否是谷歌登陆的请求码，在调用谷歌登陆Activity时候设置的RC_SIGN_IN
        PnLog.d(TAG, "requestCode:" + requestCode);
        if(requestCode != RC_SIGN_IN){
            PnLog.d(TAG, "not google login return");
            return;
        }

        // A result for this request code with no listener stored is logged and discarded.
        if(loginListener == null) {
            PnLog.e(TAG, "loginListener is null, return!");
            return;
        }
        if (requestCode == RC_SIGN_IN) {
            //回调login方法，登陆返回信息
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Google Sign In was successful ");

                    // Any exception thrown while reading the account is caught below and reported
                    // as a failed login carrying the exception's message.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // 登录成功
                    String openid = account.getId();
                    String email = account.getEmail();
                    String idToken = account.getIdToken();

                    // A successful task still counts as a failed login when the account id is
                    // empty, so success=true always comes with a non-empty openid; idToken may be
                    // empty when signIn was not given "idtoken".
                    if(!TextUtils.isEmpty(openid)) {
                        loginListener.onLoginResult(true, openid, idToken, email,"");
                    }else {
                        loginListener.onLoginResult(false, "", "", "","Google登录获取openid失败！");
                    }
                    PnLog.d(TAG, "GoogleHelper，personId:" + openid + ", email:" + email);

                } else {

                    //登陆错误
                    Exception exception = task.getException();
                    if (exception != null) {
                        PnLog.e(TAG, "task is failed! Google sign in failed toString: " + exception.toString());

                        String msg = exception.getMessage();
                        // A message of exactly "4:" or "4: " gets a fixed text appended. Any other
                        // message containing 12501, 12502 or 12500 is replaced by the translation
                        // for that code. The checks run in that order, each on the text already
                        // replaced, so "12501: " becomes getTextTranslate("ERROR_GOOGLE_12501").
                        if(!TextUtils.isEmpty(msg) && (msg.equals("4: ") || msg.equals("4:"))) {
                            PnLog.d(TAG, "exception.getMessage() is  4: ");
                            loginListener.onLoginResult(false, "", "", "", exception.getMessage()+"Play Game Service unavailable");
                        } else {
                            PnLog.d(TAG, "exception.getMessage() is " + exception.getMessage());
                            if(!TextUtils.isEmpty(msg) && msg.contains("12501")) {
                                msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12501");
                            }
                            if(!TextUtils.isEmpty(msg) && msg.contains("12502")) {
                                msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12502");
                            }
                            if(!TextUtils.isEmpty(msg) && msg.contains("12500")) {
                                msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12500");
                            }
                            loginListener.onLoginResult(false, "", "", "", msg);
                        }
                    } else {
                        //无异常对象exception为null，但是task.isSuccessful()=false
                        PnLog.e(TAG, "task is failed! Google sign in failed exception is null! ");
                        // A failed task with no exception still produces exactly one failure
                        // callback, with a generic message.
                        loginListener.onLoginResult(false, "", "", "","Google登录发生未知异常.");
                    }

                }
            } catch (Exception e) {

                Log.e(TAG, "Google sign in failed");
                loginListener.onLoginResult(false, "", "", "", e.getMessage());
            }
        }
    }
}
