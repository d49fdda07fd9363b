// Stand-in for the playback app's preferences provider (another app, not on this machine): it
// keeps the ReOpenApp value that it is given and answers a query with a one-row cursor of it.
package com.example.ralbezo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PreferencesProvider extends ContentProvider {
    private Integer reOpenApp;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"ReOpenApp"});
        if (reOpenApp != null) {
            cursor.addRow(new Object[] {reOpenApp});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        reOpenApp = values.getAsInteger("ReOpenApp");
        return 1;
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
