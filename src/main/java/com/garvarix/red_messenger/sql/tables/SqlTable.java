package com.garvarix.red_messenger.sql.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvarix.red_messenger.interfaces.DatabaseConnectionInterface;
import com.garvarix.red_messenger.sql.DatabaseConnection;
import com.garvarix.red_messenger.sql.SqlKey;

import java.util.ArrayList;
import java.util.Iterator;

// responsible for setting up generic methods for all subclasses
// to implement and use
abstract public class SqlTable<K,I> implements DatabaseConnectionInterface{
    /**
     * Connection to the database
     */
    protected DatabaseConnection databaseConnection;

    /**
     * the name of the table in the database
     */
    protected String TABLE_NAME;

    /**
     * the table context
     */
    protected Context context;

    /**
     * Each table opens its own DatabaseConnection and passes itself as the
     * DatabaseConnectionInterface.
     */
    public SqlTable(Context context, String TABLE_NAME){
        this.databaseConnection = new DatabaseConnection(context , this);
        this.TABLE_NAME = TABLE_NAME;
        this.context = context;
    }

    /**
     * creates the table if it doesn't already exist
     * @param db the database to create the table in
     * @return always true
     */
    @Override
    public boolean createTable(SQLiteDatabase db){
        ArrayList<SqlKey> preparedTableKeys = prepareTableKeys();
        // IF NOT EXISTS turns a repeated call into a no-op; later changes to prepareTableKeys do
        // not alter an existing table.
        String createTableStatement = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(";
        Iterator<SqlKey> it = preparedTableKeys.iterator();
        int listSize = preparedTableKeys.size();
        int currentEntry = 0;
        while (it.hasNext()) {
            SqlKey sk = it.next();
            // Each entry becomes "name type", e.g. keys (A, "SERIAL") and (B, "BLOB") give "CREATE
            // TABLE IF NOT EXISTS T(A SERIAL, B BLOB)". Constraint entries depend on this join.
            createTableStatement += sk.getName();
            createTableStatement += " ";
            createTableStatement += sk.getType();
            // An empty key list never appends the closing parenthesis, so execSQL rejects the
            // statement.
            if (currentEntry < (listSize - 1)) {
                createTableStatement += ", ";
            } else {
                createTableStatement += ")";
            }
            currentEntry++;
        }
        db.execSQL(createTableStatement);

        String additionalCMD = this.additionalTableCreationCommands();
        if(additionalCMD != null){
            // Must be a single statement, since execSQL runs only one.
            db.execSQL(additionalCMD) ;
        }

        return true;
    }


    /**
     * if additional table creation commands are needed (like indexes) they can be specified here
     * @return the additional command to execute, or null if there is none
     */
    public String additionalTableCreationCommands(){
        return null;
    }


    /**
     * specify the table drop command
     * @param db the database to delete the table from
     * @return always true
     */
    @Override
    public boolean deleteTable(SQLiteDatabase db){
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        SQLiteDatabase database = this.databaseConnection.getDatabase();
        database.execSQL(DROP_TABLE);
        return true;
    }

    public abstract ArrayList<SqlKey> prepareTableKeys();
    public abstract long addItem(K item);
    public abstract K getItem(I id);
    public abstract boolean deleteItem(K item);

    /**
     * check if certain row exists in a specific table
     * @param databaseConnection the database connection to check in the row
     * @param TABLE_NAME the table to check in
     * @param PrimaryKey the primary key of the table
     * @param id the id of the entry in the database
     * @return true if an entry with this id exists, false if not
     */
    public static boolean checkIfRowExists(DatabaseConnection databaseConnection, String TABLE_NAME, String PrimaryKey, long id){
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        // The id is concatenated as a number; table and column names come straight from the
        // caller.
        String Query = "Select * from " + TABLE_NAME + " where " + PrimaryKey + "=" + id;
        Cursor cursor = db.rawQuery(Query, null);
        if(cursor.getCount() <= 0){
            cursor.close();
            db.close();
            return false;
        }
        cursor.close();
        db.close();
        return true;
    }


    /**
     * returns the id of the last row that was inserted into the database
     * @param db the database the row was inserted into
     * @return the id of the last inserted row, or 0 if none was found
     */
    public static long getLastCreatedID(SQLiteDatabase db){
        // last_insert_rowid is per connection, so pass the handle that ran the insert, before it
        // is closed; 0 is returned if the query yields no row.
        long last_insert_id = 0;
        String selectQuery = "SELECT last_insert_rowid()";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToNext())
            last_insert_id = cursor.getLong(0);
        cursor.close();
        return last_insert_id;
    }


    protected void closeConnection(SQLiteDatabase db){
        db.close();
    }
}
