/*
 * Keeps the messenger's persistent state in one place: a private SharedPreferences file, small
 * encrypted files on external storage and in the app's private file area, and thin wrappers around
 * the SQL table helpers for messages, contacts, keys and photos. The constructor builds every
 * path, opens the preferences and then derives a chain of passwords. The value from
 * Crypto.decodeSP() decrypts the private-password file, and that private password becomes the key
 * for the ID, target, OAuth, message and key files. The stored RSA key pair is AES-encrypted into
 * a preference using a SHA-256 hash of the private password and the current ID. Per-partner DH
 * progress is kept as an int preference and announced through a local broadcast.
 */
package com.garvarix.red_messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.crypt.hash.HashGen;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;
import com.garvarix.red_messenger.sql.Types.AESKey;
import com.garvarix.red_messenger.sql.Types.Contact;
import com.garvarix.red_messenger.sql.Types.DHValues;
import com.garvarix.red_messenger.sql.Types.MAC;
import com.garvarix.red_messenger.sql.Types.ProfilePhoto;
import com.garvarix.red_messenger.sql.tables.AESKEYS;
import com.garvarix.red_messenger.sql.tables.Contacts;
import com.garvarix.red_messenger.sql.tables.DHExchangeValues;
import com.garvarix.red_messenger.sql.tables.MACs;
import com.garvarix.red_messenger.sql.tables.Messages;
import com.garvarix.red_messenger.sql.tables.PendingItems;
import com.garvarix.red_messenger.sql.tables.ProfilePhotos;
import com.garvarix.red_messenger.sql.tables.RSAKeys;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Each instance carries its own editor and its own copies of the derived passwords, so a password
 * change made through one instance is not seen by others created earlier.
 */
public class Settings {
	/**
	 * Both endpoint values are static and not final, so any assignment changes them for every
	 * Settings instance in the process.
	 */
	public static String server = "chat-server.example";
	public static int port = 23101;
	public static String USERID = "user_id";
	public static String TARGETID = "target_id";
	public static String CHARSET = "UTF-8";
	/**
	 * sf is filled by getSharedPreferences() and edit is taken from it once in the constructor;
	 * every setter writes through that single editor and commits straight away.
	 */
	Context context;
	SharedPreferences sf;
	SharedPreferences.Editor edit;
	/**
	 * These start empty and are overwritten in the constructor with the private password; if that
	 * password cannot be read they all become null.
	 */
	private String oAuthPasswd = "";
	private String idPasswd = "";
	private String messageStorePasswd = "";
	private String privatePass = "";
	private String contactsPasswd = "";
	private String garvarixPasswd = "";
	private boolean loggedIN = false;
	public static final boolean debug = true;
	/**
	 * The ID, target, OAuth, message, pending, contact and profile-photo files live under the app
	 * directory on external storage, while the two password files are opened with
	 * openFileInput/openFileOutput in the app's private file area.
	 */
	static String idFileName = "iD.dat";
	static String oAuthFileName = "oAuth.dat";
	static String targetFileName = "target.dat";
	static String messageFileName = "messages.dat";
	static String pendingItemsFileName = "pendingItems.dat";
	static String messagePassFileName = "pairPass.dat";
	static String privatePassFileName = "privatePass.dat";
	static String contactsFileName = "Contacts.dat";
	static String profilePhotoFileName = "ProfilePhoto.dat";

	private static String appDirName = "REDMSGR";

	public static String getAppDirName() {
		return appDirName;
	}

