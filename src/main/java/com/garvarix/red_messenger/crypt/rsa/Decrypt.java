package com.garvarix.red_messenger.crypt.rsa;

import com.garvarix.red_messenger.crypt.rsa.keyManagement.PrivateKey;

import java.math.BigInteger;
import java.util.Arrays;

public class Decrypt {

	public byte[] decrypt(PrivateKey pvKey, byte[] C) {
		// M = C^d mod N;
		BigInteger c = new BigInteger(C);
		byte[] m = c.modPow(pvKey.getD(), pvKey.getN()).toByteArray();
		// M was read unsigned: drop the sign byte
		return m[0] == 0 && m.length > 1 ? Arrays.copyOfRange(m, 1, m.length) : m;
	}

}
