package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer (share service): its Result is what a successful share
 * answers.
 */
public interface Sharer {
    final class Result {
    }
}
