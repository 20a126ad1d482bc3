/*
 * Hands encryption and decryption to one Encrypt and one Decrypt object; main generates a key pair
 * and sends the number 12 through both.
 */
package com.garvarix.red_messenger.crypt.rsa;

import com.garvarix.red_messenger.crypt.rsa.keyManagement.PrivateKey;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.PublicKey;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import java.math.BigInteger;

public class RSA {

	Encrypt encryptTool;
	Decrypt decryptTool;

	public RSA() {
		encryptTool = new Encrypt();
		decryptTool = new Decrypt();

	}

	public byte[] encrypt(PublicKey pbKey, byte[] M) {
		return encryptTool.encrypt(pbKey, M);
	}

	public byte[] decrypt(PrivateKey pvKey, byte[] C) {
		return decryptTool.decrypt(pvKey, C);
	}

	public static void main(String[] args) {
		RsaGen crypto = new RsaGen();
		RsaKey rsaKey = null;
		try {
			rsaKey = crypto.generateRsaKey();
		} catch (Exceptions.InvalidParametersException e) {
			e.printStackTrace();
		}

		long m = 12;
		System.out.println("Alice Encrypts: " + m);
		RSA rsa = new RSA();
		// 12 becomes the single byte 0x0C, and since 12 is far below N, c^d mod N gives 12 back
		// for longValue to print.
		byte[] cipher = rsa.encrypt(rsaKey.getPublicKey(), BigInteger
				.valueOf(m).toByteArray());
		System.out.println("Bob Decrypts: "
				+ new BigInteger(rsa.decrypt(rsaKey.getPrivateKey(), cipher))
						.longValue());
	}

}
