package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS's Tasks (a plain library): makes finished tasks for the other HMS stand-ins.
 */
public class Tasks {
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
