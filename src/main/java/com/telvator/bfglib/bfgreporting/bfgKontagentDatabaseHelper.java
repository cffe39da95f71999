package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of Kontagent events waiting to be sent: one row per event URL, with the time it
 * was written (ms) and the uuid that deletes it.
 */
public class bfgKontagentDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "bfgKontagent.db";
    private static final int DATABASE_VERSION = 1;

    private static bfgKontagentDatabaseHelper sInstance;

    public static synchronized bfgKontagentDatabaseHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new bfgKontagentDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private bfgKontagentDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE bfgKontagent (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, date INTEGER, uuid TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
