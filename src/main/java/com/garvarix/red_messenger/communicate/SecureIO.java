/*
 * Client side of the messenger's server protocol. Each exchange opens a SecureConnection, writes a
 * head of newline-ended text lines naming the operation, usually with the OAuth token, own ID and
 * a target, then trades length-prefixed binary payloads and waits for an "<ok>" line. The IO base
 * class gives every operation a worker thread that runs sendingOperations and hands the boolean to
 * a ResultHandler; subclasses cover Diffie-Hellman payloads, RSA public keys, encrypted text,
 * picture and record messages, home content and AES key tests. Shared state lives in Settings:
 * credentials, per-contact RSA and AES keys, MACs, DH status and pending items. Receiving a DH
 * payload chains three steps: download, fetch the sender's RSA key, then send a DH response once
 * that key is stored.
 */
package com.garvarix.red_messenger.communicate;

import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Notify;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.account.Credentials;
import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.crypt.cryptTest.Client;
import com.garvarix.red_messenger.crypt.dh.Exceptions.InvalidParametersException;
import com.garvarix.red_messenger.crypt.hash.HashGen;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;
import com.garvarix.red_messenger.sql.Types.MAC;
import com.garvarix.red_messenger.exceptions.Exceptions.InvalidCredentialsException;
import com.garvarix.red_messenger.exceptions.Exceptions.InvalidMessageTypeException;
import com.garvarix.red_messenger.exceptions.Exceptions.InvalidParameterException;
import com.garvarix.red_messenger.exceptions.Exceptions.InvalidRsaIOOperation;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds static entry points and non-static inner IO classes; those inner classes need an enclosing
 * instance, which is why callers write secureIO.new DHIO(...) or secureIO.new RsaIO(...).
 */
public class SecureIO {

	/**
	 * Download Diffie Hellman Payload, receives the encrypted A,G,P
	 * @param context
	 * @param targetid
	 * @param resultHandler
	 */
	public static void downloadDHPayload(final Context context, final String targetid,final ResultHandler resultHandler) {
		// Runs the whole download on a background thread so the caller returns at once; the
		// handler gets the boolean from dDHP_Operations, or false if any exception escapes it, and
		// is always called on this worker thread.
		Thread downloadDHPayload = new Thread() {
			public void run() {
				try {
					boolean result = dDHP_Operations(context, new Settings(context), targetid);
					resultHandler.onResult(result);
				} catch (Exception e) {
					Log.e("SecureIO", "downloadDHPayload error while dDHP_Operations",e);
					resultHandler.onResult(false);
				}
			}
		};
		downloadDHPayload.start();
	}

	/**
	 * Downloads the encrypted A, G and P waiting on the server for this target, acknowledges with
	 * "<ok>", and starts the follow-up: fetch the contact's RSA key and, in that request's
	 * callback, decrypt the values and send a DH response. Returns false when the login check
	 * fails, while exceptions propagate to downloadDHPayload; otherwise it returns true as soon as
	 * the RSA request thread is started, before the key exchange has finished.
	 */
	private static boolean dDHP_Operations(final Context context, final Settings settings,final String target) throws KeyManagementException, InvalidKeyException, NumberFormatException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NotFoundException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidCredentialsException, InvalidParametersException, Exception {
		Credentials credentials = new Credentials(settings.getID(),
				settings.getOAUTH());
		boolean result = false;
		// Four lines: operation tag, OAuth token, own ID and the target contact ID, each ended by
		// a newline so the server can read them line by line.
		String head = "<DHDOWNLOAD>\n" + credentials.getOAUTH() + "\n"
				+ credentials.getID() + "\n" + target + "\n";
		if (Credentials.isValidLoggedin(credentials.getID(),
				credentials.getOAUTH())) {
			SecureConnection secureConnection = new SecureConnection(context);
			secureConnection.start();
			Log.d("downloadDHPayload", "dDHP_Operations starting connection");
			// write Operation

			DataOutputStream outToServer = secureConnection.getOutputStream();
			secureConnection.getReader();
			DataOutputStream dOUT = secureConnection.getOutputStream();
			DataInputStream dIN = new DataInputStream(
					secureConnection.getInputStream());
			Log.d("dDHP_Operations", "sendingOperations sending Head");
			outToServer.writeBytes(head);
			Log.d("dDHP_Operations", "sendingOperations sending Head done");
			Log.d("dDHP_Operations", "sending payload");
			// The payload is the SHA-256 digest of a fixed string. DataOutputStream.write(int)
			// emits only the low eight bits, so the digest length travels as a single byte ahead
			// of the digest itself.
			byte[] payload = getHash("download_content_from_server");
			outToServer.write(payload.length);
			outToServer.write(payload);

			// read DH Parameters
			Log.d("dDHP_Operations", "now download DH Payload");
			// The reply starts with a four-byte big-endian length; readFully blocks until every
			// byte has arrived and throws EOFException if the stream ends first.
			byte[] lenByte = new byte[4];
			dIN.readFully(lenByte);
			int len = ByteBuffer.wrap(lenByte).getInt();
			payload = new byte[len];
			dIN.readFully(payload);
			Log.d("dDHP_Operations", "DH Payload length: "
					+ payload.length);
			// unpackPayload
			ByteBuffer byteBuffer = ByteBuffer.wrap(payload);
			// skip the operation type
			byteBuffer.getInt();
			// The layout matches DHIO.createPackagePayload: an int operation type (skipped above),
			// three int lengths, then A, G and P back to back. For lengths 256, 128 and 256 the
			// payload is 16 + 640 = 656 bytes.
			int la = byteBuffer.getInt();
			int lg = byteBuffer.getInt();
			int lp = byteBuffer.getInt();

			// Arrays are sized from the received lengths; ByteBuffer.get throws
			// BufferUnderflowException if the payload holds fewer bytes than those lengths
			// announce.
			final byte[] encA = new byte[la];
			final byte[] encG = new byte[lg];
			final byte[] encP = new byte[lp];
			Log.d("dDHP_Operations", "SecureIO extract A");
			byteBuffer.get(encA);
			Log.d("dDHP_Operations", "SecureIO extract G");
			byteBuffer.get(encG);
			Log.d("dDHP_Operations", "SecureIO extract P");
			byteBuffer.get(encP);

			// This callback runs only after the RsaIO below has saved the contact's public key, so
			// getRsaKeyById inside it sees that key; the boolean it receives is ignored. If the
			// RSA request throws, IO's thread only logs the error and this callback never runs.
			ResultHandler resultHandler = new ResultHandler(){
				@Override
				public void onResult(boolean r) {
					//send encrypted Diffie_B Response
					try {
						Log.d("dDHP_Operations", "SecureIO parse into client");
						final Client client = new Client(settings
								.getID());
						client.setOwnRSARsaKey(settings.loadCurrentRSAKey());
						client.setTargetPublicKey(settings.getRsaKeyById(Long.valueOf(target).intValue()).getPublicKey());
						// initDiffie needs G and P decrypted first; rsaDecryptDiffieResponse then
						// turns the encrypted A into the AES key, or returns null when the
						// exchange fails.
						client.rsaDecryptG(encG);
						client.rsaDecryptP(encP);
						// calculate B
						client.initDiffie();
						byte[] aeskey = client.rsaDecryptDiffieResponse(encA);
						if (aeskey != null) {
							Log.d("DHKeyExchange", "save aesKey length: "
									+ aeskey.length + " key: "
									+ aeskey.toString());
							// Stored under the target ID string, the same key readAesKeyById later
							// returns for this contact's messages and key tests.
							settings.saveAesKeyById(target, aeskey);
						} else {
							Log.d("DHKeyExchange", "DH Key exchange failed");
						}

						// now send Response diffie encrypted
						SecureIO secureIO = new SecureIO();
						// This handler only logs; whether the response reached the server shows in
						// the DH status that DHIO sets, not in this method's result.
						ResultHandler resultHandler = new ResultHandler(){
							@Override
							public void onResult(boolean r){
								Log.d("SecureIO","DH finished"+target);
							}
						};
						// SendDHResponse makes DHIO require A, G and P on the client and send only
						// the single encrypted value the client now holds.
						DHIO dhIO = secureIO.new DHIO(new SendDHResponse(client), context,resultHandler, target);
						dhIO.send();
					} catch (Exception e) {
						// Integer.valueOf(...).toString() normalises the ID text, so "007" is
						// stored under "7"; a non-numeric target throws NumberFormatException
						// here.
						settings.setDHStatusById(Integer.valueOf(target).toString(), Settings.DHStatus.ON_ERROR);
					}
					
				}
			};
			// now download the new Rsa Key from other Client
			Log.d("dDHP_Operations", "Download Current RSA Key");
			SecureIO secureIO = new SecureIO();
			// IdRsaRequest asks the server for the target's public key; the ID is narrowed from
			// long to int for RsaIO's target field. send() only starts the thread, so the catch
			// blocks below see start-up failures, not network ones.
			RsaIO io = secureIO.new RsaIO(new RsaIOOperation(RsaIOOperation.IdRsaRequest), context, resultHandler, Long.valueOf(target).intValue());
			try {
				io.send();
			} catch (InvalidCredentialsException e1) {
				e1.printStackTrace();
				Log.e("ContactList", "addContactById()", e1);
				settings.setDHStatusById(Integer.valueOf(target).toString(), Settings.DHStatus.ON_ERROR);
			} catch (Exception e2) {
				e2.printStackTrace();
				Log.e("ContactList", "addContactById()", e2);
				settings.setDHStatusById(Integer.valueOf(target).toString(), Settings.DHStatus.ON_ERROR);
			}
			
			result = true;
			// operations done
			if (result) {
				// result is set unconditionally once the RSA thread has started, so at this point
				// the server always gets "<ok>" on this connection, even though decryption and the
				// response happen later on other threads.
				dOUT.writeBytes("<ok>\n");
			} else {
				dOUT.writeBytes("<failed>\n");
			}
		} else {
			Log.d("SecureIO", "dDHP_OPERATIONS Credentials - Error");
		}
		return result;
		
	}

	
	/**
	 * Formats each byte as two uppercase hex digits followed by two spaces, one from the format
	 * and one appended. %02X prints a negative byte in unsigned form, so {0x0A, -1} becomes "0A
	 * FF  "; an empty array gives an empty string.
	 */
	private String byteArrToHexString(byte[] arr) {
		StringBuffer result = new StringBuffer();
		for (byte b : arr) {
			result.append(String.format("%02X ", b));
			result.append(" ");
		}
		return result.toString();
	}

