package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Google sign-in client (a sign-in service). Its sign-in intent opens the stand-in
 * sign-in screen {@link GoogleSignInActivity} with what the options ask for.
 */
public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignInActivity.class)
                .putExtra(GoogleSignInActivity.REQUEST_ID, options.id)
                .putExtra(GoogleSignInActivity.REQUEST_EMAIL, options.email)
                .putExtra(GoogleSignInActivity.REQUEST_ID_TOKEN, options.serverClientId);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
