/*
 * Keeps one SQLite database behind a process-wide singleton, creating five tables when the file is
 * new and adding the tables that later schema versions introduced when an older file is opened.
 * Callers get the instance from getInstance and then use thin insert, update, delete and raw-query
 * helpers, each of which opens the database through SQLiteOpenHelper on demand. Table names, where
 * clauses and query text are passed through unchanged, so callers must supply valid SQL. The query
 * helpers catch failures and turn them into a null cursor or false instead of throwing.
 */
package com.bN;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.BraviMex.APeApplication;
import com.bN.logger.Log;

public class DBHelper extends SQLiteOpenHelper {
	
	// Database info
	// -------------
	private static final String DATABASE_NAME = "APeMobile";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version on the next
	 * open of an existing file.
	 */
	private static final int DATABASE_VERSION = 5;
	
	// Singleton setting 
	// -----------------
	private static DBHelper sInstance;
	
	/**
	 * Synchronized so that two threads calling at once cannot each build a helper; every later
	 * call returns the first instance whatever context it passes.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// Singleton pattern. Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (sInstance == null) {
			sInstance = new DBHelper(context.getApplicationContext());
		}
		return sInstance;
	}
	

	// Constructor
	// -----------
	private DBHelper(Context context) {
	    // A null factory selects the default cursor factory; no file is opened until a
	    // getReadableDatabase or getWritableDatabase call.
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	
	// Table creation
	// --------------
	@Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the database file does not exist yet. LONG is not a SQLite type name, so
        // by SQLite's affinity rules those columns get NUMERIC affinity.
        db.execSQL( "CREATE TABLE IF NOT EXISTS " + "moduli" + " ("
        		+ "idInte LONG, "
        		+ "groupID TEXT, "         								// group id
        		+ "json TEXT, "            								// json
        		+ "matricola TEXT, "
        		+ "html TEXT, "            								// mod html
        		+ "sign TEXT" + ")" );

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "comuni" + " ("
        		+ "comune TEXT, "
        		+ "prov TEXT, "
        		+ "cap TEXT" + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "amministratori" + " ("
        		+ "id LONG, "
        		+ "nome TEXT" + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "condizioni_pagamento" + " ("
        		+ "id LONG, "
        		+ "nome TEXT" + ")");

        // Only this table has a key; its id is assigned by SQLite, so inserts leave it out, and
        // every reading is stored as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "gps" + " ("
        		+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "							// primary key
        		+ "lat TEXT, "
        		+ "lng TEXT, "
        		+ "date TEXT, "
        		+ "hour TEXT, "
        		+ "provider TEXT, "
        		+ "accuracy TEXT, "
        		+ "speed TEXT" + ")");
        
        APeApplication.get().log(android.util.Log.ASSERT, "Relayer", ">>> SQL Table created!");
        Log.getInstance().toFile("(i) SQL Table created!");

    }

	/**
	 * The version checks are cumulative, so a file at version 1 runs all three blocks and one at
	 * version 3 runs only the last. IF NOT EXISTS makes running a step twice harmless.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 2) {
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + "comuni" + " ("
	        		+ "comune TEXT, "
	        		+ "prov TEXT, "
	        		+ "cap TEXT" + ")");

	        db.execSQL("CREATE TABLE IF NOT EXISTS " + "amministratori" + " ("
	        		+ "id LONG, "
	        		+ "nome TEXT" + ")");

			// Logs newVersion rather than the step's version, so an upgrade from 1 writes the same
			// line three times.
			Log.getInstance().toFile("(i) SQL Table updated to version " + newVersion);
		}

		if (oldVersion < 3) {
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + "condizioni_pagamento" + " ("
	        		+ "id LONG, "
	        		+ "nome TEXT" + ")");

			Log.getInstance().toFile("(i) SQL Table updated to version " + newVersion);
		}

		if (oldVersion < 4) {
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + "gps" + " ("
	        		+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "							// primary key
	        		+ "lat TEXT, "
	        		+ "lng TEXT, "
	        		+ "date TEXT, "
	        		+ "hour TEXT, "
	        		+ "provider TEXT, "
	        		+ "accuracy TEXT, "
	        		+ "speed TEXT" + ")");
	        
			Log.getInstance().toFile("(i) SQL Table updated to version " + newVersion);
		}

	}
	
	
	// Query methods
	// -------------

	public void deleteTable(String name) {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause removes every row but keeps the table and its schema.
		db.delete(name, null, null);
	}
	
    public void addRecord(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // With a null nullColumnHack, an empty ContentValues gives SQLite nothing to insert, so no
        // row is added.
        db.insert(table, null, values);
    }

    public void removeRecord(String table, String where) {
        SQLiteDatabase db = getWritableDatabase();
        // The where text is used as is with no bind arguments; null deletes every row.
        db.delete(table, where, null);
    }
    
    public void updateRecord(String table, String where, String filter[], ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // The filter values are bound in order to the ? placeholders in where.
        db.update(table, values, where, filter);
    }

	/**
	 * Returns null when the query fails, so callers must check for null; the caller owns the
	 * cursor and must close it.
	 */
	public Cursor rawQuery(String query) {
		Cursor cursor = null;
		try {
			SQLiteDatabase database = getReadableDatabase();
			cursor = database.rawQuery(query, null);
		} catch (Exception e) {

		}
        return cursor;
	}
	
	public Cursor rawQuery(String query, String[] array) {
		Cursor cursor = null;
		try {
			SQLiteDatabase database = getReadableDatabase();
			cursor = database.rawQuery(query, array);
		} catch (Exception e) {
			
		}
        return cursor;
	}
	
	/* Execute a raw SQL statement */
	public void execQuery(String query) {
		// getReadableDatabase normally returns the same writable connection, which is what lets
		// write statements run through this method.
		SQLiteDatabase database = getReadableDatabase();
		database.execSQL(query);
	}
	
	/* Check if a table exists and if it contains something */
	public boolean tableExistAndFull(String tableName) {
		SQLiteDatabase database = getReadableDatabase();
		boolean result = false;
		
		try {
			
			// count(*) always yields exactly one row, so moveToFirst succeeds; a missing table
			// throws instead, and the catch turns that into false.
			Cursor cursor = database.rawQuery("SELECT count(*) as count FROM " + tableName, null);
			cursor.moveToFirst();
			
			if (cursor.getInt(0) != 0)
				result = true;
			
			cursor.close();
			
		} catch (Exception e) {

		}
		
		return result;
		
	}
	
	/* Check the number of records into a table. */
	public long recordCount(String tableName) {
		SQLiteDatabase database = getReadableDatabase();
		// Unlike tableExistAndFull, nothing is caught here, so a missing table makes this throw.
		return DatabaseUtils.queryNumEntries(database, tableName);
	}

}