	/**
	 * Returns the SHA-256 digest of the string as produced by HashGen; NoSuchAlgorithmException
	 * propagates to the caller.
	 */
	public static byte[] getHash(String key) throws NoSuchAlgorithmException {

		HashGen sha = HashGen.getInstance(HashGen.sha256);
		return sha.genHash(key);
	
	}
	
		
	
	/**
	 * Callback for the boolean outcome of an operation; the default only logs, so callers override
	 * onResult. It is invoked on a worker thread, so UI work inside it must be posted to the main
	 * thread.
	 */
	public static class ResultHandler{
		
		public void onResult(boolean result){
			Log.d("Result Handler","Result: "+result);
		}
	}
	/**
	 * Receives the bitmap from downloadHomeImage; the default body does nothing, so callers
	 * override it.
	 */
	public static class DownloadHomeImageHandler{
		public void onHomeDownloaded(Bitmap image){
			
		}
	}
	/**
	 * Base of every server operation: a constructor builds a one-shot worker thread that runs
	 * sendingOperations and then onSendFinished, plus a Settings and an AES instance. Subclasses
	 * start that thread from send(); a Thread can be started only once, so each instance serves
	 * one send. If sendingOperations throws, the thread only logs and the ResultHandler is never
	 * called.
	 */
	abstract class IO {
		public static final String TAG = "IO - SendingOperations";
		/**
		 * Created by the constructor; SecureMessage replaces it with its own thread, which must
		 * happen before send() starts it.
		 */
		protected Thread sendingThread;
		/**
		 * Set by RsaIO and SecureMessage inside sendingOperations so their helper methods read the
		 * same connection; DHIO, DownloadHomeContent and AESTEST use local connections instead.
		 */
		protected SecureConnection secureConnection;// use when Connection is open
		/**
		 * Written only by preparePicture, with the image's file name; sendPicture and sendRecord
		 * encrypt whatever it holds at that moment.
		 */
		protected String filname = "";// use when filname is required
		/**
		 * Null when the Context constructor is used; SecureMessage checks it before touching the
		 * service's pending items.
		 */
		protected BGService bgService;
		Context context;
		Settings settings;
		protected ResultHandler resultHandler;
		protected AES aes;
		
		public IO(Context context,ResultHandler resultHandler) {
			sendingThread = new Thread(){
				public void run(){
					try {
						boolean result = sendingOperations();
						onSendFinished(result);
					} catch (Exception e) {
						
						Log.e("SecureIO", "IO - SendingOperations",e);
					}
				}
			};
			this.context = context;
			this.resultHandler = resultHandler;
			settings = new Settings(context);
			aes = new AES(AES.AES_DEFAULT_MODE);
		}
		/**
		 * Same as the Context constructor, with the service also serving as the context and as the
		 * source of pending items.
		 */
		public IO(BGService bgService,ResultHandler resultHandler) {
			sendingThread = new Thread(){
				public void run(){
					try {
						boolean result = sendingOperations();
						onSendFinished(result);
					} catch (Exception e) {
						
						Log.e("SecureIO", "IO - SendingOperations",e);
					}
				}
			};
			this.bgService = bgService;
			this.context = bgService;
			this.resultHandler = resultHandler;
			settings = new Settings(bgService);
			aes = new AES(AES.AES_DEFAULT_MODE);
		}
		
		/**
		 * SendFinished  - returns Handle - Result to Result-Handler
		 * @param result
		 */
		protected void onSendFinished(boolean result) {
			// Runs on the worker thread; a null resultHandler makes this throw, and that exception
			// is caught and logged by the thread.
			resultHandler.onResult(result);
		}
		
		/**
		 * start the Dispatcher for send
		 * @return true when start succesful
		 * @throws InvalidCredentialsException 
		 */
		public abstract boolean send() throws InvalidCredentialsException, Exception;
		/**
		 * The Thread, which sends all Data to the Server
		 * @return true if it was successful, else false
		 * @throws InvalidCredentialsException 
		 */
		protected abstract boolean sendingOperations() throws InvalidCredentialsException, IOException, Exception;
		/**
		 * Prepares the HEAD of the Server-Operation
		 * @return The Head-String
		 * @throws IOException
		 * @throws InvalidCredentialsException
		 * @throws NullPointerException
		 * @throws InvalidKeyException
		 * @throws InvalidRsaIOOperation
		 * @throws NoSuchAlgorithmException
		 * @throws NoSuchProviderException
		 * @throws NoSuchPaddingException
		 * @throws InvalidAlgorithmParameterException
		 * @throws IllegalBlockSizeException
		 * @throws BadPaddingException
		 * @throws UnsupportedEncodingException
		 */
		abstract protected String prepareHead(Credentials credentials) throws IOException, InvalidCredentialsException, NullPointerException, InvalidKeyException, InvalidRsaIOOperation, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException;

		

		

		

	}

