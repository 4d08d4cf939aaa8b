/*
 * Callback that receives a viewer count per chat service from
 * ChatsManager.requestAllStreamsViewersCount.
 */
package ru.zalsano.ttchats.chats.core;

import java.math.BigInteger;
import java.util.Map;

public interface IApiCallResultListener {
    public void onStreamViewersCount(Map<EChatService, BigInteger> viewersCountMap);
}
