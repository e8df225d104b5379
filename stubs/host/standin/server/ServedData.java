package standin.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the company server's data store (the server is StandInServer), all SQLite under its
 * work folder: server.sqlite holds the server's own records (stubs/server/server.sql); client/N.sqlite and
 * receipts/N.sqlite are the versions of the two databases it serves, version 1 built from
 * stubs/server/client.sql and receipts.sql, each later one a copy of the one before with a change
 * applied; uploads/ keeps every database a device sent. Every change to a served database makes a
 * new version, which carries its number in its own version table.
 */
final class ServedData {
    static final SecureRandom RANDOM = new SecureRandom();

    /** Tables of the receipts database whose rows belong to a receipt, and their link column. */
    static final String[][] RECEIPT_CHILDREN = {{"package", "receipt_internalid"}, {"contact", "receipt_internalid"},
            {"customfield", "receipt_internalid"}, {"location", "receipt_internalid"}, {"user", "receipt_internalid"},
            {"notes", "internalreceiptid"}};

    interface Change {
        void apply(Connection db) throws SQLException;
    }

    private final Path work;
    private final Path sql;
    private final Connection server;

    ServedData(Path work, Path sql) throws Exception {
        this.work = work;
        this.sql = sql;
        Files.createDirectories(work.resolve("uploads"));
        boolean fresh = !Files.exists(work.resolve("server.sqlite"));
        server = open(work.resolve("server.sqlite"));
        if (fresh) {
            server.createStatement().executeUpdate(Files.readString(sql.resolve("server.sql")));
            next("client", null, null);
            next("receipts", null, null);
        }
    }

    static Connection open(Path file) throws SQLException {
        return org.sqlite.JDBC.createConnection("jdbc:sqlite:" + file, new Properties());
    }

    void close() throws SQLException {
        server.close();
    }

    /** First row of a query on the server's records, each column as text; null when there is none. */
    List<String> row(String query, Object... args) throws SQLException {
        return row(server, query, args);
    }

    void update(String statement, Object... args) throws SQLException {
        exec(server, statement, args);
    }

    /** First column of the first row of a query on the main database now served; null when none. */
    String clientValue(String query, Object... args) throws SQLException {
        try (Connection db = open(file("client", current("client")))) {
            List<String> row = row(db, query, args);
            return row == null ? null : row.get(0);
        }
    }

    /** A fresh nonce for the given Customerno/Username pair, which the next Credentials header must use. */
    String newNonce(String name) throws SQLException {
        String nonce = random(16);
        update("INSERT INTO login (name, nonce) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET nonce = excluded.nonce", name, nonce);
        return nonce;
    }

    Path file(String db, int version) {
        return work.resolve(db).resolve(version + ".sqlite");
    }

    int current(String db) throws SQLException {
        return Integer.parseInt(row("SELECT coalesce(max(version), 0) FROM served WHERE db = ?", db).get(0));
    }

    /**
     * Makes the next version of db ("client" or "receipts"): a copy of the current one (version 1:
     * built from its SQL file) with the change applied, the upload attached as "up" while it runs.
     * It writes the version into the version table, and into the main database each account's
     * offline password check, then records the file's MD5 and a new passphrase for dbEncKey.
     */
    synchronized int next(String db, Path upload, Change change) throws Exception {
        int version = current(db) + 1;
        Path file = file(db, version);
        Files.createDirectories(file.getParent());
        try {
            if (version == 1) {
                try (Connection c = open(file)) {
                    c.createStatement().executeUpdate(Files.readString(sql.resolve(db + ".sql")));
                }
            }
            else
                Files.copy(file(db, version - 1), file, StandardCopyOption.REPLACE_EXISTING);
            List<String[]> accounts = new ArrayList<>();
            try (ResultSet r = server.createStatement().executeQuery("SELECT username, passwordsha1 FROM account")) {
                while (r.next())
                    accounts.add(new String[]{r.getString(1), r.getString(2)});
            }
            try (Connection c = open(file)) {
                if (upload != null)
                    exec(c, "ATTACH DATABASE ? AS up", upload.toString());
                c.setAutoCommit(false);
                if (change != null)
                    change.apply(c);
                if (db.equals("client")) {
                    exec(c, "UPDATE version SET CurrentDataVersion = ?", version);
                    for (String[] account : accounts)
                        exec(c, "UPDATE users SET saltedpassword = ? WHERE username = ? COLLATE NOCASE", sha1(account[1] + version), account[0]);
                }
                else
                    exec(c, "UPDATE version SET CurrentReceiptVersion = ?", version);
                c.commit();
                c.setAutoCommit(true);
                if (upload != null)
                    exec(c, "DETACH DATABASE up");
                exec(c, "VACUUM");
            }
        }
        catch (Exception e) {
            Files.deleteIfExists(file);
            throw e;
        }
        update("INSERT INTO served (db, version, md5, passphrase) VALUES (?, ?, ?, ?)", db, version, md5(Files.readAllBytes(file)), random(16));
        return version;
    }

    /**
     * Keeps a database a device uploaded (Base64 text and the MD5 of that text) and, when the MD5
     * matches, merges it into the next version of db. Returns that version, or -1 on a wrong MD5.
     * GET /db/progress reports the device's last upload.
     */
    int upload(String db, String device, String version, String md5, String text) throws Exception {
        boolean intact = md5(text.getBytes(StandardCharsets.UTF_8)).equals(md5);
        Path file = work.resolve("uploads").resolve(db + "-" + System.currentTimeMillis() + "-" + device + ".sqlite");
        if (intact)
            Files.write(file, Base64.getDecoder().decode(text));
        update("INSERT INTO upload (db, devicecode, version, md5, file, accepted, received) VALUES (?, ?, ?, ?, ?, 0, datetime('now'))",
                db, device, version, md5, intact ? file.toString() : "");
        if (!intact)
            return -1;
        int served = next(db, file, db.equals("client") ? ServedData::mergeClient : ServedData::mergeReceipts);
        update("UPDATE upload SET accepted = 1 WHERE file = ?", file.toString());
        return served;
    }

