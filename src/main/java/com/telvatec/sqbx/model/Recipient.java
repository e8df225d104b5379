/*
 * Loads recipients from the main database, either in full with their optional delivery location
 * and location type, or as name-and-location summaries for list searches and badge lookups.
 * findById runs a joined query and passes the first row to fromCursor. It then attaches a
 * DeliveryLocation only when the row links to a named location. searchSummaries collects matching
 * recipient numbers first, then reads the summary rows. It can also drop recipients whose move-in
 * and move-out window does not cover today. findSummaryByImportCode reads the customer's badge
 * format into a static field, which getBadgeFormat returns, and uses it to pull the lookup code
 * out of a scanned badge before matching importcode.
 */
package com.telvatec.sqbx.model;

import android.database.Cursor;

import com.telvatec.sqbx.database.DatabaseManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one recipient row; every field stays null unless the constructor is asked to fill defaults
 * or a cursor fills it.
 */
public class Recipient {

    public Integer recipientNo = null;

    public String name = null;
    public String company = null;
    public String address1 = null;
    public String address2 = null;
    public String city = null;
    public String state = null;
    public String zip = null;
    public String countryCode = null;
    public String location2 = null;
    public String phone = null;
    public String cell = null;
    public String fax = null;
    public String email = null;
    public String room = null;
    public String ssoId = null;

    public Integer sendEmail = null;
    public Integer sendSms = null;

    public Date dateAdded = null;
    public Date moveInDate = null;
    public Date moveOutDate = null;
    public Integer gracePeriod = null;
    public Integer blockingPeriod = null;

    public Integer locationId = null;
    public String importCode = null;
    public String mailboxNo = null;
    public String department = null;
    public String classification = null;
    public String costCenter = null;

    public DeliveryLocation location = null;

    /**
     * Starts at 0 and is only replaced when the cursor has a fromhandheld column.
     */
    public Integer fromHandheld = 0;

    public Recipient() {
        this(false);
    }

    /**
     * With initValues true, strings become empty, numbers 0, and dates the current time, and a
     * default DeliveryLocation is attached.
     */
    public Recipient(boolean initValues) {
        fromHandheld = 0;

        if (initValues) {
            recipientNo = 0;
            name = "";
            company = "";
            address1 = "";
            address2 = "";
            city = "";
            state = "";
            zip = "";
            countryCode = "";
            location2 = "";
            phone = "";
            cell = "";
            fax = "";
            email = "";
            room = "";
            ssoId = "";
            sendEmail = 0;
            sendSms = 0;
            dateAdded = new Date();
            moveInDate = new Date();
            moveOutDate = new Date();
            gracePeriod = 0;
            blockingPeriod = 0;
            locationId = 0;
            importCode = "";
            mailboxNo = "";
            department = "";
            classification = "";
            costCenter = "";
            location = new DeliveryLocation(true);
            fromHandheld = 0;
        }
    }

    public static Recipient findById(int recipientNo) {
        Recipient rtn = null;

        // Both tables carry an importcode column, so each gets its own alias; fromCursor picks up
        // rimportcode. The case expression blanks recipientlocation when no delivery location with
        // a name is joined.
        String sql = "SELECT r.*, dl.*, lt.*, r.importcode rimportcode, dl.importcode dlimportcode,\n" +
                "     case when dl.deliverylocationname is null then '' else r.recipientlocation end as recipientlocation \n" +
                " from recipients as r\n" +
                " LEFT JOIN deliverylocations dl ON dl.deliverylocationid = r.locationid \n" +
                " LEFT OUTER JOIN locationtypes lt ON dl.loctypeid = lt.locationtypeid \n" +
                " WHERE r.recipientno = ?\n" +
                " ORDER BY r.recipientname ASC";
        // The id is passed as a bound argument, so recipientNo 42 is sent as the string "42".
        Cursor c = DatabaseManager.mainDb.rawQuery(sql, new String[]{Integer.toString(recipientNo)});
        if (c != null) {
            if (c.moveToFirst()) {
                rtn = fromCursor(c);
                // A locationid of 0 or less means no location, so the location and location-type
                // columns from the left joins are not read.
                if (rtn.locationId != null && rtn.locationId > 0) {
                    rtn.location = DeliveryLocation.fromCursor(c);
                    rtn.location.locationType = LocationType.fromCursor(c);
                } else {
                    rtn.location = null;
                }

                // A location whose name is null or only whitespace is treated the same as having
                // no location.
                if (rtn.location != null && rtn.location.name != null && !rtn.location.name.trim().equals("")) {
                } else {
                    rtn.location = null;
                }
            }

        }

        if (c != null) c.close();

        return rtn;
    }


