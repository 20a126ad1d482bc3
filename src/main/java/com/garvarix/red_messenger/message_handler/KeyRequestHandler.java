/*
 * Answers a key request: when the requesting source is a digits-only id, it asks Comm's
 * KeyExchange to send the key to that id. MessageHandler.handle builds this handler for type 9.
 */
package com.garvarix.red_messenger.message_handler;

import android.content.Context;

import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.Message;

import java.io.UnsupportedEncodingException;

/**
 * Responsible for sending the standard key to the requesting source
 */
public class KeyRequestHandler extends KeyHandler {
    public KeyRequestHandler(String source, int type, byte[] content,
                             Context cxt) {
        super(source, type, content, cxt);
    }

    @Override
    public void run() throws UnsupportedEncodingException {
        Comm comm = new Comm(context);
        Message m = new Message(context, type);
        m.setSource(source);
        // A null or non-numeric source is dropped silently, so no reply is sent.
        if (source != null && source.matches("^[0-9]+$")) {
            Comm.KeyExchange keyExchange = comm.getKeyExchange();
            keyExchange.sendKey(Long.valueOf(source), context);
        }
    }
}
