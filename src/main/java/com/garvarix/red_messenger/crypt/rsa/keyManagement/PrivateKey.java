/*
 * Holds every value of a generated RSA key, which is modulus N, phi, both exponents and the two
 * primes; toString and print show only N and D.
 */
package com.garvarix.red_messenger.crypt.rsa.keyManagement;

import java.math.BigInteger;

public class PrivateKey {

	private BigInteger N, phi, e, d, primOne, primTwo;

	/**
	 * Protected, so instances come from RsaKey in this package or from subclasses.
	 */
	protected PrivateKey(BigInteger N, BigInteger phi, BigInteger e,
			BigInteger d, BigInteger primOne, BigInteger primTwo) {

		this.N = N;
		this.phi = phi;
		this.e = e;
		this.d = d;
		this.primOne = primOne;
		this.primTwo = primTwo;
	}

	/**
	 * Gives the same text that print writes.
	 */
	@Override
	public String toString() {
		return "*****************Private Key***************\n\nN: "
				+ N.toString() + "\nD: " + d.toString();
	}

	public void print() {
		System.out
				.println("*****************Private Key***************\n\nN: "
						+ N.toString() + "\nD: " + d.toString());
	}

	public BigInteger getN() {
		return N;
	}

	public BigInteger getPhi() {
		return phi;
	}

	public BigInteger getE() {
		return e;
	}

	public BigInteger getD() {
		return d;
	}

	public BigInteger getPrimOne() {
		return primOne;
	}

	public BigInteger getPrimTwo() {
		return primTwo;
	}

}
