/*
 * Hosts one chat with a single contact: it inflates the chat layout, builds helper components that
 * handle messages, theme, emoji, action bar, gallery and key-exchange status, and connects them to
 * the views. The contact must be set through the static setContact methods before onCreateView
 * runs, because initializeVariables copies those static values and throws when the ID is still 0.
 * Outgoing text is sent from the send button or Shift+Enter: it is appended to the list through
 * MessageComponent, then sent via the background service. Incoming messages and key-exchange
 * status changes arrive as local broadcasts and are filtered to the current contact's ID.
 * Lifecycle callbacks bind and unbind the service, mark the app open or closed in Settings, and
 * register or unregister the receivers.
 */
package com.garvarix.red_messenger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.garvarix.red_messenger.AccountManager;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.EmojiDialog;
import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.MessageListAdapter;
import com.garvarix.red_messenger.Notify;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.SettingsView;
import com.garvarix.red_messenger.Zapperlauncher;
import com.garvarix.red_messenger.appinit.Login;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.ActionBarComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.DHStatusViewComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.EmojiComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.FragmentAudioRecordDialog;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.GalleryComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.MessageComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.OnMessageClickDialog;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.ServiceBindComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.TTSComponent;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.ThemeComponent;
import com.garvarix.red_messenger.interfaces.ChatViewFragmentInterface;
import com.garvarix.red_messenger.interfaces.OnContainingListChanged;
import com.garvarix.red_messenger.interfaces.SwitchToLastFragment;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Receives list updates from MessageComponent through OnContainingListChanged, and keeps the list
 * view scrolled to its newest row unless older messages are being loaded.
 */
public class ChatViewFragment extends HybridFragment implements OnContainingListChanged {
	protected static final String TAG = "ChatViewFragment";
	/**
	 * These static fields are shared by every instance and are filled by setContact before the
	 * view is created; initializeVariables copies them into targetAlias and targetID.
	 */
	protected static String gottenAlias;
	/**
	 * 0 means no contact has been chosen yet, and initializeVariables throws
	 * InvalidParameterException in that case.
	 */
	protected static long gottenID = 0;
	protected static Contact gottenContact;
	
	protected EmojiconEditText editTextMessage;
	protected ListView containingListView;
	protected ArrayList<Message> messages; //All incoming and outgoing messages
	protected ArrayList<Message> imagesToAdd;
	protected Comm comm;
	protected SwitchToLastFragment switchToLastFragmentListener;
	protected Comm.Messenger messenger;
	protected boolean debug;

	protected Context context;
	protected MessageListAdapter messageListAdapter;
	protected Settings settings;
	protected ImageButton emojiButton;
	protected ImageButton sendMessage;
	protected MessageComponent messageComponent;
	protected ActionBarComponent actionBarComponent;

	protected EmojiComponent emojiComponent;

	protected Comm.Connect connect;
    protected ArrayList<Message> pendingItems;
    protected EmojiDialog emojiDialog;
	protected ServiceBindComponent serviceBindComponent;
	protected GalleryComponent galleryComponent;
    protected RelativeLayout rootView;
	protected ChatViewFragmentInterface chatViewFragmentInterface;
	protected LinearLayout sendBar;

	protected TTSComponent ttsComponent;
	protected ImageButton sendMessageButton;
	protected ThemeComponent themeComponent;
	/**
	 * Read by onBPressed: while this flag or the emoji flag is set, Back only resets the emoji
	 * button icon and does not close the chat.
	 */
	protected boolean keyShown;
	protected ImageButton ampelButton;
	protected DHStatusViewComponent dhStatusViewComponent;
	protected String targetAlias;
	protected long targetID;
	protected OnMessageClickDialog onMessageClickDialog;
	protected ChatViewFragment chatViewFragment;
	protected boolean created = true;
	protected boolean running = true;
	protected boolean resumed = false;
	/**
	 * Last measured soft keyboard height in pixels, set by the global layout listener. The emoji
	 * panel is opened at this height so it covers the same area as the keyboard.
	 */
	protected int keyboardHeight = 0;
	/**
	 * True while the emoji panel is shown. The emoji button toggles it, and onBPressed checks it.
	 */
	protected boolean emojicons = false;
	protected int previousHeightDiffrence = 0;
	/**
	 * Set by the first Back press when double-press-to-exit is on; a Handler clears it 2000 ms
	 * later.
	 */
	private boolean _doubleBackToExitPressedOnce = false;
	protected boolean isKeyBoardVisible;
	protected Fragment emojiconsFragment;

