/*
 * Base settings for one chat service. The service is fixed at construction, and subclasses supply
 * the stream channel name. The deprecated server address and port stay null and 0 until their
 * setters are called.
 */
package ru.zalsano.ttchats.chats.core;

public abstract class ChatSettings {
    /*
     * An specific ChatService
     * @see {@link EChatService}
     */
    private final EChatService chatService;

    @Deprecated
    private String serverAddr;
    @Deprecated
    private int serverPort;

    protected ChatSettings(EChatService chatService) {
        this.chatService = chatService;
    }

    public EChatService getChatService() {
        return chatService;
    }

    @Deprecated
    public String getServerAddr() {
        return serverAddr;
    }

    @Deprecated
    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    @Deprecated
    public int getServerPort() {
        return serverPort;
    }

    @Deprecated
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public abstract String getStreamChannelName();
}
