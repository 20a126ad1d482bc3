/*
 * Keeps the message list of one chat, picked out by targetID, and hands each rebuilt list and a
 * new MessageListAdapter to the OnContainingListChanged listener. addMessage appends a message
 * belonging to this chat, reads it aloud or plays a sound, and stores it on a background thread.
 * loadMessages and loadOlderMessages start a LoadMessages thread that replaces the list with a
 * stored slice from Settings, flushes queued images and positions the ListView. loadOlderMessages
 * widens the slice by one step and records lastMessagesCount, which the scroll positions depend
 * on. Sending goes through the BGService that ServiceBindComponent provides, and pending items are
 * written through to Settings.
 */
package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.app.Activity;
import android.util.Log;
import android.widget.ListView;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.ExceptionHandler;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.MessageListAdapter;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.Sound;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.exceptions.Exceptions;
import com.garvarix.red_messenger.interfaces.OnContainingListChanged;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageComponent {
	private long targetID;
	private boolean debug;
	private Activity activity;
	private MessageListAdapter messageListAdapter;
	private ListView containingListView;
	private Settings settings;
	private TTSComponent ttsComponent;
	private ServiceBindComponent serviceBindComponent;
	private Comm comm;
	private ArrayList<Message> imagesToAdd;
	private ArrayList<Message> pendingItems;
	/**
	 * Points at this instance so the inner and anonymous classes can hand it to each new
	 * MessageListAdapter; assigned in the constructor.
	 */
	private MessageComponent messageComponent; 
	/**
	 * How many stored messages LoadMessages requests; it starts at one step and grows by
	 * Settings.messagesShownStep on every loadOlderMessages call.
	 */
	private int messagesShownCount = Settings.messagesShownStep; 
	/**
	 * List size just before the latest loadOlderMessages call, used to find the previously first
	 * row once older rows sit in front of it.
	 */
	private int lastMessagesCount = 0;
	/**
	 * Compared with the new slice size in LoadMessages.run to decide whether the leading -1
	 * message is inserted.
	 */
	private int oldMessagesCount = 0;
	/**
	 * Every LoadMessages constructor resets this to false; run reads it to pick the marker rule,
	 * the scroll delay and the scroll target.
	 */
	private boolean olderMessagesLoaded = false;
	private OnContainingListChanged onContainingListChanged;
	/**
	 * The messages list is held by reference, so the caller and this component share it until
	 * LoadMessages.run assigns a new list.
	 */
	public MessageComponent(long targetID, ArrayList<Message> messages, boolean debug, Activity activity, MessageListAdapter messageListAdapter, ListView containingListView,
			Settings settings, TTSComponent ttsComponent, ServiceBindComponent serviceBindComponent, ArrayList<Message> imagesToAdd, Comm comm, OnContainingListChanged onContainingListChanged) {
		
		//fields
		this.targetID = targetID;
		this.messages = messages;
		this.debug = debug;
		this.activity = activity;
		this.messageListAdapter = messageListAdapter;
		this.containingListView = containingListView;
		this.settings = settings;
		this.ttsComponent = ttsComponent;
		this.serviceBindComponent = serviceBindComponent;
		this.comm = comm;
		this.imagesToAdd = imagesToAdd;
		// Starts empty; getPendingItems later replaces it with the list stored in Settings.
		pendingItems = new ArrayList<Message>();
		//set new Class References after it's constructor
		messageComponent = this;
		this.onContainingListChanged = onContainingListChanged;
	}
	
	
	
	public void addMessage(Message message) {
		// A message belongs to this chat when its source or target equals targetID as a decimal
		// string; with targetID 42, "42" on either side is accepted and any other message is
		// ignored with no effect.
		if(message.getSource().equals(Long.valueOf(targetID).toString()) || message.getTarget().equals(Long.valueOf(targetID).toString())) {
			messages.add(message);
			if(debug) Log.d("Message to View", "messges");
			// The listener receives the grown list first, and then a new adapter over that same
			// list, both flagged as not an older-messages load.
			onContainingListChanged.onContainingListChanged(messages, false);
			messageListAdapter = new MessageListAdapter(getActivity(), messageComponent, R.layout.messageview, messages);
			setMessageListAdapter(messageListAdapter, false);
			// Type 0 messages are spoken only when ReadNewMessages is set (default false); every
			// other message plays the ringtone.
			if(message.getType()==0 && settings.getBoolean(Settings.Fields.ReadNewMessages, false)) {
				speakOut(message.getText());
			} else {
				Sound.playSound(getActivity(), R.raw.ringtone4);
			}
			ExceptionHandler.attach(getActivity());
			// Storage runs on its own thread so the caller is not held up while the message is
			// saved.
			SaveMessages saveMessages = new SaveMessages(message, settings);
			saveMessages.start();		
		}		
	}
	private Activity getActivity() {
		return activity;
	}
	private void speakOut(String text) {
		ttsComponent.speakOut(text);
	}
	/**
	 * Current list for this chat; LoadMessages.run replaces it with a fresh list, so a list
	 * obtained earlier stops receiving later additions.
	 */
	private ArrayList<Message> messages;
	//Service
	public void sendMessageViaBGService(final Message message) {
		// getBGService returns null until binding completes; in that case sendMessage below
		// throws, and the catch only logs the error.
		final BGService myService = serviceBindComponent.getBGService();
		// Plays the sound on any result, and removes the message from the service's pending items
		// only when the send succeeded.
		SecureIO.ResultHandler sendMessageResultHandler = new SecureIO.ResultHandler() {
			
			@Override
			public void onResult(boolean result) {
				Sound.playSound(getActivity(), R.raw.ringtone4);
				if(result) myService.getPendingItems().remove(message);
			}
		};
		try {
			myService.sendMessage(message, sendMessageResultHandler);
		} catch (Exceptions.InvalidCredentialsException e) {
			Log.e("ChatView", "sendMessage Error", e);			
		} catch (Exception e) {
			Log.e("ChatView", "sendMessage Error", e);
		}
	}
	public void loadMessages() {
		 LoadMessages messageLoad = new LoadMessages(activity, targetID, debug, settings, comm, false);
		 messageLoad.start();
	}
	public void loadOlderMessages() {
		// Worked example with a step of 20: 40 messages shown, so lastMessagesCount becomes 40 and
		// the next load asks Settings for 60.
		lastMessagesCount = messages.size();
		messagesShownCount = messagesShownCount + Settings.messagesShownStep;
		LoadMessages messageLoad = new LoadMessages(activity, targetID, debug, settings, comm, true);
		messageLoad.start();
	}
	public void scrollToLastShownMessage() {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				containingListView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// If the list now has 60 rows and 40 were shown before, row 60 - 40 + 1 =
						// 21 is selected, just past the 20 rows that were added in front; this
						// runs 75 ms after being posted on the UI thread.
						containingListView.setSelection(containingListView.getCount() - lastMessagesCount + 1);
					}
				}, 75);	
			}
		});
	}
	public ArrayList<Message> getPendingItems() {
		// Reloads from Settings on every call; add and remove write through to Settings, so the
		// stored list matches the one in memory.
		pendingItems = settings.getPendingItems();
		return pendingItems;
	}
	public void addPendingItem(Message message) {
		pendingItems.add(message);
		settings.savePendingItem(message);
	}
	public void removePendingItem(Message message) {
		pendingItems.remove(message);
		settings.deletePendingItem(message);
	}
	/**
	 * Background loader; each instance copies the id, settings and comm it was started with, but
	 * reads and replaces the outer messages list and counters.
	 */
	class LoadMessages extends Thread { 
		 private Iterator<Message> it;
		 private Activity activity;
		 private Settings settings;
		 private long targetID;
		 private boolean debug;
		 private Comm comm;
		 private boolean loadOlderMessages;
	
		 public LoadMessages(Activity activity, long targetID, boolean debug, Settings settings, Comm comm, boolean loadOlderMessages) {
			 this.activity = activity;
			 olderMessagesLoaded = false;
			 this.settings = settings;
			 this.targetID = targetID;
			 this.debug = debug;
			 this.comm = comm;
			 this.loadOlderMessages = loadOlderMessages;
	
		 }
		 @Override
		 public void run() {
		     // Replaces the shared list with the newest messagesShownCount stored messages of this
		     // chat.
		     messages = settings.getMessagesPart(messagesShownCount, targetID);
		     if(debug) Log.d("ChatView", "SizeCompare new: " + messages.size() + " old: " + oldMessagesCount);
		     // A Message built with -1 goes to index 0 when the slice holds at least one step; if
		     // olderMessagesLoaded is set, this also requires the slice to have grown by exactly
		     // one step minus one since oldMessagesCount.
		     if(olderMessagesLoaded && messages.size() - oldMessagesCount == Settings.messagesShownStep-1 && messages.size()>=Settings.messagesShownStep) {
					messages.add(0, new Message(activity, -1));
					
				} else if(!olderMessagesLoaded && messages.size()>=Settings.messagesShownStep) {
					messages.add(0, new Message(activity, -1));		
					
				}
		     //Send ALL "imagesToAdd"
		     if(imagesToAdd.size()>0) {	    	 
		    	 it = imagesToAdd.iterator();
		    	 while(it.hasNext()) {
		    		 Message message = it.next();
		    		 messages.add(message);
		    		 settings.saveMessage(message, targetID);
		    		 if(comm==null) comm = new Comm(activity);
		    		sendMessageViaBGService(message);
		    	 }		    	
		    	 imagesToAdd.clear();
		    	 getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						containingListView.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// After an older-messages load the selection goes to count -
								// lastMessagesCount - 1, otherwise to the last row, 250 ms after
								// posting.
								if(loadOlderMessages) {
									containingListView.setSelection(containingListView.getCount() - lastMessagesCount - 1);
								} else {
									containingListView.setSelection(containingListView.getCount() - 1);
								}							
							}
						}, 250);	
					}
				});		    	 
		     }		     
		     // loadOlderMessages is passed through to both listener callbacks so they can tell an
		     // older-messages load from a normal refresh.
		     onContainingListChanged.onContainingListChanged(messages, loadOlderMessages);
		     messageListAdapter = new MessageListAdapter(getActivity(), messageComponent, R.layout.messageview, messages);
		     setMessageListAdapter(messageListAdapter, loadOlderMessages);
		     getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Reads the field at run time, so it sets the adapter built just above unless
					// another load or addMessage has replaced it in the meantime.
					containingListView.setAdapter(messageListAdapter);
					
				}
			});
		     int delay = 75;
		     // With olderMessagesLoaded set the scroll is posted with no delay, otherwise after 75
		     // ms.
		     if(olderMessagesLoaded) delay = 0;
		     containingListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// With olderMessagesLoaded set and more than one step of messages, the row at
					// index messagesShownStep is selected; otherwise the last row is.
					if(olderMessagesLoaded && messages.size()>Settings.messagesShownStep) {
						containingListView.setSelection(Settings.messagesShownStep);
					} else {
						containingListView.setSelection(containingListView.getCount()-1);
					}
				} 
			}, delay);	 
		     
		     // Stacking from the bottom lays the list out again, which only the UI thread may do.
		     getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					containingListView.setTranscriptMode(
						  ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					containingListView.setStackFromBottom(true);
				}
			});
			// Called after every layout step above has been posted.
			settings.setAppIsOpen();
	
		
		 } 
	
	}
	
	/**
	 * Stores one message under the chat partner's id: when the target is "0" the source is used,
	 * otherwise the target, so source "42" with target "0" is saved under 42.
	 */
	@Deprecated
	static class SaveMessages extends Thread { 
		

		private Message message = null;
		private Settings settings;

		/**
		 * Leaves message and settings null; run needs the two-argument constructor.
		 */
		public SaveMessages () {
			
		}
		public SaveMessages (Message message, Settings settings) {
			this.message = message;
			this.settings = settings;
		}

		@Override
		public void run() {
			long uid;
			if(message.getTarget().equals("0")) {		    	
		    		// Long.valueOf throws NumberFormatException on an id that is not numeric,
		    		// which ends the thread without saving.
		    		uid = Long.valueOf(message.getSource());		    	
		    } else {
		    	    
		    		uid = Long.valueOf(message.getTarget());
		    	
		    }
			settings.saveMessage(message, uid);

		
		 } 

	}	
	
	/**
	 * The adapter is not placed on the ListView here; it is only handed to the listener.
	 */
	private void setMessageListAdapter(MessageListAdapter messageListAdapter, boolean loadOlderMessages) {
		onContainingListChanged.onMessageListAdapterInitialized(messageListAdapter, loadOlderMessages);
	}

}
