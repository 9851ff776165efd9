/*
 * Sends a JSON event batch to the ingest endpoint as a gzip-compressed HTTP request signed with
 * HMAC-SHA256, and returns the HTTP status code. postIngest compresses the body and has
 * buildSignatureBytes join the method, signing URL, key id, nonce, timestamp and compressed
 * payload. It signs those bytes with the access key secret, sends the signature and its inputs as
 * headers, and reads the reply through readStream. Only when debug logging is on does it number
 * each request and report success or failure through RequestNotifier.
 */
package com.belletec.eventAnalyzer.upload;

import android.util.Log;

import com.belletec.eventAnalyzer.data.IngestSignature;
import com.belletec.eventAnalyzer.request.RequestNotifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class IngestClient {
    public static int postIngest(IngestSignature ingest, String json) throws IOException {
        HttpURLConnection conn = null;
        // Stays 0 when debug logging is off, which is fine because the notifier calls that use it
        // are gated by the same check.
        long requestNumber = 0;
        if (FunnyLog.isDebugEnabled()) {
            requestNumber = RequestNotifier.requestCount.incrementAndGet();
        }

        // The signature covers the compressed bytes, not the JSON text, so the receiver must
        // verify against the gzip body exactly as sent.
        byte[] payload = GzipUtils.gzipCompress(json.getBytes("UTF-8").clone());
        // The signature is built from getUrl(), but the request itself goes to getSendUrl(). Nonce
        // and timestamp are read once: other senders set them on the same signature object.
        String nonce = ingest.getNonce();
        String timestamp = ingest.getTimestamp();
        byte[] to_sign = buildSignatureBytes(ingest.getMethod(), ingest.getUrl(), ingest.getAccessKeyId(), nonce, timestamp, payload);
        String signature = HmacSigner.hmacSha256Hex(ingest.getAccessKeySecret(), to_sign);

        if (FunnyLog.isDebugEnabled()) {
            FunnyLog.info("postIngest->Timestamp: " + ingest.getTimestamp());
            FunnyLog.info("postIngest->Nonce: " + ingest.getNonce());
            FunnyLog.info("postIngest->AccessKeyID: " + ingest.getAccessKeyId());
            FunnyLog.info("postIngest->Signature: " + signature);

            FunnyLog.info("postIngest->data: " + json);
            FunnyLog.info("postIngest->url: " + ingest.getUrl());
        }

        try {
            URL url = new URL(ingest.getSendUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000); // wait for 30 seconds at max
            // Reading the reply must finish within 3 seconds, far less than the 30-second connect
            // limit above.
            conn.setReadTimeout(3000);
            conn.setRequestMethod(ingest.getMethod());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Timestamp", timestamp);
            conn.setRequestProperty("X-Nonce", nonce);
            conn.setRequestProperty("X-AccessKeyID", ingest.getAccessKeyId());
            conn.setRequestProperty("X-Signature", signature);
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(payload, 0, payload.length);
            os.flush();
            os.close();

            // HttpURLConnection.getInputStream throws for status 400 and above, so error statuses
            // leave through the catch and only lower codes are returned.
            String response = readStream(conn.getInputStream());
            int code = conn.getResponseCode();

            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("response: " + response);
                RequestNotifier.notifySuccess(requestNumber, conn, ingest);
            }

            conn.disconnect();
            return code;
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.error(e.toString());
                RequestNotifier.notifyFailure(requestNumber, null, ingest, e);
            }
            throw e;
        } finally {
            // Runs on success too, so the connection is disconnected a second time after the
            // return above.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Joins lines without separators, dropping line breaks, and returns an empty string instead of
     * throwing on any read error.
     */
    public static String readStream(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                Log.d("readInputStream", e.toString());
            }
            return "";
        }
    }

    /**
     * Concatenates the UTF-8 bytes with no separators, so verb "POST", path "/a", key "k", nonce
     * "n" and ts "1" give the bytes of "POST/akn1", followed by body unless it is null.
     */
    public static byte[] buildSignatureBytes(String verb, String path, String key, String nonce, String ts, byte[] body) throws UnsupportedEncodingException {
        byte[] signNames = ByteArrayUtils.concatBytes(verb.getBytes("UTF-8"), path.getBytes("UTF-8"));
        signNames = ByteArrayUtils.concatBytes(signNames, key.getBytes("UTF-8"));
        signNames = ByteArrayUtils.concatBytes(signNames, nonce.getBytes("UTF-8"));
        signNames = ByteArrayUtils.concatBytes(signNames, ts.getBytes("UTF-8"));

        if (body != null) {
            return ByteArrayUtils.concatBytes(signNames, body);
        }

        return signNames;
    }
}
