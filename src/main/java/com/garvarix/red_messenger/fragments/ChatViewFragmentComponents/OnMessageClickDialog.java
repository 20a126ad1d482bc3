/*
 * Builds the pop-up menu for one chat message: it inflates the menu layout, wires the buttons to
 * actions on that message, and adds one button for each link in the message text. create() stores
 * the AlertDialog it builds, and every menu button dismisses the dialog through that field. The
 * dialog must therefore come from create() before any of those buttons is pressed. Resending is
 * passed to MessageComponent, which sends the message through the background service and shows it
 * again in the chat.
 */
package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garvarix.red_messenger.MediaGallery;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.parse.URLParser;

import java.io.File;
import java.util.ArrayList;

public class OnMessageClickDialog extends AlertDialog.Builder {
	private Activity activity;
	private Message message;
	private AlertDialog dialog;
	private MessageComponent messageComponent;
	public OnMessageClickDialog(Activity context, Message message, MessageComponent messageComponent) {
		super(context);
		activity = context;
		this.message = message;
		this.messageComponent = messageComponent;
		LayoutInflater inflater = context.getLayoutInflater();
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.chatviewitemclickmenue, (ViewGroup)context.findViewById(R.id.cvicmenue_container));
		
		final Button button_copy = (Button) view.findViewById(R.id.cvicmenue_copy);
		button_copy.setOnClickListener(new View.OnClickListener() {
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Type 1 copies the text and type 3 copies the image URI; any other type copies
				// nothing but still closes the dialog.
				if(message.getType() == 1) {
					int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					// Below Honeycomb only the older text ClipboardManager is available, and it
					// accepts plain text.
					if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB){
						@SuppressWarnings("deprecation")
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
						clipboard.setText(message.getText());
					} else{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
						android.content.ClipData clip = android.content.ClipData.newPlainText("Mein Schatz - Messenger textCopy", message.getText());
						// A failure of setText on the newer manager is ignored so that
						// setPrimaryClip below still stores the same text as a labelled clip.
						try {
							clipboard.setText(message.getText());
						} catch (Exception e) {
							
						}
						clipboard.setPrimaryClip(clip);
					}
				} else if(message.getType()==3) {
					int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB){
						@SuppressWarnings("deprecation")
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
						clipboard.setText(message.getImageURI());
					} else{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
						android.content.ClipData clip = android.content.ClipData.newPlainText("Mein Schatz - Messenger uriCopy", message.getImageURI());
						clipboard.setPrimaryClip(clip);
					}
				}
				dialog.dismiss();
			}
		});
		Button button_delete = (Button) view.findViewById(R.id.cvicmenue_delete);
		// The delete button stays disabled, and no handler is set on it.
		button_delete.setEnabled(false);
		
		Button button_sendagain = (Button) view.findViewById(R.id.cvicmenue_sendaigain);
		button_sendagain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same Message object is sent, marked animated and added again using the
				// result of setTime; addMessage drops it unless its source or target is this
				// chat's id.
				messageComponent.sendMessageViaBGService(message);
				message.setAnimated(true);
				messageComponent.addMessage(message.setTime());
				
				dialog.dismiss();
			}
		});
		Button button = (Button) view.findViewById(R.id.cvicmenue_share);
		
		Button button_open_image = (Button) view.findViewById(R.id.cvicmenue_openimage);
		// The open-image button is shown only for types 2 and 3, which treat getImageURI as a file
		// path; nothing opens when that file does not exist.
		if(message.getType()==2 || message.getType()==3) {
			button_open_image.setVisibility(View.VISIBLE);
			button_open_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					File file = new File(message.getImageURI());
					if(file.exists()) {
						new MediaGallery(activity, file);
					}
					dialog.dismiss();
				}
			});
		}
		
		addUrlButtons(view);
		
		setView(view);
	}
	

	
	/**
	 * Adds one button per link that URLParser pulls from the text, in the order returned; a tap
	 * opens that link with ACTION_VIEW, and the dialog stays open.
	 */
	private void addUrlButtons(LinearLayout v) {
	
		ArrayList<String> urls = URLParser.pullLinks(message.getText());
		for(final String url : urls) {
			Button button = (Button) getActivity().getLayoutInflater().inflate(R.layout.holobutton, null);
			button.setText(url);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getActivity().startActivity(browserIntent);
				}
			});
			
			v.addView(button);
		}
	}  
	
	/**
	 * Overridden to keep the built dialog, because the button handlers dismiss it through the
	 * field.
	 */
	@Override
	public AlertDialog create() {
		dialog = super.create();
		return dialog;
	}
	
	protected Activity getActivity() {
		return activity;
	}
}
