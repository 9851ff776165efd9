package com.pn.sdk.fragment;

/**
 * 等待页面(wait.html)，由JsApi wait显示和关闭，返回键时提示退出游戏
 */
public class PnWaitFragment extends BaseFragment {
}
