package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.garvarix.red_messenger.account.Credentials;
import com.garvarix.red_messenger.communicate.SecureConnection;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.crypt.rsa.RSA;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;
import com.garvarix.red_messenger.exceptions.Exceptions;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.MessageComponent;
import com.garvarix.red_messenger.fragments.SearchFragment;
import com.garvarix.red_messenger.message_handler.MessageHandler;
import com.garvarix.red_messenger.sql.Types.Contact;
import com.garvarix.red_messenger.sql.Types.MAC;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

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
		SecureConnection connection = new SecureConnection(context);
		connection.start();
		Settings settings = new Settings(context);
		StringBuilder head = new StringBuilder(operation).append('\n');
		if (withCredentials) {
			Credentials.isValidLoggedin(settings.getID(), settings.getOAUTH());
			head.append(settings.getOAUTH()).append('\n').append(settings.getID()).append('\n');
		}
		for (String line : lines)
			head.append(line).append('\n');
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
					received.add(new String[] {readString(in), readString(in), readString(in)});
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
					settings.setDHStatusById(m[0], -1);
				}
			}
		}

		/**
		 * Reads an int length and that many bytes of UTF-8 text.
		 */
		private String readString(DataInputStream in) throws IOException {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return new String(b, "UTF-8");
		}
	}

	public class Messenger {

		public void downloadContent(Message pending, ChatView chatView) {
			// server operation: filled with the stand-in server's protocol
		}

		public void downloadContent(Message pending, MessageComponent messageComponent) {
			// server operation: filled with the stand-in server's protocol
		}

		public void sendMessage(Message message, ChatView chatView) {
			// server operation: filled with the stand-in server's protocol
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

		public void sendKey(long uid, Context ctx) {
			// server operation: filled with the stand-in server's protocol
		}

		public void sendKeyRequest(long tuid) {
			// server operation: filled with the stand-in server's protocol
		}
	}

	public class ProfileDataManager {

		public void sendAlias(Activity activity, String alias) {
			// server operation: filled with the stand-in server's protocol
		}

		public void downloadAlias(Activity activity, DownloadAliasResultHandler handler) {
			// server operation: filled with the stand-in server's protocol
		}

		public void downloadAlias(Activity activity, DownloadAliasResultHandler handler, String targetId) {
			// server operation: filled with the stand-in server's protocol
		}

		public void getLastOnline(ChatView chatView, long id) {
			// server operation: filled with the stand-in server's protocol
		}

		public void getLastOnline(LastOnlineResultHandler handler, long id) {
			// server operation: filled with the stand-in server's protocol
		}

		public void downloadProfileImage(Activity activity, long id) {
			// server operation: filled with the stand-in server's protocol
		}

		public void searchByValue(Activity activity, String value, SearchFragment.SearchResultListener listener) {
			// server operation: filled with the stand-in server's protocol
		}

		public void importContactByPhoneNumber(ImportFromContacts activity, Contact contact) {
			// server operation: filled with the stand-in server's protocol
		}

		public void sendNowOnline() {
			// server operation: filled with the stand-in server's protocol
		}
	}

	public class ServerInformations {

		public void getOnlineUsersCount(ContactList contactList) {
			// server operation: filled with the stand-in server's protocol
		}
	}

	public class PushManager {

		public void sendPushRegistration(String regid, Context ctx) {
			// server operation: filled with the stand-in server's protocol
		}
	}

	public static interface DownloadAliasResultHandler {
		void onAliasDownloaded(String alias);
	}

	public static interface LastOnlineResultHandler {
		void onResult(long id, long timestamp);
	}
}