	/**
	 * To set the contact please call this method
	 */
	public void setContact(long id,String Alias){
        gottenID=id;
        gottenAlias=Alias;
	}

	/**
	 * Besides the ID and alias, also keeps the whole Contact object in the shared static field.
	 */
	public void setContact(Contact contact) {
		gottenContact = contact;
        gottenID=contact.getID();
        gottenAlias=contact.getAlias();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The order below matters: views must be found before components that take them are built,
		// and themeComponent must exist before setTheme runs.
		rootView = (RelativeLayout) inflateRootView(inflater, R.layout.chatview, container);

		setViews(); //setting the views
		initializeVariables();
		setListeners();
		setTheme();
		initialCommands();
		setActionBar();
		registerBoradcastListener();

		return rootView;
	}

	/**
	 * Constructs every component from the views and fields already set. Several constructors take
	 * fields such as messageComponent, themeComponent, comm or ampelButton that are not yet
	 * assigned at this point, so moving a line changes what each component receives.
	 */
	protected void initializeVariables(){
		debug=true;
		if (gottenID==0){
			throw new InvalidParameterException("No Contact is set\nPlease use setContact(id,alias)");
		}

		targetID=gottenID;
		targetAlias=gottenAlias;
		context=getActivity();
		settings=new Settings(getActivity());
		chatViewFragment=this;
		created=true;
		emojiDialog = new EmojiDialog();
		messages=new ArrayList<Message>();
		imagesToAdd=new ArrayList<Message>();
		messageListAdapter = new MessageListAdapter(getActivity(),messageComponent,keyboardHeight,imagesToAdd);
		ttsComponent = new TTSComponent(getActivity());
		serviceBindComponent=new ServiceBindComponent(getActivity(),debug,chatViewFragment);
		dhStatusViewComponent = new DHStatusViewComponent(getActivity(),settings,targetID,serviceBindComponent);
		actionBarComponent = new ActionBarComponent(getActivity(),ampelButton
										,dhStatusViewComponent,targetAlias
										,targetID,comm,this,settings);
		emojiComponent = new EmojiComponent(getActivity(),editTextMessage,chatViewFragment,themeComponent);
		// Replaces the EmojiDialog built a few lines above with the one owned by EmojiComponent,
		// so both use the same dialog.
		emojiDialog = emojiComponent.getEmojiDialog();
		galleryComponent = new GalleryComponent(getActivity(),targetID,imagesToAdd,_doubleBackToExitPressedOnce);
		messageComponent = new MessageComponent(targetID ,messages
										,debug,getActivity()
										,messageListAdapter,containingListView
										,settings,ttsComponent
										,serviceBindComponent,imagesToAdd
										,comm,this);
		themeComponent = new ThemeComponent(getActivity(),settings
										,containingListView
										,rootView,editTextMessage,emojiButton
										,sendBar);
	}


	/**
	 * Sets the views
	 */
	protected void setViews(){
		containingListView= (ListView) rootView.findViewById(R.id.chatview_listAdapter);
		editTextMessage= (EmojiconEditText) rootView.findViewById(R.id.chatview_text);
		// sendMessageButton and sendMessage refer to the same chatview_send button; only
		// sendMessage gets a click listener.
		sendMessageButton = (ImageButton)rootView.findViewById(R.id.chatview_send);
		emojiButton = (ImageButton) rootView.findViewById(R.id.chatview_extras);
		sendMessage = (ImageButton)rootView.findViewById(R.id.chatview_send);
		sendBar = (LinearLayout)rootView.findViewById(R.id.chatview_lincon);
	}


