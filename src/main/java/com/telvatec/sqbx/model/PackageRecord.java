/*
 * Models a received or pickup package as a record of public fields, loads such records from the
 * receipts SQLite database, and shows them in dialogs and list adapters. Each record loader builds
 * a SQL query that joins package with its receipt or pickupreceipt row and, as needed, with
 * location, notes and a custom-field source chosen by MainActivity.customDeliveryField. It runs
 * the query on DatabaseManager.receiptsDb, maps each row through fromCursor, and then fills the
 * extra columns that query added. The adapters read these records and change their selected flag,
 * and NotesAdapter depends on the firstOfLocation flag that loadForRoute(Route, boolean) sets.
 * generateBarcode and fnvHash make 12-character hex codes, while findPackage and searchPackages
 * resolve typed numbers by trying exact matches before broader ones.
 */
package com.telvatec.sqbx.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.receive.main.MainActivity;
import com.telvatec.receive.main.MultiReceivePager;
import com.telvatec.receive.main.Routing;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every field is public and mutable, and loaders, adapters and dialogs read and write them
 * directly, so a record is shared state rather than a value object.
 */
public class PackageRecord {
    /**
     * Returns the tracking number, which is null on a record built by the no-argument constructor
     * until a loader fills it.
     */
    public String toString() {
        return trackingNumber;
    }

    /**
     * Database key of the package row, read from the "internalid" column; the delete dialog uses
     * it to remove the package row.
     */
    public Integer internalId = null;
    /**
     * Prefix from MainActivity.appNameUpper followed by a ten-digit zero-padded receipt id, built
     * in fromCursor.
     */
    public String displayNumber = null;
    public String trackingNumber = null;
    public String fullTrackingNumber = null;
    public String imageFileName = null;
    public String description = null;
    public String damageInformation = null;
    /**
     * Derived flag: 1 when damageInformation has any non-blank text and 0 otherwise, so it is
     * never read from its own column.
     */
    public Integer hasDamage = null;
    public String carrierName = null;

    public String recipientName = null;
    public String recipientLocation = null;
    public String senderName = null;
    public String senderEmail = null;
    public String senderCell = null;
    /**
     * Receipt internalid this package belongs to; the delete dialog uses it as the key for the
     * notes, changes, user, location, delivery, contact and customfield rows.
     */
    public Integer receiptId = null;
    public Integer manifestId = null;
    public String mailboxNumber = null;
    public String importCode = null;
    public String department = null;
    public String costCenter = null;
    public String generatedNumber = null;

    /**
     * Row checkbox state used by CheckListAdapter; null is shown as unchecked and becomes true on
     * the first toggle.
     */
    public Boolean selected = null;


    /**
     * Room requested on a pickup location; route listings sort and display it before customValue
     * when it is non-empty.
     */
    public String requestedByRoom = null;

    /**
     * Set true only for pickup rows in loadForLocation and for non-empty rooms in loadForRoute;
     * loadForRoute leaves it null otherwise, so callers should treat null as false.
     */
    public Boolean hasRequestedRoom = null;

    /**
     * Value of the configured custom delivery field after formatCustomValue, or "" when the query
     * had no customvalue column or the value was empty.
     */
    public String customValue = null;

    /**
     * Receipt date parsed from the "pkgdate" column; it is null when that text does not parse.
     */
    public Date pkgDate = null;
    /**
     * Receipt state copied from the query; 0 counts as open in countReceipts and in
     * PackageGridAdapter's filter, and the grid picks its status icon from values 0 to 5.
     */
    public Integer state = null;
    /**
     * Route id from the location join; only findByInternalId and searchPackages fill it, and
     * assignRouteColors reads it.
     */
    public Integer routeId = null;

