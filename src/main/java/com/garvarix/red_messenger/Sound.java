package com.garvarix.red_messenger;

import android.content.Context;
import android.media.MediaPlayer;

public class Sound {

	public Sound() {
	}

	/**
	 * If the player cannot be created or started, the exception is swallowed and nothing plays.
	 */
	public static void playSound(Context c, int id) {
		try {
			MediaPlayer mMediaPlayer = MediaPlayer.create(c,id);
			// Each sound gets its own player, released once it has played.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMediaPlayer.start();
		} catch (Exception e) {
		}

	}
}
