/*
 * Stand-in for an internet radio station's Shoutcast-style server: not part of the app. It listens
 * on 127.0.0.1 (port: system property radio.port, default 18000), streams
 * src/main/assets/audio/talk.wav over and over at its own byte rate to each listener, with ICY
 * headers, and answers /7.html with the line "current,status,peak,max,unique,bitrate,song title"
 * from figures it keeps itself: listeners are its open stream connections (unique: their distinct
 * addresses), the peak is their most at once, the max comes from system property radio.max
 * (default 32), the bitrate from the WAV header. The tests and ScreenStart start it.
 */
package com.velrano.bdounIka3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class RadioServer {

    static final String TITLE = "Talk";
    private static final String FILE = "src/main/assets/audio/talk.wav";

    private final ServerSocket server;
    private final byte[] audio;
    private final int dataStart;
    private final int byteRate;
    private final int maxListeners = Integer.getInteger("radio.max", 32);
    private final List<Socket> listeners = new ArrayList<>();
    private int peak;

    /** Starts the station on the port of system property radio.port (default 18000). */
    public static RadioServer start() throws IOException {
        return start(Integer.getInteger("radio.port", 18000));
    }

    /** Starts the station on a port; 0 takes a free one (see getPort). */
    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port);
    }

    private RadioServer(int port) throws IOException {
        audio = Files.readAllBytes(new File(FILE).toPath());
        byteRate = littleEndian(28);
        int data = 12;
        while (!new String(audio, data, 4, StandardCharsets.US_ASCII).equals("data")) {
            data += 8 + littleEndian(data + 4);
        }
        dataStart = data + 8;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // the headers change nothing
            }
            String path = request.length > 1 ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                String page = "<html><body>" + figures() + "</body></html>";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                        + page.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/") || path.equals("/;")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: " + TITLE + "\r\nicy-genre: Talk\r\n"
                        + "icy-pub: 0\r\nicy-br: " + bitrate() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                stream(socket, out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // the client left
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Sends the file, then its samples again and again, a tenth of a second's worth at a time. */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            listeners.add(socket);
            peak = Math.max(peak, listeners.size());
        }
        try {
            int chunk = Math.max(byteRate / 10, 1);
            int at = 0;
            while (true) {
                int length = Math.min(chunk, audio.length - at);
                out.write(audio, at, length);
                out.flush();
                at = at + length < audio.length ? at + length : dataStart;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(socket);
            }
        }
    }

    private synchronized String figures() {
        HashSet<InetAddress> unique = new HashSet<>();
        for (Socket socket : listeners) {
            unique.add(socket.getInetAddress());
        }
        return listeners.size() + ",1," + peak + "," + maxListeners + "," + unique.size() + "," + bitrate() + "," + TITLE;
    }

    private int bitrate() {
        return byteRate * 8 / 1000;
    }

    private int littleEndian(int at) {
        return (audio[at] & 0xff) | (audio[at + 1] & 0xff) << 8 | (audio[at + 2] & 0xff) << 16 | (audio[at + 3] & 0xff) << 24;
    }

    private static void daemon(Runnable job) {
        Thread thread = new Thread(job, "radio");
        thread.setDaemon(true);
        thread.start();
    }
}
