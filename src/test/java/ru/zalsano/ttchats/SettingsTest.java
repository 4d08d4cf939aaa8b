/*
 * Tests the settings screen and its effect on the chats screen. setting opens AppSettingsActivity
 * once from the options menu and returns preferences by key. backToChats resumes the chats
 * activity that setting had stopped. The tests then read the styled, highlighted, trimmed or
 * resized message rows. The fixed screen qualifiers give the dark-style test a known bitmap size
 * and density.
 */
package ru.zalsano.ttchats;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.ChatMessageWrapper;

import ru.zalsano.ttchats.app.activities.appsettings.AppSettingsActivity;
import ru.zalsano.ttchats.app.activities.chats.ChatsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest extends StandInsTest {
    private AppSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        standIns.goodgame.addAccount("streamer", "secret");
        standIns.goodgame.addAccount("viewer", "pass");
        launchChats();
    }

    /** Options menu → settings; the setting with that key. */
    @SuppressWarnings("unchecked")
    private <T> T setting(String key) {
        // The settings screen is opened only once for each test. Each later call reuses it and
        // only looks up another preference.
        if (settings == null) {
            shadowOf(chats.get()).clickMenuItem(R.id.menu_settings);
            settings = AppHost.follow(chats.get(), AppSettingsActivity.class);
            // Pauses and stops the chats activity as if the settings screen covered it.
            // backToChats reverses this with restart, start and resume.
            chats.pause().stop();
        }
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.appSettingsFrgmCont);
        // The unchecked cast returns whatever type the caller assigns to, so a wrong target type
        // fails only where the result is used.
        return (T) fragment.findPreference(key);
    }

    private void backToChats() {
        chats.restart().start().resume();
    }

    private TextView line(int index) {
        RecyclerView messages = chats.get().findViewById(R.id.chatsMessageListView);
        // Waits until the row exists, because lines arrive later than viewer.say returns.
        AppHost.waitFor(() -> messages.getChildCount() > index, 10000);
        return messages.getChildAt(index).findViewById(R.id.chatsMessageListMessageText);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void upFromSettingsRestartsTheChatsScreenInTheChosenStyle() throws Exception {
        ((ListPreference) setting("appsetting_style")).setValue("Default dark");
        // Up finishes the settings screen and starts ChatsActivity, which is then checked for the
        // dark style.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        ChatsActivity dark = AppHost.follow(settings, ChatsActivity.class);

        TypedValue keyword = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.KeyWordMsgBackgroundColor, keyword, true);
        // In the dark style, the keyword background attribute resolves to the dark colour
        // resource.
        assertEquals(R.color.KeyWordMsgBackground_Dark, keyword.resourceId);
        View decor = dark.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing into this bitmap produce real pixels. The image is
        // also saved under target for inspection.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/chats-dark.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int middle = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
        // The sum of red, green and blue at the centre must be below 3 × 0x60 = 288. A white pixel
        // sums to 765 and fails, while a dark grey of 0x30 in each channel sums to 144 and passes.
        assertTrue(Color.red(middle) + Color.green(middle) + Color.blue(middle) < 3 * 0x60);
    }

    @Test
    public void keywordLinesAreHighlightedAndOthersAreNot() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        ((EditTextPreference) setting("appsetting_keywords")).setText("urgent;help");
        // backToChats makes the chats screen pick up the new keywords before the viewer's lines
        // arrive.
        backToChats();
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            viewer.say("this is urgent");
            viewer.say("hello");

            Spanned marked = (Spanned) line(0).getText();
            BackgroundColorSpan[] highlight = marked.getSpans(0, marked.length(), BackgroundColorSpan.class);
            // Only "this is urgent" contains a keyword. Its row gets exactly one background span
            // in the light keyword colour, and "hello" gets none.
            assertEquals(1, highlight.length);
            assertEquals(ContextCompat.getColor(chats.get(), R.color.KeyWordMsgBackground_Light),
                    highlight[0].getBackgroundColor());
            Spanned plain = (Spanned) line(1).getText();
            assertEquals(0, plain.getSpans(0, plain.length(), BackgroundColorSpan.class).length);
        }
    }

    @Test
    public void listSizeIsClampedOrFallsBackAndTheChatsScreenKeepsThatMany() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        EditTextPreference size = setting("appsetting_messageslistsize");
        // Values are corrected when set. 9999 is stored as "500", the unparseable "many" falls
        // back to "100", and 5 is raised to "20".
        size.setText("9999");
        assertEquals("500", size.getText());
        size.setText("many");
        assertEquals("100", size.getSharedPreferences().getString("appsetting_messageslistsize", null));
        size.setText("5");
        assertEquals("20", size.getText());
        backToChats();
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            for (int i = 1; i <= 25; i++) {
                viewer.say("line " + i);
            }
            List<ChatMessageWrapper> kept = App.getInstance().getMessagesList();
            AppHost.waitFor(() -> !kept.isEmpty() && "line 25".equals(kept.get(kept.size() - 1).getChatMessage().getText()), 10000);
            // The last setting, 20, holds, so 25 lines leave 20 rows in the chats list.
            assertEquals(20, ((RecyclerView) chats.get().findViewById(R.id.chatsMessageListView)).getAdapter().getItemCount());
        }
    }

    @Test
    public void textSizeAppliesToLinesDrawnAfterTheChange() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        ((EditTextPreference) setting("appsetting_chattextsize")).setText("20");
        backToChats();
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            viewer.say("bigger");

            // The setting is in sp. With the xhdpi qualifier, 20 sp converts to 40 px at the
            // default font scale.
            float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                    chats.get().getResources().getDisplayMetrics());
            assertEquals(expected, line(0).getTextSize(), 0.01);
        }
    }

    @Test
    public void aClearedTextSizeFallsBackToTheDefaultAndSavedChatsStillStartNextTime() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        ((EditTextPreference) setting("appsetting_chattextsize")).setText("");
        // An empty text size falls back to 14.
        assertEquals(14, App.getInstance().getChatMessagesTextSize());

        // After a process restart, the size is still 14 and the saved GoodGame chat is started
        // again.
        AppHost.restartProcess();
        launchChats();
        assertEquals(14, App.getInstance().getChatMessagesTextSize());
        assertEquals(1, App.getInstance().getLaunchedChatsList().size());
    }
}
