package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK (a device service): the OAID permission request's listener. */
public interface IPermissionCallbackListener {
}
