/*
 * Mirrors Alice for the responding side: init stores g and p and draws b in [2, p-2], genB
 * publishes g^b mod p, and setA stores the peer's value. genKey or genHashedKey then compute A^b
 * mod p, either raw or as a SHA-256 digest. Each key method throws when a value is unset or A is
 * not strictly between 1 and p-1, so setA must come before them.
 */
package com.garvarix.red_messenger.crypt.dh;

import com.garvarix.red_messenger.crypt.hash.HashGen;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Bob extends DH_KeyExchange{

	protected BigInteger privateExponent;
	protected BigInteger publicB;
	protected BigInteger peerPublic;
	
	public Bob(SecureRandom rand, MessageDigest hashInstance) {
		super(rand,hashInstance);
	}

	@Override
	public  BigInteger genKey() throws Exceptions.InvalidParametersException {
		if(privateExponent == null ||peerPublic == null || generator == null || modulus == null){
			throw new Exceptions.InvalidParametersException("b,g,p,A not correctly set\n" +"May you need to add Response from Bob;) setB()");
		}
		if(!isPeerPublicInRange()){
			throw new Exceptions.InvalidParametersException("A out of range");
		}
		//calc A^b mod p
		BigInteger key = peerPublic.modPow(privateExponent, modulus);

		return key;
	}

	/**
	 * Both sides hash the toByteArray form of the same shared value, so equal secrets give equal
	 * digests. On NoSuchAlgorithmException the two-byte array allocated below is returned.
	 */
	public  byte[] genHashedKey() throws Exceptions.InvalidParametersException {
		if(privateExponent == null ||peerPublic == null || generator == null || modulus == null){
			throw new Exceptions.InvalidParametersException("b,g,p,A not correctly set\n" +"May you need to add Response from Bob;) setB()");
		}
		if(!isPeerPublicInRange()){
			throw new Exceptions.InvalidParametersException("A out of range");
		}
		//calc A^b mod p
		BigInteger second = peerPublic.modPow(privateExponent, modulus);
		
		byte[] hash = new byte[2];
		try {
			//we use sha 256
			HashGen hashGen = HashGen.getInstance(HashGen.sha256);
			hash =	hashGen.genHash(second.toByteArray());
			System.out.println("Hashed Key: "+hash.toString());
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}
		//hashed key
		return hash;
	}

	@Override
	public void init(BigInteger g, BigInteger p) {	
		this.generator = g;
		this.modulus = p;
		System.out.println("generating b");

		privateExponent = randomPrivateExponent(p);
	}

	/**
	 * Loops until a draw of p.bitLength() bits lands in [2, p-2], so the result never exceeds p-2
	 * even though a single draw can.
	 */
	private BigInteger randomPrivateExponent(BigInteger p) {
		BigInteger upper = p.subtract(BigInteger.valueOf(2));
		BigInteger x;
		do {
			x = new BigInteger(p.bitLength(), secRand);
		} while (x.compareTo(BigInteger.valueOf(2)) < 0 || x.compareTo(upper) > 0);
		return x;
	}

	private boolean isPeerPublicInRange() {
		return peerPublic.compareTo(BigInteger.ONE) > 0
				&& peerPublic.compareTo(modulus.subtract(BigInteger.ONE)) < 0;
	}

	/**
	 * Needs init first; before it runs, generator and privateExponent are null.
	 */
	public BigInteger genB() {

		publicB = generator.modPow(privateExponent, modulus);
		return publicB;
	}

	public void setA(BigInteger publicA) {
		peerPublic = publicA;

	}

}
