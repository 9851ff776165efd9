/*
 * Callback pair for the outcome of one HTTP upload, giving elapsed milliseconds, the connection
 * and the signing context; failures also carry the exception.
 */
package com.belletec.eventAnalyzer.request;

import com.belletec.eventAnalyzer.data.IngestSignature;

import java.net.HttpURLConnection;

public interface RequestListener {
    void onRequestSuccess(long elapsedMs, HttpURLConnection connection, IngestSignature context);
    void onRequestFailure(long elapsedMs, HttpURLConnection connection, IngestSignature context, Exception exception);
}
