/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of net.zetetic:android-database-sqlcipher
 * (SQLCipher for Android), whose classes call native code built for Android only, so they cannot
 * run on the JVM host. This one hands every call on to android.database.sqlite, which Robolectric
 * runs for real, with only the members the app calls.
 * THE PASSPHRASE IS NOT APPLIED: files are opened and written as plain, unencrypted SQLite.
 * Errors are raised as net.sqlcipher.database.SQLiteException, as the real library does.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.function.Supplier;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    static <T> T call(Supplier<T> work) {
        try {
            return work.get();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    // Nothing native to load here.
    public static void loadLibs(Context context) {
    }

    // A file that plain SQLite cannot read (as an encrypted one, or a wrong key for SQLCipher) is
    // kept, not deleted as Android's default error handler would; the open raises SQLiteException.
    public static SQLiteDatabase openDatabase(String path, char[] password, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return call(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags, dbObj -> {})));
    }

    public SQLiteStatement compileStatement(String sql) {
        return call(() -> new SQLiteStatement(db.compileStatement(sql)));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return call(() -> db.rawQuery(sql, selectionArgs));
    }

    public Cursor rawQuery(String sql, Object[] args) {
        return rawQuery(sql, args == null ? null : Arrays.copyOf(args, args.length, String[].class));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return call(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return call(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.insert(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return call(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> db.delete(table, whereClause, whereArgs));
    }

    public void execSQL(String sql) {
        call(() -> { db.execSQL(sql); return null; });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        call(() -> { db.execSQL(sql, bindArgs); return null; });
    }

    // SQLCipher runs this unprepared; its PRAGMAs (cipher_...) are unknown to plain SQLite, which ignores them.
    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public void beginTransaction() {
        call(() -> { db.beginTransaction(); return null; });
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        call(() -> { db.endTransaction(); return null; });
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
