package com.garvarix.red_messenger.crypt.rsa;

import com.garvarix.red_messenger.crypt.rsa.keyManagement.PrivateKey;

import java.math.BigInteger;

public class Decrypt {

	public byte[] decrypt(PrivateKey pvKey, byte[] C) {
		// M = C^d mod N;
		BigInteger c = new BigInteger(C);
		return c.modPow(pvKey.getD(), pvKey.getN()).toByteArray();
	}

}
