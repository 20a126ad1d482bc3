/*
 * Decrypts bytes with AES in the mode given at construction. Each call builds a new
 * BouncyCastle-backed Cipher, so an instance holds no cipher state between calls.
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

public class Decrypt {

    private String mode;

    public Decrypt(String mode){
        this.mode = mode;
    }

    //Decryption
    public byte[] decrypt(String keyString, String ivString, byte[] C) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        // getBytes uses the platform default charset. The resulting length must be 16, 24 or 32
        // bytes, or init throws InvalidKeyException.
        SecretKey key = new SecretKeySpec(keyString.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
        // Because a provider instance is passed directly, BouncyCastle does not need to be
        // registered with Security.
        Cipher cipher = Cipher.getInstance(mode, new BouncyCastleProvider());

        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        // In GCM mode doFinal checks the authentication tag at the end of C. It throws a
        // BadPaddingException if the key, the IV or the data do not match what was encrypted.
        return cipher.doFinal(C);
    }

    //Decryption
    public byte[] decrypt(byte[] keyBytes, String ivString, byte[] C) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
        Cipher cipher = Cipher.getInstance(mode, new BouncyCastleProvider());

        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        return cipher.doFinal(C);
    }
}
