/*
 * Opens SQLCipher-encrypted database files whose key is read from SecureStorage, and keeps one
 * handle per helper in the public database field. getDb and getWritableDb call open lazily. open
 * loads the native libraries once per instance and opens the file only when it exists and no
 * handle is held; a wrong key leaves the handle null. The query helpers compile a single-value
 * statement on that handle and fall back to a caller's default on failure. Paths are built from
 * the base name plus an optional type suffix, and backupDatabase copies the current file into a
 * timestamped file under previous/.
 */
package com.telvatec.sqbx.database;

import android.content.Context;

import com.telvatec.receive.main.AppLogger;
import com.telvatec.receive.main.MainActivity;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.SecureText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class BaseDatabaseHelper extends SQLiteOpenHelper {
  /**
   * baseName picks the file path and dbName picks the secret used as the key. Both start equal,
   * and a subclass may point dbName at another database's key so that a copied file opens with its
   * source's key.
   */
  String baseName, dbName;
  private Context context;
  private boolean initialized = false;

  public SQLiteDatabase database;

  public static String mainDbName = "sqbx";
  public static String receiptsDbName = "sqbxreceipts";

  public static String slimDbName = "sqbx_slim";
  public static String slimReceiptsDbName = "sqbxreceipts_slim";

  BaseDatabaseHelper(Context parent, String name) {
    // The version 4 and null factory go to SQLiteOpenHelper, but open below opens the file itself
    // with openDatabase, so onCreate and onUpgrade are not reached through that path.
    super(parent.getApplicationContext(), name, null, 4);

    context = parent.getApplicationContext();
    baseName = name;
    dbName = baseName;
  }

  public synchronized void closeDatabase(boolean force) {
    // Only a forced call releases the handle. The field is then nulled so the next getDb reopens
    // the file.
    if (!force) return;

    if (database != null) {
      database.close();
      database = null;
    }
  }

  public boolean isOpen() {
    return database != null && database.isOpen();
  }

  public String queryString(String query, String[] args, String defVal) {
    return (String) queryScalar(query, args, "string", defVal);
  }

  public int queryInt(String query, int defVal) {
    return queryIntWithArgs(query, new String[0],defVal);
  }

  public int queryIntNoArgs(String query) {
    return queryIntWithArgs(query, new String[0], null);
  }

  public int queryIntArgs(String query, String[] args) {
    return queryIntWithArgs(query, args, null);
  }

  public int queryIntWithArgs(String query, String[] args, Integer defVal) {
    return (Integer) queryScalar(query, args, "int", defVal);
  }

  public float queryFloat(String query, float defVal) {
    return queryFloatArgs(query, new String[0], defVal);
  }

  public float queryFloatNoArgs(String query) {
    return queryFloatArgs(query, new String[0], null);
  }

  public float queryFloatWithArgs(String query, String[] args) {
    return queryFloatArgs(query, args, null);
  }

  public float queryFloatArgs(String query, String[] args, Float defVal) {
    return (Float) queryScalar(query, args, "float", defVal);
  }

  public String queryStringNoArgs(String query) {
    return queryString(query, new String[0], null);
  }

  public String queryStringArgs(String query, String[] args) {
    return queryString(query, args, null);
  }

  public String queryStringWithArgs(String query, String defVal) {
    return queryString(query, new String[0], defVal);
  }

  /**
   * Binds every argument as a string at positions 1..n, then reads one value. "int" takes the long
   * result and narrows it to int, "float" parses the string result, and "string" returns it as is;
   * any other type yields null. On any exception the default is returned, and the exception is
   * logged only when that default is null, so callers that pass a default fail quietly.
   */
  private Object queryScalar(String query, String[] args, String type, Object defVal) {
    SQLiteStatement stmt = null;
    Object result = null;

    try {
      stmt = database.compileStatement(query);
      for (int i = 0; i < args.length; i++) stmt.bindString(i + 1, args[i]);

      if (type.equals("int")) result = Long.valueOf(stmt.simpleQueryForLong()).intValue();
      if (type.equals("float")) result = Float.parseFloat(stmt.simpleQueryForString());
      if (type.equals("string")) result = stmt.simpleQueryForString();

      return result;
    } catch (Exception ex) {
      if (defVal == null) {
        AppLogger.logException(ex);
      }
    } finally {
      if (stmt != null) stmt.close();
    }

    return defVal;
  }

  private void open() {
    // The flag is per instance, so each helper loads the native libraries on its own first open.
    if (!initialized) {
      initialized = true;
      SQLiteDatabase.loadLibs(context);
    }

    // A missing file or an already-held handle skips opening, so getDb then returns whatever is
    // held, which may be null.
    if (database == null && dbFileExists()) {
      SecureText key = SecureStorage.readSecret(context, dbName);

      try {
        database = SQLiteDatabase.openDatabase(getDbPath(), key.getChars(), null, 16);
      } catch (SQLiteException e) {
        // A key that does not open the file leaves database null instead of throwing, and callers
        // see null from getDb.
        AppLogger.logInfo("invalid key found");
        database = null;
      } finally {
        // The key characters are wiped whether or not the open succeeded.
        key.clear();
      }
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {}
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  public String getDbPath() {
    return buildDbPath(baseName, "");
  }

  public String buildDbPath(String base, String type) {
    // Example: base "sqbx" with type "backup" gives "sqbx_backup.sqlite", and with an empty type
    // gives "sqbx.sqlite". The name is then resolved to a full path by MainActivity.getPath.
    return MainActivity.getPath(base + (type.isEmpty() ? "" : "_" + type) + ".sqlite");
  }

  public boolean dbFileExists() {
    File file = new File(getDbPath());
    return file.exists();
  }

  public String getPathFor(String type) {
    return buildDbPath(baseName, type);
  }

  public synchronized SQLiteDatabase getDb() {
    open();
    return database;
  }

  public synchronized SQLiteDatabase getWritableDb() {
    // Same as getDb: one handle serves both reads and writes.
    open();
    return database;
  }

  @Override
  public synchronized void close() {
    closeDatabase(false);
  }

  /**
   * Returns true when there is no file to copy, and false only when the copy throws.
   */
  public boolean backupDatabase() {
    File fl = new File(getDbPath());
    if (!fl.exists()) return true;
    // Seconds since the epoch, so two backups taken within the same second share a file name and
    // the second overwrites the first.
    String tstamp  = Long.toString(System.currentTimeMillis() / 1000);

    FileChannel src = null, dst = null;
    try {
      // create backup folder if necessary
      File backupFile = MainActivity.getFileByName("previous/");
      if (!backupFile.exists()) backupFile.mkdirs();
      src = new FileInputStream(getDbPath()).getChannel();
      // make a timestamped copy of the database
      dst = new FileOutputStream(backupFile + "/" + baseName + "_" + tstamp + ".sqlite").getChannel();
      dst.transferFrom(src, 0, src.size());
    } catch (Exception ex) {
      AppLogger.logException(ex);
      return false;
    } finally {
      if (src != null) try { src.close(); } catch (Exception ignored) {}
      if (dst != null) try { dst.close(); } catch (Exception ignored) {}
    }
    return true;
  }
}
