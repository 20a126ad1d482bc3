package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.garvarix.red_messenger.EmojiDialog;
import com.garvarix.red_messenger.fragments.ChatViewFragment;

/**
 * this class handles the rendering of the Emojis
 */
public class EmojiComponent {

    private FragmentActivity activity;

    //this is ture just when Emoji Fragment is shown
    private boolean emojicons = false;

    //this is the Message type Edit Text
    private EmojiconEditText editTextMessage;

    //the fragment which is holding the Emojis
    private Fragment emojiconsFragment;

    //the chat View Component
    private ChatViewFragment chatViewFragment;

    //the Component which implements the Theme functionality
    private ThemeComponent themeComponent;

    //the Dialog which is displaying the emojis
    private EmojiDialog emojiDialog;

    /**
     * A dialog is created here so getEmojiDialog never returns null. showEmojiView replaces it
     * with a new one.
     */
    public EmojiComponent(FragmentActivity activity, EmojiconEditText editTextMessage, ChatViewFragment chatViewFragment, ThemeComponent themeComponent) {
        this.editTextMessage = editTextMessage;
        emojiDialog = new EmojiDialog();
        this.activity = activity;
        this.chatViewFragment = chatViewFragment;
        this.themeComponent = themeComponent;
    }


    //return emoji fragment object
    public Fragment getemojiconsFragment() {
        return emojiconsFragment;
    }

    public EmojiDialog getEmojiDialog() {
        return emojiDialog;

    }

    //this method will show EmojiView
    // @KeyboardHeight: the height which the dialog should have
    public void showEmojiView(int keyboardHeight) {

        // Each call builds a new dialog, so references obtained earlier from getEmojiDialog point
        // to the old dialog.
        emojiDialog = new EmojiDialog();
        emojicons = true;
        FragmentManager fm = activity.getSupportFragmentManager();

        emojiDialog.setThemeComponent(themeComponent);

        emojiDialog.setEmojiComponent(this);
        emojiDialog.setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme);
        emojiDialog.setHeight(keyboardHeight);
        emojiDialog.show(fm, "fragment_edit_name");
        emojiconsFragment = emojiDialog.getEmojiFragment();


    }

    //this method will close Emoji View
    public void dismissEmojiView() {
        // Only dismisses after showEmojiView has run at least once. Exceptions from dismiss are
        // ignored.
        if (emojiDialog != null && emojicons) {
            try {
                emojiDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }


    //this method will call EmojiconsFragment.input for emojicon
    //!The parameter emojicon must NOT be null!
    public void onEmojiconClicked(Emojicon emojicon) {

        // Input and backspace are ignored when no edit text was passed in.
        if (editTextMessage != null) {

            EmojiconsFragment.input(editTextMessage, emojicon);
        }

    }

    //this method is triggered if Backspace was pressed on Emoji Keyboard
    public void onEmojiconBackspaceClicked(View v) {

        if (editTextMessage != null) {


            EmojiconsFragment.backspace(editTextMessage);
        }

    }
}
