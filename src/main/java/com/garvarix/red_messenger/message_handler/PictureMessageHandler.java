package com.garvarix.red_messenger.message_handler;

import android.content.Context;

import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Settings;

import java.io.UnsupportedEncodingException;

/**
 * Handles all the picture messages
 */
public class PictureMessageHandler extends MessageHandler {

    /**
     * @param source  automatic sets the source
     * @param type    automatic sets the type
     * @param content the content of the message
     * @param cxt
     */
    public PictureMessageHandler(String source, int type, byte[] content,
                                 Context cxt) {
        super(source, type, content, cxt);
    }

    @Override
    public void run() throws UnsupportedEncodingException {
        Message m = new Message(context, type);
        m.setSource(source);
        m.setText(new String(content, "UTF-8"));
        Settings settings = new Settings(context);
        settings.savePendingItem(m);
        doPost(m);
    }
}
