/*
 * Plays one side of a key exchange test. It makes an RSA key pair and sends the value from d.genA
 * encrypted under the peer's public key. It then decrypts the peer's reply with its own private
 * key, stores what d.genHashedKey returns as aesKey, and uses that key for AES messages. Calls
 * must come in this order: genRsa and setBobsPublicKey, then initDiffie, then
 * rsaDecryptDiffieResponse, and only then encryptAES or decryptAES, which read aesKey.
 */
package com.garvarix.red_messenger.crypt.cryptTest;

import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.crypt.dh.DH;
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

public class Alice {

    DH d = null;
    RSA rsa = new RSA();
    AES aes = new AES(AES.AES_DEFAULT_MODE);
    RsaKey rsaKey;

    PublicKey bobsPublicKey;

    BigInteger diffieResponse;

    /**
     * Fixed IV prefix that encryptAES puts in front of each nonce.
     */
    String PV;

    public PublicKey genRsa() throws Exceptions.InvalidParametersException {
        //Schlüsselpaar für RSA erstellen
        RsaGen crypto = new RsaGen();
        rsaKey = crypto.generateRsaKey();
        return rsaKey.getPublicKey();
    }

    public void setBobsPublicKey(PublicKey publicKey){
        bobsPublicKey = publicKey;
    }

    byte[] aesKey;

    public Alice(String PV){
        this.PV = PV;
    }

    public byte[] initDiffie(){

        SecureRandom secRand = null;
        try {
            secRand = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //the group of RFC 7919 (ffdhe2048), the same for Alice and Bob: the safe prime p=2q+1 and g
        BigInteger p = DHStandardGroups.rfc7919_ffdhe2048.getP();

        BigInteger g = DHStandardGroups.rfc7919_ffdhe2048.getG();
        //Tools
        try {
            d = new DH(secRand, MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        d.init(g, p);

        //Generate A
        BigInteger a = d.genA();

        //Encrypt A with RSA
        byte cipher[] = rsa.encrypt(bobsPublicKey, a.toByteArray());

        return cipher;
    }

    public byte[] rsaDecryptDiffieResponse(byte[] cipher) throws com.garvarix.red_messenger.crypt.dh.Exceptions.InvalidParametersException {
        byte[] res = rsa.decrypt(rsaKey.getPrivateKey(), cipher);

        // Sign value 1 reads the bytes as an unsigned number. A leading byte of 0x80 or more, or a
        // zero sign byte left by the sender's toByteArray, therefore leaves the value positive and
        // unchanged.
        diffieResponse = new BigInteger(1, res);
        d.setB(diffieResponse);

        aesKey = d.genHashedKey();

        return aesKey;
    }

    /**
     * Uses the PV argument, not the field, as the IV prefix, and it must equal the sender's PV. A
     * cipher shorter than 24 bytes makes new String throw an IndexOutOfBoundsException.
     */
    public byte[] decryptAES(byte[] cipher, String PV) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        //the sender's nonce stands in front of the cipher
        return aes.decrypt(aesKey, PV + new String(cipher, 0, 24), Arrays.copyOfRange(cipher, 24, cipher.length));
    }

    public byte[] encryptAES(byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

        //a fresh nonce for each message, sent in front of the cipher
        String nonce = String.format("%024x", new BigInteger(96, new SecureRandom()));
        byte[] cipher = aes.encrypt(aesKey, PV + nonce, data);

        // The 96-bit random value is zero-padded to 24 hex digits; for example, 0x1f becomes
        // twenty-two zeros followed by 1f. Each hex digit is one byte, so the header fills the 24
        // bytes allocated for it.
        return ByteBuffer.allocate(24 + cipher.length).put(nonce.getBytes()).put(cipher).array();
    }
}
