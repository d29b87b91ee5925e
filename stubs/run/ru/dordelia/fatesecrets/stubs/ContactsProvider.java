/*
 * An in-memory SQLite database holding contacts and data tables serves this provider's queries and
 * inserts.
 */
package ru.dordelia.fatesecrets.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the system's contacts provider (authority com.android.contacts), registered only
 * by tests and runs: the contacts and data tables in an in-memory SQLite database, holding the rows
 * that a test or run inserts, and answering queries on them.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
		return true;
	}

	/** content://com.android.contacts/contacts[/id] or .../data[/id]: the table and the row, if any. */
	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!table.equals("contacts") && !table.equals("data"))
			throw new IllegalArgumentException("Unknown uri " + uri);
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().size() > 1) {
			selection = "_id = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	/**
	 * Changes nothing and returns 0, unlike the system provider, which updates the matching rows;
	 * delete below does the same.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
