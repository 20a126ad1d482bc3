/*
 * Stores one AES key per partner in the AESKEYS table and reads it back by contact ID.
 * prepareTableKeys supplies the columns, a foreign key from CONTACT_ID into Contacts with
 * cascading delete, and the primary key on AES_ID. addItem and updateItem both first check whether
 * the partner has a row: addItem inserts only when there is none and otherwise hands off to
 * updateItem, which rewrites just the key blob. Each method opens its own handle from the shared
 * databaseConnection and closes it before returning.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvarix.red_messenger.annotations.Doku;
import com.garvarix.red_messenger.sql.SqlKey;
import com.garvarix.red_messenger.sql.Types.AESKey;

import java.util.ArrayList;

@Doku.Author
@Doku.ClassDoku(Class = "AESKEYS",
        Description = "Liest,Schreibt den ausgehandelten AESKEY der Gesprächspartner in die Datenbank")
public class AESKEYS extends SqlTable<AESKey, Long> {
    private static final String KEY_AES_ID = "AES_ID";
    private static final String KEY_ID = "CONTACT_ID";
    private static final String KEY_AES_KEY = "AES_KEY";
    private static final String KEY_ADDED_ON = "ADDED_ON";
    private static final String KEY_CHANGED_ON = "CHANGED_ON";

    /**
     * Der CONTEXT wird benötigt, da die Datenbank auf dem Handy ist.
     */
    public AESKEYS(Context context) {
        super(context, "AESKEYS");

    }

    @Override
    public ArrayList<SqlKey> prepareTableKeys() {
        ArrayList<SqlKey> tableKeys = new ArrayList<SqlKey>();
        tableKeys.add(new SqlKey(KEY_AES_ID, "SERIAL"));
        tableKeys.add(new SqlKey(KEY_ID, "SERIAL"));
        tableKeys.add(new SqlKey(KEY_AES_KEY, "BLOB"));
        tableKeys.add(new SqlKey(KEY_ADDED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        tableKeys.add(new SqlKey(KEY_CHANGED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        // A table constraint rather than a column; when SQLite foreign keys are enabled, deleting
        // a contact also removes its key rows.
        tableKeys.add(new SqlKey("FOREIGN KEY (" + KEY_ID + ")", "REFERENCES Contacts(" + KEY_ID + ") ON DELETE CASCADE"));
        // Split across name and type; together they read PRIMARY KEY (AES_ID).
        tableKeys.add(new SqlKey("PRIMARY", "KEY (" + KEY_AES_ID + ")"));
        return tableKeys;
    }

    @Override
    @Doku.MethodDoku(
            Description = "Neuen AES Key hinzufügen, falls schon existiert wird ein update durchgeführt",
            Method = "public long addItem(AESKey item)")
    public long addItem(AESKey item) {
        long lastID = -1;
        Log.d("AESKEYS", "ADDING KEY FOR" + item.getPartnerID());
        // A partner that already has a row is updated in place, and the result is then
        // updateItem's fixed 1 rather than a row ID.
        if (checkIfRowExists(this.databaseConnection, this.TABLE_NAME, KEY_ID, item.getPartnerID())) {
            lastID = updateItem(item);
        } else {
            Log.d("AESKEYS", "NOT EXISTS");
            SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID, item.getPartnerID());
            values.put(KEY_AES_KEY, item.getAESKey());
            db.insert(TABLE_NAME, null, values);
            // Called while db is still open, because it is given the same handle that did the
            // insert.
            lastID = getLastCreatedID(db);
            db.close();
        }
        return lastID;
    }

    /**
     * Overwrites only AES_KEY, so CHANGED_ON keeps its insert-time value. With no row it calls
     * addItem, whose existence check fails again and takes the insert path. Returns 1 in both
     * cases.
     */
    public long updateItem(AESKey item) {
        if (checkIfRowExists(this.databaseConnection, this.TABLE_NAME, KEY_ID, item.getPartnerID())) {
            SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_AES_KEY, item.getAESKey());
            db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(item.getPartnerID())});
            db.close();
        } else {
            addItem(item);
        }
        return 1;
    }

    @Override
    public AESKey getItem(Long partnerID) {
        Log.d("AESKEYS", "GETTING KEY FOR: " + partnerID);
        AESKey aesKey = null;
        SQLiteDatabase db = this.databaseConnection.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_AES_ID, KEY_ID, KEY_AES_KEY, KEY_ADDED_ON, KEY_CHANGED_ON},
                KEY_ID + "=?", new String[]{String.valueOf(partnerID)}, null, null, null, null);
        // no row for this partner leaves aesKey null
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(1);
            byte[] aesBlob = cursor.getBlob(2);
            aesKey = new AESKey(aesBlob, partnerID);
        }
        cursor.close();
        db.close();
        return aesKey;
    }

    @Deprecated
    private void printTestKeys() {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.databaseConnection.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            Log.d("AESKEYS", "KEY 0=" + cursor.getLong(0) + " 1=" + cursor.getLong(1) + " 2=" + cursor.getBlob(2));
        }
        cursor.close();
        db.close();
    }


    /**
     * Deletes every row with the item's partner ID without comparing key bytes, and returns false
     * whether or not anything was removed.
     */
    @Override
    public boolean deleteItem(AESKey item) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_ID + " = ?", new String[]{String.valueOf(item.getPartnerID())});
        db.close();
        return false;
    }

    /**
     * Same delete keyed by a raw partner ID, also returning false.
     */
    public boolean deleteItem(long partner) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_ID + " = ?", new String[]{String.valueOf(partner)});
        db.close();
        return false;
    }

}
