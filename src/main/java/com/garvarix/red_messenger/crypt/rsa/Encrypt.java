package com.garvarix.red_messenger.crypt.rsa;

import com.garvarix.red_messenger.crypt.rsa.keyManagement.PublicKey;

import java.math.BigInteger;

public class Encrypt {

	public byte[] encrypt(PublicKey pbKey, byte[] M) {
		// C = M^e mod N; M read as an unsigned number
		BigInteger m = new BigInteger(1, M);
		return m.modPow(pbKey.getE(), pbKey.getN()).toByteArray();
	}

}
