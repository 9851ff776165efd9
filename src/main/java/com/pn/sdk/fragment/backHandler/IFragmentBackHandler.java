package com.pn.sdk.fragment.backHandler;

/**
 * 处理返回键的Fragment
 */
public interface IFragmentBackHandler {

    /**
     * @return true 已处理返回键
     */
    boolean onBackPressed();
}
