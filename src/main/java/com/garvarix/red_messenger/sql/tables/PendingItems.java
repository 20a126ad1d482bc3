/*
 * Holds messages in a separate PendingItems table that shares the schema and the add, get and
 * delete methods of Messages. getItems returns every row at once, with each message flagged as a
 * pending output item.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvarix.red_messenger.Message;

import java.util.ArrayList;

public class PendingItems extends Messages
{
    public PendingItems(Context c) {
        super(c,"PendingItems");
    }

    public ArrayList<Message> getItems()
    {
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        ArrayList<Message> items = new ArrayList<>();
        // No selection is given, so every row of the table is returned. ADDED_ON is not fetched,
        // so these messages get no time label.
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_SOURCE,KEY_TARGET, KEY_TYPE, KEY_CONTENT, KEY_IMAGE_URI, KEY_RECORD_URI, KEY_VIDEO_URI, KEY_ANIMATED, KEY_DOWNLOADED, KEY_LOCAL_MESSAGE_ID}, null, null, null, null, null, null);

        while (cursor.moveToNext())
        {
            Message message = new Message(context, cursor.getShort(2));
            message.setSource(String.valueOf(cursor.getLong(0)));
            message.setTarget(String.valueOf(cursor.getLong(1)));
            message.setText(cursor.getString(3));
            message.setImageURI(cursor.getString(4));
            message.setRecordURI(cursor.getString(5));
            message.setAnimated(cursor.getShort(7)>0);
            message.setIsDownloaded(cursor.getShort(8)>0);
            long id = cursor.getLong(9);
            message.setMessageID(id);
            Log.d("PendingItems","GET ITEM id=" + message.getMessageID() + " gotten=" + id);
            // The flag marks each message as coming from this table rather than from Messages.
            message.setIsPendingOuputItem(true);
            items.add(message);
        }
        cursor.close();
        db.close();
        return items;
    }
}
