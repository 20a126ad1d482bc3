/*
 * Applies the chat screen's look from Settings. setTheme colours the send bar, chooses the text
 * colour of the message field from the bar colour's brightness, and then sets the chat background.
 * The other two public methods switch the emoji button icon between its two states.
 */
package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

public class ThemeComponent {
	private Activity activity;
	private Settings settings;
	private ListView containingListView;
	private View rootView;
	private EmojiconEditText editTextMessage;
	private ImageButton emojiButton;
	private LinearLayout sendbar;
	public ThemeComponent(Activity activity, Settings settings, ListView containingListView, View rootView, EmojiconEditText editTextMessage, ImageButton emojiButton, LinearLayout sendbar) {

		this.activity = activity;
		this.settings = settings;
		this.containingListView = containingListView;
		this.rootView = rootView;
		this.editTextMessage = editTextMessage;
		this.emojiButton = emojiButton;
		this.sendbar = sendbar;
	}
	private void setBackground() {
		try {
	        // The cast to BitmapDrawable allows tiling in both directions; if it fails or the
	        // drawable cannot load, the catch sets the same resource untiled.
	        BitmapDrawable background = (BitmapDrawable) activity.getResources().getDrawable(settings.getCurrentBG());
	        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        // Below JELLY_BEAN_MR1 the older setBackgroundDrawable call is used.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
	        	containingListView.setBackgroundDrawable(background);
	        else
	        	containingListView.setBackground(background);
		} catch(Exception e) {
			containingListView.setBackgroundResource(settings.getCurrentBG());
		}
		rootView.setBackgroundColor(0xFFFAFAEF);
		
	}
	public void setTheme() {
		int barHSB = settings.getColorSendbar();
		
		float[] hsb = new float[3];
		Color.colorToHSV(barHSB, hsb);
		// The HSV value runs from 0 to 1. Above 0.5 the first text colour is used, so white with
		// value 1.0 gets it, while black with value 0 gets the second.
		float bright = hsb[2];		
			
		if(bright>0.5) {
			Log.d("ChatView", "Bright Background");
			editTextMessage.setTextColor(0xFF0C090A);
			
		} else {
			Log.d("ChatView", "Dark Background");
			editTextMessage.setTextColor(0xFF3992B5);
			
		}

		sendbar.setBackgroundColor(settings.getColorSendbar());
		setBackground();
	}
	public void setButtonIconSmiley() {
		// Uses a platform menu icon for the smiley state.
		emojiButton.setImageResource(android.R.drawable.ic_menu_more); 
	}
	public void setButtonIconKeyboard() {
		emojiButton.setImageResource(R.drawable.keyboard_black);
	}

}
