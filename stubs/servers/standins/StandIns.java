/*
 * Stand-ins for the chat services the app talks to (Twitch, GoodGame, the YouTube Data API), which
 * can't be reached from these machines. They listen on 127.0.0.1 at the ports the app's code names
 * (443 for https, 80 for http, 6697 for Twitch's IRC over TLS, 8081 for GoodGame's chat);
 * stubs/hosts points the services' names here and stubs/tls/stand-ins.p12 holds the one certificate
 * that covers them. Each service keeps its own state and answers from what it is sent.
 */
package standins;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandIns {
    public static final String KEYSTORE = "stubs/tls/stand-ins.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    /** Held here, since the logging keeps only weak references to the loggers it hands out. */
    private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    /** One service's part of the web servers: answers the requests for its host names, else null. */
    interface WebService {
        MockResponse answer(String host, RecordedRequest request) throws Exception;
    }

    public final TwitchStandIn twitch;
    public final GoodgameStandIn goodgame = new GoodgameStandIn();
    public final YoutubeStandIn youtube = new YoutubeStandIn();

    private final MockWebServer https = new MockWebServer();
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer goodgameChat = new MockWebServer();

    private StandIns(SSLContext tls) {
        twitch = new TwitchStandIn(tls);
    }

    /** Starts every stand-in; stop() ends them. */
    public static StandIns start() throws Exception {
        MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);
        SSLContext tls = tlsContext();
        StandIns standIns = new StandIns(tls);
        standIns.https.useHttps(tls.getSocketFactory(), false);
        standIns.https.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        standIns.https.setDispatcher(standIns.dispatcher());
        standIns.http.setDispatcher(standIns.dispatcher());
        standIns.goodgameChat.setDispatcher(standIns.dispatcher());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        standIns.https.start(loopback, 443);
        standIns.http.start(loopback, 80);
        standIns.goodgameChat.start(loopback, 8081);
        standIns.twitch.startIrc(loopback);
        return standIns;
    }

    public void stop() throws IOException {
        try {
            twitch.stopIrc();
            goodgame.disconnectAll();
        } finally {
            goodgameChat.shutdown();
            https.shutdown();
            http.shutdown();
        }
    }

    private Dispatcher dispatcher() {
        final WebService[] services = {twitch, goodgame, youtube};
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
                try {
                    for (WebService service : services) {
                        MockResponse response = service.answer(host, request);
                        if (response != null) {
                            return response;
                        }
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
                return new MockResponse().setResponseCode(404);
            }
        };
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(String.valueOf(body));
    }

    static MockResponse png(String name, int size) {
        return new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new okio.Buffer().write(Png.square(name, size)));
    }
}
