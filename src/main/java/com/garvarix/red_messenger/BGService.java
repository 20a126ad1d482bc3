package com.garvarix.red_messenger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garvarix.red_messenger.communicate.SecureConnection;
import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.exceptions.Exceptions;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.ServiceBindComponent;
import com.garvarix.red_messenger.message_handler.MessageHandler;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Background service of the app: it is started and bound by the screens that send, keeps the
 * outbox of pending items and registers the ScreenReceiver while it runs.
 */
public class BGService extends Service {
	private final IBinder myBinder = new MyLocalBinder();
	private ScreenReceiver screenReceiver;
	private ArrayList<Message> pendingItems;
	private final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());
	ChatView chatView;
	ServiceBindComponent serviceBindComponent;
	ContactList contactList;
	MessageHandler messageHandler;
	private volatile Thread poller;

	public class MyLocalBinder extends Binder {
		public BGService getService() {
			return BGService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// SCREEN_ON/OFF are only delivered to receivers registered at runtime
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter);
		startPolling();
	}

	/**
	 * Stands in for the push: about every second the logged-in user's queued messages are
	 * fetched from the server and handed to MessageHandler (Comm.Connect.oAUTH).
	 */
	private void startPolling() {
		poller = new Thread("BGService poll") {
			@Override
			public void run() {
				while (poller == this) {
					Settings settings = new Settings(BGService.this);
					if (settings.getID() != null && settings.getOAUTH() != null) {
						new Comm(BGService.this).newConnection().oAUTH(null);
						if (poller == this)
							sendPendingItems();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	@Override
	public void onDestroy() {
		Thread stopped = poller;
		poller = null;
		stopped.interrupt();
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	public void setChatView(ChatView chatView) {
		this.chatView = chatView;
	}

	public void setServiceBindComponent(ServiceBindComponent serviceBindComponent) {
		this.serviceBindComponent = serviceBindComponent;
	}

	public void setContactList(ContactList contactList) {
		this.contactList = contactList;
	}

	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/**
	 * The outbox, loaded from the stored pending items on first use.
	 */
	public ArrayList<Message> getPendingItems() {
		if (pendingItems == null) {
			pendingItems = new Settings(this).getPendingItems();
		}
		return pendingItems;
	}

	public synchronized void sendMessage(Message message, SecureIO.ResultHandler resultHandler) throws Exceptions.InvalidCredentialsException {
		message.setMessageID(new Settings(this).savePendingItem(message));
		getPendingItems().add(message);
		send(message, resultHandler);
	}

	/**
	 * Sends one outgoing item with SecureIO; it stays in sending until SecureMessage reports (one
	 * that ends in an error is only tried again by a new service).
	 */
	private void send(final Message message, final SecureIO.ResultHandler resultHandler) {
		sending.add(message.getMessageID());
		SecureIO.ResultHandler done = new SecureIO.ResultHandler() {
			@Override
			public void onResult(boolean result) {
				sending.remove(message.getMessageID());
				if (resultHandler != null) {
					resultHandler.onResult(result);
				}
			}
		};
		try {
			new SecureIO().new SecureMessage(message, this, done).send();
		} catch (Exception e) {
			sending.remove(message.getMessageID());
			Log.e("BGService", "send", e);
		}
	}

	/**
	 * Sends the stored pending outgoing items (text, picture, record) that other screens only
	 * saved (SpruchZapper, SelectSendingTarget, Comm.Messenger.sendMessage) and that are not being
	 * sent already.
	 */
	public synchronized void sendPendingItems() {
		pendingItems = new Settings(this).getPendingItems();
		for (Message m : new ArrayList<Message>(pendingItems)) {
			int type = m.getType();
			if ((type == 1 || type == 3 || type == 5) && !sending.contains(m.getMessageID())) {
				send(m, null);
			}
		}
	}

	public void startDHKeyExchange(final String target) {
		final Settings settings = new Settings(this);
		settings.setDHStatusById(target, Settings.DHStatus.PREPARE_SENDING_REQUEST);
		SecureIO.ResultHandler keyFetched = new SecureIO.ResultHandler() {
			@Override
			public void onResult(boolean result) {
				try {
					new DHKeyExchange(BGService.this).sendDHRequest(target, new SecureIO.ResultHandler());
				} catch (Exception e) {
					settings.setDHStatusById(target, Settings.DHStatus.ON_ERROR);
					Log.e("BGService", "startDHKeyExchange", e);
				}
			}
		};
		try {
			new SecureIO().new RsaIO(new SecureIO.RsaIOOperation(SecureIO.RsaIOOperation.IdRsaRequest), this, keyFetched,
					Integer.parseInt(target)).send();
		} catch (Exception e) {
			settings.setDHStatusById(target, Settings.DHStatus.ON_ERROR);
			Log.e("BGService", "startDHKeyExchange", e);
		}
	}

	/**
	 * Each start uploads in the background what the user changed since: the own phone number (when
	 * allowed in SendPhoneNumberView) and a new profile photo (set in AccountFragment).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendPendingItems();
		new Thread() {
			public void run() {
				uploadProfileData();
			}
		}.start();
		return START_STICKY;
	}

	void uploadProfileData() {
		Settings settings = new Settings(this);
		if (settings.getID() == null || settings.getOAUTH() == null) {
			return;
		}
		try {
			String number = settings.getBoolean(Settings.Fields.phoneNumberAllowed, false) ? settings.getCurrentPhoneNumber() : null;
			if (number != null && !number.equals(settings.getPhoneNumber())) {
				// as ImportFromContacts looks numbers up: country code and national number
				Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(number, "DE");
				if (upload("<setPhoneNumber>", ("" + pn.getCountryCode() + pn.getNationalNumber()).getBytes("UTF-8"))) {
					settings.setPhoneNumber(number);
				}
			}
		} catch (Exception e) {
			Log.e("BGService", "uploading the phone number", e);
		}
		try {
			if (settings.getBoolean(Settings.Fields.HasNewProfilePhoto, false)) {
				byte[] photo = new byte[(int) settings.profilePhotoFile.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(settings.profilePhotoFile));
				in.readFully(photo);
				in.close();
				if (upload("<uploadProfileImage>", photo)) {
					settings.set(Settings.Fields.HasNewProfilePhoto, false);
				}
			}
		} catch (Exception e) {
			Log.e("BGService", "uploading the profile photo", e);
		}
	}

	private boolean upload(String operation, byte[] blob) throws Exception {
		SecureConnection connection = new Comm(this).open(operation, true);
		Comm.writeBlob(connection, blob);
		boolean ok = Comm.readOk(new DataInputStream(connection.getInputStream()));
		connection.close();
		return ok;
	}

	/**
	 * The contact's name as Settings.getUserName gives it: its alias, or its id when it has none.
	 */
	public static String getUserName(long id, Context context) {
		return new Settings(context).getUserName((int) id);
	}
}
