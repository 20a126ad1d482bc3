/*
 * Handles GCM push intents on the IntentService worker thread. It first prepares text-to-speech
 * when spoken senders are enabled, then branches on the message type. Send errors and server-side
 * deletions become a notification. Regular messages yield source, type and text, decrypted with
 * the stored server AES key when the FE extra is TRUE and read as plain extras otherwise. They are
 * then built into a Message, optionally announced by speech, and passed to MessageHandler. Every
 * intent ends by releasing the wake lock of the broadcast receiver. bTTS is shared with
 * sendNotification, which unregisters it a second after posting.
 */
package com.garvarix.red_messenger;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.message_handler.MessageHandler;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class GcmIntentService extends IntentService {
    /**
     * A fixed ID means each new notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public BackgroundTTS bTTS;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Settings settings = new Settings(this);
    	// bTTS is created once per service instance. Both branches only initialise it when
    	// speaking is enabled and it is not yet registered.
    	if (bTTS == null) {
        	
    		bTTS = new BackgroundTTS(getApplicationContext());
    		if (settings.getBoolean(Settings.Fields.speakRecivedMessageSource,false)) {
    			if (!bTTS.isRegistered()) {bTTS.init();}
    		}
    		
    	} else {
    		if (bTTS != null && settings.getBoolean(Settings.Fields.speakRecivedMessageSource, false)) {
    			if (!bTTS.isRegistered()) {bTTS.init();}
    		}
    	}
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Log.d("PUSH","PUSH RECIVED INTENT");
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("RED","Send error: " + extras.toString());
             // deleted messages on server
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("RED", "Deleted messages on server: " + extras.toString());
            	// If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i("PUSH RECIVE",
                		"Completed work @ " + SystemClock.elapsedRealtime());

                String From = null;
	            String Type = null;
	            String Text = null;
            	
	            boolean FE = false;
	            // Only the exact string TRUE turns on decryption; any other value or a missing
	            // extra reads plain fields.
	            String fullEncryptedEnabled = (String) extras.get("FE");
	            // The if governs only the try statement; the if (!FE) block below runs in every
	            // case. So a failed or skipped decryption falls back to the raw extras,
	            // overwriting any fields already decrypted.
	            if (fullEncryptedEnabled != null && fullEncryptedEnabled.equals("TRUE")) 
	            	try {
	            		AES aes = new AES(AES.AES_DEFAULT_MODE);
	                    Log.i("PUSH RECIVE","PARSE FULL ENCRYPTED MESSAGE");
	                    // The key is read under the same id that decryptBase64 passes to AES.
	                    byte[] aesKey = settings.readAesKeyById("<server>");
	                    Log.d("PUSH RECIVE","aesKey length: "+aesKey.length);
	         
	                    From = new String(decryptBase64(aes,aesKey,extras.getString("Source")),"UTF-8");
	                    Type = new String(decryptBase64(aes,aesKey,extras.getString("Type")),"UTF-8");
	                    Text = new String(decryptBase64(aes,aesKey,extras.getString("Text")),"UTF-8");
	                    Log.d("PUSH RECIVE","decrypted values:\nSource: "+From+"\ntype: "+Type);
	                    
	                    FE = true;
	                } catch (Exception e1) {
	                    Log.e("GCMIntentService", "failed decrypting fe message", e1);
	                }
	            	if (!FE) {
		            	From = (String) extras.get("Source");
		            	Type = (String) extras.get("Type");
		            	Text = (String) extras.get("Text");
	            	}
            	
                Log.d("PUSH RECIVE","gotten Message type: "+Type);
                
                // Keeps only the text before the first splitter marker, so "hi<splitter>x" becomes
                // "hi"; text without a marker is kept whole.
                Text=Text.split("<splitter>")[0];
                
                Message message = new Message(this,Message.typeStringToInt_incomming(Type));
                message.setText(Text);
                message.setSource(From);
                if (settings.getBoolean(Settings.Fields.speakRecivedMessageSource,false)) {
                	// Speaks only when the app is closed, the screen is off, or the open
                	// conversation is not this sender's. The source is parsed as a number here, so
                	// a non-numeric source throws.
                	if (!settings.appIsOpen() || ScreenReceiver.screenOff || settings.getTargetShown() != Long.valueOf(message.getSource())) {
                		bTTS.speakOut("Nachricht von: " + settings.getUserName(Integer.valueOf(message.getSource())));
                	}
                }
                try {
                	// Any exception while handling marks the sender's DH status as ON_ERROR
                	// instead of aborting the service.
                	MessageHandler.handle(message,this);
                } catch (Exception e) {
                	Log.e("PUSH RECIVE","ERROR",e);
                	settings.setDHStatusById(From, Settings.DHStatus.ON_ERROR);
                }
                
                Log.i("PUSH RECIVE", "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    /**
     * Base64-decodes the field with flags 0 and decrypts it with the given key and the server id.
     * Crypto exceptions propagate to the caller's single catch.
     */
    private byte[] decryptBase64(AES aes, byte[] aesKey, String encString) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] res = aes.decrypt(aesKey,"<server>",Base64.decode(encString, 0));
        Log.d("decryptBase64","encString length: "+ encString.length());
        return res;
	}
	/**
	 * Counterpart of decryptBase64: encrypts with a new default-mode AES under the server id and
	 * encodes the result as Base64.
	 */
	private String encryptToBase64(byte[] aesKey, String mess) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return toBase64String(new AES(AES.AES_DEFAULT_MODE).encrypt(aesKey, "<server>", mess));
    }
    private String toBase64String(byte[] token)
    {
        return Base64.encodeToString(token, 0);
    }
    // Put the message into a notification and post it.
    private void sendNotification(String title, String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.red_messenger_notify)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        // Unregisters text-to-speech on a separate thread after a one-second pause, which does not
        // block the worker. bTTS is set by then, because onHandleIntent creates it before any
        // notification.
        Thread unregisterThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
				bTTS.unRegisterTTS();
			}
		};
		unregisterThread.start();
    }
    /**
     * Linear scan of the stored contacts. It returns the alias, the ID as text when the alias is
     * empty, or a single space when no contact matches. Example: ID 42 with alias "" gives "42".
     */
    public String getUserName(int uid) {
    	Settings set = new Settings(this);
    	ArrayList<Contact> contacts = set.getContacts();
    	
    	for (Contact c : contacts) {
    		if (c.getID() == uid) {
    			return 
    					(!c.getAlias().equals("")) ? c.getAlias() : (Long.valueOf(c.getID()).toString());
    		}
    	}
    	return " ";
    }
}
