/*
 * Loads delivery routes from the main database and fills per-route counts of open receipts,
 * pickups and receipts that carry notes from the receipts database. It also supplies a list
 * adapter that shows those counts as badges. Route lists come from getAllRoutesWithCounts,
 * findById or getRoutesAt. addCountsWithManifest then matches the aggregated rows to routes by id,
 * and it can restrict counts to receipts that have a package with a manifest id above zero.
 * RouteAdapter reads the counts to show a badge for each non-zero value, and clicking the
 * special-receipts badge is forwarded to the enclosing ListView as an item click.
 */
package com.telvatec.sqbx.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Route {
    public Integer id = null;
    public String name = null;
    public String description = null;
    public String color = null;

    /**
     * Stay null until addCountsWithManifest finds a row for this route, unless the constructor
     * filled them with 0.
     */
    public Integer receiptsCount = null;
    public Integer pickupsCount = null;
    public Integer specialReceiptsCount = null;

    public Route() {
        this(false);
    }

    public Route(boolean initValues) {
        if (initValues) {
            id = 0;
            name = "";
            description = "";
            color = "#FFFFFF";

            receiptsCount = 0;
            pickupsCount = 0;
            specialReceiptsCount = 0;

        }
    }

    public static Route fromCursor(Cursor cursor) {
        Route rtn = new Route();

        rtn.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        rtn.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        rtn.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        rtn.color = cursor.getString(cursor.getColumnIndexOrThrow("color"));

        return rtn;
    }

    /**
     * Null or negative ids return null without querying; the query is limited to one row.
     */
    public static Route findById(Integer id) {
        Route rtn = null;

        if (id != null && id >= 0) {
            Cursor c = DatabaseManager.mainDb.query("routes", null, "id = ?", new String[]{id.toString()}, null, null, null, "1");
            if (c != null) {
                if (c.moveToFirst()) {
                    if (!c.isAfterLast())
                        rtn = fromCursor(c);
                }
                c.close();
            }
        }

        return rtn;
    }

    public static ArrayList<Route> getAllRoutes() {
        return getAllRoutesWithCounts(false);
    }

    /**
     * A null route gives an empty list, because singletonList skips it.
     */
    public static ArrayList<Route> countsFor(Route r){
        return addCounts(singletonList(r));
    }

    public static ArrayList<Route> countsForWithManifest(Route r, boolean includeOnlyManifested){
        return addCountsWithManifest(singletonList(r),includeOnlyManifested);
    }

    public static ArrayList<Route> addCounts(ArrayList<Route> rtn) {

        return addCountsWithManifest(rtn,false);

    }

    /**
     * Returns a new list rebuilt from a map keyed by id. If two input routes share an id, the
     * later one replaces the earlier one but keeps the earlier one's position. A null or empty
     * input returns an empty list.
     */
    public static ArrayList<Route> addCountsWithManifest(ArrayList<Route> rtn, boolean includeOnlyManifested) {

        if (rtn != null && !rtn.isEmpty()) {
            LinkedHashMap<Integer, Route> routesById = new LinkedHashMap<>();

            for (int i = 0; i < rtn.size(); ++i) {
                Route route = rtn.get(i);
                routesById.put(route.id, route);
            }

            // When set, this condition is put into the receipt CASE and both special-receipt CASE
            // expressions, so those count only if a joined package has manifestid > 0. The pickup
            // count never uses it.
            String manCheck = "";
            if(includeOnlyManifested) {
                manCheck = "AND p.manifestid > 0 ";
            } else {
                manCheck  = "";
            }

            // Each half groups by receipt internalid, so a receipt with several packages or notes
            // adds at most 1 to each sum. The outer query then totals the rows for each route.
            // Only receipts whose state is not 2 or 4, and pickups whose state is not 1, are
            // counted.
            String sql = "SELECT routeid, SUM(receipt) AS receipts, SUM(pickup) AS pickups, SUM(specialreceipt) AS specialreceipts " +
                    "FROM (SELECT l.routeid, r.internalid, CASE WHEN r.internalid IS NOT NULL "+manCheck+"THEN 1 ELSE 0 END AS receipt," +
                    "0 AS pickup," +
                    "CASE WHEN n.id IS NOT NULL "+manCheck+"THEN 1 ELSE 0 END AS specialreceipt " +
                    "FROM location l " +
                    "LEFT JOIN receipt r ON l.receipt_internalid = r.internalid AND r.state NOT IN (2,4) " +
                    "LEFT JOIN notes n ON n.internalreceiptid = r.internalid " +
                    "LEFT JOIN package p ON p.receipt_internalid = r.internalid " +
                    "WHERE l.routeid > 0 " +
                    "GROUP BY r.internalid " +
                    "UNION ALL " +
                    "SELECT pl.routeid," +
                    " pr.internalid," +
                    " 0 AS receipt," +
                    "CASE WHEN pr.internalid IS NOT NULL THEN 1 ELSE 0 END AS pickup," +
                    "CASE WHEN n.id IS NOT NULL "+manCheck+"THEN 1 ELSE 0 END AS specialreceipt " +
                    "FROM pickuplocation pl " +
                    "LEFT JOIN pickupreceipt pr ON pl.receipt_internalid = pr.internalid AND pr.state <> 1 " +
                    "LEFT JOIN notes n ON n.internalreceiptid = pr.internalid " +
                    "LEFT JOIN package p on p.receipt_internalid = pr.internalid " +
                    "WHERE pl.routeid > 0 " +
                    "GROUP BY pr.internalid) " +
                    "GROUP BY routeid";
            // The aggregates come from receiptsDb, while the routes themselves come from mainDb.
            final Cursor cc = DatabaseManager.receiptsDb.rawQuery(sql, null);

            Integer totalItems = 0;
            if (cc != null) {
                if (cc.moveToFirst()) {
                    while (!cc.isAfterLast()) {
                        Integer routeId = cc.getInt(cc.getColumnIndexOrThrow("routeid"));
                        // Result rows for routes that are not in the input list are skipped, and
                        // input routes with no row keep their existing counts.
                        if (routesById.containsKey(routeId)) {
                            Route r = routesById.get(routeId);
                            r.receiptsCount = cc.getInt(cc.getColumnIndexOrThrow("receipts"));
                            r.pickupsCount = cc.getInt(cc.getColumnIndexOrThrow("pickups"));
                            r.specialReceiptsCount = cc.getInt(cc.getColumnIndexOrThrow("specialreceipts"));
                        }
                        cc.moveToNext();
                    }
                }
            }

            if (cc != null) cc.close();

            return new ArrayList<>(routesById.values());

        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Routes are read in rowid order, and addCountsWithManifest keeps that order.
     */
    public static ArrayList<Route> getAllRoutesWithCounts(boolean includeOnlyManifested) {
        ArrayList<Route> rtn = new ArrayList<>();

        final Cursor c = DatabaseManager.mainDb.query("routes", null, null, null, null, null, "rowid ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    rtn.add(Route.fromCursor(c));
                    c.moveToNext();
                }
            }
        }

        if (c != null) c.close();

        return addCountsWithManifest(rtn,includeOnlyManifested);
    }

    public static ArrayList<Route> getRoutesAt(DeliveryLocation dl) {
        ArrayList<Route> rtn = new ArrayList<>();

        // Returns only routes linked to the location through routelocations, without counts. A
        // negative location id returns an empty list.
        if (dl != null && dl.deliveryLocationId >= 0) {
            final Cursor c = DatabaseManager.mainDb.rawQuery("SELECT r.* FROM routes r INNER JOIN routelocations rl ON r.id = rl.routeid WHERE rl.locationid = ?", new String[]{dl.deliveryLocationId.toString()});
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        rtn.add(Route.fromCursor(c));
                        c.moveToNext();
                    }
                }
            }

            if (c != null) c.close();
        }

        return rtn;
    }

    // wraps a single route, if any, in a new list.
    public static ArrayList<Route> singletonList(Route r) {
        ArrayList<Route> rtn = new ArrayList<>();
        if (r != null)
            rtn.add(r);
        return rtn;
    }

    /**
     * Counts distinct routes, so a route linked to the same location twice counts once. Any
     * exception during the query gives 0, and the finally block still closes the cursor.
     */
    public static int countRoutesAt(DeliveryLocation dl) {

        int rtn = 0;

        if (dl != null && dl.deliveryLocationId >= 0) {
            Cursor c = null;
            try {
                c = DatabaseManager.mainDb.rawQuery("SELECT count(DISTINCT r.id) AS count FROM routes r INNER JOIN routelocations rl ON r.id = rl.routeid WHERE rl.locationid = ?", new String[]{dl.deliveryLocationId.toString()});
                if (c != null) {
                    if (c.moveToFirst()) {
                        if (!c.isAfterLast()) {
                            rtn = c.getInt(c.getColumnIndexOrThrow("count"));
                        }
                    }
                }

            } catch (Exception e) {
                rtn = 0;
            } finally {
                if (c != null) c.close();
            }

        }

        return rtn;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Reads counts from the routes list it was built with, so counts must be filled before the
     * adapter shows them.
     */
    public static class RouteAdapter extends ArrayAdapter<Route> {
        Context context;
        ArrayList<Route> routes;

        public RouteAdapter(Context context, Route route) {
            this(context,Route.singletonList(route));
        }

        public RouteAdapter(Context context, ArrayList<Route> routes) {

            super(context,R.layout.list_view_route,routes);

            this.context = context;
            this.routes = routes;

            // Made once per adapter and shared by every row's special-receipts badge.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRouteClick(v);
                }
            };

            }

        View.OnClickListener clickListener;

        /**
         * The view tag holds the row position set in getView; stale positions beyond the list size
         * are ignored.
         */
        public void onRouteClick(View v) {
            int itemPosition = (Integer)v.getTag();
            if(itemPosition >= routes.size()) {
                return;
            }

            // Climbs three parents from the badge to reach the ListView, which depends on the
            // list_view_route layout nesting. The "NOTES" tag marks the click as coming from the
            // badge rather than the row itself.
            ListView lv = (ListView)((View)v.getParent().getParent().getParent());
            lv.setTag("NOTES");
            lv.performItemClick(v,itemPosition,v.getId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated every time instead of reusing convertView.
        View singleListForll = inflater.inflate(R.layout.list_view_route, parent, false);
        TextView listText = (TextView)singleListForll.findViewById(R.id.listText);
        ImageView listImage = (ImageView)singleListForll.findViewById(R.id.listImage);

        Route thisRoute = routes.get(position);
        listText.setText(thisRoute.toString());

        TextView spacer = ((TextView)singleListForll.findViewById(R.id.spacer));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
        TextView tv1 = (TextView)singleListForll.findViewById(R.id.receiptsCount);
        TextView tv2 = (TextView)singleListForll.findViewById(R.id.pickupsCount);
        TextView tv3 = (TextView)singleListForll.findViewById(R.id.specialreceiptsCount);
        // Only the special-receipts badge is clickable, and its tag carries the position that
        // onRouteClick reads back.
        tv3.setTag(position);
        tv3.setOnClickListener(clickListener);
        TextView[] tvs = new TextView[]{tv1,tv2,tv3};
        Integer[] cnts = new Integer[]{thisRoute.receiptsCount,thisRoute.pickupsCount,thisRoute.specialReceiptsCount};

        Integer numZeros = 0;
            for (int i = 0; i < tvs.length; ++i) {
                // Null or zero counts hide their badge. Visible ones start at 14dp and shrink by
                // 3dp for three characters or 6dp for four. For example, 1500 is shown as "999+"
                // at 8dp, 250 at 11dp and 42 at 14dp.
                if(cnts[i] != null && cnts[i] > 0) {
                    String s = cnts[i].toString();
                    Integer sz = 14;
                    if (cnts[i] > 999) {
                        s = "999+";
                    }
                    if (s.length() > 3) {
                        sz -= 3;
                    }
                    if (s.length() > 2) {
                        sz -= 3;
                    }

                    tvs[i].setText(s);
                    tvs[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, sz);
                    tvs[i].setVisibility(View.VISIBLE);
                }
                else
                {
                    tvs[i].setVisibility(View.GONE);
                    numZeros += 1;
                }
            }

            listImage.setImageResource(R.drawable.routecolor);
            // Color.parseColor throws IllegalArgumentException for a color string it cannot read,
            // so each route's color must be a valid color string.
            listImage.setBackgroundColor(Color.parseColor(thisRoute.color));

            // Each hidden badge gives the spacer about a third of a weight unit and one more
            // top-margin's width of left margin. With two hidden, the weight is 0.666 and the left
            // margin is twice the top margin.
            params.weight = (float)(numZeros * 0.333);
            params.leftMargin = params.topMargin * numZeros;
            spacer.setLayoutParams(params);

        return singleListForll;

       }
    }
}
