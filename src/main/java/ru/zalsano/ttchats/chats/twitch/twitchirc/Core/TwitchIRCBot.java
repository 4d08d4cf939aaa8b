/*
 * Connects to Twitch chat over a TLS IRC socket, reads its lines on a worker thread and turns them
 * into events for a TwitchAdapter. startChatBot() starts a thread that runs run(): connect() logs
 * in and waits for the 004 reply, joinChannel() joins the configured channel, and start() loops
 * over incoming lines, answering PING and dispatching PRIVMSG, JOIN, PART and WHISPER lines. The
 * reader, writer, socket and isBotStarted flag are shared between that loop and the send and stop
 * methods. setChatAdapter() must run before the thread starts, because connect() reports through
 * the adapter. The nested builder does this, and first fills missing names from the OAuth token.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core;

import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.ChatAdapter;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.IChatBot;
import ru.zalsano.ttchats.chats.core.exceptions.ApiException;
import ru.zalsano.ttchats.chats.twitch.TwitchAPIHandler;
import ru.zalsano.ttchats.chats.twitch.TwitchAdapter;
import ru.zalsano.ttchats.chats.twitch.TwitchChatSettings;
import ru.zalsano.ttchats.chats.twitch.TwitchEmoticonManager;
import ru.zalsano.ttchats.chats.twitch.badges.TwitchBadgesManager;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Chat.Channel;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Chat.User;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ConnectAttemptFailedEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ConnectEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ExceptionEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.MessageEvent;

public class TwitchIRCBot implements Runnable, IChatBot {
    private static final Logger logger = LoggerFactory.getLogger(TwitchIRCBot.class);

    private BufferedReader reader;
    private BufferedWriter writer;
    private static final String TWITCH_IRC_ADDRESS = "irc.twitch.tv";
    private static final int TWITCH_IRC_PORT = 6697;
    private boolean isBeforeFirstConnect = true;
    private static final String BOT_NAME = "TTChatsBot";
    private static final String VERSION = "v1.0-Beta";
    private static final String COMMAND_SYMBOL = "!";
    /**
     * Channel names as sent in JOIN, in join order. whisper() uses the first one and
     * stopWithMessage() sends to each of them. A name joined twice appears twice, and
     * partChannel() removes one copy.
     */
    private ArrayList<String> channels = new ArrayList<>();
    /**
     * Set by start() and cleared by stop() or stopWithMessage(). It is volatile so the read loop
     * on the bot thread sees a clear made on another thread. While it is true, connect(ip, port)
     * does nothing.
     */
    private volatile boolean isBotStarted = false;
    private SSLSocket socket;

    /**
     * The channel that sendMessage() posts to. It is set in run() and nulled by stop(), after
     * which sendMessage() sends nothing.
     */
    private Channel botChannel;

    private Thread botThread;
    private TwitchAdapter adapter;
    private TwitchChatSettings chatSettings;
    private TwitchAPIHandler apiHandler;

    private TwitchEmoticonManager mEmoticonManager;
    private TwitchBadgesManager mBadgesManager;

    public TwitchIRCBot(TwitchChatSettings chatSettings, TwitchAPIHandler apiHandler) {
        this.chatSettings = chatSettings;
        this.apiHandler = apiHandler;

        mEmoticonManager = new TwitchEmoticonManager(apiHandler);
        mBadgesManager = new TwitchBadgesManager(apiHandler);

        // A user id of 0 means unresolved, so it is looked up by user name through the API. On
        // failure the error is only logged and the id stays 0, and that 0 is what
        // loadSubscribersBadgesUrls receives below.
        if (chatSettings.getUserId() == 0) {
            try {
                chatSettings.setUserId(apiHandler.getUserIdByName(chatSettings.getUserName()));
            } catch (ApiException e) {
                logger.error("Error: " + e.getMessage() + ". " + e.getExceptionType().toString());
                e.printStackTrace();
            }
        }

        mBadgesManager.loadGlobalBadgesUrls();
        mBadgesManager.loadSubscribersBadgesUrls(chatSettings.getUserId());
    }

    public final List<Channel> getChannels() {
        return Channel.getChannels();
    }

    private void connect() {
        // isBeforeFirstConnect is true only until the first connect attempt, which limits the #jtv whisper path in
        // whisper() to that window.
        isBeforeFirstConnect = false;
        connect(TWITCH_IRC_ADDRESS, TWITCH_IRC_PORT);
    }

    /**
     * Opens a TLS socket, checks the certificate's host name against ip, logs in with the OAuth
     * token and waits for the 004 reply. Every failure, including a host mismatch (an IOException
     * subclass), ends in the catch. The catch reports ERROR_NETWORK_CONNECTION and closes the
     * socket.
     */
    private void connect(String ip, int port) {

        if (!isBotStarted) {
            try {

                socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(ip, port);
                socket.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(ip, socket.getSession())) {
                    socket.close();
                    throw new SSLPeerUnverifiedException("Host name mismatch: " + ip);
                }
                String line;

                writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // PASS has to come before NICK for IRC registration. The three CAP requests ask
                // for Twitch commands, JOIN/PART membership lines and IRCv3 tags, which start()
                // parses.
                writer.write("PASS oauth:" + this.chatSettings.getOauth() + "\r\n");
                writer.write("NICK " + this.chatSettings.getUserName() + "\r\n");
                writer.write("USER " + getVersion() + " \r\n");
                writer.write("CAP REQ :twitch.tv/commands \r\n");
                writer.write("CAP REQ :twitch.tv/membership \r\n");
                writer.write("CAP REQ :twitch.tv/tags \r\n");
                writer.flush();

                // Skips server lines until one contains 004 anywhere. Any line with that substring
                // counts as registration done.
                while ((line = reader.readLine()) != null) {
                    if (line.indexOf("004") >= 0) {
                        // Connected!
                        adapter.onConnect(new ConnectEvent(this, this));
                        break;
                    }
                }
                // The server closed the connection before the 004 line, as it does for a refused
                // token.
                if (line == null) {
                    throw new IOException("Connection closed before registration");
                }

            } catch (IOException e) {
                adapter.onConnectAttemptFailed(
                        new ConnectAttemptFailedEvent(this, this,
                                EChatStartResult.ERROR_NETWORK_CONNECTION,
                                EChatStartResult.ERROR_NETWORK_CONNECTION.toString())
                );
                e.printStackTrace();
                // A failed connection is closed; run() goes no further with it.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        logger.warn("Closing the connection failed: " + closeException.getMessage());
                    }
                }
            }

        }
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onSub(User user, Channel channel, String message) {
    }

    /**
     * Passes the adapter only the text, the user's string form and the tags; the channel is
     * dropped. tags is null when the line had no tag section.
     */
    private void onMessage(User user, Channel channel, String message, Map<String, String> tags) {

        adapter.onMessage(new MessageEvent(this, this, message, user.toString(), tags));
    }

    /**
     * Empty. start() calls it with the text after '!' and then also calls onMessage, so commands
     * still reach the adapter as ordinary messages.
     */
    private void onCommand(User user, Channel channel, String command, Map<String, String> tags) {
    }

    /**
     * Appends a space and CRLF to the message's string form. Write errors are only printed, so
     * callers such as joinChannel() and stop() carry on. The writer is null until connect() has
     * opened the stream.
     */
    public void sendRawMessage(Object message) {
        try {
            writer.write(message + " \r\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null channel makes this a no-op, which is how sendMessage() behaves after stop(). Write
     * errors go to the adapter as a chat exception.
     */
    private void sendTextMessage(String message, Channel channel) {
        if (channel != null) {
            try {
                writer.write("PRIVMSG " + channel + " :" + message + "\r\n");
                writer.flush();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                adapter.fireChatException(this, EChatService.TWITCH, e);

            }
        }
    }

    /**
     * The name is lowercased before the lookup, so '#MyChan' and '#mychan' give the same argument
     * and the same JOIN line.
     */
    public final Channel joinChannel(String channel) {
        Channel cnl = Channel.getChannel(channel.toLowerCase(), this);
        this.sendRawMessage("JOIN " + cnl.toString().toLowerCase());
        channels.add(cnl.toString());
        return cnl;
    }

    /**
     * Lowercases the name the same way as joinChannel(), sends PART and removes one matching entry
     * from channels.
     */
    public final void partChannel(String channel) {
        Channel cnl = Channel.getChannel(channel.toLowerCase(), this);
        this.sendRawMessage("PART " + cnl);
        channels.remove(cnl.toString());
    }

    private Map<String, String> parseTags(String strTags) {
        Map<String, String> tags;
        if (strTags == null || strTags.isEmpty()) {
            tags = null;
        } else {
            tags = new HashMap<>();
            // Skip the leading '@' of the IRCv3 tags section
            String[] tagsTokens = strTags.substring(1).split(";");
            for (int i = 0; i < tagsTokens.length; i++) {
                String[] tagTokens = tagsTokens[i].split("=");
                if (tagTokens.length > 1) {
                    tags.put(tagTokens[0], tagTokens[1]);
                } else {
                    tags.put(tagTokens[0], "");
                }
            }
        }
        return tags;
    }

    /**
     * Runs the read loop on the caller's thread until the stream ends, an IOException occurs, or
     * isBotStarted is found cleared. The flag is tested only after readLine returns, so a clear
     * takes effect when the next line arrives. A second call while running returns at once.
     */
    public final void start() {
        if (!isBotStarted) {
            Channel msg_channel;
            isBotStarted = true;

            String line = null;
            // stop() closes the connection, which ends this loop; a later start reads a new one.
            BufferedReader connectionReader = reader;
            try {
                while (((line = connectionReader.readLine()) != null) && isBotStarted) {
                    if (line.toLowerCase().startsWith("ping")) {
                        // Echoes back the payload after 'PING ': 'PING :tmi.twitch.tv' is answered
                        // with 'PONG :tmi.twitch.tv'.
                        writer.write("PONG " + line.substring(5) + "\r\n");
                        writer.flush();
                    } else if (line.contains("PRIVMSG")) {

                        int privmsgIndex = line.indexOf("PRIVMSG #");
                        int i_char = privmsgIndex;
                        while (line.charAt(i_char) != ':') {
                            i_char--;
                        }
                        String linePart_tags = line.substring(0, i_char);
                        String linePart_info = line.substring(i_char + 1, line.length() - 1);
                        Map<String, String> tagsMap = parseTags(linePart_tags);

                        // infoParts[0] is the nick 'nick'. Split on spaces, infoParts[1] has the
                        // channel '#chan' as its third word.
                        String[] infoParts = linePart_info.split("!");

                        User msg_user = User.getUser(infoParts[0]);
                        msg_channel = Channel.getChannel(infoParts[1].split(" ")[2], this);
                        // The text starts after 'PRIVMSG #', then the channel string, then one
                        // more char. If the channel's string form is '#chan', its length 5 covers
                        // 'chan' plus the space, and the +1 skips the ':', leaving 'hi'.
                        String msg_text = line.substring("PRIVMSG #".length() + privmsgIndex + msg_channel.toString().length() + 1);

                        if (msg_text.startsWith(COMMAND_SYMBOL)) {
                            onCommand(msg_user, msg_channel, msg_text.substring(1), tagsMap);
                        }

                        onMessage(msg_user, msg_channel, msg_text, tagsMap);
                    } else if (line.contains(" JOIN ")) {
                        String[] lineWords = line.split(" ");
                        String[] prefixParts = line.split("!");
                        // The " JOIN " match can also hit other lines, so the command must be the
                        // second word, as in ":nick!nick@host JOIN #chan". prefixParts[0].substring(1)
                        // drops the leading ':'.
                        if (lineWords[1].equals("JOIN")) {
                            userJoins(User.getUser(prefixParts[0].substring(1)), Channel.getChannel(lineWords[2], this));
                        }
                    } else if (line.contains(" PART ")) {
                        String[] lineWords = line.split(" ");
                        String[] prefixParts = line.split("!");
                        if (lineWords[1].equals("PART")) {
                            userParts(User.getUser(prefixParts[0].substring(1)), Channel.getChannel(lineWords[2], this));
                        }
                    } else if (line.contains(" WHISPER ")) {
                        // For ':nick!nick@host WHISPER me :hello', splitting on ':' puts the
                        // prefix in parts[1] and the text in parts[2]. Text after any further ':'
                        // in the whisper is not passed on.
                        String[] parts = line.split(":");
                        User wsp_user = User.getUser(parts[1].split("!")[0]);
                        String message = parts[2];
                        onWhisper(wsp_user, message);
                    } else if (line.toLowerCase().contains("disconnected")) {
                        connect();
                    }

                }
            } catch (IOException e) {
                // stop() closes the socket, which makes readLine fail here; with isBotStarted
                // cleared, that exception is not reported. An error from a reader that connect()
                // has since replaced is ignored as well.
                if (isBotStarted && connectionReader == reader) {
                    logger.error("TwitchIRCBot exception: " + e.getMessage());
                    adapter.onException(new ExceptionEvent(this, this, e));
                }
            }
        }
    }

    /**
     * The flag is cleared first so the exception this close causes in start() stays silent. The
     * 'Stopping' text goes out as a raw line before the socket is closed.
     */
    public void stop() {
        isBotStarted = false;
        this.sendRawMessage("Stopping");
        botChannel = null;
        try {
            socket.close();
        } catch (IOException e) {
            logger.warn("Closing the connection failed: " + e.getMessage());
        }
    }

    /**
     * Sends the message to each joined channel and clears the flag. The socket stays open, and
     * start() leaves its loop once the next line arrives.
     */
    public void stopWithMessage(String message) {
        isBotStarted = false;
        for (String cnl : channels) {
            sendTextMessage(message, Channel.getChannel(cnl, this));
        }

    }

    public boolean isRunning() {
        return isBotStarted;
    }

    /**
     * Empty hooks that start() calls for JOIN and PART lines.
     */
    protected void userJoins(User user, Channel channel) {

    }

    protected void userParts(User user, Channel channel) {

    }

    /**
     * Whispers go through the first joined channel as a '/w' chat command. With no channels, the
     * raw #jtv form is sent only before connect() has run; otherwise nothing is sent.
     */
    public void whisper(User user, String message) {
        if (!channels.isEmpty())
            sendTextMessage("/w " + user + " " + message, Channel.getChannel(channels.get(0), this));
        else if (isBeforeFirstConnect) {
            sendRawMessage("PRIVMSG #jtv :/w " + user + " " + message);
        }

    }

    /**
     * Empty hook that start() calls for each WHISPER line.
     */
    protected void onWhisper(User user, String message) {

    }

    public final String getVersion() {
        return "TwitchIRC " + VERSION;
    }

    /**
     * Runs on the bot thread: connect, join the configured channel, then block in start() until
     * the stream ends or the bot is stopped. A failed connect has reported itself and ends here.
     */
    @Override
    public void run() {
        connect();
        // A null socket means createSocket itself failed, and a closed one means a later step
        // failed.
        if (socket == null || socket.isClosed()) {
            return;
        }

        botChannel = joinChannel("#" + chatSettings.getChannelName());
        start();
    }

    @Override
    public void startChatBot() {
        // Each call starts a new thread running run() and replaces the reference held in
        // botThread.
        botThread = new Thread(this);
        botThread.start();
    }

    @Override
    public EChatService getChatServiceType() {
        return EChatService.TWITCH;
    }

    @Override
    public void stopChatBot() {
        this.stop();
    }

    @Override
    public boolean isChatBotActive() {
        return isBotStarted;
    }

    @Override
    public void sendMessage(String message) {
        sendTextMessage(message, botChannel);
    }

    @Override
    public void setChatAdapter(ChatAdapter adapter) {
        // The cast requires a TwitchAdapter. The bot's emoticon and badge managers are then handed
        // to it.
        this.adapter = (TwitchAdapter) adapter;

        this.adapter.injectEmoticonManager(mEmoticonManager);
        this.adapter.injectBadgesManager(mBadgesManager);

    }

    @Override
    public ChatAdapter getChatAdapter() {
        return adapter;
    }

    @Override
    public ChatSettings getChatBotSettings() {
        return chatSettings;
    }

    @Override
    public BigInteger getChannelViewersCount() {
        BigInteger channelViewers;
        try {
            // Falls back to BigInteger.ZERO when the API call fails, logging only a warning.
            channelViewers = apiHandler.getChannelViewers(chatSettings.getChannelName());
        } catch (ApiException e) {
            logger.warn("TwitchBot: " + e.getMessage());
            channelViewers = BigInteger.ZERO;
        }
        return channelViewers;
    }

    @Override
    public void checkPermissions() {
        // Fires a Twitch permission event with false on every call; no check is made here.
        getChatAdapter().firePermissionEvent(
                this,
                EChatService.TWITCH,
                false
        );
    }

    /**
     * Collects settings and an adapter. build() then fills in missing names and creates the bot.
     */
    public static class TwitchBotBuilder implements IChatBotBuilder {
        private TwitchChatSettings chatSettings;
        private TwitchAdapter chatAdapter;

        public TwitchBotBuilder(String oauth) {
            chatSettings = new TwitchChatSettings();

            chatSettings.setOauth(oauth);
        }

        public TwitchBotBuilder(TwitchChatSettings chatSettings) {
            this.chatSettings = chatSettings;
            this.setBotName(chatSettings.getBotName());
        }

        public TwitchBotBuilder setChatAdapter(TwitchAdapter chatAdapter) {
            this.chatAdapter = chatAdapter;
            return this;
        }

        @Override
        @Nullable
        public IChatBot build(){

            TwitchAPIHandler apiHandler = new TwitchAPIHandler();

            if (!chatSettings.isDebug()) {

                if (chatSettings.getChannelName() == null || chatSettings.getUserName() == null) {
                    try {
                        String userName = apiHandler.getChannelNameByOauth(chatSettings.getOauth());
                        chatSettings.setUserName(userName);
                        chatSettings.setChannelName(userName);

                    } catch (ApiException e) {
                        logger.error("Error: " + e.getMessage() + ". " + e.getExceptionType().toString());
                        return null;
                    }

                }
            } else {

                chatSettings.setUserName(chatSettings.getChannelName());
            }

            TwitchIRCBot bot = new TwitchIRCBot(chatSettings, apiHandler);
            bot.setChatAdapter(chatAdapter);
            return bot;
        }

        /**
         * Strips one leading '#' and lowercases, so '#MyChan' becomes 'mychan'. Null keeps the
         * current name.
         */
        public TwitchBotBuilder setChannelName(@Nullable String channelName) {
            if (channelName != null) {
                if (channelName.startsWith("#"))
                    chatSettings.setChannelName(channelName.substring(1).toLowerCase());
                else
                    chatSettings.setChannelName(channelName.toLowerCase());
            }
            return this;
        }

        /**
         * Null keeps the current value, so build() can still fill it in from the token.
         */
        public TwitchBotBuilder setUserName(@Nullable String userName) {
            if (userName != null) {
                chatSettings.setUserName(userName);

            }
            return this;
        }

        @Override
        public TwitchBotBuilder setOauth(String oauth) {
            chatSettings.setOauth(oauth);
            return this;
        }

        @Override
        public TwitchBotBuilder setBotName(String botName) {
            this.chatSettings.setBotName(botName);

            return this;
        }

        /**
         * Accepted for the interface but ignored, as is setPasswd().
         */
        @Override
        public TwitchBotBuilder setUserLogin(String userLogin) {
            return this;
        }

        @Override
        public TwitchBotBuilder setPasswd(String passwd) {
            return this;
        }
    }

}
