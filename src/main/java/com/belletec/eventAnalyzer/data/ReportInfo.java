/*
 * Plain carrier for what one upload needs: the signing parameters, the serialized payload, the
 * clock used to timestamp it, and a channel type. Getters and setters do no validation. This
 * channelType is kept separately from the channelType inside IngestSignature.
 */
package com.belletec.eventAnalyzer.data;

import com.belletec.eventAnalyzer.timing.CalibratedClock;

public class ReportInfo {
    public IngestSignature getIngestSignature() {
        return ingestSignature;
    }
    public String getSendData() {
        return sendData;
    }
    public CalibratedClock getCalibratedTime() {
        return calibratedTime;
    }
    public int getChannelType() { return channelType;}
    public void setCalibratedTime(CalibratedClock calibratedTime) {
        this.calibratedTime = calibratedTime;
    }
    public void setIngestSignature(IngestSignature ingestSignature) {
        this.ingestSignature = ingestSignature;
    }
    public void setSendData(String sendData) {
        this.sendData = sendData;
    }
    public void setChannelType(int channelType) { this.channelType = channelType; }
    private IngestSignature ingestSignature;
    private String sendData;
    private CalibratedClock calibratedTime;
    private int channelType;
}
