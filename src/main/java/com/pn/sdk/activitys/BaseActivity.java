/*
 * Makes each SDK page that extends it use the language stored under PnSP.KEY_LANG_ID, by wrapping
 * the base context in that locale before the activity attaches it.
 */
package com.pn.sdk.activitys;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.pn.sdk.utils.LocaleConfigurationWrapper;
import com.pn.sdk.utils.PnSP;

/**
 * SDK页面的基类，使用setLanguage设置的语言(langid)
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // No langid stored yet: the system language stays.
        String langId = (String) PnSP.get(PnSP.KEY_LANG_ID, "");
        if (!TextUtils.isEmpty(langId)) {
            newBase = LocaleConfigurationWrapper.wrapLocale(newBase, LocaleConfigurationWrapper.getLocale(langId));
        }
        super.attachBaseContext(newBase);
    }
}
