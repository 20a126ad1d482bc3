package com.garvarix.red_messenger.crypt.rsa;

import com.garvarix.red_messenger.crypt.rsa.keyManagement.PublicKey;

import java.math.BigInteger;

public class Encrypt {

	public byte[] encrypt(PublicKey pbKey, byte[] M) {
		// C = M^e mod N;
		BigInteger m = new BigInteger(M);
		return m.modPow(pbKey.getE(), pbKey.getN()).toByteArray();
	}

}