	/**
	 * Sends one half of the Diffie-Hellman exchange: the request with encrypted A, G and P, or the
	 * response with one encrypted value, as a length-prefixed payload after the head.
	 */
	public class DHIO extends IO{
		DHIOOperation dhioOperation;
		RsaKey rsaKey;
		/**
		 * Either a numeric contact ID or the literal "<server>"; only numeric targets get a public
		 * key set and DH status updates.
		 */
		String target="0";
		/**
		 * Outcome of the last run; starts true and is overwritten whenever a run reaches the send
		 * step.
		 */
		boolean result = true;
		/**
		 * Copied from the client during sendingOperations; used only for the null check before a
		 * response.
		 */
		BigInteger A,G,P;
		public DHIO(DHIOOperation dhioOperation,Context context,ResultHandler resultHandler, String target) {
			super(context,resultHandler);
			this.dhioOperation = dhioOperation;
			this.target = target;
		}
		
		public boolean send() throws InvalidCredentialsException, Exception{
			sendingThread.start();
			return true;
		}

		/**
		 * Builds the head and the payload before connecting, so a missing client or missing values
		 * fail without any network traffic. Requests skip isValidLoggedin, responses need it.
		 * Returns true only when the server answers "<ok>".
		 */
		@Override
		protected boolean sendingOperations() throws  InvalidCredentialsException, IOException, Exception{
			Credentials credentials = new Credentials(settings.getID(),settings.getOAUTH());
			// prepare the head
			String head = prepareHead(credentials);
			
			Client dhClient = dhioOperation.getClient();
			// load A,G,P
			this.A = dhClient.getDecryptedAORB();
			this.G = dhClient.getG();
			this.P = dhClient.getP();
			// get target Public Key of Contact
			if(!target.equals("<server>")) {
				// Numeric targets get their stored RSA public key set on the client; any other
				// text besides "<server>" only logs, and the client keeps the key it already had.
				if(target.matches("^[0-9]+$")) {
					
					dhClient.setTargetPublicKey(settings.getRsaKeyById(Long.valueOf(target)).getPublicKey());
				} else {
					Log.e("DHIO", "wrong target");
				}
			}
			byte[] payload;
			// prepare the payload
			if(dhioOperation.getType() == DHIOOperation.sendDHResponse) {
				// A response needs all three values on the client, although only its encrypted
				// value goes into the payload.
				if(this.A == null  ||  this.G == null || this.P == null) {
					throw new InvalidParameterException("A,G,P not set for Response!");
				}
				// prepare payload
				payload = createPackagePayload(dhClient.getEncryptedAORB());
			} else
			{
				payload = createPackagePayload(dhClient.getEncryptedAORB(), dhClient.getEncryptedG(), dhClient.getEncryptedP());
			}
	
			// send Request when credentials valid
			if ((dhioOperation.getType() == DHIOOperation.sendDHRequest) || Credentials.isValidLoggedin(credentials.getID(),credentials.getOAUTH())) {
				SecureConnection secureConnection = new SecureConnection(context);
				secureConnection.start();
				// DH status is updated only for numeric contact IDs and before any bytes are
				// written, so a failure during the send leaves SENDING_REQUEST or SENDING_RESPONSE
				// in place.
				if(target.matches("^[0-9]+$") && dhioOperation.getType() == DHIOOperation.sendDHRequest) {
					
					settings.setDHStatusById(target, Settings.DHStatus.SENDING_REQUEST);
				} else if (target.matches("^[0-9]+$") && dhioOperation.getType() == DHIOOperation.sendDHResponse) {
					settings.setDHStatusById(target, Settings.DHStatus.SENDING_RESPONSE);
				}
				// write Operation
				Log.d("DHIO","sendingOperations starting");
				DataOutputStream outToServer = secureConnection.getOutputStream();
				BufferedReader inFromServer = secureConnection.getReader();
				secureConnection.getOutputStream();
				new DataInputStream(secureConnection.getInputStream());
				Log.d("DHIO","sendingOperations sending Head");
				outToServer.writeBytes(head);
				Log.d("DHIO","sendingOperations sending Head done");
				// send Payload
				Log.d("DHIO","sendingOperations sending payload "+payload.length);
				// writeInt sends the length as four big-endian bytes, the same framing that
				// dDHP_Operations parses.
				outToServer.writeInt(payload.length);
				outToServer.write(payload);
				Log.d("DHIO","sendingOperations sending payload done");
				// now wait for Result
				Log.d("DHIO","sendingOperations waiting for result");
				// Blocks until the server sends a full line; anything other than an exact "<ok>"
				// counts as failure.
				String re = inFromServer.readLine();
				if (re.equals("<ok>")) {
					result = true;
					Log.d("DHIO","sendingOperations From Server RESULT: ok");
				} else {
					result = false;
					Log.d("DHIO","sendingOperations From Server RESULT: false");
				}
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected String prepareHead(Credentials credentials) throws NullPointerException, InvalidKeyException, InvalidRsaIOOperation, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidCredentialsException{
			return "<DHOperation>\n"
					+ credentials.getOAUTH() +"\n"
					+ credentials.getID() + "\n"
					+ target + "\n";
		}
		
		/**
		 * Packs type, the three lengths and the three arrays big-endian into one array of 16 + la
		 * + lg + lp bytes; the four small buffers only feed their length of 4 each into that sum.
		 * A 256-byte A and P with a 128-byte G give 656 bytes, read back in this order by
		 * dDHP_Operations.
		 */
		private byte[] createPackagePayload(byte[] A,byte[] G, byte[] P){
			int type = dhioOperation.getType();
			int la = A.length;
			int lg = G.length;
			int lp = P.length;
			ByteBuffer byteBuffer;
			byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.putInt(la);
			byte[] labyte = byteBuffer.array();
			byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.putInt(lg);
			byte[] lgbyte = byteBuffer.array();
			byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.putInt(lp);
			byte[] lpbyte = byteBuffer.array();
			byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.putInt(type);
			byte[] typebyte = byteBuffer.array();
			ByteBuffer bbuffer = ByteBuffer.allocate(typebyte.length + labyte.length + lgbyte.length + lpbyte.length +  la + lg + lp);
			bbuffer.putInt(type);
			bbuffer.putInt(la);
			bbuffer.putInt(lg);
			bbuffer.putInt(lp);
			bbuffer.put(A);
			bbuffer.put(G);
			bbuffer.put(P);
			return bbuffer.array();
		}
		/**
		 * Response layout: type, length, then B, for 8 + lb bytes; a 256-byte B gives 264 bytes.
		 */
		private byte[] createPackagePayload(byte[] B){
			int type = dhioOperation.getType();
			int lb = B.length;
			ByteBuffer byteBuffer;
			byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.putInt(lb);
			byte[] lbbyte = byteBuffer.array();
			byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.putInt(type);
			byte[] typebyte = byteBuffer.array();
			ByteBuffer bbuffer = ByteBuffer.allocate(typebyte.length + lbbyte.length + lb	);
			bbuffer.putInt(type);
			bbuffer.putInt(lb);
			bbuffer.put(B);
			return bbuffer.array();
		}
		
	}
	
	/**
	 * Exchanges RSA public keys with the server, chosen by RsaIOOperation's type: fetch the
	 * server's key, fetch one contact's key, or publish this device's current key.
	 */
	public class RsaIO extends IO {
		RsaIOOperation rsaIOOperation;
		RsaKey rsaKey;
		/**
		 * Contact whose key idRsaRequest fetches and stores; also written into the head for that
		 * operation.
		 */
		int target = 0;// default target is the Server

		boolean result = true;

		/**
		 * Create a RsaIO, this is a communication for rsa-key-exchange with the server
		 * this will be send to the server, which saves in database
		 * default target is destination is server, rsa-key id:0
		 * @param rsaOperation choose from rsaIoOperation
		 * @param bgService
		 * @param resultHandler
		 */
		public RsaIO(RsaIOOperation rsaOperation, BGService bgService,ResultHandler resultHandler) {
			super(bgService,resultHandler);
			this.rsaIOOperation = rsaOperation;
			target = 0;
		}
		
		/**
		 * Create a RsaIO, this is a communication for rsa-key-exchange with the server
		 * this will be send to the server, which saves in database
		 * default target is destination is server, rsa-key id:0
		 * @param rsaOperation choose from rsaIoOperation
		 * @param bgService
		 * @param resultHandler
		 * @param target
		 */
		public RsaIO(RsaIOOperation rsaOperation, BGService bgService,ResultHandler resultHandler,int target) {
			super(bgService,resultHandler);
			this.rsaIOOperation = rsaOperation;
			this.target = target;
		}
		
		/**
		 * Create a RsaIO, this is a communication for rsa-key-exchange with the server
		 * this will be send to the server, which saves in database
		 * default target is destination is server, rsa-key id:0
		 * @param rsaOperation choose from rsaIoOperation
		 * @param context
		 * @param resultHandler
		 */
		public RsaIO(RsaIOOperation rsaOperation, Context context,ResultHandler resultHandler) {
			super(context,resultHandler);
			this.rsaIOOperation = rsaOperation;
			this.target = 0;
		}
		
		/**
		 * Create a RsaIO, this is a communication for rsa-key-exchange with the server
		 * this will be send to the server, which saves in database
		 * default target is destination is server, rsa-key id:0
		 * @param rsaOperation choose from rsaIoOperation
		 * @param context
		 * @param resultHandler
		 * @param target
		 */
		public RsaIO(RsaIOOperation rsaOperation, Context context,ResultHandler resultHandler,int target) {
			super(context,resultHandler);
			this.rsaIOOperation = rsaOperation;
			this.target = target;
		}
		
		

		@Override
		public boolean send() throws InvalidCredentialsException, Exception {
			sendingThread.start();
			return true;
		}

		/**
		 * ServerRsaRequest sends only the tag and type, since credentials is null for it; the
		 * other two add OAuth token and ID. PublishRsa also loads the current key pair into
		 * rsaKey, which publishRsa relies on, so the head must be prepared before that method
		 * runs. For IdRsaRequest with target 42 the head is "<RsaOperation>\n1\n", then token, ID
		 * and "42", each on its own line.
		 */
		@Override
		protected String prepareHead(Credentials credentials) throws NullPointerException, InvalidRsaIOOperation, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
			String head = "";
			switch (rsaIOOperation.getType()) {
				case RsaIOOperation.ServerRsaRequest:
					head = "<RsaOperation>\n" + rsaIOOperation.getType() + "\n";
					break;
				case RsaIOOperation.IdRsaRequest:
					head = "<RsaOperation>\n"
							+ rsaIOOperation.getType() + "\n"
							+ credentials.getOAUTH() +"\n"
							+ credentials.getID() + "\n";
					head += Integer.valueOf(target).toString() + "\n";
					break;
				case RsaIOOperation.PublishRsa:
					head = "<RsaOperation>\n"
							+ rsaIOOperation.getType() + "\n"
							+ credentials.getOAUTH() +"\n"
							+ credentials.getID() + "\n";
					rsaKey = settings.loadCurrentRSAKey();
					break;
				default:
					throw new InvalidRsaIOOperation("Invalid RsaIOOperation");
					
			}
			return head;
		}

		/**
		 * Credentials are read only for authenticated operations, and the server-key request skips
		 * the login check so it can run before any login. The connection goes into the
		 * secureConnection field because the helpers read its input stream from there.
		 */
		@Override
		protected boolean sendingOperations() throws InvalidCredentialsException, IOException, Exception{
			boolean result = true;
			String id = "";
			String oAUTH = "";
			Credentials credentials = null;
			// fill Credentials when Request is not from Server
			if (rsaIOOperation.getType() != RsaIOOperation.ServerRsaRequest) {
				id = settings.getID();
				oAUTH = settings.getOAUTH();
				credentials = new Credentials(id, oAUTH);
			}
			
			String head = prepareHead(credentials);
			if (rsaIOOperation.getType() == RsaIOOperation.ServerRsaRequest
					|| Credentials.isValidLoggedin(id, oAUTH)) {
				// write Operation
				secureConnection = new SecureConnection(context);
				secureConnection.start();
				DataOutputStream outToServer = secureConnection.getOutputStream();
				BufferedReader inFromServer = secureConnection.getReader();
				secureConnection.getOutputStream();

				// The head is written before dispatch, so each helper starts at the operation's
				// body.
				outToServer.writeBytes(head);
				switch (rsaIOOperation.getType()) {
					case RsaIOOperation.ServerRsaRequest:
						result = serverRsaRequest(outToServer, inFromServer);
						break;
					case RsaIOOperation.IdRsaRequest:
						result = idRsaRequest(outToServer, inFromServer);
						break;
					case RsaIOOperation.PublishRsa:
						result = publishRsa(outToServer, inFromServer);
						break;
					default:
						throw new InvalidRsaIOOperation("Invalid RsaIOOperation");
				}

			}
			return result;
		}

		/**
		 * Operation for Server_RSA_KEY_REQUEST
		 * @param outToServer
		 * @param inFromServer
		 * @throws Exception 
		 */
		private boolean serverRsaRequest(DataOutputStream outToServer,BufferedReader inFromServer) throws Exception {
			// Reads two frames, each a four-byte length of at least 1 followed by that many Base64
			// bytes: first the exponent e, then the modulus n. After replying "<ok>" it stores a
			// public-only RsaKey as the server key.
			boolean result = true;
			Log.d("SecureIO", "serverRsaRequest: request starting");
			
			DataInputStream dis = new DataInputStream(secureConnection
					.getInputStream());
			BigInteger e,n;
			
			byte[] buffer;
			
			Log.d("SecureIO", "serverRsaRequest recive E");
			// A length below 1 aborts with InvalidParameterException before any buffer is
			// allocated.
			int length = dis.readInt();
			if(length<1){
				throw new InvalidParameterException("Invalid Parameter length<1 recived");
			}
			buffer = new byte[length];
			dis.readFully(buffer);
			length = buffer.length;
			Log.d("SecureIO", "serverRsaRequest recived E length: "
					+ length);
			Log.d("SecureIO", "serverRsaRequest now convert bytes to BigInteger");
			// BigInteger(byte[]) reads two's-complement big-endian, so a leading zero byte from
			// the sender's toByteArray keeps a value with its top bit set positive.
			e = new BigInteger(Base64.decode(buffer, 0));
			Log.d("SecureUI", "serverRsaRequest recive N");
			length = dis.readInt();
			if(length<1){
				throw new InvalidParameterException("Invalid Parameter length<1 recived");
			}
			buffer = new byte[length];
			dis.readFully(buffer);
			length = buffer.length;
			Log.d("SecureIO", "serverRsaRequest recived N length: "
					+ length);
			Log.d("SecureIO", "serverRsaRequest now convert bytes to BigInteger");
			n = new BigInteger(Base64.decode(buffer, 0));
			Log.d("SecureIO", "idRsaRequest finished sending Result");
			outToServer.writeBytes("<ok>\n");
			// Only n and e are known here, so every other key component is zero.
			RsaKey key = new RsaKey(n,BigInteger.ZERO, e,BigInteger.ZERO, BigInteger.ZERO,BigInteger.ZERO);
			Log.d("SecureIO", "saving rsaKey public key: "+key.toString());
			settings.saveServerPublicRsaKey(key);
			return result;
		}

		/**
		 * Operation for Request Rsa-Key from just one Id
		 * @param outToServer
		 * @param inFromServer
		 * @throws Exception 
		 */
		private boolean idRsaRequest(DataOutputStream outToServer,BufferedReader inFromServer) throws Exception {
			// Same framing and length checks as serverRsaRequest, but the key is saved under this
			// RsaIO's target, where the callback in dDHP_Operations loads it.
			boolean result = true;
			DataInputStream dis = new DataInputStream(secureConnection
					.getInputStream());
			BigInteger e,n;
			byte[] buffer;
			Log.d("SecureIO", "idRsaRequest: request starting");
			Log.d("SecureUI", "idRsaRequest recive E");
			int length = dis.readInt();
			if(length<1){
				throw new InvalidParameterException("Invalid Parameter length<1 recived");
			}
			buffer = new byte[length];
			dis.readFully(buffer);
			length = buffer.length;
			Log.d("SecureIO", "idRsaRequest recived E length: "
					+ length);
			Log.d("SecureIO", "idRsaRequest now convert bytes to BigInteger");
			e = new BigInteger(Base64.decode(buffer, 0));
			Log.d("SecureUI", "idRsaRequest recive N");
			length = dis.readInt();
			if(length<1){
				throw new InvalidParameterException("Invalid Parameter length<1 recived");
			}
			buffer = new byte[length];
			dis.readFully(buffer);
			
			length = buffer.length;
			Log.d("SecureIO", "idRsaRequest recived N length: "
					+ length);
			Log.d("SecureIO", "idRsaRequest now convert bytes to BigInteger");
			n = new BigInteger(Base64.decode(buffer, 0));
			Log.d("SecureIO", "idRsaRequest finished sending Result");
			outToServer.writeBytes("<ok>\n");
			RsaKey key = new RsaKey(n,BigInteger.ZERO, e,BigInteger.ZERO, BigInteger.ZERO,BigInteger.ZERO);
			settings.saveRsaKeyById(key, target);
			return result;
		}
		
		/**
		 * Operation for Publshing current RSA KEYPair to Server
		 * @param outToServer
		 * @param inFromServer
		 */
		private boolean publishRsa(DataOutputStream outToServer,BufferedReader inFromServer) throws IOException{
			// Sends e and then n, each as android Base64 text prefixed by writeInt of its
			// character count. Flag 0 is DEFAULT, which wraps long lines and ends with a newline,
			// so e = 65537 (bytes 01 00 01) becomes "AQAB\n" and goes out with length 5.
			// writeBytes sends one byte per char, which suits ASCII Base64.
			boolean result = false;
			Log.d("SecureIO", "publish RSA: RsaKey sending");

			String E = android.util.Base64.encodeToString(this.rsaKey.getPublicKey().getE()
					.toByteArray(), 0);
			String N = android.util.Base64.encodeToString(this.rsaKey.getPublicKey().getN()
					.toByteArray(), 0);
			Log.d("SecureIO", "publishRsa sending e.length(): " + E.length()
					+ ",E: " + this.rsaKey.getPublicKey().getE().toString());
			outToServer.writeInt(E.length());
			outToServer.writeBytes(E);
			Log.d("SecureIO", "publishRsa sending n.length(): " + N.length()
					+ ",N: " + this.rsaKey.getPublicKey().getN().toString());
			outToServer.writeInt(N.length());
			outToServer.writeBytes(N);
			Log.d("SecureIO", "publish RSA: RsaKey sended");
			// Only an exact "<ok>" line counts as success.
			if (inFromServer.readLine().equals("<ok>")) {
				Log.d("SecureIO", "Publish RSA FINISHED");
				result = true;
			} else {
				Log.d("SecureIO", "Publish RSA ERROR");
				result = false;
			}
			return result;
		}

	}

