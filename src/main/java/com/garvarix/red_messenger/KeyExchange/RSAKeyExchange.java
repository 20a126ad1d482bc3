/*
 * Wraps SecureIO.RsaIO to fetch the server's public RSA key, fetch another user's key by id, or
 * publish a key. Each method builds one RsaIO with its operation code and passes rh on for
 * completion. It returns the result of send.
 */
package com.garvarix.red_messenger.KeyExchange;

import android.content.Context;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.PublicKey;
import com.garvarix.red_messenger.exceptions.Exceptions;

public class RSAKeyExchange {

    Context context;
    BGService bgService;


    public RSAKeyExchange(BGService bgService) {
        this.bgService = bgService;
        this.context = bgService;
    }

    /**
     * With this constructor bgService stays null; only the BGService constructor sets it.
     */
    public RSAKeyExchange(Context context) {
        this.context = context;
    }

    public boolean getServerPublicRSAKey(SecureIO.ResultHandler rh) throws Exceptions.InvalidCredentialsException, Exception {
        SecureIO sio = new SecureIO();
        final SecureIO.RsaIO rsaIO = sio.new RsaIO(new SecureIO.RsaIOOperation(SecureIO.RsaIOOperation.ServerRsaRequest), context, rh);
        return (rsaIO.send());
    }

    public boolean getRsaByUId(String UID, SecureIO.ResultHandler rh) throws Exceptions.InvalidCredentialsException, Exception {
        SecureIO sio = new SecureIO();
        // UID must parse as an int; non-numeric or out-of-range text throws NumberFormatException
        // before anything is sent.
        SecureIO.RsaIO rsaIO = sio.new RsaIO(new SecureIO.RsaIOOperation(SecureIO.RsaIOOperation.IdRsaRequest), context, rh, Integer.parseInt(UID));
        return (rsaIO.send());
    }

    public boolean PublishRsaKey(PublicKey pk, SecureIO.ResultHandler rh) throws Exceptions.InvalidCredentialsException, Exception {
        SecureIO sio = new SecureIO();
        SecureIO.RsaIO rsaIO = sio.new RsaIO(new SecureIO.RsaIOOperation(SecureIO.RsaIOOperation.PublishRsa), context, rh);
        return (rsaIO.send());
    }


}
