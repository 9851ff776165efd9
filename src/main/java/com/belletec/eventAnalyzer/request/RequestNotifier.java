/*
 * Static dispatch point that forwards request outcomes to one listener that can be set globally;
 * when no listener is set, notifications are dropped.
 */
package com.belletec.eventAnalyzer.request;

import com.belletec.eventAnalyzer.data.IngestSignature;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicLong;

public class RequestNotifier {
        public static AtomicLong requestCount = new AtomicLong(0);
        public static RequestListener listener = null;

        public static void notifySuccess(long elapsedMs, HttpURLConnection connection, IngestSignature context) {
            // Reads the shared field once into a local, so the null check and the call use the
            // same reference even if another thread reassigns the listener in between.
            RequestListener listener = RequestNotifier.listener;
            if (listener != null) {
                listener.onRequestSuccess(elapsedMs, connection, context);
            }
        }

        public static void notifyFailure(long elapsedMs, HttpURLConnection connection, IngestSignature context, Exception exception) {
            RequestListener listener = RequestNotifier.listener;
            if (listener != null) {
                listener.onRequestFailure(elapsedMs, connection, context, exception);
            }
        }


}
