/*
 * Builds a settings screen whose rows depend on an int extra in the launching intent. General
 * shows one checkbox, audio four, design three preview rows, and none shows every row; a missing
 * extra also counts as none. Checkbox rows read and write boolean settings through the shared
 * settings field. The style and animation rows render sample messages through MessageListAdapter,
 * and each design row opens its selector activity when tapped. The rows are rebuilt in every
 * onStart, so the screen is current again after returning from a selector.
 */
package com.garvarix.red_messenger;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Status settingsType:
 * 0: all
 * 1: general
 * 2: audio
 * 3: design
 */
public class SettingsView extends Activity {

	/*
	 * Constants for settingsType
	 */
	static public final int none = 0;
	static public final int general = 1;
	static public final int audio = 2;
	static public final int design = 3;

	LinearLayout settingsViewContainer;
	/**
	 * Intent extra key under which callers pass one of the constants above; values matching no
	 * constant leave the screen empty.
	 */
	static final public String settingsType = "settings_type";
	/**
	 * Shared by every CheckBoxElement, which reads its initial state from it and writes clicks
	 * back to it, so it must be assigned before any row is built.
	 */
	Settings settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold the settingsview_container that onStart fills.
		setContentView(R.layout.settings_general_view);
		settings = new Settings(this);
		actionBarSetup();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh Settings is created on each start before the rows below read from it.
		settings = new Settings(this);
		settingsViewContainer = (LinearLayout) findViewById(R.id.settingsview_container);
		// onStart runs again when the user comes back from a selector activity, so old rows are
		// removed first; otherwise every row would appear twice.
		settingsViewContainer.removeAllViews();
		Bundle bundle = getIntent().getExtras();
		int type = none;
		// getExtras returns null when the intent has no extras, and the exception is caught with
		// type left at none. A bundle without the key gives 0, which is also none, so either way
		// the full list is shown.
		try {
			type = bundle.getInt(settingsType);
		} catch (Exception e) {
			Log.d("SettingsView", "Warning type=null");
		}

