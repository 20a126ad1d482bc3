/*
 * Holds the public half of an RSA key, the modulus N and exponent e, with getters and a text form
 * of both.
 */
package com.garvarix.red_messenger.crypt.rsa.keyManagement;

import java.math.BigInteger;

public class PublicKey {

	private BigInteger N, e;

	/**
	 * RsaKey builds this from the same N as its private key.
	 */
	protected PublicKey(BigInteger N, BigInteger e) {
		this.N = N;
		this.e = e;
	}

	@Override
	public String toString() {
		return "*****************Public Key***************\n\nN: "
				+ N.toString() + "\nE: " + e.toString();
	}

	public void print() {
		System.out.println("*****************Public Key***************\n\nN: "
				+ N.toString() + "\nE: " + e.toString());
	}

	public BigInteger getN() {
		return N;
	}

	public BigInteger getE() {
		return e;
	}

}
