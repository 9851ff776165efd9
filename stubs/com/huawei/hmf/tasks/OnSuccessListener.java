package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS's OnSuccessListener (a plain library).
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
