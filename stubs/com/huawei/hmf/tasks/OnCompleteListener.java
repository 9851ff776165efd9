package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS's OnCompleteListener (a plain library).
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
