/*
 * Wraps TextToSpeech for reading messages aloud. The engine is created in the constructor with
 * this object as its init listener. onInit sets the device's default locale and falls back to US
 * English if that fails. speakOut replaces anything still being spoken, and shutdown releases the
 * engine.
 */
package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class TTSComponent implements TextToSpeech.OnInitListener {
	private TextToSpeech tts;
	private Activity activity;
	public TTSComponent(Activity activity) {
		tts = new TextToSpeech(activity, this);
		this.activity = activity;
	}
	public void speakOut(String text) {
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			 
			int result = tts.setLanguage(Locale.getDefault());
	 
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
				// The notice is queued with QUEUE_FLUSH before the engine is switched to US
				// English.
				tts.speak("Your Language is not supportet! Using US English", TextToSpeech.QUEUE_FLUSH, null);
				 result = tts.setLanguage(Locale.US);
					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Log.e("TTS", "This Language is not supported");
						 // The toast appears only when US English also lacks data or support.
						 Toast.makeText(activity, "NO TTS INSTALLED\n" +
							 		"PLEASE INSTALL A TEXT TO SPEECH ENGNIE", Toast.LENGTH_LONG).show();
					}
			}
	 
		} else {
			Log.e("TTS", "Initilization Failed!");
		}
	
	}
	public void shutdown() {
		tts.shutdown();
	}
	
}
