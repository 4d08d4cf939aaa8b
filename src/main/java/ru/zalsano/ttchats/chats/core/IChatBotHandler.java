/*
 * Single callback that reports the outcome of starting a chat bot as an EChatStartResult.
 */
package ru.zalsano.ttchats.chats.core;

public interface IChatBotHandler {

    public void startBotCallBack(EChatStartResult chatStartResult);

}
