/*
 * Base of the Diffie-Hellman roles: it keeps the generator, modulus and SecureRandom that Alice,
 * Bob and DH read, and leaves init and genKey to them. It also offers static helpers to pick a
 * generator and compare keys. Its main runs a local demonstration in which both roles share one
 * RFC 7919 group and generator and swap public values. It then checks that the raw secrets match,
 * checks the SHA-256 digests, and does an AES round trip with them.
 */
package com.garvarix.red_messenger.crypt.dh;

import com.garvarix.red_messenger.crypt.aes.AES;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.DHStandardGroups;

public abstract class DH_KeyExchange {
	public static String hashSHA256 = "";
	public static String secRandSHA1 = "";
	/**
	 * generator of the group
	 */
	protected BigInteger generator;
	protected BigInteger modulus;
	protected boolean keyExchanched = false;
	protected SecureRandom secRand;
	private MessageDigest messDig;
	
	protected DH_KeyExchange(SecureRandom rand, MessageDigest hashInstance) {
			secRand = rand;
			messDig = hashInstance;
	}
	
	public abstract BigInteger genKey() throws Exceptions.InvalidParametersException;
	
	/**
	 * used to init dh values
	 * @param g generator
	 * @param p modulus
	 */
	public abstract void init(BigInteger g,BigInteger p);
	
	
	/**
	 * Takes a random 1024-bit probable prime, reduces it modulo mod, and recurses with a new draw
	 * whenever testIsGenerator rejects the result. With the 2048-bit ffdhe2048 modulus the prime
	 * is already smaller than mod, so the reduction leaves it unchanged.
	 */
	public static  BigInteger genG(BigInteger mod,SecureRandom secRand){
		//one constant
		BigInteger one = BigInteger.ONE;
	
		// random 1024 bit prime reduced modulo mod
		BigInteger g = BigInteger.probablePrime(1024, secRand).mod(mod);
		
		//test generator
		if (testIsGenerator(g)) {
			System.out.println("Generator gefunden");
		}else{
		 g = genG(mod,secRand);
		}
		
	return g;
	}
	
	
	/**
	 * Only rejects values whose square is exactly one: g = 1 gives 1 and is refused, while g = 2
	 * gives 4 and passes. Since mod never yields negatives, 1 is the only rejected value genG can
	 * produce.
	 */
	public static boolean testIsGenerator(BigInteger g) {
		boolean returnval= true;
		// reject g whose square is one
		if( g.pow(2).equals(BigInteger.ONE))
			returnval = false;
		return returnval;
	}

	
	public BigInteger getG() {

		return generator;
	}
	public BigInteger getP() {

		return modulus;
	}

	 
	/**
	 * equals 2 bigint keys 
	 * @param alice key1
	 * @param bob key2
	 * @return true if keys are idendical
	 */
	public static boolean keyCompare(BigInteger alice, BigInteger bob){
		// Tests numeric equality via compareTo; a null argument throws NullPointerException.
		if (alice.compareTo(bob) ==0) {
			return true;
		}else
			return false;
	}
	
	
	public static void main(String[] argv) {

		System.out.println("NOW testing Diffie;)");
		//initing secure random
		SecureRandom secRand = null;
		try {
			secRand = SecureRandom
					.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		}
		//the 2048 bit safe prime p=2q+1 of RFC 7919 (ffdhe2048)
		BigInteger p = DHStandardGroups.rfc7919_ffdhe2048.getP();

		BigInteger generator = DH_KeyExchange.genG(p,secRand);

		Bob b = null;
		try {
			b = new Bob(secRand,MessageDigest.getInstance("SHA-256"));
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}//Bob client diffie		
		b.init(generator, p);

		Alice a = null;
		try {//Alice client diffie
			a = new Alice(secRand,MessageDigest.getInstance("SHA-256"));
		} catch (Exception e) {
			e.printStackTrace();
		}			
		a.init(generator, p);

		// Each public value needs its owner's init above, and setA and setB must come before
		// genKey, which throws otherwise.
		b.setA(a.genA());	
		a.setB(b.genB());

		try {
			BigInteger key1 = a.genKey();
			BigInteger key2 = b.genKey();

			//keys should be equal
			if (keyCompare(key1, key2)) {
				System.out.println("Keys matching!");
			}else{
				System.out.println("Keys don't match!");
			}

			byte[] key2A = a.genHashedKey();
			byte[] key2B = b.genHashedKey();
			//testing both keys
			boolean identical = true;
			
			// The loop bounds come from key2A only. When the exchange worked, both arrays are
			// SHA-256 digests of the same secret, so their lengths match.
			for (int i = 0; i < key2A.length; i++) {

				System.out.print(key2A[i]);
				if(key2B[i] != key2A[i])
					identical = false;
			}
			if(identical)
				System.out.println("\nYes!");
			
			System.out.print("\nKey B:\n");
			for (int i = 0; i < key2B.length; i++) {
				
				System.out.print(key2B[i]);
				
			}
			

			System.out.println("\n\nNow testing KEY WITH AES");			
			AES aes = new AES(AES.AES_DEFAULT_MODE);			
			byte[] cipherText = null;
			try{
				cipherText	= aes.encrypt(key2A, "Erika Muster","Ich bin eine Testverschlüsselung");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try{
				if(cipherText!=null){
					byte[] plain = aes.decrypt(key2B, "Erika Muster", cipherText);
					String out = new String(plain, "UTF-8");
					System.out.println("DECRYPTED:\n"+out);
				}else{
					System.out.println("failed");
				}

			}catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exceptions.InvalidParametersException e) {
			e.printStackTrace();
		}

	}
}
