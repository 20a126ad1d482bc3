/*
 * Holds one side of a Diffie-Hellman exchange: init stores g and p and draws a private exponent,
 * genA publishes g^a mod p, and setB stores the peer's value. genKey or genHashedKey then combine
 * these into B^a mod p, either raw or hashed with SHA-256. Calls must follow that order, and both
 * key methods throw when any input is null or B lies outside (1, p-1).
 */
package com.garvarix.red_messenger.crypt.dh;

import com.garvarix.red_messenger.crypt.hash.HashGen;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * used for diffie hellman key exchange
 * 
 */
public class Alice extends DH_KeyExchange {

	protected BigInteger publicA;
	protected BigInteger privateExponent;
	protected BigInteger peerPublic;
	
	protected Alice(SecureRandom rand, MessageDigest hashInstance) {
		super(rand,hashInstance);
	}

	@Override
	public BigInteger genKey() throws Exceptions.InvalidParametersException {
		if(privateExponent == null ||peerPublic == null || generator == null || modulus == null){
			throw new Exceptions.InvalidParametersException("a,g,p,B not correctly set\n" +"May you need to add Response from Bob;) setB()");
		}
		if(!isPeerPublicInRange()){
			throw new Exceptions.InvalidParametersException("B out of range");
		}
		//calc B^a mod p
		BigInteger secret = peerPublic.modPow(privateExponent, modulus);
		// we use this key
		return secret;
	}

	/**
	 * If SHA-256 is unavailable the exception is only printed, and the two-byte array allocated
	 * below is returned instead of a 32-byte digest.
	 */
	public  byte[] genHashedKey() throws Exceptions.InvalidParametersException {
		if(privateExponent == null ||peerPublic == null || generator == null || modulus == null){
			throw new Exceptions.InvalidParametersException("a,g,p,B not correctly set\n" +"May you need to add Response from Bob;) setB()");
		}
		if(!isPeerPublicInRange()){
			throw new Exceptions.InvalidParametersException("B out of range");
		}
		//calc B^a mod p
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
		System.out.println("generating a");
		//random private exponent in [2, p-2]
		privateExponent = randomPrivateExponent(p);
	}

	/**
	 * Uses rejection sampling: it draws p.bitLength() random bits and retries until 2 <= x <= p-2.
	 * For p = 23 (5 bits) the draws fall in 0..31, and only 2..21 are kept.
	 */
	private BigInteger randomPrivateExponent(BigInteger p) {
		BigInteger upper = p.subtract(BigInteger.valueOf(2));
		BigInteger x;
		do {
			x = new BigInteger(p.bitLength(), secRand);
		} while (x.compareTo(BigInteger.valueOf(2)) < 0 || x.compareTo(upper) > 0);
		return x;
	}

	/**
	 * Rejects 0, 1, p-1 and anything at or above p; for p = 23 only 2..21 pass.
	 */
	private boolean isPeerPublicInRange() {
		return peerPublic.compareTo(BigInteger.ONE) > 0
				&& peerPublic.compareTo(modulus.subtract(BigInteger.ONE)) < 0;
	}

	public BigInteger genA() {
		publicA = generator.modPow(privateExponent, modulus);
		return publicA;
	}

	public void setB(BigInteger publicB) {
		peerPublic = publicB;

	}

}
