/*
 * Drives the Twitch sign-in by running a TwitchAuthWebserver on its own thread and forwarding its
 * outcome to the view. start() builds the server with a listener: server errors become an error
 * message for the view, and a received token is passed through together with its error argument.
 * stop() asks the same server to stop. It dereferences the server that start() creates, so start()
 * must run first.
 */
package ru.zalsano.ttchats.app.activities.addchat.twitchauth;

import android.support.annotation.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.twitch.TwitchAuthWebserver;

public class TwitchAuthPresenter implements TwitchAuthContract.Presenter {

    private static final Logger logger = LoggerFactory.getLogger(TwitchAuthPresenter.class);

    private TwitchAuthContract.View mView;
    private TwitchAuthWebserver twitchAuthWebserver;
    private Thread webserverThread;

    public TwitchAuthPresenter(@NonNull TwitchAuthContract.View view) {
        mView = view;
    }

    @Override
    public void start() {

        twitchAuthWebserver = new TwitchAuthWebserver(new TwitchAuthWebserver.WebserverListener() {
            @Override
            public void webserverStarted() {
                logger.info("Display a message that it's ready or whatever");
            }

            @Override
            public void webserverStopped() {
                logger.info("Do whatever you want to do when the server was stopped");
            }

            @Override
            public void webserverError(String error) {
                logger.error("webserverError: " + error);
                // The prefix makes the message distinguishable from a token-request error; for
                // example, an error "bind failed" reaches the view as "Error: bind failed".
                mView.startAddChatActivity(null, "Error: " + error);
            }

            @Override
            public void webserverTokenReceived(String token, String error) {
                // Both values are handed over unchanged, so the view's token-first rule decides
                // the result code.
                mView.startAddChatActivity(token, error);
            }

        });
        // The server runs as a Runnable on a new thread, so start() returns at once and the
        // listener is called from the server's side rather than from this call.
        webserverThread = new Thread(twitchAuthWebserver);
        webserverThread.start();

    }

    @Override
    public void stop() {
        twitchAuthWebserver.stop();
    }
}
