/*
 * Shows one conversation with a single contact, whose numeric id arrives as an intent extra, and
 * lets the user send text, emoji, picked or shared images and audio to that contact. The
 * LoadMessages thread reads the newest stored messages into the shared messages list and creates
 * the adapter over that list. addMessage, the send button and the new-message broadcast receiver
 * then append to the same list and refresh the adapter. Outgoing messages go through a bound
 * BGService, and while no binding exists they are saved as pending items instead. Images are only
 * queued in imagesToAdd and are sent by the next LoadMessages run, so that thread must run after
 * they are queued. The action bar shows the alias, the last-online time, the profile image and a
 * key-exchange status button whose popup is refreshed by a per-contact local broadcast.
 */
package com.garvarix.red_messenger;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.garvarix.red_messenger.IncreaseSecurity.Dialogs.MAC_AUTH_POPUP;
import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.annotations.Doku;
import com.garvarix.red_messenger.appinit.Login;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.dialogs.ContactDetailsDialog;
import com.garvarix.red_messenger.exceptions.Exceptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

@Doku.Author
@Deprecated
@Doku.ClassDoku(Class = "ChatView", Description = "The Screen where you can chat;)")
@Doku.MethodChanged(changesDescription = "ChatView is now deprecated" , lastModified = "24.10.2014")
public class ChatView extends FragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, TextToSpeech.OnInitListener {

    /**
     * Intent extra key under which the starter passes the contact's numeric id; onCreate reads it
     * as a long.
     */
    public static String TARGETUSERID = "target_user_id";
    /**
     * Intent extra key for the contact's alias; when it is absent, actionBarSetup titles the
     * screen with the numeric id instead.
     */
    public static String TARGETUSERALIAS = "target_user_alias";

    /**
     * running is cleared in onDestroy; BGthread loops while it is true and isRunning reports it.
     */
    boolean created = false;
    boolean running = true;

    private ImageButton ampelButton;
    private ImageButton increaseSecurityButton;


    MessageListAdapter messageListAdapter;
    BGthread bgThread;
    Comm.Connect connect;
    Comm.Messenger messenger;
    ListView containingListView;
    RelativeLayout currentParent;
    Drawable leftDrawable;
    Drawable rightDrawable;

    Comm comm;
    int childCount = 0;
    int lastType = -1;
    boolean BGrunning = true;

    EmojiDialog emojiDialog;
    Fragment emojiconsFragment;
    EmojiconEditText editTextMessage;
    ImageButton sendMessage;
    ImageButton emojiButton;

    /**
     * Read by onBackPressed: while it is true, a back press only resets the emoji button icon.
     */
    boolean keyShown = false;
    RelativeLayout rootView;
    int styleType = 1;
    private TextToSpeech tts;

    boolean emojicons = false;

    boolean resumed = false;

    /**
     * How many of the newest stored messages LoadMessages asks settings for; loadOlderMessages
     * widens it by Settings.messagesShownStep each time.
     */
    private int messagesShownCount = Settings.messagesShownStep;
    /**
     * Size of messages, including any load-more row, just before older messages are requested;
     * LoadMessages compares it with the new size.
     */
    private int lastMessagesCount = 0;

    /**
     * Last keyboard height from the global layout listener, in pixels; showEmojiView sizes the
     * emoji dialog with it.
     */
    int keyboardHeight = 0;
    /**
     * Stays 0 until onCreate reads the extra; its decimal string form is compared against message
     * sources and targets throughout.
     */
    Long targetID = 0L;
    String targetAlias = "";

    private boolean _doubleBackToExitPressedOnce = false;
    /**
     * setLastOnline appends a "0" to these when the hour or minute is below 10 and puts them
     * before those numbers in the subtitle.
     */
    String zeroHour = "";
    String zeroMonth = "";
    String zeroMinute = "";