    /**
     * A receipts upload holds the device's new and changed receipts (with their packages, contacts,
     * fields, route locations, users and notes), its deliveries, route notes and mail records. Each
     * uploaded receipt replaces the served one with its id; a delivered (2) or deleted (4) one leaves
     * the served set, the others come back open (state 0), a new one ("disconnected...") with a
     * server number of its own. Notes, route notes and mail records come back as on the server; the
     * deliveries, changes, signatures and location visits stay in the kept upload.
     */
    static void mergeReceipts(Connection c) throws SQLException {
        String replaced = "SELECT internalid FROM receipt WHERE id IN (SELECT id FROM up.receipt)";
        for (String[] child : RECEIPT_CHILDREN)
            exec(c, "DELETE FROM " + child[0] + " WHERE " + child[1] + " IN (" + replaced + ")");
        exec(c, "DELETE FROM receipt WHERE id IN (SELECT id FROM up.receipt)");
        exec(c, "CREATE TEMP TABLE map AS SELECT internalid AS old, CASE WHEN id LIKE 'disconnected%' THEN internalid"
                + " + (SELECT coalesce(max(seq), 0) + 1 FROM main.sqlite_sequence WHERE name = 'receipt')"
                + " - (SELECT min(internalid) FROM up.receipt WHERE id LIKE 'disconnected%') ELSE internalid END AS new"
                + " FROM up.receipt WHERE state NOT IN (2, 4)");
        copy(c, "receipt", "JOIN temp.map m ON m.old = t.internalid", "internalid", "m.new", "state", "0",
                "id", "CASE WHEN t.id LIKE 'disconnected%' THEN CAST(m.new AS TEXT) ELSE t.id END");
        for (String[] child : RECEIPT_CHILDREN)
            copy(c, child[0], "JOIN temp.map m ON m.old = t." + child[1], child[1], "m.new");
        exec(c, "UPDATE notes SET id = rowid, onserver = 1 WHERE onserver = 0");
        copy(c, "routenotes", "WHERE t.onserver = 0");
        exec(c, "UPDATE routenotes SET id = rowid, onserver = 1 WHERE onserver = 0");
        exec(c, "DELETE FROM hdmmailrecords WHERE recordid IN (SELECT recordid FROM up.hdmmailrecords WHERE onserver = 0 OR deleted > 0)");
        copy(c, "hdmmailrecords", "WHERE t.onserver = 0 AND t.deleted = 0");
        exec(c, "UPDATE hdmmailrecords SET recordid = coalesce(recordid, internalid), onserver = 1 WHERE onserver = 0");
        exec(c, "DROP TABLE temp.map");
    }

    /**
     * A client upload holds the recipients and senders a device added, edited or deleted, and its
     * changes rows naming them. Each named row replaces the served one of its number, and a number
     * named with the value "delete" goes; one added on the device (fromhandheld 1) gets a server
     * number of its own.
     */
    static void mergeClient(Connection c) throws SQLException {
        for (String[] table : new String[][]{{"recipients", "recipientno"}, {"senders", "senderno"}}) {
            String changed = "SELECT changedid FROM up.changes WHERE tablename = ?";
            exec(c, "DELETE FROM " + table[0] + " WHERE " + table[1] + " IN (" + changed + " AND (value = 'delete' OR changedid IN (SELECT "
                    + table[1] + " FROM up." + table[0] + " WHERE fromhandheld = 0)))", table[0]);
            copy(c, table[0], "WHERE t." + table[1] + " IN (" + changed + ")", new Object[]{table[0]}, table[1],
                    "CASE WHEN t.fromhandheld = 1 THEN NULL ELSE t." + table[1] + " END", "fromhandheld", "0");
        }
    }

    static void copy(Connection c, String table, String from, String... set) throws SQLException {
        copy(c, table, from, new Object[0], set);
    }

    /**
     * Copies the rows of up.table (alias t) that from selects into table; an INTEGER PRIMARY KEY
     * gets a new value, and each column named in set takes the SQL expression after it instead.
     */
    static void copy(Connection c, String table, String from, Object[] args, String... set) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        try (ResultSet r = c.createStatement().executeQuery("PRAGMA main.table_info(" + table + ")")) {
            while (r.next())
                columns.put(r.getString("name"), r.getInt("pk") == 1 ? "NULL" : "t." + r.getString("name"));
        }
        for (int i = 0; i < set.length; i += 2)
            columns.put(set[i], set[i + 1]);
        exec(c, "INSERT INTO main." + table + " (" + String.join(", ", columns.keySet()) + ") SELECT "
                + String.join(", ", columns.values()) + " FROM up." + table + " t " + from, args);
    }

    static List<String> row(Connection c, String query, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++)
                s.setObject(i + 1, args[i]);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next())
                    return null;
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                    row.add(r.getString(i));
                return row;
            }
        }
    }

    static void exec(Connection c, String statement, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(statement)) {
            for (int i = 0; i < args.length; i++)
                s.setObject(i + 1, args[i]);
            s.executeUpdate();
        }
    }

    /**
     * dbEncKey as the app decrypts it: Base64 of a random 16-byte IV followed by the passphrase,
     * AES-128-CBC with PKCS5 padding under the ASCII bytes of the first 16 characters of the
     * user's password hash.
     */
    static String encryptKey(String passphrase, String passwordSha1) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passwordSha1.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(passphrase.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(sealed, 0, all, 16, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String sha1(String text) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String md5(byte[] bytes) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }
}
