package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google's sign-in screen (a sign-in service). The caller (test or example) puts the
 * chosen account in the sign-in intent (EXTRA_ID, EXTRA_EMAIL, EXTRA_ID_TOKEN), or a failure status
 * (EXTRA_STATUS, e.g. 12500, 12502, 4); with neither the user cancelled (12501). The screen answers
 * as its activity result, with only what the options asked for, and finishes.
 */
public class GoogleSignInActivity extends Activity {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_STATUS = "status";
    static final String REQUEST_ID = "request_id";
    static final String REQUEST_EMAIL = "request_email";
    static final String REQUEST_ID_TOKEN = "request_id_token";
    static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        String id = request.getStringExtra(EXTRA_ID);
        if (id != null && !request.hasExtra(EXTRA_STATUS)) {
            if (request.getBooleanExtra(REQUEST_ID, false)) {
                result.putExtra(EXTRA_ID, id);
            }
            if (request.getBooleanExtra(REQUEST_EMAIL, false)) {
                result.putExtra(EXTRA_EMAIL, request.getStringExtra(EXTRA_EMAIL));
            }
            if (request.getStringExtra(REQUEST_ID_TOKEN) != null) {
                result.putExtra(EXTRA_ID_TOKEN, request.getStringExtra(EXTRA_ID_TOKEN));
            }
            setResult(RESULT_OK, result);
        } else {
            result.putExtra(EXTRA_STATUS, request.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
