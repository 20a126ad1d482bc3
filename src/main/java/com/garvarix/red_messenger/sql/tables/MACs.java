/*
 * Stores one MAC record per contact: a type number plus two strings, one for our side and one for
 * the partner's, keyed by CONTACT_ID with a cascading foreign key to Contacts. addItem and
 * updateItem delegate to each other so that either acts as an upsert. getItem builds a MAC from
 * the first matching row, and the two deleteItem overloads both remove by contact id.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvarix.red_messenger.sql.SqlKey;
import com.garvarix.red_messenger.sql.Types.MAC;

import java.util.ArrayList;

public class MACs extends SqlTable<MAC, Long>
{
    private static final String KEY_MAC_ID = "_ID";
    private static final String KEY_ID = "CONTACT_ID";
    private static final String KEY_TYPE = "MAC_TYPE";
    private static final String KEY_PARTNER_MAC = "PARTNER_MAC";
    private static final String KEY_MY_MAC = "MY_MAC";
    private static final String KEY_ADDED_ON = "ADDED_ON";
    private static final String KEY_CHANGED_ON = "CHANGED_ON";

    public MACs(Context c)
    {
        super(c, "MACS");
    }

    @Override
    public ArrayList<SqlKey> prepareTableKeys()
    {
        ArrayList<SqlKey> result = new ArrayList<>();
        result.add(new SqlKey(KEY_MAC_ID, "SERIAL"));
        result.add(new SqlKey(KEY_ID, "SERIAL"));
        result.add(new SqlKey(KEY_TYPE, "INTEGER"));
        // Because both MAC columns are NOT NULL, db.insert adds no row when either string is null;
        // SQLite does not enforce the 40-character length.
        result.add(new SqlKey(KEY_PARTNER_MAC, "VARCHAR(40) NOT NULL"));
        result.add(new SqlKey(KEY_MY_MAC, "VARCHAR(40) NOT NULL"));
        result.add(new SqlKey(KEY_ADDED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        result.add(new SqlKey(KEY_CHANGED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        result.add(new SqlKey("FOREIGN KEY (" + KEY_ID + ")", "REFERENCES Contacts(CONTACT_ID) ON DELETE CASCADE"));
        result.add(new SqlKey("PRIMARY", "KEY (" + "_ID" + ")"));
        return result;
    }

    @Override
    public long addItem(MAC toAdd)
    {

        // An existing row for the partner is overwritten through updateItem instead of adding a
        // second one.
        if (checkIfRowExists(databaseConnection,TABLE_NAME,KEY_ID,toAdd.getPartnerID())) return updateItem(toAdd);
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID,toAdd.getPartnerID());
        values.put(KEY_TYPE,toAdd.getType());
        values.put(KEY_MY_MAC,toAdd.getMyMac());
        values.put(KEY_PARTNER_MAC,toAdd.getPartnerMac());
        db.insert(TABLE_NAME, null, values);
        long result = SqlTable.getLastCreatedID(db);
        db.close();
        return result;
    }

    public long updateItem(MAC toAdd)
    {

        if (checkIfRowExists(databaseConnection,TABLE_NAME,KEY_ID,toAdd.getPartnerID()))
        {
            SQLiteDatabase db = databaseConnection.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_TYPE,toAdd.getType());
            values.put(KEY_MY_MAC,toAdd.getMyMac());
            values.put(KEY_PARTNER_MAC,toAdd.getPartnerMac());
            // The type and both MAC strings are replaced on every row with this partner id; the
            // contact id itself is left unchanged.
            db.update(TABLE_NAME,values,KEY_ID + " = ?",new String[]{String.valueOf(toAdd.getPartnerID())});
            db.close();
        }
        else addItem(toAdd);

        // Returns 1 on both branches rather than an inserted row id.
        return 1;
    }

    @Override
    public MAC getItem(Long partnerID)
    {
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_MAC_ID,KEY_ID, KEY_TYPE, KEY_MY_MAC, KEY_PARTNER_MAC, KEY_ADDED_ON, KEY_CHANGED_ON},KEY_ID + "=?",new String[]{String.valueOf(partnerID)}, null, null, null, null);

        MAC item = null;
        if (cursor!=null)
        {
            // moveToFirst runs before the count check; with zero rows it simply returns false, and
            // the count test then leaves item null.
            cursor.moveToFirst();
            int count = cursor.getCount();
            if(count > 0)
            {
                // The indexes follow the projection array, not the schema: 3 is MY_MAC and 4 is
                // PARTNER_MAC, even though the schema declares PARTNER_MAC first. They are passed
                // as type, my MAC, partner MAC, contact id.
                item = new MAC(cursor.getInt(2),cursor.getString(3),cursor.getString(4),cursor.getLong(1));
            }
        }
        cursor.close();

        db.close();
        return item;
    }




    @Override
    public boolean deleteItem(MAC key)
    {
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        db.delete(TABLE_NAME,"CONTACT_ID = ?",new String[]{String.valueOf(key.getPartnerID())});
        db.close();

        return true;
    }

    /**
     * Deletes by raw contact id for callers that have no MAC object. Like the other overload, it
     * returns true even when nothing matched.
     */
    public boolean deleteItem(long key)
    {
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        db.delete(TABLE_NAME,KEY_ID + " = ?",new String[]{String.valueOf(key)});
        db.close();

        return true;
    }
}
