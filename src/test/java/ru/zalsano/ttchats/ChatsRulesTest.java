/*
 * Checks two app rules without any chat connection. The first test covers how the keyword setting
 * is split and how ChatsPresenter matches text against it. The second covers how the saved
 * message-list size is read when the app starts. tearDown resets AppHost after each test, so state
 * held in App does not carry over.
 */
package ru.zalsano.ttchats;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.chats.ChatsFragment;
import ru.zalsano.ttchats.app.activities.chats.ChatsPresenter;
import ru.zalsano.ttchats.app.utils.UserKeyWordsParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatsRulesTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void keywordsSplitOnSemicolonsKeepTheirSpacesAndMatchCaseSensitively() {
        // Splitting "urgent; help;;  ;" on semicolons gives "urgent", " help", "", "  " and "".
        // The expected list shows that empty and blank pieces are dropped, while the leading space
        // of " help" is kept.
        assertEquals(Arrays.asList("urgent", " help"), UserKeyWordsParser.parseKeyWordsString("urgent; help;;  ;"));
        App.getInstance().setUserKeyWordsList(UserKeyWordsParser.parseKeyWordsString("urgent; help"));
        ChatsPresenter presenter = new ChatsPresenter(ChatsFragment.newInstance());

        // Matching is a substring test with the kept keywords. "need help" contains " help" with
        // its space and "help me" does not. "URGENT" fails because case is not folded, and empty
        // text matches nothing.
        assertTrue(presenter.isTextContainsKeyWords("so urgent!"));
        assertTrue(presenter.isTextContainsKeyWords("need help"));
        assertFalse(presenter.isTextContainsKeyWords("help me"));
        assertFalse(presenter.isTextContainsKeyWords("URGENT"));
        assertFalse(presenter.isTextContainsKeyWords(""));
    }

    /** The list size saved in the settings, as the next start reads it. */
    private static int listSizeAtStart(String saved) throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the value is stored before the restarted process reads
        // it.
        settings.edit().putString("appsetting_messageslistsize", saved).commit();
        AppHost.restartProcess();
        AppHost.launchAndSettle();
        return App.getInstance().getMaxChatMessagesListSize();
    }

    @Test
    public void savedListSizeIsClampedOrFallsBackToTheDefaultAtStart() throws Exception {
        AppHost.launchAndSettle();
        // 9999 is cut to 500, 3 is raised to 20 and 64 is kept as it is. The unparseable "lots"
        // gives 100, and that value is also written back over the saved text.
        assertEquals(500, listSizeAtStart("9999"));
        assertEquals(20, listSizeAtStart("3"));
        assertEquals(64, listSizeAtStart("64"));
        assertEquals(100, listSizeAtStart("lots"));
        assertEquals("100", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("appsetting_messageslistsize", null));
    }
}
