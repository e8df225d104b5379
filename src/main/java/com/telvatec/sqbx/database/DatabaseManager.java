/*
 * Holds process-wide helpers and open handles for the main and receipts databases, plus two
 * helpers that build slimmed copies of them. init creates the two source helpers once and opens
 * them. openDatabases reopens both only when areDatabasesValid finds a handle that is missing,
 * closed, backed by a deleted file or failing a probe query. The slim helpers read their version
 * through the source helpers in their constructors, so createHelpers must follow init. Each slim
 * open closes its source, copies the source file to the slim path, opens the copy with the
 * source's key, deletes rows, vacuums and then reopens the sources.
 */
package com.telvatec.sqbx.database;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

/* This class provides access to the database. */
public class DatabaseManager {

    /*** Database Variables ***/

    public static DbQuery mainHelper;
    /**
     * The receipts helper; its handle is mirrored in receiptsDb by openDatabases.
     */
    public static DatabaseQuery receiptsHelper;
    /**
     * Handles taken from the helpers by openDatabases. Closing does not clear them, so validity is
     * judged through isOpen and the file path.
     */
    public static SQLiteDatabase mainDb, receiptsDb;
    /**
     * Set by createHelpers; its open stores the slim handle in receiptDatabase.
     */
    public static ReceiptDatabase receiptHelper;
    public static SQLiteDatabase receiptDatabase;
    /**
     * Set by createHelpers; its open stores the slim handle in dataDatabase.
     */
    public static DataDatabase dataHelper;
    public static SQLiteDatabase dataDatabase;



    /*** Initialization ***/

    // Open database files.
    public static void openDatabases() {
        // Valid handles are kept as they are. After a source helper's forced close, the old handle
        // reports closed, so this call picks up a fresh one.
        if (!areDatabasesValid()) {
            mainDb = mainHelper.getDb();
            receiptsDb = receiptsHelper.getDb();
        }
    }


    // Get database handlers.
    public static void init(Context context) {
        // Get database instances.
        if (mainHelper == null) mainHelper = new DbQuery(context.getApplicationContext());
        // Existing helpers are reused, so repeated init calls only check and reopen.
        if (receiptsHelper == null) receiptsHelper = new DatabaseQuery(context.getApplicationContext());
        openDatabases();
    }


    // Close database files.
    public static void closeDatabases() {
        // The helpers are nulled, so init must run again before openDatabases or any query through
        // them. mainDb and receiptsDb keep their closed handles, which areDatabasesValid then
        // rejects.
        mainHelper.close();
        mainHelper = null;
        receiptsHelper.close();
        receiptsHelper = null;
    }


