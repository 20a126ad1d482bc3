/*
 * Runs one end-to-end exchange between two Client objects. Each side generates an RSA key pair and
 * encrypts for the other's public key. Alice picks the group and her Diffie-Hellman value, and Bob
 * decrypts Alice's generator and modulus so both share one group. Each side then decrypts the
 * other's public value and derives a SHA-256 key. The two keys are compared and then used for one
 * AES message in each direction.
 */
package com.garvarix.red_messenger.crypt.cryptTest;

import com.garvarix.red_messenger.crypt.rsa.Exceptions;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.PublicKey;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Klasse zum testen der Verschlüsselungsklassen
 *
 */
public class ModulTest {
	String pvAlice = "Alice";
	String pvBob = "Bob";
	Client alice = new Client(pvAlice);
	Client bob = new Client(pvBob);

	/**
	 * Order matters here. Alice's initDiffie must run before getEncryptedG and getEncryptedP,
	 * which read the generator and modulus it sets. Bob must decrypt both before his own
	 * initDiffie, which only picks a fresh group when they are still null.
	 */
	public void run() throws Exceptions.InvalidParametersException, com.garvarix.red_messenger.crypt.dh.Exceptions.InvalidParametersException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{

		System.out.println("First generating Alice and Bobs RsaKey's");
		PublicKey alicePublicRsa = alice.genRsa();
		PublicKey bobPublicRsa = bob.genRsa();

		alice.setTargetPublicKey(bobPublicRsa);  
		bob.setTargetPublicKey(alicePublicRsa);

		System.out.println("Transmitt DiffieValues");
		byte[] encryptedDiffiValueAlice = alice.initDiffie();
		//Bobs turn
		bob.rsaDecryptG(alice.getEncryptedG());
		bob.rsaDecryptP(alice.getEncryptedP());
		byte[] encryptedDiffiValueBob = bob.initDiffie();

		System.out.println("Decrypt DiffieValues");
		//alice receives message from bob
		alice.rsaDecryptDiffieResponse(encryptedDiffiValueBob);
		//bob receives message from alice
		bob.rsaDecryptDiffieResponse(encryptedDiffiValueAlice);


		if(Client.dhCompare(alice.getAESKey(),bob.getAESKey())){
			System.out.println("Same Keys!");
		}else{
			System.out.println("Error while transmitting AES Key vie DH!");

		}


		System.out.println("Encrypt via AES");
		byte[] cipherAliceText =alice.encryptAES("Dies ist eine Testnachricht von ALICE".getBytes());
		byte[] cipherBobText = bob.encryptAES("Dies ist eine Testnachricht von BOB".getBytes());

		System.out.println("Decrypt via AES");
		// Each side decrypts with the sender's PV, because encryptAES puts its own PV in front of
		// the 24-character nonce it sends ahead of the cipher.
		byte[] decryptedAliceText = bob.decryptAES(cipherAliceText, pvAlice);
		byte[] decryptedBobText = alice.decryptAES(cipherBobText,pvBob);



		try {
			System.out.println("ALICE HAS DECRYPTED BOB'S MESSAGE: " + new String(decryptedBobText,"UTF-8"));
			System.out.println("ALICE HAS DECRYPTED ALICE MESSAGE: " + new String(decryptedAliceText,"UTF-8"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

	}


	public static void main(String[] argv) {	
		ModulTest test = new ModulTest();
		try {
			test.run();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}
