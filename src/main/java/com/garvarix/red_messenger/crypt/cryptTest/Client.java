package com.garvarix.red_messenger.crypt.cryptTest;

import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.crypt.dh.DH;
import com.garvarix.red_messenger.crypt.dh.DH_KeyExchange;
import com.garvarix.red_messenger.crypt.rsa.Exceptions;
import com.garvarix.red_messenger.crypt.rsa.RSA;
import com.garvarix.red_messenger.crypt.rsa.RsaGen;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.PublicKey;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.agreement.DHStandardGroups;

/**
 * Client for testing encryption
 */
public class Client {

	DH dhExchange = null;
	RsaKey rsaKey;
	RSA rsa = new RSA();
	AES aes = new AES(AES.AES_DEFAULT_MODE);
	String PV;
	PublicKey targetPublicKey ;
	BigInteger generator;
	BigInteger modulus;
	BigInteger publicA;
	byte[] encryptedA;
	BigInteger diffieResponse;
	byte[] aesKey;
	
	/**
	 * Constructor for client
	 * @param pv value passed to aes on encryption
	 */
	public Client(String pv){
		PV = pv;
		modulus = null;
	}

	/**
	 * Generate rsa key
	 * @return the public part of the generated key
	 * @throws Exceptions.InvalidParametersException
	 */
	public PublicKey genRsa() throws Exceptions.InvalidParametersException{

		RsaGen crypto = new RsaGen();
		rsaKey = crypto.generateRsaKey();
		return rsaKey.getPublicKey();	

	}

	public void setOwnRSARsaKey(RsaKey ownKey){
		rsaKey = ownKey;
	}

	/**
	 * Sets the target public key for encryption to the value of the target
	 * @param targetPublicKey public key to use for encryption
	 */
	public void setTargetPublicKey(PublicKey targetPublicKey) {
		this.targetPublicKey = targetPublicKey;
	}
	/**
	 * sets the modulus
	 */
	public void setP(BigInteger mod){
		modulus = mod;
	}
	/**
	 * returns the modulus
	 * @return the modulus
	 */
	public BigInteger getP(){
		return modulus;
	}

	public void setG(BigInteger gen){
		generator = gen;
	}

	public BigInteger getG(){
		return generator;
	}

	public byte[] getEncryptedG(){
		System.out.println("Client encrypts G: "+byteArrToHexString(generator.toByteArray()));

		byte[] res = rsa.encrypt(targetPublicKey, generator.toByteArray());
		System.out.println("Encrypting G with KEY: "+targetPublicKey.toString());
		System.out.println("Encrypt G CIPHER: "+byteArrToHexString(res));

		return res;
	}

	public byte[] getEncryptedP(){
		System.out.println("Client encrypts P: "+byteArrToHexString(modulus.toByteArray()));

		byte[] res = rsa.encrypt(targetPublicKey, modulus.toByteArray());
		System.out.println("Encrypting P with KEY: "+targetPublicKey.toString());
		System.out.println("Encrypt P CIPHER: "+byteArrToHexString(res));
		return res;
	}