    // Test database connection.
    public static boolean areDatabasesValid() {
        // Null checks come first, so isOpen and getPath are never called on a null handle.
        if (mainDb == null || receiptsDb == null || !mainDb.isOpen() || !receiptsDb.isOpen()) return false;
        if (!new File(mainDb.getPath()).exists() || !new File(receiptsDb.getPath()).exists()) return false;

        // Attempt to query the databases.
        try {
            // Probe queries read the version table of each database: currentreceiptversion in
            // receipts and currentdataversion in main.
            receiptsHelper.queryStringNoArgs("select currentreceiptversion from version");
            mainHelper.queryStringNoArgs("select currentdataversion from version");
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }


    public static void closeHelpers() {
        // Requires createHelpers to have run; both fields are null afterwards.
        dataHelper.close();
        dataHelper = null;
        receiptHelper.close();
        receiptHelper = null;
    }

    public static void createHelpers(Context context) {
        // Each constructor queries its source helper, so mainHelper and receiptsHelper must
        // already exist.
        dataHelper = new DataDatabase(context.getApplicationContext());
        receiptHelper = new ReceiptDatabase(context.getApplicationContext());
    }



    /*** Classes ***/

    // Provide Main database handler.
    public static class DbQuery extends RestoreDatabaseHelper {
        DbQuery(Context context) {
            // Both the file path and the key lookup use mainDbName.
            super(context.getApplicationContext(), mainDbName);
        }
    }

    // Provide Receipts database handler.
    public static class DatabaseQuery extends RestoreDatabaseHelper {
        DatabaseQuery(Context context) {
            super(context.getApplicationContext(), receiptsDbName);
        }
    }

    public static class ReceiptDatabase extends DatabaseHelper {
        ReceiptDatabase(Context appContext) {
            // The file path comes from the slim receipts name, while dbName switches to the
            // receipts key, so the copy opens with the key of the database it came from.
            super(appContext, slimReceiptsDbName);
            dbName = receiptsDbName;
            // Version of the source receipts database at construction, or -1 if the version query
            // fails.
            version = DatabaseManager.receiptsHelper.queryInt("select currentreceiptversion from version", -1);
        }

        @Override
        public boolean hasPendingData() {
            // Counts come from the full receipts database, not the slim copy. A missing or closed
            // handle means no pending data.
            if (DatabaseManager.receiptsDb == null || !DatabaseManager.receiptsDb.isOpen())
                return false;
            int cnt = 0;
            // Sums rows of unsent work across tables; any nonzero total, such as 2 delivery rows
            // and nothing else, gives true. The two queryInt calls have a default of 0, so if
            // their query fails they add nothing and log nothing.
            cnt += DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT COUNT(1) FROM changes");
            cnt += DatabaseManager.receiptsHelper.queryInt("SELECT COUNT(1) FROM receipt where state > 0", 0);
            cnt += DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT COUNT(1) FROM delivery");
            cnt += DatabaseManager.receiptsHelper.queryInt("SELECT COUNT(1) FROM hdmmailrecords where onserver = 0 or deleted > 0", 0);
            cnt += DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT COUNT(1) FROM notes where onserver = 0");
            cnt += DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT COUNT(1) FROM routenotes where onserver = 0");
            cnt += DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT COUNT(1) FROM locationvisits");
            cnt += DatabaseManager.receiptsHelper.queryIntNoArgs("SELECT COUNT(1) FROM pickupreceipt where state > 0");

            return cnt > 0;
        }

        @Override
        public void open() throws IOException {
            // Force-closing the source leaves DatabaseManager.receiptsDb holding a closed handle,
            // which the openDatabases call at the end replaces.
            DatabaseManager.receiptsHelper.closeDatabase(true);
            copyFile(buildDbPath(receiptsDbName, ""), getDbPath());
            // Opens the copy using the receipts key held in dbName and stores the handle in
            // database, which the deletes below use.
            receiptDatabase = getWritableDb();
            // Slim the database
            // only keep receipts that are referenced by a delivery or a pending change
            String sql = "DELETE FROM receipt WHERE internalid NOT IN (SELECT receipt_internalid FROM delivery UNION SELECT receipt_internalid  FROM changes) and state=0";
            // The state=0 condition also keeps any receipt whose state is not 0, even when nothing
            // references it.
            database.execSQL(sql);
            // Removes child rows whose receipt was just deleted, so this must follow the receipt
            // delete.
            sql = "DELETE FROM package WHERE receipt_internalid NOT IN (SELECT internalid FROM receipt)";
            database.execSQL(sql);
            sql = "DELETE FROM contact WHERE receipt_internalid NOT IN (SELECT internalid FROM receipt)";
            database.execSQL(sql);
            sql = "DELETE FROM customfield WHERE receipt_internalid NOT IN (SELECT internalid FROM receipt)";
            database.execSQL(sql);
            sql = "DELETE FROM location WHERE receipt_internalid NOT IN (SELECT internalid FROM receipt)";
            database.execSQL(sql);
            sql = "DELETE FROM user WHERE receipt_internalid NOT IN (SELECT internalid FROM receipt)";
            database.execSQL(sql);
            sql = "DELETE FROM pickupreceipt WHERE state = 0";
            database.execSQL(sql);
            // These two statements run under a catch, so a failure in either keeps the earlier
            // deletes and still reaches openDatabases.
            try {
                sql = "DELETE FROM pickuplocation";
                database.execSQL(sql);
                sql = "VACUUM";
                database.execSQL(sql);
            }
            catch (Exception e) {
                // failures here are ignored
            }
            // Reopens the source databases that were closed at the start.
            DatabaseManager.openDatabases();
        }
    }

    public static class DataDatabase extends DatabaseHelper {
        DataDatabase(Context appContext) {
            super(appContext, slimDbName);
            dbName = mainDbName;
            // -1 when the main database's version cannot be read.
            version = DatabaseManager.mainHelper.queryInt("select currentdataversion from version", -1);
        }

        @Override
        public boolean hasPendingData() {
            if (DatabaseManager.mainDb == null || !DatabaseManager.mainDb.isOpen())
                return false;
            // coalesce gives 1 when a table named changes exists and 0 otherwise, so the count
            // runs only on a database that has that table.
            int cnt = DatabaseManager.mainHelper.queryIntNoArgs("select coalesce((select 1 from sqlite_master where type='table' and name='changes'), 0)");
            if (cnt > 0)
                cnt = DatabaseManager.mainHelper.queryIntNoArgs("select count(*) from changes");
            return cnt > 0;
        }

        @Override
        public void open() throws IOException {
            DatabaseManager.mainHelper.closeDatabase(true);
            copyFile(buildDbPath(mainDbName, ""), getDbPath());
            dataDatabase = getWritableDb();
            // Slim the database
            String sql = "DELETE FROM alerts";
            // Lookup tables, version included, are emptied outright, while the changes table is
            // left intact.
            database.execSQL(sql);
            sql = "DELETE FROM carrier";
            database.execSQL(sql);
            sql = "DELETE FROM carrierservice";
            database.execSQL(sql);
            sql = "DELETE FROM customers";
            database.execSQL(sql);
            sql = "DELETE FROM customfielddesc";
            database.execSQL(sql);
            sql = "DELETE FROM deliverylocations";
            database.execSQL(sql);
            sql = "DELETE FROM incomingpackages";
            database.execSQL(sql);
            sql = "DELETE FROM inventorylocations";
            database.execSQL(sql);
            sql = "DELETE FROM locationtypes";
            database.execSQL(sql);
            sql = "DELETE FROM mylistvalues";
            database.execSQL(sql);
            sql = "DELETE FROM receiptstatus";
            database.execSQL(sql);
            sql = "DELETE FROM routelocations";
            database.execSQL(sql);
            sql = "DELETE FROM routes";
            database.execSQL(sql);
            sql = "DELETE FROM routeusers";
            database.execSQL(sql);
            sql = "DELETE FROM senderaccounts";
            database.execSQL(sql);
            sql = "DELETE FROM statuslocation";
            database.execSQL(sql);
            sql = "DELETE FROM trackingrules";
            database.execSQL(sql);
            sql = "DELETE FROM trackingruleservices";
            database.execSQL(sql);
            sql = "DELETE FROM users";
            database.execSQL(sql);
            sql = "DELETE FROM version";
            database.execSQL(sql);
            sql = "DELETE FROM weights";
            database.execSQL(sql);
            sql = "DELETE FROM zpltemplates";
            database.execSQL(sql);
            // Only senders and recipients named by a changes row for their own table are kept.
            sql = "DELETE FROM senders WHERE senderno NOT IN (SELECT changedid FROM changes WHERE tablename = 'senders')";
            database.execSQL(sql);
            sql = "DELETE FROM recipients WHERE recipientno NOT IN (SELECT changedid FROM changes WHERE tablename = 'recipients')";
            database.execSQL(sql);
            // VACUUM rebuilds the file after the deletes so the copy shrinks.
            sql = "VACUUM";
            database.execSQL(sql);
            // Reopens the source databases that were closed at the start.
            DatabaseManager.openDatabases();
        }
    }

}
