/*
 * Wraps a java.security MessageDigest chosen by algorithm name and returns the digest of a string
 * or of a byte array; main hashes one sample string with SHA-256.
 */
package com.garvarix.red_messenger.crypt.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashGen{

	public static String sha256 = "SHA-256";
	public static String pkcs11 = "PKCS11";

	/**
	 * All calls share this one digest, so an instance should serve one thread at a time; reset
	 * clears any partial state before each hash.
	 */
	MessageDigest mDig;

	public static HashGen getInstance(String algoritm) throws NoSuchAlgorithmException {
		MessageDigest mDig = MessageDigest.getInstance(algoritm);
		return new HashGen(mDig);
	}

	protected HashGen(MessageDigest mDig) {
		this.mDig = mDig;
	}

	public byte[] genHash(String text) {
		mDig.reset();
		return mDig.digest(text.getBytes());
	}

	public byte[] genHash(byte[] bytes) {
		mDig.reset();
		return mDig.digest(bytes);
	}

	public static void main(String[] args) {
		System.out.println("\n\n\nNow Testing HashGen()");
		try {
			byte[] hash = HashGen.getInstance(sha256).genHash("Hallo du da");
			System.out.println("Hash: " + hash.toString());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
}