    /**
     * Reads the cursor's current row without moving it. getColumnIndexOrThrow throws
     * IllegalArgumentException for any column the query did not select, so callers must select
     * every column named here.
     */
    public static Recipient fromCursor(Cursor cursor) {
        Recipient rtn = new Recipient();

        rtn.recipientNo = cursor.getInt(cursor.getColumnIndexOrThrow("recipientno"));
        rtn.name = cursor.getString(cursor.getColumnIndexOrThrow("recipientname"));
        rtn.company = cursor.getString(cursor.getColumnIndexOrThrow("recipientcompany"));
        rtn.address1 = cursor.getString(cursor.getColumnIndexOrThrow("recipientaddress1"));
        rtn.address2 = cursor.getString(cursor.getColumnIndexOrThrow("recipientaddress2"));
        rtn.city = cursor.getString(cursor.getColumnIndexOrThrow("recipientcity"));
        rtn.state = cursor.getString(cursor.getColumnIndexOrThrow("recipientstate"));
        rtn.zip = cursor.getString(cursor.getColumnIndexOrThrow("recipientzip"));
        rtn.countryCode = cursor.getString(cursor.getColumnIndexOrThrow("countrycode"));
        rtn.location2 = cursor.getString(cursor.getColumnIndexOrThrow("recipientlocation"));
        rtn.phone = cursor.getString(cursor.getColumnIndexOrThrow("recipientphone"));
        rtn.cell = cursor.getString(cursor.getColumnIndexOrThrow("recipientcell"));
        rtn.fax = cursor.getString(cursor.getColumnIndexOrThrow("recipientfax"));
        rtn.room = cursor.getString(cursor.getColumnIndexOrThrow("recipientroom"));
        rtn.ssoId = cursor.getString(cursor.getColumnIndexOrThrow("recipientssoid"));
        rtn.email = cursor.getString(cursor.getColumnIndexOrThrow("recipientemail"));
        rtn.sendEmail = cursor.getInt(cursor.getColumnIndexOrThrow("sendemail"));
        rtn.sendSms = cursor.getInt(cursor.getColumnIndexOrThrow("sendsms"));
        // The date columns go through the setters, so any text that does not parse as yyyy-MM-dd
        // HH:mm:ss leaves that date null.
        rtn.setDateAdded(cursor.getString(cursor.getColumnIndexOrThrow("dateadded")));
        rtn.setMoveInDate(cursor.getString(cursor.getColumnIndexOrThrow("moveindate")));
        rtn.setMoveOutDate(cursor.getString(cursor.getColumnIndexOrThrow("moveoutdate")));
        rtn.gracePeriod = cursor.getInt(cursor.getColumnIndexOrThrow("graceperiod"));
        rtn.blockingPeriod = cursor.getInt(cursor.getColumnIndexOrThrow("blockingperiod"));
        rtn.locationId = cursor.getInt(cursor.getColumnIndexOrThrow("locationid"));
        // Prefers the rimportcode alias that findById adds and falls back to plain importcode for
        // queries without it; a null value becomes an empty string.
        rtn.importCode = cursor.getString(cursor.getColumnIndexOrThrow(cursor.getColumnIndex("rimportcode") == -1 ? "importcode" : "rimportcode"));
        if (rtn.importCode == null) rtn.importCode = "";
        rtn.mailboxNo = cursor.getString(cursor.getColumnIndexOrThrow("mailboxno"));
        rtn.department = cursor.getString(cursor.getColumnIndexOrThrow("department"));
        rtn.classification = cursor.getString(cursor.getColumnIndexOrThrow("classification"));
        rtn.costCenter = cursor.getString(cursor.getColumnIndexOrThrow("costcenter"));
        try {
            rtn.fromHandheld = cursor.getInt(cursor.getColumnIndexOrThrow("fromhandheld"));
        } catch (IllegalArgumentException iae) {
            // the fromhandheld column may be absent
        }

        return rtn;
    }

    /**
     * A non-static inner class, so the static methods below create one through a throwaway
     * Recipient instance.
     */
    public class RecipientSummary {
        public String name;
        public int recipientNo;
        public String location;

        @Override
        public String toString() {
            return name + "\n" + location;
        }
    }

