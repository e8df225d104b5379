/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of net.zetetic:android-database-sqlcipher,
 * whose classes call native code built for Android only. See SQLiteDatabase.java here.
 * The app opens its files itself (SQLiteDatabase.openDatabase) and never asks this helper for a
 * database, so there is nothing for it to open or close.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized void close() {
    }
}
