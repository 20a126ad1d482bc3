/*
 * Shows random entries from a Spruchlist of the category passed under the zapper_type extra. Each
 * entry's background is coloured by its type, and the entry can be read aloud with TextToSpeech.
 * The next button draws another entry. The select button turns the current entry into a Message
 * for settings.getTargetShown(), saves it as a message and as a pending item, constructs a Comm,
 * and closes the screen. The read-aloud toggle is kept as the text true or false in tts.dat under
 * a backup folder on external storage, read back in onCreate. The speech engine is created in
 * onCreate and shut down in onDestroy.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;

public class SpruchZapper extends Activity implements OnInitListener {

	private TextToSpeech tts;

	Context context;
	TextView textView;
	TextView authorView;
	TextView titleView;
	Button nextButton;

	boolean tts_on = true;

	Button selectButton;
	String BackupPath;
	RelativeLayout container;

	Spruchlist spruchlist;
	Spruchlist.Spruch currentSpruch;
	CheckBox ttsCheckBox;

	Settings settings;

	/**
	 * Category handed to Spruchlist: 3 loads quotes, 1 romantic, 2 jokes, 0 all three.
	 */
	private int Zappertype = 0;

	private int wahrscheinlichkeitzaehler = 2;
	private int wahrscheinlichkeitnenner = 9;

	/**
	 * Intent extra key for the category.
	 */
	public static String type = "zapper_type";

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras; unlike SettingsView there is no catch, so a null
		// bundle throws here.
		Zappertype = bundle.getInt(type);
		settings = new Settings(this);
		// disable integrated actionbar
		try {
			// The theme is set before setContentView further down, so the inflated views pick it
			// up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setTheme(android.R.style.Theme_Holo_NoActionBar);
			}
		} catch (Exception e) {
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		// Ends with a slash, so the file name can be appended directly.
		BackupPath = Environment.getExternalStorageDirectory()
				.toString()
				+ "/Android/data/"
				+ getPackageName()
				+ "/backup/";

		setContentView(R.layout.spruchzapper);

		context = this;

		// A null result (file missing or unreadable) keeps the default of speech on. Any other
		// text but true turns it off; an empty file makes String.valueOf give the text null, which
		// also means off.
		String tts_state = ReadSettings_Backup(this);
		if (tts_state != null) {
			if (tts_state.equals("true")) {
				tts_on = true;
			} else {
				tts_on = false;
			}
		}
		// This activity is the OnInitListener, so onInit below receives the engine status.
		tts = new TextToSpeech(this, this);
		textView = (TextView) findViewById(R.id.spruchzapper_text);
		authorView = (TextView) findViewById(R.id.spruchzapper_author);
		container = (RelativeLayout) findViewById(R.id.spruchcontainer);
		titleView = (TextView) findViewById(R.id.spruchzapper_title);
		nextButton = (Button) findViewById(R.id.spruchzapper_nextButton);
		selectButton = (Button) findViewById(R.id.spruchzapper_auswaehlen);

		// The list must exist before the first nextSpruch call at the end of onCreate.
		spruchlist = new Spruchlist(this, Zappertype);
		ttsCheckBox = (CheckBox) findViewById(R.id.spruchzapper_tts);
		ttsCheckBox.setChecked(tts_on);

		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message message = new Message(getActivity(), 1);
				String messageText = "";
				// An entry with an empty source sends only its content. Otherwise the content gets
				// two line breaks, Quelle: and the source appended.
				if (currentSpruch.getSource().equals("")) {
					messageText = currentSpruch.getContent();
				} else {
					messageText = currentSpruch.getContent()
							+ "\n\nQuelle: " + currentSpruch.getSource();
				}
				// The shown target id is sent as a decimal string, and the same id is passed to
				// saveMessage.
				message.setTarget(Long.valueOf(settings.getTargetShown())
						.toString());
				Log.d("SpruchZapper", "send to: "
						+ Long.valueOf(settings.getTargetShown()).toString());
				message.setText(messageText);
				settings.saveMessage(message, settings.getTargetShown());
				new Comm(getActivity());
				settings.savePendingItem(message);
				getActivity().finish();

			}
		});

		ttsCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box has already toggled when onClick runs, so the new state is stored in
				// memory and in the backup file.
				if (ttsCheckBox.isChecked()) {
					tts_on = true;
					WriteSettings_Backup(context, "true");
				} else {
					tts_on = false;
					WriteSettings_Backup(context, "false");
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextSpruch();
			}
		});
		// Showing an entry immediately sets currentSpruch before the select button can be tapped.
		nextSpruch();
	}

	/**
	 * Types 0, 1 and 2 come from the romantic, joke and quote loaders in Spruchlist; any other
	 * type keeps the previous background.
	 */
	private void nextSpruch() {
		Spruchlist.Spruch spruch;
		spruch = spruchlist.getRandomSpruch();
		currentSpruch = spruch;
		textView.setText(spruch.getContent());
		switch (spruch.getType()) {
		case 0:
			container.setBackgroundResource(R.drawable.button_shape_red);
			break;
		case 1:
			container.setBackgroundResource(R.drawable.button_shape_yellow);
			break;
		case 2:
			container.setBackgroundResource(R.drawable.button_shape_lila);
			break;

		}

		authorView.setText(spruch.getSource());

		titleView.setText(spruch.getTitle());

		if (tts_on) {
			speakSpruch(spruch);
		}

	}

	private void speakSpruch(Spruchlist.Spruch spruch) {
		String authorText = "";
		if (spruch.getSource() != "") {
			authorText = " .......... Author: " + spruch.getSource();
		}
		speakOut(spruch.getContent() + authorText);
	}

	public Activity getActivity() {
		return this;
	}

	/**
	 * The speech engine started in onCreate is released when the screen goes.
	 */
	@Override
	public void onDestroy() {
		tts.shutdown();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {

		if (status == TextToSpeech.SUCCESS) {

			// The device locale is tried first, then US English; if both fail a toast asks for a
			// speech engine.
			int result = tts.setLanguage(Locale.getDefault());

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
				tts.speak("Your Language is not supportet! Using US English",
						TextToSpeech.QUEUE_FLUSH, null);

				result = tts.setLanguage(Locale.US);

				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.e("TTS", "This Language is not supported");

					Toast.makeText(
							this,
							"NO TTS INSTALLED\nPLEASE INSTALL A TEXT TO SPEECH ENGNIE",
							Toast.LENGTH_LONG).show();

				}
			}
		} else {
			Log.e("TTS", "Initilization Failed!");
		}

	}

	private void speakOut(String string) {
		// QUEUE_FLUSH drops any utterance still playing, so tapping next cuts off the previous
		// entry.
		tts.speak(string, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * FileWriter does not create folders, so writing fails if the backup folder is missing.
	 * Failures are ignored, and the toggle still holds in tts_on for this session.
	 */
	public void WriteSettings_Backup(Context context, String text) {
		try {
			BufferedWriter bos = new BufferedWriter(new FileWriter(BackupPath
					+ "tts.dat"));
			bos.write(text);
			bos.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Returns only the first line of the file, or null on any read failure.
	 */
	public String ReadSettings_Backup(Context context) {
		String text = null;
		try {
			BufferedReader bis = new BufferedReader(new FileReader(BackupPath
					+ "tts.dat"));
			text = String.valueOf(bis.readLine());
			bis.close();
		} catch (Exception e) {

		}
		return text;
	}

}
