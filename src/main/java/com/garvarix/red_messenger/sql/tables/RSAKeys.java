/*
 * Keeps one RSA key per owner in a SQLite table, with the modulus, both exponents, phi and the two
 * primes stored as blobs. The methods that take an SQLRsaKey read its owner and pass it to
 * overloads that take an RsaKey plus an owner id. That owner column is what every lookup, update
 * and delete filters on. addItem and updateRsaKey each check for an existing owner row first and
 * hand off to the other, so either one inserts or updates as needed. getItem rebuilds an SQLRsaKey
 * from the six stored blobs.
 */
package com.garvarix.red_messenger.sql.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;
import com.garvarix.red_messenger.sql.SqlKey;
import com.garvarix.red_messenger.sql.Types.SQLRsaKey;

import java.util.ArrayList;

public class RSAKeys extends SqlTable<SQLRsaKey, Long> {

    /**
     * definition of the keys that make up the RSAKeys table
     */

    private static final String KEY_RSA_KEY_ID = "RSA_KEY_ID";
    private static final String KEY_OWNER = "OWNER";
    private static final String KEY_N = "N";
    private static final String KEY_PHI = "PHI";
    private static final String KEY_E = "E";
    private static final String KEY_D = "D";
    private static final String KEY_PRIM_ONE = "PRIM_ONE";
    private static final String KEY_PRIM_TWO = "PRIM_TWO";
    private static final String KEY_ADDED_ON = "ADDED_ON";
    private static final String KEY_CHANGED_ON = "CHANGED_ON";


    public RSAKeys(Context context) {
        super(context, "RSAKeys");
    }

    /**
     * Lets the same column layout be created under another table name, since createTable and every
     * query use TABLE_NAME.
     */
    public RSAKeys(Context context, String TABLE_NAME) {
        super(context, TABLE_NAME);
    }

