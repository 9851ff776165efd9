/*
 * An error extra is checked before the result code, then RESULT_OK with a user id signs in, and
 * any other answer counts as a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (sign-in service). logInWithReadPermissions starts
 * ACTION_LOGIN for result with the Login request code; the host answers it (see
 * {@link CallbackManagerImpl}) and the callback gets the account the host gave, a cancel or an
 * error. A signed-in account becomes the current token and profile until logOut.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.stub.permissions";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        String error = data == null ? null : data.getStringExtra(CallbackManagerImpl.EXTRA_ERROR);
                        String userId = data == null ? null : data.getStringExtra(CallbackManagerImpl.EXTRA_USER_ID);
                        if (error != null) {
                            callback.onError(new FacebookException(error));
                        } else if (resultCode == Activity.RESULT_OK && userId != null) {
                            // A missing expiry extra gives 0, which AccessToken treats as never
                            // expiring; unlike the Facebook SDK, the requested permissions are not
                            // kept in the token.
                            AccessToken token = new AccessToken(userId, data.getLongExtra(CallbackManagerImpl.EXTRA_EXPIRES, 0));
                            AccessToken.setCurrentAccessToken(token);
                            Profile.setCurrentProfile(new Profile(userId));
                            callback.onSuccess(new LoginResult(token));
                        } else {
                            callback.onCancel();
                        }
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
