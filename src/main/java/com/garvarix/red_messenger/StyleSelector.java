/*
 * Shows a style editor: four sample chat messages are rendered as a preview, and tapping one of
 * six areas opens a dialog for a colour or for the form. Each colour dialog gets the current
 * colour from Settings, a key string naming which colour it edits, and a reference to this
 * activity. refresh() clears the preview and builds it again from Settings, and it is public so a
 * holder of that reference can call it. onCreate must find every view before setListeners and
 * addViews run.
 */
package com.garvarix.red_messenger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class StyleSelector extends FragmentActivity{
	
	/**
	 * Keys passed to ColorPickerDialog.setColorObject. The listeners pair them as follows: RSFL is
	 * the left font colour, RSFR the right font colour, RHFL the left colour, RHFR the right
	 * colour and SENDBAR the send bar colour.
	 */
	public static String RSFL = "rsfl";
	public static String RSFR = "rsfr";
	public static String RHFL = "rhfl";
	public static String RHFR = "rhfr";
	public static String SENDBAR = "SENDBAR";
	RelativeLayout rSFL;
	RelativeLayout rSFR;
	RelativeLayout rHFL;
	RelativeLayout rHFR;
	RelativeLayout sendbar;
	RelativeLayout form;
	Settings settings;
	/**
	 * Inside the anonymous listeners, "this" is the listener, so the activity is kept here. It is
	 * assigned in onCreate, which runs before any click can reach a listener.
	 */
	StyleSelector styleSelector;
	LinearLayout messageContainer;
	ArrayList<Message> test_messages;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.styleselector);
		settings = new Settings(this);
		messageContainer = (LinearLayout) findViewById(R.id.styleselector_container);
		rSFL = (RelativeLayout)findViewById(R.id.styleselector_textcolorA);
		rSFR = (RelativeLayout)findViewById(R.id.styleselector_textcolorB);
		rHFL = (RelativeLayout)findViewById(R.id.styleselector_backgroundColorA);
		rHFR = (RelativeLayout)findViewById(R.id.styleselector_backgroundColorB);
		form = (RelativeLayout)findViewById(R.id.styleselector_form);
		sendbar = (RelativeLayout)findViewById(R.id.styleselector_sendeleiste);
		setListeners();
		styleSelector = this;
		addViews();
		actionBarSetup();
	}
	
	/**
	 * Each click builds a new dialog rather than reusing one, so the initial colour is read from
	 * Settings at the moment of the click.
	 */
	private void setListeners(){
		sendbar.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				ColorPickerDialog cpd = new ColorPickerDialog();
				cpd.setActivity(getActivity());
				cpd.setInitialColor(settings.getColorSendbar());
				cpd.setColorObject(SENDBAR);

				FragmentManager fm = getSupportFragmentManager();
				cpd.setStyleSelector(styleSelector);
				cpd.show(fm, "color_picker_dialog");
			}
		});
		
		form.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				FormDialog fd = new FormDialog();
				FragmentManager fm = getSupportFragmentManager();
				fd.setActivity(getActivity());
				fd.setStyleSelector(getStyleSelector());
				fd.show(fm, "fragment_edit_name");
			}});
		rSFL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ColorPickerDialog cpd = new ColorPickerDialog();
				cpd.setActivity(getActivity());
				cpd.setInitialColor(settings.getFontColorLeft());
				cpd.setColorObject(RSFL);
				FragmentManager fm = getSupportFragmentManager();
				cpd.setStyleSelector(styleSelector);
				cpd.show(fm, "color_picker_dialog");
			}});
		
		rSFR.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ColorPickerDialog cpd = new ColorPickerDialog();
				cpd.setActivity(getActivity());
				cpd.setInitialColor(settings.getFontColorRight());
				cpd.setColorObject(RSFR);
				cpd.setStyleSelector(styleSelector);
				FragmentManager fm = getSupportFragmentManager();
				cpd.show(fm, "color_picker_dialog");
			}});
		
		rHFL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ColorPickerDialog cpd = new ColorPickerDialog();
				cpd.setActivity(getActivity());
				cpd.setStyleSelector(styleSelector);
				cpd.setInitialColor(settings.getColorLeft());
				cpd.setColorObject(RHFL);
				FragmentManager fm = getSupportFragmentManager();
				cpd.show(fm, "color_picker_dialog");
			}});
		
		rHFR.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ColorPickerDialog cpd = new ColorPickerDialog();
				cpd.setActivity(getActivity());
				cpd.setInitialColor(settings.getColorRight());
				cpd.setColorObject(RHFR);
				cpd.setStyleSelector(styleSelector);
				FragmentManager fm = getSupportFragmentManager();
				cpd.show(fm, "color_picker_dialog");
			}});

	}

	/**
	 * getActionBar exists only from Honeycomb on, so the title is set only when the running SDK is
	 * at least that level.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void actionBarSetup(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setTitle("Styles");
		}
	}
	
	/**
	 * The four messages are added as "Hallo", "Wie gehts?", "Hy", "sehr gut", which is not the
	 * order they are created in; messages 2 and 4 are marked animated. getView is called with no
	 * view to reuse, and each result is added straight into the LinearLayout, so every position
	 * yields its own view.
	 */
	private void addViews(){
		test_messages = new ArrayList<Message>();
		Message message1 = new Message(this, 0);
		message1.setText("Hy");
		Message message2 = new Message(this, 1);
		message2.setText("Wie gehts?");
		Message message3 = new Message(this, 1);
		message3.setText("Hallo");
		Message message4 = new Message(this, 0);
		message4.setText("sehr gut");
		message2.setAnimated(true);
		message4.setAnimated(true);
		test_messages.add(message3);
		test_messages.add(message2);
		test_messages.add(message1);
		test_messages.add(message4);
		MessageListAdapter MessageAdapter = new MessageListAdapter(this, this, R.layout.messageview, test_messages);
		messageContainer.addView(MessageAdapter.getView(0, null, null));
		messageContainer.addView(MessageAdapter.getView(1, null, null));
		messageContainer.addView(MessageAdapter.getView(2, null, null));
		messageContainer.addView(MessageAdapter.getView(3, null, null));
	}

	private Activity getActivity(){
		return this;
	}
	
private StyleSelector getStyleSelector(){
	return this;
}

/**
 * The old previews are removed first; otherwise each refresh would append four more messages under
 * the old ones.
 */
public void refresh(){
	messageContainer.removeAllViews();
	addViews();
}
}