		switch (type) {
		case general:
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.dublePressBack)
							.setText("Doppelt auf zurück um Chat Fenster zu verlassen"));
			break;
		case audio:
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.PlaySoundByNewMessages)
							.setText("Benachrichtigungston"));
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.VibrateByNewMessages)
							.setText("Vibration"));
			settingsViewContainer
			.addView(new CheckBoxElement(getActivity(),
					Settings.Fields.ReadNewMessages)
					.setText("Neue Nachrichten vorlesen"));
			settingsViewContainer
			.addView(new CheckBoxElement(getActivity(),
					Settings.Fields.speakRecivedMessageSource)
					.setText("Absender von eingehenden Nachrichten vorlesen"));
			break;
		case design:
			settingsViewContainer.addView(new StyleSelectorRow(getActivity()));
			settingsViewContainer.addView(new AnimationRow(getActivity()));
			settingsViewContainer.addView(new BackgroundRow(getActivity()));
			break;
		// The full list combines the general, audio and design rows in a single order.
		case none:
			settingsViewContainer.addView(new StyleSelectorRow(getActivity()));
			settingsViewContainer.addView(new AnimationRow(getActivity()));
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.ReadNewMessages)
							.setText("Neue Nachrichten vorlesen"));
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.PlaySoundByNewMessages)
							.setText("Benachrichtigungston"));
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.VibrateByNewMessages)
							.setText("Vibration"));
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.dublePressBack)
							.setText("Doppelt auf zurück um Chat Fenster zu verlassen"));
			settingsViewContainer
					.addView(new CheckBoxElement(getActivity(),
							Settings.Fields.speakRecivedMessageSource)
							.setText("Absender von eingehenden Nachrichten vorlesen"));
			settingsViewContainer.addView(new BackgroundRow(getActivity()));
			break;
		}
	}

	/**
	 * Lets inner rows and anonymous listeners use the outer activity as a Context and to start
	 * activities.
	 */
	public Activity getActivity() {
		return this;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void actionBarSetup() {
		// The ActionBar API exists only from Honeycomb on, so older devices keep their default
		// title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setTitle("Settings");
		}
	}

	/**
	 * Shows two sample messages built with 0 and 1 as their second argument, rendered by
	 * MessageListAdapter at positions 0 and 1 with null convertView and parent. Tapping anywhere
	 * on the row opens StyleSelector.
	 */
	class StyleSelectorRow extends RelativeLayout {

		LinearLayout styleContainer;
		ArrayList<Message> test_messages;

		public StyleSelectorRow(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.settingsstylerow, this, true);
			test_messages = new ArrayList<Message>();
			Message m1 = new Message(getActivity(), 0);
			m1.setText("Hallo test1");
			Message m2 = new Message(getActivity(), 1);
			m2.setText("Hallo Antwort");
			test_messages.add(m1);
			test_messages.add(m2);
			styleContainer = (LinearLayout) findViewById(R.id.settings_stylerow_container);

			MessageListAdapter ml1 = new MessageListAdapter(getActivity(),
					getActivity(), R.layout.messageview, test_messages);
			styleContainer.addView(ml1.getView(0, null, null));
			styleContainer.addView(ml1.getView(1, null, null));

			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(), StyleSelector.class);
					startActivity(intent);
				}
			});
		}

	}

	/**
	 * Works like StyleSelectorRow, but both sample messages are marked animated before rendering,
	 * and a tap opens AnimationSelector.
	 */
	class AnimationRow extends RelativeLayout {

		LinearLayout animationContainer;
		ArrayList<Message> test_messages;

		public AnimationRow(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.settingsanimationsrow, this, true);
			test_messages = new ArrayList<Message>();
			Message m1 = new Message(getActivity(), 0);
			m1.setText("Hallo test1");
			Message m2 = new Message(getActivity(), 1);
			m2.setText("Hallo Antwort");
			m1.setAnimated(true);
			m2.setAnimated(true);
			test_messages.add(m1);
			test_messages.add(m2);
			animationContainer = (LinearLayout) findViewById(R.id.settings_animationsrow_container);

			MessageListAdapter ml1 = new MessageListAdapter(getActivity(),
					getActivity(), R.layout.messageview, test_messages);
			animationContainer.addView(ml1.getView(0, null, null));
			animationContainer.addView(ml1.getView(1, null, null));

			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(), AnimationSelector.class);
					startActivity(intent);
				}
			});
		}

	}

	class BackgroundRow extends RelativeLayout {

		public BackgroundRow(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.settingsviewbackgroundrow, this, true);
			// Only this button reacts to taps here, not the whole row as in the two preview rows.
			Button button = (Button) findViewById(R.id.settingsviewbackgroundrow_button);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(), BackgroundSelector.class);
					startActivity(intent);
				}
			});

		}

	}

	class ColorsRow {

	}

	/**
	 * Binds one checkbox to one boolean setting key: it shows the stored value, or the default
	 * chosen below, and saves every click.
	 */
	class CheckBoxElement extends RelativeLayout {
		CheckBox checkbox;

		/**
		 * Settings key this checkbox reads and writes.
		 */
		String type;

		public CheckBoxElement(Context context, String type) {
			super(context);
			this.type = type;
			// Unset settings show the default their readers use: checked, except ReadNewMessages,
			// dublePressBack and speakRecivedMessageSource, which are off until set.
			boolean defaultValue = true;
			if (type.equals(Settings.Fields.ReadNewMessages) || type.equals(Settings.Fields.dublePressBack)
					|| type.equals(Settings.Fields.speakRecivedMessageSource)) {
				defaultValue = false;
			}
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			View tmp = inflater.inflate(R.layout.settingscheckboxelement, this,
					true);
			checkbox = (CheckBox) tmp.findViewById(R.id.checkbox_element_checkbox);
			// Reads the outer settings field, so the element must be built after onStart has
			// assigned it.
			checkbox.setChecked(settings.getBoolean(type, defaultValue));
			checkbox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// By the time onClick runs the checkbox has already toggled, so isChecked is
					// the new value, and it is saved at once.
					settings.set(type, checkbox.isChecked());
				}
			});

		}

		/**
		 * Returns this so construction and labeling can be chained inside addView.
		 */
		public CheckBoxElement setText(String text) {
			checkbox.setText(text);
			return this;

		}
	}
}
