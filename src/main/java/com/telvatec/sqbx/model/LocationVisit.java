package com.telvatec.sqbx.model;

import android.content.ContentValues;

import com.telvatec.sqbx.database.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A visit to a delivery location on a route, kept in the "locationvisits" table of the receipts
 * database until the next receipts upload is confirmed.
 */
public class LocationVisit {

    /*** Database Fields ***/

    public Integer locationId = null;
    public Integer route = null;
    public int userId = -1;
    public Date visitDate = null;

    public LocationVisit(boolean useDefaults) {
        if (useDefaults) {
            locationId = 0;
            route = 0;
            visitDate = new Date();
        }
    }

    public static void save(LocationVisit visit) {
        ContentValues values = new ContentValues();
        values.put("locationid", visit.locationId);
        values.put("routeid", visit.route);
        values.put("userid", visit.userId);
        values.put("visitdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(visit.visitDate));
        DatabaseManager.receiptsDb.insert("locationvisits", null, values);
    }

    // The uploaded visits are on the server, so all local rows go.
    public static void deleteAll() {
        DatabaseManager.receiptsDb.delete("locationvisits", null, null);
    }
}
