/*
 * Encrypts text or bytes with AES in the mode given at construction. There is one overload for
 * each mix of String or byte key and String or byte plaintext. Each call builds its own
 * BouncyCastle-backed Cipher, so the class holds only the mode string and calls share no state.
 */
package com.garvarix.red_messenger.crypt.aes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Encrypt {

    private String mode;

    public Encrypt(String mode){
        this.mode = mode;
    }

    //Encryption
    public byte[] encrypt(String keyString, String ivString, String Text) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{

        SecretKey key = new SecretKeySpec(keyString.getBytes(), "AES");
        // The IV is the bytes of ivString. Decrypt rebuilds it the same way, so both sides must
        // pass the same string for decryption to succeed.
        IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
        Cipher cipher = Cipher.getInstance(mode, new BouncyCastleProvider());

        cipher.init(Cipher.ENCRYPT_MODE,key, ivSpec);
        // Text is encoded with the platform default charset, so the reader must decode the
        // decrypted bytes with the same charset.
        return cipher.doFinal(Text.getBytes());
    }

    //Encryption
    public byte[] encrypt(byte[] keyBytes, String ivString, String Text) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
        // keyBytes is used as is and must be 16, 24 or 32 bytes long; for example, a 32-byte array
        // gives a 256-bit key.
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
        Cipher cipher = Cipher.getInstance(mode, new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE,key, ivSpec);
        return cipher.doFinal(Text.getBytes());
    }

    //encrypt data
    public byte[] encrypt(String keyString, String ivString, byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
        SecretKey key = new SecretKeySpec(keyString.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
        Cipher cipher = Cipher.getInstance(mode, new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE,key, ivSpec);
        // In GCM the result is the ciphertext followed by the authentication tag, so it is longer
        // than the input. Decrypt.decrypt expects exactly this array.
        return cipher.doFinal(data);
    }

    //encrypt data
    public byte[] encrypt(byte[] keyBytes, String ivString, byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
        Cipher cipher = Cipher.getInstance(mode, new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE,key, ivSpec);
        return cipher.doFinal(data);
    }
}
