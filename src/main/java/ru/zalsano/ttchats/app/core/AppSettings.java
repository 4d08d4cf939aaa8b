/*
 * Holds app settings and stored chat accounts. User options (keywords, message list size, text
 * size) live in default shared preferences, and chat credentials live in encrypted preferences
 * keyed by service name plus a suffix. loadPreferences runs LoadPreferencesAsync on a worker
 * thread, which fires the loading event, arms a 10-second timeout, reads the options, waits for
 * the service binding and then replays stored accounts as add-chat events. mPrefsToLoad counts
 * those pending accounts and updateLoading counts them down. The loaded event fires from whichever
 * of updateLoading or the timeout first sees isPrefsLoading still set, and both clear it under the
 * same lock.
 */
package ru.zalsano.ttchats.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.common.hash.Hashing;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.utils.UserKeyWordsParser;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.goodgame.GoodgameChatSettings;
import ru.zalsano.ttchats.chats.twitch.TwitchChatSettings;
import ru.zalsano.ttchats.chats.youtube.YoutubeChatSettings;

public class AppSettings {

    private static final Logger logger = LoggerFactory.getLogger(AppSettings.class);

    /**
     * OAuth scopes requested for the YouTube credential rebuilt in loadStoredChats.
     */
    private static final String[] YOUTUBE_SCOPES = { "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl" };

    /**
     * Filled from the appsetting_keywords preference by loadKeyWordsPrefs; stays null until loaded
     * or set.
     */
    private List<String> userKeyWordsList;

    /**
     * Holds chat credentials; built in the constructor and replaceable through
     * setEncryptedPreferences. The save and wipe methods do nothing while it is null.
     */
    private EncryptedPreferences mEncryptedPreferences;
    private SharedPreferences mSharedPreferences;

    private LoadPreferencesAsync mLoadPrefsAsyncTask;

    /**
     * Stored chats not yet counted down by updateLoading; it can drop below zero, since
     * updateLoading is also called once when there are none.
     */
    private int mPrefsToLoad = 0;
    /**
     * True from loadPreferences until the loaded event fires; read and cleared under this object's
     * lock by updateLoading and by the timeout task.
     */
    private boolean isPrefsLoading = false;
    /**
     * Armed in the background task; cancelled by updateLoading or by its own task once loading
     * ends.
     */
    private Timer timeoutTimer;

    /**
     * Clamped to the resource min/max range by loadMaxChatMessagesListSize; zero until that runs.
     */
    private int maxChatMessagesListSize;

    private int chatMessagesTextSize = 14;

    private static final String ENCRYPTED_PREFS_FIXED_PART = "ENCRYPTED_PREFS_FIXED_PART_PLACEHOLDER";

