/*
 * Loads one sound from the app's assets into a one-stream SoundPool when built, turning a failed
 * open into a RuntimeException, and plays it each time play is called.
 */
package com.pellania.rotatephoto;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

/**
 * A short sound from the assets, loaded once and played on demand.
 */
public class SoundEffect {
	SoundPool soundPool;
	int soundId;

	public SoundEffect(MainActivity activity, String fileName) {
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		try {
			AssetFileDescriptor descriptor = activity.getAssets().openFd(fileName);
			soundId = soundPool.load(descriptor, 1);
			descriptor.close();
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load sound '" + fileName + "'");
		}
	}

	public void play() {
		// Full volume on both sides, no loop, normal rate.
		soundPool.play(soundId, 1, 1, 0, 0, 1);
	}
}