	/**
	 * Send a Message to the Server, encrypted using the AES Key
	 */
	public class SecureMessage extends IO {
		private Message message;
		/**
		 * Filled by preparePicture or prepareRecord before the connection opens; each stays null
		 * when its preparation fails.
		 */
		byte[] cryptedPicture = null;
		byte[] cryptedRecord = null;

		public SecureMessage(Message message, Context context,ResultHandler resultHandler) {
			super(context,resultHandler);
			this.message = message;
			// Replaces the thread built by IO with one that reports the result the same way and
			// logs each exception type separately.
			this.sendingThread = new Thread() {
				@Override
				public void run() {
					try {
						onSendFinished(sendingOperations());
					} catch (InvalidCredentialsException e) {
						Log.e("SecureIO", "SecureMessage",e);
					} catch (IOException e) {
						Log.e("SecureIO", "SecureMessage",e);
					} catch (Exception e) {
						Log.e("SecureIO", "SecureMessage",e);
					}
				}

			};
		}

		public SecureMessage(Message message, BGService bgService,ResultHandler resultHandler) {
			super(bgService,resultHandler);
			this.message = message;
			this.sendingThread = new Thread() {
				@Override
				public void run() {
					try {
						onSendFinished(sendingOperations());
					} catch (InvalidCredentialsException e) {
						Log.e("SecureIO", "SecureMessage",e);
					} catch (IOException e) {
						Log.e("SecureIO", "SecureMessage",e);
					} catch (Exception e) {
						Log.e("SecureIO", "SecureMessage",e);
					}
				}

			};
		}