	/**
	 * Starts the diffie hellman key exchange
	 * sets own public value
	 * @return own encrypted public value
	 */
	public byte[] initDiffie(){

		SecureRandom secRand = null;
		//initing secure random
		try {
			secRand = SecureRandom
					.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e2) {

			e2.printStackTrace();
		}
		//define modul if not set before: the 2048 bit safe prime p=2q+1 of RFC 7919 (ffdhe2048)
		if(modulus == null){
			modulus = DHStandardGroups.rfc7919_ffdhe2048.getP();
		}
		//define g if not set from outside
		if(generator == null){
			generator = DH_KeyExchange.genG(modulus, secRand);
		}

		//init diffie	
		try {
			dhExchange = new DH(secRand, MessageDigest.getInstance("SHA-256"));
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		dhExchange.init(generator, modulus);

		//gen A
		publicA = dhExchange.genA();

		System.out.println("Client encrypts: " + publicA.toString());
		byte[] res = rsa.encrypt(targetPublicKey, publicA.toByteArray());
		System.out.println("B encryption: CIPHER: "+byteArrToHexString(res));
		//returns the encrypted values of A
		encryptedA = res;
		return res;
	}


	public void init(BigInteger privateExponent){

		if (dhExchange == null) {
			SecureRandom secRand = null;
			//initing secure random
			try {
				secRand = SecureRandom
						.getInstance("SHA1PRNG");
			} catch (NoSuchAlgorithmException e2) {

				e2.printStackTrace();
			}

			//init diffie	
			try {
				dhExchange = new DH(secRand, MessageDigest.getInstance("SHA-256"));
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
		}
		dhExchange.init(generator, modulus, privateExponent);
	}

	public BigInteger geta(){
		return dhExchange.geta();
	}

	public byte[] getEncryptedAORB(){
		return encryptedA;
	}

	public BigInteger getDecryptedAORB(){
		return publicA;
	}

	public BigInteger rsaDecryptG(byte[] encryptedG){
		System.out.println("DECRYPT G CIPHER: "+byteArrToHexString(encryptedG));

		byte[] decrypted = rsa.decrypt(rsaKey.getPrivateKey(), encryptedG);
		setG(new BigInteger(1, decrypted));

		System.out.println("Client decrypts G: "+byteArrToHexString(generator.toByteArray()));

		return generator;
	}

	public BigInteger rsaDecryptP(byte[] encryptedP){
		System.out.println("DECRYPT P CIPHER: "+byteArrToHexString(encryptedP));

		byte[] decrypted = rsa.decrypt(rsaKey.getPrivateKey(), encryptedP);
		setP(new BigInteger(1, decrypted));
		System.out.println("Client decrypts P: "+byteArrToHexString(modulus.toByteArray()));

		return modulus;
	}
	/**
	 * Decrypt for recieving via rsa
	 * sets other public value
	 * @param encryptedB encrypted public value of the other client
	 * @return aes key derived from the diffie exchange
	 */
	public byte[] rsaDecryptDiffieResponse(byte[] encryptedB) throws com.garvarix.red_messenger.crypt.dh.Exceptions.InvalidParametersException{

		System.out.println("B decryption: CIPHER: "+byteArrToHexString(encryptedB));

		byte[] decrypted = rsa.decrypt(rsaKey.getPrivateKey(), encryptedB);
		diffieResponse = new BigInteger(1, decrypted);
		System.out.println("Client decrypts Response: " + diffieResponse.toString());
		//setB in diffie
		dhExchange.setB(diffieResponse);
		//generate aes key from diffie
		aesKey = dhExchange.genHashedKey();
		//return aes key
		return aesKey;
	}
	/**
	 * sets the already decrypted public value of the other client
	 * @param diffieResponse decrypted public value of the other client
	 * @return aes key derived from the diffie exchange
	 */
	public byte[] setDecryptedDiffieResponse(byte[] diffieResponse) throws com.garvarix.red_messenger.crypt.dh.Exceptions.InvalidParametersException{

		this.diffieResponse = new BigInteger(diffieResponse);
		System.out.println("Client has decrypted Response: " + this.diffieResponse.toString());
		//setB in diffie
		dhExchange.setB(this.diffieResponse);
		//generate aes key from diffie
		aesKey = dhExchange.genHashedKey();
		System.out.println("aeskey len: "+aesKey.length);
		//return aes key
		return aesKey;
	}

	/**
	 * decrypt message
	 * @param encrypted bytes to be decrypted
	 * @return the decrypted bytes
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] decryptAES(byte[] encrypted, String pV) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		//the sender's nonce stands in front of the cipher
		return aes.decrypt(aesKey, pV + new String(encrypted, 0, 24), Arrays.copyOfRange(encrypted, 24, encrypted.length));
	}

	/**
	 * Encrypt data
	 * @param data data to be encrypted
	 * @return encrypted bytes
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 */
	public  byte[] encryptAES(byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
		//a fresh nonce for each message, sent in front of the cipher
		String nonce = String.format("%024x", new BigInteger(96, new SecureRandom()));
		byte[] encrypted = aes.encrypt(aesKey, PV + nonce, data);
		return ByteBuffer.allocate(24 + encrypted.length).put(nonce.getBytes()).put(encrypted).array();
	}

	public byte[] getAESKey(){
		return aesKey;
	}

	public static boolean dhCompare(byte[] toSend, byte[] myAES) {
		boolean equal = true;
		System.out.print("HashA: ");
		for(int i= 0; i < toSend.length; ++i){
			System.out.print(toSend[i]);
			if(myAES[i] != toSend[i]){
				equal = false;
			}
		}
		System.out.print("\nHashB: ");
		for(int i= 0; i < myAES.length; ++i){
			System.out.print(myAES[i]);
		}
		System.out.println("\n");
		return equal;
	}
	
	/**
	 * Converts byte array to a readable stringbuffer
	 * @param bytes bytes to convert
	 * @return hex representation of the bytes
	 */
	private String byteArrToHexString(byte[] bytes){
		StringBuffer result = new StringBuffer();
		for (byte b: bytes){
		    result.append(String.format("%02X ", b));
		    result.append(" ");
		}
		return result.toString();
	}
	

}
