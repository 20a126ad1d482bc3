/*
 * Stores contacts in the Contacts table keyed by CONTACT_ID and reads them back as Contact
 * objects. additionalTableCreationCommands supplies an insert for a row with ID 1000 and alias
 * SERVER when that row is missing. getContacts lists only IDs above 1000, which leaves that row
 * out. addItem inserts unknown IDs and only rewrites the alias of known ones. Each method opens
 * and closes its own handle from the shared databaseConnection.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvarix.red_messenger.sql.SqlKey;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.util.ArrayList;

public class Contacts extends SqlTable<Contact, Long> {
    private static final String KEY_ID = "CONTACT_ID";
    private static final String KEY_ALIAS = "ALIAS";
    private static final String KEY_ADDED_ON = "ADDED_ON";
    private static final String KEY_CHANGED_ON = "CHANGED_ON";

    /**
     * Der CONTEXT wird benötigt, da die Datenbank auf dem Handy ist.
     */
    public Contacts(Context context) {
        super(context, "Contacts");

    }

    @Override
    public ArrayList<SqlKey> prepareTableKeys() {
        ArrayList<SqlKey> sqlKeys = new ArrayList<SqlKey>();
        sqlKeys.add(new SqlKey(KEY_ID, "SERIAL"));
        sqlKeys.add(new SqlKey(KEY_ALIAS, "TEXT"));
        sqlKeys.add(new SqlKey(KEY_ADDED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        sqlKeys.add(new SqlKey(KEY_CHANGED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        // Name and type together read PRIMARY KEY (CONTACT_ID).
        sqlKeys.add(new SqlKey("PRIMARY", "KEY (" + KEY_ID + ")"));
        return sqlKeys;
    }

    @Override
    public long addItem(Contact item) {
        long id = -1;
        // A known ID only gets its alias rewritten and yields updateContactAlias's fixed 1. A new
        // ID is inserted with the caller's own ID, so the key is not auto-assigned here.
        if (checkIfRowExists(databaseConnection,TABLE_NAME,KEY_ID,item.getID())) {
            id=updateContactAlias(item);
        } else {
            SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID, item.getID());
            values.put(KEY_ALIAS, item.getAlias());
            db.insert(TABLE_NAME, null, values);
            id = getLastCreatedID(db);
            db.close();
        }
        return id;
    }

    /**
     * Fills only ID, alias and lastTime; lastTime takes the CHANGED_ON text at column 3, and the
     * remaining Contact fields keep their defaults.
     */
    @Override
    public Contact getItem(Long id) { // SELECT * FROM table WHERE id = 'idno'
        Contact contact = null;
        SQLiteDatabase db = this.databaseConnection.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_ALIAS, KEY_ADDED_ON, KEY_CHANGED_ON},
                KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        // no row for this id leaves contact null
        if (cursor != null && cursor.moveToFirst()) {
            long ID = cursor.getLong(0);
            contact = new Contact(ID);
            contact.setAlias(cursor.getString(1));
            contact.setLastTime(cursor.getString(3));
        }
        cursor.close();
        db.close();
        return contact;
    }

    /**
     * Removes the row whose CONTACT_ID matches and returns true even when no row matched.
     */
    @Override
    public boolean deleteItem(Contact item) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();

        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(TABLE_NAME, KEY_ID + " = ?",
                new String[]{String.valueOf(item.getID())});
        db.close();
        return true;
    }

    /**
     * Same delete by raw ID, with the same unconditional true.
     */
    public boolean deleteItem(long targetID) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_ID + " = ?",new String[]{String.valueOf(targetID)});
        db.close();
        return true;
    }

    /**
     * Lists IDs above 1000, which leaves out the SERVER row and any lower IDs, oldest CHANGED_ON
     * first. SELECT * columns are read by position, so indexes 1 and 3 mean ALIAS and CHANGED_ON
     * only while the table keeps the order CONTACT_ID, ALIAS, ADDED_ON, CHANGED_ON.
     */
    public ArrayList<Contact> getContacts() {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "+KEY_ID+">1000 ORDER BY " + KEY_CHANGED_ON;
        SQLiteDatabase db = this.databaseConnection.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            Contact newc = new Contact(cursor.getLong(0));
            newc.setAlias(cursor.getString(1));
            newc.setLastTime(cursor.getString(3));
            contacts.add(newc);
        }
        cursor.close();
        db.close();
        return contacts;
    }


    /**
     * Check if the an alias to the contact alias with the ID 1000 exists
     * Server.
     * @return null if the server alias already exists else return the create query string
     */
    @Override
    public String additionalTableCreationCommands() {
        // The insert sets only CONTACT_ID and ALIAS; ADDED_ON and CHANGED_ON take their
        // CURRENT_TIMESTAMP defaults.
        if (!checkIfRowExists(databaseConnection, TABLE_NAME, KEY_ID, 1000L))
            return "insert INTO " + TABLE_NAME + " ( " + KEY_ID + " , " + KEY_ALIAS + " ) VALUES (1000 , " + "'SERVER'" + ")";
        return null;
    }

    /**
     * Leaves CHANGED_ON untouched, so an alias change does not move the contact in getContacts'
     * order. Returns 1 whether or not a row matched.
     */
    public long updateContactAlias(Contact item) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ALIAS, item.getAlias());
        db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(item.getID())});
        db.close();
        return 1;
    }

}