    /**
     * Returns an empty list for an empty prefix. useDates only takes effect when the customer has
     * residential lockers enabled.
     */
    public static ArrayList<RecipientSummary> searchSummaries(String namePrefix, boolean useDates) {
        boolean hasResidentialLockers = 1 == DatabaseManager.mainHelper.queryInt( "select packcityresidentiallockersenabled from customers",0);

        // cipher memory security is switched off while collecting the matching recipient numbers
        DatabaseManager.mainDb.rawExecSQL("PRAGMA cipher_memory_security = OFF;");
        // The first pattern matches names that start with the prefix; the second matches a later
        // word that does. For example, "Smith, John" is compared as "Smith John", so prefix "Jo"
        // matches through "% Jo%".
        String[] preds = new String[]{namePrefix + '%', "% " + namePrefix + '%'};
        String whereClause = "select r.recipientno\n" +
                " from recipients r\n" +
                " where replace(r.recipientname, ',', '') like ? OR replace(r.recipientname, ',', '') like ?";
        Cursor cc = DatabaseManager.mainDb.rawQuery(whereClause, preds);

        // Starting the list with -1 keeps the IN clause valid when nothing matches. The ids are
        // appended as text, with a newline before every 25th one.
        StringBuilder recipientNosIn = new StringBuilder("-1");
        if (cc != null) {
            if (cc.moveToFirst()) {
                int counter = 0;
                while (!cc.isAfterLast()) {
                    recipientNosIn.append(",").append((++counter % 25 == 0) ? "\n" : "").append(cc.getString(cc.getColumnIndexOrThrow("recipientno")));
                    cc.moveToNext();
                }
            }
        }

        if (cc != null) {
            cc.close();
            cc = null;
        }
        DatabaseManager.mainDb.rawExecSQL("PRAGMA cipher_memory_security = ON;");

        ArrayList<RecipientSummary> rtn = new ArrayList<>();

        // don't allow search on empty strings
        if (namePrefix.isEmpty())
            return rtn;

        // The collected numbers are written into the SQL itself, which is why rawQuery gets an
        // empty argument array.
        String sql = "SELECT r.recipientno, r.recipientname, r.moveindate, r.moveoutdate, r.graceperiod, r.blockingperiod, \n" +
                "     case when dl.deliverylocationname is null then '' else r.recipientlocation end as recipientlocation \n" +
                " from recipients as r\n" +
                " LEFT JOIN deliverylocations dl ON dl.deliverylocationid = r.locationid \n" +
                " WHERE r.recipientno in ("+recipientNosIn+")\n" +
                " ORDER BY r.recipientname ASC";

        final Cursor c = DatabaseManager.mainDb.rawQuery(sql, new String[]{});
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    RecipientSummary rs = new Recipient().new RecipientSummary();
                    rs.name = c.getString(c.getColumnIndexOrThrow("recipientname"));
                    rs.recipientNo = c.getInt(c.getColumnIndexOrThrow("recipientno"));
                    rs.location = c.getString(c.getColumnIndexOrThrow("recipientlocation"));
                    if(hasResidentialLockers && useDates){
                        boolean add = true;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date d = new Date();

                        // Zeroing hours, minutes and seconds puts "now" at local midnight of
                        // today.
                        d.setHours(0);
                        d.setMinutes(0);
                        d.setSeconds(0);

                        // Replacing the last three digits of the millisecond value with "000"
                        // drops the remaining milliseconds; for example, 1234567 becomes 1234000.
                        long now = Long.parseLong((""+d.getTime()).substring(0, (""+d.getTime()).length() - 3)+"000");
                        long moveIn = 0;
                        long moveOut = 0;
                        try {

                            // If parsing throws, moveIn and moveOut keep whatever was set before
                            // the failure, starting from 0. A move-out that parses to the epoch or
                            // earlier leaves moveOut at 0, which counts as no move-out.
                            moveIn = sdf.parse(c.getString(c.getColumnIndexOrThrow("moveindate"))).getTime();
                            if(sdf.parse(c.getString(c.getColumnIndexOrThrow("moveoutdate"))).getTime() > 0)
                            {
                                moveOut = sdf.parse(c.getString(c.getColumnIndexOrThrow("moveoutdate"))).getTime();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Both periods are stored in days and turned into milliseconds; 3 days is
                        // 259200000 ms.
                        long grace = c.getInt(c.getColumnIndexOrThrow("graceperiod")) * 86400000L;
                        long block = c.getInt(c.getColumnIndexOrThrow("blockingperiod")) * 86400000L;

                        // Without a move-out, a recipient is listed from grace days before move-in
                        // onward. With a move-out, the listing also stops once move-out plus
                        // blocking days is before now. For example, with grace 2 and block 1, a
                        // recipient shows from two days before move-in until one day after
                        // move-out.
                        if(moveOut == 0) {
                            if((moveIn - grace) > now)
                            {
                                add = false;
                            }


                        }
                        else
                        {
                            if(((moveIn - grace) > now) || ((moveOut + block) < now))
                            {
                                add = false;
                            }
                        }

                        if(add) {
                            rtn.add(rs);
                        }
                    }
                    else {
                        rtn.add(rs);
                    }
                    c.moveToNext();
                }
            }

        }

