package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK (a device service): the listener that receives the ids. */
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
