package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS's OnFailureListener (a plain library).
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
