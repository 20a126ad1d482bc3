/*
 * Wraps one TextToSpeech engine. init creates it, onInit picks a language and marks it ready, and
 * speakOut either speaks at once or parks the text. unRegisterTTS shuts the engine down and resets
 * that state, so nothing is spoken before init or after unRegisterTTS.
 */
package com.garvarix.red_messenger;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Text to speech outside an activity, using the device language with US English as the fallback.
 * Text given before the engine is ready is spoken once it is.
 */
public class BackgroundTTS implements TextToSpeech.OnInitListener {
	private Context context;
	private TextToSpeech tts;
	private boolean ready = false;
	private String pendingText;

	public BackgroundTTS(Context context) {
		this.context = context;
	}

	public boolean isRegistered() {
		return tts != null;
	}

	public void init() {
		tts = new TextToSpeech(context, this);
	}

	public synchronized void speakOut(String text) {
		if (tts == null) {
			return;
		}
		if (ready) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		} else {
			// Only the latest text is kept; earlier unspoken text is replaced.
			pendingText = text;
		}
	}

	@Override
	public synchronized void onInit(int status) {
		// A callback after unRegisterTTS finds tts null; on failure ready stays false, so text is
		// only parked.
		if (status != TextToSpeech.SUCCESS || tts == null) {
			Log.e("BackgroundTTS", "Initilization Failed!");
			return;
		}
		int result = tts.setLanguage(Locale.getDefault());
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("BackgroundTTS", "This Language is not supported");
			}
		}
		// Set even when neither language is supported, so speaking is still attempted.
		ready = true;
		if (pendingText != null) {
			tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null);
			pendingText = null;
		}
	}

	public synchronized void unRegisterTTS() {
		if (tts != null) {
			tts.shutdown();
			tts = null;
			ready = false;
		}
	}
}
