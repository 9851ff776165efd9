/*
 * Checks the SDK's start-up order. The terms page comes first unless the game reports them agreed
 * or the config turns them off. Then init.html loads in the WebView held in Api's private
 * pnWebView field. Setup removes the stored termsAgree preference and resets the terms check, the
 * terms receiver and the init view by reflection. This gives each test the terms check on, no
 * receiver and no init page before a fresh TestGame is built.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    /**
     * Asset prefix of the SDK's pages; each assertion adds a file name to it.
     */
    private static final String PAGES = "file:///android_asset/pnsdk/ui/assets/html/pages/";
    private TestGame game;

    @Before
    public void start() throws Exception {
        PnHost.start();
        PnSP.remove("termsAgree");
        Pages.set(PnSDK.class, "checkTerm", true);
        Pages.set(TermBroadcastReceiver.class, "instance", null);
        Pages.set(Api.class, "pnWebView", null);
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    /**
     * Null means init.html has not been loaded yet.
     */
    private static WebView initPage() throws Exception {
        return (WebView) Pages.get(Api.class, "pnWebView");
    }

    @Test
    public void theTermsComeFirstAndTheirAgreementResumesInitOnce() throws Exception {
        PnSDK.startWithAppID(game, "1001", "app-key", "google", "en-US");
        PnHost.idle();
        assertEquals("1001", PnSP.get("appid", ""));
        // The channel is stored with the system language appended, e.g. "google_" followed by
        // getSyslang().
        assertEquals("google_" + PnUtils.getSyslang(), PnSP.get("channel", ""));
        PnMainActivity terms = Pages.open(PnMainActivity.class);
        WebView page = Pages.page(terms);
        assertEquals(PAGES + "term.html", shadowOf(page).getLastLoadedUrl());
        // Init waits for the terms, so no init page exists while they are shown.
        assertNull(initPage());

        // The notice's data is itself a JSON string, hence the doubled escapes around agree.
        String agree = "{\"method\":\"notify\",\"notice\":\"PnSDKTermNotification\",\"data\":\"{\\\"agree\\\":true}\"}";
        PnHost.play(page, agree);
        assertTrue(PnUtils.termAgreed());
        assertTrue(terms.isFinishing());
        WebView init = initPage();
        assertEquals(PAGES + "init.html", shadowOf(init).getLastLoadedUrl());

        // A second agreement must not rebuild init: the same WebView object is still held.
        PnHost.play(page, agree);
        assertSame(init, initPage());
    }

    @Test
    public void initRunsAtOnceWhenTheTermsAreAgreedOrOff() throws Exception {
        // the CN flavour asks its own terms page
        PnSDK.initWithAppID(game, "1001", "app-key", "huawei", "zh-CN", null);
        PnHost.idle();
        // next skips started intents of other classes; the terms page URL travels in the "bundle"
        // extra.
        Intent terms = Pages.next(PnMainActivity.class);
        assertEquals(PAGES + "term_cn.html", terms.getBundleExtra("bundle").getString("url"));
        assertNull(initPage());

        // the game says they are agreed
        PnSDK.startWithAppID(game, "1001", "app-key", "google", "en-US", Collections.singletonMap("termAgreed", true));
        PnHost.idle();
        assertNull(Pages.next(PnMainActivity.class));
        assertNotNull(initPage());

        // the config turns them off
        Pages.set(Api.class, "pnWebView", null);
        Pages.set(PnSDK.class, "checkTerm", true);
        // term_method "none" in the config turns the terms off even without the option.
        PnApplication.configJSONObject.put("term_method", "none");
        PnSDK.startWithAppID(game, "1001", "app-key", "google", "en-US");
        PnHost.idle();
        assertNull(Pages.next(PnMainActivity.class));
        assertEquals(PAGES + "init.html", shadowOf(initPage()).getLastLoadedUrl());
    }

    @Test
    public void aCnInitWithoutAnOaidCertLoadsItsPageAtOnce() throws Exception {
        PnApplication.configJSONObject.put("region", "cn");
        // The config is also copied as a string into tempCache, so the cn region is seen there
        // too.
        PnApplication.tempCache.put("config", PnApplication.configJSONObject.toString());
        MdidSdkHelper.InitCert(game, ""); // the device's OAID service: no cert
        // The stored device id is removed, so none is left from an earlier run.
        PnSP.remove("evsanorDeviceId");
        PnSDK.startWithAppID(game, "1001", "app-key", "huawei", "zh-CN", Collections.singletonMap("termAgreed", true));
        PnHost.idle();
        assertEquals(PAGES + "init.html", shadowOf(initPage()).getLastLoadedUrl());
    }
}
