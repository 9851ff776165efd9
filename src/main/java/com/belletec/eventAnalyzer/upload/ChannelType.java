/*
 * Lists the two channel kinds, each with a public integer code of 0 or 1.
 */
package com.belletec.eventAnalyzer.upload;

public enum ChannelType {

    CHANNEL_TYPE_PRJ(0),

    CHANNEL_TYPE_FUNNY_SDK(1);

    public int channelCode;

    ChannelType(int channelCode) {
        this.channelCode = channelCode;
    }
}
