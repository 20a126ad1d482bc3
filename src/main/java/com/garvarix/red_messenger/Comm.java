package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garvarix.red_messenger.account.Credentials;
import com.garvarix.red_messenger.communicate.SecureConnection;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.crypt.rsa.RSA;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;
import com.garvarix.red_messenger.exceptions.Exceptions;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.MessageComponent;
import com.garvarix.red_messenger.fragments.SearchFragment;
import com.garvarix.red_messenger.message_handler.MessageHandler;
import com.garvarix.red_messenger.sql.Types.Contact;
import com.garvarix.red_messenger.sql.Types.MAC;
import com.garvarix.red_messenger.sql.tables.Messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Client side of the operations on the chat server, grouped by topic. Creating it only keeps the
 * context, so it is cheap and may be done on the UI thread.
 */
public class Comm {
	Context context;

	public Comm(Context context) {
		this.context = context;
	}

	public Connect newConnection() {
		return new Connect();
	}

	public Messenger getMessenger() {
		return new Messenger();
	}

	public KeyExchange getKeyExchange() {
		return new KeyExchange();
	}

	public ProfileDataManager getProfileDataManager() {
		return new ProfileDataManager();
	}

	public ServerInformations getServerInformations() {
		return new ServerInformations();
	}

	public PushManager getPushManager() {
		return new PushManager();
	}

	/**
	 * Opens a connection to the server and writes the head of an operation: its name, the
	 * credentials (oauth and id) when asked for, then the given lines. The caller reads the reply
	 * from the returned connection (binary parts with a DataInputStream before the status line).
	 */
	SecureConnection open(String operation, boolean withCredentials, String... lines) throws Exception {
		Settings settings = new Settings(context);
		StringBuilder head = new StringBuilder(operation).append('\n');
		if (withCredentials) {
			Credentials.isValidLoggedin(settings.getID(), settings.getOAUTH());
			head.append(settings.getOAUTH()).append('\n').append(settings.getID()).append('\n');
		}
		for (String line : lines)
			head.append(line).append('\n');
		SecureConnection connection = new SecureConnection(context);
		connection.start();
		connection.getOutputStream().writeBytes(head.toString());
		return connection;
	}

	/**
	 * Reads the closing status line of a reply: true for "<ok>".
	 */
	@SuppressWarnings("deprecation")
	static boolean readOk(DataInputStream in) throws IOException {
		return "<ok>".equals(in.readLine());
	}

	/**
	 * Writes a blob: an int length and the bytes.
	 */
	static void writeBlob(SecureConnection connection, byte[] blob) throws Exception {
		DataOutputStream out = connection.getOutputStream();
		out.writeInt(blob.length);
		out.write(blob);
	}

	/**
	 * Reads a blob: an int length and that many bytes.
	 */
	static byte[] readBlob(DataInputStream in) throws IOException {
		byte[] blob = new byte[in.readInt()];
		in.readFully(blob);
		return blob;
	}

	/**
	 * Account operations; secureConnection is the connection of the last operation.
	 */
	public class Connect {
		public SecureConnection secureConnection = new SecureConnection(context);

		/**
		 * <registry>: the server makes the account; its new id is stored.
		 */
		@SuppressWarnings("deprecation")
		public boolean regestry(String pass) {
			try {
				secureConnection = open("<registry>", false, pass);
				DataInputStream in = new DataInputStream(secureConnection.getInputStream());
				String id = readOk(in) ? in.readLine() : null;
				if (id == null || !id.matches("^[0-9]+$"))
					return false;
				new Settings(context).setID(id);
				return true;
			} catch (Exception e) {
				Log.e("Comm", "registry", e);
				return false;
			} finally {
				secureConnection.closeOnThread();
			}
		}

