/*
 * Checks how DatabaseManager restores a downloaded database and builds the reduced copies it
 * uploads. Before each test localDatabases closes any open databases, rebuilds both local files
 * from the SQL schemas under stubs/server at versions 3 (main data) and 5 (receipts), and
 * reinitialises DatabaseManager. The helpers read those files directly through the SQLite JDBC
 * driver, hash bytes to lowercase MD5 hex, and decode an upload's Base64 content back into a file
 * for querying.
 */
package com.telvatec.sqbx.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvatec.receive.main.MainActivity;
import com.telvatec.sqbx.utilities.SecureStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;

import standin.keystore.AndroidKeyStoreProvider;

/** Restoring a downloaded database, and the slimmed copies a sync uploads. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
	private Context app;

	/** Writes a database file built from one of the served schemas (stubs/server), at the given version. */
	private static void build(File file, String schema, String versionSql) throws Exception {
		try (Connection db = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + file, new Properties())) {
			// The schema text and the version statements run together as one executeUpdate string.
			db.createStatement().executeUpdate(Files.readString(Path.of("stubs", "server", schema)) + versionSql);
		}
	}

	private static String query(File file, String sql) throws Exception {
		try (Connection db = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + file, new Properties())) {
			ResultSet row = db.createStatement().executeQuery(sql);
			return row.next() ? row.getString(1) : null;
		}
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			// %02x keeps leading zeros, so every digest gives 32 lowercase hex characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static ByteArrayOutputStream stream(byte[] bytes) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(bytes, 0, bytes.length);
		return stream;
	}

	private static String mainVersion() {
		// Opens the databases first, so the read follows the file on disk after a restore.
		DatabaseManager.openDatabases();
		return DatabaseManager.mainHelper.queryStringNoArgs("SELECT CurrentDataVersion FROM version");
	}

	/** Decodes an upload's Base64 text into a database file. */
	private File decoded(String content) throws Exception {
		// nanoTime keeps each decoded upload in its own file.
		File file = new File(app.getCacheDir(), "upload" + System.nanoTime() + ".sqlite");
		Files.write(file.toPath(), Base64.getDecoder().decode(content));
		return file;
	}

	@Before
	public void localDatabases() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Installs the keystore provider SecureStorage uses before any database is opened.
		AndroidKeyStoreProvider.install();
		MainActivity.initPaths(app);
		// Open databases are closed only if a helper exists, so the files can be rewritten from
		// the schemas.
		if (DatabaseManager.mainHelper != null) {
			DatabaseManager.closeDatabases();
		}
		build(new File(MainActivity.getPath("sqbx.sqlite")), "client.sql", "UPDATE version SET CurrentDataVersion = 3;");
		// The receipts schema's sample rows are deleted so each test starts with empty receipt
		// tables.
		build(new File(MainActivity.getPath("sqbxreceipts.sqlite")), "receipts.sql", "UPDATE version SET CurrentReceiptVersion = 5;"
				+ " DELETE FROM receipt; DELETE FROM package; DELETE FROM location; DELETE FROM pickupreceipt; DELETE FROM pickuplocation;");
		DatabaseManager.init(app);
	}

	@Test
	public void restoreRefusesAnEmptyOrWrongOrUnreadableDownloadAndKeepsTheDatabase() throws Exception {
		File next = new File(app.getCacheDir(), "next.sqlite");
		// A second main database at version 4 supplies the download image.
		build(next, "client.sql", "UPDATE version SET CurrentDataVersion = 4;");
		byte[] image = Files.readAllBytes(next.toPath()), junk = "not a database".getBytes(StandardCharsets.UTF_8);

		// An empty stream fails at decompression before any checksum matters.
		assertEquals("decompression failed: sqbx", DatabaseManager.mainHelper.restoreFromStream(stream(new byte[0]), md5(new byte[0])));
		// A valid image with the MD5 of other bytes fails the checksum, and the version stays 3.
		assertEquals("db checksum failed: sqbx", DatabaseManager.mainHelper.restoreFromStream(stream(image), md5(junk)));
		assertEquals("3", mainVersion());
		// Bytes that match their MD5 but are no database fail while copying from temp and leave no
		// backup file behind.
		assertEquals("copy from temp failed: sqbx", DatabaseManager.mainHelper.restoreFromStream(stream(junk), md5(junk)));
		assertFalse(new File(MainActivity.getPath("sqbx_backup.sqlite")).exists());
		assertEquals("3", mainVersion());
		// A matching image returns "" and raises the version to 4.
		assertEquals("", DatabaseManager.mainHelper.restoreFromStream(stream(image), md5(image)));
		assertEquals("4", mainVersion());
	}

	@Test
	public void uploadCopiesKeepOnlyPendingReceiptsAndChangedRecipientsAndCarryTheirMd5AndVersion() throws Exception {
		// Receipts 1 and 2 are in state 0 and only 2 gets a delivery below; receipt 3 has a
		// disconnected id.
		DatabaseManager.receiptsDb.execSQL("INSERT INTO receipt (internalid, id, state) VALUES (1, '1', 0), (2, '2', 0), (3, 'disconnected1', 3)");
		DatabaseManager.receiptsDb.execSQL("INSERT INTO package (receipt_internalid, trackingnumber) VALUES (1, 'A'), (2, 'B'), (3, 'C')");
		DatabaseManager.receiptsDb.execSQL("INSERT INTO delivery (receipt_internalid, id) VALUES (2, 1)");
		// The changes row points at recipient 2, the only one the client upload should keep.
		DatabaseManager.mainDb.execSQL("INSERT INTO changes (customerno, changedid, tablename) VALUES (1001, 2, 'recipients')");
		SecureStorage.storeSecret(app, "sqbx", "main passphrase");
		// The passphrase is stored before createHelpers builds the helpers used below.
		DatabaseManager.createHelpers(app);

		DatabaseManager.ReceiptDatabase receipts = DatabaseManager.receiptHelper;
		assertTrue(receipts.hasPendingData());
		receipts.publish();
		File sent = decoded(receipts.content);
		// The upload keeps packages B and C, of the delivered and the disconnected receipts, and
		// drops A.
		assertEquals("B,C", query(sent, "SELECT group_concat(trackingnumber) FROM (SELECT trackingnumber FROM package ORDER BY 1)"));
		// hash is the MD5 of the Base64 text itself, not of the decoded file.
		assertEquals(md5(receipts.content.getBytes(StandardCharsets.UTF_8)), receipts.hash);
		assertEquals(-1, receipts.version);
		// After publish the receipts helper's temporary file is gone and its version is -1, while
		// the local database still has all three packages.
		assertFalse(new File(receipts.getDbPath()).exists());
		assertEquals("3", DatabaseManager.receiptsHelper.queryStringNoArgs("SELECT count(*) FROM package"));

		DatabaseManager.DataDatabase client = DatabaseManager.dataHelper;
		assertTrue(client.hasPendingData());
		client.publish();
		sent = decoded(client.content);
		// The client copy keeps only the changed recipient, empties users and senders, and carries
		// its one changes row.
		assertEquals("Bob Brown|0|0|1", query(sent, "SELECT group_concat(recipientname) || '|' || (SELECT count(*) FROM users) || '|'"
				+ " || (SELECT count(*) FROM senders) || '|' || (SELECT count(*) FROM changes) FROM recipients"));
		assertEquals(md5(client.content.getBytes(StandardCharsets.UTF_8)), client.hash);
		// The client copy reports the local data version 3, and the local receipts version stays
		// at 5.
		assertEquals(3, client.version);
		assertEquals("5", DatabaseManager.receiptsHelper.queryStringNoArgs("SELECT CurrentReceiptVersion FROM version"));
	}
}
