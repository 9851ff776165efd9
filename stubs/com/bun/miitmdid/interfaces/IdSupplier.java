package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK (a device service): the ids the device supplies. */
public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();

    String getVAID();

    String getAAID();

    boolean isSupportRequestOAIDPermission();
}
