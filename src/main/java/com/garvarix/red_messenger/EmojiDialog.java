/*
 * Shows the emoji picker as a dialog window anchored at the bottom, as wide as the screen and as
 * tall as the keyboard, hosting an EmojiconsFragment as a child fragment. The owner sets the
 * height with setHeight and sets either a ChatView or a theme and emoji component pair. onDestroy
 * uses whichever of these was set to restore the smiley button. The window does not dim the screen
 * and lets touches outside it pass to the windows behind.
 */
package com.garvarix.red_messenger;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconsFragment;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.EmojiComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.ThemeComponent;

public class EmojiDialog extends DialogFragment{
	
	View root;
	int keyboardHeight;
	WindowManager.LayoutParams wlp;
	Fragment emojiconsFragment;
	ChatView chatView;
	ThemeComponent themeComponent;
	EmojiComponent emojiComponent;
	LinearLayout container;
	private EditText mEditText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    // A root kept from an earlier creation is detached from its old parent before a new view
	    // is inflated.
	    if (root != null) {
	        ViewGroup parent = (ViewGroup) root.getParent();
	        if (parent != null) {
	            parent.removeView(root);
	        }
	    }
	    // An InflateException is swallowed, which leaves root at its previous value, possibly
	    // null.
	    try {
	    	root =  inflater.inflate(R.layout.emociview, container, true);
	    	LinearLayout layout = (LinearLayout) root.findViewById(R.id.emojicons_parent);
            
	    	// After a recreation the child fragment manager has restored the emoji fragment.
	    	EmojiconsFragment fragment = (EmojiconsFragment) getChildFragmentManager().findFragmentByTag("added_tag");

            if (fragment == null) {
                fragment = new EmojiconsFragment();
                getChildFragmentManager().beginTransaction().add(
                        R.id.emojicons_parent,
                        fragment, "added_tag").commit();
            }
            
            emojiconsFragment = fragment;
	    } catch (InflateException e) {

	    }

	    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
	    int width = displaymetrics.widthPixels;
	    
	    final Window window = getDialog().getWindow();
	    
        wlp = window.getAttributes();

		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.verticalMargin = 0;
		
		window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        // keyboardHeight is 0 unless setHeight ran before the view was created.
        wlp.height = keyboardHeight;

        window.setAttributes(wlp);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        // Clearing touch modality while watching outside touches lets taps outside reach the
        // windows behind, while this window is still told about them.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        wlp.width = (android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        
        
        wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
	    return root;
	}
	
	public void setHeight(int keyboardHeight){
		this.keyboardHeight = keyboardHeight;
		// Before the view exists only the field is stored; afterwards the saved layout params
		// object is updated as well.
		if(wlp!=null){
			wlp.height = keyboardHeight;
		}
	}
	
	public Fragment getEmojiFragment(){
		return emojiconsFragment;
	}

	public void setChatView(ChatView chatView) {
		this.chatView = chatView;
	}
	
	public void setThemeComponent(ThemeComponent themeComponent){
		this.themeComponent = themeComponent;
	}

	public void setEmojiComponent(EmojiComponent emojiComponent) {
		this.emojiComponent = emojiComponent;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    	try {
	    	// A ChatView owner takes precedence; otherwise both components must be set, and any
	    	// exception, such as one from a null component, is ignored.
	    	if(chatView!=null){
	    		chatView.setButtonIconSmiley();
	    		chatView.emojicons = false;
	        }else{
	        	themeComponent.setButtonIconSmiley();
	        	emojiComponent.dismissEmojiView();
	        }
        } catch (Exception e) {
        	
        }

    }
	
}
