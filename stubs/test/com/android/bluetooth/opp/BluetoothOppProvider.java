/*
 * Stand-in for the system Bluetooth app's file-sending (OPP) queue, content://com.android.bluetooth.opp/btopp:
 * the host's part, not rebuilt. It keeps every share request it is given (uri, destination, direction)
 * so a test can see what was handed to Bluetooth for sending.
 */
package com.android.bluetooth.opp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class BluetoothOppProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.bluetooth.opp";

	public final List<ContentValues> shares = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		shares.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, shares.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Null here, where the system provider returns a cursor over its share rows.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
