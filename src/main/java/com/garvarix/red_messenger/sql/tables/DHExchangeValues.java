/*
 * Keeps one set of three big integers (a, G and P from a DHValues) per contact, stored as byte
 * blobs in a SQLite table keyed by CONTACT_ID. addItem and updateItem hand off to each other
 * depending on whether the contact already has a row, so either one can be called as an upsert.
 * getItem rebuilds the numbers from the blobs, and deleteItem removes the contact's rows. Each
 * method opens its own database handle and closes it before returning.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvarix.red_messenger.sql.SqlKey;
import com.garvarix.red_messenger.sql.Types.DHValues;

import java.math.BigInteger;
import java.util.ArrayList;

public class DHExchangeValues extends SqlTable<DHValues, Long>
{
    private static final String KEY_ADDED_ON = "ADDED_ON";
    private static final String KEY_CHANGED_ON = "CHANGED_ON";
    public static final String KEY_ID = "CONTACT_ID";
    public static final String VALUE_ID = "VALUE_ID";
    public static final String KEY_SMALL_A = "SMALL_A";
    public static final String KEY_G = "G";
    public static final String KEY_P = "P";
    public static final String KEY_A = "A";
    public static final String KEY_B = "B";

    public DHExchangeValues(Context context)
    {
        super(context,"DHExchangeValues");
    }

    @Override
    public ArrayList<SqlKey> prepareTableKeys()
    {
        ArrayList<SqlKey> sqkKeys = new ArrayList<>();
        sqkKeys.add(new SqlKey(VALUE_ID,"SERIAL"));
        sqkKeys.add(new SqlKey(KEY_ID,"SERIAL"));
        sqkKeys.add(new SqlKey(KEY_SMALL_A,"SERIAL"));
        sqkKeys.add(new SqlKey(KEY_G,"BLOB"));
        sqkKeys.add(new SqlKey(KEY_P,"BLOB"));
        sqkKeys.add(new SqlKey(KEY_A,"BLOB"));
        sqkKeys.add(new SqlKey(KEY_B,"BLOB"));
        sqkKeys.add(new SqlKey(KEY_ADDED_ON,"TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        sqkKeys.add(new SqlKey(KEY_CHANGED_ON,"TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        // The last two entries are table constraints rather than columns: read together, each name
        // and type give the foreign key to Contacts and the primary key on VALUE_ID.
        sqkKeys.add(new SqlKey("FOREIGN KEY (" + KEY_ID + ")", "REFERENCES Contacts(CONTACT_ID) ON DELETE CASCADE"));
        sqkKeys.add(new SqlKey("PRIMARY","KEY (" + VALUE_ID + ")"));
        return sqkKeys;
    }

    @Override
    public long addItem(DHValues newItem)
    {
        // A contact that already has a row is routed to updateItem, which overwrites it in place,
        // so inserts made through here give at most one row per contact.
        if (checkIfRowExists(databaseConnection,TABLE_NAME,KEY_ID,newItem.getTarget()))
            return updateItem(newItem);
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID,newItem.getTarget());
        // toByteArray gives the two's-complement big-endian form. For example, 255 becomes {0x00,
        // 0xFF}, and the leading zero keeps the sign positive, so new BigInteger in getItem reads
        // back 255.
        values.put(KEY_SMALL_A,newItem.geta().toByteArray());
        values.put(KEY_G,newItem.getG().toByteArray());
        values.put(KEY_P,newItem.getP().toByteArray());
        db.insert(TABLE_NAME, null, values);
        long id = SqlTable.getLastCreatedID(db);
        db.close();
        return id;
    }

    public long updateItem(DHValues toUpdate)
    {
        if (checkIfRowExists(databaseConnection,TABLE_NAME,KEY_ID,toUpdate.getTarget()))
        {
            SQLiteDatabase db = databaseConnection.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SMALL_A,toUpdate.geta().toByteArray());
            values.put(KEY_G,toUpdate.getG().toByteArray());
            values.put(KEY_P,toUpdate.getP().toByteArray());
            db.update(TABLE_NAME,values,"CONTACT_ID = ?",new String[]{String.valueOf(toUpdate.getTarget())});
            db.close();
        }
        else addItem(toUpdate);
        // Both branches return the constant 1, not a row id, even when addItem did the insert.
        return 1;
    }

    @Override
    public DHValues getItem(Long key)
    {
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        // Only five columns are fetched, and in this projection order indexes 2, 3 and 4 are
        // SMALL_A, G and P, which the constructor below reads.
        Cursor cursor = db.query(TABLE_NAME,new String[]{VALUE_ID, KEY_ID, KEY_SMALL_A, KEY_G, KEY_P},KEY_ID + "=?",new String[]{String.valueOf(key)}, null, null, null, null);

        DHValues dhValues = null;
        if (cursor!=null&&cursor.getCount()>0)
        {
            cursor.moveToFirst();
            dhValues = new DHValues(new BigInteger(cursor.getBlob(2)),new BigInteger(cursor.getBlob(3)),new BigInteger(cursor.getBlob(4)),key);
        }
        cursor.close();
        db.close();
        return dhValues;
    }

    @Override
    public boolean deleteItem(DHValues toDelete)
    {
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        // Removes every row of the contact and returns true whether or not any row matched.
        db.delete(TABLE_NAME,"CONTACT_ID = ?",new String[]{String.valueOf(toDelete.getTarget())});
        db.close();
        db.close();
        return true;
    }
}
