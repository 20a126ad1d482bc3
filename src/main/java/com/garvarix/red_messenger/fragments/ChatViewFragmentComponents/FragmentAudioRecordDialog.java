package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.app.Activity;

import com.garvarix.red_messenger.AudioRecordDialog;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.fragments.ChatViewFragment;

/**
 * this class records audio dialogs
 * @see com.garvarix.red_messenger.AudioRecordDialog
 */
public class FragmentAudioRecordDialog extends AudioRecordDialog {

    private Activity activity;

    private ChatViewFragment chatViewFragment;

    //the id of the chat message target
    private long targetID;

    //the Message Component which is displaying all the messages
    private MessageComponent messageComponent;

    public FragmentAudioRecordDialog(Activity activity,
                                     ChatViewFragment chatViewFragment, long targetID,
                                     MessageComponent messageComponent) {
        super();
        this.activity = activity;
        this.chatViewFragment = chatViewFragment;
        this.targetID = targetID;
        this.messageComponent = messageComponent;
    }

    /**
     * Builds a recording message for the target, adds it to the chat with the current time, hands
     * it to the outbox, and then closes the dialog.
     */
    @Override
    protected void onSend() {
        Comm comm = new Comm(activity);

        Message message = new Message(getActivity(), 5);
        message.setTarget(Long.valueOf(targetID).toString());
        // FilePath and FileName are joined without a separator, so FilePath must end with one.
        message.setRecordURI(FilePath + FileName);

        message.setAnimated(true);
        // The return value of setTime is what gets added, so setTime must return the message
        // itself.
        messageComponent.addMessage(message.setTime());
        comm.getMessenger().sendMessage(message, null);

        getDialog().dismiss();
    }

};