		/**
		 * Returns this side's MAC for the message's target, or null when no entry is stored;
		 * callers then fall back to the own ID as AES IV, so both ends must pick the same IV.
		 */
		private String myMac() {
			MAC mac = settings.getMacsById(Long.valueOf(message.getTarget()));
			return (mac != null) ? mac.getMyMac() : null;
		}

		/**
		 * Sets the worker thread's interrupt flag and returns true whatever state the thread is
		 * in.
		 */
		public boolean stop() {
			sendingThread.interrupt();
			return true;
		}

		@Override
		public boolean send() throws InvalidCredentialsException, Exception{
			this.sendingThread.start();
			return true;
		}

		/**
		 * Types 3 and 5 need their file read and encrypted before the connection opens; other
		 * types, including text (1), need nothing here. The helpers' boolean results are dropped.
		 */
		private void prepare() {
			switch (message.getType()) {
				case 3:
					preparePicture();
					break;
				case 5:
					prepareRecord();
					break;
			}

		}

		/**
		 * Reads the whole record file into one array sized from File.length(), then AES-encrypts
		 * it with the contact's key and the MAC-or-ID IV. On any exception the message is removed
		 * from the service's pending list and from Settings, and cryptedRecord stays null.
		 */
		private boolean prepareRecord() {
			boolean result = true;
			File rec = new File(message.getRecordURI());
			try {

				// read the file
				FileInputStream fip = new FileInputStream(rec);
				byte[] bytes = new byte[(int) rec.length()];
				fip.read(bytes);
				// encrypt the record
				// IV: my MAC, or my ID if no MAC is known
				String iv = myMac();
				if (iv == null) {
					iv = settings.getID();
				}
				cryptedRecord = aes.encrypt(settings.readAesKeyById(message.getTarget()), iv, bytes);
				fip.close();

			} catch (Exception e) {
				Log.e("Comm", "send Record", e);
				result = false;
				if (bgService != null)
					bgService.getPendingItems().remove(message);
				settings.deletePendingItem(message);
			}
			return result;
		}

