/*
 * Base for the Robolectric tests. Each test starts a fresh MergeCraftAppActivity through setup,
 * which drives it to the resumed state, so the real plugin objects are registered on its WebView.
 * The RecordingWebView shadow keeps every script passed to evaluateJavascript, and posted and
 * lastPosted read that record. plugin() fetches a registered interface by its class's simple name,
 * matching how the activity registers them, and idle() runs queued main-looper work so
 * asynchronous answers are posted before the assertions.
 */
package com.telsaro.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.telsaro.mergecraft.MergeCraftAppActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the launcher does; tests call the plugins it registered, as the page does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.RecordingWebView.class)
public abstract class AppTestCase {

    protected ActivityController<MergeCraftAppActivity> controller;
    protected MergeCraftAppActivity activity;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MergeCraftAppActivity.class).setup();
        activity = controller.get();
    }

    protected WebView webView() {
        return activity.webView;
    }

    protected <T> T plugin(Class<T> type) {
        // Works only for plugins registered under their class's simple name; any other lookup
        // gives null, and cast passes the null through.
        return type.cast(shadowOf(activity.webView).getJavascriptInterface(type.getSimpleName()));
    }

    /** Every script posted to the page so far, in order. */
    protected List<String> posted() {
        return ((RecordingWebView) Shadow.extract(activity.webView)).scripts;
    }

    protected String lastPosted() {
        List<String> scripts = posted();
        // Gives null instead of throwing when nothing has been posted yet.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadowed WebView, so each test's fresh activity starts with an empty
         * record.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Also calls the base shadow so its default behaviour is kept.
            super.evaluateJavascript(script, callback);
        }
    }
}
