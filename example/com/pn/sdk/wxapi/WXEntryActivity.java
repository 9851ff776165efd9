package com.pn.sdk.wxapi;

/**
 * The example game's WeChat entry: WeChat answers {@code <package>.wxapi.WXEntryActivity}, and
 * the SDK's BaseWXEntryActivity hands the answer on. (The tests use it too.)
 */
public class WXEntryActivity extends BaseWXEntryActivity {
}
