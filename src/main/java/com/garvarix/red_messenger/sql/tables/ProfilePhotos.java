/*
 * Stores at most one profile photo blob per contact in a SQLite table named after the class, and
 * every lookup, update and delete goes by the contact id column. addItem and setProfilePhoto each
 * ask SqlTable.checkIfRowExists whether the contact already has a row and hand the work to the
 * other when needed, so either call can insert or update. Reads return the blob with the change
 * time converted to milliseconds. Each method opens its own database handle from the shared
 * connection and closes it before returning.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvarix.red_messenger.sql.SqlKey;
import com.garvarix.red_messenger.sql.Types.Contact;
import com.garvarix.red_messenger.sql.Types.ProfilePhoto;

import java.sql.Date;
import java.util.ArrayList;

public class ProfilePhotos extends SqlTable<ProfilePhoto, Long> {

    /**
     * definition of the keys that make up the ProfilePhotos table
     */

    private static final String KEY_PROFILE_PHOTO_ID = "PROFILE_PHOTO_ID";
    /**
     * Every query, update and delete filters on this contact id column, so it acts as the
     * per-contact key even though the declared primary key is the photo id.
     */
    private static final String KEY_ID = "CONTACT_ID";
    private static final String KEY_PROFILE_PHOTO_DATA = "PROFILE_PHOTO_DATA";
    private static final String KEY_ADDED_ON = "ADDED_ON";
    private static final String KEY_CHANGED_ON = "CHANGED_ON";


    public ProfilePhotos(Context context) {
        super(context, ProfilePhotos.class.getSimpleName());
    }

    @Override
    public ArrayList<SqlKey> prepareTableKeys() {
        ArrayList<SqlKey> tableKeys = new ArrayList<SqlKey>();
        tableKeys.add(new SqlKey(KEY_PROFILE_PHOTO_ID, "SERIAL PRIMARY KEY"));
        tableKeys.add(new SqlKey(KEY_ID, "SERIAL"));
        tableKeys.add(new SqlKey(KEY_PROFILE_PHOTO_DATA, "BLOB"));
        tableKeys.add(new SqlKey(KEY_ADDED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        tableKeys.add(new SqlKey(KEY_CHANGED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        // createTable joins name and type with a space, so this entry becomes the table constraint
        // "FOREIGN KEY (CONTACT_ID) REFERENCES Contacts(CONTACT_ID) ON DELETE CASCADE", which ties
        // each photo to a row of the Contacts table.
        tableKeys.add(new SqlKey("FOREIGN KEY (" + KEY_ID + ")", "REFERENCES Contacts(" + KEY_ID + ") ON DELETE CASCADE"));
        return tableKeys;
    }

    @Override
    public long addItem(ProfilePhoto item) {
        long responseId;

        // first make sure the profile photo doesn't already exists in the database
        if(SqlTable.checkIfRowExists(this.databaseConnection, TABLE_NAME, KEY_ID, item.getTargetId())){
            // For an existing row, setProfilePhoto's own existence check takes its update branch,
            // so the result here is that method's return value rather than a row id.
            responseId = setProfilePhoto(item);
        }else{
            // preparing values to insert
            SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
            // Only the contact id and the blob are written; the photo id and both timestamps come
            // from the column defaults.
            ContentValues values = new ContentValues();
            values.put(KEY_ID, item.getTargetId());
            values.put(KEY_PROFILE_PHOTO_DATA, item.getProfilePhoto());

            // inserting data into the database
            db.insert(TABLE_NAME, null, values);
            // last_insert_rowid is tracked per connection, so it has to be read on this same
            // handle before it is closed.
            responseId = SqlTable.getLastCreatedID(db);
            db.close();
        }
        return responseId;
    }

    /**
     * Updates the blob of the contact's existing row, or falls back to addItem when there is none;
     * the value addItem returns is not passed on, and 1 is returned in both cases.
     */
    public long setProfilePhoto(ProfilePhoto item){

        // check if the contact already has a photo to update
        if (SqlTable.checkIfRowExists(this.databaseConnection, TABLE_NAME, KEY_ID, item.getTargetId())) {

            SQLiteDatabase db = this.databaseConnection.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_PROFILE_PHOTO_DATA, item.getProfilePhoto());

            db.update(TABLE_NAME, values, KEY_ID + " = ? ", new String[]{String.valueOf(item.getTargetId())});
            db.close();
        } else {
            this.addItem(item);
        }
        return 1;
    }


    @Override
    public ProfilePhoto getItem(Long id) {
        ProfilePhoto profilePhoto = null;

        SQLiteDatabase db = this.databaseConnection.getReadableDatabase();
        // Column 4 is computed by SQLite: strftime('%s', ...) gives whole seconds since the epoch,
        // and the product turns them into milliseconds for java.sql.Date, e.g. 1700 seconds
        // becomes 1700000.
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{KEY_PROFILE_PHOTO_ID, KEY_ID, KEY_PROFILE_PHOTO_DATA, KEY_ADDED_ON, "strftime('%s', " + KEY_CHANGED_ON + ") * 1000"},
                KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            // An empty cursor means the contact has no photo, and null is returned.
            if(cursor.getCount() > 0){
                // The result is built from the requested id and the blob in column 2; the photo
                // id, contact id and added-on columns are selected but not read.
                profilePhoto = new ProfilePhoto(id, cursor.getBlob(2));

                // cast timestamp to date
                long milliseconds = cursor.getLong(4);
                Date date = new Date(milliseconds);

                profilePhoto.setTimeStamp(date);
            }
        }
        cursor.close();
        db.close();
        return profilePhoto;
    }

    /**
     * Runs the same query as getItem(Long) with the contact's id, but builds the ProfilePhoto
     * around the Contact object itself.
     */
    public ProfilePhoto getItem(Contact contact) {
        ProfilePhoto profilePhoto = null;

        SQLiteDatabase db = this.databaseConnection.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{KEY_PROFILE_PHOTO_ID, KEY_ID, KEY_PROFILE_PHOTO_DATA, KEY_ADDED_ON, "strftime('%s', " + KEY_CHANGED_ON + ") * 1000"},
                KEY_ID + "=?", new String[]{String.valueOf(contact.getID())}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                profilePhoto = new ProfilePhoto(contact, cursor.getBlob(2));

                // cast timestamp to date
                long milliseconds = cursor.getLong(4);
                Date date = new Date(milliseconds);

                profilePhoto.setTimeStamp(date);
            }
        }
        cursor.close();
        db.close();
        return profilePhoto;
    }

    @Override
    public boolean deleteItem(ProfilePhoto item) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
        // Removes every row for the item's target contact id; true is returned whether or not a
        // row matched.
        db.delete(TABLE_NAME, KEY_ID + " = ? ", new String[]{String.valueOf(item.getTargetId())});
        db.close();
        return true;
    }

    public boolean deleteItem(Contact contact) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_ID + " = ? ", new String[]{String.valueOf(contact.getID())});
        db.close();
        return true;
    }
}
