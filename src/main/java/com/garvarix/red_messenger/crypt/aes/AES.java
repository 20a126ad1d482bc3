/*
 * Forwards every AES call to one Decrypt and one Encrypt, both built with the same cipher mode
 * string. The overloads differ only in whether the key is raw bytes or a String, and whether the
 * plaintext is a String or bytes. The IV is always passed as a String, and each tool turns it into
 * bytes.
 */
package com.garvarix.red_messenger.crypt.aes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AES {

    /**
     * The constructor's argument shadows this field and is the only mode it uses, so this field
     * matters only when a caller passes it in.
     */
    public static String AES_DEFAULT_MODE = "AES/GCM/NoPadding";

    Decrypt decryptTool;
    Encrypt encryptTool;

    public AES(String AES_DEFAULT_MODE){
        decryptTool = new Decrypt(AES_DEFAULT_MODE);
        encryptTool = new Encrypt(AES_DEFAULT_MODE);
    }

    //Decryption
    public byte[] decrypt(byte[] keyBytes, String ivString, byte[] C) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        // The ciphertext must have the layout the matching encrypt produced, including any
        // authentication tag the mode appends.
        return decryptTool.decrypt(keyBytes, ivString, C);

    }
    //Encryption
    public byte[] encrypt(byte[] keyBytes, String ivString, String Text) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
        return encryptTool.encrypt(keyBytes, ivString, Text);
    }

    //Decryption
    public byte[] decrypt(String keyString, String ivString, byte[] C) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        // The String key becomes bytes through getBytes, so a 16-character ASCII string gives a
        // 128-bit key.
        return decryptTool.decrypt(keyString, ivString, C);

    }
    //Encryption
    public byte[] encrypt(String keyString, String ivString, String Text) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
        return encryptTool.encrypt(keyString, ivString, Text);
    }
    //encrypt Data
    public byte[] encrypt(byte[] keyBytes, String ivString, byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
        // These byte overloads suit binary payloads. The String overloads encode text with the
        // platform default charset.
        return encryptTool.encrypt(keyBytes, ivString, data);
    }

    //encrypt Data
    public byte[] encrypt(String keyString, String ivString, byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
        return encryptTool.encrypt(keyString, ivString, data);
    }
}
