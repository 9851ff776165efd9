package com.taptap.services.update;

/** Stand-in for the TapTap update service: told when the user declines the update. */
public interface TapUpdateCallback {
    void onCancel();
}
