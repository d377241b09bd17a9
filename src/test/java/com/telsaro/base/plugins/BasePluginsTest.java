/*
 * Tests the four base plugins through the instances the activity registered. New MediaPlayers are
 * tracked through a ShadowMediaPlayer create listener, and every data source is reported as 1000
 * ms long with no preparation delay, so the tests can count players and read their states.
 * AppActivityPlugin is checked against memory, installer and console messages set up on the
 * shadows. Local storage is checked on overwriting, removal and its encoded dump, and audio on
 * batches, on pause and resume, and on assets that cannot be opened.
 */
package com.telsaro.base.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.webkit.ConsoleMessage;

import com.telsaro.base.AppTestCase;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class BasePluginsTest extends AppTestCase {

    private static final String SOUND = "sounds/click.wav";

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // A duration of 1000 ms with zero preparation delay lets prepareAsync finish on the next
        // idle().
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void forgetPlayers() {
        // The listener is static, so leaving it set would keep adding players from later tests to
        // this instance's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void appActivityPluginTellsAboutTheDevice() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB, 3221225472 bytes; getTotalMemory is compared as a double with zero
        // tolerance.
        memoryInfo.totalMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        // Calling the WebChromeClient directly feeds the activity's console buffer as page output
        // would.
        webView().getWebChromeClient().onConsoleMessage(new ConsoleMessage("first", "index.html", 1, ConsoleMessage.MessageLevel.LOG));
        webView().getWebChromeClient().onConsoleMessage(new ConsoleMessage("second", "index.html", 2, ConsoleMessage.MessageLevel.LOG));

        AppActivityPlugin plugin = plugin(AppActivityPlugin.class);
        assertTrue(plugin.isAndroid());
        assertEquals(Locale.getDefault().getLanguage(), plugin.getDefaultLanguage());
        assertEquals(3L << 30, plugin.getTotalMemory(), 0);
        assertEquals("1.0", plugin.getVersion());
        assertEquals("com.android.vending", plugin.getInstaller());
        // The buffered messages come back joined with " - " in the order they arrived.
        assertEquals("first - second", plugin.getLastConsoleMessages());
    }

    @Test
    public void localStorageKeepsOneValueAKey() throws Exception {
        LocalStoragePlugin storage = plugin(LocalStoragePlugin.class);
        assertTrue(storage.isInitialized());

        storage.setItem("level", "1");
        storage.setItem("level", "2");
        // A value containing an apostrophe and a percent sign checks that getData's encoding
        // round-trips through decoding.
        storage.setItem("name", "it's 100% mine");
        assertEquals("2", storage.getItem("level"));
        assertNull(storage.getItem("missing"));

        // getData returns the whole store as percent-encoded JSON. With level set twice it holds
        // two keys, and the later level value wins.
        JSONObject data = new JSONObject(URLDecoder.decode(storage.getData(), "UTF-8"));
        assertEquals(2, data.length());
        assertEquals("2", data.getString("level"));
        assertEquals("it's 100% mine", data.getString("name"));

        storage.removeItem("level");
        assertNull(storage.getItem("level"));
        storage.clear();
        // After clear the dump is an empty JSON object, not an empty string.
        assertEquals("{}", URLDecoder.decode(storage.getData(), "UTF-8"));
    }

    @Test
    public void effectPlaysOnceLoadedAndIsDroppedWhilePaused() throws Exception {
        AudioPlugin audio = plugin(AudioPlugin.class);
        // A batch is a JSON array of actions. This playEffect entry creates one player, which
        // starts once preparation finishes on idle().
        audio.sendBatch("[{\"action\":\"playEffect\",\"url\":\"" + SOUND + "\"}]");
        idle();
        assertEquals(1, players.size());
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());

        audio.stopEffect(SOUND);
        // Stopping an effect pauses its player rather than releasing it.
        assertEquals(State.PAUSED, shadowOf(players.get(0)).getState());

        // While the activity is paused a new effect is dropped, so no second player appears.
        controller.pause();
        audio.playEffect(SOUND, false);
        idle();
        assertEquals(1, players.size());
    }

    @Test
    public void musicComesBackOnResume() throws Exception {
        AudioPlugin audio = plugin(AudioPlugin.class);
        // Music plays looped at the volume set in the same batch; getLeftVolume shows that the 0.5
        // reached the player.
        audio.sendBatch("[{\"action\":\"playMusic\",\"url\":\"" + SOUND + "\",\"loop\":true},"
                + "{\"action\":\"setMusicVolume\",\"volume\":0.5}]");
        idle();
        assertEquals(1, playing().size());
        assertEquals(0.5f, shadowOf(playing().get(0)).getLeftVolume(), 0);

        // Pausing stops the music, and resuming restarts it with the volume kept.
        controller.pause();
        assertEquals(0, playing().size());
        controller.resume();
        idle();
        assertEquals(1, playing().size());
        assertEquals(0.5f, shadowOf(playing().get(0)).getLeftVolume(), 0);

        // After stopMusic, a pause and resume bring nothing back.
        audio.stopMusic();
        controller.pause().resume();
        idle();
        assertEquals(0, playing().size());
    }

    @Test
    public void assetThatCannotBeOpenedGivesNoPlayerAndNoError() {
        AudioPlugin audio = plugin(AudioPlugin.class);
        // A missing asset creates no player for either an effect or music, and neither call
        // throws.
        audio.playEffect("sounds/missing.wav", false);
        audio.playMusic("sounds/missing.wav", true);
        idle();
        assertEquals(0, players.size());
    }

    /**
     * The tracked players whose shadow state is STARTED, meaning the ones currently playing.
     */
    private List<MediaPlayer> playing() {
        List<MediaPlayer> result = new ArrayList<>();
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == State.STARTED) {
                result.add(player);
            }
        }
        return result;
    }
}
