package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

/**
 * Stand-in for HMS Account Kit's AccountAuthManager (a sign-in service): makes the service, whose
 * sign-in intent opens {@link AccountSignInActivity} with what the params ask for, and reads the
 * account or the failure status from the result that the screen gave.
 */
public class AccountAuthManager {
    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(new Intent(activity, AccountSignInActivity.class)
                .putExtra(AccountSignInActivity.REQUEST_ID_TOKEN, params.idToken)
                .putExtra(AccountSignInActivity.REQUEST_AUTH_CODE, params.authorizationCode));
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null || data.hasExtra(AccountSignInActivity.EXTRA_STATUS)) {
            int status = data == null ? AccountSignInActivity.SIGN_IN_CANCELLED
                    : data.getIntExtra(AccountSignInActivity.EXTRA_STATUS, AccountSignInActivity.SIGN_IN_CANCELLED);
            return Tasks.forException(new ApiException(status, "sign-in failed"));
        }
        return Tasks.forResult(new AuthAccount(data.getStringExtra(AccountSignInActivity.EXTRA_OPEN_ID),
                data.getStringExtra(AccountSignInActivity.EXTRA_UNION_ID),
                data.getStringExtra(AccountSignInActivity.EXTRA_DISPLAY_NAME),
                data.getStringExtra(AccountSignInActivity.EXTRA_EMAIL),
                data.getStringExtra(AccountSignInActivity.EXTRA_ID_TOKEN),
                data.getStringExtra(AccountSignInActivity.EXTRA_AUTH_CODE)));
    }
}
