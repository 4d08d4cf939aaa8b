/*
 * Connects to Twitch chat as a plain IRC client over TLS, separate from the app. A daemon thread
 * reads lines into a queue. The constructor sends PASS and NICK and waits for the welcome numeric
 * 004 before it returns. join and expect consume that queue, and close ends both the socket and
 * the reader.
 */
package ru.zalsano.ttchats;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/** A viewer in a Twitch chat: a plain IRC client over TLS, no app. */
final class IrcViewer implements Closeable {
    private final Socket socket;
    private final Writer writer;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    IrcViewer(String nick, String token) throws IOException {
        socket = SSLSocketFactory.getDefault().createSocket("irc.twitch.tv", 6697);
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Reads until the stream ends. The IOException raised when the socket is closed ends the
        // loop, and being a daemon, the thread does not keep the JVM alive.
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        // IRC registration sends the OAuth token as PASS first and the nick after it. The 004
        // reply arrives once registration has succeeded.
        send("PASS oauth:" + token);
        send("NICK " + nick);
        expect(" 004 ");
    }

    void send(String line) throws IOException {
        // IRC lines end with CRLF. Flushing sends each line at once instead of leaving it in the
        // writer's buffer.
        writer.write(line + "\r\n");
        writer.flush();
    }

    void join(String channel) throws IOException {
        send("JOIN " + channel);
        expect(" JOIN " + channel);
    }

    /** Waits for the next line that contains the text, skipping others. */
    String expect(String text) {
        try {
            // Each poll waits up to 10 seconds. Lines that don't contain the text are consumed and
            // lost to later expects.
            for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(text)) {
                    return line;
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no line with \"" + text + "\"");
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also makes the reader thread's readLine fail, which ends that thread.
        socket.close();
    }
}
