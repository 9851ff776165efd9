package com.google.android.play.core.review;

import android.content.Context;

/** Stand-in for Play in-app review's ReviewManagerFactory (a store service). */
public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