    /**
     * Formats pkgDate with the same pattern parseDate reads, so the output can be parsed back; a
     * missing date gives the all-zero placeholder, which formatCustomValue also treats as empty.
     */
    public String formatDate() {
        if (this.pkgDate == null) return "0000-00-00 00:00:00";

        // A new formatter is built on each call because SimpleDateFormat keeps parse state and is
        // not thread-safe; it uses the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(this.pkgDate);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" text, for example "2020-01-31 14:05:00", into pkgDate using the
     * default time zone.
     */
    public void parseDate(String date) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.pkgDate = formatter.parse(date);
        } catch (ParseException e) {
            // Unparseable text, such as the all-zero placeholder, leaves the record with no date
            // instead of throwing.
            this.pkgDate = null;
        }

    }

    /**
     * Display color of the package's route, copied from Route.color by assignRouteColors and
     * passed to Color.parseColor by PackageGridAdapter.
     */
    public String routeColor = null;
    /**
     * Loaded through Note.loadForPackage only when the query's notes count is above zero, so a
     * package with no notes keeps null here; adapters check for null before using it.
     */
    public ArrayList<Note> notes = null;
    // True for the first package of a new recipient location in a route listing
    private Boolean firstOfLocation = null;

    /**
     * Leaves every field null, which is the starting point fromCursor fills; fields that
     * fromCursor does not read stay null unless the calling loader sets them.
     */
    public PackageRecord() {
        this(false);
    }

    /**
     * Counts receipts with state 0 when open is true and all other states when it is false, so the
     * two calls always add up to the table's total row count.
     */
    public static int countReceipts(boolean open) {
        int count = 0;
        Cursor result;
        if (open) {
            result = DatabaseManager.receiptsDb.rawQuery("SELECT count(1) AS count FROM receipt WHERE state = 0", null);
        } else {
            result = DatabaseManager.receiptsDb.rawQuery("SELECT count(1) AS count FROM receipt WHERE state <> 0", null);
        }
        // A query with no row leaves count at 0; the cursor is closed on every path before
        // returning.
        if (result != null && result.moveToFirst() && !result.isAfterLast()) {
            count = result.getInt(result.getColumnIndexOrThrow("count"));
        }
        if (result != null) result.close();
        return count;
    }

    /**
     * With admin true, every field gets a non-null default (empty strings, zero ids, unchecked, an
     * empty note list) so a blank record can be edited without null checks; with false, all fields
     * stay null.
     */
    public PackageRecord(boolean admin) {
        if (admin) {
            this.internalId = 0;
            this.displayNumber = "";
            this.trackingNumber = "";
            this.fullTrackingNumber = "";
            this.imageFileName = "";
            this.description = "";
            this.damageInformation = "";
            this.hasDamage = 0;
            this.carrierName = "";

            this.recipientName = "";
            this.recipientLocation = "";
            this.senderName = "";
            this.senderEmail = "";
            this.senderCell = "";
            this.receiptId = 0;
            this.manifestId = 0;
            this.mailboxNumber = "";
            this.importCode = "";
            this.department = "";
            this.costCenter = "";
            this.generatedNumber = "";

            this.selected = false;

            this.requestedByRoom = "";

            this.hasRequestedRoom = false;
            this.customValue = "";

            // The default date is the moment of construction, not an all-zero date.
            this.pkgDate = new Date();
            this.state = 0;
            this.routeId = 0;
            this.routeColor = "";

            this.notes = new ArrayList<Note>();
        }
    }

    /**
     * Maps the current cursor row into a new record without moving the cursor; the row must carry
     * every column read here (package columns plus pkgdate, state and id), or
     * getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public static PackageRecord fromCursor(Cursor result) {
        PackageRecord newRec = new PackageRecord();
        newRec.internalId = result.getInt(result.getColumnIndexOrThrow("internalid"));
        try {
            // Zero-pads the receipt id to ten digits, so id "42" gives the prefix followed by
            // "0000000042".
            newRec.displayNumber = MainActivity.appNameUpper + (String.format("%010d", Integer.parseInt(result.getString(result.getColumnIndexOrThrow("id")))));
        } catch (NumberFormatException ex) {
            // When the id text is null or not an integer, Integer.parseInt throws
            // NumberFormatException and the package's own internalid is padded instead.
            newRec.displayNumber = MainActivity.appNameUpper + (String.format("%010d", Integer.parseInt(result.getString(result.getColumnIndexOrThrow("internalid")))));
        }
        newRec.trackingNumber = result.getString(result.getColumnIndexOrThrow("trackingnumber"));
        newRec.fullTrackingNumber = result.getString(result.getColumnIndexOrThrow("fulltrackingnumber"));
        newRec.imageFileName = result.getString(result.getColumnIndexOrThrow("imagefilename"));
        newRec.description = result.getString(result.getColumnIndexOrThrow("description"));
        newRec.damageInformation = result.getString(result.getColumnIndexOrThrow("damageinformation"));
        // A damage text of "  " trims to length 0 and so gives 0; this line needs
        // damageinformation to be non-null.
        newRec.hasDamage = (newRec.damageInformation.trim().length() > 0) ? 1 : 0;
        newRec.carrierName = result.getString(result.getColumnIndexOrThrow("carrier_name"));

        newRec.recipientName = result.getString(result.getColumnIndexOrThrow("recipient_name"));
        newRec.recipientLocation = result.getString(result.getColumnIndexOrThrow("recipient_location"));
        newRec.senderName = result.getString(result.getColumnIndexOrThrow("sender_name"));
        newRec.senderEmail = result.getString(result.getColumnIndexOrThrow("sender_email"));
        newRec.senderCell = result.getString(result.getColumnIndexOrThrow("sender_cell"));
        newRec.receiptId = result.getInt(result.getColumnIndexOrThrow("receipt_internalid"));
        newRec.manifestId = result.getInt(result.getColumnIndexOrThrow("manifestid"));
        newRec.mailboxNumber = result.getString(result.getColumnIndexOrThrow("mailboxno"));
        newRec.importCode = result.getString(result.getColumnIndexOrThrow("importcode"));
        newRec.department = result.getString(result.getColumnIndexOrThrow("department"));
        newRec.costCenter = result.getString(result.getColumnIndexOrThrow("costcenter"));
        newRec.generatedNumber = result.getString(result.getColumnIndexOrThrow("generatednumber"));
        // The receipt date arrives as text under the alias pkgdate that every loader query assigns
        // to r.date.
        newRec.parseDate(result.getString(result.getColumnIndexOrThrow("pkgdate")));
        newRec.state = result.getInt(result.getColumnIndexOrThrow("state"));
        return newRec;
    }

    /**
     * Despite the parameter name, the value is matched against receipt.internalid, and only the
     * first matching package row is returned; ids below 1 return null without a query.
     */
    public static PackageRecord findByInternalId(Integer i_id) {
        // Unboxing means a null argument throws NullPointerException here.
        if (i_id < 1) return null;

        PackageRecord newRec = null;
        // The LEFT JOIN on location keeps receipts that have no location row; for those, routeid
        // is NULL.
        Cursor result = DatabaseManager.receiptsDb.rawQuery("SELECT p.*, r.date as pkgdate, r.state, l.routeid, r.id FROM package p INNER JOIN receipt r ON p.receipt_internalid = r.internalid LEFT JOIN location l ON r.internalid = l.receipt_internalid WHERE r.internalid = ?", new String[] {i_id.toString()});
        if (result != null && result.moveToFirst() && !result.isAfterLast()) {
            newRec = PackageRecord.fromCursor(result);
            // A NULL routeid reads as 0 through Cursor.getInt, so a package without a location
            // gets route 0, which matches no Route key in assignRouteColors unless a route has id
            // 0.
            newRec.routeId = result.getInt(result.getColumnIndexOrThrow("routeid"));
        }
        if (result != null) result.close();
        return newRec;
    }

    /**
     * Computes 64-bit FNV-1a (xor each byte, then multiply by the prime) and folds it to 48 bits,
     * so the result always lies between 0 and 2^48 - 1 and prints as at most 12 hex digits.
     */
    public static BigInteger fnvHash(byte b[]) {
        // BigInteger.mod results in positive numbers
        // 64 Bit
        BigInteger fnvPrime = new BigInteger("1099511628211"); // 0x100000001B3
        BigInteger hash = new BigInteger("14695981039346656037"); //0xCBF29CE484222325
        // Taking the value mod 2^64 after each multiply keeps the BigInteger at 64 bits, matching
        // unsigned 64-bit overflow.
        BigInteger mod64 = (new BigInteger("2")).pow(64);
        for(byte b1 : b) {
            // Masking with 0xff turns Java's signed byte into 0..255, so byte -1 is mixed in as
            // 255 rather than a negative value.
            hash = hash.xor(BigInteger.valueOf(0x00ff & b1));
            hash = hash.multiply(fnvPrime);
            hash = hash.mod(mod64);
        }

        // Fold 64 -> 48
        BigInteger tmp = hash.shiftRight(48);
        // The low 48 bits are kept and xored with the top 16 bits, so every input bit still
        // affects the result; 0xFFFF_0000_0000_0001, for example, folds to 0x0001 xor 0xFFFF =
        // 0xFFFE.
        BigInteger bitmask = new BigInteger("ffffffffffff", 16);
        hash = hash.and(bitmask);
        hash = hash.xor(tmp);
        return hash;
    }

    /**
     * Uses the route listing without the manifest filter.
     */
    public static ArrayList<PackageRecord> loadForRoute(Route r) {
        return PackageRecord.loadForRoute(r, false);
    }
    /**
     * Delivery listing for one location, with no pickup rows and no manifest filter.
     */
    public static ArrayList<PackageRecord> loadForLocation(Route r, DeliveryLocation l) {
        return loadForLocation(r, l, false, false);
    }
    /**
     * Chooses between delivery and pickup packages without the manifest filter.
     */
    public static ArrayList<PackageRecord> loadForLocation(Route r, DeliveryLocation l, boolean pickup) {
        return loadForLocation(r, l, pickup, false);
    }

    /**
     * Loads packages on route r whose location is l itself or nested inside l's lft/rgt bounds,
     * either from delivery receipts or, when pickup is true, from pickup receipts; mn keeps only
     * packages with a positive manifestid. Rows come back with notes loaded and selected set to
     * false.
     */
    public static ArrayList<PackageRecord> loadForLocation(Route r, DeliveryLocation l, boolean pickup, boolean mn) {
        ArrayList<PackageRecord> newPkgs = new ArrayList<PackageRecord>();
        // An unsaved or missing location or route returns an empty list and runs no query.
        if (l == null || l.deliveryLocationId < 1) return newPkgs;
        if (r == null || r.id < 1) return newPkgs;

        // Bind values follow the placeholder order of the WHERE clause: location id, lft, rgt,
        // then route id; joins that need their own value insert it at index 0 because their
        // placeholder comes earlier in the text.
        ArrayList<String> args = new ArrayList<String>();
        args.add(l.deliveryLocationId.toString());
        args.add(l.lft.toString());
        args.add(l.rgt.toString());
        args.add(r.id.toString());

        String mns = "";
        // The trailing space matters because the text is joined directly to "GROUP BY".
        if (mn) { mns = "AND p.manifestid > 0 "; }

        String query = "";
        // The nested-set test accepts the location's own row, or rows whose lft and rgt both fall
        // strictly inside l's bounds; with bounds 10 and 20, a row with lft 12 and rgt 15 matches
        // but one with lft 10 does not.
        if (!pickup) {
            query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id " +
                    "FROM package p " +
                    "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                    "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                    "LEFT OUTER JOIN notes n ON r.internalid = n.internalreceiptid " +
                    "WHERE (l.id = ? OR (l.lft > ? AND l.rgt < ?)) AND l.routeid = ? " + mns +
                    "GROUP BY p.internalid";

            // With no custom field configured, or one whose columnSpec is null, the base query
            // above is kept, so rows have no customvalue column and stay in database order.
            String customField = MainActivity.customDeliveryField;
            CustomField customValue = CustomField.findField(customField, true);
            if (customValue != null && customValue.columnSpec != null) {
                // columnSpec[0] names the source table; the joined value is selected as
                // customvalue, and sorting uses '~' for empty strings so blanks go after letters
                // and digits, case-insensitively, for example "a", "B", then "".
                if (customValue.columnSpec[0].equals("customfield")) {
                    query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, cf.value AS customvalue " +
                            "FROM package p " +
                            "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                            "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                            "LEFT OUTER JOIN notes n ON r.internalid = n.internalreceiptid " +
                            "LEFT OUTER JOIN customfield cf ON cf.receipt_internalid = p.receipt_internalid AND cf.name = ? " +
                            "WHERE (l.id = ? OR (l.lft > ? AND l.rgt < ?)) AND l.routeid = ? " + mns +
                            "GROUP BY p.internalid ORDER BY CASE WHEN cf.value = '' THEN '~' ELSE cf.value END COLLATE NOCASE ASC";
                    // The cf.name placeholder sits in the JOIN, before the WHERE placeholders, so
                    // its value goes first.
                    args.add(0, customField);
                } else if (customValue.columnSpec[0].equals("package")) {
                    // Here columnSpec[1] is put into the SQL text as a package column expression,
                    // so it needs no bind value and args keeps its four entries.
                    query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, " + customValue.columnSpec[1] + " AS customvalue " +
                            "FROM package p " +
                            "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                            "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                            "LEFT OUTER JOIN notes n ON r.internalid = n.internalreceiptid " +
                            "WHERE (l.id = ? OR (l.lft > ? AND l.rgt < ?)) AND l.routeid = ? " + mns +
                            "GROUP BY p.internalid ORDER BY CASE WHEN " + customValue.columnSpec[1] + " = '' THEN '~' ELSE " + customValue.columnSpec[1] + " END COLLATE NOCASE ASC";
                } else if (customValue.columnSpec[0].equals("contact")) {
                    query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, c.content AS customvalue " +
                            "FROM package p " +
                            "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                            "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                            "LEFT OUTER JOIN notes n ON r.internalid = n.internalreceiptid " +
                            "LEFT OUTER JOIN contact c ON p.receipt_internalid = c.receipt_internalid AND c.type = ? " +
                            "WHERE (l.id = ? OR (l.lft > ? AND l.rgt < ?)) AND l.routeid = ? " + mns +
                            "GROUP BY p.internalid ORDER BY CASE WHEN c.content = '' THEN '~' ELSE c.content END COLLATE NOCASE ASC";
                    // The contact type comes from columnSpec[1] and goes first, because its
                    // placeholder sits in the JOIN before the WHERE clause.
                    args.add(0, customValue.columnSpec[1]);
                }
            }
        } else { // Pickup
            // Pickup rows come from pickupreceipt and pickuplocation, skip state 1, ignore the
            // manifest filter, and sort by requested room with empty rooms last.
            query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, l.requestedbyroom " +
                    "FROM package p " +
                    "INNER JOIN pickupreceipt r ON p.receipt_internalid = r.internalid AND r.state <> 1 " +
                    "INNER JOIN pickuplocation l ON r.internalid = l.receipt_internalid " +
                    "LEFT OUTER JOIN notes n ON r.internalid = n.internalreceiptid " +
                    "WHERE (l.id = ? OR (l.lft > ? AND l.rgt < ?)) AND l.routeid = ? " +
                    "GROUP BY p.internalid ORDER BY CASE WHEN l.requestedbyroom = '' THEN '~' ELSE l.requestedbyroom END COLLATE NOCASE ASC";
        }

        // The args list is turned into an array whose length must equal the placeholder count in
        // the chosen query, or the query fails.
        Cursor result = DatabaseManager.receiptsDb.rawQuery(query, args.toArray(new String[args.size()]));
        if (result != null && result.moveToFirst()) {
            while (!result.isAfterLast()) {
                PackageRecord newRec = PackageRecord.fromCursor(result);
                // Only the pickup query selects requestedbyroom, so it is read only in that
                // branch; delivery rows get hasRequestedRoom false instead.
                if (pickup) {
                    newRec.requestedByRoom = result.getString(result.getColumnIndexOrThrow("requestedbyroom"));
                    newRec.hasRequestedRoom = true;
                } else {
                    newRec.hasRequestedRoom = false;
                    newRec.customValue = "";
                    // getColumnIndex returns -1 when the base query without a custom field ran, so
                    // customValue stays "".
                    if (result.getColumnIndex("customvalue") > -1)
                        newRec.customValue = PackageRecord.formatCustomValue(result.getString(result.getColumnIndexOrThrow("customvalue")));
                }
                // COUNT(n.id) per package avoids a note query for packages without notes, leaving
                // notes null for them.
                if (result.getInt(result.getColumnIndexOrThrow("notes")) > 0) newRec.notes = Note.loadForPackage(newRec);
                newRec.selected = false;
                newPkgs.add(newRec);
                result.moveToNext();
            }
        }
        if (result != null) result.close();

        return newPkgs;
    }

    /**
     * Loads every package on the route, combining open delivery packages and pickup packages into
     * one list ordered by recipient location, then requested room, then custom value. Each record
     * gets firstOfLocation, which NotesAdapter uses to draw location headers. mn filters only the
     * delivery half by positive manifestid.
     */
    public static ArrayList<PackageRecord> loadForRoute(Route r, boolean mn) {
        ArrayList<PackageRecord> newPkgs = new ArrayList<PackageRecord>();
        if (r == null || r.id < 1) return newPkgs;

        ArrayList<String> args = new ArrayList<String>();
        args.add(r.id.toString());

        String mns = "";
        if (mn) { mns = "AND p.manifestid > 0 "; }

        String query = "";
        String customField = MainActivity.customDeliveryField;
        // With no custom field configured, both columns are selected as '' so this half matches
        // the pickup half of the UNION ALL column for column.
        if (customField == null || customField.isEmpty()) {
            query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, '' AS requestedbyroom, '' AS customvalue " +
                "FROM package p " +
                "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                "INNER JOIN notes n ON r.internalid = n.internalreceiptid " +
                "WHERE l.routeid = ? " + mns +
                "GROUP BY p.internalid";
        } else {
            CustomField customValue = CustomField.findField(customField, true);
            // A configured field that cannot be resolved, or one with an unknown source as in the
            // final else, returns an empty list rather than running a query without customvalue.
            if (customValue == null || customValue.columnSpec == null) return newPkgs;
            if (customValue.columnSpec[0].equals("customfield")) {
                query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, '' AS requestedbyroom, cf.value AS customvalue " +
                        "FROM package p " +
                        "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                        "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                        "INNER JOIN notes n ON r.internalid = n.internalreceiptid " +
                        "LEFT OUTER JOIN customfield cf ON cf.receipt_internalid = p.receipt_internalid AND cf.name = ? " +
                        "WHERE l.routeid = ? " + mns +
                        "GROUP BY p.internalid";

                // The cf.name value goes first because its placeholder sits in the JOIN before
                // "l.routeid = ?".
                args.add(0, customField);
            } else if (customValue.columnSpec[0].equals("package")) {
                query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, '' AS requestedbyroom, " + customValue.columnSpec[1] + " AS customvalue " +
                        "FROM package p " +
                        "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                        "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                        "INNER JOIN notes n ON r.internalid = n.internalreceiptid " +
                        "WHERE l.routeid = ? " + mns +
                        "GROUP BY p.internalid";
            } else if (customValue.columnSpec[0].equals("contact")) {
                query = "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, '' AS requestedbyroom, c.content AS customvalue " +
                        "FROM package p " +
                        "INNER JOIN receipt r ON p.receipt_internalid = r.internalid AND r.state NOT IN (2, 4) " +
                        "INNER JOIN location l ON r.internalid = l.receipt_internalid " +
                        "INNER JOIN notes n ON r.internalid = n.internalreceiptid " +
                        "LEFT OUTER JOIN contact c ON p.receipt_internalid = c.receipt_internalid AND c.type = ? " +
                        "WHERE l.routeid = ? " + mns +
                        "GROUP BY p.internalid";
                // The contact type bound to c.type goes first for the same reason.
                args.add(0, customValue.columnSpec[1]);
            } else {
                return newPkgs;
            }
        }
        // UNION ALL needs both halves to select the same number of columns in the same order,
        // which is why each delivery variant selects '' AS requestedbyroom and the pickup half
        // selects '' AS customvalue.
        query += " UNION ALL " +
                "SELECT p.*, r.date AS pkgdate, r.state, COUNT(n.id) AS notes, r.id, l.requestedbyroom, '' AS customvalue " +
                "FROM package p " +
                "INNER JOIN pickupreceipt r ON p.receipt_internalid = r.internalid AND r.state <> 1 " +
                "INNER JOIN pickuplocation l ON r.internalid = l.receipt_internalid " +
                "INNER JOIN notes n ON r.internalid = n.internalreceiptid " +
                "WHERE l.routeid = ? " +
                "GROUP BY p.internalid";
        // The pickup half has its own route placeholder, which comes last in the text, so the
        // route id is bound a second time at the end.
        args.add(r.id.toString());

        // Wrapping the union lets one ORDER BY sort both halves; '~' pushes empty rooms and values
        // after non-empty ones, so in each location rooms come first, then custom values, then
        // blanks.
        query = "SELECT * FROM (" + query + ") a ORDER BY recipient_location ASC, " +
                "CASE WHEN requestedbyroom = '' THEN '~' ELSE requestedbyroom END COLLATE NOCASE ASC, " +
                "CASE WHEN customvalue = '' THEN '~' ELSE customvalue END COLLATE NOCASE ASC";

        Cursor result = DatabaseManager.receiptsDb.rawQuery(query, args.toArray(new String[args.size()]));
        if (result != null && result.moveToFirst()) {
            // Rows arrive sorted by recipient_location, so comparing each one to the previous
            // location marks exactly the first row of every run; a leading run with an empty
            // location also compares equal to this starting "" and is not flagged.
            String currentLocation = "";
            while (!result.isAfterLast()) {
                PackageRecord newRec = PackageRecord.fromCursor(result);
                newRec.requestedByRoom = result.getString(result.getColumnIndexOrThrow("requestedbyroom"));
                // This needs requestedbyroom to be non-null; delivery rows carry '' and so leave
                // hasRequestedRoom null.
                if (!newRec.requestedByRoom.isEmpty()) newRec.hasRequestedRoom = true;
                newRec.customValue = "";
                if (result.getColumnIndex("customvalue") > -1)
                    newRec.customValue = PackageRecord.formatCustomValue(result.getString(result.getColumnIndexOrThrow("customvalue")));
                if (result.getInt(result.getColumnIndexOrThrow("notes")) > 0) newRec.notes = Note.loadForPackage(newRec);
                // Every record from this method gets a non-null firstOfLocation, which
                // NotesAdapter unboxes without a null check.
                if (!currentLocation.equals(newRec.recipientLocation)) {
                    currentLocation = newRec.recipientLocation;
                    newRec.firstOfLocation = true;
                } else {
                    newRec.firstOfLocation = false;
                }
                newPkgs.add(newRec);
                result.moveToNext();
            }
        }
        if (result != null) result.close();

        return newPkgs;
    }

    /**
     * Opens a dialog that pages through packs one at a time, showing damage information and
     * tracking number with Previous and Next buttons; packs must contain at least one package,
     * because the viewer reads the first one at once.
     */
    public static void showPackageViewer(Context context, ArrayList<PackageRecord> packs) {
        AlertDialog dlg = (new AlertDialog.Builder(context)).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.package_viewer_dialog, null);

        Button nextButton = (Button)layout.findViewById(R.id.nextPackage);
        // Clearing the transformation method shows the button labels as written instead of being
        // changed by the theme's text transformation.
        nextButton.setTransformationMethod(null);
        nextButton.setBackgroundResource(R.drawable.btn_default_holo_light);

        Button prevButton = (Button)layout.findViewById(R.id.prevPackage);
        prevButton.setTransformationMethod(null);
        prevButton.setBackgroundResource(R.drawable.btn_default_holo_light);

        dlg.setView(layout, 0, 0, 0, 0);

        // The viewer keeps the inflated layout and the list, and the button listeners below change
        // its position; the first refresh must run before the dialog shows so the fields are not
        // blank.
        final PackageViewer pviewer = new PackageViewer(layout, packs);
        pviewer.refresh();

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pviewer.showPrevious();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pviewer.showNext();
            }
        });

        // The positive button only dismisses; the viewer changes nothing in the records.
        dlg.setButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlg.show();
    }


    /**
     * Holds a 1-based position into packages and redraws the dialog's text fields from the package
     * at that position.
     */
    public static class PackageViewer {
        ArrayList<PackageRecord> packages;
        View view;
        Integer index = 0;
        public PackageViewer(View v, ArrayList<PackageRecord> p) {
            packages = p;
            view = v;
            // The index is 1-based so it can be shown directly as "1 of N"; refresh subtracts 1
            // when it reads the list.
            index = 1;

            TextView header = (TextView) v.findViewById(R.id.viewHeader);
            Resources res = v.getResources();
            header.setText(res.getString(R.string.packages_damages));
            TextView tvw = (TextView) v.findViewById(R.id.field1Title);
            tvw.setText(res.getString(R.string.packages_damage_information) + ":");
            tvw = (TextView) v.findViewById(R.id.field2Title);
            tvw.setText(res.getString(R.string.packages_tracking_number));
            tvw = (TextView) v.findViewById(R.id.field3Title);
            tvw.setVisibility(View.GONE);
        }
        /**
         * Stops at the last package: with 3 packages, index moves 1, 2, 3 and then stays at 3, so
         * nothing is redrawn.
         */
        public void showNext() {
            if (packages != null && index < packages.size()) {
                index++;
                refresh();
            }
        }
        /**
         * Stops at 1, the first package.
         */
        public void showPrevious() {
            if (packages != null && index > 1) {
                index--;
                refresh();
            }
        }
        /**
         * Reads packages.get(index - 1), so it needs a non-null, non-empty list; field 3 is hidden
         * on every refresh because this viewer shows only two fields.
         */
        public void refresh() {
            PackageRecord p = packages.get(index - 1);
            TextView tvw = (TextView) view.findViewById(R.id.field1Text);
            tvw.setText(p.damageInformation);
            tvw = (TextView) view.findViewById(R.id.field2Text);
            tvw.setText(p.trackingNumber);
            tvw = (TextView) view.findViewById(R.id.field3Text);
            tvw.setVisibility(View.GONE);
            tvw = (TextView) view.findViewById(R.id.currPosition);
            // Shows the position as, for example, "2 of 5" using the localized word between the
            // numbers.
            tvw.setText(index + " " + view.getResources().getString(R.string.common_of) + " " + packages.size());
        }
    }

    /**
     * Copies each route's color onto packages whose routeId matches a loaded Route; packages with
     * a null or unknown routeId keep their current routeColor.
     */
    public static void assignRouteColors(ArrayList<PackageRecord> receipts) {
        Map<Integer, Route> routemap = new HashMap<Integer, Route>();
        if (receipts == null || receipts.size() < 1) return;
        // A map from route id to Route turns each lookup into one hash access instead of a scan of
        // the route list.
        ArrayList<Route> routes = Route.getAllRoutes();
        for (int i = 0; i < routes.size(); i++)
            routemap.put(routes.get(i).id, routes.get(i));
        for (int i = 0; i < receipts.size(); i++) {
            PackageRecord p = receipts.get(i);
            // The record is changed in place, so the set call stores the same object back at the
            // same index.
            if (p.routeId != null && routemap.containsKey(p.routeId)) {
                p.routeColor = routemap.get(p.routeId).color;
                receipts.set(i, p);
            }
        }
    }
    /**
     * Looks up by exact tracking or generated number among delivery receipts, falling back to a
     * receipt-number match as findPackage describes.
     */
    public static PackageRecord findPackageByNumber(String trackingNumber) {
        return PackageRecord.findPackage(trackingNumber, false);
    }

    /**
     * Makes a random 12-character lowercase hex code: four random bytes are written as hex text,
     * hashed with fnvHash, then padded to 12 characters and adjusted so the code never starts with
     * "b", "420" or "961".
     */
    public static String generateBarcode() {
        SecureRandom sr = new SecureRandom();
        byte uniqueBytes[] = new byte[4];
        sr.nextBytes(uniqueBytes);

        String uniqueStr = "";
        for(byte b : uniqueBytes) {
            // toHexString drops leading zeros, so each byte gives 1 or 2 characters; bytes 0x05
            // and 0xA3 give "5a3", and the hashed text is 4 to 8 characters long.
            uniqueStr += Integer.toHexString(0x00FF & b);
        }
        // The hex characters are all ASCII, so casting each char to a byte gives their plain
        // character codes for hashing.
        byte str[] = new byte[uniqueStr.length()];
        for(int i=0; i < str.length; i++) {
            str[i] = (byte)uniqueStr.charAt(i);
        }
        // The folded hash is below 2^48, so its hex form has at most 12 digits.
        BigInteger fnvHash = fnvHash(str);

        // Hash as hex
        uniqueStr = fnvHash.toString(0x10);
        // Padding uses a zero formatted to the missing width: a 10-digit hash gives "%02d" and so
        // "00" in front; the result is then exactly 12 characters, so the following clip leaves it
        // unchanged.
        if(uniqueStr.length() < 12) {
            // Prepend Zeros
            uniqueStr =
                    String.format("%0" + (12-uniqueStr.length()) + "d", 0) +
                            uniqueStr;
        }
        // Clip it to 12 Chars
        uniqueStr = uniqueStr.substring(0, 12);
        // Don't start with 'b'
        String startChar = uniqueStr.substring(0,1);
        // A leading "b" is replaced with "c" and the other 11 characters are kept.
        if(startChar.equals("b")) {
            uniqueStr = "c" + uniqueStr.substring(1);
        }
        // Don't start with "420" or "961"
        String startDigit = uniqueStr.substring(0, 3);
        // The three-character prefix check runs after the "b" rewrite, so either change can apply
        // to the same code; a code starting "420" becomes "441" plus its last nine characters.
        if( startDigit.equals("420") || startDigit.equals("961"))
            uniqueStr = "441" + uniqueStr.substring(3);
        return uniqueStr;
    }

    /**
     * Tries search criteria from narrowest to broadest and returns the rows of the first one that
     * matches: receipt id, stripped tracking number, import code, mailbox number, then partial
     * matches on name, custom value, tracking number and note text. traversal limits results to
     * receipts whose state is not 0. Each result carries routeId, customValue and notes.
     */
    public static ArrayList<PackageRecord> searchPackages(String trackingNumber, boolean traversal) {
        String query; // Big string for various search-attempts
        String customField = MainActivity.customDeliveryField;
        // Without a custom field, "or ? is null" takes the third LIKE value, which is never null
        // and so never matches; this keeps five placeholders so the five-value argument array
        // below still lines up.
        String customSelect = "", customSearch = "or ? is null",
                customJoin = "", customValueOrderCol = "";
        ArrayList<String> customArgs = new ArrayList<String>();
        CustomField customValue;

        if(customField != null && !customField.isEmpty()) {
            customValue = CustomField.findField(customField, true);
            if(customValue != null && customValue.columnSpec != null) {
                // Each source sets the selected column, the sort order, and a LIKE clause; only
                // customfield and contact add a join, and each such join adds a bind value placed
                // before the search values.
                switch (customValue.columnSpec[0]) {
                    case "package":
                        customSelect = ", " + customValue.columnSpec[1] + " AS customvalue";
                        customValueOrderCol = " ORDER BY CASE WHEN " + customValue.columnSpec[1] + " = '' THEN '~' ELSE " + customValue.columnSpec[1] + " END COLLATE NOCASE ASC ";
                        customSearch = "OR " + customValue.columnSpec[1] + " like ? ";
                        break;
                    case "customfield":
                        customSelect = ", cf.value AS customvalue";
                        customValueOrderCol = " ORDER BY CASE WHEN cf.value = '' THEN '~' ELSE cf.value END COLLATE NOCASE ASC ";
                        customSearch = "OR cf.value like ? ";
                        customJoin = "LEFT OUTER JOIN customfield cf ON cf.receipt_internalid = p.receipt_internalid AND cf.name = ? ";
                        // customArgs holds at most one value, the join's placeholder value, which
                        // is added before the search values on every attempt.
                        customArgs.add(0, customField);
                        break;
                    case "contact":
                        customSelect = ", c.content AS customvalue";
                        customValueOrderCol = " ORDER BY CASE WHEN c.content = '' THEN '~' ELSE c.content END COLLATE NOCASE ASC ";
                        customSearch = "OR c.content like ? ";
                        customJoin = "LEFT OUTER JOIN contact c ON p.receipt_internalid = c.receipt_internalid AND c.type = ? ";
                        customArgs.add(0, customValue.columnSpec[1]);
                        break;
                }
            }
        }

        // specialSearch and args are parallel lists: entry i of args holds the bind values for the
        // placeholders in clause i.
        ArrayList<String> specialSearch = new ArrayList<String>();
        ArrayList<String[]> args = new ArrayList<String[]>();

        // The stripped form is used only for tracking-number comparisons; the other clauses bind
        // the raw input.
        String strippedNumber = TrackingNumber.stripInvalidChars(trackingNumber).toString();

        // If we sent a receipt number, try a match
        specialSearch.add("r.id = ?");
        args.add(new String[]{trackingNumber});

        // If we have a valid tracking number, try a full match to it.
        specialSearch.add("p.trackingnumber = ?");
        args.add(new String[]{strippedNumber});

        specialSearch.add("p.importcode = ?");
        args.add(new String[]{trackingNumber});

        specialSearch.add("p.mailboxno = ?");
        args.add(new String[]{trackingNumber});

        specialSearch.add("p.recipient_name like ? OR p.recipient_name like ? " + customSearch + " OR p.trackingnumber like ? OR n.notetext like ?");
        // The five values match the clause's placeholders in order: name starts with the term, a
        // later word in the name starts with it (leading space), the custom value contains it, the
        // tracking number contains the stripped term, and a note contains it; for "smi" the first
        // two match "Smith" and "Ann Smith".
        args.add(new String[]{trackingNumber + "%", "% " + trackingNumber + "%", "%" + trackingNumber + "%", "%" + strippedNumber + "%", "%" + trackingNumber + "%"});

        Cursor result = null;
        // The loop stops at the first clause whose query returns a row and keeps that cursor open
        // for reading below; clauses that return nothing have their cursors closed before the next
        // attempt.
        for (int i = 0; i < specialSearch.size(); i++) {
            // LEFT JOINs keep packages that have no location or notes; the notes count then gives
            // 0 and routeid reads as 0.
            query = "SELECT p.*, r.date AS pkgdate, COUNT(n.id) AS notes, r.id, r.state, l.routeid" + customSelect + " " +
                    "FROM receipt r " +
                        " INNER JOIN package p   " +
                        " ON p.receipt_internalid = r.internalid " +
                        " LEFT JOIN location l   " +
                        " ON p.receipt_internalid = l.receipt_internalid " +
                        " LEFT JOIN notes n   " +
                        " ON n.internalreceiptid = r.internalid " +
                        customJoin +
                    " where " + (traversal ? "r.state <> 0 " : " 1 = 1") +
                    (trackingNumber.isEmpty() ? "" : String.format(" and (%s) ", specialSearch.get(i))) +
                    " GROUP BY p.internalid " +
                    customValueOrderCol;
            // Join values must come first because the join text sits before the WHERE clause; with
            // an empty term only those values are bound, matching the query's lack of a search
            // clause.
            ArrayList<String> params = new ArrayList<String>();
            params.addAll(customArgs);
            if(!trackingNumber.isEmpty()) {
                params.addAll(Arrays.asList(args.get(i)));
            }
            result = DatabaseManager.receiptsDb.rawQuery(query,
                    params.toArray(new String[0]));
            // With an empty term, every attempt runs the same unfiltered query, so the first one
            // returns all rows allowed by the traversal filter.
            if (result.moveToFirst()) {
                break;
            } else {
                result.close();
            }
        }
        ArrayList<PackageRecord> newPkgs = new ArrayList<PackageRecord>();
        // Reads every row of the cursor that produced the match into records, all marked
        // unselected.
        if (result != null && result.moveToFirst()) {
            while (!result.isAfterLast()) {
                PackageRecord newRec = PackageRecord.fromCursor(result);
                newRec.selected = false;
                // A NULL routeid from the LEFT JOIN reads as 0.
                newRec.routeId = result.getInt(result.getColumnIndexOrThrow("routeid"));
                newRec.customValue = "";
                if (result.getColumnIndex("customvalue") > -1)
                    newRec.customValue = PackageRecord.formatCustomValue(result.getString(result.getColumnIndexOrThrow("customvalue")));
                if (result.getInt(result.getColumnIndexOrThrow("notes")) > 0) newRec.notes = Note.loadForPackage(newRec);
                newPkgs.add(newRec);
                result.moveToNext();
            }
        }
        if (result != null) result.close();

        return newPkgs;
    }

    /**
     * Searches all receipts regardless of state.
     */
    public static ArrayList<PackageRecord> searchPackages(String trackingNumber) {
        return searchPackages(trackingNumber, false);
    }

    /**
     * Finds one package by exact tracking or generated number, falling back to a receipt-id match;
     * migrate switches both lookups from receipt to pickupreceipt. Only the first matching row is
     * returned, or null.
     */
    public static PackageRecord findPackage(String trackingNumber, boolean migrate) {
        PackageRecord newRec = null;
        // Inputs shorter than four characters return null with no query, which also covers null
        // and empty input.
        if (trackingNumber == null || trackingNumber.isEmpty() || trackingNumber.length() < 4) return newRec;

        Integer receiptId;
        String query;
        // The same input is bound twice, once for p.trackingnumber and once for p.generatednumber.
        if (migrate) {
            query = "SELECT p.*, r.date AS pkgdate, r.state, r.id FROM package p INNER JOIN pickupreceipt r ON p.receipt_internalid = r.internalid WHERE p.trackingnumber = ? OR p.generatednumber = ?";
        } else {
            query = "SELECT p.*, r.date AS pkgdate, r.state, r.id FROM package p INNER JOIN receipt r ON p.receipt_internalid = r.internalid WHERE p.trackingnumber = ? OR p.generatednumber = ?";
        }
        Cursor result = DatabaseManager.receiptsDb.rawQuery(query, new String[] {trackingNumber, trackingNumber});

        if (result != null && result.moveToFirst() && !result.isAfterLast()) {
            newRec = PackageRecord.fromCursor(result);
        }
        if (result != null) result.close();
        if(newRec == null) {
            // Fall back to treating the input as a receipt number
            trackingNumber = trackingNumber.toLowerCase().replace("sqbx", "").trim();
            try {
                // For example, "SQBX0000000042" lowercases to "sqbx0000000042", loses "sqbx" and
                // parses to 42; text such as "12ab" fails to parse and gives -1.
                receiptId = Integer.parseInt(trackingNumber);
            } catch (NumberFormatException ex) {
                receiptId = -1;
            }

            // Zero and negative ids are skipped, so a failed parse never runs the second query.
            if (receiptId > 0) {
                if (migrate) {
                    query = "SELECT p.*, r.date AS pkgdate, r.state, r.id FROM package p INNER JOIN pickupreceipt r ON p.receipt_internalid = r.internalid WHERE r.id = ?";
                } else {
                    query = "SELECT p.*, r.date AS pkgdate, r.state, r.id FROM package p INNER JOIN receipt r ON p.receipt_internalid = r.internalid WHERE r.id = ?";
                }
                result = DatabaseManager.receiptsDb.rawQuery(query, new String[] {receiptId.toString()});

                if (result != null && result.moveToFirst() && !result.isAfterLast()) {
                    newRec = PackageRecord.fromCursor(result);
                }
                if (result != null) result.close();
            }
        }

        return newRec;
    }

    /**
     * Turns a raw custom value into display text according to the configured field: "Charges" is
     * stored in hundredths and shown with two decimals, "Weight" is shown with two decimals, and
     * for UserField6/UserField7 the all-zero date gives "". Other fields pass through unchanged,
     * and null or empty input always gives "".
     */
    public static String formatCustomValue(String input) {
        String customField = MainActivity.customDeliveryField;
        if (input == null || input.isEmpty()) return "";
        // For example, stored "12345" becomes 123.45; non-numeric input throws
        // NumberFormatException.
        if (customField.equals("Charges")) input = Double.valueOf(Double.valueOf(input) / 100d).toString(); // stored in hundredths
        if (customField.equals("Charges") || customField.equals("Weight")) {
            // NumberFormat.getInstance uses the device locale, so 1234.5 shows as "1,234.50" in an
            // English locale and with other separators elsewhere.
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            input = nf.format(Double.valueOf(input)); // input value is like 123.45345 but displayed as 123.45
        }
        // Both branches return input, so these fields only differ from the default path by
        // blanking the placeholder date that formatDate also produces.
        if (customField.equals("UserField6") || customField.equals("UserField7")) {
            if (input.equals("0000-00-00 00:00:00")) return "";
            return input;
        }
        return input;
    }

    /**
     * Lists packages with a checkbox per row; a tap toggles selected on the shared records, a long
     * press opens a details dialog, and a note icon opens the package's notes. Each listener finds
     * its package through the row position stored in the view's tag by getView.
     */
    public static class CheckListAdapter extends ArrayAdapter<PackageRecord> {
        ArrayList<PackageRecord> packages = null;
        Context context = null;

        public CheckListAdapter(Context context, ArrayList<PackageRecord> pkgs) {
            super(context, R.layout.list_view_check, pkgs);

            this.context = context;
            packages = pkgs;
        }

        /**
         * The tag holds the row position set in getView. A null selected counts as not selected.
         */
        public void onCheckClick(View v) {
            Integer pos = (Integer) v.getTag();
            // The tag must be an Integer set by getView, and positions past the end of the list
            // are ignored; a null tag throws here on unboxing.
            if (pos >= packages.size()) return;

            PackageRecord pkg = packages.get(pos);
            pkg.selected = pkg.selected == null || !pkg.selected;
            packages.set(pos, pkg);

            // notifyDataSetChanged redraws the rows so the checkbox shows the new selected value.
            v.requestLayout();
            notifyDataSetChanged();
            // Only a Routing context has a deliver label to update; in any other context the cast
            // throws ClassCastException, which the catch ignores.
            try {
                ((Routing) context).updateDeliverLabel();
            } catch (Exception e) {
                // Do nothing, just don't update the label if not routing.
            }
        }

        /**
         * Returns true to consume the long press after showing the dialog, and false for an
         * out-of-range position so the press is not consumed.
         */
        public boolean showPackageDetails(View v) {
            Integer pos = (Integer) v.getTag();
            if (pos >= packages.size()) return false;

            final PackageRecord pkg = packages.get(pos);
            final Resources res = context.getResources();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.search_dialog_header, null);
            final TextView ftnumbertv = (TextView) layout.findViewById(R.id.fullTrackingNumberD);
            final TextView tnumbertv = (TextView) layout.findViewById(R.id.trackingNumberD);
            final TextView tv08 = (TextView) layout.findViewById(R.id.TextView08);
            final TextView trknumbertv = (TextView) layout.findViewById(R.id.internalTrackingNumberD);
            final TextView cnamev = (TextView) layout.findViewById(R.id.carrierD);
            final TextView rnamev = (TextView) layout.findViewById(R.id.recipientD);
            final TextView locv = (TextView) layout.findViewById(R.id.locationD);
            final TextView datev = (TextView) layout.findViewById(R.id.dateD);
            final TextView descv = (TextView) layout.findViewById(R.id.descriptionD);

            // The internal display number and its label are hidden when internal tracking is
            // disabled, matching getView's choice of tracking number for the row text.
            if (!MainActivity.internalTrackingEnabled) {
                trknumbertv.setVisibility(View.GONE);
                tv08.setVisibility(View.GONE);
            }

            ftnumbertv.setText(pkg.fullTrackingNumber);
            tnumbertv.setText(pkg.trackingNumber);
            trknumbertv.setText(pkg.displayNumber);
            cnamev.setText(pkg.carrierName);
            rnamev.setText(pkg.recipientName);
            locv.setText(pkg.recipientLocation);
            datev.setText(pkg.formatDate());
            descv.setText(pkg.description);

            AlertDialog dlg = (new AlertDialog.Builder(context)).create();
            dlg.setView(layout, 0, 0, 0, 0);

            // Delete is offered only for packages whose state is not 0, and it asks for
            // confirmation in a second dialog.
            if (pkg.state != 0) {
                dlg.setButton(res.getString(R.string.packages_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog dlg2 = (new AlertDialog.Builder(CheckListAdapter.this.context)).create();
                        LayoutInflater inflater = (LayoutInflater) CheckListAdapter.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.basic_dialog, null);
                        TextView tv = (TextView) layout.findViewById(R.id.TextView01);
                        TextView tv2 = (TextView) layout.findViewById(R.id.dialogTitle);
                        dlg2.setView(layout, 0, 0, 0, 0);
                        tv.setText(res.getString(R.string.packages_delete_message));
                        tv2.setText(res.getString(R.string.packages_delete_package));
                        tv2.setTextSize(27.0f);

                        dlg2.setButton(res.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int pkgId = pkg.internalId, receiptId = pkg.receiptId;
                                // Rows keyed by the receipt id are removed from the notes,
                                // changes, user, location, delivery, contact and customfield
                                // tables, then the package by its own id and the receipt last;
                                // each delete is a separate statement with no transaction around
                                // them.
                                DatabaseManager.receiptsDb.delete("notes", "internalreceiptid = ?", new String[] {"" + receiptId});
                                DatabaseManager.receiptsDb.delete("changes", "receipt_internalid = ?", new String[] {"" + receiptId});
                                DatabaseManager.receiptsDb.delete("user", "receipt_internalid = ?", new String[] {"" + receiptId});
                                DatabaseManager.receiptsDb.delete("location", "receipt_internalid = ?", new String[] {"" + receiptId});
                                DatabaseManager.receiptsDb.delete("delivery", "receipt_internalid = ?", new String[] {"" + receiptId});
                                DatabaseManager.receiptsDb.delete("contact", "receipt_internalid = ?", new String[] {"" + receiptId});
                                DatabaseManager.receiptsDb.delete("customfield", "receipt_internalid = ?", new String[] {"" + receiptId});
                                DatabaseManager.receiptsDb.delete("package", "internalid = ?", new String[] {"" + pkgId});
                                DatabaseManager.receiptsDb.delete("receipt", "internalid = ?", new String[] {"" + receiptId});
                                // Removing the same object from the adapter's list and then
                                // notifying drops the row from the screen without reloading.
                                packages.remove(pkg);
                                notifyDataSetChanged();
                            }
                        });
                        dlg2.setButton2(res.getString(R.string.common_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        dlg2.show();
                    }
                });
            }

            dlg.setButton2(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            dlg.setButton3(res.getString(R.string.common_modify), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(CheckListAdapter.this.context, MultiReceivePager.class);
                    // A blank full tracking number falls back to the short one, so the receive
                    // screen always gets some tracking text.
                    String fullTrack = pkg.fullTrackingNumber;
                    if (fullTrack.trim().equals("")) fullTrack = pkg.trackingNumber;
                    i.putExtra("tracking", fullTrack);
                    // The receive screen reads these two extras; the value 4 is passed unchanged.
                    i.putExtra("receive", 4);
                    CheckListAdapter.this.context.startActivity(i);
                }
            });

            dlg.show();
            return true;
        }

        /**
         * One listener instance is shared by every row; it uses the clicked view's tag to know
         * which package was clicked.
         */
        View.OnClickListener checkClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onCheckClick(v);
            }
        };
        /**
         * Shared by all rows like the check listener; the return value tells Android whether the
         * long press was handled.
         */
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return showPackageDetails(v);
            }
        };

        /**
         * Opens the notes of the package at the tagged position; the icon is only clickable when
         * the package has notes.
         */
        public void onNoteClick(View v) {
            Integer pos = (Integer) v.getTag();
            if (pos >= packages.size()) return;

            PackageRecord pkg = packages.get(pos);
            Note.showNotesDialog(context, pkg.notes);
        }

        View.OnClickListener noteClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onNoteClick(v);
            }
        };

        /**
         * Binds by list position directly, with no filtering, and reuses convertView when given;
         * the position is stored as the tag on the row, checkbox and note icon for the shared
         * listeners.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            PackageRecord pkg = packages.get(position);

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_view_check, parent, false);
            }

            // Tags are reset on every bind because recycled views would otherwise keep the
            // position of the package they showed before.
            rowView.setTag(position);
            rowView.setOnLongClickListener(longClickListener);

            CheckBox cb = (CheckBox) rowView.findViewById(R.id.listCheck);
            // A null selected shows as unchecked, matching the toggle rule in onCheckClick.
            cb.setChecked(pkg.selected != null && pkg.selected);
            cb.setTag(position);
            cb.setOnClickListener(checkClickListener);

            TextView text = (TextView) rowView.findViewById(R.id.listText);
            text.setText((MainActivity.internalTrackingEnabled ? pkg.displayNumber : pkg.trackingNumber));

            TextView text2 = (TextView) rowView.findViewById(R.id.listText2);
            text2.setText(pkg.recipientName);
            text = (TextView) rowView.findViewById(R.id.listText3);
            // The third column shows the requested room if there is one, otherwise the custom
            // value, otherwise nothing.
            String t = (pkg.requestedByRoom != null && !pkg.requestedByRoom.isEmpty() ? pkg.requestedByRoom :
                    (pkg.customValue != null && !pkg.customValue.isEmpty()) ? pkg.customValue : "");
            text.setText(t);
            GridLayout.LayoutParams par2;
            // With no third column, the name expands to its content width; otherwise it is fixed
            // at 70 dp so the third column has room, for example 140 px on a density-2 screen.
            if (text.getText().toString().isEmpty()) {
                text.setVisibility(View.GONE);
                par2 = (GridLayout.LayoutParams) text2.getLayoutParams();
                par2.width = GridLayout.LayoutParams.WRAP_CONTENT;
            } else {
                text.setVisibility(View.VISIBLE);
                par2 = (GridLayout.LayoutParams) text2.getLayoutParams();
                float scale = context.getResources().getDisplayMetrics().density;
                par2.width = (int)(70 * scale);
            }
            text2.setLayoutParams(par2);

            ImageView note = (ImageView) rowView.findViewById(R.id.noteImage);
            // INVISIBLE rather than GONE keeps space for the icon, so rows line up whether or not
            // they have notes.
            if (pkg.notes != null && pkg.notes.size() > 0) {
                note.setVisibility(View.VISIBLE);
                note.setOnClickListener(noteClickListener);
                note.setTag(position);
            } else {
                note.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }

    /**
     * Shows packages in a list with state icons, route color and checked highlighting, and filters
     * them by state without copying the list. Adapter positions count only visible packages, so
     * each lookup goes through toPackageIndex.
     */
    public static class PackageGridAdapter extends ArrayAdapter {
        public static int FILTER_ALL = 1000;
        public static int FILTER_OPEN = 1001;
        public static int FILTER_CLOSED = 1002;
        /**
         * FILTER_ALL shows everything, FILTER_CLOSED shows states other than 0, and any other
         * value shows only state 0.
         */
        int filterMode = FILTER_ALL;

        ArrayList<PackageRecord> packages = null;
        Context context = null;

        public PackageGridAdapter(Context context, ArrayList<PackageRecord> pkgs) {
            super(context, R.layout.list_view_package, pkgs);

            this.context = context;
            packages = pkgs;
        }

        private boolean isVisible(PackageRecord p) {
            if (filterMode == FILTER_ALL) return true;
            // For example, with FILTER_OPEN a state-0 package gives true xor false, which is
            // visible, and a state-3 package is hidden; with FILTER_CLOSED the results are
            // reversed.
            return (p.state == 0) ^ (filterMode == FILTER_CLOSED);
        }
        /**
         * Zero and negative modes are ignored and keep the current filter.
         */
        public void setFilter(int mode) {
            if (mode > 0) {
                filterMode = mode;
                notifyDataSetChanged();
            }
        }

        public void onNoteClick(View v) {
            Integer pos = (Integer) v.getTag();
            if (pos >= packages.size()) return;

            // The tag holds the filtered position set by getView, so it is mapped back to the full
            // list here; the bounds check above compares it with the full list size.
            PackageRecord pkg = getFilteredPackage(pos);
            Note.showNotesDialog(context, pkg.notes);
        }

        View.OnClickListener noteClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onNoteClick(v);
            }
        };

        // Maps a position among the visible packages to its index in the full list
        public int toPackageIndex(int position) {
            // Each hidden package met while scanning moves the target one slot further; with
            // visibility [shown, hidden, shown, shown] and position 1, the scan skips index 1 and
            // returns index 2.
            int count = packages.size();
            // The loop bound grows together with position, so the scan runs until position visible
            // entries have been passed and the target itself has been checked.
            for (int c = 0; c <= position; c++) {
                if (!isVisible(packages.get(c))) position++;
                // Running off the end means fewer visible packages than the requested position,
                // which is reported as -1.
                if (position == count) return -1;
            }
            return position;
        }

        /**
         * Returns null when the position is beyond the last visible package.
         */
        public PackageRecord getFilteredPackage(int position) {
            position = toPackageIndex(position);
            if (position == -1) return null;
            return packages.get(position);
        }

        /**
         * The count is recomputed on every call by scanning the whole list, so it always reflects
         * the current filter and states.
         */
        @Override
        public int getCount() {
            int count = 0;
            for (int i = 0; i < packages.size(); i++)
                if (isVisible(packages.get(i))) count++;
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getFilteredPackage(position);
        }

        /**
         * Uses the package's internalId as the stable id, or -1 for a position with no visible
         * package.
         */
        @Override
        public long getItemId(int position) {
            PackageRecord p = getFilteredPackage(position);
            if (p == null) return -1;
            return p.internalId;
        }

        /**
         * position is the filtered position; the package comes from getFilteredPackage, and the
         * same position is used for the tag and the ListView's checked state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            PackageRecord pkg = getFilteredPackage(position);

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_view_package, parent, false);
            }

            // The tag holds the filtered position, which onNoteClick maps back through
            // getFilteredPackage.
            rowView.setTag(position);

            TextView text = (TextView) rowView.findViewById(R.id.listText);
            text.setText(pkg.trackingNumber);

            TextView text2 = (TextView) rowView.findViewById(R.id.listText2);
            text2.setText(pkg.recipientName);
            text = (TextView) rowView.findViewById(R.id.listText3);
            String t = (pkg.requestedByRoom != null && !pkg.requestedByRoom.isEmpty() ? pkg.requestedByRoom :
                    (pkg.customValue != null && !pkg.customValue.isEmpty()) ? pkg.customValue : "");
            text.setText(t);
            GridLayout.LayoutParams par2;
            if (text.getText().toString().isEmpty()) {
                text.setVisibility(View.GONE);
                par2 = (GridLayout.LayoutParams) text2.getLayoutParams();
                par2.width = GridLayout.LayoutParams.WRAP_CONTENT;
            } else {
                text.setVisibility(View.VISIBLE);
                par2 = (GridLayout.LayoutParams) text2.getLayoutParams();
                float scale = context.getResources().getDisplayMetrics().density;
                par2.width = (int)(70 * scale);
            }
            text2.setLayoutParams(par2);

            ImageView img = (ImageView) rowView.findViewById(R.id.statusImage);
            // States 3 and 5 share the receive icon, and any value outside 0 to 5 leaves the
            // recycled view's previous icon in place.
            if (pkg.state == 0) {
                img.setBackgroundResource(R.drawable.synchronize);
            } else if (pkg.state == 1) {
                img.setBackgroundResource(R.drawable.scantomodify);
            } else if (pkg.state == 2) {
                img.setBackgroundResource(R.drawable.deliver);
            } else if (pkg.state == 3) {
                img.setBackgroundResource(R.drawable.receive);
            } else if (pkg.state == 4) {
                img.setBackgroundResource(R.drawable.delete);
            } else if (pkg.state == 5) {
                img.setBackgroundResource(R.drawable.receive);
            }

            ImageView note = (ImageView) rowView.findViewById(R.id.noteImage);
            if (pkg.notes != null && pkg.notes.size() > 0) {
                note.setVisibility(View.VISIBLE);
                note.setOnClickListener(noteClickListener);
                note.setTag(position);
            } else {
                note.setVisibility(View.INVISIBLE);
            }

            ImageView routeImg = (ImageView) rowView.findViewById(R.id.routeImage);
            // The route color must be a string Color.parseColor accepts, such as "#RRGGBB", or
            // that call throws IllegalArgumentException; without a color the swatch is hidden but
            // keeps its space.
            if (pkg.routeColor != null && !pkg.routeColor.isEmpty()) {
                routeImg.setImageResource(R.drawable.routecolor_small);
                routeImg.setBackgroundColor(Color.parseColor(pkg.routeColor));
                routeImg.setVisibility(View.VISIBLE);
            } else {
                routeImg.setVisibility(View.INVISIBLE);
            }

            // The parent must be a ListView; the background is reset first on each bind so a
            // recycled row does not keep a previous row's checked highlight.
            SparseBooleanArray selectedItems = ((ListView) parent).getCheckedItemPositions();
            rowView.setBackgroundResource(R.drawable.grid_selector);
            if (selectedItems != null && selectedItems.get(position)) {
                rowView.setBackgroundResource(R.drawable.grid_pressed_holo_light);
            }

            return rowView;
        }
    }

    /**
     * Renders a route listing with notes: a location header before the first package of each
     * location, and each package's notes listed under it. The list must come from
     * loadForRoute(Route, boolean), which sets firstOfLocation on every record.
     */
    public static class NotesAdapter extends ArrayAdapter<PackageRecord> {
        ArrayList<PackageRecord> packages = null;
        Context context = null;

        public NotesAdapter(Context context, ArrayList<PackageRecord> pkgs) {
            super(context, R.layout.list_view_notes, pkgs);
            this.context = context;
            packages = pkgs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            PackageRecord pkg = packages.get(position);

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_view_notes, parent, false);
            }

            TextView text = (TextView) rowView.findViewById(R.id.listText);
            text.setText(pkg.trackingNumber);

            TextView text2 = (TextView) rowView.findViewById(R.id.listText2);
            text2.setText(pkg.recipientName);
            text2 = (TextView) rowView.findViewById(R.id.listText3);
            text2.setText(pkg.requestedByRoom != null && !pkg.requestedByRoom.isEmpty() ? pkg.requestedByRoom : (pkg.customValue != null && !pkg.customValue.isEmpty()) ? pkg.customValue : "");

            TextView location = (TextView) rowView.findViewById(R.id.locationText);
            View bar = rowView.findViewById(R.id.locationBar);
            location.setText(pkg.recipientLocation);

            // Unboxing a null firstOfLocation throws, so records from other loaders cannot be
            // shown here without setting it first.
            if (pkg.firstOfLocation) {
                location.setVisibility(View.VISIBLE);
                bar.setVisibility(View.VISIBLE);
            } else {
                location.setVisibility(View.GONE);
                bar.setVisibility(View.GONE);
            }

            if (pkg.notes != null && pkg.notes.size() > 0) {
                LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.noteLayout);
                // Note views are cleared and rebuilt on each bind so a recycled row does not keep
                // notes from a previous package.
                layout.removeAllViews();
                float dp = context.getResources().getDisplayMetrics().density;
                // One LayoutParams object is shared by all note views in the row, giving each a 50
                // dp left indent and a 3 dp bottom gap, for example 100 px and 6 px at density 2.
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                par.leftMargin = (int)(50 * dp);
                par.bottomMargin = (int)(3 * dp);
                for (int i = 0; i < pkg.notes.size(); i++) {
                    TextView note = new TextView(context);
                    note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    note.setTextColor(Color.BLACK);
                    note.setText(pkg.notes.get(i).noteText);
                    note.setLayoutParams(par);
                    layout.addView(note);
                }
            }

            return rowView;
        }
    }
}
