/*
 * Holds the parameters used to sign an upload: method, path, access key id, nonce, timestamp and
 * body, plus the secret, endpoint and full send URL. The constructor clears everything, fixes the
 * method to POST and the path to the collect path, and builds the send URL by appending that path
 * to the given endpoint. Callers must set nonce and timestamp before signing; if they are left at
 * their reset value, they are signed as empty strings. getSign signs raw bytes, while
 * getToEncryptContent returns the same fields joined as text with the body string.
 */
package com.belletec.eventAnalyzer.data;

import com.belletec.eventAnalyzer.upload.ByteArrayUtils;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.HmacSigner;

public final class IngestSignature {
    private int channelType;
    private String method;
    private String url;
    private String accessKeyId;
    private String nonce;
    private String timestamp;
    private String body;
    public IngestSignature(String id, String accessSecret, String endpoint) {
        // reset does not touch channelType, so it is set to -1 here before reset runs.
        this.channelType = -1;
        reset();
        setMethod("POST");
        setUrl("/v1/collect");
        setAccessKeyId(id);
        setAccessKeySecret(accessSecret);
        setEndpoint(endpoint);
        // Reads this.url, so it must run after setUrl; an endpoint E yields E followed by the
        // collect path.
        setSendUrl(endpoint + this.url);
    }

    private String accessKeySecret;
    private String endpoint;
    private String sendUrl;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getBody() {
        return body;
    }

    public int getChannelType() {
        return channelType;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getMethod() {
        return method;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSendUrl() {
        return sendUrl;
    }

    /**
     * Concatenates the UTF-8 bytes of method, url, key id, nonce and timestamp in that order, then
     * appends data when it is non-null. The result goes with the secret to
     * HmacSigner.hmacSha256Hex. Any failure, including a null field, is logged in debug mode and
     * returns an empty string instead of throwing.
     */
    public String getSign(byte[] data) {
         try {
             byte[] array = ByteArrayUtils.concatBytes(method.getBytes("UTF-8"), url.getBytes("UTF-8"));
             array = ByteArrayUtils.concatBytes(array, accessKeyId.getBytes("UTF-8"));
             array = ByteArrayUtils.concatBytes(array, nonce.getBytes("UTF-8"));
             array = ByteArrayUtils.concatBytes(array, timestamp.getBytes("UTF-8"));
             array = data != null ? ByteArrayUtils.concatBytes(array, data) : array;
             return HmacSigner.hmacSha256Hex(accessKeySecret, array);
         } catch (Exception e) {
             if (FunnyLog.isDebugEnabled())
                FunnyLog.error("getSign Error" + e.getMessage());
             return "";
         }

    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getToEncryptContent() {
        // String concatenation turns a null field into the text "null" instead of failing.
        return method + url + accessKeyId + nonce + timestamp +  body ;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Sets every string to empty but keeps channelType.
     */
    public void reset() {
        method = "";
        url = "";
        accessKeyId = "";
        nonce = "";
        timestamp = "";
        body = "";
        accessKeySecret = "";
        endpoint = "";
        sendUrl = "";
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setSendUrl(String sendUrl) {
        this.sendUrl = sendUrl;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
