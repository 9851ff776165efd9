package com.pn.sdk.wxapi;

/**
 * The game's WeChat entry: WeChat answers `<package>.wxapi.WXEntryActivity`, and the package of the
 * app under Robolectric is com.pn.sdk.
 */
public class WXEntryActivity extends BaseWXEntryActivity {
}