    @Override
    public ArrayList<SqlKey> prepareTableKeys() {
        ArrayList<SqlKey> sqlKeys = new ArrayList<SqlKey>();
        sqlKeys.add(new SqlKey(KEY_RSA_KEY_ID, "SERIAL"));
        sqlKeys.add(new SqlKey(KEY_OWNER, "SERIAL"));
        sqlKeys.add(new SqlKey(KEY_N, "BLOP"));
        sqlKeys.add(new SqlKey(KEY_PHI, "BLOP"));
        sqlKeys.add(new SqlKey(KEY_E, "BLOP"));
        sqlKeys.add(new SqlKey(KEY_D, "BLOP"));
        sqlKeys.add(new SqlKey(KEY_PRIM_ONE, "BLOP"));
        sqlKeys.add(new SqlKey(KEY_PRIM_TWO, "BLOP"));
        sqlKeys.add(new SqlKey(KEY_ADDED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        sqlKeys.add(new SqlKey(KEY_CHANGED_ON, "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"));
        // createTable writes the name, a space, then the type, which gives the constraint "FOREIGN
        // KEY (OWNER) REFERENCES Contacts(CONTACT_ID) ON DELETE CASCADE".
        sqlKeys.add(new SqlKey("FOREIGN KEY (" + KEY_OWNER + ")", "REFERENCES Contacts(CONTACT_ID) ON DELETE CASCADE"));
        // Joined the same way, this pair becomes "PRIMARY KEY (RSA_KEY_ID)", a table-level
        // constraint that has to come after the column definitions.
        sqlKeys.add(new SqlKey("PRIMARY", "KEY (" + KEY_RSA_KEY_ID + ")"));
        return sqlKeys;
    }

    @Override
    public long addItem(SQLRsaKey item) {
        // The SQLRsaKey itself is passed as the RsaKey argument, together with its stored owner
        // id.
        return this.addItem(item, item.getOwner());
    }

    public long addItem(RsaKey item, long owner){
        long responseId;

        // first make sure the rsa key doesn't already exists in the database
        if(SqlTable.checkIfRowExists(this.databaseConnection, TABLE_NAME, KEY_OWNER, owner)){
            // For an existing owner row, updateRsaKey's own check takes its update branch and
            // returns 1, which becomes the result here instead of a row id.
            responseId = updateRsaKey(item, owner);
        }else{
            // preparing values to insert
            SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_OWNER, owner);
            // Each number is stored as the bytes from its toByteArray call, and getItem hands
            // those bytes back in the same column order.
            values.put(KEY_N, item.getPublicKey().getN().toByteArray());
            values.put(KEY_PHI, item.getPrivateKey().getPhi().toByteArray());
            values.put(KEY_E, item.getPublicKey().getE().toByteArray());
            values.put(KEY_D, item.getPrivateKey().getD().toByteArray());
            values.put(KEY_PRIM_ONE, item.getPrivateKey().getPrimOne().toByteArray());
            values.put(KEY_PRIM_TWO, item.getPrivateKey().getPrimTwo().toByteArray());

            // inserting data into the database
            db.insert(TABLE_NAME, null, values);
            // last_insert_rowid is per connection, so it is read on this handle before the handle
            // is closed.
            responseId = SqlTable.getLastCreatedID(db);
            db.close();
        }
        return responseId;
    }

    public long updateRsaKey(SQLRsaKey item){
        return this.updateRsaKey(item, item.getOwner());
    }

    /**
     * Overwrites all six key columns of the owner's row and leaves the owner and timestamp columns
     * untouched; if no row exists, addItem inserts one, its id is dropped, and 1 is returned
     * either way.
     */
    public long updateRsaKey(RsaKey item, long owner){

        // check if the rsa key already exists
        if (SqlTable.checkIfRowExists(this.databaseConnection, TABLE_NAME, KEY_OWNER, owner)) {

            SQLiteDatabase db = this.databaseConnection.getWritableDatabase();

            // preparing values to update
            ContentValues values = new ContentValues();
            values.put(KEY_N, item.getPublicKey().getN().toByteArray());
            values.put(KEY_PHI, item.getPrivateKey().getPhi().toByteArray());
            values.put(KEY_E, item.getPublicKey().getE().toByteArray());
            values.put(KEY_D, item.getPrivateKey().getD().toByteArray());
            values.put(KEY_PRIM_ONE, item.getPrivateKey().getPrimOne().toByteArray());
            values.put(KEY_PRIM_TWO, item.getPrivateKey().getPrimTwo().toByteArray());

            // updating the existing row
            db.update(TABLE_NAME, values, KEY_OWNER + " = ? ", new String[]{String.valueOf(owner)});
            db.close();
        } else {
            this.addItem(item, owner);
        }
        return 1;
    }

    @Override
    public SQLRsaKey getItem(Long owner) {
        SQLRsaKey rsaKey = null;

        SQLiteDatabase db = this.databaseConnection.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{KEY_RSA_KEY_ID, KEY_OWNER, KEY_N, KEY_PHI, KEY_E, KEY_D, KEY_PRIM_ONE, KEY_PRIM_TWO},
                KEY_OWNER + "=?", new String[]{String.valueOf(owner)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                // Blobs 2 to 7 are passed in select order N, PHI, E, D, PRIM_ONE, PRIM_TWO, so
                // reordering the column list changes which value reaches which constructor
                // argument; null is returned when the owner has no row.
                rsaKey = new SQLRsaKey(owner,
                        cursor.getBlob(2),
                        cursor.getBlob(3),
                        cursor.getBlob(4),
                        cursor.getBlob(5),
                        cursor.getBlob(6),
                        cursor.getBlob(7));

            }
        }
        cursor.close();
        db.close();
        return rsaKey;
    }

    @Override
    public boolean deleteItem(SQLRsaKey item) {
        this.deleteItem(item.getOwner());
        return true;
    }

    /**
     * Removes every row with this owner; the result is true whether or not anything was deleted.
     */
    public boolean deleteItem(long owner) {
        SQLiteDatabase db = this.databaseConnection.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_OWNER + " = ? ", new String[]{String.valueOf(owner)});
        db.close();
        return true;
    }
}
