/*
 * Every instance shares one SQLite table through a static helper, and each instance must call
 * open() before any read or write and close() afterwards, since every accessor uses mDb directly.
 * Reads go through getInt and getString, which look up one column of the row whose url matches and
 * fall back to a default when there is no such row. Writes go through setInt, which only changes
 * an existing row, so addOrReplaceDownload must create the row before status, size or stop request
 * can be stored.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Download database: one row per full download URL with its local filename, the component that
 * asked for it, its status (bfgDownload.DOWNLOAD_STATUS_*), the bytes written so far and the
 * stop request flag (1 = stop). bfgManagerInternal and bfgDownloadService each open their own
 * bfgDownloadDb; both share one helper, so they see one database.
 */
public class bfgDownloadDb {

    private static final String DATABASE_NAME = "bfgDownloads.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "downloads";
    /**
     * The url is always passed as a bound argument for this placeholder, never spliced into the
     * SQL text.
     */
    private static final String WHERE_URL = "url = ?";

    /**
     * Created lazily in open() under the class lock, so every bfgDownloadDb gets the same helper
     * and therefore the same connection.
     */
    private static DatabaseHelper sDbHelper;

    /**
     * The application context is kept because the helper is static and holds on to the context it
     * is built with.
     */
    private final Context mContext;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The url primary key allows at most one row per URL, which addOrReplaceDownload's
            // replace depends on; any column it leaves out takes the default given here.
            db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, filename TEXT NOT NULL DEFAULT '', "
                    + "component TEXT NOT NULL DEFAULT '', status INTEGER NOT NULL DEFAULT 0, "
                    + "size INTEGER NOT NULL DEFAULT 0, stop_request INTEGER NOT NULL DEFAULT 0)");
        }

        /**
         * Left empty: with DATABASE_VERSION at 1 there is no earlier schema to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public bfgDownloadDb(Context context) {
        mContext = context.getApplicationContext();
    }

    public void open() {
        synchronized (bfgDownloadDb.class) {
            if (sDbHelper == null) {
                sDbHelper = new DatabaseHelper(mContext);
            }
        }
        // The first call on a device creates the file and runs onCreate.
        mDb = sDbHelper.getWritableDatabase();
        // The helper keeps its own reference, so close() only releases this one and the shared
        // connection stays open for the other user.
        mDb.acquireReference();
    }

    public void close() {
        // Nulling mDb makes a second close() do nothing, so the reference taken in open() is
        // released only once.
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    public ArrayList<String> getDownloads() {
        ArrayList<String> urls = new ArrayList<String>();
        // No ORDER BY, so the URLs come back in whatever order SQLite returns.
        Cursor cursor = mDb.query(TABLE, new String[] {"url"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return urls;
    }

    public int getDownloadStatus(String url) {
        // A URL with no row reports DOWNLOAD_STATUS_UNLISTED rather than a stored status.
        return getInt(url, "status", bfgDownload.DOWNLOAD_STATUS_UNLISTED);
    }

    public String getDownloadComponent(String url) {
        return getString(url, "component");
    }

    public String getDownloadFilename(String url) {
        return getString(url, "filename");
    }

    public int getDownloadSize(String url) {
        return getInt(url, "size", 0);
    }

    public void setDownloadStopRequest(String url, int stopRequest) {
        setInt(url, "stop_request", stopRequest);
    }

    // A new row starts in progress with no bytes and no stop request.
    public void addOrReplaceDownload(String url, String filename, String component) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("filename", filename);
        values.put("component", component);
        // On a url conflict replace deletes the old row and inserts a new one, so status, size and
        // stop_request fall back to their column defaults instead of keeping old values.
        mDb.replace(TABLE, null, values);
    }

    public void setDownloadStatus(String url, int status) {
        setInt(url, "status", status);
    }

    public void setDownloadSize(String url, int size) {
        setInt(url, "size", size);
    }

    public int getDownloadStopRequest(String url) {
        return getInt(url, "stop_request", 0);
    }

    public void removeDownload(String url) {
        mDb.delete(TABLE, WHERE_URL, new String[] {url});
    }

    private void setInt(String url, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // For an unknown URL the update matches no row and the value is simply dropped.
        mDb.update(TABLE, values, WHERE_URL, new String[] {url});
    }

    private int getInt(String url, String column, int defaultValue) {
        Cursor cursor = mDb.query(TABLE, new String[] {column}, WHERE_URL, new String[] {url}, null, null, null);
        try {
            // The primary key guarantees at most one row, so the first row is the only one.
            return cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    // Returns "" for an unknown url.
    private String getString(String url, String column) {
        Cursor cursor = mDb.query(TABLE, new String[] {column}, WHERE_URL, new String[] {url}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