    /**
     * The encrypted store's password comes from generateMasterHash, so the same device inputs must
     * give the same hash on each run for saved credentials to be read back.
     */
    public AppSettings(Context appContext) {

        // the encryption password is derived from device data and a fixed part
        mEncryptedPreferences = new EncryptedPreferences.Builder(appContext)
                .withEncryptionPassword(generateMasterHash())
                .build();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Joins Build.SERIAL (empty when null), the android_id string and the fixed part, then returns
     * the SHA-256 of that text as a hex string. The bytes hashed depend on the platform default
     * charset.
     */
    private String generateMasterHash() {
        logger.debug("generating encryption key");

        String encryptionFactorString;

        String buildSerialString = Build.SERIAL;
        if(buildSerialString == null) buildSerialString = "";

        String android_id = "android_id";
        if(android_id == null) android_id = "";

        encryptionFactorString = buildSerialString + android_id + ENCRYPTED_PREFS_FIXED_PART;

        return Hashing.sha256().hashString(
                encryptionFactorString,
                Charset.defaultCharset()).toString();
    }

    public void setEncryptedPreferences(EncryptedPreferences encryptedPreferences) {
        this.mEncryptedPreferences = encryptedPreferences;
    }

    public EncryptedPreferences getEncryptedPreferences() {
        return mEncryptedPreferences;
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    // API Specific:

    public void saveChatSettings(ChatSettings chatSettings) {
        // Each key is the service name plus a suffix, and wipeChatSettings and loadStoredChats use
        // the same keys, so all three must change together. The cast follows getChatService, so a
        // settings object whose service does not match its class throws ClassCastException.
        // Services with no case are ignored.
        logger.debug("started");
        if(mEncryptedPreferences != null) {
            EChatService service = chatSettings.getChatService();

            switch (service) {
                case YOUTUBE:
                    YoutubeChatSettings youtubeChatSettings = (YoutubeChatSettings) chatSettings;

                    // Only the selected account name is kept; loadStoredChats rebuilds the
                    // credential from it.
                    mEncryptedPreferences.edit().putString(
                            service.toString() +
                                    "_accountName",
                            youtubeChatSettings.getCredential().getSelectedAccountName()
                    ).apply();
                    break;

                case TWITCH:
                    TwitchChatSettings twitchChatSettings = (TwitchChatSettings) chatSettings;

                    // Both Twitch values go through one editor and a single apply.
                    mEncryptedPreferences.edit().putString(
                            service.toString() +
                                    "_oauthToken",
                            twitchChatSettings.getOauth()
                    ).putBoolean(
                            service.toString() +
                                    "_showOnJoin",
                            twitchChatSettings.isShowOnJoin()
                    ).apply();

                    break;

                case GOODGAME:
                    GoodgameChatSettings goodgameChatSettings = (GoodgameChatSettings) chatSettings;

                    mEncryptedPreferences.edit().putString(
                            service.toString() +
                                    "_userLoginName",
                            goodgameChatSettings.getUserLoginName()
                    ).putString(
                            service.toString() +
                                    "_userPassword",
                            goodgameChatSettings.getUserPassword()
                    ).apply();

                    break;

            }

        }
    }

    /**
     * Removes exactly the keys saveChatSettings writes for that service; a null service throws
     * from the enum switch.
     */
    public void wipeChatSettings(EChatService service) {
        logger.debug("started");
        if(mEncryptedPreferences != null) {

            switch (service) {
                case YOUTUBE:
                    mEncryptedPreferences.edit().remove(
                            service.toString() +
                                    "_accountName"
                    ).apply();

                    break;

                case TWITCH:
                    mEncryptedPreferences.edit().remove(
                            service.toString() +
                                    "_oauthToken"
                    ).remove(
                            service.toString() +
                                    "_showOnJoin"
                    ).apply();

                    break;

                case GOODGAME:
                    mEncryptedPreferences.edit().remove(
                            service.toString() +
                                    "_userLoginName"
                    ).remove(
                            service.toString() +
                                    "_userPassword"
                    ).apply();

                    break;

            }

        }
    }

    /**
     * Rebuilds settings for each service that has stored credentials and hands them to the app as
     * add-chat events. The pending count is raised before any event is fired. When nothing is
     * stored, the single updateLoading call takes the count from 0 to -1 and ends loading.
     */
    public void loadStoredChats() {
        logger.debug("started");

        // youtube
        String accountName = mEncryptedPreferences.getString(EChatService.YOUTUBE.toString() + "_accountName", null);
        logger.debug("youtube: accountName '{}'", accountName);

        GoogleAccountCredential credential;
        ArrayList<ChatSettings> settings = new ArrayList<ChatSettings>();

        // A missing or blank account name means no YouTube chat is restored.
        if (accountName != null && !accountName.isEmpty()) {

            // The credential uses the app context, both YouTube scopes and exponential back-off
            // for retries.
            credential = GoogleAccountCredential.usingOAuth2(
                    App.getInstance().getApplicationContext(), Arrays.asList(YOUTUBE_SCOPES))
                    .setBackOff(new ExponentialBackOff());

            credential.setSelectedAccountName(accountName);

            YoutubeChatSettings chatSettings = new YoutubeChatSettings();
            chatSettings.setCredential(credential);

            settings.add(chatSettings);
        }

        // twitch
        String oauthToken = mEncryptedPreferences.getString(EChatService.TWITCH.toString() + "_oauthToken", null);
        // showOnJoin defaults to false when it was never saved.
        boolean showOnJoin = mEncryptedPreferences.getBoolean(EChatService.TWITCH.toString() + "_showOnJoin", false);
        logger.debug("twitch: userChannelName '{}'");

        if (oauthToken != null && !oauthToken.isEmpty()) {

            TwitchChatSettings chatSettings = new TwitchChatSettings();
            chatSettings.setOauth(oauthToken);
            chatSettings.setShowOnJoin(showOnJoin);

            settings.add(chatSettings);
        }

        //goodgame
        String userLoginName = mEncryptedPreferences.getString(EChatService.GOODGAME.toString() + "_userLoginName", null);
        String userPassword = mEncryptedPreferences.getString(EChatService.GOODGAME.toString() + "_userPassword", null);
        logger.debug("goodgame: acc '{}'", userLoginName);

        // Goodgame is restored only when both login and password are non-null and non-empty.
        if (userLoginName != null && userPassword != null) {
            if(!userLoginName.isEmpty() && !userPassword.isEmpty()) {

                GoodgameChatSettings chatSettings = new GoodgameChatSettings();
                chatSettings.setUserLoginName(userLoginName);
                chatSettings.setUserPassword(userPassword);
                settings.add(chatSettings);
            }

        }

        // Example: with two stored accounts the count goes from 0 to 2, and two later
        // updateLoading calls bring it back to 0 and fire the loaded event.
        mPrefsToLoad += settings.size();

        if(mPrefsToLoad == 0) {
            updateLoading();
        }

        for (ChatSettings st : settings) {
            App.getInstance().fireAddChatEvent(st);
        }

    }

    /**
     * Counts down one pending chat. At zero or below, and only while loading is still flagged, it
     * cancels the timeout and fires the loaded event. It shares the object's lock with the timeout
     * task, so the event fires once however the two race.
     */
    public synchronized void updateLoading() {

        logger.debug("prefsToLoad=" + mPrefsToLoad);

        mPrefsToLoad--;

        if(mPrefsToLoad <= 0) {

            if(isPrefsLoading) {
                if(timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                App.getInstance().fireAppPrefsLoadedEvent();
                isPrefsLoading = false;
            }
        }

    }

    /**
     * The flag is set before the task starts so the timeout and updateLoading see loading in
     * progress; the task's parameters are unused.
     */
    public void loadPreferences() {

        isPrefsLoading = true;
        mLoadPrefsAsyncTask = new LoadPreferencesAsync();
        mLoadPrefsAsyncTask.execute(null, null, null);
    }

    public boolean isPrefsLoading() {
        return isPrefsLoading;
    }

    public List<String> getUserKeyWordsList() {
        return userKeyWordsList;
    }

    public void setUserKeyWordsList(List<String> userKeyWordsList) {
        this.userKeyWordsList = userKeyWordsList;
    }

    /**
     * A missing keywords preference is parsed from an empty string.
     */
    private void loadKeyWordsPrefs() {

        String keyWordsString = mSharedPreferences.getString("appsetting_keywords", "");
        userKeyWordsList = UserKeyWordsParser.parseKeyWordsString(keyWordsString);
    }

    public int getMaxChatMessagesListSize() {
        return maxChatMessagesListSize;
    }

    /**
     * Stored as a decimal string because loadMaxChatMessagesListSize reads it back with
     * Integer.parseInt; no clamping happens here.
     */
    public void setMaxChatMessagesListSize(int newSize) {
        this.maxChatMessagesListSize = newSize;

        this.mSharedPreferences.edit()
                .remove("appsetting_messageslistsize")
                .putString("appsetting_messageslistsize", "" + newSize)
                .apply();
    }

    /**
     * Reads the stored size, falling back to the resource default, and writes the default back
     * when the stored text is not a number. The result is then clamped: above max becomes max,
     * then below min becomes min, so min wins if the resources ever set it above max.
     */
    private void loadMaxChatMessagesListSize() {

        int chatMessagesListSize;
        int defaultListSizeValue = App.getInstance().getResources().getInteger(R.integer.default_MaxchatMessagesListSize);
        int maxListSizeValue = App.getInstance().getResources().getInteger(R.integer.maxChatMessagesListSizeWithoutScroll);
        int minListSizeValue = App.getInstance().getResources().getInteger(R.integer.minChatMessagesListSizeWithoutScroll);

        try {
            chatMessagesListSize = Integer.parseInt(
                    mSharedPreferences.getString("appsetting_messageslistsize", defaultListSizeValue + ""));
        } catch (NumberFormatException e) {
            chatMessagesListSize = defaultListSizeValue;

            setMaxChatMessagesListSize(defaultListSizeValue);
        }

        if (chatMessagesListSize > maxListSizeValue) {
            chatMessagesListSize = maxListSizeValue;
        }

        if(chatMessagesListSize < minListSizeValue) {
            chatMessagesListSize = minListSizeValue;
        }

        maxChatMessagesListSize = chatMessagesListSize;
    }

    private void loadChatMessagesTextSize() {
        // Stored as a string preference; the "14" default matches the field's initial value and
        // also stands for text that is not a number.
        try {
            chatMessagesTextSize = Integer.parseInt(mSharedPreferences.getString("appsetting_chattextsize", "14"));
        } catch (NumberFormatException e) {
            chatMessagesTextSize = 14;
        }
    }

    public int getChatMessagesTextSize() {
        return chatMessagesTextSize;
    }

    /**
     * Only the in-memory value changes; nothing is written to preferences.
     */
    public void setChatMessagesTextSize(int size) {
        this.chatMessagesTextSize = size;
    }

    /**
     * Runs on a worker thread; the app is told loading has started before the timer is armed.
     */
    private class LoadPreferencesAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            App.getInstance().fireAppPrefsLoadingEvent();

            // timeout timer
            timeoutTimer = new Timer();
            // After 10000 ms, ends loading unless updateLoading has already done so.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // защита от зависания; the same lock and flag as updateLoading, so the loaded
                    // event fires once
                    synchronized (AppSettings.this) {
                        if (isPrefsLoading) {
                            App.getInstance().fireAppPrefsLoadedEvent();
                            isPrefsLoading = false;
                        }
                    }
                    // Cancelling from inside its own task stops the timer after this run.
                    timeoutTimer.cancel();
                }
            }, 10000);

            // keywords
            loadKeyWordsPrefs();

            // max messages list size
            loadMaxChatMessagesListSize();

            loadChatMessagesTextSize();

            // stored chat accounts
            while (!App.getInstance().isServiceBound()) {
                // Polls every 500 ms until the service is bound; an interrupt is ignored and the
                // wait continues.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            // If the service is not started, no stored chats are added and nothing here calls
            // updateLoading, so the timeout ends loading.
            if(App.getInstance().isServiceStarted()) {
                loadStoredChats();
            }

            return null;
        }

    }

}
