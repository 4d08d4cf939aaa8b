package ru.zalsano.ttchats.chats.core.emoticons;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.StreamServiceAPIHandler;
import ru.zalsano.ttchats.chats.core.exceptions.ApiException;

/**
 * Базовый класс для обработки смайликов
 * Для каждого Chat реализуется эмоушен менеджер, который является наследником данного класса.
 * У каждого из сервисов разные url для хранения смайликов.
 * После установки эмоушен менеджера в подкласс "ChatListenerAdapter" вызывается fillEmotesWithImages()
 * с Tokens смайликов как аргумент. После этого заполняем мапу emotesMap, пологая что смайлики скачиваются с url -
 * https://goodgame.ru/images/smiles/Smile-big.png
 * Методы getWidth/HeightScale должны вернуть коэфициенты, для того, что бы скейлить изображения с http
 */
abstract public class EmoticonManager {

    private static final Logger logger = LoggerFactory.getLogger(EmoticonManager.class);

    protected StreamServiceAPIHandler apiHandler;
    /**
     * Cache shared by all messages, mapping emote id to its scaled image. Only successful loads
     * are stored here.
     */
    protected HashMap<String, Bitmap> emotesMap = new HashMap<>();
    // для каждого его сервиса есть что-то подобное, должен быть метод, которые по имени смайликов сформирует строку
    // для загрузки смайлика в формате изображения
    abstract protected String constructUrl(String emoteId);

    abstract protected float getWidthScale();

    abstract protected float getHeightScale();


    public EmoticonManager(StreamServiceAPIHandler apiHandler) {
        this.apiHandler = apiHandler;
    }


    /**
     * Заполняет переданый список {@link EmoticonToken} изображениями смайлов
     * @param emotesInMessage emotesList
     */
    public void fillEmotesWithImages(ArrayList<EmoticonToken> emotesInMessage) {
        // Images for ids not yet cached are downloaded on the calling thread, one by one.
        logger.debug("fillEmotesWithImages()");
        for (EmoticonToken emoteToken : emotesInMessage) {
            String emoteId = emoteToken.getId();
            if (!hasEmote(emoteId)) {
                logger.debug("not have emote id");
                // A failed load is only logged and nothing is cached, so the same id is tried
                // again on the next message. The token then gets null.
                Bitmap emoteImage = null;
                try {
                    logger.debug( "trying load image");
                    emoteImage = apiHandler.loadImage(constructUrl(emoteId));
                    logger.debug( "image loaded successful");
                } catch (ApiException e) {
                    e.printStackTrace();
                    logger.warn("EmoticonManager: " + e.getMessage());
                }
                if (emoteImage != null) {
                    logger.debug( "scale bitmab");
                    // Sizes are truncated toward zero. For example, a 32x32 image with scale 1.7
                    // becomes 54x54 (54.4 cut to 54).
                    emoteImage = Bitmap.createScaledBitmap(emoteImage, (int) (emoteImage.getWidth() * getWidthScale()),
                            (int) (emoteImage.getHeight() * getHeightScale()), false);
                    cacheEmote(emoteId, emoteImage);
                }
            }
            // Runs for both cached and new ids, so repeated emotes share one Bitmap instance.
            emoteToken.setEmoteImage(getEmote(emoteId));
        }

    }

    /**
     * Добавлет полученные изображения в коллекцию внутри данного объекта
     *
     * @param emoteId имя смайлика
     * @param emote   объект {@link Bitmap} с изображением смайлика
     */
    public void cacheEmote(String emoteId, Bitmap emote) {
        logger.debug("cacheEmote()");
        // The first image stored for an id wins. Later calls with the same id are ignored.
        if (!emotesMap.containsKey(emoteId)) {
            emotesMap.put(emoteId, emote);
        }
    }

    /**
     * Возвращает {@link Bitmap} объект с изображением смайлика
     *
     * @param emoteId имя смайлика
     * @return {@link Bitmap} объект с изображением смайлика,
     * или null, если такой объект не найден
     */
    public Bitmap getEmote(String emoteId) {
        return emotesMap.containsKey(emoteId) ? emotesMap.get(emoteId) : null;
    }

    /**
     * Метод для проверки наличия в
     * хранилище смайликов искомого по имени
     *
     * @param emoteId имя смайлика
     * @return true, если смайлик имеется в хранилище,
     * иначе false
     */
    public boolean hasEmote(String emoteId) {
        return emotesMap.containsKey(emoteId);
    }


}
