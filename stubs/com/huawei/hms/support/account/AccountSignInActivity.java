package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the HUAWEI ID sign-in screen (a sign-in service). The caller (test or example) puts
 * the chosen account in the sign-in intent (EXTRA_OPEN_ID, and optionally EXTRA_UNION_ID,
 * EXTRA_DISPLAY_NAME, EXTRA_EMAIL, EXTRA_ID_TOKEN, EXTRA_AUTH_CODE), or a failure status
 * (EXTRA_STATUS, e.g. 13, 21, 8); with neither the user cancelled (status 2012). The screen answers
 * as its activity result, with the ID token and the authorization code only when the params asked
 * for them, and finishes.
 */
public class AccountSignInActivity extends Activity {
    public static final String EXTRA_OPEN_ID = "openId";
    public static final String EXTRA_UNION_ID = "unionId";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_AUTH_CODE = "authorizationCode";
    public static final String EXTRA_STATUS = "status";
    static final String REQUEST_ID_TOKEN = "request_id_token";
    static final String REQUEST_AUTH_CODE = "request_auth_code";
    static final int SIGN_IN_CANCELLED = 2012;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        String openId = request.getStringExtra(EXTRA_OPEN_ID);
        if (openId != null && !request.hasExtra(EXTRA_STATUS)) {
            result.putExtra(EXTRA_OPEN_ID, openId)
                    .putExtra(EXTRA_UNION_ID, request.getStringExtra(EXTRA_UNION_ID))
                    .putExtra(EXTRA_DISPLAY_NAME, request.getStringExtra(EXTRA_DISPLAY_NAME))
                    .putExtra(EXTRA_EMAIL, request.getStringExtra(EXTRA_EMAIL));
            if (request.getBooleanExtra(REQUEST_ID_TOKEN, false)) {
                result.putExtra(EXTRA_ID_TOKEN, request.getStringExtra(EXTRA_ID_TOKEN));
            }
            if (request.getBooleanExtra(REQUEST_AUTH_CODE, false)) {
                result.putExtra(EXTRA_AUTH_CODE, request.getStringExtra(EXTRA_AUTH_CODE));
            }
            setResult(RESULT_OK, result);
        } else {
            result.putExtra(EXTRA_STATUS, request.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
