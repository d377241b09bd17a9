/*
 * Builds a WebView with JavaScript enabled and shows it as the whole screen. It registers four
 * plugin objects under their class names so the page's scripts can call them, then loads the
 * bundled index.html. Console output from the page goes into a rolling buffer of the last twenty
 * messages, which callers read back as a copy. Start, resume, pause, stop and destroy are passed
 * on to the audio plugin, and destroy also releases local storage. Both are created in
 * initPlugins, so onCreate must run it before any lifecycle callback reaches them. Subclasses pick
 * the app through getAppConfig.
 */
package com.telsaro.base;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.AudioPlugin;
import com.telsaro.base.plugins.LocalStoragePlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Hosts the game page in a WebView and registers the base plugins that the page calls.
 */
public abstract class BaseAppActivity extends Activity {

    private static final String TAG = BaseAppActivity.class.getSimpleName();
    private static final String GAME_PAGE = "file:///android_asset/index.html";
    private static final int MAX_CONSOLE_MESSAGES = 20;

    /**
     * Set in onCreate to the most recently created activity; null until one has been created.
     */
    private static BaseAppActivity instance;

    protected WebView webView;

    private final LinkedList<String> lastConsoleMessages = new LinkedList<>();
    private AudioPlugin audio;
    private LocalStoragePlugin localStorage;

    public static BaseAppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the plugins are built, so getInstance returns this activity from here
        // on, including while initPlugins runs.
        instance = this;

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                addConsoleMessage(consoleMessage.message());
                // The message is recorded either way; returning the base result keeps
                // WebChromeClient's default answer.
                return super.onConsoleMessage(consoleMessage);
            }
        });
        setContentView(webView);

        // Objects added with addJavascriptInterface only reach the page on the next load, so
        // registration has to come before loadUrl.
        initPlugins();
        webView.loadUrl(GAME_PAGE);
    }

    /**
     * Overridable, but audio and localStorage are assigned only here, and the lifecycle methods
     * below call them, so an override must keep this body.
     */
    protected void initPlugins() {
        audio = new AudioPlugin(webView, this);
        localStorage = new LocalStoragePlugin(webView, this);

        webView.addJavascriptInterface(new AppActivityPlugin(webView, this), "AppActivityPlugin");
        webView.addJavascriptInterface(audio, "AudioPlugin");
        webView.addJavascriptInterface(localStorage, "LocalStoragePlugin");
        webView.addJavascriptInterface(new LocalPushesPlugin(webView, this), "LocalPushesPlugin");
    }

    public abstract IAppConfig getAppConfig();

    public void recordException(Throwable e) {
        Log.e(TAG, "recordException", e);
    }

    /**
     * Keeps at most MAX_CONSOLE_MESSAGES. Adding the 21st message drops the oldest, so the list
     * then holds messages 2 to 21. It is synchronized together with getLastConsoleMessages so a
     * read never sees the list halfway through a change.
     */
    private synchronized void addConsoleMessage(String message) {
        lastConsoleMessages.add(message);
        if (lastConsoleMessages.size() > MAX_CONSOLE_MESSAGES) {
            lastConsoleMessages.removeFirst();
        }
    }

    /**
     * Returns a copy, so the caller can iterate over it while new messages keep arriving.
     */
    public synchronized List<String> getLastConsoleMessages() {
        return new ArrayList<>(lastConsoleMessages);
    }

    /**
     * Returns null when the asset can't be opened.
     */
    public AssetFileDescriptor openAssetFile(String path) {
        try {
            return getAssets().openFd(path);
        } catch (IOException e) {
            Log.e(TAG, "openAssetFile " + path, e);
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        audio.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        audio.onResume();
    }

    @Override
    protected void onPause() {
        // On the way down, audio is paused before the superclass call; on start and resume it runs
        // after it.
        audio.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        audio.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        audio.onDestroy();
        localStorage.destroy();
        super.onDestroy();
    }
}
