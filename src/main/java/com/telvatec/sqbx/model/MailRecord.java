/*
 * Maps rows of the hdmmailrecords table to MailRecord objects and back. fromCursor reads one row
 * by column name, and query runs a selection through it, lowest internalid first. The finders
 * build a WHERE clause with bound arguments on top of query. save writes every field except
 * internalid, choosing between insert and update by internalId. deleteByName flags rows rather
 * than removing them. All methods use the shared DatabaseManager.receiptsDb, which must be open
 * before any call.
 */
package com.telvatec.sqbx.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.telvatec.sqbx.database.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A mail folder record of the "hdmmailrecords" table in the receipts database: mail received for a
 * recipient (status MAILREC) and later fetched (MAILFET). internalid is the local row id (0 until
 * saved); recordid is the server's.
 */
public class MailRecord {

    /*** Database Fields ***/

    public Integer recordId = null;
    public String recipientName = null;
    public int recipientId = 0;
    public String receivedBy = null;
    public Date rcvDate = null;
    public int signature = 0;
    public String signedBy = null;
    public String statusChangedBy = null;
    public String recipientImportCode = null;
    public Date statusChangeDate = null;
    public String mailStorageLocation = null;
    public int deliveryLocationId = 0;
    public String deliveryLocation = null;
    public String noSignReason = null;
    public String hdmStatusCode = null;
    /**
     * 1 once deleteByName flags the row; findFirstMatching only returns rows where this is 0.
     */
    public int deleted = 0;
    public int internalId = 0;
    /**
     * save always sets this to 0 before writing, so any saved record reads back as not yet
     * uploaded.
     */
    public int onServer = 0;

    /**
     * parseDate and formatDate share this pattern, so a date written by save reads back through
     * fromCursor. Each call builds its own SimpleDateFormat, so no formatter instance is shared
     * between threads.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


    // Re-create mail record entity.
    public static MailRecord fromCursor(Cursor c) {
        MailRecord r = new MailRecord();
        // Checked first so that a NULL recordid reads back as null rather than as whatever getInt
        // yields for NULL.
        r.recordId = c.isNull(c.getColumnIndexOrThrow("recordid")) ? null : c.getInt(c.getColumnIndexOrThrow("recordid"));
        r.recipientName = c.getString(c.getColumnIndexOrThrow("recipientname"));
        r.recipientId = c.getInt(c.getColumnIndexOrThrow("recipientid"));
        r.receivedBy = c.getString(c.getColumnIndexOrThrow("receivedby"));
        r.rcvDate = parseDate(c.getString(c.getColumnIndexOrThrow("rcvdate")));
        r.signature = c.getInt(c.getColumnIndexOrThrow("signature"));
        r.signedBy = c.getString(c.getColumnIndexOrThrow("signedby"));
        r.statusChangedBy = c.getString(c.getColumnIndexOrThrow("statuschangedby"));
        r.recipientImportCode = c.getString(c.getColumnIndexOrThrow("recipientimportcode"));
        r.statusChangeDate = parseDate(c.getString(c.getColumnIndexOrThrow("statuschangedate")));
        r.mailStorageLocation = c.getString(c.getColumnIndexOrThrow("mailstoragelocation"));
        r.deliveryLocationId = c.getInt(c.getColumnIndexOrThrow("deliverylocationid"));
        r.deliveryLocation = c.getString(c.getColumnIndexOrThrow("deliverylocation"));
        r.noSignReason = c.getString(c.getColumnIndexOrThrow("nosignreason"));
        r.hdmStatusCode = c.getString(c.getColumnIndexOrThrow("hdmstatuscode"));
        r.deleted = c.getInt(c.getColumnIndexOrThrow("deleted"));
        r.internalId = c.getInt(c.getColumnIndexOrThrow("internalid"));
        r.onServer = c.getInt(c.getColumnIndexOrThrow("onserver"));
        return r;
    }

    // NULL, or text not matching yyyy-MM-dd HH:mm:ss, gives null.
    private static Date parseDate(String date) {
        try {
            return date == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatDate(Date date) {
        // A null date is stored as a NULL column, which parseDate turns back into null.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static ArrayList<MailRecord> query(String where, String[] args) {
        ArrayList<MailRecord> records = new ArrayList<>();
        // A null column list selects every column, which fromCursor needs because it reads them
        // all by name.
        Cursor c = DatabaseManager.receiptsDb.query("hdmmailrecords", null, where, args, null, null, "internalid ASC");
        if (c != null) {
            while (c.moveToNext()) records.add(fromCursor(c));
            // The cursor is closed once all rows are copied out, so the returned list needs no
            // open cursor.
            c.close();
        }
        return records;
    }

    public static ArrayList<MailRecord> loadAll() {
        // Returns every row, including those flagged deleted.
        return query(null, null);
    }

    /**
     * The first record, not deleted, with the given status code, recipient name and import code;
     * an empty value matches any. Null when there is none.
     */
    public static MailRecord findFirstMatching(String hdmStatusCode, String recipientName, String recipientImportCode) {
        ArrayList<String> args = new ArrayList<>();
        // The deleted filter always applies. Arguments must be non-null; passing "" skips that
        // filter. For example, ("MAILREC", "", "X") gives "deleted = 0 AND hdmstatuscode = ? AND
        // recipientimportcode = ?" with args ["MAILREC", "X"].
        String where = "deleted = 0";
        if (!hdmStatusCode.isEmpty()) { where += " AND hdmstatuscode = ?"; args.add(hdmStatusCode); }
        if (!recipientName.isEmpty()) { where += " AND recipientname = ?"; args.add(recipientName); }
        if (!recipientImportCode.isEmpty()) { where += " AND recipientimportcode = ?"; args.add(recipientImportCode); }
        // Each clause is added together with its argument, so the arguments stay in the same order
        // as the placeholders.
        ArrayList<MailRecord> records = query(where, args.toArray(new String[0]));
        // Loads every match, then keeps the one with the lowest internalid.
        return records.isEmpty() ? null : records.get(0);
    }

