/*
 * Minimal SNTP client. It sends one 48-byte client request over UDP port 123, reads the reply into
 * the same buffer, and derives the difference between server and device clocks in milliseconds,
 * which getOffset returns. Times are converted between Unix milliseconds and the NTP 64-bit
 * format: 32 bits of seconds since 1900 and 32 bits of fraction.
 */
package com.belletec.eventAnalyzer.timing;

import android.os.SystemClock;

import com.belletec.eventAnalyzer.upload.FunnyLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class SntpClient {
    private long readUnsigned32(byte[] data, int offset) {
        int i1 = data[offset + 0];
        int i2 = data[offset + 1];
        int i3 = data[offset + 2];
        int i4 = data[offset + 3];

        // Java bytes are signed. (b & 0x7F) + 128 maps a negative byte to 128..255, so 0xFF (-1)
        // becomes 255, and the four bytes then combine big-endian as unsigned.
        i1 = (i1 & 0x80) == 0x80 ? ((i1 & 0x7F) + 128) : i1;
        i2 = (i2 & 0x80) == 0x80 ? ((i2 & 0x7F) + 128) : i2;
        i3 = (i3 & 0x80) == 0x80 ? ((i3 & 0x7F) + 128) : i3;
        i4 = (i4 & 0x80) == 0x80 ? ((i4 & 0x7F) + 128) : i4;

        return ((long) i1 << 24) + ((long) i2 << 16) + ((long) i3 << 8) + ((long) i4 << 0);
    }

    private void writeTimestamp(byte[] destination, int offset, long fromTime) {
        long seconds = fromTime / 1000L;
        long milliseconds = fromTime - seconds * 1000L;
        // Seconds between the NTP epoch (1900) and the Unix epoch (1970)
        seconds += 2208988800L;
        destination[offset++] =(byte)(seconds >> 24); destination[offset++] = (byte)(seconds >> 16);
        destination[offset++] = (byte)(seconds >> 8); destination[offset++] = (byte)(seconds >> 0);
        // Scales milliseconds to a 32-bit fraction, so 500 ms gives 0x80000000. Only the top three
        // bytes are written; the lowest byte gets a random value.
        long fraction = milliseconds * 0x100000000L / 1000L;
        destination[offset++] = (byte)(fraction >> 24);
        destination[offset++] = (byte)(fraction >> 16);
        destination[offset++] = (byte)(fraction >> 8);
        destination[offset++] = (byte)(Math.random() * 255.0);
    }

    private long readTimestamp(byte[] data, int offset) {
        long sec = readUnsigned32(data, offset);
        long frac = readUnsigned32(data, offset+4);
        sec -= 2208988800L;
        long time = sec * 1000L;
        // Reverses that scaling: fraction 0x80000000 gives 500 ms.
        time += frac * 1000L / (1L << 0x20);
        return time;
    }

    private long offset;

    public long getOffset() {
        return offset;
    }

    public boolean requestOffset(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            // 0x1B sets leap indicator 0, version 3 and mode 3 (client) in the first byte.
            buffer[0] = 0x1B;
            long requestTicks = System.currentTimeMillis();
            long requestTime = SystemClock.elapsedRealtime();
            // The server echoes this transmit timestamp back as the originate time, which is read
            // at offset 24.
            writeTimestamp(buffer, 40, requestTicks);
            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // The arrival time is the send time plus elapsed monotonic time, so a wall-clock
            // change during the request does not skew it.
            long responseTime = requestTicks + (SystemClock.elapsedRealtime() - requestTime);
            long originTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Computes ((receive - origin) + (transmit - response)) / 2. Example: origin 1000,
            // receive 1600, transmit 1610 and response 1210 give (600 + 400) / 2 = 500, meaning
            // the server is 500 ms ahead.
            offset = (receiveTime - originTime + (transmitTime - responseTime))/2;
            return true;
        } catch(Exception e) {
            FunnyLog.error("request time failed: " + e.getMessage());
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
