/*
 * Shows a top-level settings menu and supplies reusable row views for settings screens.
 * onCreateView fills a ListView with four category labels; a tap on one of the first three opens
 * SettingsView with a settings_type extra, and the action bar title is set through contactList,
 * which setContactList must have supplied first. The nested rows each inflate their own layout: a
 * checkbox bound to one boolean setting, sample message previews that open the style or animation
 * chooser, and a button that opens the background chooser.
 */
package com.garvarix.red_messenger.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvarix.red_messenger.AnimationSelector;
import com.garvarix.red_messenger.BackgroundSelector;
import com.garvarix.red_messenger.ContactList;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.MessageListAdapter;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.SettingsView;
import com.garvarix.red_messenger.StyleSelector;

import java.util.ArrayList;

public class SettingsFragment extends HybridFragment {


	Settings settings;
	LinearLayout settingsViewContainer;
	ContactList contactList;

	public SettingsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settingsview, container, false);

		rootView.setPadding(tabletPadding, 0, 0, 0);

		ListView settingsListView = (ListView) rootView.findViewById(R.id.settings_all_listview);
		ArrayList<String> settingsList = new ArrayList<String>();

		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.settingslistrow, settingsList);
		listAdapter.add("Allgemein");
		listAdapter.add("Aussehen");
		listAdapter.add("Ton & Vibration");
		listAdapter.add("Datenschutz");
		settingsListView.setAdapter(listAdapter);

		settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				// Positions 0, 1 and 2 map to settings_type 1, 3 and 2, not in order; position 3
				// hits the default and opens nothing.
				switch (position) {
				case 0:
					intent = new Intent(getActivity(), SettingsView.class);
					intent.putExtra("settings_type", 1);
					getActivity().startActivity(intent);

					break;
				case 1:
					intent = new Intent(getActivity(), SettingsView.class);
					intent.putExtra("settings_type", 3);
					getActivity().startActivity(intent);
					break;

				case 2:
					intent = new Intent(getActivity(), SettingsView.class);
					intent.putExtra("settings_type", 2);
					getActivity().startActivity(intent);
					break;
				default:
					break;
				}

			}
		});

		actionBarSetup();
		return rootView;
	}

	/**
	 * Must run before onCreateView, since actionBarSetup dereferences contactList there; settings
	 * is built from the same activity.
	 */
	public void setContactList(ContactList contactList) {
		this.contactList = contactList;
		settings = new Settings(contactList);
	}

	public FragmentActivity getFragmentActivity() {
		return contactList;
	}

	/**
	 * getActionBar only exists from Honeycomb on, so older devices skip the title.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void actionBarSetup() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contactList.getActionBar().setTitle("Settings");
		}
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean onKeyUP(int keyCode, KeyEvent event) {

		return false;
	}

	class ColorsRow {

	}

	/**
	 * Checkbox row tied to the boolean setting whose key is type: it starts from the stored value,
	 * defaulting to true except for ReadNewMessages, which defaults to false, and each click
	 * writes the new checked state back under the same key.
	 */
	public static class CheckBoxElement extends RelativeLayout {

		String type;
		Settings settings;
		CheckBox checkbox;

		public CheckBoxElement(Context context, String type) {
			super(context);
			settings = new Settings(context);
			this.type = type;
			boolean defaultValue = true;
			if (type.equals(Settings.Fields.ReadNewMessages)) {
				defaultValue = false;
			}
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.settingscheckboxelement, this);
			checkbox = (CheckBox) v.findViewById(R.id.checkbox_element_checkbox);

			checkbox.setChecked(settings.getBoolean(type, defaultValue));
			checkbox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					settings.set(type, checkbox.isChecked());

				}
			});
		}

		/**
		 * Returns this so creation and labeling can be chained.
		 */
		public CheckBoxElement setText(String text) {
			checkbox.setText(text);
			return this;
		}

	}

	/**
	 * Preview row that renders two sample messages through MessageListAdapter; a tap anywhere on
	 * the row opens StyleSelector.
	 */
	public static class StyleSelectorRow extends RelativeLayout {

		ArrayList<Message> test_messages;
		LinearLayout styleContainer;
		Activity activity;

		public StyleSelectorRow(Activity a) {
			super(a);
			this.activity = a;
			LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.settingsstylerow, this);

			test_messages = new ArrayList<Message>();
			Message received = new Message(a, 0);
			received.setText("Hallo test1");
			Message sent = new Message(a, 1);
			sent.setText("Hallo Antwort");
			test_messages.add(received);
			test_messages.add(sent);

			styleContainer = (LinearLayout) this.findViewById(R.id.settings_stylerow_container);

			final MessageListAdapter ml_adapter = new MessageListAdapter(a, a, R.layout.messageview, test_messages);
			// getView gets no view to reuse and no parent, so each call builds a fresh message
			// view that goes straight into the container.
			styleContainer.addView(ml_adapter.getView(0, null, null));
			styleContainer.addView(ml_adapter.getView(1, null, null));

			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(activity, StyleSelector.class);
					activity.startActivity(intent);

				}
			});

		}

	}

	/**
	 * Same preview as StyleSelectorRow but with both samples marked animated; a tap on the row
	 * opens AnimationSelector.
	 */
	public static class AnimationRow extends RelativeLayout {

		ArrayList<Message> test_messages;
		LinearLayout animationContainer;

		public AnimationRow(Activity a) {
			super(a);
			final Activity activity = a;
			LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.settingsanimationsrow, this);

			test_messages = new ArrayList<Message>();
			Message received = new Message(a, 0);
			received.setText("Hallo test1");
			Message sent = new Message(a, 1);
			sent.setText("Hallo Antwort");

			received.setAnimated(true);
			sent.setAnimated(true);

			test_messages.add(received);
			test_messages.add(sent);

			animationContainer = (LinearLayout) this.findViewById(R.id.settings_animationsrow_container);

			final MessageListAdapter ml_adapter = new MessageListAdapter(a, a, R.layout.messageview, test_messages);
			animationContainer.addView(ml_adapter.getView(0, null, null));
			animationContainer.addView(ml_adapter.getView(1, null, null));

			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Animationsauswahl
					Intent intent = new Intent(activity, AnimationSelector.class);
					activity.startActivity(intent);

				}
			});

		}

	}

	/**
	 * Only the inner button, not the whole row, reacts to taps and opens BackgroundSelector.
	 */
	public static class BackgroundRow extends RelativeLayout {


		public BackgroundRow(Activity a) {
			super(a);
			final Activity activity = a;
			LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.settingsviewbackgroundrow, this);

			Button button = (Button) v.findViewById(R.id.settingsviewbackgroundrow_button);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(activity, BackgroundSelector.class);
					activity.startActivity(intent);

				}
			});

		}

	}
}
