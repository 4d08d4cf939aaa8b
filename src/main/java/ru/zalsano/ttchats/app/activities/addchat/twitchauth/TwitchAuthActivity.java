/*
 * Runs a Twitch sign-in inside an embedded WebView and returns the outcome to the calling screen
 * as an activity result. On creation it clears cookies and the cache, then loads the authorization
 * page, whose redirect URI points at a local address on port 10888. It then starts a presenter
 * that runs a local web server on a background thread. When the presenter reports a token or an
 * error through startAddChatActivity, the activity stops the server, puts the outcome into an
 * Intent as extras, sets the result and finishes.
 */
package ru.zalsano.ttchats.app.activities.addchat.twitchauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.addchat.AddChatActivity;
import ru.zalsano.ttchats.app.activities.addchat.AddChatTwitchFragment;

public class TwitchAuthActivity extends AppCompatActivity implements TwitchAuthContract.View {

    private static final Logger logger = LoggerFactory.getLogger(TwitchAuthActivity.class);

    /**
     * response_type=token asks for the token directly in the redirect instead of a code to
     * exchange, and scope requests chat_login and user_read; force_verify=true works with the
     * cookie clearing below so the user must confirm again.
     */
    private static final String TWITCH_AUTH_URL =
        "https://api.twitch.tv/kraken/oauth2/authorize?response_type=token" +
        "&client_id=YOUR_TWITCH_CLIENT_ID&redirect_uri=http://127.0.0.1:10888/token/" +
        "&force_verify=true&scope=chat_login+user_read";

    private WebView webView;

    private TwitchAuthPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitch_auth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.twitch_auth_title);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Drop any previous Twitch session so the login form is always shown
        if (Build.VERSION.SDK_INT >= 21) {
            // removeAllCookies exists from API 21 and runs asynchronously; passing a null callback
            // means completion is not awaited before the page loads.
            CookieManager.getInstance().removeAllCookies(null);
        }else {
            // Older devices only have this synchronous call, which later API levels deprecate.
            CookieManager.getInstance().removeAllCookie();
        }

        webView = (WebView) findViewById(R.id.twitchauth_webview);
        // A plain WebViewClient keeps page loads and redirects inside this WebView instead of
        // handing them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Passing true also removes disk-cached files, so no page kept from an earlier sign-in is
        // shown.
        webView.clearCache(true);
        webView.loadUrl(TWITCH_AUTH_URL);

        // The presenter is created after loadUrl, so the page starts loading while the server
        // thread is being started in start().
        mPresenter = new TwitchAuthPresenter(this);

        mPresenter.start();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy()");
        // This covers leaving the screen through back or up before any result arrives; after
        // startAddChatActivity has already stopped the server, this is a second stop call.
        mPresenter.stop();
        super.onDestroy();
    }

    @Override
    public void setPresenter(TwitchAuthContract.Presenter presenter) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void startAddChatActivity(@Nullable String tokenRequestResult, @Nullable String errorMessage) {
        logger.debug("startAddChatActivity()");

        mPresenter.stop();

        int resultCode;
        // The Intent is never started here; it only carries the extras back through setResult.
        Intent intent = new Intent(getApplicationContext(), AddChatActivity.class);

        if (tokenRequestResult != null) {
            intent.putExtra(AddChatTwitchFragment.EXTRA_TWITCH_TOKEN_RES_NAME, tokenRequestResult);
            resultCode = Activity.RESULT_OK;
        } else {
            if (errorMessage != null) {
                intent.putExtra(AddChatTwitchFragment.EXTRA_TWITCH_REQUEST_RES_MESSAGE, errorMessage);
                // A failure with a message; REQUEST_RESULT_UNKNOWN means neither a token nor a
                // message arrived.
                resultCode = AddChatTwitchFragment.REQUEST_RESULT_ERROR;
            } else {
                resultCode = AddChatTwitchFragment.REQUEST_RESULT_UNKNOWN;
            }
        }

        // setResult must come before finish so the caller receives this code and these extras.
        setResult(resultCode, intent);

        finish();
    }
}