		private boolean preparePicture() {
			boolean result = true;
			filname = "";
			File img = new File(message.getImageURI());
			// getName keeps only the last path component; that name is what sendPicture encrypts
			// and sends ahead of the picture.
			filname = img.getName();
			try {

				// read the file
				FileInputStream fip = new FileInputStream(img);
				byte[] bytes = new byte[(int) img.length()];
				fip.read(bytes);
				// encrypt the picture
				// IV: my MAC, or my ID if no MAC is known
				String iv = myMac();
				if (iv == null) {
					iv = settings.getID();
				}
				cryptedPicture = aes.encrypt(settings.readAesKeyById(message.getTarget()), iv, bytes);
				fip.close();

			} catch (Exception e) {
				Log.e("Comm", "send Picture", e);
				result = false;
				if (bgService != null)
					bgService.getPendingItems().remove(message);
				settings.deletePendingItem(message);
			}
			return result;
		}

		/**
		 * A null message is rejected here, before the login check or any connection. The head is
		 * tag, OAuth token, own ID and the message's target.
		 */
		@Override
		protected String prepareHead(Credentials credentials) throws NullPointerException {
			String head = "";
			if(message == null){
				throw new NullPointerException("message is null, Message not send");
			}
			head += "<newMessage>\n"
					+ credentials.getOAUTH() + '\n'
					+ credentials.getID() + "\n" 
					+ message.getTarget() + "\n";
			return head;
		}

		/**
		 * Order: head built, login checked, attachment prepared, connection opened, head sent and
		 * acknowledged, body sent. The returned result reflects only the acknowledgement of the
		 * head; the body is sent whenever the connection is still alive, by type 1, 3 or 5, and
		 * any other type throws InvalidMessageTypeException.
		 */
		@Override
		protected boolean sendingOperations() throws InvalidCredentialsException, IOException, Exception {
			boolean result = true;
			
			String id = settings.getID();
			String oAUTH = settings.getOAUTH();
			Credentials credentials = new Credentials(id, oAUTH);
			String head = prepareHead(credentials);
			if (Credentials.isValidLoggedin(id, oAUTH)) {
				prepare();
				// write Operation
				secureConnection = new SecureConnection(context);
				secureConnection.start();
				DataOutputStream outToServer = secureConnection.getOutputStream();
				BufferedReader inFromServer = secureConnection.getReader();
				secureConnection.getOutputStream();
				// write Head
				outToServer.writeBytes(head);
				String re = inFromServer.readLine();
				if (re != null && re.equals("<ok>")) {
					Log.d("send Message", "result1 True");
					result = true;
				} else {
					result = false;
					Log.d("send Message", "result1 false");
				}
				if(secureConnection.isAlive()) 
				{
					switch (message.getType()) {
						case 1:
							sendText();
							break;
						case 3:
							sendPicture();
							break;
						case 5:
							sendRecord();
							break;
						default:
								throw new InvalidMessageTypeException("SecureMessage - Invalid Message Type");
					}
				}
			}
			return result;
		}
		
		/**
		 * Sends the Text Message contained in Message.getText()
		 * the message will be removed from the Waiting Messages on Success
		 */

		private boolean sendText() throws Exception {
				// Writes the type line, then the AES ciphertext of the text's default-charset
				// bytes with no length prefix, using the MAC-or-ID IV. Only an "<ok>" reply
				// removes the pending item; otherwise it stays queued. sendingOperations does not
				// use the returned boolean.
				BufferedReader inFromServer = secureConnection.getReader();
				DataOutputStream dOUT = secureConnection.getOutputStream();
				boolean result = false;
				byte[] cryptedMessage;
				Log.d("SecureIO", "sendText() sending Message type");
				dOUT.writeBytes("<text/message>\n");
				Log.d("SecureIO", "sendText() sending Message content iv: "
						+ settings.getID());
				if(settings.getMacsById(Long.valueOf(message.getTarget())) != null) {
					cryptedMessage = aes
							.encrypt(settings.readAesKeyById(message.getTarget()),
									settings.getMacsById(
											Long.valueOf(message.getTarget()).longValue()).getMyMac(),
									message.getText().getBytes());
				} else {
					cryptedMessage = aes
							.encrypt(settings.readAesKeyById(message.getTarget()),
									settings.getID(),
									message.getText().getBytes());
				}
				dOUT.write(cryptedMessage);
				Log.d("SEND MESSAGE", "sended");
				Log.d("SecureIO", "sendText() sending waiting for Result");
				String res = inFromServer.readLine();
				if (res != null && res.equals("<ok>")) {
					result = true;
					Log.d("Comm BG", "PendingItem Removed");
					if (bgService != null)
						bgService.getPendingItems().remove(message);
					settings.deletePendingItem(message);
				}
			return result;
		}
		
		/**
		 * Sends the Picture Message contained in Message.getImageURI()
		 * @throws Exception 
		 */

		private void sendPicture() throws Exception {
				// Sends the type line and the encrypted file name, then cryptedPicture in 500-byte
				// chunks while a progress notification is updated; the pending item is removed
				// afterwards in every case. If preparePicture failed, cryptedPicture is null and
				// this throws on its first use, after the header lines are written.
				DataOutputStream dOUT = secureConnection.getOutputStream();
				Log.d("Comm", "Now sending Image");
				dOUT.writeBytes("<picture/message>\n");
				// now send the encrypted filename
				// IV: my MAC, or my ID if no MAC is known
				String iv = myMac();
				if (iv == null) {
					iv = settings.getID();
				}
				byte[] encFileName = aes.encrypt(settings.readAesKeyById(message.getTarget()), iv,
						this.filname.getBytes());
				dOUT.write(encFileName);
				
				// now send Picture Message
				int k = 0;
				NotificationCompat.Builder mBuilder = Notify.newProgressNotification(
						"Bild hochladen", "Fortschritt: "
								+ (((double) k) / cryptedPicture.length)
								* 100 + "%", context, k,
						cryptedPicture.length);
				int count = 500;
				// count stays 500 until the chunk that would run past the end, where it shrinks to
				// the remainder. For 1234 bytes: chunks at offsets 0 and 500 of 500 bytes, then at
				// 1000 of 234, and k ends at 3.
				for (k = 0; k * 500 < cryptedPicture.length; k++) {
					if (cryptedPicture.length - (k + 1) * 500 < 0) {
						count = cryptedPicture.length - k * 500;
					}
					dOUT.write(cryptedPicture,
							(k * 500), (count));
					Log.d("Comm", "Picture Upload: "
							+ ((((double) (k * 500)) / cryptedPicture.length)) * 100
							+ "% k: " + k);
					// Progress uses the offset before this chunk, cut to one decimal: for 1234
					// bytes and k = 1, 500 / 1234 * 1000 = 405.18, cast to 405, divided by 10.
					// gives 40.5%.
					Notify
							.updateProgressNotification(
									context,
									"uploading... "
											+ ((int) ((((double) (k * 500)) / cryptedPicture.length) * 1000)) / 10.
											+ "%", (k * 500),
									cryptedPicture.length, mBuilder);
				}
				Notify.cancelNotification(context, 21);
				Log.d("Comm", "cPLentgth: " + cryptedPicture.length
						+ " sended: " + ((k - 1) * 500 + count));
				// (k - 1) * 500 + count rebuilds the bytes written: for 1234 it gives 2 * 500 +
				// 234 = 1234, so success is shown. For a zero-length array the loop never runs, k
				// stays 0 and -500 + 500 = 0 also matches.
				if (cryptedPicture.length == (k - 1) * 500 + count) {
					Notify.newNotification("Bilder Upload",
							"Upload Erfolgreich", context);
				} else {
					Notify.newNotification("Bilder Upload",
							"Upload Nicht Erfolgreich", context);
				}
				// Passes any buffered bytes on to the connection before the pending item is
				// deleted.
				dOUT.flush();
				if (bgService != null)
					bgService.getPendingItems().remove(message);
				settings.deletePendingItem(message);
		}
		
