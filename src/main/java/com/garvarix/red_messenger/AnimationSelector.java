/*
 * Previews the message animations stored in Settings and lets the user step through them with the
 * left and right buttons. animationList and animationNames are read as parallel arrays, and
 * currentAnimationPos indexes both; it starts at the position of the saved animation. Each button
 * press wraps the index, saves the new animation ID to Settings straight away, then clears and
 * rebuilds the four-message preview and the title.
 */
package com.garvarix.red_messenger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AnimationSelector extends Activity {
	
	LinearLayout messageContainer;
	ImageButton buttonLeft;
	ImageButton buttonRight;
	TextView animationText;
	ArrayList<Message> test_messages;
	int animationList[];
	String animationNames[];
	/**
	 * Index into both arrays, kept within 0..length-1 by the wrap-around in the click handlers.
	 */
	int currentAnimationPos = 0;
	Settings settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.animationselector);
        
        messageContainer = (LinearLayout)findViewById(R.id.animationselector_container);
        buttonLeft = (ImageButton)findViewById(R.id.animationsselector_left);
        buttonRight = (ImageButton)findViewById(R.id.animationsselector_right);
        animationText = (TextView) findViewById(R.id.animationselector_animationtitle);
        settings = new Settings(this);
        
        animationList = settings.getAnimationList();
        animationNames = settings.getAnimationNameList();
        
        // Runs only after both arrays are loaded, because getCurrentAnimPos searches
        // animationList.
        currentAnimationPos = getCurrentAnimPos(settings.getCurrentAnimation());
        
        
        
		buttonRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentAnimationPos++;
				// Wraps forward: with three animations, index 2 advances to 3 and is reset to 0.
				if(currentAnimationPos >= animationList.length)
					currentAnimationPos = 0;
				
				//Set pending Animation
				settings.setCurrentAnimation(animationList[currentAnimationPos]);
				
				Log.d("Animation Selector","Animation: " +currentAnimationPos+ "ResID: " + animationList[currentAnimationPos]);
				
				//refresh View
				messageContainer.removeAllViews();
				addViews();
				setAnimName();
				
			}
		});
		
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentAnimationPos--;
				// Wraps backward: with three animations, index 0 drops to -1 and is reset to 2.
				if(currentAnimationPos < 0 )
					currentAnimationPos = animationList.length - 1;
				
				//Set pending Animation
				settings.setCurrentAnimation(animationList[currentAnimationPos]);
				
				Log.d("Animation Selector","Animation: " +currentAnimationPos+ "ResID: " + animationList[currentAnimationPos]);
				
				//refresh View
				messageContainer.removeAllViews();
				addViews();
				setAnimName();
				
			}
		});
		
		
		actionBarSetup();
		addViews();
		setAnimName();
	}
	
	private void setAnimName()
	{
		// Reads the name at the same index as the animation ID, so the two arrays must have the
		// same order and length.
		animationText.setText(animationNames[currentAnimationPos]);
	}
	
	/**
	 * Appends four rows to messageContainer on every call, so callers must clear messageContainer
	 * first or the preview is duplicated. Only m2 and m4 are animated.
	 */
	private void addViews(){
		test_messages = new ArrayList<Message>();
		Message m1 = new Message(this,0);
		m1.setText("Hy");
		Message m2 = new Message(this,1);
		m2.setText("Wie gehts?");
		Message m3 = new Message(this,1);
		m3.setText("Hallo");
		Message m4 = new Message(this,0);
		m4.setText("sehr gut");
		
		m2.setAnimated(true);
		m4.setAnimated(true);
		
		test_messages.add(m3);
		test_messages.add(m2);
		test_messages.add(m1);
		test_messages.add(m4);
	
		
		// The adapter is not bound to a list view. Its rows are pulled out by position below, each
		// built fresh because no convertView is passed, in the order m3, m2, m1, m4 as added
		// above.
		MessageListAdapter messageAdapter = new MessageListAdapter(this, this,R.layout.messageview,test_messages);
		
		messageContainer.addView(messageAdapter.getView(0, null, null));
		messageContainer.addView(messageAdapter.getView(1, null, null));
		messageContainer.addView(messageAdapter.getView(2, null, null));
		messageContainer.addView(messageAdapter.getView(3, null, null));
	}
	
	/**
	 * Searches animationList linearly for resID and returns position 0 if it is absent. An unknown
	 * saved ID therefore shows the first animation, while Settings keeps the old ID until a button
	 * is pressed.
	 */
	private int getCurrentAnimPos(int resID)
	{
		for(int i = 0; i < animationList.length; i++)
		{
			if(animationList[i] == resID)
				return i;
		}
		return 0;
	}
	
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void actionBarSetup()
	{
		// getActionBar exists only from Honeycomb on, so older devices keep the default title.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setTitle("Animations");
	}
	
}
