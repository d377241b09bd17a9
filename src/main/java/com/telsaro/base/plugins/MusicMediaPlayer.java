/*
 * Plays one music asset in an endless gapless loop by alternating two MediaPlayer instances
 * prepared from the same asset descriptor. Whichever finishes preparing first starts playing, and
 * the other is chained behind it with setNextMediaPlayer. On each completion the finished player
 * is reset and prepared again, so it becomes the next one in the chain. The players map,
 * currentPlayer and the released flag are shared state, and every public entry point and callback
 * is synchronized on the instance. After release(), players that were still preparing are freed
 * when their prepared callback arrives.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MusicMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	public final static String TAG = MusicMediaPlayer.class.getSimpleName();

	/**
	 * Counts completions; it is used only in log output.
	 */
	private int loopCounter = 0;

	/**
	 * The audible player; null before the first prepare finishes and after release().
	 */
	private volatile MediaPlayer currentPlayer;

	private volatile boolean released = false;

	private float musicVolume = 1.0f;

	private AssetFileDescriptor afd;
	private String musicUrl;

	/**
	 * Holds the two players created by start(); entries are never removed, so ids stay 0 and 1.
	 */
	private ConcurrentHashMap<MediaPlayer, MusicInfo> players = new ConcurrentHashMap<>();


	/**
	 * preparing is true from creation or re-prepare until onPrepared; nextPlayer is the player
	 * chained after this one.
	 */
	private class MusicInfo {
		boolean preparing = false;
		boolean playing = false;
		MediaPlayer nextPlayer;
		int id;
	}

	public MusicMediaPlayer(String _musicUrl, AssetFileDescriptor _afd) {
		musicUrl = _musicUrl;
		afd = _afd;
	}
	
	public synchronized void start() {
		createMediaPlayer();
		createMediaPlayer();
	}

	private synchronized void onPreparedInt(MediaPlayer mp) {
		MusicInfo musicInfo = players.get(mp);
		musicInfo.preparing = false;

		Log.d(TAG, "onPrepared " + musicInfo.id + " music - " + musicUrl);
		// release() skipped this player because it was preparing, so it is freed here instead.
		if (released) {
			Log.d(TAG, "onPrepared " + musicInfo.id + " - release ");
			mp.reset();
			mp.release();
		} else if (currentPlayer == null) {
			Log.d(TAG, "onPrepared " + musicInfo.id + " start music - " + musicUrl);
			currentPlayer = mp;
			currentPlayer.setVolume(musicVolume, musicVolume);
			currentPlayer.start();
			currentPlayer.setNextMediaPlayer(null);
			musicInfo.nextPlayer = null;
			musicInfo.playing = true;
		} else if (currentPlayer == mp) {
			// onPrepared came twice for the playing player: fall back to a single looped player
			if (musicInfo.playing) {
				Log.d(TAG, "onPrepared " + musicInfo.id + " - double onPrepared use single looped player");
				currentPlayer.setLooping(true);
			}
		} else {
			Log.d(TAG, "onPrepared " + musicInfo.id + " - setNextMediaPlayer");
			currentPlayer.setNextMediaPlayer(mp);
			players.get(currentPlayer).nextPlayer = mp;
		}
	}

	private synchronized void onCompletionInt(MediaPlayer mp) {
		MusicInfo musicInfo = players.get(mp);
		musicInfo.playing = false;
		loopCounter++;
		Log.d(TAG, " onCompletion - " + musicInfo.id + " loop - " + loopCounter);

		if (released) {
			Log.d(TAG, " onCompletion - " + musicInfo.id + " released");
			return;
		}
		// If the other player had not finished preparing, this becomes null, and the next player
		// to finish preparing then starts through the currentPlayer == null branch.
		currentPlayer = musicInfo.nextPlayer;
		if (currentPlayer != null) {
			currentPlayer.setVolume(musicVolume, musicVolume);
			// The new current player gets a successor when mp below finishes preparing and reaches
			// the setNextMediaPlayer branch.
			currentPlayer.setNextMediaPlayer(null);
			MusicInfo musicInfoNext = players.get(currentPlayer);
			if (musicInfoNext != null) {
				musicInfoNext.playing = true;
			}
		}
		// Set before re-preparing so that release() leaves this player alone and onPreparedInt
		// handles it.
		musicInfo.preparing = true;
		musicInfo.nextPlayer = null;


		// reset returns the player to the idle state so it can be given the asset again.
		mp.reset();
		Utils.preparePlayer(mp, afd);
	}
	
	public synchronized void release() {
		Log.d(TAG, musicUrl + " - release");
		for (Map.Entry<MediaPlayer, MusicInfo> entry: players.entrySet()) {
			MediaPlayer mp = entry.getKey();
			MusicInfo musicInfo = entry.getValue();
			// Players still preparing are skipped here; onPreparedInt frees them once released is
			// true.
			if (!musicInfo.preparing) {
				mp.reset();
				mp.release();
			}
		}
		released = true;
		currentPlayer = null;
	}
	
	/**
	 * The stored volume also applies to players that start later in both callbacks.
	 */
	public synchronized void setVolume(float volume) {
		musicVolume = volume;
		if (currentPlayer != null) {
			currentPlayer.setVolume(musicVolume, musicVolume);
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		// Throwables are caught so a failure is logged and recorded instead of leaving the
		// callback.
		try {
			onPreparedInt(mp);
		} catch (Throwable e) {
			Log.e(TAG, "Error onPrepared", e);
			BaseAppActivity.getInstance().recordException(e);
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		try {
			onCompletionInt(mp);
		} catch (Throwable e) {
			Log.e(TAG, "Error onCompletion", e);
			BaseAppActivity.getInstance().recordException(e);
		}
	}


	private MediaPlayer createMediaPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.build());
		mediaPlayer.setOnCompletionListener(MusicMediaPlayer.this);
		mediaPlayer.setOnPreparedListener(MusicMediaPlayer.this);
		mediaPlayer.setVolume(musicVolume, musicVolume);

		MusicInfo info = new MusicInfo();
		info.preparing = true;
		// Read before the put, so the two players get ids 0 and 1.
		info.id = players.size();

		players.put(mediaPlayer, info);
		Utils.preparePlayer(mediaPlayer, afd);
		return mediaPlayer;
	}
}
