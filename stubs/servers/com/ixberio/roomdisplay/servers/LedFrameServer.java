package com.ixberio.roomdisplay.servers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the LED service of the displays that LedUtilsPhilips drives over TCP
 * (localhost:5000). It reads the frames [size, 1, 0, command, args..., xor of all bytes before]
 * and records each light command 0xF3 with a valid checksum as "on #RRGGBB" or "off"; frames with
 * a bad checksum are dropped.
 */
public class LedFrameServer {

    private final ServerSocket _server;
    private final List<String> _frames = Collections.synchronizedList(new ArrayList<String>());

    public LedFrameServer(int port) throws IOException {
        _server = new ServerSocket();
        _server.setReuseAddress(true);
        _server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(this::accept, "LedFrameServer");
        accept.setDaemon(true);
        accept.start();
    }

    /** The light commands received, in order. */
    public List<String> getFrames() {
        return new ArrayList<>(_frames);
    }

    public void stop() throws IOException {
        _server.close();
    }

    private void accept() {
        while (!_server.isClosed()) {
            try {
                Socket s = _server.accept();
                Thread read = new Thread(() -> read(s), "LedFrameServer-client");
                read.setDaemon(true);
                read.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                byte[] frame = new byte[Math.max(2, in.readUnsignedByte())];
                frame[0] = (byte) frame.length;
                in.readFully(frame, 1, frame.length - 1);
                byte xor = 0;
                for (int i = 0; i < frame.length - 1; i++) {
                    xor ^= frame[i];
                }
                if (xor != frame[frame.length - 1] || frame.length != 9 || (frame[3] & 0xff) != 0xF3) {
                    continue;
                }
                _frames.add(frame[4] == 0 ? "off" : String.format("on #%02X%02X%02X", frame[5], frame[6], frame[7]));
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }
}
