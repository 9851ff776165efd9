package com.pn.sdk.thirdHelper;

/**
 * 分享结果：error 为 null 表示成功，"cancel" 取消，"error" 失败
 */
public interface IFeedListener {
    void onError(String error);
}
