/*
 * Models delivery locations kept as a nested-set tree, where each row's lft and rgt bounds enclose
 * the bounds of all its descendants, and it attaches counts of receipts, pickups and noted
 * receipts that come from the separate receipts database. The finders build objects through
 * fromCursor, attach a LocationType, and optionally fill counts through loadCounts or withCounts;
 * either of these sets active to 1 when any count is positive. Two adapters display the results.
 * The tree adapter keeps its items list and a TreeNode list aligned by index. It maps visible row
 * positions to item indices, and it relies on items being sorted by lft so that ancestors come
 * before their descendants.
 */
package com.telvatec.sqbx.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class DeliveryLocation {
    public Integer deliveryLocationId = null;
    public String name = null;
    public String description = null;
    public Integer locTypeId = null;
    public Integer parentLocationId = null;
    public Integer lft = null;
    public Integer rgt = null;
    public String importCode = null;
    /**
     * The three counts stay null after the default constructor and fromCursor. Only loadCounts,
     * withCounts or the blank constructor give them values.
     */
    public Integer receiptCount = null;
    public Integer pickupCount = null;
    public Integer specialReceiptCount = null;
    /**
     * A 1/0 flag. fromCursor sets it from an optional column or to 0, and the counting methods
     * only ever raise it to 1.
     */
    public Integer active = null;
    public LocationType locationType = null;

    /**
     * Leaves every field null, including locationType, so callers must fill the object before
     * calling toString or comparing counts.
     */
    public DeliveryLocation() {
        this(false);
    }
    /**
     * Blank objects get zeros, empty strings, active set to 1 and a blank LocationType, so
     * toString and the count comparisons do not meet null values.
     */
    public DeliveryLocation(boolean createBlank) {
        if (createBlank) {
            deliveryLocationId = 0;
            name = "";
            description = "";
            locTypeId = 0;
            parentLocationId = 0;
            lft = 0;
            rgt = 0;
            importCode = "";
            receiptCount = 0;
            pickupCount = 0;
            specialReceiptCount = 0;
            active = 1;

            locationType = new LocationType(createBlank);
        }
    }

    /**
     * Reads only the cursor's current row and does not move the cursor. Each required column that
     * is missing makes getColumnIndexOrThrow throw IllegalArgumentException. The counts and
     * locationType are left null.
     */
    public static DeliveryLocation fromCursor(Cursor cr) {
        DeliveryLocation loc = new DeliveryLocation();
        loc.deliveryLocationId = cr.getInt(cr.getColumnIndexOrThrow("deliverylocationid"));
        loc.name = cr.getString(cr.getColumnIndexOrThrow("deliverylocationname"));
        loc.description = cr.getString(cr.getColumnIndexOrThrow("deliverylocationdesc"));
        loc.locTypeId = cr.getInt(cr.getColumnIndexOrThrow("loctypeid"));
        loc.parentLocationId = cr.getInt(cr.getColumnIndexOrThrow("parentlocationid"));
        loc.lft = cr.getInt(cr.getColumnIndexOrThrow("lft"));
        loc.rgt = cr.getInt(cr.getColumnIndexOrThrow("rgt"));
        // The active column exists only in queries that compute it. The route queries derive it
        // from the location type flags, and findByCode selects a constant 0. A plain table read
        // falls back to 0 when the column is absent.
        loc.active = cr.getColumnIndex("active") == -1 ? 0 : cr.getInt(cr.getColumnIndexOrThrow("active"));
        // Uses the dlimportcode column when the result set has one, and otherwise reads
        // importcode.
        loc.importCode = cr.getString(cr.getColumnIndexOrThrow(cr.getColumnIndex("dlimportcode") == -1 ? "importcode" : "dlimportcode"));

        return loc;
    }

    public static DeliveryLocation loadCounts(DeliveryLocation loc, Route route) {
        return  loadCounts(loc, route, false);
    }
    /**
     * Works in two steps. It first reads the location's own lft and rgt bounds from the main
     * database. It then counts receipts, pickups and noted receipts in the receipts database for
     * the location itself or for any location strictly inside those bounds on the given route. The
     * route must be non-null. The passed object is changed and returned.
     */
    public static DeliveryLocation loadCounts(DeliveryLocation loc, Route route, boolean manifested) {
        SQLiteDatabase mainDb = DatabaseManager.mainDb;
        SQLiteDatabase receiptsDb = DatabaseManager.receiptsDb;

        if (loc == null)
            return loc;

        // When the location row is missing, both bounds stay 0. The range test becomes lft > 0 AND
        // rgt < 0, so in practice only the l.id match counts.
        Integer parentLeft = 0;
        Integer parentRight = 0;
        // This text is spliced into the CASE conditions. In manifested mode, a receipt or note
        // counts only when a joined package has manifestid > 0. The pickup column does not get
        // this filter.
        String manifestFilter = manifested ? "AND p.manifestid > 0 " : "";

        Cursor res = mainDb.rawQuery("SELECT lft, rgt FROM deliverylocations WHERE deliverylocationid = ?", new String[] { loc.deliveryLocationId.toString() });
        if (res != null && res.moveToFirst() && !res.isAfterLast()) {
            parentLeft = res.getInt(res.getColumnIndexOrThrow("lft"));
            parentRight = res.getInt(res.getColumnIndexOrThrow("rgt"));
        }
        if (res != null)
            res.close();

        // Each branch joins notes and packages, which can repeat a receipt across several rows.
        // GROUP BY on the receipt id folds those rows back into one per receipt, so each receipt
        // adds at most 1 to each sum. Receipts in state 2 or 4 and pickup receipts in state 1 are
        // dropped by the join condition, so they add 0. The eight arguments repeat id, left, right
        // and route once per branch. Example: a parent with bounds 1–6 also counts children with
        // bounds 2–3 and 4–5.
        res = receiptsDb.rawQuery("SELECT SUM(receipt) AS receipts, SUM(pickup) AS pickups, SUM(specialreceipt) AS specialreceipts FROM (" +
                "SELECT l.id, r.internalid, " +
                        "CASE WHEN r.internalid IS NOT NULL " + manifestFilter + "THEN 1 ELSE 0 END AS receipt," +
                        "0 AS pickup," +
                        "CASE WHEN n.id IS NOT NULL " + manifestFilter + "THEN 1 ELSE 0 END AS specialreceipt " +
                "FROM location l " +
                "LEFT JOIN receipt r ON l.receipt_internalid = r.internalid AND r.state NOT IN (2,4) " +
                "LEFT JOIN notes n ON n.internalreceiptid = r.internalid " +
                "LEFT JOIN package p ON p.receipt_internalid = r.internalid " +
                "WHERE (l.id = ? OR (l.lft > ? AND l.rgt < ?)) AND l.routeid = ? " +
                "GROUP BY r.internalid " +
                "UNION ALL " +
                "SELECT pl.id, pl.internalid, " +
                        "0 AS receipt," +
                        "CASE WHEN pr.internalid IS NOT NULL THEN 1 ELSE 0 END AS pickup," +
                        "CASE WHEN n.id IS NOT NULL " + manifestFilter + "THEN 1 ELSE 0 END as specialreceipt " +
                "FROM pickuplocation pl " +
                "LEFT JOIN pickupreceipt pr ON pl.receipt_internalid = pr.internalid AND pr.state <> 1 " +
                "LEFT JOIN notes n ON n.internalreceiptid = pr.internalid " +
                "LEFT JOIN package p ON p.receipt_internalid = pr.internalid " +
                "WHERE (pl.id = ? OR (pl.lft > ? AND pl.rgt < ?)) AND pl.routeid = ? " +
                "GROUP BY pr.internalid" +
        ")",
            new String[] {
                    loc.deliveryLocationId.toString(), parentLeft.toString(), parentRight.toString(), route.id.toString(),
                    loc.deliveryLocationId.toString(), parentLeft.toString(), parentRight.toString(), route.id.toString()
            });

        if (res != null && res.moveToFirst() && !res.isAfterLast()) {
            loc.receiptCount = res.getInt(res.getColumnIndexOrThrow("receipts"));
            loc.pickupCount = res.getInt(res.getColumnIndexOrThrow("pickups"));
            loc.specialReceiptCount = res.getInt(res.getColumnIndexOrThrow("specialreceipts"));

            // Only raises active and never resets it to 0, so a location made active by its type
            // flags stays active when all its counts are zero.
            if (loc.receiptCount > 0 || loc.pickupCount > 0  || loc.specialReceiptCount > 0)
                loc.active = 1;
        }
        if (res != null)
            res.close();

        return loc;
    }

    public static DeliveryLocation findForPackage(PackageRecord cont, Route route) {
        return findForPackage(cont, route, false, false);
    }
    /**
     * Finds the location linked to the package's receipt on this route, or the pickup location
     * when usePickup is true, and then loads that location from the main database. Returns null
     * for a null package, for an internalId below 1, or when no row matches.
     */
    public static DeliveryLocation findForPackage(PackageRecord pkg, Route route, boolean includeCounts, boolean usePickup) {
        DeliveryLocation retDL = null;

        if (pkg == null || pkg.internalId < 1)
            return retDL;

        String query;
        // The pickup variant also requires a pickup receipt that is not in state 1.
        if (!usePickup)
            query = "SELECT l.id FROM package p " +
                    "JOIN location l " +
                    "   ON l.receipt_internalid = p.receipt_internalid " +
                    "   AND l.routeid = ? " +
                    "WHERE p.internalid = ? " +
                    "LIMIT 1";
        else
            query = "SELECT pl.id FROM package p " +
                    "JOIN pickuplocation pl " +
                    "   ON pl.receipt_internalid = p.receipt_internalid " +
                    "   AND pl.routeid = ? " +
                    "JOIN pickupreceipt pr " +
                    "   ON pl.receipt_internalid = pr.internalid " +
                    "   AND pr.state <> 1 " +
                    "WHERE p.internalid = ? " +
                    "LIMIT 1";

        // The arguments follow placeholder order: route id first, for the join, then the package
        // id, for WHERE. A result of -1 is treated as no match.
        int result = DatabaseManager.receiptsHelper.queryIntWithArgs(query, new String[] {route.id.toString(), pkg.internalId.toString()}, -1);
        if (result != -1)
            retDL = includeCounts ? findById(result, route) : findById(result);

        return retDL;
    }

    /**
     * Reads any location by id, whatever its route. A null or negative id returns null, while 0 is
     * still queried. The counts stay null.
     */
    public static DeliveryLocation findById(Integer deliveryLocationId) {
        DeliveryLocation loc = null;

        SQLiteDatabase db = DatabaseManager.mainDb;
        if (deliveryLocationId != null && deliveryLocationId >= 0) {
            Cursor cr = db.query("deliverylocations", null, "deliverylocationid = ?",
                    new String[]{deliveryLocationId.toString()}, null, null, null, "1");
            if (cr != null && cr.moveToFirst()) {
                if (!cr.isAfterLast())
                    loc = fromCursor(cr);

                if (loc != null)
                    loc.locationType = LocationType.findForLocation(loc);
            }
            if (cr != null)
                cr.close();
        }

        return loc;
    }
    public static DeliveryLocation findById(Integer deliveryLocationId, Route route) {
        return findById(deliveryLocationId, route, false);
    }
    /**
     * Joins routelocations, so it returns null when the location is not assigned to the route.
     * active starts at 1 when the location type has pickup or logvisit set, and loadCounts then
     * fills the counts and may raise active further. The route must be non-null.
     */
    public static DeliveryLocation findById(Integer deliveryLocationId, Route route, boolean manifested) {
        DeliveryLocation loc = null;

        SQLiteDatabase db = DatabaseManager.mainDb;
        if (deliveryLocationId != null && deliveryLocationId >= 0) {
            Cursor cr = db.rawQuery("SELECT DISTINCT dl.*, CASE WHEN (lt.pickup = 1 OR lt.logvisit = 1) THEN 1 ELSE 0 END AS active " +
                    "FROM deliverylocations dl LEFT OUTER JOIN locationtypes lt ON dl.loctypeid = lt.locationtypeid " +
                    "INNER JOIN routelocations rl ON dl.deliverylocationid = rl.locationid " +
                    "WHERE dl.deliverylocationid = ? AND rl.routeid = ?",
                    new String[] { deliveryLocationId.toString(), route.id.toString() });

            if (cr != null && cr.moveToFirst()) {
                if (!cr.isAfterLast())
                    loc = fromCursor(cr);

                if (loc != null) {
                    loc.locationType = LocationType.findForLocation(loc);
                    loc = loadCounts(loc, route, manifested);
                }
            }
            if (cr != null)
                cr.close();
        }

        return loc;
    }

    /**
     * A null code, or one shorter than 4 characters, returns null without querying.
     */
    public static DeliveryLocation findByCode(String importCode) {
        return findByCode(importCode, null);
    }
    public static DeliveryLocation findByCode(String importCode, Route route) {
        DeliveryLocation loc = null;

        SQLiteDatabase db = DatabaseManager.mainDb;
        Integer routeId = 0;
        if (importCode != null && importCode.length() >= 4) {
            if (route != null)
                routeId = route.id;

            ArrayList<String> queryParams = new ArrayList<String>();

            String query = "SELECT dl.*, 0 as active FROM deliverylocations dl";
            String leftJoins = "";
            String filters = " WHERE ";

            // Codes of the form "LOC<id>" address a location by its id
            if (importCode.toUpperCase().startsWith("LOC")) {
                try {
                    // The prefix check ignores case. Example: "LOC42" or "loc42" gives substring
                    // "42", which becomes id 42. "LOCX1" fails to parse and the whole lookup
                    // returns null.
                    Integer locId = Integer.parseInt(importCode.substring(3));
                    filters += "dl.deliverylocationid = ?";
                    queryParams.add(locId.toString());
                }
                catch (NumberFormatException ex) {
                    return null;
                }
            }
            else {
                filters += "dl.importcode = ?";
                queryParams.add(importCode);
            }

            // The route placeholder sits in the JOIN, before the WHERE placeholder in the SQL
            // text, so its value is inserted at index 0. Example: route 7 with code "AB12" gives
            // the arguments ["7", "AB12"]. A null route or a route id of 0 skips the join.
            if (routeId > 0) {
                leftJoins += " INNER JOIN routelocations rl ON dl.deliverylocationid = rl.locationid AND rl.routeid = ?";
                queryParams.add(0, routeId.toString());
            }

            query = query + leftJoins + filters;

            Cursor cr = db.rawQuery(query, queryParams.toArray(new String[queryParams.size()]));
            // Only the first matching row is used, and active comes back as 0 from the query.
            if (cr != null && cr.moveToFirst() && !cr.isAfterLast()) {
                loc = fromCursor(cr);
                loc.locationType = LocationType.findForLocation(loc);
            }
            if (cr != null)
                cr.close();
        }

        return loc;
    }

    /**
     * If Route.findById yields null, the route overload returns an empty list.
     */
    public static ArrayList<DeliveryLocation> listForRoute(int routeId) {
        Route route = Route.findById(routeId);
        return listForRoute(route);
    }
    public static ArrayList<DeliveryLocation> singletonList(DeliveryLocation loc) {
        ArrayList<DeliveryLocation> allLocs = new ArrayList<DeliveryLocation>();
        if (loc != null)
            allLocs.add(loc);

        return allLocs;
    }
    public static ArrayList<DeliveryLocation> listForRoute(Route route) {
        return listForRoute(route, false);
    }
    /**
     * Ordering by lft puts each parent before its descendants, and the tree adapter's ancestor
     * walk and subtree scan depend on that order. A route that is null or has an id below 1
     * returns an empty list.
     */
    public static ArrayList<DeliveryLocation> listForRoute(Route route, boolean manifested) {
        ArrayList<DeliveryLocation> allLocs = new ArrayList<DeliveryLocation>();

        SQLiteDatabase db = DatabaseManager.mainDb;
        if (route != null && route.id >= 1) {
            Cursor cr = db.rawQuery("SELECT DISTINCT dl.*, CASE WHEN (lt.pickup = 1 OR lt.logvisit = 1) THEN 1 ELSE 0 END AS active " +
                    "FROM deliverylocations dl " +
                    "INNER JOIN routelocations rl ON dl.deliverylocationid = rl.locationid " +
                    "LEFT OUTER JOIN locationtypes lt ON dl.loctypeid = lt.locationtypeid " +
                    "WHERE rl.routeid = ? " +
                    "ORDER BY dl.lft ASC", new String[] { route.id.toString() });
            if (cr != null && cr.moveToFirst()) {
                while (!cr.isAfterLast()) {
                    allLocs.add(fromCursor(cr));
                    cr.moveToNext();
                }

                // Counts are loaded one location at a time after all rows are read. Each call to
                // loadCounts runs two queries per location.
                for (int rec = 0; rec < allLocs.size(); rec++) {
                    DeliveryLocation loc = allLocs.get(rec);
                    loc.locationType = LocationType.findForLocation(loc);
                    loadCounts(loc, route, manifested);
                }
            }
            if (cr != null)
                cr.close();
        }

        return allLocs;
    }

    /**
     * likeStr must be non-null. It matches names or descriptions that start with the text, or that
     * contain it just after a space. Example: "ma" matches "Main Hall" through "ma%" and "North
     * Main" through "% ma%". Results are not tied to a route and carry no counts.
     */
    public static ArrayList<DeliveryLocation> search(String likeStr) {
        ArrayList<DeliveryLocation> allLocs = new ArrayList<DeliveryLocation>();

        if (likeStr.isEmpty())
            return allLocs;

        SQLiteDatabase db = DatabaseManager.mainDb;

        String wordStartLike = "% " + likeStr + "%";
        String fullLike = likeStr + "%";

        Cursor cr = db.query("deliverylocations", null, "deliverylocationname LIKE ? OR deliverylocationname LIKE ? OR deliverylocationdesc LIKE ? OR deliverylocationdesc LIKE ?",
                new String[] {fullLike, wordStartLike, fullLike, wordStartLike}, null, null, "lft ASC");
        if (cr != null && cr.moveToFirst()) {
            while (!cr.isAfterLast()) {
                allLocs.add(fromCursor(cr));
                cr.moveToNext();
            }

            for (int rec = 0; rec < allLocs.size(); rec++) {
                DeliveryLocation loc = allLocs.get(rec);
                loc.locationType = LocationType.findForLocation(loc);
            }
        }
        if (cr != null)
            cr.close();

        return allLocs;
    }

    public static ArrayList<DeliveryLocation> withCounts(ArrayList<DeliveryLocation> allLocs, Route route) {
        return withCounts(allLocs, route, false);
    }
    /**
     * Fills counts for a whole route with one grouped query instead of two queries per location.
     * Each id receives only the rows recorded directly under it, with no descendant rollup, unlike
     * loadCounts. Locations without result rows keep their earlier counts, which may be null.
     */
    public static ArrayList<DeliveryLocation> withCounts(ArrayList<DeliveryLocation> allLocs, Route route, boolean manifested) {
        if (allLocs == null || allLocs.isEmpty())
            return new ArrayList<DeliveryLocation>();

        // The LinkedHashMap keeps input order for the returned list. A duplicate id keeps the
        // first position but holds the last object given for it.
        Map<Integer, DeliveryLocation> allLocsMap = new LinkedHashMap<Integer, DeliveryLocation>();

        for (int rec = 0; rec < allLocs.size(); rec++) {
            DeliveryLocation loc = allLocs.get(rec);
            allLocsMap.put(loc.deliveryLocationId, loc);
        }

        String manifestFilter = manifested ? "AND p.manifestid > 0 " : "";

        String query = "SELECT id, SUM(receipt) AS receipts, SUM(pickup) AS pickups, SUM(specialreceipt) AS specialreceipts FROM (" +
                "SELECT l.id, r.internalid, " +
                "CASE WHEN r.internalid IS NOT NULL " + manifestFilter + "THEN 1 ELSE 0 END AS receipt," +
                "0 AS pickup," +
                "CASE WHEN n.id IS NOT NULL " + manifestFilter + "THEN 1 ELSE 0 END AS specialreceipt " +
                "FROM location l " +
                "LEFT JOIN receipt r ON l.receipt_internalid = r.internalid AND r.state NOT IN (2,4) " +
                "LEFT JOIN notes n ON n.internalreceiptid = r.internalid " +
                "LEFT JOIN package p ON p.receipt_internalid = r.internalid " +
                "WHERE l.routeid = ? " +
                "GROUP BY r.internalid " +
                "UNION ALL " +
                "SELECT pl.id, pr.internalid, " +
                "0 AS receipt," +
                "CASE WHEN pr.internalid IS NOT NULL THEN 1 ELSE 0 END AS pickup," +
                "CASE WHEN n.id IS NOT NULL " + manifestFilter + "THEN 1 ELSE 0 END as specialreceipt " +
                "FROM pickuplocation pl " +
                "LEFT JOIN pickupreceipt pr ON pl.receipt_internalid = pr.internalid AND pr.state <> 1 " +
                "LEFT JOIN notes n ON n.internalreceiptid = pr.internalid " +
                "LEFT JOIN package p ON p.receipt_internalid = pr.internalid " +
                "WHERE pl.routeid = ? " +
                "GROUP BY pr.internalid" +
                ") GROUP BY id";

        SQLiteDatabase receiptsDb = DatabaseManager.receiptsDb;
        // The route must be non-null, and both branch placeholders take its id.
        Cursor res = receiptsDb.rawQuery(query, new String[] {route.id.toString(), route.id.toString()});
        Integer curDeliveryLocId = 0;
        if (res != null && res.moveToFirst()) {
            while (!res.isAfterLast()) {
                curDeliveryLocId = res.getInt(res.getColumnIndexOrThrow("id"));

                // Rows for locations that are not in the input list are skipped.
                if (allLocsMap.containsKey(curDeliveryLocId)) {
                    DeliveryLocation curLoc = allLocsMap.get(curDeliveryLocId);
                    curLoc.receiptCount = res.getInt(res.getColumnIndexOrThrow("receipts"));
                    curLoc.pickupCount = res.getInt(res.getColumnIndexOrThrow("pickups"));
                    curLoc.specialReceiptCount = res.getInt(res.getColumnIndexOrThrow("specialreceipts"));

                    if (curLoc.receiptCount > 0 || curLoc.pickupCount > 0 || curLoc.specialReceiptCount > 0)
                        curLoc.active = 1;
                }

                res.moveToNext();
            }
        }
        if (res != null)
            res.close();

        return new ArrayList<DeliveryLocation>(allLocsMap.values());
    }

    /**
     * Uses the same prefix and word-start patterns as search but returns only names, which may
     * repeat. likeStr must be non-null.
     */
    public static ArrayList<String> searchNames(String likeStr) {
        ArrayList<String> allNames = new ArrayList<String>();

        if (likeStr.isEmpty())
            return allNames;

        SQLiteDatabase db = DatabaseManager.mainDb;

        String wordStartLike = "% " + likeStr + "%";
        String fullLike = likeStr + "%";

        Cursor cr = db.query("deliverylocations", new String[] { "deliverylocationname" }, "deliverylocationname LIKE ? OR deliverylocationname LIKE ? OR deliverylocationdesc LIKE ? OR deliverylocationdesc LIKE ?",
                new String[] { fullLike, wordStartLike, fullLike, wordStartLike }, null, null, "lft ASC");
        if (cr != null && cr.moveToFirst()) {
            while (!cr.isAfterLast()) {
                allNames.add(cr.getString(cr.getColumnIndexOrThrow("deliverylocationname")));
                cr.moveToNext();
            }
        }
        if (cr != null)
            cr.close();

        return allNames;
    }

    @Override
    public String toString() {
        // Produces "Name: description", or just the name when the description is empty. The
        // description must be non-null.
        return name + (description.isEmpty() ? "" : ": " + description);
    }

    /**
     * A flat list adapter for the auto_complete_text layout. That layout's root view is cast to
     * TextView, so it must be a TextView.
     */
    public static class DeliveryLocationAdapter extends ArrayAdapter<DeliveryLocation> {
        private Context context;
        private ArrayList<DeliveryLocation> items;

        public DeliveryLocationAdapter(Context context, ArrayList<DeliveryLocation> items) {
            super(context, R.layout.auto_complete_text, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when it is given, so its old text remains if no location is set
            // below.
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.auto_complete_text, parent, false);
            }

            TextView listText = (TextView) rowView;

            DeliveryLocation loc = null;
            // Positions past the end of the list leave loc null and the row text unchanged.
            if (position < items.size())
                loc = items.get(position);

            if (loc != null) {
                listText.setText(loc.toString());
            }

            return rowView;
        }
    }

    /**
     * The full items list and the nodes list share indices. The list view sees only non-hidden
     * nodes, so every position it passes goes through toItemIndex before indexing items or nodes.
     */
    public static class DeliveryLocationTreeAdapter extends ArrayAdapter implements Filterable {
        ArrayList<DeliveryLocation> items;
        /**
         * A snapshot of the unfiltered items, taken on the first filter run and used as the source
         * for every later filter.
         */
        ArrayList<DeliveryLocation> originalItems;
        /**
         * Holds one TreeNode per item at the same index. It must be rebuilt through buildNodes
         * whenever items is replaced.
         */
        ArrayList<TreeNode> nodes;

        ExpandableListView expandableList;
        View.OnClickListener toggleListener;

        Context context;
        /**
         * Indent levels added to every row before ancestor levels are counted.
         */
        int baseIndent = 0;
        /**
         * A value of 0 means no length limit on the row text.
         */
        int maxTextLength = 0;
        boolean showTreeIcons = true;

        /**
         * Static, so all adapters share it, and each constructor refills it with the same entries.
         */
        static final Map<String, Integer> iconByName = new HashMap<String, Integer>();
        /**
         * Left padding per indent level in dp, converted to pixels with the screen density in
         * getView.
         */
        static final int indentDp = 30;

        public DeliveryLocationTreeAdapter(Context context, ArrayList<DeliveryLocation> allLocs) {
            this(context, allLocs, 0, false);
        }
        public DeliveryLocationTreeAdapter(Context context, ArrayList<DeliveryLocation> allLocs, int baseIndent) {
            this(context, allLocs, baseIndent, false);
        }
        public DeliveryLocationTreeAdapter(Context context, ArrayList<DeliveryLocation> allLocs, int baseIndent, boolean includeParentNodes) {
            this(context, allLocs, baseIndent, includeParentNodes, true, 0);
        }
        public DeliveryLocationTreeAdapter(Context context, ArrayList<DeliveryLocation> allLocs, int baseIndent, boolean includeParentNodes, boolean showTree) {
            this(context, allLocs, baseIndent, includeParentNodes, showTree, 0);
        }
        public DeliveryLocationTreeAdapter(Context context, ArrayList<DeliveryLocation> allLocs, int baseIndent, boolean includeParentNodes, boolean showTree, int maxTextLength) {
            super(context, R.layout.list_view_location_tree, allLocs);
            this.nodes = new ArrayList<TreeNode>();

            this.context = context;
            this.items = allLocs;
            this.baseIndent = baseIndent;
            this.maxTextLength = maxTextLength;
            this.showTreeIcons = showTree;

            // With includeParentNodes set, a single visible leaf node at the base indent is
            // created and buildNodes is not run.
            if (includeParentNodes) {
                TreeNode parentNode = new TreeNode();
                parentNode.hidden = false;
                parentNode.state = TreeNode.STATE_LEAF;
                parentNode.indent = this.baseIndent;
                this.nodes.add(parentNode);
            }
            else {
                buildNodes();
            }
            populateIconMap();

            // One listener serves every row. It finds the item through the ImageView tag that
            // getView sets to the item index.
            this.toggleListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggleClicked((ImageView)v);
                }
            };
        }

        // Maps a visible row position to its index in the full list by skipping hidden nodes
        public int toItemIndex(int position) {
            // Example: hidden flags [false, true, false] with position 1. Index 1 is hidden, so
            // position becomes 2, and index 2 is visible, so the result is 2. The method returns
            // -1 once position reaches the node count.
            int listSize = this.nodes.size();

            for (int index = 0; index <= position; index++) {
                if (nodes.get(index).hidden)
                    position++;
                if (position == listSize)
                    return -1;
            }
            return position;
        }

        /**
         * A node is a leaf when rgt is lft + 1, meaning nothing nests inside it, and is collapsed
         * otherwise. Nodes of inactive locations start hidden. The indent is the base indent plus
         * the number of ancestors found earlier in items.
         */
        public final void buildNodes() {
            this.nodes.clear();
            for (int i=0; i<items.size(); i++) {
                DeliveryLocation loc = this.items.get(i);
                TreeNode node = new TreeNode();
                node.indent = this.baseIndent;

                if (loc.lft.intValue() == (loc.rgt.intValue() - 1))
                    node.state = TreeNode.STATE_LEAF;
                else
                    node.state = TreeNode.STATE_COLLAPSED;

                if (loc.parentLocationId.intValue() == 0) {
                    if (loc.active == 0)
                        node.hidden = true;
                    else
                        node.hidden = false;

                    node.indent = this.baseIndent;
                }
                else {
                    if (loc.active == 0)
                        node.hidden = true;
                    else
                        node.hidden = false;

                    node.indent = this.baseIndent;

                    // Walk back through earlier items to find each ancestor, one indent level per ancestor
                    int x = i - 1;
                    // After each match, loc moves up to the parent and the search resumes from the
                    // parent's index, so ancestors must come earlier in the list. Example: root,
                    // child, grandchild gives the grandchild base + 2. An ancestor missing from
                    // items runs x below 0 and ends the walk, so filtered lists indent less.
                    while (loc.parentLocationId > 0 && x >= 0) {
                        for (; x >= 0; x--) {
                            DeliveryLocation parentLoc = this.items.get(x);
                            if (parentLoc.deliveryLocationId.equals(loc.parentLocationId)) {
                                // A visible node with an inactive ancestor unhides that ancestor's
                                // node, which already exists because x is less than i.
                                if (parentLoc.active == 0 && node.hidden == false) {
                                    this.nodes.get(x).hidden = false;
                                }

                                node.indent++;
                                loc = parentLoc;
                                break;
                            }
                        }
                    }
                }

                this.nodes.add(node);
            }
        }

        /**
         * The tag holds the item index, not the visible position. Toggling an EXPANDED node sets
         * it to COLLAPSED and reveals only its direct children. Toggling a COLLAPSED node sets it
         * to EXPANDED and hides all its descendants. Descendants in the COLLAPSED state are
         * switched to EXPANDED. A leaf changes nothing.
         */
        public void onToggleClicked(ImageView imageView) {
            int tag = (Integer)imageView.getTag();
            DeliveryLocation loc = this.items.get(tag);
            TreeNode node = this.nodes.get(tag);
            // The item's rgt is kept as the subtree end. Example: an item with bounds 3–8 covers
            // later items whose lft is 4 to 7, and the first later item with lft 9 stops the scan.
            int startingLft = loc.rgt;
            int deliveryLocId = loc.deliveryLocationId;
            int previousState = node.state;

            if (previousState == TreeNode.STATE_EXPANDED) {
                imageView.setImageResource(R.drawable.tree_collapse);
                node.state = TreeNode.STATE_COLLAPSED;
                this.nodes.set(tag, node);
            }
            else if (previousState == TreeNode.STATE_COLLAPSED) {
                imageView.setImageResource(R.drawable.tree_expand);
                node.state = TreeNode.STATE_EXPANDED;
                this.nodes.set(tag, node);
            }
            imageView.postInvalidate();

            // Descendants lie after the toggled item until an item starts beyond its right bound
            for (int i = tag+1; i < this.items.size(); i++) {
                DeliveryLocation curLoc = this.items.get(i);
                if (curLoc.lft > startingLft)
                    break;

                TreeNode curNode = this.nodes.get(i);
                if (previousState == TreeNode.STATE_EXPANDED && deliveryLocId == curLoc.parentLocationId)
                    curNode.hidden = false;
                else if (previousState == TreeNode.STATE_COLLAPSED)
                    curNode.hidden = true;

                if (curNode.state == TreeNode.STATE_COLLAPSED)
                    curNode.state = TreeNode.STATE_EXPANDED;

                this.nodes.set(i, curNode);
            }
            // Refreshes the list so getCount picks up the new hidden flags.
            this.notifyDataSetChanged();
        }

        /**
         * Returns null when the position maps past the last node.
         */
        public DeliveryLocation getLocationAt(int position) {
            position = toItemIndex(position);
            if (position == -1)
                return null;

            return this.items.get(position);
        }
        @Override
        public Object getItem(int position) {
            return getLocationAt(position);
        }

        /**
         * Returns the location id as the row id, or -1 for an unmapped position.
         */
        @Override
        public long getItemId(int position) {
            position = toItemIndex(position);
            if (position == -1)
                return -1;

            return this.items.get(position).deliveryLocationId;
        }

        /**
         * Counts visible nodes over items.size() entries, so nodes must be at least as long as
         * items.
         */
        @Override
        public int getCount() {
            int count = 0;
            for (int i=0; i < this.items.size(); i++) {
                if (!this.nodes.get(i).hidden)
                    count++;
            }

            return count;
        }

        /**
         * Keys are matched against locationType.icon in getView, and unmatched names fall back to
         * loc_blank.
         */
        public final void populateIconMap() {
            iconByName.put("loc_blank",    R.drawable.loc_blank);
            iconByName.put("loc_city",     R.drawable.loc_city);
            iconByName.put("loc_door",     R.drawable.loc_door);
            iconByName.put("loc_floor",    R.drawable.loc_floor);
            iconByName.put("loc_house",    R.drawable.loc_house);
            iconByName.put("loc_inbox",    R.drawable.loc_inbox);
            iconByName.put("loc_mailbox",  R.drawable.loc_mailbox);
            iconByName.put("loc_state",    R.drawable.loc_state);
            iconByName.put("loc_street",   R.drawable.loc_street);
            iconByName.put("loc_office",   R.drawable.loc_office);
            iconByName.put("loc_group",    R.drawable.loc_group);
            iconByName.put("loc_mailbox2", R.drawable.loc_mailbox2);
            iconByName.put("loc_flag",     R.drawable.loc_flag);
            iconByName.put("loc_security", R.drawable.loc_security);
        }
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    //We implement here the filter logic
                    List<DeliveryLocation> locationsList = new ArrayList<DeliveryLocation>();
                    DeliveryLocation location = null;

                    if (originalItems == null)
                        originalItems = new ArrayList<DeliveryLocation>(items);

                    if (constraint == null || constraint.length() == 0) {
                        // No filter implemented we return all the list
                        results.values = originalItems;
                        results.count = originalItems.size();
                    }
                    else {
                        // We perform filtering operation
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < originalItems.size(); i++) {
                            location = originalItems.get(i);

                            String fullName = location.name + ": " + location.description;
                            if (fullName.toLowerCase().contains(constraint.toString()))
                                locationsList.add(location);
                        }

                        results.count = locationsList.size();
                        results.values = locationsList;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    //We change the data set and update adapter
                    items = (ArrayList<DeliveryLocation>) results.values;
                    buildNodes();
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so settings such as
         * visibility, padding and listeners never carry over from another row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_view_location_tree, parent, false);

            position = toItemIndex(position);
            DeliveryLocation loc = this.items.get(position);
            TreeNode node = this.nodes.get(position);
            TextView locName = rowView.findViewById(R.id.listText);
            if (this.maxTextLength > 0)
                locName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.maxTextLength) });

            ImageView treeImage = rowView.findViewById(R.id.treeImage);
            ImageView locImage = rowView.findViewById(R.id.listImage);

            locName.setText(loc.toString());

            if (this.showTreeIcons) {
                if (node.state == TreeNode.STATE_EXPANDED) {
                    treeImage.setImageResource(R.drawable.tree_expand);
                    treeImage.setTag(position);
                }
                else if (node.state == TreeNode.STATE_COLLAPSED) {
                    treeImage.setImageResource(R.drawable.tree_collapse);
                    treeImage.setTag(position);
                }
                if (node.state != TreeNode.STATE_LEAF)
                    treeImage.setOnClickListener(this.toggleListener);
            }
            if (node.indent > 0) {
                Resources r = context.getResources();
                // Example: density 2.0 gives 60 px per level, so indent 2 gets 120 px of left
                // padding.
                float px = indentDp * (r.getDisplayMetrics().density);

                rowView.setPadding((int) (px * node.indent), rowView.getPaddingTop(), rowView.getPaddingRight(), rowView.getPaddingBottom());
            }
            if (node.hidden)
                rowView.setVisibility(View.GONE);

            Integer iconResource = loc.locationType != null ? iconByName.get(loc.locationType.icon) : null;
            locImage.setImageResource(iconResource != null ? iconResource : R.drawable.loc_blank);

            if (this.showTreeIcons) {
                TextView spacer = rowView.findViewById(R.id.spacer);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) spacer.getLayoutParams();
                TextView[] vals = new TextView[] {(TextView) rowView.findViewById(R.id.receiptsCount), (TextView) rowView.findViewById(R.id.pickupsCount), (TextView) rowView.findViewById(R.id.specialreceiptsCount)};
                Integer[] counts = new Integer[] {loc.receiptCount, loc.pickupCount, loc.specialReceiptCount};
                Integer hiddenCount = 0;

                // Each positive count becomes a badge whose text shrinks with length. Example: 42
                // is shown at 14 dp, 250 at 11 dp, and 1234 becomes "999+" at 8 dp. Zero or null
                // counts hide their badge.
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] != null && counts[i] > 0) {
                        String sValue = counts[i].toString();
                        Integer sizeDown = 14;

                        if (counts[i] > 999)
                            sValue = "999+";

                        if (sValue.length() > 3)
                            sizeDown -= 3;
                        if (sValue.length() > 2)
                            sizeDown -= 3;

                        vals[i].setText(sValue);
                        vals[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDown);
                        vals[i].setVisibility(View.VISIBLE);
                    } else {
                        vals[i].setVisibility(View.GONE);
                        hiddenCount++;
                    }
                }

                // The spacer takes about 0.333 weight per hidden badge (two hidden gives 0.666),
                // plus half the top margin as left margin for each, to fill their space.
                layoutParams.weight = (float) (hiddenCount * 0.333);
                layoutParams.leftMargin = hiddenCount * (layoutParams.topMargin / 2);
                spacer.setLayoutParams(layoutParams);
            }
            else {
                // Without tree icons, the count area shrinks to weight 0.01 and turns INVISIBLE.
                // INVISIBLE, unlike GONE, still keeps that small slot.
                LinearLayout countLayout = rowView.findViewById(R.id.countLayout);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) countLayout.getLayoutParams();
                layoutParams.weight = 0.01f;
                countLayout.setLayoutParams(layoutParams);
                countLayout.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }

        /**
         * A new node is a visible leaf at indent 0 until buildNodes or the constructor sets its
         * fields.
         */
        private static class TreeNode {
            public static final int STATE_LEAF = 1;
            public static final int STATE_COLLAPSED = 2;
            public static final int STATE_EXPANDED = 3;

            public boolean hidden = false;
            public int state = STATE_LEAF;
            public int indent = 0;
        }
    }
}
