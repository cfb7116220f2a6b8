/*
 * One requestTime call sends a single client packet, reads the reply into the same buffer, checks
 * it and stores the result in the two fields the getters return. The fields change only on
 * success, so after a failed call they keep the last good values, or 0 before any success. The
 * private helpers turn Java milliseconds into big-endian NTP timestamps and back. That round trip
 * must be exact, because the reply's originate time is compared with requestTime.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client (RFC 4330) over UDP port 123. After a successful requestTime, getNtpTime is
 * the server's time at the moment the reply arrived, corrected for half the round trip, and
 * getNtpTimeReference is SystemClock.elapsedRealtime() at that same moment.
 */
public class SntpClient {

    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;

    private static final int MODE_CLIENT = 3;
    private static final int MODE_SERVER = 4;
    private static final int MODE_BROADCAST = 5;
    private static final int VERSION = 3;

    private static final int OFFSET_ORIGINATE = 24;
    private static final int OFFSET_RECEIVE = 32;
    private static final int OFFSET_TRANSMIT = 40;

    /**
     * Seconds from the NTP epoch, 1900-01-01, to the Java epoch, 1970-01-01.
     */
    private static final long EPOCH_OFFSET_SECONDS = 2208988800L;

    private long _ntpTime;
    private long _ntpTimeReference;

    /**
     * Asks the host for the time; false when there is no valid answer within timeout ms.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;

        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            byte[] buffer = new byte[PACKET_SIZE];
            // The header byte holds leap 0, version 3 in bits 3 to 5, and mode 3 in the low bits.
            buffer[0] = (byte) ((VERSION << 3) | MODE_CLIENT);

            // The server echoes this transmit time as its originate time, and the validity check
            // below relies on that.
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, OFFSET_TRANSMIT, requestTime);

            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            // The reply overwrites the request in the same buffer, so every field read below is
            // the server's.
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);

            long responseTicks = SystemClock.elapsedRealtime();
            // responseTime adds the monotonic elapsed time to requestTime, so a wall clock change
            // during the wait cannot skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // The masks undo the sign extension of shifting a byte.
            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long originateTime = readTimestamp(buffer, OFFSET_ORIGINATE);
            long receiveTime = readTimestamp(buffer, OFFSET_RECEIVE);
            long transmitTime = readTimestamp(buffer, OFFSET_TRANSMIT);

            // An unsynchronised server (leap 3, stratum 0) or a reply to another request is not
            // used.
            if (reply.getLength() < PACKET_SIZE || leap == 3 || (mode != MODE_SERVER && mode != MODE_BROADCAST)
                    || stratum < 1 || stratum > 15 || transmitTime == 0 || originateTime != requestTime) {
                Log.w(TAG, "requestTime: invalid reply from " + host);
                return false;
            }

            // offset = ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            // For example, T1 1000, T2 1600, T3 1610 and T4 1020 give an offset of (600 + 590) / 2
            // = 595 and a time of 1615 at the reply. That is T3 plus half of the 10 ms spent on
            // the network.
            _ntpTime = responseTime + clockOffset;
            _ntpTimeReference = responseTicks;
            return true;

        } catch (Exception e) {
            Log.w(TAG, "requestTime: " + host + ": " + e);
            return false;

        } finally {
            // The socket is closed on every path, including a receive timeout.
            if (socket != null)
                socket.close();
        }
    }

    public long getNtpTime() {
        return _ntpTime;
    }

    public long getNtpTimeReference() {
        return _ntpTimeReference;
    }

    /**
     * Reads a 64-bit NTP timestamp (32-bit seconds since 1900, 32-bit fraction) as Java ms.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);

        // An all-zero timestamp means unset and maps to 0, which the transmitTime check in
        // requestTime rejects.
        if (seconds == 0 && fraction == 0)
            return 0;

        // The fraction is scaled by 1000 and shifted right 32; for example, 2147483648, half a
        // second, gives 500 ms.
        return (seconds - EPOCH_OFFSET_SECONDS) * 1000 + (fraction * 1000L >>> 32);
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /**
     * Writes Java ms as a 64-bit NTP timestamp, so that readTimestamp gives the same value back.
     */
    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + EPOCH_OFFSET_SECONDS;
        long milliseconds = time % 1000;
        // rounded up, so that truncating on the way back gives exactly the same ms
        long fraction = ((milliseconds << 32) + 999) / 1000;

        // For example, 1 ms gives a fraction of 4294968, which reads back as 4294968000 >>> 32 =
        // 1. Without the + 999 it would be 4294967, which reads back as 0.
        writeUnsigned32(buffer, offset, seconds);
        writeUnsigned32(buffer, offset + 4, fraction);
    }

    /**
     * Only the low 32 bits of value are kept, most significant byte first.
     */
    private static void writeUnsigned32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