		/**
		 * Sends the Record Message contained in Message.getRecordURI()
		 * @throws Exception 
		 */

		private void sendRecord() throws Exception {
				// Mirrors sendPicture for cryptedRecord, with its own type line and notification
				// texts; the file name sent is whatever the filname field holds, and chunking,
				// progress and the success check work the same way.
				DataOutputStream dOUT = secureConnection.getOutputStream();
				Log.d("Comm", "Now sending Image");
				dOUT.writeBytes("<record/message>\n");
				
				// now send the encrypted filename
				// IV: my MAC, or my ID if no MAC is known
				String iv = myMac();
				if (iv == null) {
					iv = settings.getID();
				}
				byte[] encFileName = aes.encrypt(settings.readAesKeyById(message.getTarget()), iv,
						this.filname.getBytes());
				dOUT.write(encFileName);
				
				// now send Record Message
				int k = 0;
				NotificationCompat.Builder mBuilder = Notify.newProgressNotification(
						"Aufnahme hochladen", "Fortschritt: "
								+ (((double) k) / cryptedRecord.length)
								* 100 + "%", context, k,
						cryptedRecord.length);
				int count = 500;
				for (k = 0; k * 500 < cryptedRecord.length; k++) {
					if (cryptedRecord.length - (k + 1) * 500 < 0) {
						count = cryptedRecord.length - k * 500;
					}
					dOUT.write(cryptedRecord,
							(k * 500), (count));
					Log.d("Comm", "Record Upload: "
							+ ((((double) (k * 500)) / cryptedRecord.length)) * 100
							+ "% k: " + k);
					Notify
							.updateProgressNotification(
									context,
									"uploading... "
											+ ((int) ((((double) (k * 500)) / cryptedRecord.length) * 1000)) / 10.
											+ "%", (k * 500),
									cryptedRecord.length, mBuilder);
				}
				Notify.cancelNotification(context, 21);
				Log.d("Comm", "cPLentgth: " + cryptedRecord.length
						+ " sended: " + ((k - 1) * 500 + count));
				if (cryptedRecord.length == (k - 1) * 500 + count) {
					Notify.newNotification("Aufnahme Upload",
							"Upload Erfolgreich", context);
				} else {
					Notify.newNotification("Aufnahme Upload",
							"Upload Nicht Erfolgreich", context);
				}
				dOUT.flush();
				if (bgService != null)
					bgService.getPendingItems().remove(message);
				settings.deletePendingItem(message);
		}
	}
	
	/**
	 * Fetches the home content blob: after the head the server sends a four-byte length, that many
	 * bytes, then a status line.
	 */
	public class DownloadHomeContent extends IO {
		DownloadHomeContentListener DHCL;
		public DownloadHomeContent(Context context,ResultHandler resultHandler, DownloadHomeContentListener DHCL) {
			super(context,resultHandler);
			this.DHCL = DHCL;
		}
		
		public boolean send() throws InvalidCredentialsException, Exception{
			sendingThread.start();
			return true;
		}

		/**
		 * The listener gets the content whatever the status line says; only the returned boolean
		 * reflects "<ok>". When the login check fails nothing is sent, the listener is not called
		 * and false is returned.
		 */
		@Override
		protected boolean sendingOperations() throws InvalidCredentialsException, IOException, Exception{
			boolean res = false;
			Credentials credentials = new Credentials(settings.getID(),settings.getOAUTH());
			String head = prepareHead(credentials);
			
			if (Credentials.isValidLoggedin(credentials.getID(),credentials.getOAUTH())) {
			
				SecureConnection secureConnection = new SecureConnection(context);
				secureConnection.start();
				// write Operation
				Log.d("DownloadHomeContent","download Operations starting");
				DataOutputStream outToServer = secureConnection.getOutputStream();
				BufferedReader inFromServer = secureConnection.getReader();
				secureConnection.getOutputStream();
				DataInputStream dIN = new DataInputStream(secureConnection.getInputStream());
				Log.d("DownloadHomeContent","writing Head");
				outToServer.writeBytes(head);
				
				// read Size of home content file
				Log.d("DownloadHomeContent","reciving content size");
				byte[] contentlenbyte = new byte[4];
				dIN.readFully(contentlenbyte);
				int len = ByteBuffer.wrap(contentlenbyte).getInt();
				byte[] content = new byte[len];
				Log.d("DownloadHomeContent","reciving content");
				dIN.readFully(content);
				Log.d("DownloadHomeContent","reciving result");
				String result = inFromServer.readLine();
				if(result.equals("<ok>")){
					Log.d("DownloadHomeContent","Result OK");
					res = true;
				} else {
					Log.d("DownloadHomeContent", "Result" + result);
				}
			Log.d("DownloadHomeContent", "sending onResult");
			DHCL.onResult(content);
			}
			return res;
		}

		@Override
		protected String prepareHead(Credentials credentials) throws IOException, InvalidCredentialsException, NullPointerException, InvalidKeyException, InvalidRsaIOOperation, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
			return "<DownloadHomeContent>\n"
					+ credentials.getOAUTH() + "\n" + credentials.getID()
					+ "\n";
		}
		
		/**
		 * Loads the image from Settings.homeImageUrl on its own thread. BitmapFactory.decodeStream
		 * returns null for data it cannot decode, and that null is passed to the handler; on URL
		 * or I/O errors the handler is not called at all.
		 */
		public void downloadHomeImage(final Context context, final DownloadHomeImageHandler downloadHomeImageHandler){
			new Thread() {
				public void run() {
					try {
						URL url = new URL(Settings.homeImageUrl);
						Bitmap bmp = BitmapFactory.decodeStream(url.openConnection()
								.getInputStream());
						downloadHomeImageHandler.onHomeDownloaded(bmp);
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Log.e("SecureIO","Error reciving Image -> Error on URL ",e);
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("SecureIO","Error reciving Image ",e);
					}
		
				}
			}.start();
		}
		
		
	}
	
	
		/**
		 * Tells DHIO which half of the exchange to send and carries the Client that holds the
		 * values. The public int constructor leaves client null, and DHIO calls methods on the
		 * client straight away, so callers use SendDHRequest or SendDHResponse.
		 */
		public static class DHIOOperation{
			/**
			 * DHExchangeOperation where A,G,P is sended by the Request
			 */
			public static final int sendDHRequest = 0;
			/**
			 * DHExchangeOperation to send B Response
			 */
			public static final int sendDHResponse = 1;
			
			
			
	
			/**
			 * Either sendDHRequest or sendDHResponse; DHIO writes it as the first int of the
			 * payload.
			 */
			protected int type;
			/**
			 * use with sendDHResponse, clients DH will be returned
			 */
			Client client;
			