		/**
		 * <login> with the stored id: the server's token is stored as oauth.
		 */
		@SuppressWarnings("deprecation")
		public boolean login(String pass) {
			try {
				secureConnection = open("<login>", false, new Settings(context).getID(), pass);
				DataInputStream in = new DataInputStream(secureConnection.getInputStream());
				String oauth = readOk(in) ? in.readLine() : null;
				if (oauth == null || !oauth.matches("^[0-9]+$"))
					return false;
				new Settings(context).setOAUTH(oauth);
				return true;
			} catch (Exception e) {
				Log.e("Comm", "login", e);
				return false;
			} finally {
				secureConnection.closeOnThread();
			}
		}

		/**
		 * <target>: sets the legacy pair partner (target id in decimal) on the server.
		 */
		public boolean target(String target, String pass) {
			try {
				secureConnection = open("<target>", true, target, pass);
				return readOk(new DataInputStream(secureConnection.getInputStream()));
			} catch (Exception e) {
				Log.e("Comm", "target", e);
				return false;
			} finally {
				secureConnection.closeOnThread();
			}
		}

		/**
		 * <getMessages>: fetches the queued messages of the logged-in user and hands each to
		 * MessageHandler as GcmIntentService does with a push (the open chat gets them from there).
		 */
		public void oAUTH(ChatView chatView) {
			ArrayList<String[]> received = new ArrayList<String[]>();
			try {
				secureConnection = open("<getMessages>", true);
				DataInputStream in = new DataInputStream(secureConnection.getInputStream());
				for (int count = in.readInt(); count > 0; count--)
					received.add(new String[] {new String(readBlob(in), "UTF-8"), new String(readBlob(in), "UTF-8"), new String(readBlob(in), "UTF-8")});
				if (!readOk(in))
					return;
				secureConnection.getOutputStream().writeBytes("<ok>\n");
			} catch (Exceptions.InvalidCredentialsException e) {
				return; // not logged in yet
			} catch (Exception e) {
				Log.e("Comm", "getMessages", e);
				return;
			} finally {
				secureConnection.closeOnThread();
			}
			Settings settings = new Settings(context);
			for (String[] m : received) {
				Message message = new Message(context, Message.typeStringToInt_incomming(m[1]));
				message.setText(m[2].split("<splitter>")[0]);
				message.setSource(m[0]);
				try {
					MessageHandler.handle(message, context);
				} catch (Exception e) {
					Log.e("Comm", "handling a message from " + m[0], e);
					settings.setDHStatusById(m[0], Settings.DHStatus.ON_ERROR);
				}
			}
		}

	}

	public class Messenger {

		public void downloadContent(Message pending, ChatView chatView) {
			download(pending, null, chatView);
		}

		public void downloadContent(Message pending, MessageComponent messageComponent) {
			download(pending, messageComponent, null);
		}

		/**
		 * Stores the message as a pending item and starts BGService, which sends the pending
		 * outgoing items when it starts.
		 */
		public void sendMessage(Message message, ChatView chatView) {
			new Settings(context).savePendingItem(message);
			context.startService(new Intent(context, BGService.class));
		}

		/**
		 * Fetches a picture (type 2) or record (type 4) named by a pending item on a thread,
		 * decrypts it, writes it under DecodedImagePath/DecodedRecordsPath, drops the pending item
		 * and shows the message in the open chat, or only stores it when no chat is given. One
		 * download at a time; an item that is no longer pending is skipped.
		 */
		private void download(final Message pending, final MessageComponent messageComponent, final ChatView chatView) {
			new Thread() {
				@Override
				public void run() {
					synchronized (Messenger.class) {
						try {
							downloadNow(pending, messageComponent, chatView);
						} catch (Exception e) {
							Log.e("Comm", "downloadContent", e);
						}
					}
				}
			}.start();
		}

