/*
 * Checks that texts handed over by init.html's translate call are picked by the current language.
 * It then replays how toast.html reaches its text through bridge calls. The page reads its data,
 * the persisted translateContent and the params, then passes the chosen string to androidToast,
 * which shows it in a dialog.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void theLanguageChoosesTheTextsThatToastsShow() throws Exception {
        // Starts the SDK on the google channel with en-US and the terms agreed, so init.html is
        // loaded.
        Pages.start("google");
        // init.html hands the texts by language
        Pages.play((WebView) Pages.get(Api.class, "pnWebView"), "translate", "json",
                "{\"en-US\":{\"BYE\":\"You have signed out.\"},\"zh-CN\":{\"BYE\":\"已退出登录。\"}}");
        // With the start language en-US, the en-US entry is used.
        assertEquals("You have signed out.", PnUtils.getTextTranslate("BYE"));

        // After setLanguage the same key resolves from the zh-CN entry.
        PnSDK.setLanguage("zh-CN");
        assertEquals("已退出登录。", PnUtils.getTextTranslate("BYE"));

        PnMessage.showMessageTranslate("BYE");
        PnHost.idle();
        WebView toast = (WebView) Pages.get(PnMessage.class, "mPnWebView");
        assertEquals("file:///android_asset/pnsdk/ui/assets/html/pages/toast.html", shadowOf(toast).getLastLoadedUrl());
        // toast.html: the key's text in the current language, through androidToast
        String key = Pages.play(toast, "pageData").getJSONObject("result").getString("msg");
        JSONObject texts = Pages.play(toast, "get", "key", "translateContent", "persistence", true).getJSONObject("result");
        // The language comes from the page's params under "l", so it follows setLanguage.
        String language = Pages.play(toast, "params").getJSONObject("result").getString("l");
        Pages.play(toast, "androidToast", "msg", texts.getJSONObject(language).getString(key));
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_toast);
        assertEquals("已退出登录。", shown.getText().toString());

        // a toast with a parameter, after the first one, loads the page again with its own data
        PnMessage.showMessageTranslate("ERROR_INFO_RETRY", "8");
        PnHost.idle();
        toast = (WebView) Pages.get(PnMessage.class, "mPnWebView");
        JSONObject data = Pages.play(toast, "pageData").getJSONObject("result");
        assertEquals("ERROR_INFO_RETRY", data.getString("key"));
        assertEquals("8", data.getString("param"));
    }
}
