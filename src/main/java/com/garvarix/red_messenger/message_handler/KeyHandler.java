/*
 * Abstract base shared by KeyRequestHandler and KeyExchangeHandler; it only forwards the
 * constructor arguments.
 */
package com.garvarix.red_messenger.message_handler;

import android.content.Context;

public abstract class KeyHandler extends MessageHandler {
    public KeyHandler(String source, int type, byte[] content, Context cxt) {
        super(source, type, content, cxt);
    }
}
