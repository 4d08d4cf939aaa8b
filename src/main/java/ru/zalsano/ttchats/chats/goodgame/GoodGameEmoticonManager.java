/*
 * Gives the base emoticon manager this service's image location pattern and an enlargement factor
 * for the loaded images.
 */
package ru.zalsano.ttchats.chats.goodgame;

import ru.zalsano.ttchats.chats.core.emoticons.EmoticonManager;

public class GoodGameEmoticonManager extends EmoticonManager {

    /**
     * The base manager multiplies each side and truncates the result, so a 20 by 20 image becomes
     * 34 by 34.
     */
    private static final float ICON_WIDTH_SCALE = 1.7f; // делаем картинки больше
    private static final float ICON_HEIGHT_SCALE = 1.7f;
    private static final String LOCATION = "http://goodgame.ru/images/smiles/";
    private static final String FILE_EXT = ".png";
    private static final String LOCATION_END = "-big";

    @Override
    protected String constructUrl(String emoteId) {
        // The emote id goes between the location prefix and the "-big" suffix, and the png
        // extension follows.
        return LOCATION
                + emoteId
                + LOCATION_END
                + FILE_EXT;
    }

    @Override
    protected float getWidthScale() {
        return ICON_WIDTH_SCALE;
    }

    @Override
    protected float getHeightScale() {
        return ICON_HEIGHT_SCALE;
    }

    public GoodGameEmoticonManager(GoodgameAPIHandler apiHandler) {
        super(apiHandler);
    }
}
