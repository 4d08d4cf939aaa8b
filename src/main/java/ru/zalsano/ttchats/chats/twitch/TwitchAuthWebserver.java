/*
 * Runs a loopback HTTP server on one thread that catches the sign-in redirect. run binds the port,
 * then accepts and answers connections one at a time until stop clears running and closes the
 * socket. Closing the socket makes the blocked accept throw, which ends the loop. A request under
 * the token path gets the fragment-relay page, or, once its query carries access_token or error,
 * the done page and a token callback. Every listener call is posted to the main looper's Handler,
 * never made from the server thread.
 */
package ru.zalsano.ttchats.chats.twitch;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local web server at the redirect address of the Twitch sign-in (http://127.0.0.1:10888/token/).
 * Twitch's implicit grant puts the token in the URL fragment, which a browser never sends, so the
 * first answer is a page whose script sends the fragment back as the query. The listener is called
 * on the main thread.
 */
public class TwitchAuthWebserver implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TwitchAuthWebserver.class);

    private static final int PORT = 10888;
    private static final String PATH = "/token/";
    private static final String FRAGMENT_PAGE = "<html><body><script>"
            + "if (location.hash.length > 1) location.replace('" + PATH + "?' + location.hash.substring(1));"
            + "</script></body></html>";
    private static final String DONE_PAGE = "<html><body>You can return to the app now.</body></html>";

    public interface WebserverListener {
        void webserverStarted();

        void webserverStopped();

        void webserverError(String error);

        void webserverTokenReceived(String token, String error);
    }

    private final WebserverListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because stop runs on another thread than run; stop closes this socket to wake the
     * accept that is blocked on it.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean running;

    public TwitchAuthWebserver(WebserverListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket();
            // Reuse address lets a new server bind the port while a socket from an earlier run is
            // still in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        } catch (final IOException e) {
            logger.error("Can't listen on port " + PORT, e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.webserverError(e.getMessage());
                }
            });
            return;
        }
        // This is set only after a bind succeeds. A failed bind returns above and posts only
        // webserverError.
        running = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.webserverStarted();
            }
        });
        while (running) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                // After stop closes the server socket, accept throws; with running already false,
                // that is the normal way out and is not logged.
                if (running) {
                    logger.warn("Request failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Answers one request. A query with access_token or error ends the sign-in.
     */
    private void handle(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), Charset.forName("UTF-8")));
        String requestLine = reader.readLine();
        String line;
        // Headers are read up to the blank line that ends them and then dropped; no request body
        // is read.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        // The request line "GET /token/?access_token=abc HTTP/1.1" splits into three parts, so
        // target is "/token/?access_token=abc". A missing or one-word line gives "", which fails
        // the path check and gets a 404.
        String target = parts.length > 1 ? parts[1] : "";
        if (!target.startsWith(PATH)) {
            respond(socket, "404 Not Found", "");
            return;
        }
        int queryStart = target.indexOf('?');
        final Map<String, String> query = parseQuery(queryStart < 0 ? "" : target.substring(queryStart + 1));
        if (query.containsKey("access_token") || query.containsKey("error")) {
            respond(socket, "200 OK", DONE_PAGE);
            // The description is preferred as the error text; on success both keys are absent and
            // error is null.
            final String error = query.containsKey("error_description")
                    ? query.get("error_description") : query.get("error");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.webserverTokenReceived(query.get("access_token"), error);
                }
            });
        } else {
            // No answer in the query yet means the browser's first visit, with the answer still in
            // the fragment. The page's script reloads this path with the fragment as the query.
            respond(socket, "200 OK", FRAGMENT_PAGE);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 drops pairs with no '=' or an empty name, so "a=1&b&=2" gives {a=1}. Values
            // are URL-decoded but names are not, and a repeated name keeps its last value.
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static void respond(Socket socket, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
        OutputStream out = socket.getOutputStream();
        // Content-Length is the UTF-8 byte count of the body, not its character count, so
        // non-ASCII text is framed correctly.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(Charset.forName("UTF-8")));
        out.write(bytes);
        out.flush();
    }

    /**
     * Closes the server; the listener hears webserverStopped once.
     */
    public void stop() {
        // Calls after the first return here, so webserverStopped is posted at most once per run.
        if (!running) {
            return;
        }
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.warn("Closing failed: " + e.getMessage());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.webserverStopped();
            }
        });
    }
}
