package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.result.AuthAccount;

/**
 * Stand-in for HMS Account Kit's AccountAuthService (a sign-in service). Its sign-in intent opens
 * the stand-in sign-in screen. It keeps no signed-in account, so a silent sign-in always fails
 * with status 2001 (sign-in needed); signing out and revoking succeed.
 */
public class AccountAuthService {
    private static final int SIGN_IN_NEEDED = 2001;

    private final Intent signInIntent;

    public AccountAuthService(Intent signInIntent) {
        this.signInIntent = signInIntent;
    }

    public Intent getSignInIntent() {
        return new Intent(signInIntent);
    }

    public Task<AuthAccount> silentSignIn() {
        return Tasks.forException(new ApiException(SIGN_IN_NEEDED, "sign-in needed"));
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Task<Void> cancelAuthorization() {
        return Tasks.forResult(null);
    }
}
