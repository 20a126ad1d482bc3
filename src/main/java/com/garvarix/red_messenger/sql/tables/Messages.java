/*
 * Stores chat messages in a SQLite table and turns rows back into Message objects: a single
 * message, a whole conversation, the recent tail of a conversation, or its newest entry. The
 * constructor passes the table name up, so a subclass can reuse the same schema and methods on its
 * own table. A conversation is every row where the contact id is the SOURCE or the TARGET. Ids are
 * the auto-assigned _id, and on read the ADDED_ON text becomes an hour:minute label. Each method
 * opens and closes its own database handle.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.sql.SqlKey;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class Messages extends SqlTable<Message, Long>
{
    public static final String KEY_LOCAL_MESSAGE_ID = "_id";
    public static final String KEY_SOURCE = "SOURCE";
    public static final String KEY_TARGET = "TARGET";
    public static final String KEY_TYPE = "TYPE";
    public static final String KEY_CONTENT = "CONTENT";
    public static final String KEY_IMAGE_URI = "IMAGE_URI";
    public static final String KEY_VIDEO_URI = "VIDEO_URI";
    public static final String KEY_RECORD_URI = "RECORD_URI";
    public static final String KEY_ANIMATED = "ANIMATED";
    public static final String KEY_DOWNLOADED = "IS_DOWNLOADED";
    public static final String KEY_ADDED_ON = "ADDED_ON";


    public Messages(Context c) {
        super(c, "Messages");
    }

    /**
     * Lets a subclass keep the same columns in a table with another name.
     */
    protected Messages(Context c, String TableName) {
        super(c,TableName);
    }

    @Override
    public ArrayList<SqlKey> prepareTableKeys() {
        ArrayList<SqlKey> sqlKeys = new ArrayList<>();
        // INTEGER PRIMARY KEY makes _id the SQLite rowid, so addItem leaves it out and SQLite
        // assigns a new value on each insert.
        sqlKeys.add(new SqlKey ( KEY_LOCAL_MESSAGE_ID, "INTEGER PRIMARY KEY" ));
        sqlKeys.add(new SqlKey ( KEY_SOURCE, "SERIAL") );
        sqlKeys.add(new SqlKey ( KEY_TARGET, "SERIAL") );
        sqlKeys.add(new SqlKey ( KEY_TYPE, "SMALLINT") );
        sqlKeys.add(new SqlKey ( KEY_CONTENT, "TEXT") );
        sqlKeys.add(new SqlKey ( KEY_IMAGE_URI, "TEXT") );
        sqlKeys.add(new SqlKey ( KEY_RECORD_URI, "TEXT") );
        sqlKeys.add(new SqlKey ( KEY_VIDEO_URI, "TEXT") );
        sqlKeys.add(new SqlKey ( KEY_ANIMATED, "BOOLEAN") );
        sqlKeys.add(new SqlKey ( KEY_DOWNLOADED, "BOOLEAN") );
        // SQLite fills this as UTC text of the form YYYY-MM-DD HH:MM:SS, which Timestamp.valueOf
        // parses in every reader below.
        sqlKeys.add(new SqlKey ( KEY_ADDED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP") );

        return sqlKeys;
    }


    @Override
    public long addItem(Message newItem)
    {
        String source = newItem.getSource();
        String target = newItem.getTarget();
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Source and target are stored as numbers, so a null or non-numeric id string throws
        // NumberFormatException before anything is written.
        values.put(KEY_SOURCE,Long.valueOf(source));
        values.put(KEY_TARGET,Long.valueOf(target));
        // The cast keeps only 16 bits, so a type of 40000 would be stored as -25536.
        values.put(KEY_TYPE,Short.valueOf((short) newItem.getType()));
        values.put(KEY_CONTENT,newItem.getText());
        values.put(KEY_IMAGE_URI,newItem.getImageURI());
        values.put(KEY_RECORD_URI,newItem.getRecordURI());
        // Booleans are stored as 1 or 0, and the readers turn them back with getShort(...) > 0.
        values.put(KEY_ANIMATED,newItem.isAnimated());
        values.put(KEY_DOWNLOADED,newItem.isDownloaded());
        db.insert(TABLE_NAME, null, values);

        long id = SqlTable.getLastCreatedID(db);

        Log.d("Messages","Added id=" + id);
        db.close();
        return id;

    }

    @Override
    public Message getItem(Long key)
    {
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        // The projection order fixes the indexes used below, and the other readers in this class
        // use the same order: 0 SOURCE, 1 TARGET, 2 TYPE, 3 CONTENT, 4 IMAGE_URI, 5 RECORD_URI, 6
        // VIDEO_URI, 7 ANIMATED, 8 IS_DOWNLOADED, 9 _id, 10 ADDED_ON.
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_SOURCE,KEY_TARGET, KEY_TYPE, KEY_CONTENT, KEY_IMAGE_URI, KEY_RECORD_URI, KEY_VIDEO_URI, KEY_ANIMATED, KEY_DOWNLOADED, KEY_LOCAL_MESSAGE_ID, KEY_ADDED_ON},KEY_LOCAL_MESSAGE_ID + "=?",new String[]{String.valueOf(key)}, null, null, KEY_LOCAL_MESSAGE_ID, null);

        Message item = null;
        // no row for this id leaves item null
        if (cursor!=null && cursor.moveToFirst())
        {
            // The type is read first because the Message constructor needs it; the other fields
            // are set afterwards.
            item = new Message(context, cursor.getShort(2));
            item.setSource(String.valueOf(cursor.getLong(0)));
            item.setTarget(String.valueOf(cursor.getLong(1)));
            item.setText(cursor.getString(3));
            item.setImageURI(cursor.getString(4));
            item.setRecordURI(cursor.getString(5));
            item.setAnimated(cursor.getShort(7)>0);
            item.setIsDownloaded(cursor.getShort(8)>0);
            item.setMessageID(cursor.getLong(9));
            Timestamp time = Timestamp.valueOf(cursor.getString(10));

            // The fields are not zero-padded, so a stored time of 09:05:00 gives the label 9:5.
            // The hour shown is the stored UTC hour, because Timestamp.valueOf keeps the fields it
            // parses.
            String timeText = time.getHours() + ":" + time.getMinutes();
            item.setTimeText(timeText);
        }
        cursor.close();

        db.close();
        return item;
    }

    // Returns the messages of a contact whose id lies within the last numberOfItems ids of that conversation
    public ArrayList<Message> getItems(long contactID,int numberOfItems)
    {
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        ArrayList<Message> items = new ArrayList<>();

        // The subquery takes the conversation's highest _id minus numberOfItems, and only rows
        // above that cutoff are kept. Because all conversations share the id sequence, fewer than
        // numberOfItems rows can come back. For example, ids 3, 7, 10 and 11 with numberOfItems 3
        // give a cutoff of 8 and return only 10 and 11. With no messages, MAX is NULL, no
        // comparison is true, and the list is empty.
        String query = "SELECT " + KEY_SOURCE + " , " + KEY_TARGET + " , " + KEY_TYPE + " , " + KEY_CONTENT + " , " + KEY_IMAGE_URI + " , " + KEY_RECORD_URI + " , " + KEY_VIDEO_URI + " , " + KEY_ANIMATED + " , " + KEY_DOWNLOADED + " , " + KEY_LOCAL_MESSAGE_ID + " , " + KEY_ADDED_ON + " FROM " + TABLE_NAME + " WHERE (" + KEY_SOURCE + "="+ String.valueOf(contactID).toString() + " OR " + KEY_TARGET + "=" + String.valueOf(contactID).toString() + ") AND " + KEY_LOCAL_MESSAGE_ID + " > (SELECT MAX(" + KEY_LOCAL_MESSAGE_ID + ") - " + numberOfItems + " FROM " + TABLE_NAME +  " WHERE (" + KEY_SOURCE + "="+ String.valueOf(contactID).toString() + " OR " + KEY_TARGET + "=" + String.valueOf(contactID).toString() + "))";
        Cursor cursor = db.rawQuery(query,null);
        while (cursor.moveToNext())
        {
            Message message = new Message(context, cursor.getShort(2));
            message.setSource(String.valueOf(cursor.getLong(0)));
            message.setTarget(String.valueOf(cursor.getLong(1)));
            message.setText(cursor.getString(3));
            message.setImageURI(cursor.getString(4));
            message.setRecordURI(cursor.getString(5));
            // ANIMATED is not read here, so every message from this method comes back as not
            // animated.
            message.setAnimated(false);
            message.setIsDownloaded(cursor.getShort(8)>0);
            long id = cursor.getLong(9);
            message.setMessageID(id);
            Log.d("Messages","GET ITEM id=" + message.getMessageID() + " gotten=" + id);
            Timestamp time = Timestamp.valueOf(cursor.getString(10));

            String timeText = time.getHours() + ":" + time.getMinutes();

            message.setTimeText(timeText);
            items.add(message);
        }
        cursor.close();
        db.close();
        return items;
    }

    public ArrayList<Message> getItems(long contactID) {
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        ArrayList<Message> items = new ArrayList<>();
        // The same contact id is bound to both placeholders, which selects messages sent by or to
        // that contact. No orderBy is given, so SQLite decides the row order.
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_SOURCE, KEY_TARGET, KEY_TYPE, KEY_CONTENT, KEY_IMAGE_URI, KEY_RECORD_URI, KEY_VIDEO_URI, KEY_ANIMATED, KEY_DOWNLOADED, KEY_LOCAL_MESSAGE_ID, KEY_ADDED_ON}, KEY_SOURCE + "=? OR " + KEY_TARGET + "=? ", new String[]{String.valueOf(contactID), String.valueOf(contactID)},null,null,null,null);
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
            message.setMessageID(cursor.getLong(9));
            Timestamp time = Timestamp.valueOf(cursor.getString(10));

            String timeText = time.getHours() + ":" + time.getMinutes();

            message.setTimeText(timeText);
            items.add(message);
        }
        cursor.close();
        db.close();
        return items;
    }

    /**
     * Returns the message with the highest _id where contactID is the source or the target, or null
     * when there is none.
     */
    public Message getLastItem(long contactID) {
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        Message item = null;
        // _id is unique, so the equality with the subquery's MAX matches at most one row.
        String query = "SELECT " + KEY_SOURCE + " , " + KEY_TARGET + " , " + KEY_TYPE + " , " + KEY_CONTENT + " , " + KEY_IMAGE_URI + " , " + KEY_RECORD_URI + " , " + KEY_VIDEO_URI + " , " + KEY_ANIMATED + " , " + KEY_DOWNLOADED + " , " + KEY_LOCAL_MESSAGE_ID + " , " + KEY_ADDED_ON + " FROM " + TABLE_NAME + " WHERE (" + KEY_SOURCE + "="+ String.valueOf(contactID).toString() + " OR " + KEY_TARGET + "=" + String.valueOf(contactID).toString() + ") AND " + KEY_LOCAL_MESSAGE_ID + "=(SELECT MAX(" + KEY_LOCAL_MESSAGE_ID + ") FROM " + TABLE_NAME + " WHERE (" + KEY_SOURCE + "="+ String.valueOf(contactID).toString() + " OR " + KEY_TARGET + "=" + String.valueOf(contactID).toString() + "))";
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst())
        {
            item = new Message(context, cursor.getShort(2));
            item.setSource(String.valueOf(cursor.getLong(0)));
            item.setTarget(String.valueOf(cursor.getLong(1)));
            item.setText(cursor.getString(3));
            item.setImageURI(cursor.getString(4));
            item.setRecordURI(cursor.getString(5));
            // As in the windowed getItems, ANIMATED is not read and the message is returned as not
            // animated.
            item.setAnimated(false);
            item.setIsDownloaded(cursor.getShort(8)>0);
            long messageId = cursor.getLong(9);
            item.setMessageID(messageId);
            Log.d("Messages","GET ITEM id=" + item.getMessageID() + " gotten=" + contactID);
            Timestamp time = Timestamp.valueOf(cursor.getString(10));

            String timeText = time.getHours() + ":" + time.getMinutes();

            item.setTimeText(timeText);
        }
        cursor.close();

        db.close();
        return item;
    }


    public ArrayList<Message> getItems(Date from,Date to)
    {
        return null;
    }

    public Object getStatistic()
    {
        return null;
    }

    @Override
    public boolean deleteItem(Message key) { return deleteItem(key.getMessageID()); }

    public boolean deleteItem(long messageID)
    {
        Log.d("MESSAGES","DELETING MESSAGE: " + messageID);
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        // Returns true whether or not a row with that id existed.
        db.delete(TABLE_NAME, KEY_LOCAL_MESSAGE_ID + "=?",new String[]{String.valueOf(messageID)});
        db.close();
        return true;
    }
}
