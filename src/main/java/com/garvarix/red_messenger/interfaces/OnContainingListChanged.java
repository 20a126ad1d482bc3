/*
 * Callbacks for when a message list adapter is set up and when the list of messages changes, each
 * with the loadingPreviousMessages flag.
 */
package com.garvarix.red_messenger.interfaces;

import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.MessageListAdapter;

import java.util.ArrayList;

public interface OnContainingListChanged {
	public void onMessageListAdapterInitialized(MessageListAdapter messageListAdapter,boolean loadingPreviousMessages);
	public void onContainingListChanged(ArrayList<Message> messages,boolean loadingPreviousMessages);
}
