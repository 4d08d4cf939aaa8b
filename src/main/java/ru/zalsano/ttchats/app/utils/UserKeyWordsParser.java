/*
 * Converts between a semicolon-separated keyword string and a list of keywords. Parsing splits on
 * ';' and drops blank tokens, and building joins entries with a ';' after each one, so a list
 * without blank entries survives a round trip.
 */
package ru.zalsano.ttchats.app.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.zalsano.ttchats.utils.GlobalUtils;

public class UserKeyWordsParser {
    private static final String SEPARATE_SYMBOL = ";";

    public static List<String> parseKeyWordsString(String keyWords) {
        List<String> keyWordsList = new ArrayList<>();
        // A null argument throws NullPointerException at isEmpty; an empty string yields an empty
        // list.
        if (!keyWords.isEmpty()) {
            String[] tokensArr = keyWords.split(SEPARATE_SYMBOL);
            for (int i = 0; i < tokensArr.length; i++) {
                // Whitespace-only tokens are skipped, but kept tokens are not trimmed: "a; b;;"
                // gives ["a", " b"].
                if (tokensArr[i].isEmpty() || tokensArr[i].trim().isEmpty()) {
                    continue;
                }
                keyWordsList.add(tokensArr[i]);
            }
        }
        return keyWordsList;
    }

    /**
     * Each key is followed by ';', including the last, so ["a","b"] becomes "a;b;" and an empty
     * list gives ""; parsing reads this back because split drops trailing empty tokens, but a key
     * containing ';' comes back as two keywords.
     */
    public static String buildKeyWordsStringFromList(@NonNull List<String> keyWordsList) {
        GlobalUtils.checkNotNull(keyWordsList);
        String resultString = "";
        if (!keyWordsList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String key : keyWordsList) {
                builder.append(key);
                builder.append(SEPARATE_SYMBOL);
            }
            resultString = builder.toString();
        }
        return resultString;
    }
}
