/*
 * Counterpart to Alice in the key exchange test. It makes its own RSA key pair and sends the value
 * from d.genA encrypted under Alice's public key. setAlicePublicKey must be called before
 * initDiffie, because rsa.encrypt reads that key.
 */
package com.garvarix.red_messenger.crypt.cryptTest;

import com.garvarix.red_messenger.crypt.dh.DH;
import com.garvarix.red_messenger.crypt.rsa.Exceptions;
import com.garvarix.red_messenger.crypt.rsa.RSA;
import com.garvarix.red_messenger.crypt.rsa.RsaGen;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.PublicKey;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.DHStandardGroups;

public class Bob {
    DH d = null;
    RSA rsa = new RSA();
    RsaKey rsaKey;

    PublicKey alicePublicKey;

    public PublicKey genRsa() throws Exceptions.InvalidParametersException {
        //Schlüsselpaar für RSA erstellen
        RsaGen crypto = new RsaGen();
        rsaKey = crypto.generateRsaKey();
        // The public half goes to Alice's setBobsPublicKey, and the private half stays in rsaKey.
        return rsaKey.getPublicKey();
    }

    public void setAlicePublicKey(PublicKey publicKey){
        alicePublicKey = publicKey;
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

        // Alice.rsaDecryptDiffieResponse decrypts these bytes with her private key and reads them
        // as an unsigned number. A leading zero sign byte from toByteArray therefore leaves the
        // value unchanged.
        byte cipher[] = rsa.encrypt(alicePublicKey, a.toByteArray());

        return cipher;
    }
}
