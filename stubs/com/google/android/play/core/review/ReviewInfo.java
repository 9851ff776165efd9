package com.google.android.play.core.review;

/** Stand-in for Play in-app review's ReviewInfo (a store service): leave to show one review sheet. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
