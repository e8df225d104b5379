/*
 * Drives the Routing activity through its route, location and package actions, using
 * DeliveryTest's helpers to open menu items, scan codes and confirm dialogs. A local helper clicks
 * a list row and returns the Intent the click started. Each screen is started from the Intent the
 * one before it started, following the chain a clerk taps through. After each step the test checks
 * database rows (location visits, route notes, receipt state) or list counts.
 */
package com.telvatec.receive.main;

import static com.telvatec.receive.main.DeliveryTest.confirm;
import static com.telvatec.receive.main.DeliveryTest.menu;
import static com.telvatec.receive.main.DeliveryTest.rows;
import static com.telvatec.receive.main.DeliveryTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Routes, their locations and visits, the packages of a location, route notes, and choosing a route. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
	/** Taps a list row; returns the screen the tap starts. */
	static Intent tap(Activity screen, int list, int row) {
		ListView view = (ListView) screen.findViewById(list);
		// A fresh row view is built from the adapter, and the row index is passed as both position
		// and id. If the click starts nothing, the helper returns null.
		view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void walksARouteToThePackagesOfALocationAndAddsARouteNote() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		Routing routes = AppRun.start(menu(main, MenuController.MenuIds.ROUTES), Routing.class);
		Routing locations = AppRun.start(tap(routes, R.id.routeList, 0), Routing.class);
		Routing office = AppRun.start(tap(locations, R.id.locationList, 2), Routing.class);
		// Opening the third location row records one visit: location 3, route 1, user 2.
		assertEquals("3|1|2", rows("SELECT locationid, routeid, userid FROM locationvisits"));
		assertEquals(2, ((ListView) office.findViewById(R.id.packageList)).getAdapter().getCount());
		office.findViewById(R.id.deliverButton).performClick();
		Intent deliver = shadowOf(office).getNextStartedActivity();
		// Deliver starts delivery with code DELV, and with both the signature and release extras
		// set to 1.
		assertEquals("DELV 1 1", deliver.getStringExtra("code") + " " + deliver.getIntExtra("signature", 0) + " " + deliver.getIntExtra("release", 0));

		Routing notes = AppRun.start(tap(locations, R.id.selectedRouteList, 0), Routing.class);
		notes.findViewById(R.id.showAddNote).performClick();
		((EditText) notes.findViewById(R.id.routeNoteEditText)).setText("Side door is locked");
		AutoCompleteTextView where = (AutoCompleteTextView) notes.findViewById(R.id.routeLocationAutocomplete);
		where.requestFocus();
		where.setText("Office 102");
		// The location suggestion appears after filtering, so the wait ends when one is shown, and
		// Done then takes it.
		AppRun.waitFor(() -> where.getAdapter().getCount() == 1);
		where.onEditorAction(EditorInfo.IME_ACTION_DONE);
		notes.findViewById(R.id.addNoteButton).performClick();
		// The note stores the route id, the text, the clerk's display name and the full location
		// label, with onserver 0 as it has not been uploaded.
		assertEquals("1|Side door is locked|Carl Clerk|Office 102: Sales|0", rows("SELECT routeid, notetext, noteby, location, onserver FROM routenotes"));
		assertEquals(1, ((ListView) notes.findViewById(R.id.routeNoteList)).getAdapter().getCount());

		// The receive form opens the route choice for a location served by more than one route.
		ChooseRoute choose = AppRun.start(new Intent(main, ChooseRoute.class).putExtra("locationId", 3), ChooseRoute.class);
		// Tapping the first route puts routeId 1 in the result Intent and finishes the chooser.
		tap(choose, R.id.routeList, 0);
		assertEquals(1, shadowOf(choose).getResultIntent().getIntExtra("routeId", 0));
		assertTrue(choose.isFinishing());
	}

	@Test
	public void aLocationHoldsThePackagesBelowItAndIsVisitedOncePerMinute() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		Intent route = new Intent(main, Routing.class).putExtra("routeId", 1);
		Routing floor = AppRun.start(new Intent(route).setAction(Routing.ROUTE_PACKAGE_ACTION).putExtra("locationId", 2), Routing.class);
		// Location 2 is a floor, and its lists count 3 packages and 1 pickup, taken from the
		// locations below it.
		assertEquals(3, ((ListView) floor.findViewById(R.id.packageList)).getAdapter().getCount());
		assertEquals(1, ((ListView) floor.findViewById(R.id.pickupList)).getAdapter().getCount());
		Routing locations = AppRun.start(new Intent(route).setAction(Routing.ROUTE_LOCATION_ACTION), Routing.class);
		// Each location is indented one step (30 dp) per level below its building: Floor 1, then its offices.
		ListView tree = (ListView) locations.findViewById(R.id.locationList);
		// 30 dp is turned into pixels with the screen density. Dividing each row's left padding by
		// it and rounding gives its level: at density 2, a padding of 120 px gives 2.
		float step = 30 * locations.getResources().getDisplayMetrics().density;
		String indents = "";
		for (int row = 0; row < 4; row++)
			indents += Math.round(tree.getAdapter().getView(row, null, tree).getPaddingLeft() / step);
		// "0122" reads as building, floor, then two offices one level under the floor.
		assertEquals("0122", indents);
		// The location code and the "LOC4" form both open location 4. Both scans fall within a
		// minute, so only one visit row is left.
		scan(locations, R.id.scanRouteLocationPackage, "O102");
		assertEquals(4, shadowOf(locations).getNextStartedActivity().getIntExtra("locationId", 0));
		scan(locations, R.id.scanRouteLocationPackage, "LOC4");
		assertEquals(4, shadowOf(locations).getNextStartedActivity().getIntExtra("locationId", 0));
		assertEquals("4", rows("SELECT locationid FROM locationvisits"));
		// A package scanned there opens its location with the package picked out.
		scan(locations, R.id.scanRouteLocationPackage, DeliveryTest.ALICE1);
		Intent office = shadowOf(locations).getNextStartedActivity();
		// A package code opens its location, 3, with packageId 1 picked out.
		assertEquals("3 1", office.getIntExtra("locationId", 0) + " " + office.getIntExtra("packageId", 0));

		// A package handed over can be deleted from its details (long press, Delete, Yes): its row goes.
		DatabaseManager.receiptsDb.execSQL("UPDATE receipt SET state = 1 WHERE internalid IN (1, 2)");
		Routing packages = AppRun.start(new Intent(route).setAction(Routing.ROUTE_PACKAGE_ACTION).putExtra("locationId", 3), Routing.class);
		ListView list = (ListView) packages.findViewById(R.id.packageList);
		// The long press opens the package details. The two confirms press Delete and then Yes,
		// and the list at location 3 drops from 2 packages to 1.
		list.getAdapter().getView(0, null, list).performLongClick();
		confirm();
		confirm();
		assertEquals(1, list.getAdapter().getCount());
	}
}