		private void downloadNow(Message pending, final MessageComponent messageComponent, final ChatView chatView) throws Exception {
			Settings settings = new Settings(context);
			String source = pending.getSource();
			Message item = null;
			for (Message p : settings.getPendingItems()) {
				if (p.getType() == pending.getType() && p.getSource().equals(source) && p.getText().equals(pending.getText())) {
					item = p;
				}
			}
			if (item == null) {
				return;
			}
			SecureConnection connection = open("<downloadContent>", true, source, pending.getText());
			DataInputStream in = new DataInputStream(connection.getInputStream());
			byte[] blob = readBlob(in);
			if (!readOk(in)) {
				connection.close();
				throw new IOException("content " + pending.getText() + " not downloaded");
			}
			connection.getOutputStream().writeBytes("<ok>\n");
			connection.close();
			// the encrypted name is the shortest prefix that decrypts
			CryptoMessage crypto = new CryptoMessage();
			String name = null;
			int k = 16;
			for (; name == null && k <= blob.length; k++) {
				try {
					name = new String(crypto.decrypt(source, Arrays.copyOf(blob, k)), "UTF-8");
				} catch (GeneralSecurityException e) {
					// not the end of the name yet
				}
			}
			if (name == null) {
				throw new GeneralSecurityException("content " + pending.getText() + " not decryptable");
			}
			byte[] data = crypto.decrypt(source, Arrays.copyOfRange(blob, k - 1, blob.length));
			boolean picture = pending.getType() == 2;
			if (name.length() == 0) {
				name = System.currentTimeMillis() + (picture ? ".jpg" : ".3gp");
			}
			File file = new File(picture ? Settings.DecodedImagePath : Settings.DecodedRecordsPath, new File(name).getName());
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			final Message m = new Message(context, pending.getType());
			m.setSource(source);
			m.setText(pending.getText());
			if (picture) {
				m.setImageURI(file.getAbsolutePath());
			} else {
				m.setRecordURI(file.getAbsolutePath());
			}
			m.setIsDownloaded(true);
			m.setAnimated(true);
			m.setTime();
			settings.deletePendingItem(item);
			if (messageComponent == null && chatView == null) {
				// replaces the row MessageHandler stored before the download
				Messages messages = new Messages(context);
				for (Message old : messages.getItems(Long.valueOf(source))) {
					if (old.getType() == m.getType() && !old.isDownloaded() && m.getText().equals(old.getText())) {
						messages.deleteItem(old);
					}
				}
				settings.saveMessage(m, Long.valueOf(source));
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (messageComponent != null) {
						messageComponent.addMessage(m);
					} else {
						chatView.addMessage(m);
					}
				}
			});
		}
	}

	/**
	 * Local decryption of received messages.
	 */
	public class CryptoMessage {

		/**
		 * Decrypts what the sender encrypted with my RSA public key.
		 */
		public byte[] decryptPublic(byte[] c) throws UnsupportedEncodingException {
			RsaKey rsaKey;
			try {
				rsaKey = new Settings(context).loadCurrentRSAKey();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("RSA key not readable", e);
			}
			if (rsaKey == null) {
				throw new IllegalStateException("no RSA key saved");
			}
			return new RSA().decrypt(rsaKey.getPrivateKey(), c);
		}

		/**
		 * Every type is encrypted alike, so the type does not change the decryption.
		 */
		public byte[] decrypt(String source, byte[] content, int type) throws Exception {
			return decrypt(source, content);
		}

		/**
		 * Decrypts with the AES key of the source; the IV is the partner's MAC, or the source id
		 * when no MAC is known (as the sender encrypts).
		 */
		public byte[] decrypt(String source, byte[] content) throws Exception {
			Settings settings = new Settings(context);
			MAC mac = settings.getMacsById(Long.valueOf(source));
			String iv = (mac != null) ? mac.getPartnerMac() : source;
			return new AES(AES.AES_DEFAULT_MODE).decrypt(settings.readAesKeyById(source), iv, content);
		}
	}

	public class KeyExchange {

		/**
		 * Fetches the public key of uid, then sends my legacy standard key, RSA-encrypted with
		 * it, as an inbox message of type 7.
		 */
		public void sendKey(final long uid, Context ctx) {
			SecureIO.ResultHandler rh = new SecureIO.ResultHandler() {
				@Override
				public void onResult(boolean result) {
					try {
						Settings settings = new Settings(context);
						byte[] key = settings.getMessagePasswd().getBytes("UTF-8");
						relay(uid, 7, new RSA().encrypt(settings.getRsaKeyById(uid).getPublicKey(), key));
					} catch (Exception e) {
						Log.e("Comm", "sendKey", e);
					}
				}
			};
			try {
				new SecureIO().new RsaIO(new SecureIO.RsaIOOperation(SecureIO.RsaIOOperation.IdRsaRequest), ctx, rh, (int) uid).send();
			} catch (Exception e) {
				Log.e("Comm", "sendKey", e);
			}
		}

		/**
		 * Asks tuid for its standard key: an empty inbox message of type 9.
		 */
		public void sendKeyRequest(final long tuid) {
			new Thread() {
				@Override
				public void run() {
					try {
						relay(tuid, 9, new byte[0]);
					} catch (Exception e) {
						Log.e("Comm", "sendKeyRequest", e);
					}
				}
			}.start();
		}

		private void relay(long target, int type, byte[] payload) throws Exception {
			SecureConnection connection = open("<relay>", true, String.valueOf(target), String.valueOf(type));
			writeBlob(connection, payload);
			boolean ok = readOk(new DataInputStream(connection.getInputStream()));
			connection.close();
			if (!ok) {
				throw new IOException("relay " + type + " to " + target + " refused");
			}
		}
	}

	public class ProfileDataManager {

		/**
		 * Uploads the own alias; runs in the background (the caller is on the UI thread).
		 */
		public void sendAlias(Activity activity, final String alias) {
			new Thread() {
				public void run() {
					try {
						SecureConnection connection = open("<sendAlias>", true);
						writeBlob(connection, alias.getBytes("UTF-8"));
						if (readOk(new DataInputStream(connection.getInputStream()))) {
							new Settings(context).saveAlias(alias);
						}
						connection.close();
					} catch (Exception e) {
						Log.e("ProfileDataManager", "sendAlias", e);
					}
				}
			}.start();
		}

		/**
		 * The own alias, also when the server has none (empty).
		 */
		public void downloadAlias(Activity activity, DownloadAliasResultHandler handler) {
			downloadAlias(handler, new Settings(context).getID(), true);
		}

		/**
		 * A contact's alias; an empty one (none on the server) is not handed on, so the local alias stays.
		 */
		public void downloadAlias(Activity activity, DownloadAliasResultHandler handler, String targetId) {
			downloadAlias(handler, targetId, false);
		}

		private void downloadAlias(final DownloadAliasResultHandler handler, final String targetId, final boolean evenEmpty) {
			new Thread() {
				public void run() {
					try {
						SecureConnection connection = open("<downloadAlias>", true, targetId);
						DataInputStream in = new DataInputStream(connection.getInputStream());
						String alias = new String(readBlob(in), "UTF-8");
						if (readOk(in) && (evenEmpty || alias.length() > 0)) {
							handler.onAliasDownloaded(alias);
						}
						connection.close();
					} catch (Exception e) {
						Log.e("ProfileDataManager", "downloadAlias", e);
					}
				}
			}.start();
		}

		public void getLastOnline(final ChatView chatView, final long id) {
			new Thread() {
				public void run() {
					long time = lastOnline(id);
					if (time > 0) {
						chatView.setLastOnline(time);
					}
				}
			}.start();
		}

		public void getLastOnline(final LastOnlineResultHandler handler, final long id) {
			new Thread() {
				public void run() {
					long time = lastOnline(id);
					if (time > 0) {
						handler.onResult(id, time);
					}
				}
			}.start();
		}

		/**
		 * Epoch ms of the user's last activity, 0 when never or on failure.
		 */
		private long lastOnline(long id) {
			try {
				SecureConnection connection = open("<lastOnline>", true, Long.toString(id));
				DataInputStream in = new DataInputStream(connection.getInputStream());
				long time = in.readLong();
				boolean ok = readOk(in);
				connection.close();
				return ok ? time : 0;
			} catch (Exception e) {
				Log.e("ProfileDataManager", "lastOnline", e);
				return 0;
			}
		}

		/**
		 * Stores the contact's photo in the ProfilePhotos table (read by ActionBarComponent) and as
		 * REDMSGR/id/encryptedProfilePhoto.jpg (read by ChatView), then refreshes a ChatView.
		 */
		public void downloadProfileImage(final Activity activity, final long id) {
			new Thread() {
				public void run() {
					try {
						SecureConnection connection = open("<downloadProfileImage>", true, Long.toString(id));
						DataInputStream in = new DataInputStream(connection.getInputStream());
						byte[] photo = readBlob(in);
						boolean ok = readOk(in);
						connection.close();
						if (ok && photo.length > 0) {
							new Settings(context).setProfileImageById(id, photo);
							File dir = new File(Environment.getExternalStorageDirectory() + File.separator
									+ Settings.getAppDirName() + File.separator + id);
							dir.mkdirs();
							FileOutputStream out = new FileOutputStream(new File(dir, "encryptedProfilePhoto.jpg"));
							out.write(photo);
							out.close();
							if (activity instanceof ChatView) {
								((ChatView) activity).refreshProfileImage();
							}
						}
					} catch (Exception e) {
						Log.e("ProfileDataManager", "downloadProfileImage", e);
					}
				}
			}.start();
		}

		/**
		 * Called on a worker thread; the records go to the listener as the server sends them.
		 */
		public void searchByValue(Activity activity, String value, SearchFragment.SearchResultListener listener) {
			try {
				SecureConnection connection = open("<search>", true);
				writeBlob(connection, value.getBytes("UTF-8"));
				DataInputStream in = new DataInputStream(connection.getInputStream());
				byte[] records = readBlob(in);
				boolean ok = readOk(in);
				connection.close();
				if (ok) {
					listener.onSearchResult(records);
				}
			} catch (Exception e) {
				Log.e("ProfileDataManager", "searchByValue", e);
			}
		}

		/**
		 * Called on a worker thread, once per phone number; a number the server knows becomes an
		 * importable contact.
		 */
		public void importContactByPhoneNumber(ImportFromContacts activity, Contact contact) {
			try {
				SecureConnection connection = open("<phoneLookup>", true);
				writeBlob(connection, contact.getPhoneNumber().getBytes("UTF-8"));
				DataInputStream in = new DataInputStream(connection.getInputStream());
				long uid = in.readLong();
				if (readOk(in) && uid >= 0) {
					contact.setID(uid);
					activity.addImportedContact(contact);
				}
				connection.close();
			} catch (Exception e) {
				Log.e("ProfileDataManager", "importContactByPhoneNumber", e);
			} finally {
				activity.nextConnectionFinish();
			}
		}

		public void sendNowOnline() {
			new Thread() {
				public void run() {
					try {
						SecureConnection connection = open("<nowOnline>", true);
						readOk(new DataInputStream(connection.getInputStream()));
						connection.close();
					} catch (Exception e) {
						Log.e("ProfileDataManager", "sendNowOnline", e);
					}
				}
			}.start();
		}
	}

	public class ServerInformations {

		public void getOnlineUsersCount(final ContactList contactList) {
			new Thread() {
				public void run() {
					try {
						SecureConnection connection = open("<onlineUsersCount>", true);
						DataInputStream in = new DataInputStream(connection.getInputStream());
						long count = in.readLong();
						if (readOk(in)) {
							contactList.setOnlineUsersCount(count);
						}
						connection.close();
					} catch (Exception e) {
						Log.e("ServerInformations", "getOnlineUsersCount", e);
					}
				}
			}.start();
		}
	}

	public class PushManager {

		/**
		 * Called on Push's registration thread.
		 */
		public void sendPushRegistration(String regid, Context ctx) {
			try {
				SecureConnection connection = open("<pushRegistration>", true, regid);
				readOk(new DataInputStream(connection.getInputStream()));
				connection.close();
			} catch (Exception e) {
				Log.e("PushManager", "sendPushRegistration", e);
			}
		}
	}

	public static interface DownloadAliasResultHandler {
		void onAliasDownloaded(String alias);
	}

	public static interface LastOnlineResultHandler {
		void onResult(long id, long timestamp);
	}
}
