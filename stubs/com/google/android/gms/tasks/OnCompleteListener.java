package com.google.android.gms.tasks;

/** Stand-in for Play services' task listener (a plain library): called once the task is done. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
