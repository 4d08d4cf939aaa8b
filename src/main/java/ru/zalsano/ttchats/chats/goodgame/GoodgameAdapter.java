/*
 * Turns messages from the chat bot into chat events. The text of each message is scanned for
 * emotes written as :name:, their images are loaded through the injected emoticon manager and
 * attached to the message, and the message then goes to listeners. Errors are passed on as
 * exception events. A manager must be injected before the first message arrives.
 */
package ru.zalsano.ttchats.chats.goodgame;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonManager;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonToken;
import ru.zalsano.ttchats.chats.core.websocket_chat.WebscoketChatListenerAdapter;

public class GoodgameAdapter extends WebscoketChatListenerAdapter implements GoodgameBotListener {

    private static final Logger logger = LoggerFactory.getLogger(GoodgameAdapter.class);
    private GoodGameEmoticonManager mEmoticonManager;

    @Override
    public void onMessage(GoodgameBot chatBot, ChatMessage message) {


        // ищем смайлы в тексте сообщения
        ArrayList<EmoticonToken> emotesInMessage = preprocessMessage(message.getText());

        // загружаем картинки смайлов (с кешированием в менеджере)
        mEmoticonManager.fillEmotesWithImages(emotesInMessage);
        message.setEmotesInMessage(emotesInMessage);

        super.fireChatMessage(chatBot, EChatService.GOODGAME, message);
    }


    /**
     * Обработка сообщения
     * ({@link ChatMessage} + {@link EmoticonToken})
     *
     * @param messageText необработанное сообщение
     */
    private ArrayList<EmoticonToken> preprocessMessage(String messageText) {

        logger.debug("preprocessMessagge():");
        ArrayList<EmoticonToken> emotesInMessage = new ArrayList<>();

        // смайл имеет вид :name:, ищем имя между двоеточиями
        Pattern emoticonPattern = Pattern.compile("((?<=:)(\\w+)(?=:))");
        // Without the Unicode flag, \w matches only ASCII letters, digits and underscore, so names
        // in other scripts are not found.
        Matcher matcher = emoticonPattern.matcher(messageText);


        int matcherPosition = 0;
        while (matcher.find(matcherPosition)) {
            String emoteId = matcher.group();
            // границы смайла включают обрамляющие двоеточия
            int start = matcher.start() - 1;
            // For "hi :kappa: there" the name spans 4 to 9, so the token gets 3 to 10, with the
            // end exclusive.
            int end = matcher.end() + 1;
            emotesInMessage.add(new EmoticonToken(emoteId, start, end));
            logger.debug("preprocessMessagge(): found emote '" + emoteId + "', interval " + start + "-" + end);
            // find(int) resets the matcher, but lookbehind still sees the earlier text, so in
            // ":a:b:" both a and b are found and share the middle colon.
            matcherPosition = end;
        }

        return emotesInMessage;
    }


    @Override
    public void onError(GoodgameBot chatBot, Exception e) {
        // передаем исключение слушателям как ChatExceptionEvent
        super.fireChatException(chatBot, EChatService.GOODGAME, e);
    }


    @Override
    public void injectEmoticonManager(EmoticonManager emoticonManager) {
        logger.warn("" + emoticonManager.getClass().getName());
        // Anything other than the GoodGame manager throws and keeps the earlier manager. A null
        // argument already fails on the logging line above.
        if (emoticonManager instanceof GoodGameEmoticonManager)
            this.mEmoticonManager = (GoodGameEmoticonManager) emoticonManager;
        else throw new ClassCastException("Can't cast EmoticonManager to GoodGameEmoticonManager.");
    }
}
