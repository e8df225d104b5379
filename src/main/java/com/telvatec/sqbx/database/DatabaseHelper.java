/*
 * Turns a database file into a Base64 text snapshot with an MD5 hex digest, for a subclass that
 * supplies open() and the pending-data check. publish() opens the database through the subclass,
 * reads the file at getDbPath() into content as Base64, hashes that text into hash, and sets
 * version to -1 when no passphrase is stored under the database name. It then closes the database
 * and deletes the file, even when a step failed. The context is static and so shared by every
 * instance, and close() nulls it for all of them.
 */
package com.telvatec.sqbx.database;

import android.content.Context;
import android.util.Base64OutputStream;

import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.SecureText;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class DatabaseHelper extends BaseDatabaseHelper {
    private static Context appContext;
    public String content;
    public String hash;
    public int version;

    DatabaseHelper(Context appContext, String dbName) {
        super(appContext, dbName);
        // getApplicationContext() makes the static field hold the application-wide context rather
        // than the component that was passed in.
        DatabaseHelper.appContext = appContext.getApplicationContext();
    }

    /**
     * Encodes the whole stream as one unwrapped Base64 run and closes the input.
     */
    private byte[] readBase64(FileInputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Base64OutputStream out64 = new Base64OutputStream(new BufferedOutputStream(output), android.util.Base64.NO_WRAP);
        // 1024 * 8 - 2 = 8190 is a multiple of 3, so a full chunk encodes to exactly 10920 Base64
        // characters with no bytes left over.
        byte[] buf = new byte[1024 * 8 - 2];
        while (true) {
            int bytesRead = stream.read(buf);
            if (bytesRead == -1)
                break;
            out64.write(buf, 0, bytesRead);
        }
        stream.close();
        // Closing flushes the last partial group and its padding into output, so it must run
        // before toByteArray().
        out64.close();
        return output.toByteArray();
    }

    /**
     * Returns the MD5 of the stream as 32 lowercase hex characters and closes the stream.
     */
    public String computeDigest(InputStream stream) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[1024];
        while (true) {
            int bytesRead = stream.read(buffer);
            if (bytesRead == -1)
                break;
            digest.update(buffer, 0, bytesRead);
        }
        byte[] digestBytes = digest.digest();
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < digestBytes.length; i++) {
            // Adding 0x100 keeps the leading zero: byte 0x0a gives 266 = "10a", which becomes
            // "0a"; byte -5 gives 251 + 256 = "1fb", which becomes "fb".
            strBuilder.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        stream.close();
        return strBuilder.toString();
    }

    public abstract void open() throws IOException;

    public void copyFile(String sourcePath, String destPath) throws IOException {
        FileInputStream inStream = new FileInputStream(sourcePath);
        FileOutputStream outStream = new FileOutputStream(destPath);
        FileChannel src = inStream.getChannel();
        FileChannel dest = outStream.getChannel();
        try {
            // Copies from position 0 up to the source size; the finally block closes both files
            // even if the transfer throws.
            src.transferTo(0, src.size(), dest);
        } finally {
            inStream.close();
            outStream.close();
        }
    }

    @Override
    public void close() {
        // Only the shared context and the snapshot fields are cleared; version keeps its value.
        appContext = null;
        hash = null;
        content = null;
    }

    public abstract boolean hasPendingData();

    public void publish() {
        try {
            open();

            FileInputStream in = new FileInputStream(getDbPath());
            byte[] bytes = readBase64(in);

            this.content = new String(bytes);

            // The digest covers the Base64 text, not the raw file bytes.
            ByteArrayInputStream bais = new ByteArrayInputStream(this.content.getBytes("utf-8"));

            hash = computeDigest(bais);

            SecureText passphrase = SecureStorage.readSecret(appContext, dbName);
            // version changes only when the stored passphrase is empty; otherwise it keeps its
            // earlier value.
            if (passphrase.isEmpty())
                version = -1;
            passphrase.clear();
        } catch (Exception e) {
            // Any failure, checked or not, reaches the caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        } finally {
            closeDatabase(true);
            // Runs after success and after failure alike, so the database file is gone once
            // publish() returns.
            new File(getDbPath()).delete();
        }
    }
}
