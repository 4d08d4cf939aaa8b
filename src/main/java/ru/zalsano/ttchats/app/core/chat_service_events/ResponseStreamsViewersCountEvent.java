/*
 * Event holding a map from EChatService to BigInteger counts; the map reference is kept exactly as
 * passed and returned directly, so later changes the sender makes to that map are visible through
 * getViewersCountMap.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import java.math.BigInteger;
import java.util.Map;

import ru.zalsano.ttchats.app.core.AppEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

public class ResponseStreamsViewersCountEvent extends AppEvent {
    private final Map<EChatService, BigInteger> viewersCountMap;

    public ResponseStreamsViewersCountEvent(Object source, Map<EChatService, BigInteger> viewersCountMap) {
        super(source);
        this.viewersCountMap = viewersCountMap;
    }

    public Map<EChatService, BigInteger> getViewersCountMap() {
        return viewersCountMap;
    }
}
