package com.garvarix.red_messenger.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvarix.red_messenger.interfaces.DatabaseConnectionInterface;

/**
 * Opens the app's one database file. The table passed in is created when the file is created;
 * CreateTables creates the others. The constructor only stores the table, since SqlTable creates
 * the connection before it sets its TABLE_NAME.
 */
public class DatabaseConnection extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "red_messenger.db";
	private static final int DATABASE_VERSION = 1;

	private DatabaseConnectionInterface dci;

	public DatabaseConnection(Context context, DatabaseConnectionInterface dci) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.dci = dci;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		dci.createTable(db);
	}

	/**
	 * Version 1 is the only version, so there is nothing to upgrade yet.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}
}
