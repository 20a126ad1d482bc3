/*
 * Decrypts a received key-exchange payload with Comm.CryptoMessage.decryptPublic and, when the
 * sender id is all digits, stores the resulting bytes as that sender's target key and registers
 * the sender as a contact. MessageHandler.handle builds this handler for type 7, after decoding
 * the text from Base64, and then calls run once.
 */
package com.garvarix.red_messenger.message_handler;

import android.content.Context;
import android.util.Log;

import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.io.UnsupportedEncodingException;

/**
 * Handles KeyExchange messages
 */
public class KeyExchangeHandler extends KeyHandler {
    /**
     * @param source      automatic sets the source
     * @param type        automatic sets the type
     * @param keyExchange the keyExchange
     * @param cxt
     */
    public KeyExchangeHandler(String source, int type, byte[] keyExchange, Context cxt) {
        super(source, type, keyExchange, cxt);
    }

    @Override
    public void run() throws UnsupportedEncodingException {
        Log.d("KeyExchangeHandler", "run()");
        Settings settings = new Settings(context);
        Message m = new Message(context, type);
        m.setSource(source);
        Comm comm = new Comm(context);
        String s;
        Log.d("KeyExchangeHandler", "Now decrypt standard Key");
        s = new String(comm.new CryptoMessage().decryptPublic
                (content), Settings.CHARSET);// decrypts message
        // The regex accepts only a non-empty run of ASCII digits, so Long.valueOf sees no sign or
        // letters. A digit string too long for a long, such as twenty nines, still throws
        // NumberFormatException out of run.
        if (source != null && source.matches("^[0-9]+$")) {
            settings.addTargetKey(Long.valueOf(source), s.getBytes());
            Contact c = new Contact(Long.valueOf(source));
            settings.addContact(c);
        }
    }
}
