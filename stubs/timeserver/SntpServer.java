/*
 * Stub: a small SNTP time server on this machine for runs and tests, standing in for the public
 * time server. It answers each request with its own clock shifted by the offset it is given.
 */
package timeserver;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpServer implements AutoCloseable {
    public final DatagramSocket socket;
    public final long offsetMillis;

    /** Listens on 127.0.0.1 at a free port (see getPort). */
    public SntpServer(long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[48]; // an NTP packet without extensions
        while (!socket.isClosed()) {
            try {
                DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                socket.receive(received);
                TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMillis);
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(received);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(NtpV3Packet.VERSION_3);
                reply.setStratum(1);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                reply.setReferenceTime(now);
                reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMillis));
                DatagramPacket answer = reply.getDatagramPacket();
                answer.setAddress(received.getAddress());
                answer.setPort(received.getPort());
                socket.send(answer);
            } catch (IOException e) {
                // closed while waiting, or a bad packet: the loop checks the socket
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