        if (c != null) c.close();

        return rtn;
    }

    /**
     * Shared by every caller and overwritten by each non-empty findSummaryByImportCode call.
     */
    private static String badgeFormat = "";

    /**
     * Makes two queries: the summary lookup resolves the badge to a recipient number, then
     * findById loads the full record. It returns null when no recipient matches.
     */
    public static Recipient findByBadge(String badgeNumber) {
        Recipient recipient = null;
        RecipientSummary rs = findSummaryByImportCode(badgeNumber);
        if (rs != null)
            recipient = findById(rs.recipientNo);

        return recipient;
    }

    public static String getBadgeFormat() {
        return badgeFormat;
    }

    /**
     * Null or empty input returns null without querying and leaves badgeFormat unchanged.
     */
    public static RecipientSummary findSummaryByImportCode(String badgeNumber) {
        RecipientSummary rtn = null;

        if (badgeNumber != null && badgeNumber.length() != 0) {

            Cursor cb = DatabaseManager.mainDb.query("customers", new String[]{"recipientbadgeformat"}, null, null, null, null, null);
            badgeFormat = "";
            if (cb != null) {
                if (cb.moveToFirst()) {
                    if (!cb.isAfterLast()) {
                        // Only the first customers row is read.
                        badgeFormat = cb.getString(cb.getColumnIndexOrThrow("recipientbadgeformat"));
                    }

                    cb.close();
                    cb = null;
                }
            }

            if (badgeFormat == null)
                badgeFormat = "";

            String codeToFind = badgeNumber;
            // A format holding "||" is split into an outer and an inner regex. The outer regex
            // takes the text from the second character up to two characters before "||"; the inner
            // one starts three characters after "||" and drops the last character. For example,
            // "/A/||/B/" gives outer "A" and inner "B".
            if (!badgeFormat.isEmpty() && badgeFormat.contains("||")) {
                int leadSplit = badgeFormat.indexOf("||");
                String outerFormat = badgeFormat.substring(1, leadSplit - 1);
                String innerFormat = badgeFormat.substring(leadSplit + 3, badgeFormat.length() - 1);
                Pattern p = Pattern.compile(outerFormat);
                Matcher m = p.matcher(badgeNumber);
                // Both regexes must match the whole text and have at least two groups. Group 2 of
                // the outer match is fed to the inner regex, and the inner group 2 becomes the
                // code. If either match fails, the raw badge number is used.
                if (m.matches()) {
                    p = Pattern.compile(innerFormat);
                    m = p.matcher(m.group(2));
                    if (m.matches()) {
                        codeToFind = m.group(2);
                    }
                }
            }

            // Matches importcode exactly and keeps only the first row returned.
            Cursor c = DatabaseManager.mainDb.query("recipients", new String[]{"recipientno", "recipientname", "recipientlocation"}, "importcode = ?", new String[]{codeToFind}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    if (!c.isAfterLast()) {
                        rtn = new Recipient().new RecipientSummary();
                        rtn.recipientNo = c.getInt(c.getColumnIndexOrThrow("recipientno"));
                        rtn.name = c.getString(c.getColumnIndexOrThrow("recipientname"));
                        rtn.location = c.getString(c.getColumnIndexOrThrow("recipientlocation"));

                    }

                }
            }


            if (c != null) c.close();
        }

        return rtn;
    }

    public String getDateAdded() {
        // A null date is written as an all-zero timestamp string instead of throwing.
        if (dateAdded == null) return "0000-00-00 00:00:00";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(dateAdded);
    }

    /**
     * Unparseable text sets the field to null instead of keeping the old value; the two setters
     * below follow the same rule.
     */
    public void setDateAdded(String dateAdded) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.dateAdded = formatter.parse(dateAdded);
        } catch (ParseException e) {
            this.dateAdded = null;
        }
    }

    public void setMoveInDate(String moveInDate) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.moveInDate = formatter.parse(moveInDate);
        } catch (ParseException e) {
            this.moveInDate = null;
        }
    }

    public void setMoveOutDate(String moveOutDate) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.moveOutDate = formatter.parse(moveOutDate);
        } catch (ParseException e) {
            this.moveOutDate = null;
        }
    }

    @Override
    public String toString() {
        return name + "\n" + location2;
    }

}