	File idFile;
	File targetFile;
	File oAuthFile;
	File messageFile;
	File pendingItemsFile;
	File messagePassFile;
	File privatePassFile;
	File contactsFile;
	File profilePhotoFile;
	public static int RESULT_LOAD_IMAGE = 101;
	public static final boolean testActivity = false;
	public static int CHATVIEW_IMG_WIDTH = 175;
	public static int CHATVIEW_IMG_HEIGHT = 290;
	public static int ab_color = 0xff440000;
	public static int messagesShownStep = 25;
	public static String newMessageBroadcast = "new Message";
	public static String homeImageUrl = "http://chat-server.example/messenger/redImage.png";
	public static int socketTimeOut = 1000*40;
	/**
	 * Built once when the class loads, and each ends in a separator so callers can append a file
	 * name directly; the constructor creates the same four directories.
	 */
	public static String EncodedImagePath = Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + "encodedPictures" + File.separator;
	public static String DecodedImagePath = Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + "decodedPictures" + File.separator;
	public static String EncodedRecordsPath = Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + "encodedRecords" + File.separator;
	public static String DecodedRecordsPath = Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + "decodedRecords" + File.separator;

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public Settings(Context context) {
		this.context = context;

		File dir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName);
		File encodedPictures = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator +"encodedPictures");
		File decodedPictures = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator +"decodedPictures");
		File encodedRecords = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator +"encodedRecords");
		File decodedRecords = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator +"decodedRecords");
		// mkdirs also creates missing parents; every result is ignored, hence the suppression
		// annotation, so a failed creation only shows up later as a logged write error.
		dir.mkdirs();
		encodedPictures.mkdirs();
		encodedPictures.mkdir();
		decodedPictures.mkdirs();
		decodedPictures.mkdir();
		encodedRecords.mkdirs();
		encodedRecords.mkdir();
		decodedRecords.mkdirs();
		decodedRecords.mkdir();

		profilePhotoFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator + profilePhotoFileName);
		idFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator + idFileName);
		targetFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator + targetFileName);
		oAuthFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator + oAuthFileName);
		messageFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ messageFileName);
		pendingItemsFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ pendingItemsFileName);
		contactsFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ contactsFileName);
		// getFileStreamPath resolves the same private location that openFileInput uses, which lets
		// deleteAPPData remove these two files as plain File objects.
		messagePassFile = context.getFileStreamPath(messagePassFileName);
		privatePassFile = context.getFileStreamPath(privatePassFileName);
		// sf has to be set before the editor can be taken from it on the next line.
		getSharedPreferences();
		edit = sf.edit();

		// The order matters: the decodeSP value is the key for the private-password file, and the
		// private password read with it then keys every other encrypted file.
		garvarixPasswd = Crypto.decodeSP();
		privatePass = getPrivatePasswd();
		oAuthPasswd = privatePass;
		idPasswd = privatePass;
		messageStorePasswd = privatePass;
		contactsPasswd = privatePass;
	}

    /**
     * commit() writes synchronously, so the value is stored before this returns; both overloads
     * share the one editor.
     */
    public void set(String type, boolean value) {
		edit.putBoolean(type, value);
		edit.commit();
	}

	public void set(String type, String value) {
		edit.putString(type, value);
		edit.commit();
	}

	public boolean getBoolean(String type, boolean value) {
		return sf.getBoolean(type, value);
	}

	/**
	 * Returns "" for a missing key, so an unset entry and an empty stored string look the same to
	 * callers.
	 */
	public String getString(String type) {
		return sf.getString(type, "");
	}

	/**
	 * Reads the whole file into an array sized from its length, decrypts it with a key from
	 * idPasswd and decodes UTF-8. It returns null on any failure, such as a missing file or a
	 * wrong key, and logs only when debug is set.
	 */
	public String getID() {
		String re = null;
		try {
			FileInputStream fin = new FileInputStream(idFile);
			byte[] fileContent = new byte[(int) idFile.length()];
			fin.read(fileContent);
			byte[] yourKey = Crypto.generateKey(idPasswd);
			byte[] decodedData = Crypto.decodeFile(yourKey, fileContent);
			re = new String(decodedData, "UTF-8");
			fin.close();
		} catch (Exception e) {
			String out = e.toString() + "\n";
			StackTraceElement[] STE = e.getStackTrace();
			for (int i = 0; i < STE.length; i++) {
				out += STE[i].toString() + "\n";
			}
			if (debug)
				Log.e("Crypto iD Read", out);
		}
		return re;
	}

	/**
	 * FileOutputStream without the append flag truncates, so the file always holds exactly the
	 * last ID written, encrypted as one block.
	 */
	public void setID(String id) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(idFile));

			byte[] yourKey = Crypto.generateKey(idPasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, id.getBytes(CHARSET));

			bos.write(fileBytes);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			String out = e.toString() + "\n";
			StackTraceElement[] STE = e.getStackTrace();
			for (int i = 0; i < STE.length; i++) {
				out += STE[i].toString() + "\n";
			}
			if (debug)
				Log.e("Crypto iD Write", out);
		}
	}

	/**
	 * Uses the same idPasswd key as the ID file, so both become unreadable together if the private
	 * password changes.
	 */
	public String getTarget() {
		String re = null;
		try {
			FileInputStream fin = new FileInputStream(targetFile);
			byte[] fileContent = new byte[(int) targetFile.length()];
			fin.read(fileContent);
			byte[] yourKey = Crypto.generateKey(idPasswd);
			byte[] decodedData = Crypto.decodeFile(yourKey, fileContent);
			re = new String(decodedData, "UTF-8");
			fin.close();
		} catch (Exception e) {
			String out = e.toString() + "\n";
			StackTraceElement[] STE = e.getStackTrace();
			for (int i = 0; i < STE.length; i++) {
				out += STE[i].toString() + "\n";
			}
			if (debug)
				Log.e("Crypto target Read", out);
		}
		return re;
	}

	/**
	 * Replaces the whole target file; failures are logged with the exception rather than a
	 * hand-built stack trace.
	 */
	public void setTarget(String id) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(targetFile));

			byte[] yourKey = Crypto.generateKey(idPasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, id.getBytes(CHARSET));

			bos.write(fileBytes);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			Log.e("Crypto target", "Write", e);
		}
	}

	/**
	 * Reads from the Messages table, not from the preview file written by saveLastMessage.
	 */
	public Message getLastMessage(long uid) {
		Messages messages = new Messages(context);
		return messages.getLastItem(uid);
	}
	
	/**
	 * Builds one record as type<type>payload<text or url>time<time><message>. For example type 0,
	 * text "hi" and time 5 give "0<type>hi<text>5<time><message>". Types 0 and 1 store text, 2 and
	 * 3 the image URI, and 4 and 5 the record URI. Any other type stores only "<type>" and
	 * "<message>". The file "<uid>previewmessages.dat" is overwritten, so it holds a single
	 * encrypted record.
	 */
	public void saveLastMessage(Message message,long uid){
		// store the message as preview for this contact
		String out = "";
		File messageFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ Long.valueOf(uid).toString() + "preview" + messageFileName);
			int i = message.getType();
			out += message.getType() + "<type>";
			switch (i) {
				case 0:
				case 1:
					out += message.getText().concat("<text>");
					out += (Long.valueOf(message.getTime()).toString())
							.concat("<time>");
					break;
	
				case 2:
				case 3:
					out += message.getImageURI().concat("<url>");
					out += (Long.valueOf(message.getTime()).toString())
							.concat("<time>");
					break;
	
				case 4:
				case 5:
					out += message.getRecordURI().concat("<url>");
					out += (Long.valueOf(message.getTime()).toString())
							.concat("<time>");
					break;
				}
			out += "<message>";
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(messageFile,false));

			byte[] yourKey = Crypto.generateKey(messageStorePasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, out.getBytes(CHARSET));

			bos.write(fileBytes);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			Log.e("Crypto Messages Write", "Error", e);
		}
		
	}
	
	/**
	 * Returns whatever Messages.addItem returns.
	 */
	public long saveMessage(Message message,long uid){
		Messages messages = new Messages(context);
		return messages.addItem(message);
	}

	/**
	 * Method is not being used anymore, implementation stores messages in a db
	 * @param messages
	 */
	@Deprecated
	public void setMessages(ArrayList<Message> messages) {
		@SuppressWarnings("unchecked")
		ArrayList<Message> copy = (ArrayList<Message>) messages.clone();
		String out = "";
		for (Message m : copy) {
			int i = m.getType();
			out += m.getType() + "<type>";
			switch (i) {
			case 0:
			case 1:
				out += m.getText().concat("<text>");
				out += (Long.valueOf(m.getTime()).toString())
						.concat("<time>");
				break;

			case 2:
			case 3:
				out += m.getImageURI().concat("<url>");
				out += (Long.valueOf(m.getTime()).toString())
						.concat("<time>");
				break;

			case 4:
			case 5:
				out += m.getRecordURI().concat("<url>");
				out += (Long.valueOf(m.getTime()).toString())
						.concat("<time>");
				break;
			}
			out += "<message>";
			try {
				Thread.sleep(10);
			} catch (Exception e) {

			}
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(messageFile));

			byte[] yourKey = Crypto.generateKey(messageStorePasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, out.getBytes(CHARSET));

			bos.write(fileBytes);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			Log.e("Crypto Messages Write", "Error", e);
		}
	}

	/**
	 * Passes i as the second argument of Messages.getItems alongside the contact uid.
	 */
	public ArrayList<Message> getMessagesPart(int i,long uid) {
		Messages messages = new Messages(context);
		return messages.getItems(uid,i);
	}

	/**
	 * Appends one record "<padding>type<type>content<encryptedContent>now<time><message>" to
	 * <uid>/encryptedMessages.dat. Each call encrypts and appends its own block, and the timestamp
	 * is the time of saving. The outer catch swallows the UTF-8 conversion exception without
	 * logging.
	 */
	public void saveEncryptedMessage(long uid, byte[] encodedMessage,String type){
		try {
			String out = "<padding>" + type + "<type>" + new String(encodedMessage, "UTF-8") + "<encryptedContent>" + System.currentTimeMillis() + "<time><message>";
			
			File encodedMessageDir = new File(Environment.getExternalStorageDirectory()
					+ File.separator + appDirName + File.separator
					+ Long.valueOf(uid).toString());
			encodedMessageDir.mkdirs();
			
			File encodedMessageFile = new File(Environment.getExternalStorageDirectory()
					+ File.separator + appDirName + File.separator
					+ Long.valueOf(uid).toString() + File.separator + "encryptedMessages.dat");
			
			try {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(encodedMessageFile,true));

				byte[] yourKey = Crypto.generateKey(messageStorePasswd);

				byte[] fileBytes = Crypto.encodeFile(yourKey, out.getBytes(CHARSET));

				bos.write(fileBytes);
				bos.flush();
				bos.close();
			} catch (Exception e) {
				Log.e("Crypto Messages Write", "Error", e);
			}
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Decrypts the whole per-contact file, deletes it, then splits it on "<message>". Each record
	 * is decrypted with Comm.CryptoMessage using the uid. Records that fail are re-appended
	 * through saveEncryptedMessage, so they form a fresh file for a later retry, now stamped with
	 * the current time. It returns only the messages that decrypted, or an empty list.
	 */
	public ArrayList<Message> getEncryptedMessages(long uid){
		ArrayList<Message> messages = new ArrayList<Message>();
		File messageFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ Long.valueOf(uid).toString() + File.separator + "encryptedMessages.dat");

		String in = "";

		try {
			FileInputStream fin = new FileInputStream(messageFile);
			byte[] fileContent = new byte[(int) messageFile.length()];
			fin.read(fileContent);

			byte[] yourKey = Crypto.generateKey(messageStorePasswd);

			byte[] decodedData = Crypto.decodeFile(yourKey, fileContent);

			in = new String(decodedData, CHARSET);

			fin.close();
		} catch (Exception e) {
			Log.e("Crypto Messages Read", "Read", e);
		}
		// The file is deleted even when reading failed, and before parsing, so the records
		// re-saved below start a new file instead of joining the old ones.
		messageFile.delete();
		if(in != null){
			String[] rem;
		if(in!=null&&in.contains("<message>")){
			rem = in.split("<message>");

			String type;
			byte[] encryptedContent;
			String timeString;
			for(int i = 0; i < rem.length ; i++){
			// Trace for "<padding>0<type>XYZ<encryptedContent>123<time>": text after "<padding>"
			// gives "0<type>...", so the type is "0", the content "XYZ" and the time "123".
			String rem1 = rem[i].split("<padding>")[1];
			type = rem1.split("<type>")[0];
			rem1 = rem1.split("<type>")[1];
			String[] remArray = rem1.split("<encryptedContent>");
			encryptedContent = remArray[0].getBytes();
			timeString = remArray[1].split("<time>")[0];
			
			// Integer.valueOf throws NumberFormatException on a non-numeric type, and nothing here
			// catches it.
			Message m1 = new Message(context, Integer.valueOf(type));

			try {
				String messageContent = new String(new Comm(context).new CryptoMessage().decrypt(
											Long.valueOf(uid).toString(),
											encryptedContent),CHARSET);
				m1.setText(messageContent);
				m1.setSource(Long.valueOf(uid).toString());
				m1.setTarget(Long.valueOf(uid).toString());
				m1.setTime(Long.valueOf(timeString));
				messages.add(m1);
				
			} catch (Exception e) {
				Log.e("Settings","Encrypted Messages",e);
				saveEncryptedMessage(uid, encryptedContent, type);
			}
			}
		}
		}
		
		return messages;
	}

	public ArrayList<Message> getMessages(long uid) {
		Messages messages = new Messages(context);
		return messages.getItems(uid); 
		
	}
	
    /**
     * Returns true whatever Contacts.addItem does.
     */
    public boolean addContact(Contact contact) {
    		Contacts contacts = new Contacts(context);
    		contacts.addItem(contact);
            return true;
    }

    public ArrayList<Contact> getContacts() {
    		Contacts contacts = new Contacts(context);
    		return contacts.getContacts();
    }
    
    /**
     * Updates the alias of a contact.
     * 
     * @param contact
     * @return
     */
    public long updateContact(Contact contact) {
    		Contacts contacts = new Contacts(context);
    		return contacts.updateContactAlias(contact);
    }
    
    /**
     * You can delete a contact if you have it from #getContacts();
     * @param contact
     * @return
     */
    public boolean deleteContact(Contact contact) {
    		// Delegates by ID, so only contact.getID() matters here.
    		return deleteContact(contact.getID());
    }
    
    /** 
     * Deletes a Contact if it is in DB.
     * 
     * @param userID
     * @return true if succes
     */
    public boolean deleteContact(long userID) {
    		Contacts contacts = new Contacts(context);
    		return contacts.deleteItem(userID);
    }
    
    /**
     * Boxes the ID because the table's getItem takes a Long.
     */
    public Contact getContact(long userID) {
		Contacts contacts = new Contacts(context);
		return contacts.getItem(Long.valueOf(userID));
    }

    /**
     * This Method isn't being used anymore,
     * implementation stores contacts in a db
     * 
     * @param contacts
     */
    @Deprecated
	public void setContacts(ArrayList<Contact> contacts) {
		Iterator<Contact> it = contacts.iterator();
		String out = "";

		while (it.hasNext()) {
			Contact contact = it.next();
			out += "<padding>";
			out += contact.getID() + "<id>";
			out += contact.getAlias() + "<alias>";
			out += "pictureID" + "<picture>";
			out += "status" + "<status>";
			out += "<contact>";
		}

		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(contactsFile));

			byte[] yourKey = Crypto.generateKey(contactsPasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, out.getBytes(CHARSET));

			bos.write(fileBytes);
			bos.flush();
			bos.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Only the OAuth file is removed; the ID and password files remain.
	 */
	public void deleteOAUTH() {
		oAuthFile.delete();

	}

	/**
	 * Same read-decrypt-decode path as getID but keyed by oAuthPasswd; null on failure.
	 */
	public String getOAUTH() {
		String re = null;
		try {
			FileInputStream fin = new FileInputStream(oAuthFile);
			byte[] fileContent = new byte[(int) oAuthFile.length()];
			fin.read(fileContent);

			byte[] yourKey = Crypto.generateKey(oAuthPasswd);

			byte[] decodedData = Crypto.decodeFile(yourKey, fileContent);

			re = new String(decodedData, "UTF-8");

			fin.close();
		} catch (Exception e) {
			Log.e("Settings", "Crypto oAuth READ", e);
		}
		return re;
	}

	/**
	 * Overwrites the OAuth file with the token encrypted under oAuthPasswd.
	 */
	public void setOAUTH(String oAUTH) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(oAuthFile));

			byte[] yourKey = Crypto.generateKey(oAuthPasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, oAUTH.getBytes(CHARSET));

			bos.write(fileBytes);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			Log.e("Settings", "Crypto oAuth WRITE", e);
		}
	}

	/**
	 * Returns the value from PendingItems.addItem.
	 */
	public long savePendingItem(Message message) {
		PendingItems pendingItems = new PendingItems(context);
		return pendingItems.addItem(message);
	}

	/**
	 * This Method is not being used anymore. Implementation stores the data in a db anymore.
	 * 
	 * @param pendings
	 */
	@Deprecated
	public void setPendingItems(ArrayList<Message> pendings) {		
	}
	
	/**
	 * Returns true whether or not a row was deleted.
	 */
	public boolean deletePendingItem(Message message) {
		PendingItems pendingItems = new PendingItems(context);
		pendingItems.deleteItem(message);
		return true;
	}

	public ArrayList<Message> getPendingItems() {
		PendingItems pendingItems = new PendingItems(this.context);
		
		return pendingItems.getItems();
	}

	public void setLoggedIn(boolean b) {
		loggedIN = b;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, so the full content is read
	 * without knowing its length. It decrypts with the private password and returns null on
	 * failure.
	 */
	public String getMessagePasswd() {
		String re = null;
		try {
			FileInputStream fin = context.openFileInput(messagePassFileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];

			int bytesRead = 0;
			while ((bytesRead = fin.read(b)) != -1) {
				bos.write(b, 0, bytesRead);
			}
			byte[] fileContent = bos.toByteArray();

			byte[] yourKey = Crypto.generateKey(privatePass);

			byte[] decodedData = Crypto.decodeFile(yourKey, fileContent);

			re = new String(decodedData, "UTF-8");
		} catch (Exception e) {
			Log.e("Crypto messagePass Read", "read", e);
		}
		return re;
	}

	/**
	 * MODE_PRIVATE replaces any previous content of the file.
	 */
	public void setMessagePasswd(String pass) {
		try {
			FileOutputStream fos = context.openFileOutput(messagePassFileName,
					Context.MODE_PRIVATE);

			byte[] yourKey = Crypto.generateKey(privatePass);

			byte[] fileBytes = Crypto.encodeFile(yourKey, pass.getBytes(CHARSET));

			fos.write(fileBytes);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e("Crypto messagePass Write", "Error", e);
		}
	}

	/**
	 * Keyed by the decodeSP value, not by another stored password. Besides the constructor, the
	 * RSA key methods call it, so the file is read afresh on each call; it returns null if missing
	 * or undecryptable.
	 */
	public String getPrivatePasswd() {
		String re = null;
		try {
			FileInputStream fin = context.openFileInput(privatePassFileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];

			int bytesRead = 0;
			while ((bytesRead = fin.read(b)) != -1) {
				bos.write(b, 0, bytesRead);
			}
			byte[] fileContent = bos.toByteArray();

			byte[] yourKey = Crypto.generateKey(garvarixPasswd);

			byte[] decodedData = Crypto.decodeFile(yourKey, fileContent);

			re = new String(decodedData, "UTF-8");

		} catch (Exception e) {
			String out = e.toString() + "\n";
			StackTraceElement[] STE = e.getStackTrace();
			for (int i = 0; i < STE.length; i++) {
				out += STE[i].toString() + "\n";
			}
			if (debug)
				Log.e("Crypto privatePass Read", out);
		}
		return re;
	}

	/**
	 * Encrypts before opening the file, so a conversion failure leaves the old file intact. Only
	 * after the write does it switch the in-memory OAuth, ID and message passwords to the new
	 * value. Files already written under the old password are not re-encrypted here.
	 */
	public void setPrivatePasswd(String pass) {
		try {
			byte[] yourKey = Crypto.generateKey(garvarixPasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, pass.getBytes(CHARSET));

			FileOutputStream fos = context.openFileOutput(privatePassFileName,
					Context.MODE_PRIVATE);

			fos.write(fileBytes);
			fos.flush();
			fos.close();
			this.privatePass = pass;
			oAuthPasswd = privatePass;
			idPasswd = privatePass;
			messageStorePasswd = privatePass;
		} catch (Exception e) {
			Log.e("Crypto privatePass Write", "Error", e);
		}
	}
	
	 /**
	  * Returns null when the table has no row for the ID; BitmapFactory also yields null if the
	  * stored bytes are not a decodable image.
	  */
	 public Bitmap getProfileImageById(long id) {
		Bitmap bitmap = null;
	     ProfilePhotos pps = new ProfilePhotos(context);
	     ProfilePhoto pp = pps.getItem(Long.valueOf(id)); 
	     if(pp != null) {
		     byte[] data = pp.getProfilePhoto();
		     bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);   
	     }
	     return bitmap;
	 }
	 
    /**
     * Compresses to JPEG at quality 100 before storing, so every stored photo is JPEG bytes.
     */
    public void setProfileImageById(long id, Bitmap bitmap) {
	     ByteArrayOutputStream stream= new ByteArrayOutputStream();
	     bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	     byte[] byteArray = stream.toByteArray();	     
	     ProfilePhoto pp = new ProfilePhoto(id, byteArray);
	     ProfilePhotos pps = new ProfilePhotos(context);
	     pps.addItem(pp);	     
   }
    
    /**
     * Decodes and re-encodes to JPEG so stored bytes have one format whatever was received;
     * imageData must be decodable, otherwise bitmap is null and compress fails.
     */
    public void setProfileImageById(long id, byte[] imageData) {
    		Log.d("Settings","setProfilePhoto");
    		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

   	     ByteArrayOutputStream stream= new ByteArrayOutputStream();
   	     bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
   	     byte[] data = stream.toByteArray();	     
   	     ProfilePhoto pp = new ProfilePhoto(id, data);
   	     ProfilePhotos pps = new ProfilePhotos(context);
   	     pps.addItem(pp);	     
    }


    /**
     * Writes the key followed by "<key>" into <tuid>/keys.dat with append off. The file therefore
     * holds only the most recent key, even though getTargetKeys returns an array.
     */
    public void addTargetKey(long tuid,byte[] key){
    	// add Targetkey to File
		String out = "";
		File targetKeyDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ Long.valueOf(tuid).toString());
		targetKeyDir.mkdirs();
		File targetKeyFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ Long.valueOf(tuid).toString() + File.separator + "keys.dat");
		try {
			out += (new String(key, "UTF-8"));
			out += "<key>";
			
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(targetKeyFile,false));

			byte[] yourKey = Crypto.generateKey(messageStorePasswd);

			byte[] fileBytes = Crypto.encodeFile(yourKey, out.getBytes(CHARSET));

			bos.write(fileBytes);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			Log.e("Crypto Keys Write", "Error", e);
		}
		} catch (UnsupportedEncodingException e) {
			Log.e("Crypto Keys Write", "Error", e);
		}
    }
    
    /**
     * Any read or decrypt failure sends a key request for tuid through Comm and returns null.
     * Otherwise the text is split on "<key>", with trailing empty strings dropped: "abc<key>"
     * gives ["abc"], while "<key>" alone gives an empty array, so keys stays null.
     */
    public String[] getTargetKeys(long tuid){
    	// get all keys
		File targetKeyFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + appDirName + File.separator
				+ Long.valueOf(tuid).toString() + File.separator + "keys.dat");

		String in = null;
		String[] keys = null;

		try {
			FileInputStream fin = new FileInputStream(targetKeyFile);
			byte[] fileContent = new byte[(int) targetKeyFile.length()];
			fin.read(fileContent);

			byte[] yourKey = Crypto.generateKey(messageStorePasswd);

			byte[] decodedData = Crypto.decodeFile(yourKey, fileContent);

			in = new String(decodedData, CHARSET);

			fin.close();
		} catch (Exception e) {
			Comm comm = new Comm(context);
			comm.getKeyExchange().sendKeyRequest(tuid);
			Log.e("Crypto Messages Read", "Read", e);		
		}
		if(in!=null && in.split("<key>").length > 0){
			keys = in.split("<key>");
		}
		return keys;
    }
    @Deprecated
    public void setTargetProfileImageId(long tuid,String ID){
    	edit.putString("profileImageId" + Long.valueOf(tuid).toString(), ID).commit();
    }
    @Deprecated
    public String getTargetProfileImageId(long tuid){
    	String id = "noId";
    	id = sf.getString("profileImageId" + Long.valueOf(tuid).toString(), id);
    	return id;
    }

    /**
     * JPEG at quality 80 into the external profile photo file, replacing any earlier one.
     */
    public void setProfileImage(Bitmap bitmap){
    	File photo=profilePhotoFile;
		try {
		    OutputStream fOut = new FileOutputStream(photo);
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
		    fOut.flush(); 
		    fOut.close();
		}
		catch (Exception e) {
		    Log.e("saveToExternalStorage()", e.getMessage());
		} 
    }
    
    /**
     * Decodes the file and then applies its EXIF rotation, so the result is upright as the camera
     * recorded it.
     */
    public Bitmap getProfileImage(){
    	return loadImage(profilePhotoFile.getAbsolutePath());
    }
    
	private Bitmap loadImage(String path) {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		// rotate
		return rotateImage(bmp, path);
	}

	//rotate the image
	private Bitmap rotateImage(Bitmap bitmap, String sourcepath) {
		int rotate = 0;
		try {
			File imageFile = new File(sourcepath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 
					ExifInterface.ORIENTATION_NORMAL);
    
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		return bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true) : bitmap;
	}
    
	/**
	 * Divides the shorter side by its matching target. For a 4000x3000 image with 175x290 targets,
	 * width is larger, so the result is round(3000/290) = 10. It is 1 when neither side exceeds
	 * its target.
	 */
	private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	           inSampleSize = Math.round((float)height / (float)reqHeight);
	        }else{
	           inSampleSize = Math.round((float)width / (float)reqWidth);	        	
	        }
	    }
	    
	    return inSampleSize;
    }
    
    /**
     * Falls back to the sequence_animation4 resource when no choice was stored.
     */
    public int getCurrentAnimation(){
    	return sf.getInt("animation_id", R.anim.sequence_animation4);
    }
    
    public void setCurrentAnimation(int animationID){
    		edit.putInt("animation_id", animationID).commit();	    	
    }
    
    /**
     * Parallel to getAnimationNameList: the same index names the same animation. Index 14 holds 0,
     * which matches the "no animation" entry.
     */
    public int[] getAnimationList() {
    	int[] animations = new int[15];
    		animations[0] = R.anim.mixed_animation01;
    		animations[1] = R.anim.rotate_animation01;
    		animations[2] = R.anim.rotate_animation02;
    		animations[3] = R.anim.rotate_animation03;
    		animations[4] = R.anim.scale_animation01;
    		animations[5] = R.anim.sequence_animation;
    		animations[6] = R.anim.sequence_animation2;
    		animations[7] = R.anim.sequence_animation3;
    		animations[8] = R.anim.sequence_animation4;
    		animations[9] = R.anim.translate_animation01;
    		animations[10] = R.anim.translate_animation02;
    		animations[11] = R.anim.translate_animation03;
    		animations[12] = R.anim.translate_animation04;
    		animations[13] = R.anim.niceanim;
    		animations[14] = 0;
    	return animations;
    }
    public String[] getAnimationNameList() {
    	String[] animationNames = new String[15];
    		animationNames[0] = "Mixed1";
    		animationNames[1] = "Rotate1";
    		animationNames[2] = "Rotate2";
    		animationNames[3] = "Rotate3";
    		animationNames[4] = "Scale1";
    		animationNames[5] = "Sequence1";
    		animationNames[6] = "Sequence2";
    		animationNames[7] = "Sequence3";
    		animationNames[8] = "Sequence4";
    		animationNames[9] = "Translate1";
    		animationNames[10] = "Translate2";
    		animationNames[11] = "Translate3";
    		animationNames[12] = "Translate4";
    		animationNames[13] = "Schlicht";
    		animationNames[14] = "Keine Animation";
    	return animationNames;
    }
    
    // Get PhoneNumber from current device
    
    public String getCurrentPhoneNumber() {
    	TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getLine1Number();
    }
    
    public void setPhoneNumber(String number) {
    	edit.putString("phoneNumber", number).commit();
    }
    
    /**
     * Returns "noNumber" until setPhoneNumber has stored a value.
     */
    public String getPhoneNumber() {
    	return sf.getString("phoneNumber", "noNumber");
    }
    
    public int getCurrentBG() {
    	return sf.getInt("backgroundRes", R.drawable.bg9);
    }
    
    public void setCurrentBG(int resID) {
    	edit.putInt("backgroundRes",resID).commit();
    }
    
	public int getInt(String field,int def){
    	return sf.getInt(field, def);
    }
    
    public void setInt(String field,int value){
    	edit.putInt(field, value).commit();
    }
    
    /**
     * Scans every contact from the table, comparing the int uid against the long ID. It returns
     * the alias, or the ID as text when the alias is empty, and a single space when no contact
     * matches.
     */
    public String getUserName(int uid){
    	
    	ArrayList<Contact> contacts = getContacts();
    	
    	for(Contact contact:contacts){
    		if(contact.getID() == uid){
    			return (!contact.getAlias().equals(""))? contact.getAlias() : Long.valueOf(contact.getID()).toString();
    		}
    	}
    	
    	return " ";
    }
    public void setStyleType(int type){
    	edit.putInt("styletype", type).commit();
    }
    
    public int getStyleType(){
    	return sf.getInt("styletype", 1);
    }
	/**
	 * Mode 0 is Context.MODE_PRIVATE. Fetching by the same name returns the same preferences, so
	 * the editor taken in the constructor keeps writing to what sf reads.
	 */
	public SharedPreferences getSharedPreferences(){
    	this.sf = context.getSharedPreferences("MSMSNGER-SETTINGS", 0);
		return sf;
	}
    
    public void setColorLeft(int color){
    	edit.putInt("color_left", color).commit();
    }
    public void setColorRight(int color){
    	edit.putInt("color_right", color).commit();
    }
    /**
     * The default colours are full-alpha ARGB ints used until a colour is stored.
     */
    public int getColorRight(){
    	return sf.getInt("color_right", 0xffffa500);
    }
    public int getColorLeft(){
    	return sf.getInt("color_left", 0xffffff00);
    }
    public int getColorSendbar(){
    	return sf.getInt("color_sendbar", 0xffffffff);
    }
    
    public void setColorSendbar(int color){
    	sf = getSharedPreferences();
    	edit.putInt("color_sendbar", color).commit();
    }
    public void setFontColorLeft(int color){
    	sf = getSharedPreferences();
    	edit.putInt("font_color_left", color).commit();
    }
    public void setFontColorRight(int color){
    	sf = getSharedPreferences();
    	edit.putInt("font_color_right", color).commit();
    }
    public int getFontColorRight(){
    	sf = getSharedPreferences();
    	return sf.getInt("font_color_right", 0xff000000);
    }
    public int getFontColorLeft(){
    	sf = getSharedPreferences();
    	return sf.getInt("font_color_left", 0xff000000);
    }
	/**
	 * Defaults to false when the flag was never written.
	 */
	public boolean appIsOpen() {
		sf = getSharedPreferences();
		if(Settings.debug)
			Log.d("APP IS OPEN", Boolean.valueOf(sf.getBoolean("app_open", false)).toString());
		return sf.getBoolean("app_open", false);
	}

	/**
	 * Commits first, so the debug log shows the value just stored.
	 */
	public void setAppIsClosed() {
		edit.putBoolean("app_open",	false).commit();
    	if(Settings.debug)
    		Log.d("APP IS OPEN", Boolean.valueOf(sf.getBoolean("app_open", false)).toString());
	}
	public void setAppIsOpen() {
		edit.putBoolean("app_open", true).commit();
    	if(Settings.debug)
    		Log.d("APP IS OPEN", Boolean.valueOf(sf.getBoolean("app_open", false)).toString());
	}
    
	/**
	 * Preference key names used with set and getBoolean; stored data depends on these exact
	 * strings, including the short coded ones at the end.
	 */
	public static class Fields{
		public static String ReadNewMessages = "read_new_messages";
		public static String VibrateByNewMessages = "vibrate_new_messages";
		public static String PlaySoundByNewMessages = "play_sound_by_new_messages";
		public static String HasWellcomDone = "has_wellcome_done";
		public static String HasAGBAccepted = "has_agb_accepted";
		public static String HasDEAccepted = "has_de_accepted";
		public static String HasNewProfilePhoto = "hasNewProfilePhoto";
		public static String HasNewPhoneNumber = "hasNewPhoneNumber";
		public static String phoneNumberAllowed = "phoneNumberAllowed";
		public static String hastPhoneNumberDecided = "hasPhoneNumberdecided";
		public static String dublePressBack = "doublePressBack";
		public static String lastMessageRecived = "lastMessageRecived";
		public static String speakRecivedMessageSource = "sRMS";
		public static String hasRsaKeyGenerated = "hRKG";
		public static String hasServerRsaKeyDownloaded = "hSRKD";
	}
	
	/**
	 * Deletes the ID, target, OAuth, message, pending and both password files, but not the
	 * contacts or profile photo files. It resets the welcome and acceptance flags and the read
	 * flag to false, and sound and vibration to true. It does not touch the SQL tables or the
	 * RSA_KEY preference.
	 */
	public void deleteAPPData(){
		idFile.delete();
		targetFile.delete();
		oAuthFile.delete();
		messageFile.delete();
		pendingItemsFile.delete();
		messagePassFile.delete();
		privatePassFile.delete();
		this.set(Fields.HasAGBAccepted, false);
		this.set(Fields.HasDEAccepted, false);
		this.set(Fields.HasWellcomDone, false);
		this.set(Fields.PlaySoundByNewMessages,true);
		this.set(Fields.VibrateByNewMessages,true);
		this.set(Fields.ReadNewMessages,false);
	}

	/**
	 * Returns 0 when no target was stored.
	 */
	public long getTargetShown() {
		sf = this.getSharedPreferences();
		return sf.getLong("targetShown",0);
	}
	
	public void setTargetShown(long targetShown) {
		sf = this.getSharedPreferences();
		edit.putLong("targetShown", targetShown).commit();
	}
	
	
	/**
	 * The buffer holds six 4-byte big-endian lengths, then the two's-complement bytes of e, d, n,
	 * p, q and phi in that order. For e = 3 the first header is 00 00 00 01, followed later by one
	 * byte 03. The block is AES-encrypted with the SHA-256 hash of the private password plus
	 * getID(), Base64-encoded with flag 0, and stored under RSA_KEY.
	 */
	public void saveRSAKey(RsaKey key) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, UnsupportedEncodingException {
		if (debug) Log.d("Settings", "saveRSAKey");
		
		// Format : publicE.length, privateD.length, publicN.length, privateP.length, privateQ.length, privatePhi.length, publicE, privateD, publicN, privateP, privateQ, privatePhi
		ByteBuffer bb = ByteBuffer.allocate(
				  4 * 6 + key.getPublicKey().getE().toByteArray().length
				        + key.getPrivateKey().getD().toByteArray().length
				        + key.getPublicKey().getN().toByteArray().length
				        + key.getPrivateKey().getPrimOne().toByteArray().length
				        + key.getPrivateKey().getPrimTwo().toByteArray().length
				        + key.getPrivateKey().getPhi().toByteArray().length);

		
		bb.putInt(key.getPublicKey().getE().toByteArray().length);
		bb.putInt(key.getPrivateKey().getD().toByteArray().length);
		bb.putInt(key.getPublicKey().getN().toByteArray().length);
		bb.putInt(key.getPrivateKey().getPrimOne().toByteArray().length);
		bb.putInt(key.getPrivateKey().getPrimTwo().toByteArray().length);
		bb.putInt(key.getPrivateKey().getPhi().toByteArray().length);
		
		bb.put(key.getPublicKey().getE().toByteArray());
		bb.put(key.getPrivateKey().getD().toByteArray());
		bb.put(key.getPublicKey().getN().toByteArray());
		bb.put(key.getPrivateKey().getPrimOne().toByteArray());
		bb.put(key.getPrivateKey().getPrimTwo().toByteArray());
		bb.put(key.getPrivateKey().getPhi().toByteArray());
		
		AES aes = new AES(AES.AES_DEFAULT_MODE);
		HashGen hashGen = HashGen.getInstance(HashGen.sha256);
		byte[] pHash = hashGen.genHash(this.getPrivatePasswd());
		byte[] encData = aes.encrypt(pHash, this.getID(), bb.array());
		edit.putString("RSA_KEY", Base64.encodeToString(encData, 0)).commit();
	}
	
	/**
	 * Returns null when RSA_KEY still holds the "NO KEY SAVED" default. Decryption needs the same
	 * private password and ID as at save time. Fields are read in stored order but passed to
	 * RsaKey as n, phi, e, d, p, q, so both orders must stay in step with saveRSAKey.
	 */
	public RsaKey loadCurrentRSAKey() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
		RsaKey rsaKey = null;
		
		String encKeyString = sf.getString("RSA_KEY", "NO KEY SAVED");
		if(!encKeyString.equals("NO KEY SAVED")){
			AES aes = new AES(AES.AES_DEFAULT_MODE);
			HashGen hashGen = HashGen.getInstance(HashGen.sha256);
			byte[] pHash = hashGen.genHash(this.getPrivatePasswd());
			byte[] decData = aes.decrypt(pHash, this.getID(), Base64.decode(encKeyString, 0));
			ByteBuffer bb = ByteBuffer.wrap(decData);
			int ebytelen = bb.getInt();
			int dbytelen = bb.getInt();
			int Nbytelen = bb.getInt();
			int p1bytelen = bb.getInt();
			int p2bytelen = bb.getInt();
			int phibytelen = bb.getInt();
			
			byte[] eBytes = new byte[ebytelen];
			byte[] dBytes = new byte[dbytelen];
			byte[] nBytes = new byte[Nbytelen];
			byte[] p1Bytes = new byte[p1bytelen];
			byte[] p2Bytes = new byte[p2bytelen];
			byte[] phiBytes = new byte[phibytelen];
			
			bb.get(eBytes);
			bb.get(dBytes);
			bb.get(nBytes);
			bb.get(p1Bytes);
			bb.get(p2Bytes);
			bb.get(phiBytes);
			
			rsaKey = new RsaKey(new BigInteger(nBytes), new BigInteger(phiBytes), new BigInteger(eBytes), new BigInteger(dBytes), new BigInteger(p1Bytes), new BigInteger(p2Bytes));
			
		}
		else{
			Log.e("Settings", "Key Loading Failed");
			return rsaKey;
		}
		
		if (debug) Log.d("Settings", "loadRSAKey");
		
		return rsaKey;
	}
	
	public RsaKey getRsaKeyById(long targetId) {

		RSAKeys rsaKeys = new RSAKeys(this.context);
		return rsaKeys.getItem(Long.valueOf(targetId));
	}

	/**
	 * Returns true whatever RSAKeys.addItem does.
	 */
	public boolean saveRsaKeyById(RsaKey rsaKey, long targetId) {

		boolean result = true;

		RSAKeys rsaKeys = new RSAKeys(this.context);
		rsaKeys.addItem(rsaKey, targetId);
		return result;
	}
	
	/**
	 * The append flag is !exists: a new file is simply created, and an existing file is opened
	 * with append false, so it is truncated and holds one exported key. Errors are only logged,
	 * and the method returns true either way.
	 */
	public boolean saveServerPublicRsaKey(RsaKey rsaKey) {
		boolean result = true;
		
		// Create the Keydir if it does not exist
		@SuppressWarnings("ResultOfMethodCallIgnored") 
		File keyDir = new File(context.getFilesDir() + File.separator + "server");
		keyDir.mkdirs();
		// Get the Keyfile
		File keyFile = new File(context.getFilesDir() + File.separator + "server" + File.separator + "publicKey.dat");
		
		try {
			FileOutputStream fos = new FileOutputStream(keyFile, !keyFile.exists());
			fos.write(RsaKey.exportToByteArray(rsaKey));
			fos.close();
		} catch (Exception e) {
			Log.e("Settings", "Error saving serverPublicKey", e);
		} 
		
		return result;
	}
	
	/**
	 * Throws FileNotFoundException if no server key was saved; otherwise it reads the whole file
	 * and imports it.
	 */
	public RsaKey getServerPublicRsaKey() throws IOException {
		
		File keyFile = new File(context.getFilesDir() + File.separator + "server" + File.separator + "publicKey.dat");
		FileInputStream fis = new FileInputStream(keyFile); 
		byte[] keyBytes = new byte[(int) keyFile.length()];
		fis.read(keyBytes);
		RsaKey rsaKey = RsaKey.importFromByteArray(keyBytes);
		fis.close();
		return rsaKey;
	}
	
	/**
	 * IDCONVERT maps "<server>" to 1000 before the table lookup; any other non-numeric id throws
	 * NumberFormatException.
	 */
	public DHValues getDHValuesById(String id) throws IOException {
		DHExchangeValues dhev = new DHExchangeValues(this.context);
		return dhev.getItem(Long.valueOf(IDCONVERT.stringToLong(id)));
	}

	public boolean saveDHValuesById(DHValues dhValues, String id) throws IOException {
		boolean result = true;
		
		DHExchangeValues dhev = new DHExchangeValues(this.context);
		dhev.addItem(dhValues);
		return result;
	}
	
	/**
	 * The id goes through IDCONVERT, so "<server>" is stored under 1000.
	 */
	public boolean saveAesKeyById(String id, byte[] aesKeyData) throws Exception  {
		AESKey aesKey = new AESKey(aesKeyData, IDCONVERT.stringToLong(id));
		Log.i("SETTINGS", "Saving AESKEY");
		AESKEYS aesKeys = new AESKEYS(this.context);
		aesKeys.addItem(aesKey);
		 
		return true;
	}

	/**
	 * Looks up the row through the same id conversion and returns its key bytes.
	 */
	public byte[] readAesKeyById(String id) throws Exception {
		AESKEYS aesKeys = new AESKEYS(this.context);
		return aesKeys.getItem(Long.valueOf(IDCONVERT.stringToLong(id))).getAESKey();
	}
	
	/**
	 * Only all-digit ids or "<server>" are accepted, and "<server>" maps to the directory
	 * "server"; anything else returns false without writing. The record is a 4-byte big-endian
	 * length then the data, so 3 bytes give 7 bytes on disk. The !exists append flag truncates an
	 * existing file, leaving one record.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public boolean saveTestValueById(String id, byte[] data) throws IOException {
		boolean result = false;
		
		String targetPath = id;
		
		if (id.equals("<server>")) {
			targetPath = "server";
		}
		
		
		if (id.matches("^[0-9]+$") || id.equals("<server>")) {
			result = true;
			
			File valuesDir = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + targetPath);
			valuesDir.mkdirs();
			
			
			File valuesFile = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + targetPath + File.separator + "testValues.dat");
			FileOutputStream fos = new FileOutputStream(valuesFile, !valuesFile.exists());
			
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ByteBuffer bb = ByteBuffer.allocate(data.length + 4);
			
			bb.putInt(data.length);
			bb.put(data);
			
			bos.write(bb.array());
			bos.close();
			fos.close();
		}
		return result;
	}
	
	/**
	 * Reads the 4-byte length header, then that many bytes. It returns null for an id that is
	 * neither digits nor "<server>", and throws FileNotFoundException when no value was saved.
	 */
	public byte[] getTestValueById(String id) throws IOException {
		byte[] data = null;
		
		String targetPath = id;
		
		if (id.equals("<server>")) {
			targetPath = "server";
		}
		
		
		if (id.matches("^[0-9]+$") || id.equals("<server>")) {
		
			
			File valuesFile = new File(Environment.getExternalStorageDirectory() + File.separator + appDirName + File.separator + targetPath + File.separator + "testValues.dat");
			FileInputStream fis = new FileInputStream(valuesFile);
			
			byte[] datalenByte = new byte[4];
			fis.read(datalenByte);
			int len = ByteBuffer.wrap(datalenByte).getInt();
			
			data = new byte[len];
			fis.read(data);
			
			fis.close();
		}
		return data;
	}
	
	public void setMacsById(MAC mac) {
		MACs macs = new MACs(this.context);
		macs.addItem(mac);
		
	}
	
	/**
	 * Boxes the partner ID for the table's getItem.
	 */
	public MAC getMacsById(long partnerID) {
		MACs macs = new MACs(this.context);
		return macs.getItem(Long.valueOf(partnerID));
		
	}
	
	public void deleteMacsById(long partnerID) {
		MACs macs = new MACs(this.context);
		macs.deleteItem(partnerID);
	}
	
	/**
	 * The value is stored before the broadcast, so a receiver that calls getDHStatusById gets the
	 * new status.
	 */
	public void setDHStatusById(String id, int value) {
		this.setInt("DHStatus"+id, value);
		sendDHStatus(value, id, context);
	}
	
	/**
	 * Defaults to NOTHING_DONE (0) for partners with no stored status.
	 */
	public int getDHStatusById(String id) {
		return this.getInt("DHStatus"+id, DHStatus.NOTHING_DONE);
	}
	/**
	 * The action name includes the target, so a receiver can register for just one partner's
	 * "DHStatusChanged" action; the status and target also travel as the "STATUS" and "target"
	 * extras.
	 */
	private static void sendDHStatus(int status, String target, Context context) {
		Intent intent = new Intent("DHStatusChanged"+target);

		// add data
		intent.putExtra("STATUS", status);
		intent.putExtra("target",target);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Each byte becomes two uppercase hex digits followed by two spaces, so {0x0A} gives "0A  ".
	 */
	private String byteArrToHexString(byte[] key) {
		StringBuffer result = new StringBuffer();

		for (byte b : key) {
			result.append(String.format("%02X ", b));
			result.append(" ");

		}

		return result.toString();
	}
	
	
	/**
	 * Maps the server to ID 1000 and back: longToString(1000) is "<server>" and stringToLong("42")
	 * is 42. A numeric ID of 1000 therefore shares the server's slot.
	 */
	public static class IDCONVERT{
		public static String longToString(long id){
			return (id==1000)? "<server>" : Long.valueOf(id).toString();
		}
		
		public static long stringToLong(String id){
			return (id.equals("<server>"))?1000:Long.valueOf(id);
		}
	}
	
	/**
	 * Progress codes stored per partner by setDHStatusById; the two negative values mark errors.
	 */
	public static class DHStatus{
		public static final int ON_ERROR = -1;
		public static final int NOTHING_DONE = 0;
		public static final int PREPARE_SENDING_REQUEST = 1;
		public static final int SENDING_REQUEST = 2;
		public static final int PREPARE_SENDING_RESPONSE = 3;
		public static final int SENDING_RESPONSE = 4;
		public static final int WAITING_FOR_RESPONSE = 5;
		public static final int PREPARE_KEYTEST_REQUEST = 6;
		public static final int SENDING_KEYTEST_REQUEST = 7;
		public static final int PREPARE_KEYTEST_RESPONSE = 8;
		public static final int SENDING_KEYTEST_RESPONSE = 9;
		public static final int WAITING_FOR_KEYTEST_RESPONSE = 10;
		public static final int FINISHED_SUCCESSFULL = 11;
		public static final int SECURITY_PLUS_REQUEST = 12;
		public static final int SECURITY_PLUS_RESPONSE = 13;
		public static final int SECURITY_PLUS_FINISHED = 14;
		public static final int SECURITY_PLUS_ERROR = -2;
		
		/**
		 * Returns a German UI label. ON_ERROR, SECURITY_PLUS_ERROR and any unknown code fall to
		 * "ERROR", and the two security-plus request and response codes share one label.
		 */
		public static String statusToText(int status){
			String re = "";
			switch (status) {
			case DHStatus.NOTHING_DONE:
				re = "Initialisieren";
				break;
			case DHStatus.PREPARE_SENDING_REQUEST:
				re = "DH Anfrage vorbereiten";
				break;
			case DHStatus.SENDING_REQUEST:
				re = "DH Anfrage senden";
				break;
			case DHStatus.PREPARE_SENDING_RESPONSE:
				re = "DH Antwort vorbereiten";
				break;
			case DHStatus.SENDING_RESPONSE:
				re = "DH Antwort senden";
				break;
			case DHStatus.WAITING_FOR_RESPONSE:
				re = "Warten auf DH Antwort";
				break;
			case DHStatus.PREPARE_KEYTEST_REQUEST:
				re = "Schlüsseltest Anfrage vorbereiten";
				break;
			case DHStatus.SENDING_KEYTEST_REQUEST:
				re = "Schlüsseltest Anfrage senden";
				break;
			case DHStatus.PREPARE_KEYTEST_RESPONSE:
				re = "Schlüsseltest Antwort vorbereiten";
				break;
			case DHStatus.SENDING_KEYTEST_RESPONSE:
				re = "Schlüsseltest Antwort senden";
				break;
			case DHStatus.WAITING_FOR_KEYTEST_RESPONSE:
				re = "Warten auf Schlüsseltest Antwort";
				break;
			case DHStatus.FINISHED_SUCCESSFULL:
				re = "Fertig";
				break;
			case DHStatus.SECURITY_PLUS_REQUEST:
			case DHStatus.SECURITY_PLUS_RESPONSE:
				re = "Sicherheit erhöhen";
				break;
			case DHStatus.SECURITY_PLUS_FINISHED:
				re = "Hohe Sicherheit;)";
				break;
			default:
				re = "ERROR";
				break;
			}
			return re;
		}
	}
	
	/**
	 * Stored as a plain string preference under "alias"; getAlias returns "" until one is saved.
	 */
	public void saveAlias(String alias){
		this.set("alias", alias);
	}
	
	public String getAlias(){
		return this.getString("alias");
	}
}