    public static MailRecord findFirst(String hdmStatusCode, String recipientName) {
        // Passing "" for the import code means any import code matches.
        return findFirstMatching(hdmStatusCode, recipientName, "");
    }

    /**
     * Inserts a new record (internalId 0) and gives it its row id, or updates the saved one. Either
     * way the record waits for the next upload (onserver 0).
     */
    public static void save(MailRecord r) {
        // Reset before the values are built, so the onserver column below is written as 0.
        r.onServer = 0;
        ContentValues values = new ContentValues();
        values.put("recordid", r.recordId);
        values.put("recipientname", r.recipientName);
        values.put("recipientid", r.recipientId);
        values.put("receivedby", r.receivedBy);
        values.put("rcvdate", formatDate(r.rcvDate));
        values.put("signature", r.signature);
        values.put("signedby", r.signedBy);
        values.put("statuschangedby", r.statusChangedBy);
        values.put("recipientimportcode", r.recipientImportCode);
        values.put("statuschangedate", formatDate(r.statusChangeDate));
        values.put("mailstoragelocation", r.mailStorageLocation);
        values.put("deliverylocationid", r.deliveryLocationId);
        values.put("deliverylocation", r.deliveryLocation);
        values.put("nosignreason", r.noSignReason);
        values.put("hdmstatuscode", r.hdmStatusCode);
        values.put("deleted", r.deleted);
        values.put("onserver", r.onServer);
        // insert returns the new row id (-1 if it fails). It is kept in internalId, so the next
        // save of this object updates that row instead of inserting another.
        if (r.internalId == 0) r.internalId = (int) DatabaseManager.receiptsDb.insert("hdmmailrecords", null, values);
        else DatabaseManager.receiptsDb.update("hdmmailrecords", values, "internalid = ?", new String[] {"" + r.internalId});
    }

    // Marks the recipient's waiting (MAILREC) records deleted, so the next upload carries it.
    public static void deleteByName(String recipientName) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // Only this recipient's MAILREC rows that are not yet deleted are changed; MAILFET rows
        // stay as they are. The name is passed as a bound argument.
        DatabaseManager.receiptsDb.update("hdmmailrecords", values, "recipientname = ? AND hdmstatuscode = 'MAILREC' AND deleted = 0", new String[] {recipientName});
    }
}
