/*
 * Handles record messages: run turns the content bytes into UTF-8 text, stores that message as a
 * pending item in Settings, and hands it to doPost for saving, notification or broadcast.
 */
package com.garvarix.red_messenger.message_handler;

import android.content.Context;

import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Settings;

import java.io.UnsupportedEncodingException;

public class RecordMessageHandler extends MessageHandler {

    public RecordMessageHandler(String source, int type, byte[] content,
                                Context cxt) {
        super(source, type, content, cxt);
    }

    @Override
    public void run() throws UnsupportedEncodingException {
        Message m = new Message(context, type);
        m.setText(new String(content, "UTF-8"));
        m.setSource(source);
        Settings settings = new Settings(context);
        // The pending item is stored before doPost, so it exists even when doPost broadcasts
        // instead of saving.
        settings.savePendingItem(m);
        doPost(m);
    }

}
