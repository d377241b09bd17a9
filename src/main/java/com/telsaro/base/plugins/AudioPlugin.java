/*
 * Plays sound effects and one music track for the page's script. Effects get one cached
 * MediaPlayer per url, tracked in two maps, url to SoundInfo and player to SoundInfo, so player
 * callbacks can find their entry. Music is one MusicMediaPlayer whose url is remembered so it can
 * restart when the activity comes back. The lifecycle hooks release every player on pause, stop
 * and destroy, and the paused flag blocks effects until onResume. Public methods synchronize on
 * the plugin, so script calls, batches and lifecycle calls don't interleave.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends AndroidWebViewPlugin implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = AudioPlugin.class.getSimpleName();

    /**
     * Keyed by asset url; entries live until release replaces both maps.
     */
    private ConcurrentHashMap<String, SoundInfo> urlSounds;
    /**
     * Lets onPrepared and onCompletion find the SoundInfo of the player that called back.
     */
    private ConcurrentHashMap<MediaPlayer, SoundInfo> playerSounds;

    /**
     * release leaves this alone so onStart and onResume can restart the same track; only stopMusic
     * clears it, and playMusic calls that first.
     */
    private String musicUrl;
    private float musicVolume = 1.0f;
    private MusicMediaPlayer musicPlayer;

    /**
     * Volatile so the check in playEffect sees the value set by onPause and onResume.
     */
    private volatile boolean paused = false;

    public AudioPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        urlSounds = new ConcurrentHashMap<>();
        playerSounds = new ConcurrentHashMap<>();
    }

    @JavascriptInterface
    public synchronized void sendBatch(String batch) throws JSONException {
        JSONArray batchJson = new JSONArray(batch);
        for(int i = 0; i < batchJson.length(); i++) {
            JSONObject commandJson = batchJson.getJSONObject(i);
            String action = commandJson.getString("action");

            String url = "";
            if (commandJson.has("url")) {
                url = commandJson.getString("url");
            }

            boolean loop = false;
            if (commandJson.has("loop")) {
                loop = commandJson.getBoolean("loop");
            }

            float volume = 1f;
            if (commandJson.has("volume")) {
                volume = (float) commandJson.getDouble("volume");
            }

            switch (action) {
                case "playEffect":
                    playEffect(url, loop);
                    break;
                case "stopEffect":
                    stopEffect(url);
                    break;
                case "playMusic":
                    playMusic(url, loop);
                    break;
                case "stopMusic":
                    stopMusic();
                    break;
                case "setMusicVolume":
                    setMusicVolume(volume);
                    break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        SoundInfo info = playerSounds.get(mp);
        if (info != null) {
            Log.d(TAG, "onPrepared sound - " + info.url);
            info.loading = false;
            // The first playEffect for a url only loads it. Playback starts here, with the loop
            // flag stored at load time, unless stopEffect came while it loaded.
            if (!info.stopped) {
                playEffect(info.url, info.loop);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        SoundInfo info = playerSounds.get(mp);
        if (info != null) {
            // A finished sound counts as stopped, so stopEffect skips it and the next playEffect
            // seeks back to 0 and restarts it.
            info.stopped = true;
        }
    }

    @JavascriptInterface
    public synchronized void setMusicVolume(float volume) {
        Log.d(TAG, "setMusicVolume - " + volume);
        // Stored even with no music playing, so the next playMusic picks it up.
        musicVolume = volume;
        if (musicPlayer != null) {
            musicPlayer.setVolume(volume);
        }
    }

    @JavascriptInterface
    public synchronized void playMusic(String url, boolean loop) {
        // stopMusic clears musicUrl, so if the asset can't be opened below, no music is left and
        // resume won't retry it.
        stopMusic();
        Log.d(TAG, "playMusic - " + url + " loop - " + loop);

        AssetFileDescriptor afd = activity.openAssetFile(url);
        if (afd == null) {
            return;
        }

        musicUrl = url;

        // Usually already null after the stopMusic call above.
        if (musicPlayer != null) {
            musicPlayer.release();
        }
        musicPlayer = new MusicMediaPlayer(musicUrl, afd);
        musicPlayer.setVolume(musicVolume);
        musicPlayer.start();
    }

    @JavascriptInterface
    public synchronized void stopMusic() {
        Log.d(TAG, "stopMusic");
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        musicUrl = null;
    }

    /**
     * Returns the cached entry if the url was loaded before, or null when the asset can't be
     * opened. A new entry starts in the loading state and keeps the loop flag of this first call.
     */
    private synchronized SoundInfo loadSound(String url, boolean loop) {
        SoundInfo soundInfo = urlSounds.get(url);
        if (soundInfo == null) {
            AssetFileDescriptor afd = activity.openAssetFile(url);
            if (afd == null) {
                return null;
            }
            MediaPlayer soundPlayer = createMediaPlayer();
            Utils.preparePlayer(soundPlayer, afd);

            soundPlayer.setVolume(1.0f, 1.0f);

            Log.d(TAG, "load url - " + url);

            soundInfo = new SoundInfo();
            soundInfo.url = url;
            soundInfo.loading = true;
            soundInfo.loop = loop;
            soundInfo.player = soundPlayer;

            urlSounds.put(url, soundInfo);
            playerSounds.put(soundPlayer, soundInfo);
        }
        return soundInfo;
    }

    @JavascriptInterface
    public synchronized void playEffect(final String url, final boolean loop) {
        if (paused) {
            return;
        }

        SoundInfo soundInfo = loadSound(url, loop);
        // While the sound is loading this call only undoes a stopEffect. onPrepared starts playback.
        if (soundInfo != null && soundInfo.loading) {
            soundInfo.stopped = false;
        }
        if (soundInfo != null && !soundInfo.loading) {
            // Seeking to 0 restarts from the beginning, whether stopEffect paused the sound or it
            // had finished. Here the loop flag of this call applies, whereas onPrepared uses the
            // flag stored at load.
            soundInfo.player.seekTo(0);
            soundInfo.player.setVolume(1.0f, 1.0f);
            soundInfo.player.setLooping(loop);
            soundInfo.player.start();
            soundInfo.stopped = false;
        }
    }

    @JavascriptInterface
    public synchronized void stopEffect(final String url) {
        SoundInfo soundInfo = urlSounds.get(url);
        if (soundInfo != null && !soundInfo.stopped) {
            // Pausing keeps the player prepared, and the next playEffect seeks back to 0. A player
            // that is still preparing can't pause; onPrepared then skips playback.
            if (!soundInfo.loading) {
                soundInfo.player.pause();
            }
            soundInfo.stopped = true;
        }
    }

    private synchronized void release() {
        // reset then release frees each effect player; with fresh maps, the next playEffect loads
        // its url anew.
        for (SoundInfo soundInfo : playerSounds.values()) {
            soundInfo.player.reset();
            soundInfo.player.release();
        }
        playerSounds = new ConcurrentHashMap<>();
        urlSounds = new ConcurrentHashMap<>();

        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    private synchronized void resume() {
        // Music restarts from the beginning with looping on.
        if (musicUrl != null) {
            // playMusic clears musicUrl through stopMusic, but the url is already passed as an
            // argument, so it gets set again.
            playMusic(musicUrl, true);
        }
    }

    public synchronized void onStop() {
        release();
        Log.d(TAG, "onStop");
    }

    public synchronized void onStart() {
        resume();
        Log.d(TAG, "onStart");
    }

    public synchronized void onPause() {
        // Set before release so no playEffect runs until onResume clears it; onStop releases
        // players but leaves this flag alone.
        paused = true;
        release();
        Log.d(TAG, "onPause");
    }

    public synchronized void onResume() {
        paused = false;
        resume();
        Log.d(TAG, "onResume");
    }

    public synchronized void onDestroy() {
        release();
        Log.d(TAG, "onDestroy");
    }

    private MediaPlayer createMediaPlayer() {
        final MediaPlayer soundPlayer = new MediaPlayer();
        soundPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        // Both listeners point at this plugin, which maps the calling player back to its
        // SoundInfo.
        soundPlayer.setOnPreparedListener(AudioPlugin.this);
        soundPlayer.setOnCompletionListener(this);
        return soundPlayer;
    }

    /**
     * Per-url state: stopped and loading steer playEffect, stopEffect and onPrepared, and loop
     * holds the flag from the first load.
     */
    private class SoundInfo {
        String url;
        boolean stopped;
        boolean loading;
        boolean loop;
        MediaPlayer player;
    }
}
