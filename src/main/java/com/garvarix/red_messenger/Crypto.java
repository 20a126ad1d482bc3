package com.garvarix.red_messenger;

import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.hash.HashGen;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local at-rest encryption of the app's files. A key is the SHA-256 of a password; a file is
 * AES/GCM with a fresh random IV that is stored in front of the ciphertext, so a wrong key fails
 * the tag check and throws.
 */
public class Crypto {
	private static final String MODE = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The app's own fixed secret, the password of privatePass.dat.
	 */
	public static String decodeSP() {
		return "redmsgr-app-secret";
	}

	/**
	 * The password of the app's BKS trust store res/raw/keystore.
	 */
	public static String decodeMP() {
		return "redmsgr-trust";
	}

	/**
	 * One-way transform of the pair password: Base64 of its SHA-256, as Registry does for the
	 * private password.
	 */
	public static String decodePP(byte[] pass) {
		try {
			return Base64.encodeToString(HashGen.getInstance(HashGen.sha256).genHash(pass), 0);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] generateKey(String password) throws Exception {
		return HashGen.getInstance(HashGen.sha256).genHash(password.getBytes("UTF-8"));
	}

	public static byte[] encodeFile(byte[] key, byte[] fileData) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(MODE);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		byte[] c = cipher.doFinal(fileData);
		byte[] out = new byte[IV_LENGTH + c.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(c, 0, out, IV_LENGTH, c.length);
		return out;
	}

	public static byte[] decodeFile(byte[] key, byte[] fileData) throws Exception {
		Cipher cipher = Cipher.getInstance(MODE);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, fileData, 0, IV_LENGTH));
		return cipher.doFinal(fileData, IV_LENGTH, fileData.length - IV_LENGTH);
	}
}
