/*
 * Receives the SDK's identifier callback and forwards the OAID to the owning OaidHelper's
 * callback. A null supplier yields a null result, and a null callback means nothing is delivered.
 * Other identifiers are read only for debug logging.
 */
package com.belletec.eventAnalyzer.upload;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

class OaidListener implements IIdentifierListener {

    /**
     * The callback is read from the owner when the SDK calls back, not copied when the listener is
     * created.
     */
    final OaidHelper owner;

    OaidListener(OaidHelper oaidHelper) {
        owner = oaidHelper;
    }

    @Override
    public void onSupport(IdSupplier _supplier) {
        if (owner.callback == null) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("onSupport: callbackListener is null");
            }
        } else if (_supplier == null) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("onSupport: supplier is null");
            }

            owner.callback.onResult(null);
        } else {
            // isSupported is only logged; the OAID is forwarded whatever it reports.
            boolean isSupported = _supplier.isSupported();
            String oaid = _supplier.getOAID();

            if (FunnyLog.isDebugEnabled()) {
                // These values are fetched only when debug logging is on, purely for the log
                // message.
                boolean isLimited = _supplier.isLimited();
                String vaid = _supplier.getVAID();
                String aaid = _supplier.getAAID();

                StringBuilder builder = new StringBuilder();
                builder.append("support: ").append(isSupported ? "true" : "false").append("\n");
                builder.append("limit: ").append(isLimited ? "true" : "false").append("\n");
                builder.append("OAID: ").append(oaid).append("\n");
                builder.append("VAID: ").append(vaid).append("\n");
                builder.append("AAID: ").append(aaid).append("\n");

                FunnyLog.info("onSupport: ids: \n" + builder);
            }

            owner.callback.onResult(oaid);
        }
    }

}
