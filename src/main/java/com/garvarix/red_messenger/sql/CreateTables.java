/*
 * Creates every table in its list, one at a time. createTables builds one SqlTable object per
 * table. For each one it opens a DatabaseConnection bound to that table, passes the writable
 * database to the table's createTable, and closes the connection before moving on to the next
 * table.
 */
package com.garvarix.red_messenger.sql;

import android.content.Context;
import android.util.Log;

import com.garvarix.red_messenger.sql.tables.AESKEYS;
import com.garvarix.red_messenger.sql.tables.Contacts;
import com.garvarix.red_messenger.sql.tables.DHExchangeValues;
import com.garvarix.red_messenger.sql.tables.MACs;
import com.garvarix.red_messenger.sql.tables.Messages;
import com.garvarix.red_messenger.sql.tables.PendingItems;
import com.garvarix.red_messenger.sql.tables.ProfilePhotos;
import com.garvarix.red_messenger.sql.tables.RSAKeys;
import com.garvarix.red_messenger.sql.tables.SqlTable;

import java.util.ArrayList;

public class CreateTables {

    /*
    Creates all Sql Tables
     */
    public static void createTables(Context context) {
        // liste mit allen sqltables
        ArrayList<SqlTable> tables = new ArrayList<SqlTable>();
        tables.add(new AESKEYS(context));
        tables.add(new Contacts(context));
        tables.add(new DHExchangeValues(context));
        tables.add(new MACs(context));
        tables.add(new Messages(context));
        tables.add(new PendingItems(context));
        tables.add(new ProfilePhotos(context));
        tables.add(new RSAKeys(context));

        for (SqlTable table : tables) {
            DatabaseConnection dc = new DatabaseConnection(context, table);
            // The connection is closed as soon as createTable returns, so all of a table's
            // creation work must finish on the database it is handed.
            table.createTable(dc.getWritableDatabase());
            dc.close();
        }
        Log.d("CreateTables", "TableCreation finished");
    }
}