	protected void setListeners(){

		containingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the position as an index into the current messages list, which
				// onContainingListChanged replaces whenever MessageComponent swaps its list.
				Message message=messages.get(position);
				chatViewFragment.onItemClick(message);
            }
        });

		// Detects the soft keyboard from layout changes: the difference between the root view
		// height and the bottom of the visible frame is the covered area. For example, height 1920
		// with r.bottom 1100 gives 820, which is over the 100 px threshold, so the keyboard counts
		// as visible and 820 is stored as its height. A 96 px navigation bar stays under the
		// threshold and counts as hidden.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				//r will be populated with the coordinates of your view that area still visible.
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int heightDifference = screenHeight - r.bottom;

				previousHeightDiffrence = heightDifference;
				if (heightDifference > 100) { //Keyboard is visible and it has a height
					isKeyBoardVisible = true;
					changeKeyboardHeight(heightDifference);
				} else {
					isKeyBoardVisible = false;;
				}
			}
		});


		// Tapping the input box scrolls to the last message after 150 ms, giving the keyboard time
		// to open and shrink the list.
		editTextMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				containingListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Select the last row so it will scroll into view...
						containingListView.setSelection(containingListView.getCount() - 1);
					}
				}, 150);
			}
		});


		emojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the panel: toggle and show the soft keyboard first so its height is
				// measured. If the keyboard is already up, the panel opens at once at
				// keyboardHeight. Otherwise it opens after 103 ms, so the layout listener can
				// update keyboardHeight first.
				if(!emojicons){
					InputMethodManager keyboard = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
					keyboard.showSoftInput(editTextMessage, 0);


					if(isKeyBoardVisible){
						emojiComponent.showEmojiView(keyboardHeight);
					}else {
						editTextMessage.postDelayed(new Runnable() {
							@Override
							public void run() {
								emojiComponent.showEmojiView(keyboardHeight);
							}
						}, 103);

					}
					emojicons = true;
					chatViewFragmentInterface.OnEmojiconVisible(emojiComponent);
					themeComponent.setButtonIconKeyboard();


				}else {
					// Closing the panel: dismiss the emoji view on the UI thread, clear the flag,
					// switch the icon back to the smiley, and tell the activity through the
					// interface.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							emojiComponent.dismissEmojiView();
						}
					});
					editTextMessage.postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					},50);
					emojicons=false;
					themeComponent.setButtonIconSmiley();
                    chatViewFragmentInterface.OnEmojiconVisible(emojiComponent);
                }
				// Either way, scroll to the newest message after 75 ms once the layout has
				// settled.
				containingListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Select the last row so it will scroll into view...
						containingListView.setSelection(containingListView.getCount() - 1);
					}
				}, 75);
			}
		});


		sendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds an outgoing message of type 1, the same type that onKeyUP uses. An empty
				// box sends nothing. Otherwise the message is timestamped and shown in the list
				// before it is handed to the background service, and the box is cleared
				// afterwards.
				Message message = new Message(context, 1);
				String text = editTextMessage.getText().toString();
				if (text!=null && !text.equals("")) {
					message.setText(text);
					message.setAnimated(true);
					message.setTarget(Long.valueOf(targetID).toString());
					messageComponent.addMessage(message.setTime());
					messageComponent.sendMessageViaBGService(message);
					editTextMessage.setText("");
				}
			}
		});



    }

	protected void initialCommands(){
		// Marks this contact as the one on screen and clears its pending notification, using the
		// contact ID as the tag and 20 as the notification ID.
		settings.setAppIsOpen();

		settings.setTargetShown(targetID);

		rootView.setDrawingCacheEnabled(true);
		Notify.cancelNotification(Long.valueOf(targetID).toString(),getActivity(),20);
		setHasOptionsMenu(true);
	}// end initilaCommands


	/**
	 * Can be called from any thread. It refreshes the adapter on the UI thread, then selects the
	 * last row after 150 ms so the newest message scrolls into view.
	 */
	public void update(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageListAdapter.notifyDataSetChanged();
                containingListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Select the last row so it will scroll into view...
						containingListView.setSelection(containingListView.getCount() - 1);
					}
				}, 150);
            }
        });
	}// end update

	private void setTheme(){
		themeComponent.setTheme();
		themeComponent.setButtonIconSmiley();
	}


	/**
	 * Sets the current action bar
	 */
	private void setActionBar(){
		// Sets up the action bar, shows the cached profile image, then starts fetching the current
		// profile image, alias and last-online time.
		actionBarComponent.actionBarSetup();
		actionBarComponent.refreshProfileImage();
		actionBarComponent.downloadProfileImage();
		actionBarComponent.downloadAlias();
		actionBarComponent.getLastOnline();
	}

	public boolean isRunning(){
		return running;
	}


	public long getTargetUID(){
		return targetID;
	}

	@Override
	public void onStart() {
		super.onStart();
		settings.setAppIsOpen();
		// Messages are loaded here on every start, and onResume skips its own load the first time
		// to avoid loading twice.
		messageComponent.loadMessages();
		setTheme();
		serviceBindComponent.bindService();
		if(debug){
			Log.d(TAG, "starting connection to Service");
		}

		// The action name includes the contact ID, so this chat only hears status changes for its
		// own contact. onStop unregisters the receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onDHStatusChanged,new IntentFilter("DHStatusChanged" + Long.valueOf(targetID).toString()));
		settings.getInt(Settings.Fields.lastMessageRecived,-1);

	}

	@Override
	public void onResume() {
		super.onResume();
		serviceBindComponent.bindService();
		// The resumed flag stays false until the first onResume finishes, so only later resumes
		// reload the messages.
		if(resumed){
			messageComponent.loadMessages();
		}
		settings.setAppIsOpen();
		resumed=true;

	}

	@Override
	public void onStop() {
		super.onStop();
		settings.setAppIsClosed();
		serviceBindComponent.unbindService();
		// onStart registers it again.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onDHStatusChanged);
	}

	@Override
	public void onPause() {
		super.onPause();
		serviceBindComponent.unbindService();
		settings.setAppIsClosed();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		serviceBindComponent.bindService();
		settings.setAppIsOpen();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		settings.setAppIsClosed();
        ttsComponent.shutdown();
        running=false;
		serviceBindComponent.unbindService();

		// Undoes registerBoradcastListener from onCreateView. onDHStatusChanged is handled
		// separately in onStop.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

		// Closes the secure connection only when both connect and its secureConnection exist. Any
		// exception is printed and does not stop the destroy.
		try{
			if(connect!=null) {
				if (connect.secureConnection != null) {
					connect.secureConnection.closeOnThread();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Automatically called from the Activity
	 * @param activity
	 * 			that is implementing this Fragment
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The activity must implement ChatViewFragmentInterface, or attaching throws.
		// SwitchToLastFragment is optional and leaves switchToLastFragmentListener null if it is
		// not implemented; closeFragment calls that listener.
		if (!(getActivity() instanceof ChatViewFragmentInterface))
			throw new IllegalArgumentException(activity + " must implement interface " + EmojiconsFragment.OnEmojiconBackspaceClickedListener.class.getSimpleName());

		chatViewFragmentInterface = (ChatViewFragmentInterface) getActivity();

		if(getActivity() instanceof SwitchToLastFragment){
			switchToLastFragmentListener=(SwitchToLastFragment)getActivity();
		}
	}

	@Override
	public void onDetach() {
		chatViewFragmentInterface =null;
		super.onDetach();
	}

	public void changeKeyboardHeight(int heightDifference) {
		keyboardHeight=heightDifference;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu first so the activity's items are replaced by the chat menu.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.chatviewmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The emoji panel is dismissed before any item is handled. The method returns true for
		// every item, including unmatched IDs.
		emojiComponent.dismissEmojiView();

		switch (item.getItemId()) {
			case android.R.id.home:

				actionBarComponent.onHomeClicked();
				break;
			case R.id.chatview_add_image:
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The picked image returns through onActivityResult with
				// Settings.RESULT_LOAD_IMAGE as the request code.
				startActivityForResult(photoPickerIntent, Settings.RESULT_LOAD_IMAGE);
				break;

			case R.id.chatview_add_record:
				FragmentAudioRecordDialog fragmentAudioRecordDialog = new FragmentAudioRecordDialog(getActivity(), chatViewFragment,this.targetID,messageComponent);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fragmentAudioRecordDialog.show(fm, "AudioRecorderDialog");
				break;

			case R.id.chatview_add_spruch:
				Intent intent_run_spruch = new Intent(getActivity(), Zapperlauncher.class);
				startActivity(intent_run_spruch);
				break;

			case R.id.chatview_show_media:
				galleryComponent.startMediaGallery();
				break;

			case R.id.action_settings:
				Intent settings_intent = new Intent(getActivity(),SettingsView.class);
				startActivity(settings_intent);
				break;

			case R.id.action_account:
				Intent account_intent = new Intent(getActivity(), AccountManager.class);
				startActivity(account_intent);
				break;

			case R.id.action_logout:
				logOUT();
				break;
		}


		return true;
	}

	/**
	 * Some extra handeling for the Back Press
	 */
	public void onBPressed(){
		// Checks cases in order: an open key-exchange status popup is closed first; then a second
		// Back within the 2000 ms window closes the chat; otherwise, with the emoji panel and
		// keyboard hidden, Back either arms the double-press window (when dublePressBack is on) or
		// closes the chat at once. For example, with the setting on, one press shows the toast and
		// a press 1.5 s later closes the chat.
		if(debug)
				Log.d(TAG, "PBPressed");
        if(dhStatusViewComponent.isShown()){
            dhStatusViewComponent.closePW();

        }else if (_doubleBackToExitPressedOnce) {
			closeFragment();
			settings.setAppIsClosed();
		}
		else{
			if(!emojicons&&!keyShown) {
				if(settings.getBoolean(Settings.Fields.dublePressBack, false)) {
					this._doubleBackToExitPressedOnce = true;
					Toast.makeText(getActivity(), "Press again to quit", Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							_doubleBackToExitPressedOnce = false;
						}
					}, 2000);
				}else {
					closeFragment();
					settings.setAppIsClosed();
				}
			}
			else{
				// With the emoji panel or keyboard shown, Back only resets the button icon and
				// leaves the chat open.
				themeComponent.setButtonIconSmiley();
			}
		}
	}

	@Override
	public void onBackPressed() {
		onBPressed();
	}


	protected void closeFragment(){
		// Removes the custom action bar view before switching away, so it does not stay on the
		// next fragment.
		actionBarComponent.removeActionBarCustomView();
		switchToLastFragmentListener.switchToLastFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful image pick with non-null data is passed to the gallery component;
		// other results are ignored.
		if (requestCode == Settings.RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
			galleryComponent.onImageSelected(data);
        }
	}


	/**
	 * returns a list with items that are pending
	 * @return
	 */
	public ArrayList<Message> getPendingItems(){
		// Delegates to MessageComponent, which owns the pending list. The pendingItems field here
		// is a separate list filled from Settings by the message receiver.
		return messageComponent.getPendingItems();
	}

	/**
	 * Adds the provided messages to the pendingitems
	 * @param message message that should be added to the list
	 */
	public void addPendingItem(Message message){
        messageComponent.addPendingItem(message);
	}


	/**
	 * Removes the specified message from the
	 * pending items
	 * @param message which message should be removed
	 */
	public void removePendingItem(Message message, ArrayList<Message> pendingItems){
		// Only the message is passed to MessageComponent; the list argument is not used here.
		messageComponent.removePendingItem(message);
	}


	public void onItemClick(Message message){
		// Each tap builds a new options dialog for the tapped message and shows it at once.
		OnMessageClickDialog onMessageClickDialogBuilder =new OnMessageClickDialog(getActivity(),message,messageComponent);
		AlertDialog OptionDialog = onMessageClickDialogBuilder.create();
		OptionDialog.show();
	}



	public void logOUT(){
		// Deletes the stored OAuth data before opening Login and finishing the activity, so
		// returning does not reuse the old session.
		settings.deleteOAUTH();
		Intent intent = new Intent(getActivity(),Login.class);
		startActivity(intent);
		getActivity().finish();
	}

	public void registerBoradcastListener() {
		// Registering the new Message Broadcast Listener
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter(Settings.newMessageBroadcast));
	}


	@Override
	public void onContainingListChanged(ArrayList<Message> messages,boolean loadingPreviousMessages) {
		// Takes over MessageComponent's list so item clicks index the same data. For a normal
		// change it refreshes and scrolls to the bottom on the UI thread. While older messages are
		// loaded it keeps the reader's place through scrollToLastShownMessage.
		this.messages=messages;

		if(!loadingPreviousMessages) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					messageListAdapter.notifyDataSetChanged();
					containingListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Select the last row so it will scroll into view...
                            containingListView.setSelection(containingListView.getCount() - 1);
                        }
                    }, 150);
				}
			});
		}else{
			messageComponent.scrollToLastShownMessage();
		}
	}

	@Override
	public void onMessageListAdapterInitialized(final MessageListAdapter messageListAdapter,boolean loadingPreviousMessages) {
		// Keeps the adapter that MessageComponent created and attaches it to the list on the UI
		// thread. It then scrolls to the bottom after 75 ms, or keeps the last shown message in
		// place when older messages are loading.
		this.messageListAdapter=messageListAdapter;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				containingListView.setAdapter(messageListAdapter);

			}
		});
		int time = 75;
		if(!loadingPreviousMessages) {
			containingListView.postDelayed(new Runnable() {
			public void run() {
					// Select the last row so it will scroll into view...
					containingListView.setSelection(containingListView.getCount() - 1);
				}
			}, time);
		}else{
			messageComponent.scrollToLastShownMessage();
		}
	}

	@Override
	public boolean onKeyUP(int keyCode, KeyEvent event) {
		Log.d("CatViewFragment","Key UP");
		boolean ret=true;
		switch (keyCode){
			case android.view.KeyEvent.KEYCODE_ENTER:
				// Shift+Enter sends the text. The last character, the typed line break, is removed
				// first. For example, "hi\n" (length 3) sends "hi", while "a\n" (length 2) fails
				// the length check and sends nothing. The method returns true for Enter whether or
				// not anything was sent, and false for all other keys.
				if(event.isShiftPressed()) {
					Message message = new Message(context, 1);
					String text = editTextMessage.getText().toString();
					if(text.length()>2) {
						// drop the line break typed with the key press
						StringBuilder sb = new StringBuilder(text);
						sb.deleteCharAt(text.length() - 1);
						text = sb.toString();
						if (text!=null && !text.equals("")) {
							message.setText(text);
							message.setAnimated(true);
							message.setTarget(Long.valueOf(targetID).toString());
							messageComponent.addMessage(message.setTime());
							messageComponent.sendMessageViaBGService(message);
							editTextMessage.setText("");
						}
					}
				}
				break;
			default:ret=false;
				break;
		}

		return ret;
	}

	private BroadcastReceiver onDHStatusChanged = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing STATUS extra reads as -1. The target extra is parsed with Long.valueOf and
			// compared with the open contact's ID, so status for other contacts is ignored.
			int status = intent.getIntExtra("STATUS",-1);
			String target = intent.getStringExtra("target");
			if(Long.valueOf(target)==targetID) {
				Log.d("ChatView", "DHSTATUS Broadcast Reciver gotten status=" + status);
				if (actionBarComponent.getAmpelbutton() != null) {
					// Refreshes the status icon from the value stored for this contact, not from
					// the status carried in the intent.
					actionBarComponent.getAmpelbutton().setImageResource(DHKeyExchange.dhAmpel.getStatusAmpelResId(context, Long.valueOf(targetID).toString()));

				}
				if(dhStatusViewComponent.isShown()){
					// The level text is updated only while the status popup is open, and it uses
					// the value stored in Settings.
					dhStatusViewComponent.setLevel(Settings.DHStatus.statusToText(settings.getDHStatusById(Long.valueOf(targetID).toString())));

				}
				// The button for increasing security is enabled only once the status reaches
				// Settings.DHStatus.FINISHED_SUCCESSFULL or higher; lower values disable it.
				if(status>=Settings.DHStatus.FINISHED_SUCCESSFULL){
					dhStatusViewComponent.enableIncreaseSecurityButton();
				}else{
					dhStatusViewComponent.disableIncreaseSecurityButton();
				}
			}
		}
	};



	/**
	 * The new Message Broadcast Listener
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type extra reads as -2, which matches none of the branches below. Only
			// broadcasts whose source equals the current contact's ID are handled. Type 0 is
			// appended to the chat, and types 2 and 4 start downloads of pending content.
			int type= intent.getIntExtra("type",-2);
			String source=intent.getStringExtra("source");
			String content=intent.getStringExtra("content");

			final Message message = new Message(getActivity(),type);
			message.setAnimated(true);
			message.setSource(source);
			message.setText(content);
			message.setTime();
			if (message.getSource().equals(Long.valueOf(targetID).toString())) {
				//same target gotten
				if (message.getType()== 0) {
					// adding the message to the displayed event
					messageComponent.addMessage(message);
				}else if (message.getType()==2||message.getType()==4){
					// Pending items are read fresh from Settings on each broadcast. Comm is
					// created on first need and reused afterwards.
					pendingItems=settings.getPendingItems();
					Iterator<Message> pendingIterator=pendingItems.iterator();
					if(comm==null){
						comm=new Comm(getActivity());
					}
					Comm.Messenger msngr = comm.getMessenger();

                    while(pendingIterator.hasNext()){
                        Message pendingMessage = pendingIterator.next();
						Log.d("ChatView","pendingItemts: "+pendingMessage.getId());
						// Every stored pending item of type 2 or 4 is downloaded, not only the one
						// that triggered the broadcast. MessageComponent is passed so it can
						// receive the downloaded content.
						if (pendingMessage.getType()==2||pendingMessage.getType()==4) {
							msngr.downloadContent(pendingMessage, messageComponent);

						}
                    }
                }

			}

		}
	};
}