    /*
     Listener for Alias-Download
    */
    Comm.DownloadAliasResultHandler downloadAliasResultHandler = new Comm.DownloadAliasResultHandler() {
        @Override
        public void onAliasDownloaded(final String alias) {
            // A single space or any one-character alias is ignored, which keeps the title set by
            // actionBarSetup; "Al" is accepted, "A" is not.
            if (!alias.equals(" ") && alias.length() > 1) {
                Log.d("ChatView", "set Title");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActionBar().setTitle(alias);
                    }
                });
                settings.updateContact(settings.getContact(targetID));


            }
        }
    };


    /**
     * Registered by registerBoradcastListener for Settings.newMessageBroadcast and unregistered in
     * onDestroy; it rebuilds each broadcast's type, source and content into a Message.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -2 is used when the intent has no type, and it matches none of the branches below,
            // so such a broadcast changes nothing.
            int type = intent.getIntExtra("type", -2);
            String source = intent.getStringExtra("source");
            String content = intent.getStringExtra("content");
            Message message = new Message(chatView, type);
            message.setSource(source);
            message.setText(content);
            message.setTime();

            //there is a new Message from the Service....
            if (message.getSource().equals(Long.valueOf(targetID).toString())) {
                // Type 0 is shown at once. Types 2 and 4 trigger a download of every pending item
                // of those types, not only the one just announced.
                if (message.getType() == 0) {
                    addMessage(message);
                } else if (message.getType() == 2 || message.getType() == 4) {


                    // Replaces the in-memory pending list with the stored one; this is the only
                    // place pendingItems is assigned.
                    pendingItems = settings.getPendingItems();
                    Iterator<Message> pendingIterator = pendingItems.iterator();

                    // Creates comm on first need; later code reuses this same instance.
                    if (comm == null) {
                        comm = new Comm(chatView);
                    }
                    Comm.Messenger pendingMessenger = comm.getMessenger();
                    while (pendingIterator.hasNext()) {
                        Message pendingItem = pendingIterator.next();
                        Log.d("ChatView", "pendingItemts: " + pendingItem.getId());
                        if (pendingItem.getType() == 2 || pendingItem.getType() == 4) {
                            pendingMessenger.downloadContent(pendingItem, chatView);
                        }
                    }
                }
            }
        }

    };

    /**
     * *Broadcast to update states of diffie-hellman status
     */
    private BroadcastReceiver onDHStatusChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int status = intent.getIntExtra("STATUS", -1);
            String target = intent.getStringExtra("target");
            Log.d("ChatView", "DHSTATUS Broadcast Reciver gotten status=" + status);
            // Replaces the status button image with the resource DHKeyExchange.dhAmpel picks for
            // this contact.
            if (ampelButton != null)
                ampelButton.setImageResource(DHKeyExchange.dhAmpel.getStatusAmpelResId(context, Long.valueOf(targetID).toString()));

            //Set the status-String
            if (popupShown) {
                level.setText(Settings.DHStatus.statusToText(settings.getDHStatusById(Long.valueOf(targetID).toString())));
            }

            //enable the increase security button if we can increase security
            if (increaseSecurityButton != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        increaseSecurityButton.setEnabled(true);
                    }
                });
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A missing extras Bundle throws here and is ignored, which leaves targetID at 0 and
        // targetAlias empty.
        try {
            targetID = getIntent().getExtras().getLong(TARGETUSERID);
            targetAlias = getIntent().getExtras().getString(TARGETUSERALIAS, "");
        } catch (Exception e) {

        }
        // context, settings and chatView are fields because listeners, receivers and the worker
        // threads all use them; they must be set before any of those run.
        context = this;
        settings = new Settings(this);
        // The contact given by the starter; without one, the chat shown last.
        targetID = getIntent().getLongExtra(TARGETUSERID, settings.getTargetShown());
        // Remembered so that a later start without the extra reopens this same chat.
        settings.setTargetShown(targetID);
        // Start empty; LoadMessages later replaces messages with the stored list, while
        // imagesToAdd collects images until that thread sends them.
        messages = new ArrayList<Message>();
        imagesToAdd = new ArrayList<Message>();

        chatView = this;
        created = true;


        setContentView(R.layout.chatview);

        // Engine setup is asynchronous; onInit picks the language once the engine reports back.
        tts = new TextToSpeech(this, this);

        // Gives emojiDialog a value before the emoji button is first pressed; showEmojiView
        // replaces it with a new dialog each time.
        emojiDialog = new EmojiDialog();
        containingListView = (ListView) findViewById(R.id.chatview_listAdapter);

        containingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Positions index straight into messages because the adapter is built over that
                // same list, including the load-more row at position 0 when it is present.
                final Message message = messages.get(position);
                chatView.onItemClick(message);
            }
        });

        editTextMessage = (EmojiconEditText) findViewById(R.id.chatview_text);

        sendMessage = (ImageButton) findViewById(R.id.chatview_send);
        emojiButton = (ImageButton) findViewById(R.id.chatview_extras);
        rootView = (RelativeLayout) findViewById(R.id.chatview_root);


        // Picks the input text colour from the brightness of the send bar colour.
        setTheme();

        settings.setAppIsOpen();

        //Listener to get keyboard Height
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The visible frame's bottom is compared with the full root height; a gap over 100
                // pixels is taken as an open keyboard. For example, with a root height of 1920 and
                // a bottom of 1200 the gap is 720, so the keyboard counts as shown and
                // keyboardHeight becomes 720; with a bottom of 1850 the gap is 70 and it counts as
                // hidden.
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight()
                        - r.bottom;
                previousHeightDiffrence = heightDiff;
                if (heightDiff > 100) {

                    isKeyBoardVisible = true;
                    changeKeyboardHeight(heightDiff);
                } else {
                    isKeyBoardVisible = false;
                }

            }
        });

        //if you click the textview
        editTextMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 150 ms delay lets the keyboard open and the list resize before it scrolls to
                // the last row.
                containingListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        containingListView.setSelection(containingListView.getCount() - 1);
                    }
                }, 150);
            }
        });


        //OnClickListener for emojiButton
        //Decides what to do when Click
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // emojicons records whether the emoji panel is open; each tap switches it and
                // swaps the button icon to match.
                if (!emojicons) //if you want to show emojis
                {

                    //Show keyboard
                    InputMethodManager keyboard = (InputMethodManager)
                            chatView.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is opened first so that the layout listener measures its height
                    // before the emoji dialog is sized from keyboardHeight.
                    keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    keyboard.showSoftInput(editTextMessage, 0);

                    // If the keyboard is already visible its height is known; otherwise the 103 ms
                    // delay gives the layout listener time to measure it.
                    if (isKeyBoardVisible) {
                        //if keyboard is set to visible -> then Show without delay
                        showEmojiView();
                    } else {
                        //else show emojiview with delay
                        editTextMessage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showEmojiView();
                            }
                        }, 103);

                    }

                    emojicons = true;
                    setButtonIconKeyboard();
                } else //if you want to hide emojis
                {
                    emojiDialog.dismiss();
                    editTextMessage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 50);
                    emojicons = false;
                    setButtonIconSmiley();
                }
                // After either branch, the list scrolls to the newest row once the layout has had
                // 75 ms to settle.
                containingListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        containingListView.setSelection(containingListView.getCount() - 1);
                    }
                }, 75);
            }

        });

        //Decide what to do when send-button pressed
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 marks an outgoing text; onItemClick's copy action handles this type.
                Message message = new Message(context, 1);
                String text = editTextMessage.getText().toString();
                if (text != null) {
                    // Empty input sends nothing and leaves the field as it is.
                    if (!text.equals("")) {
                        message.setText(text);
                        message.setAnimated(true);
                        // The target must be set before addMessage, which keeps only messages
                        // whose source or target is this contact.
                        message.setTarget(Long.valueOf(targetID).toString());

                        // setTime returns the message itself, so the timestamped message is both
                        // shown and sent.
                        addMessage(message.setTime());
                        sendMessageViaBGService(message);

                        editTextMessage.setText("");

                    }
                }

            }
        });

        //Share via Intent
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only shared images are handled. They are queued by handleSendImage, and the LoadMessages
        // thread started below sends them, so this has to come first.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                //No implementation for receiving Text

            } else if (type.startsWith("image/")) {
                handleSendImage(intent); //Send the given Image
            }
        }


        //Load the Messages for the ListView in the Main-Screen
        LoadMessages messageLoad = new LoadMessages(this);
        messageLoad.start();


        rootView.setDrawingCacheEnabled(true);

        settings.setAppIsOpen();

        //Setup the actionBar
        actionBarSetup();
        // Shows the stored profile image first; the download that follows may provide a newer one.
        refreshProfileImage();

        downloadProfileImage();
        downloadAlias();
        // Uses comm, which downloadProfileImage on the line before creates if needed, so the two
        // calls must stay in this order.
        getLastOnline();


        registerBoradcastListener();

        // Clears the notification posted for this contact, since the chat is now open.
        Notify.cancelNotification(Long.valueOf(targetID).toString(), this, 20);


    }


    /**
     * Sends one message through the bound BGService. If no binding exists, it starts the service
     * and binds through the application context with a new connection. Binding completes
     * asynchronously, so on that first call myService is usually still null and the message is
     * stored as a pending item instead.
     */
    private void sendMessageViaBGService(final Message message) {
        if (isBound) {
            Log.d("ChatView", "is Bound");
        }
        if (myService == null || !isBound) {

            // Replaces the default myConnection, so the unbind calls in onStop, onPause and
            // onDestroy act on this new connection.
            myConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Log.d("ChatView", "Binding to Service");
                    BGService.MyLocalBinder binder = (BGService.MyLocalBinder) service;
                    myService = binder.getService();
                    isBound = true;
                    myService.setChatView(chatView);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    isBound = false;
                }
            };


            Intent i = new Intent(chatView, BGService.class);
            startService(i);
            Log.d("ChatView", "starting connection to Service");
            getApplicationContext().bindService(i, myConnection, Context.BIND_AUTO_CREATE);
        }

        try {

            SecureIO.ResultHandler sendMessageResultHandler = new SecureIO.ResultHandler() {
                @Override
                public void onResult(boolean result) {
                    // The sound plays whether or not the send succeeded.
                    Sound.playSound(getActivity(), R.raw.ringtone4);
                    if (result) {
                        // Only a successful send removes the message from the service's pending
                        // list; a failed one stays there.
                        myService.getPendingItems().remove(message);
                    }

                }
            };

            // Before the binding is done the message waits as a stored pending item, which the
            // service sends.
            if (myService == null) {
                settings.savePendingItem(message);
                return;
            }
            myService.sendMessage(message, sendMessageResultHandler);
        } catch (Exceptions.InvalidCredentialsException e) {
            Log.e("ChatView", "sendMessage Error", e);
        } catch (Exception e) {
            Log.e("ChatView", "sendMessage Error", e);
        }
    }

    /***
     * add a received Message to the MessageList
     */
    public void addMessage(Message message) {

        // For example, with targetID 42, a message whose source or target is "42" is kept, while
        // one with source "7" and target "0" is dropped.
        if (message.getSource().equals(Long.valueOf(targetID).toString()) ||
                message.getTarget().equals(Long.valueOf(targetID).toString())) {



            // messages is the adapter's backing list, so notifyDataSetChanged below is what makes
            // the new row visible.
            messages.add(message);
            Log.d("Message to View", "messges");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageListAdapter.notifyDataSetChanged();

                    containingListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            containingListView.setSelection(containingListView.getCount() - 1);

                        }
                    }, 150);

                }
            });
            // Only type 0 messages are read aloud, and only when the ReadNewMessages setting is
            // on; every other case, including the user's own sends, plays the ringtone.
            if (message.getType() == 0 && settings.getBoolean(Settings.Fields.ReadNewMessages, false)) {
                speakOut(message.getText());
            } else {
                Sound.playSound(this, R.raw.ringtone4);
            }
            ExceptionHandler.attach(this);


            // SaveMessages works out which contact id to store the message under.
            SaveMessages saver = new SaveMessages(message);
            saver.start();
        }

    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onStart() {
        super.onStart();
        settings.setAppIsOpen();

        setBackground();

        //create and connect the Listener
        Intent i = new Intent(chatView, BGService.class);
        startService(i);
        Log.d("ChatView", "starting connection to Service");
        LocalBroadcastManager.getInstance(this).registerReceiver((onDHStatusChanged),
                new IntentFilter("DHStatusChanged" + Long.valueOf(targetID).toString()));
        bindService(i, myConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Tiles the chosen background across the list. If the resource is not a BitmapDrawable, the
     * cast throws and the catch sets the resource directly, without tiling.
     */
    private void setBackground() {
        try {
            BitmapDrawable b = (BitmapDrawable) getResources().getDrawable(settings.getCurrentBG());
            b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);


            // Below this version the list uses setBackgroundDrawable; from it on, setBackground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                containingListView.setBackgroundDrawable(b);
            } else {
                containingListView.setBackground(b);
            }
        } catch (Exception e) {
            containingListView.setBackgroundResource(settings.getCurrentBG());
        }
        rootView.setBackgroundColor(0xFFFAFAEF);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumed) {

            LoadMessages messageLoad = new LoadMessages(this);
            messageLoad.start();
        }
        settings.setAppIsOpen();

        resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        settings.setAppIsClosed();
        // onStart registers it again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onDHStatusChanged);
        try {


            if (isBound == true) {
                unbindService(myConnection);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onPause() {
        super.onPause();

        try {

            if (isBound == true) {
                unbindService(myConnection);
            }
        } catch (Exception e) {

        }
        settings.setAppIsClosed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chatviewmenu, menu);
        return true;
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(editTextMessage, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(editTextMessage);
    }

    /**
     * Only stores the value; showEmojiView reads it later.
     */
    public void changeKeyboardHeight(int heightDifference) {
        keyboardHeight = heightDifference;
    }

    /**
     * Creates a new full-theme dialog on every call, sizes it to the last measured keyboard height
     * and shows it.
     */
    public void showEmojiView() {
        // Create and show the dialog.

        emojiDialog = new EmojiDialog();
        FragmentManager fm = getSupportFragmentManager();
        emojiDialog.setChatView(this);
        emojiDialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);


        emojiDialog.setHeight(keyboardHeight);

        emojiDialog.show(fm, "fragment_edit_name");
        emojiconsFragment = emojiDialog.getEmojiFragment();

    }

    /**
     * Handles a back press while the emoji panel or keyboard is flagged open; it only sets the
     * button back to its smiley icon.
     */
    public void onBPressed() {
        setButtonIconSmiley();

    }

    @Override
    public void onBackPressed() {


        // pw is created by actionBarSetup; if either the window or the popupShown flag says the
        // popup is open, the press only closes it.
        if (!pw.isShowing() && popupShown == false) {

            // The second press inside the two-second window leaves the screen.
            if (_doubleBackToExitPressedOnce) {

                super.onBackPressed();
                settings.setAppIsClosed();

            } else if (!emojicons && !keyShown) {

                // With dublePressBack on, the first press only arms the flag, and the Handler
                // clears it after 2000 ms. Presses at 0 ms and 1500 ms leave the screen; presses
                // at 0 ms and 2500 ms need a third press.
                if (settings.getBoolean(Settings.Fields.dublePressBack, false)) {
                    this._doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, "Press again to quit", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                } else {
                    super.onBackPressed();
                    settings.setAppIsClosed();
                }

            } else {
                onBPressed();
            }
        } else {
            // closePW also replaces pw with a fresh window.
            closePW();
            popupShown = false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        //Close Emojicons
        if (emojiDialog != null && emojicons) {
            try {
                emojiDialog.dismiss();

            } catch (Exception e) {

            }
        }
        emojicons = false;
        switch (item.getItemId()) {
            // The picked image comes back in onActivityResult under the same request code.
            case R.id.chatview_add_image:
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(i, Settings.RESULT_LOAD_IMAGE);
                break;
            case R.id.chatview_add_record:
                AudioRecordDialog audioRecordDialog = new AudioRecordDialog();
                FragmentManager fm = getSupportFragmentManager();

                audioRecordDialog.setChatView(this);
                audioRecordDialog.show(fm, "AudioRecorderDialog");
                break;
            case R.id.chatview_add_spruch:
                Intent zapperIntent = new Intent(this, Zapperlauncher.class);
                startActivity(zapperIntent);
                break;
            case R.id.chatview_show_media:
                startMediaGallery();
                break;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsView.class);
                startActivity(intent);
                break;
            case R.id.action_account:
                Intent accountIntent = new Intent(this, AccountManager.class);
                startActivity(accountIntent);
                break;
            case R.id.action_logout:
                logOUT();
                break;

        }

        // Returns true for every item, including ids not listed above.
        return true;
    }

    /**
     * Show the MediaGallery
     */
    private void startMediaGallery() {
        // listFiles gives null for a missing folder; otherwise the gallery opens on the first
        // entry that listFiles returns.
        File folder = new File(Settings.DecodedImagePath);
        File[] allFiles = folder.listFiles();
        if (allFiles != null && allFiles.length > 0) {
            new MediaGallery(this, allFiles[0]);
        } else {
            Toast.makeText(this, "Keine Medien vorhanden", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
                // This warning is spoken before the switch to US English on the next line.
                tts.speak("Your Language is not supportet! Using US English", TextToSpeech.QUEUE_FLUSH, null);
                result = tts.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                    Log.e("TTS", "This Language is not supported");
                    Toast.makeText(context, "NO TTS INSTALLED\nPLEASE INSTALL A TEXT TO SPEECH ENGNIE", Toast.LENGTH_LONG).show();
                }
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }


    /**
     * Speak functions
     *
     * @param text
     */

    private void speakOut(String text) {
        // QUEUE_FLUSH makes a newly arrived message cut off any message still being read.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        settings.setAppIsOpen();
    }

    /**
     * Reads the newest messagesShownCount stored messages into the shared list and adds a
     * load-more row when more may exist. It then sends any queued images, builds a new adapter
     * over the list and scrolls.
     */
    class LoadMessages extends Thread {
        Iterator<Message> it;
        Context context;
        boolean olderMessagesLoaded = false;
        int oldMessagesCount = 0;

        //Used to update the messages on the GUI
        public LoadMessages(Context context) {
            // Used for ordinary loads from onCreate and onResume.
            this.context = context;
        }
        /**
         * Used by loadOlderMessages; oldMessagesCount is the list size before the window grew.
         */
        public LoadMessages(Context context, int oldMessagesCount) {
            this.context = context;
            olderMessagesLoaded = true;
            this.oldMessagesCount = oldMessagesCount;
        }

        public void run() {
            // Replaces the shared list; item clicks and the adapter then index this new list.
            messages = settings.getMessagesPart(messagesShownCount, targetID);


            Log.d("ChatView", "SizeCompare new: " + messages.size() + " old: " + oldMessagesCount);

            // A full step of new rows means more may be stored. With a step of 20, the old size is
            // 21 (20 rows plus the placeholder) and the window is now 40. If 40 come back, 40 - 21
            // = 19, which is step - 1, so the row is added; if 30 come back, the difference is 9
            // and there is no row.
            if (olderMessagesLoaded && messages.size() - oldMessagesCount == Settings.messagesShownStep - 1 && messages.size() >= Settings.messagesShownStep) {
                //Add the Try-Button

                messages.add(0, new Message(chatView, -1));

            } else if (!olderMessagesLoaded && messages.size() >= Settings.messagesShownStep) {
                messages.add(0, new Message(chatView, -1));
            }


            // Each queued image is appended, saved under this contact and sent. The queue is then
            // replaced, so the next load does not send the same images again.
            if (imagesToAdd.size() > 0) {

                Iterator<Message> imageIterator = imagesToAdd.iterator();
                while (imageIterator.hasNext()) {
                    Message imageMessage = imageIterator.next();
                    messages.add(imageMessage);
                    settings.saveMessage(imageMessage, targetID);
                    if (comm == null) {
                        comm = new Comm(chatView);
                    }

                    chatView.sendMessageViaBGService(imageMessage);

                }

                imagesToAdd = new ArrayList<Message>();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        containingListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                containingListView.setSelection(containingListView.getCount() - 1);
                            }
                        }, 250);
                    }
                });
            }


            // A new adapter is built on every run because messages now refers to a new list.
            messageListAdapter = new MessageListAdapter(chatView, chatView, R.layout.messageview, messages);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter must be attached on the UI thread.
                    containingListView.setAdapter(messageListAdapter);

                }
            });

            // Ordinary loads wait 75 ms before scrolling; loads of older messages scroll at once.
            int delay = 75;
            if (olderMessagesLoaded) {
                delay = 0;
            }

            containingListView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // After loading older messages, this keeps the user near the rows seen before.
                    // With a step of 20, the list holds 41 rows: index 20 is the last newly loaded
                    // message and the former first message is at index 21.
                    if (olderMessagesLoaded && messages.size() > Settings.messagesShownStep) {
                        containingListView.setSelection(Settings.messagesShownStep);
                    } else {
                        containingListView.setSelection(containingListView.getCount() - 1);
                    }

                }
            }, delay);

            // Keeps the list pinned to its bottom as rows are added.
            containingListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            containingListView.setStackFromBottom(true);

            settings.setAppIsOpen();

        }
    }

    /**
     * Received the click an an list-item in the ListView
     *
     * @param message
     */
    public void onItemClick(final Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog OptionDialog = builder.create();
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.chatviewitemclickmenue, (ViewGroup) findViewById(R.id.cvicmenue_container));


        Button button_copy = (Button) view.findViewById(R.id.cvicmenue_copy);
        button_copy.setOnClickListener(new View.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {


                // Type 1 copies its text; type 3 copies the image file path.
                if (message.getType() == 1) { // if Textmessage

                    int sdk = android.os.Build.VERSION.SDK_INT;
                    // Before Honeycomb only the text ClipboardManager exists; later versions use
                    // ClipData.
                    if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message.getText());
                    } else {
                        android.content.ClipboardManager clipboard =
                                (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Mein Schatz - Messenger text" + "Copy", message.getText());
                        try {
                            clipboard.setText(message.getText());
                        } catch (Exception e) {
                        }
                        clipboard.setPrimaryClip(clip);
                    }
                } else if (message.getType() == 3) { // if Image

                    int sdk = android.os.Build.VERSION.SDK_INT;
                    if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message.getImageURI());
                    } else {
                        android.content.ClipboardManager clipboard =
                                (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Mein Schatz - Messenger uri" + "Copy", message.getImageURI());
                        clipboard.setPrimaryClip(clip);
                    }
                }
                OptionDialog.dismiss();
            }
        });


        //TODO DELETE
        Button button_delete = (Button) view.findViewById(R.id.cvicmenue_delete);
        // Delete is shown but always disabled.
        button_delete.setEnabled(false);

        //Resend the Message to the Server
        Button button_sendagain = (Button) view.findViewById(R.id.cvicmenue_sendaigain);
        // Resends the same message, then adds it again as a new row with the current time; through
        // addMessage it is also saved again.
        button_sendagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendMessageViaBGService(message);
                message.setAnimated(true);
                addMessage(message.setTime());

                OptionDialog.dismiss();
            }
        });

        Button shareButton = (Button) view.findViewById(R.id.cvicmenue_share);
        //TODO shareMessge

        Button button_open_image = (Button) view.findViewById(R.id.cvicmenue_openimage);
        // The open button is made visible and wired only for types 2 and 3. If the file is
        // missing, the tap just closes the dialog.
        if (message.getType() == 2 || message.getType() == 3) {
            button_open_image.setVisibility(View.VISIBLE);
            button_open_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(message.getImageURI());
                    if (file.exists()) {
                        new MediaGallery(chatView, file);
                    }
                    OptionDialog.dismiss();
                }
            });
        }

        OptionDialog.setView(view);
        OptionDialog.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        settings.setAppIsClosed();

        // Don't forget to shutdown tts!
        tts.shutdown();
        running = false;
        try {

            if (isBound == true) {
                unbindService(myConnection);
            }
        } catch (Exception e) {

        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        try {
            if (connect != null && connect.secureConnection != null) {
                connect.secureConnection.closeOnThread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Settings.RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                && null != data) {
            // Get the Image from data

            Uri selectedImage = data.getData();
            // The MediaStore DATA column holds the image's file-system path.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Move to first row; a provider without it or without the path column gives no file
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
                if (cursor != null) cursor.close();
                return;
            }

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            // No source is set, only the target, so SaveMessages stores it under the target id.
            Message message = new Message(this, 3);
            message.setTarget(Long.valueOf(targetID).toString());

            message.setImageURI(picturePath);

            imagesToAdd.add(message);

            Log.d("ChatView", "Picture to chatView");

        }
    }

    /**
     * context and chatView both refer to this activity and settings is created in onCreate; the
     * inner classes and listeners rely on all three.
     */
    Context context;
    ChatView chatView;
    Settings settings;


    /**
     * Aendert das Icon des Emoji-Buttons auf das Smiley-Zeichen
     */
    public void setButtonIconSmiley() {
        // Shown while the emoji panel is closed.
        emojiButton.setImageResource(android.R.drawable.ic_menu_more);
    }

    public void setButtonIconKeyboard() {
        // Shown while the emoji panel is open, so the next tap returns to the keyboard.
        emojiButton.setImageResource(R.drawable.keyboard_black);
    }


    SharedPreferences sf;

    /**
     * The list returned here is the one mMessageReceiver loads from settings.
     */
    public ArrayList<Message> getPendingItems() {
        return pendingItems;
    }

    public void addPendingItem(Message m) {
        pendingItems.add(m);
    }

    public void removePendingItem(Message m) {
        pendingItems.remove(m);
    }

    ArrayList<Message> messages;
    ArrayList<Message> imagesToAdd;

    ArrayList<Message> pendingItems;
    int previousHeightDiffrence;
    /**
     * Set by the global layout listener; the emoji button checks it to decide whether to wait
     * before showing the panel.
     */
    boolean isKeyBoardVisible;

    /**
     * Queues an image shared from another app, using the EXTRA_STREAM uri. onCreate calls it
     * before starting LoadMessages, so that first load sends it.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getContentResolver().query(imageUri,
                    filePathColumn, null, null, null);
            // Move to first row; a provider without it or without the path column gives no file
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
                if (cursor != null) cursor.close();
                return;
            }

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            Message message = new Message(this, 3);
            message.setTarget(Long.valueOf(targetID).toString());

            message.setImageURI(picturePath);

            imagesToAdd.add(message);

            Log.d("ChatView", "Picture to chatView");
        }
    }


    /**
     * Records the current size, widens the window by one step (for example from 20 to 40 with a
     * step of 20) and reloads in older-messages mode.
     */
    public void loadOlderMessages() {
        lastMessagesCount = messages.size();

        messagesShownCount += Settings.messagesShownStep;

        LoadMessages messageLoad = new LoadMessages(this, this.lastMessagesCount);
        messageLoad.start();

    }

    /**
     * Deletes the stored OAuth data, opens Login and finishes this screen so that back does not
     * return to it.
     */
    public void logOUT(){
        settings.deleteOAUTH();
        Intent intent = new Intent(this , Login.class);
        startActivity(intent);
        finish();
    }

    /**
     * Saves one message on its own thread under the right contact id.
     */
    class SaveMessages extends Thread {

        Message message = null;


        public SaveMessages() {

        }

        public SaveMessages(Message message) {
            this.message = message;
        }

        public void run() {
            long uid;
            // A target of "0" marks an incoming message, so it is stored under the source. For
            // example, source "42" with target "0" gives 42, and target "42" gives 42.
            if (message.getTarget().equals("0")) {
                uid = Long.valueOf(message.getSource());
            } else {
                uid = Long.valueOf(message.getTarget());
            }
            settings.saveMessage(message, uid);
        }

    }

    /**
     * run enters its loop only if BGrunning is false, and sets it true on entry. It then opens a
     * new Comm connection and authenticates every 750 ms until running is cleared, and finally
     * closes the last connection.
     */
    class BGthread extends Thread {
        ChatView chatView;

        public BGthread(ChatView chatView) {
            this.chatView = chatView;
        }

        public void run() {
            Log.d("ChatView BGthread", "started");
            if (!BGrunning) {

                BGrunning = true;
                while (running) {


                    comm = new Comm(context);
                    connect = comm.newConnection();
                    connect.oAUTH(chatView);

                    try {
                        Thread.sleep(750);
                    } catch (Exception e) {
                    }
                }
                try {
                    connect.secureConnection.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }


            }

        }
    }

    public Activity getActivity() {
        // Lets anonymous inner classes reach this activity, where this would refer to the inner
        // object.
        return this;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void actionBarSetup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ActionBar ab = this.getActionBar();

            if (targetAlias.equals("")) {
                ab.setTitle(Long.valueOf(targetID).toString());
            } else {
                ab.setTitle(targetAlias);
            }
            ActionBar actionBar = getActionBar();


            int titleID = getActionBarID();
            // getActionBarID returns 0 when the system subtitle id is not found, and only then are
            // the title views left unwired.
            if (titleID > 0) {
                View vTitle = findViewById(
                        getResources().getIdentifier("action_bar_title", "id", "android"));

                View vSubTitle = findViewById(
                        getResources().getIdentifier("action_bar_subtitle", "id", "android"));

                vTitle.setClickable(true);
                vSubTitle.setClickable(true);
                View.OnClickListener titleClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        ContactDetailsDialog cld = new ContactDetailsDialog(getActivity(), Long.valueOf(targetID).toString());

                        AlertDialog ad = cld.create();
                        ad.show();


                    }
                };


                vTitle.setOnClickListener(titleClickListener);
                vSubTitle.setOnClickListener(titleClickListener);
            }
            // pw is created only here and in closePW; onBackPressed and showPopupWindow use it.
            initPopupWindow();

            View mActionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar_chatview, null);

            ampelButton = (ImageButton) mActionBarView.findViewById(R.id.costum_actionbar_chatview_imagebutton);
            ampelButton.setImageResource(DHKeyExchange.dhAmpel.getStatusAmpelResId(context, Long.valueOf(targetID).toString()));

            ampelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupWindow(v);
                }
            });

            actionBar.setCustomView(mActionBarView);


            ab.setBackgroundDrawable(new ColorDrawable(Settings.ab_color));

            ab.setDisplayUseLogoEnabled(true);

            ab.setDisplayShowCustomEnabled(true);

        }
    }

    /**
     * Returns the ActionBar-ID
     *
     * @return actionBarID if exists , else 0
     */
    public int getActionBarID() {
        int titleId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            titleId = getResources().getIdentifier("action_bar_subtitle", "id", "android");

            Log.d("ChatView", "getActionBarID: " + titleId);
            Log.d("ChatView", " some Resources: 16908308 some Resources: 16908309 some Resources: 16908310 some Resources: 16908290");

        }


        return titleId;
    }

    /**
     * Formats a last-online time into the action bar subtitle on the UI thread.
     */
    public void setLastOnline(long lastOnline) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastOnline);
        final Calendar calendar_now = Calendar.getInstance();

        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            zeroHour += "0";
        }
        if (calendar.get(Calendar.WEEK_OF_YEAR) < 10) {
            zeroMonth += "0";
        }
        if (calendar.get(Calendar.MINUTE) < 10) {
            zeroMinute += "0";
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same year and month and at most one day back gives Today or Yesterday with the
                // time; for example, 9:05 today becomes "Zul.: Heute 09:05". Otherwise day, month
                // and time are shown. Calendar months start at 0, hence the +1, so March 7 shows
                // as "7.3". A time on the last day of the previous month therefore shows its date
                // rather than Yesterday.
                if (calendar_now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                        && calendar_now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                        && calendar_now.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH) + 2) {

                    if (calendar_now.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) + 1) {

                        getActionBar().setSubtitle("Zul.: Gestern " + zeroHour + calendar.get(Calendar.HOUR_OF_DAY) + ":" + zeroMinute + calendar.get(Calendar.MINUTE));

                    } else if (calendar_now.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {

                        getActionBar().setSubtitle("Zul.: Heute " + zeroHour + calendar.get(Calendar.HOUR_OF_DAY) + ":" + zeroMinute + calendar.get(Calendar.MINUTE));
                    }


                } else {
                    getActionBar().setSubtitle("Zul.: " + calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1)
                            + "    " + zeroHour + calendar.get(Calendar.HOUR_OF_DAY) + ":" + zeroMinute + calendar.get(Calendar.MINUTE));


                }


            }
        });


    }

    /**
     * Requires comm to be set already; in onCreate, downloadProfileImage creates it just before
     * this call.
     */
    public void getLastOnline() {
        comm.getProfileDataManager().getLastOnline(this, targetID);
    }

    /**
     * Creates comm on first use; getLastOnline relies on it afterwards.
     */
    public void downloadProfileImage() {
        if (comm == null) {
            comm = new Comm(this);
        }
        comm.getProfileDataManager().downloadProfileImage(this, targetID);
    }

    /**
     * Loads the stored photo at <external storage>/<app dir>/<targetID>/encryptedProfilePhoto.jpg.
     * decodeFile gives null when the file is missing or cannot be decoded, and the placeholder
     * person icon is then used.
     */
    public void refreshProfileImage() {
        try {
            final  Bitmap bitmap = loadImage(Environment.getExternalStorageDirectory() + File.separator + Settings.getAppDirName() + File.separator + Long.valueOf(targetID).toString() + File.separator + "encryptedProfilePhoto.jpg");


            if (bitmap == null) {

                getActionBar().setIcon(R.drawable.person_blue);
                getActionBar().setLogo(R.drawable.person_blue);


            } else {
                final Drawable d = new BitmapDrawable(bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (d != null) {
                            getActionBar().setIcon(d);
                            getActionBar().setLogo(d);
                        } else {
                            getActionBar().setIcon(R.drawable.person_blue);
                            getActionBar().setLogo(R.drawable.person_blue);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Account Icon", "error", e);
        }
    }

    private Bitmap loadImage(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Uses its own Comm instance, not the comm field; the result arrives in
     * downloadAliasResultHandler.
     */
    private void downloadAlias() {

        Comm comm = new Comm(this.getActivity());
        comm.getProfileDataManager().downloadAlias(this.getActivity(), downloadAliasResultHandler, Long.valueOf(targetID).toString());

    }

    public long getTargetUID() {
        return targetID;
    }


    /**
     * Paired with the unregister in onDestroy; the receiver stays registered for the whole life of
     * the activity.
     */
    public void registerBoradcastListener() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Settings.newMessageBroadcast));
    }


    /**
     * Refreshes the adapter from the shared list on the UI thread and scrolls to the last row
     * after 150 ms; it needs the adapter that LoadMessages creates.
     */
    public void update() {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageListAdapter.notifyDataSetChanged();

                containingListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        containingListView.setSelection(containingListView.getCount() - 1);

                    }
                }, 150);
            }
        });
    }

    /**
     * Created by showPopupWindow; onDHStatusChanged writes to it only while popupShown is true.
     */
    private TextView level;

    private PopupWindow pw;


    /**
     * Creates an empty popup window; showPopupWindow fills it with new content each time it opens.
     */
    private void initPopupWindow() {
        pw = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set when the popup opens and cleared in onBackPressed.
     */
    private boolean popupShown = false;

    /**
     * Show the Popup
     *
     * @param parentView
     */
    private void showPopupWindow(View parentView) {

        popupShown = true;

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dhampel_small_layout, (ViewGroup) findViewById(R.id.dhampel_small_layout));

        level = (TextView) layout.findViewById(R.id.sicherheitsampel_level);
        level.setText(Settings.DHStatus.statusToText(settings.getDHStatusById(Long.valueOf(targetID).toString())));
        ImageButton restartButton = (ImageButton) layout.findViewById(R.id.sicherheitsampel_restart);
        increaseSecurityButton = (ImageButton) layout.findViewById(R.id.sicherheitsampel_increase_security);
        // The increase-security button starts enabled only from status FINISHED_SUCCESSFULL (11)
        // on. A later DH broadcast enables it regardless.
        if (settings.getDHStatusById(Long.valueOf(targetID).toString()) >= Settings.DHStatus.FINISHED_SUCCESSFULL) {
            increaseSecurityButton.setEnabled(true);
        } else {
            increaseSecurityButton.setEnabled(false);
        }

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the bound service to restart the key exchange with this contact; myService
                // is set once onServiceConnected has run.
                myService.startDHKeyExchange(Long.valueOf(targetID).toString());
            }
        });
        increaseSecurityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the MAC authentication dialog for this contact.
                MAC_AUTH_POPUP macpop = new MAC_AUTH_POPUP(getActivity(), targetID);
                AlertDialog ad = macpop.create();
                ad.show();
            }
        });

        //Calculate the Position of the popup
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        layout.setLayoutParams(params);


        pw.setContentView(layout);
        // A background on the window lets touches outside the popup close it.
        pw.setBackgroundDrawable(new BitmapDrawable());
        Drawable bg = getResources().getDrawable(R.drawable.dhampeldrawable);
        layout.setBackground(bg);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);

        // Anchors the popup directly below the button that was tapped.
        pw.showAsDropDown(parentView);

    }

    /**
     * Dismisses the popup and replaces pw with a fresh empty window.
     */
    private void closePW() {
        pw.dismiss();
        initPopupWindow();

    }


    private void dimAB() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = this.getActionBar();
            ab.setBackgroundDrawable(new ColorDrawable(0xDD570909));
        }
    }

    /**
     * Chooses the input text colour from the HSV value of the send bar colour: above 0.5 gives the
     * first colour and 0.5 or less gives the second. For example, a white bar with value 1.0 gets
     * the first and a black bar with value 0 gets the second.
     */
    private void setTheme() {
        LinearLayout sendBar = (LinearLayout) findViewById(R.id.chatview_lincon);

        int sendbarColor = settings.getColorSendbar();
        float[] hsb = new float[3];
        Color.colorToHSV(sendbarColor, hsb);
        float brightness = hsb[2];
        if (brightness > 0.5) {
            Log.d("ChatView", "Bright Background");

            editTextMessage.setTextColor(0xFF0C090A);
        } else {
            Log.d("ChatView", "Dark Background");
            editTextMessage.setTextColor(0xFF3992B5);
        }
        sendBar.setBackgroundColor(settings.getColorSendbar());


    }

    /**
     * Set by the connection callbacks; the unbind calls check it before unbinding.
     */
    boolean isBound = false;
    /**
     * Default connection, bound in onStart. On connect it stores the service and hands it this
     * activity through setChatView; sendMessageViaBGService may replace it.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("ChatView", "Binding to Service");
            BGService.MyLocalBinder binder = (BGService.MyLocalBinder) service;
            myService = binder.getService();
            isBound = true;
            myService.setChatView(chatView);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };
    /**
     * Stays null until the first onServiceConnected; sendMessageViaBGService checks for null and
     * saves pending items until then.
     */
    BGService myService;

}
