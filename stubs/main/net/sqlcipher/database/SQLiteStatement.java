/*
 * Stand-in for net.sqlcipher.database.SQLiteStatement of net.zetetic:android-database-sqlcipher,
 * whose classes call native code built for Android only. It hands on to
 * android.database.sqlite.SQLiteStatement. See SQLiteDatabase.java here.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    // With no row, both simpleQueryFor... raise SQLiteException (Android's SQLiteDoneException).
    public long simpleQueryForLong() {
        return SQLiteDatabase.call(() -> statement.simpleQueryForLong());
    }

    public String simpleQueryForString() {
        return SQLiteDatabase.call(() -> statement.simpleQueryForString());
    }

    public void close() {
        statement.close();
    }
}