			public DHIOOperation(int type){
				this.type = type;
			}
			
			protected DHIOOperation(){
				
			}
			
			public int getType(){
				return this.type;
			}
			public Client getClient(){
				return this.client;
			}
			
			
		}
		
		/**
		 * Uses the protected constructor and sets type and client directly, as SendDHResponse does
		 * for the response.
		 */
		public static class SendDHRequest extends DHIOOperation{
			public SendDHRequest(Client client) {
				this.type = DHIOOperation.sendDHRequest;
				this.client = client;
			}
		}
		
		public static class SendDHResponse extends DHIOOperation{
			public SendDHResponse(Client client) {
				this.type = DHIOOperation.sendDHResponse;
				this.client = client;
			}
		}
			
		
	
		/**
		 * Checks a shared AES key by sending a test value encrypted with it: requests generate and
		 * store 1000 fresh random bytes, a response encrypts the value already stored for the
		 * target.
		 */
		public class AESTEST extends IO {
			
			public static final int SERVER_REQUEST = 0;
			public static final int CLIENT_REQUEST = 1;
			public static final int CLIENT_RESPONSE = 2;
			private int type;
			/**
			 * Shadows IO.aes with a separate instance of the same mode; this class's methods use
			 * this one.
			 */
			private AES aes;
			private String target;
			
			public AESTEST(int type, String target, Context context, ResultHandler resultHandler){
				super(context, resultHandler);
				this.type = type;
				this.target = target;
				aes = new AES(AES.AES_DEFAULT_MODE);
			}
			
			@Override
			public boolean send() throws InvalidCredentialsException, Exception {
				sendingThread.start();
				return true;
			}
			
			/**
			 * Head is tag, OAuth token, ID and type; the client types add the target line. Both
			 * request types store new test bytes as a side effect, which sendingOperations reads
			 * back, so prepareHead must run first. Any other type value gets the bare head and
			 * saves no test value.
			 */
			@Override
			protected String prepareHead(Credentials credentials) throws InvalidCredentialsException, NullPointerException, InvalidKeyException, InvalidRsaIOOperation, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
				String head = "<aestest>\n"
						+ credentials.getOAUTH() +"\n"
						+ credentials.getID() + "\n"
						+ type + "\n";
				switch (type) {
					case SERVER_REQUEST:
						head = "<aestest>\n"
								+ credentials.getOAUTH() +"\n"
								+ credentials.getID() + "\n"
								+ type + "\n";
						settings.saveTestValueById(target, getRandomBytes());
						break;
						
					case CLIENT_REQUEST:
						settings.saveTestValueById(target, getRandomBytes());
						head += target + "\n";
						break;
						
					case CLIENT_RESPONSE:
						head += target + "\n";
						break;	
				}			
				return head;
			}
			
			/**
			 * Encrypts before connecting, with the own ID as IV; readAesKeyById must return a key
			 * or the length log throws. The server-request type skips the login check. The payload
			 * goes out with a four-byte big-endian length, and both streams are closed after the
			 * reply line.
			 */
			@Override
			protected boolean sendingOperations() throws InvalidCredentialsException, IOException, Exception {
				boolean result = true;
				Credentials credentials = new Credentials(settings.getID(), settings.getOAUTH());
				String head = prepareHead(credentials);
				final byte[] aeskey = settings.readAesKeyById(target);
				Log.d("SecureIO", "AESKEY len: " + aeskey.length);
				final byte[] testValue = settings.getTestValueById(target);
				byte[] payload = aes.encrypt(aeskey, settings.getID(), testValue);
				if(type == SERVER_REQUEST || Credentials.isValidLoggedin(credentials.getID(), credentials.getOAUTH())) {
				
					if(type == CLIENT_REQUEST) {
						// DH status is set before connecting, so it stays at
						// SENDING_KEYTEST_REQUEST or SENDING_KEYTEST_RESPONSE if the send fails.
						settings.setDHStatusById(target, Settings.DHStatus.SENDING_KEYTEST_REQUEST);
						Log.d("SECUREIO", "sending encrypted testValue CIPHER: " + byteArrToHexString(payload));
					} else if (type == CLIENT_RESPONSE) {
						settings.setDHStatusById(target, Settings.DHStatus.SENDING_KEYTEST_RESPONSE);
					}
					
					SecureConnection secureConnection = new SecureConnection(context);
					secureConnection.start();
					
					Log.d("AESTEST","sendingOperations starting");
					DataOutputStream outToServer = secureConnection.getOutputStream();
					BufferedReader inFromServer = secureConnection.getReader();
					DataOutputStream dOUT = secureConnection.getOutputStream();
					DataInputStream dIN = new DataInputStream(secureConnection.getInputStream());
					Log.d("AESTEST","sendingOperations sending Head");
					outToServer.writeBytes(head);
					Log.d("AESTEST","sendingOperations sending Head done");
					Log.d("AESTEST","sendingOperations sending Encrypted Values");
					byte[] lenByte = ByteBuffer.allocate(4).putInt(payload.length).array();
					outToServer.write(lenByte);
					outToServer.write(payload);
					String re = inFromServer.readLine();
					if (re.equals("<ok>")) {
						result = true;
						Log.d("AESTEST","sendingOperations From Server RESULT: ok");
					} else {
						result = false;
						Log.d("AESTEST","sendingOperations From Server RESULT: false");
					}
					dOUT.close();
					dIN.close();
				}
				return result;
			}
			
			/**
			 * Returns 1000 bytes from a SHA1PRNG SecureRandom, falling back to the default
			 * SecureRandom created first when that algorithm is unavailable.
			 */
			private byte[] getRandomBytes() {
				SecureRandom random = new SecureRandom();
				try {
					random = SecureRandom.getInstance("SHA1PRNG");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				byte[] test = new byte[1000];
				random.nextBytes(test);
				return test;
			}		
		}
		/**
		 * Default only logs; override onResult to use the bytes, which arrive on
		 * DownloadHomeContent's worker thread.
		 */
		public static class DownloadHomeContentListener{
			/**
			 * returns downloaded content
			 * @param content the downloaded content, can be empty
			 */
			public void onResult(byte[] content){
				Log.d("DownloadHomeContentListener","ont Overriden!");
			};
		}
	
	/**
	 * Selects the RsaIO flow; the int is also written as the second line of the head, so these
	 * values are part of the wire protocol. Values other than 0, 1 and 2 make prepareHead throw
	 * InvalidRsaIOOperation.
	 */
	public static class RsaIOOperation{
		public static final int ServerRsaRequest = 0;
		public static final int IdRsaRequest = 1;
		public static final int PublishRsa = 2;

		protected int type;

		public RsaIOOperation(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}
	}
}
