/*
 * Creates or drops a table in the given SQLite database, returning a boolean.
 */
package com.garvarix.red_messenger.interfaces;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseConnectionInterface {
	public boolean createTable(SQLiteDatabase db);
	public boolean deleteTable(SQLiteDatabase db);
}
