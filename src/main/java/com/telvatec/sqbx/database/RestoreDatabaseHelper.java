/*
 * Replaces a helper's database file with the contents of an in-memory stream. restoreFromStream
 * writes the bytes to a hidden temp file and compares its MD5 hex digest with the expected value
 * before calling replaceWithTemp. That step closes the handle, copies the current file to the
 * "_backup" path, renames the temp file into place and runs VACUUM through a fresh getDb. Success
 * deletes the backup, while an exception copies the backup back. The result is an empty string on
 * success, or a message naming the failed step and the base name.
 */
package com.telvatec.sqbx.database;

import android.content.Context;

import com.telvatec.receive.main.AppLogger;
import com.telvatec.sqbx.network.CharBufferPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class RestoreDatabaseHelper extends BaseDatabaseHelper {
  /**
   * Set by writeTempFile and then read by the checksum and replace steps, so those must run after
   * it within the same restore.
   */
  private File tempFile;
  private Context appContext;

  RestoreDatabaseHelper(Context context, String name) {
    super(context.getApplicationContext(), name);
    appContext = context.getApplicationContext();
  }

  private boolean writeTempFile(ByteArrayOutputStream os) throws IOException {
    // A dot plus 16 random characters gives a hidden name; deleteOnExit removes the file if the
    // process ends before it is cleaned up.
    tempFile = File.createTempFile("." + new String(CharBufferPool.generateRandomKey(16).getChars()), ".temp");
    tempFile.deleteOnExit();
    FileOutputStream fos = new FileOutputStream(tempFile);
    try {
      os.writeTo(fos);
    } finally {
      fos.close();
    }
    // An empty stream yields false, which is reported as decompression failed.
    return tempFile.length() > 0;
  }

  /**
   * The destination is the first argument. It is deleted before the source is checked, so when
   * there is no source file the destination is gone and false is returned.
   */
  private boolean copyFile(File to, File from) throws IOException {
    closeDatabase(true);

    if (to.exists()) to.delete();
    if (from.exists()) {
      FileChannel src = new FileInputStream(from).getChannel();
      FileChannel dst = new FileOutputStream(to).getChannel();
      try {
        dst.transferFrom(src, 0, src.size());
      } finally {
        src.close();
        dst.close();
      }
      return true;
    }
    return false;
  }

  private String md5Checksum(String path) throws IOException, NoSuchAlgorithmException {
    File file = new File(path);
    MessageDigest md = MessageDigest.getInstance("MD5");
    FileInputStream fis = new FileInputStream(file);

    byte[] dataBytes = new byte[8192];
    int nread = 0;
    try {
      while ((nread = fis.read(dataBytes)) != -1) {
        md.update(dataBytes, 0, nread);
      }
    } finally {
      fis.close();
    }

    byte[] mdbytes = md.digest();

    StringBuilder sb = new StringBuilder();
    for (byte b : mdbytes) {
      // Adding 0x100 forces three hex digits and substring(1) keeps the last two: byte 0x0a
      // becomes "10a", then "0a". The digest is 32 lowercase hex characters, compared
      // case-sensitively with the expected md5.
      sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
    }
    return sb.toString();
  }

  private boolean restoreFromBackup() throws IOException {
    File file = new File(getDbPath());
    File bfile = new File(getPathFor("backup"));
    boolean restored = false;

    if (bfile.exists()) {
      if (file.exists()) file.delete();

      FileChannel src = new FileInputStream(bfile).getChannel();
      FileChannel dst = new FileOutputStream(file).getChannel();
      try {
        dst.transferFrom(src, 0, src.size());
      } finally {
        src.close();
        dst.close();
      }
      // True only when a backup existed, was copied over the database and was then removed.
      restored = deleteBackup();
    }

    return restored;
  }

  private boolean deleteBackup() {
    File f = new File(getPathFor("backup"));
    boolean deleted = false;

    if (f.exists()) {
      f.delete();
      deleted = true;
    }
    return deleted;
  }

  private boolean replaceWithTemp() throws IOException {
    File destination = new File(getDbPath());

    try {
      closeDatabase(true);

      // A failed backup aborts only when there is an existing database to lose; with no current
      // file, the temp file goes in without a backup.
      if (!createBackup() && destination.exists()) return false;
      destination.delete();
      new File(destination.getParent()).mkdirs();

      tempFile.renameTo(destination);

      // Reopens through getDb with the stored key. If the new file will not open with that key,
      // getDb returns null, this call throws, and the catch restores the backup.
      getDb().execSQL("VACUUM");
      deleteBackup();
      return true;
    } catch (Exception e) {
      AppLogger.logException(e);
      // if anything fails, try to restore the backup
      if (restoreFromBackup()) deleteBackup();
      return false;
    } finally {
      // Runs on every path; after a successful rename, the temp file no longer exists at its old
      // path.
      tempFile.delete();
    }
  }

  public String restoreFromStream(ByteArrayOutputStream os, String md5) {
    try {
      if (!writeTempFile(os)) return "decompression failed: " + baseName;
      os.close();
      String fileHash = md5Checksum(tempFile.getPath());
      if (!fileHash.equals(md5)) return "db checksum failed: " + baseName;
      if (!replaceWithTemp()) return "copy from temp failed: " + baseName;

      // Points the shared static handles at the newly installed file.
      DatabaseManager.openDatabases();

      return "";
    } catch (Exception e) {
      return String.format("db setup failed (%s): %s - %s", baseName, e.getClass(), e.getMessage());
    }
  }

  public boolean createBackup() throws IOException {
    return copyFile(new File(getPathFor("backup")), new File(getDbPath()));
  }

  @Override
  public void close() {
    if (database != null) {
      if (database.isOpen()) database.close();
    }

    database = null;
    appContext = null;
  }
}
