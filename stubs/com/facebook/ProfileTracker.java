package com.facebook;

/**
 * Stand-in for the Facebook SDK's ProfileTracker (sign-in service); the code only declares a field
 * of this type.
 */
public abstract class ProfileTracker {
}
