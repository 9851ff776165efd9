package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

/** Stand-in for the MSA OAID SDK (a device service): a supplier of no ids (device not supported). */
public class IdSupplierImpl implements IdSupplier {
    public boolean isSupported() { return false; }
    public boolean isLimited() { return false; }
    public String getOAID() { return null; }
    public String getVAID() { return null; }
    public String getAAID() { return null; }
    public boolean isSupportRequestOAIDPermission() { return false; }
}
