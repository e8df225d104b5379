package com.telvatec.sqbx.database;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/* This class provides access to the database. */
public class DatabaseManager {

    /*** Database Variables ***/

    public static DbQuery mainHelper;
    public static DatabaseQuery receiptsHelper;
    public static SQLiteDatabase mainDb, receiptsDb;



    /*** Initialization ***/

    // Open database files.
    public static void openDatabases() {
        // Open handles that pass the validity check are kept. Handles are fetched again only when
        // the check fails.
        if (!areDatabasesValid()) {
            mainDb = mainHelper.getDb();
            receiptsDb = receiptsHelper.getDb();
        }
    }


    // Get database handlers.
    public static void init(Context context) {
        // Get database instances.
        if (mainHelper == null) mainHelper = new DbQuery(context.getApplicationContext());
        // Helpers are created once and hold the application context.
        if (receiptsHelper == null) receiptsHelper = new DatabaseQuery(context.getApplicationContext());
        openDatabases();
    }


    // Close database files.
    public static void closeDatabases() {
        // The helpers become null here, so init must run again before openDatabases.
        mainHelper.close();
        mainHelper = null;
        receiptsHelper.close();
        receiptsHelper = null;
    }


    // Test database connection.
    public static boolean areDatabasesValid() {
        // A database counts as valid only when it is open, its file still exists, and its version
        // table can be queried.
        if (mainDb == null || receiptsDb == null || !mainDb.isOpen() || !receiptsDb.isOpen()) return false;
        if (!new File(mainDb.getPath()).exists() || !new File(receiptsDb.getPath()).exists()) return false;

        // Attempt to query the databases.
        try {
            receiptsHelper.queryStringNoArgs("select currentreceiptversion from version");
            mainHelper.queryStringNoArgs("select currentdataversion from version");
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }



    /*** Classes ***/

    // Provide Main database handler.
    public static class DbQuery extends RestoreDatabaseHelper {
        DbQuery(Context context) {
            super(context.getApplicationContext(), mainDbName);
        }
    }

    // Provide Receipts database handler.
    public static class DatabaseQuery extends RestoreDatabaseHelper {
        DatabaseQuery(Context context) {
            super(context.getApplicationContext(), receiptsDbName);
        }
    }

}
