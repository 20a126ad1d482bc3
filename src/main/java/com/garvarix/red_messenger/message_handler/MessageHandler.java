/*
 * Base for incoming-message handlers. The static handle method picks a handler by the message's
 * numeric type, decodes the text from Base64 into bytes and calls run at once, while two types go
 * straight to the DH and AES test helpers. Subclasses decrypt or wrap those bytes in run and
 * usually finish through doPost. doPost either saves the message and raises a notification, or
 * broadcasts it locally to an open chat. Each instance keeps the source, type, decoded content and
 * context, plus a Settings built from that context.
 */
package com.garvarix.red_messenger.message_handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.KeyExchange.AESTESTER;
import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Notify;
import com.garvarix.red_messenger.ScreenReceiver;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.exceptions.Exceptions;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.MessageComponent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class MessageHandler {
    protected String source;
    protected int type;
    protected byte[] content;
    protected Context context;
    protected String target;
    protected Settings settings;
    /**
     * Set from the binder on connection; null until onServiceConnected runs.
     */
    BGService myService;
    /**
     * True after onServiceConnected and false again after onServiceDisconnected.
     */
    boolean isBound = false;
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the BGService instance
            BGService.MyLocalBinder binder = (BGService.MyLocalBinder) service;
            myService = binder.getService();
            isBound = true;
            // Inside the anonymous ServiceConnection, this would name the connection object, so
            // getMessageHandler hands the enclosing handler to the service.
            myService.setMessageHandler(getMessageHandler());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };

    /**
     * Builds a fresh Settings from the given context for doPost and subclasses; the content array
     * is stored as given, not copied.
     */
    public MessageHandler(String source, int type, byte[] content, Context cxt) {
        this.source = source;
        this.type = type;
        this.content = content;
        this.context = cxt;
        this.settings = new Settings(cxt);
    }

    /**
     * Dispatches on m.getType(): 0 text, 2 picture, 4 record, 7 key exchange and 9 key request.
     * Type 10 passes the whole message to DHKeyExchange, type 11 goes to AESTESTER, and any other
     * type is ignored. Exceptions from decoding or run reach the caller, and the returned value is
     * false in every case.
     */
    public static boolean handle(Message m, Context context)
            throws Exceptions.InvalidCredentialsException, Exception {
        boolean res = false;
        Settings settings = new Settings(context);
        MessageHandler mh = null;

        switch (m.getType()) {
            case 0:
                // Types 0, 2 and 9 use android.util.Base64 with DEFAULT flags, while types 4 and 7
                // use the app's own crypt Util Base64 with flag 0.
                byte[] decoded = Base64.decode(m.getText(), Base64.DEFAULT);
                mh = new TextMessageHandler(m.getSource(), m.getType(),
                        decoded, context);
                mh.run();
                break;
            case 4:
                mh = new RecordMessageHandler(m.getSource(), m.getType(),
                        com.garvarix.red_messenger.crypt.Util.Base64.decode(m.getText(), 0), context);
                mh.run();
                break;
            case 2:
                mh = new PictureMessageHandler(m.getSource(), m.getType(),
                        Base64.decode(m.getText(), Base64.DEFAULT), context);
                mh.run();
                break;
            case 9:
                mh = new KeyRequestHandler(m.getSource(), m.getType(),
                        Base64.decode(m.getText(), Base64.DEFAULT), context);
                mh.run();
                break;
            case 7:
                mh = new KeyExchangeHandler(m.getSource(), m.getType(),
                        com.garvarix.red_messenger.crypt.Util.Base64.decode(m.getText(), 0), context);
                mh.run();
                break;
            case 10:
                // No MessageHandler is built for type 10; DHKeyExchange reads the raw message
                // itself.
                DHKeyExchange dhKeyExchange = new DHKeyExchange(context);
                dhKeyExchange.onReciveDHIOOperation(m);
                break;
            case 11:
                Log.d("MessageHandler", "handling AESTEST");
                AESTESTER.onReciveAESMessage(m.getSource(), settings, Base64.decode(m.getText(), Base64.DEFAULT), context);
                break;
            default:
                break;
        }

        return res;
    }

    /**
     * Subclasses do their type-specific work here; the wide throws list lets each one pass crypto
     * and encoding errors up through handle.
     */
    public abstract void run() throws Exception,
            UnsupportedEncodingException, IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException;

    /**
     * Chooses between background and live delivery. If the app is closed, the screen is off, or
     * the shown chat is another contact's, a message with a digits-only source is saved under that
     * id, and types 0, 2 and 4 also get a notification. Otherwise the message goes out as a local
     * broadcast on Settings.newMessageBroadcast. For example, a type 0 message from source 42
     * arriving while contact 42's chat is shown and the screen is on is broadcast, not saved.
     */
    protected void doPost(Message m) {
        Log.d("MessageHandler", "doPost()");
        if (!settings.appIsOpen() || ScreenReceiver.screenOff || !(settings.getTargetShown
                () == Long.valueOf(m.getSource()))) {
            Log.d("BGService", "Source: " + m.getSource());
            if (m.getSource().matches("^[0-9]+$")) {
                settings.saveMessage(m, Long.valueOf(m.getSource()));
                // Text notifications show the message text, while picture and record notifications
                // show a fixed label instead of the content.
                switch (m.getType()) {
                    case 0:
                        Notify.newNotification(
                                m.getSource(),
                                settings.getUserName(Integer.valueOf(m.getSource())),
                                m.getText(), context);
                        break;
                    case 2:
                        Notify
                                .newNotification(
                                        m.getSource(),
                                        settings.getUserName(Integer.valueOf(m
                                                .getSource())), "Bild",
                                        context);
                        // Pictures also start their content download right away, with no
                        // MessageComponent to update, since this branch runs when the sender's
                        // chat is not on screen.
                        Comm comm = new Comm(context);
                        Comm.Messenger messenger = comm.getMessenger();
                        MessageComponent messageComponent = null;
                        messenger.downloadContent(m, messageComponent);
                        break;
                    case 4:
                        Notify.newNotification(
                                m.getSource(),
                                settings.getUserName(Integer.valueOf(m
                                        .getSource())), "Aufnahme",
                                context);
                        break;
                    default:
                        break;
                }
            }
        } else {
            try {
                // The extras source, type and content carry the message fields to the
                // newMessageBroadcast receiver; nothing is saved on this path unless sending
                // fails.
                Intent intent = new Intent(Settings.newMessageBroadcast);
                intent.putExtra("source", m.getSource());
                intent.putExtra("type", m.getType());
                intent.putExtra("content", m.getText());
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        intent);
            } catch (Exception e) {
                Log.e("MessageHandler", "Error while sending Message to Broadcast", e);
                // The message is saved here only when the broadcast throws, so it is not lost; no
                // notification is raised in that case.
                if (m.getSource().matches("^[0-9]+$")) {
                    settings.saveMessage(m, Long.valueOf(m.getSource()));
                }
            }
        }
    }

    /**
     * Returns the MsssageHandler. This method is Design to allow to anonyous subclasses
     * (that overwrite the abstract methods) to get their context out of the anonyous Class
     *
     * @return the MessageHandler
     */
    protected MessageHandler getMessageHandler() {
        return this;
    }
}
