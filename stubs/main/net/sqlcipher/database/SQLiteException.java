/*
 * Stand-in for net.sqlcipher.database.SQLiteException of net.zetetic:android-database-sqlcipher,
 * whose classes call native code built for Android only. See SQLiteDatabase.java here.
 * Like the real one it is an android.database.SQLException, and not Android's own SQLiteException:
 * the stand-in raises it wherever android.database.sqlite raises its own.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    SQLiteException(android.database.sqlite.SQLiteException cause) {
        super(cause.getMessage(), cause);
    }
}
