/*
 * Lets the user pick a route for the delivery location given in the launching intent's
 * "locationId" extra, and hands the choice back as a "routeId" result. onCreate loads that
 * location's routes through Route.getRoutesAt; if none load (no positive id, a database error or
 * an empty list), it finishes at once with RESULT_OK and routeId 0. Otherwise populateRoutes fills
 * the list, and a tap returns the tapped route's id.
 */
package com.telvatec.receive.main;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.model.DeliveryLocation;
import com.telvatec.sqbx.model.Route;

import java.util.ArrayList;

/**
 * Choose a route from a list or return the default, if there is no choice.
 */
public class ChooseRoute extends ActionBarActivity {
	/** List of routes. */
	private ListView routeList;

	/** List of all routes. */
	private ArrayList<Route> routes = null;

	/**
	 * Fill in the values into the list.
	 */
	private void populateRoutes() {
		if (routes != null && routes.size() > 0) {
			Route.RouteAdapter adapter = new Route.RouteAdapter(this, routes);
			routeList.setAdapter(adapter);
			final Activity activity = this;

			routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
					// The adapter was built from this same list, so the tapped index is that
					// route's position in routes.
					Route route = routes.get(index);

					Intent returnIntent = new Intent();
					returnIntent.putExtra("routeId", route.id);
					activity.setResult(Activity.RESULT_OK, returnIntent);

					finish();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.choose_route);

		routeList = (ListView) findViewById(R.id.routeList);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayOptions(bar.DISPLAY_SHOW_CUSTOM, bar.DISPLAY_SHOW_CUSTOM | bar.DISPLAY_SHOW_HOME);
		bar.setTitle(getResources().getString(R.string.route_choose_route));
		bar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		int locationId = 0;
		if (extras != null && extras.containsKey("locationId")) {
			locationId = extras.getInt("locationId");
		}

		// Load the routes for this location.
		if (locationId > 0) {
			try {
				DeliveryLocation location = new DeliveryLocation(true);
				// Only the id is set on the location before it is passed to the route lookup.
				location.deliveryLocationId = locationId;
				routes = Route.getRoutesAt(location);
			} catch (SQLException e) {
				// On failure routes stays null, so the check below sends back routeId 0.
				AppLogger.logInfo("Choose Route: Failed to open database" + e.toString());
			}
		}

		// The caller always gets RESULT_OK here, so routeId 0 is how it learns there was no
		// choice.
		if (routes == null || routes.isEmpty()) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("routeId", 0);
			this.setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else {
			populateRoutes();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action-bar item, Up included, only closes the screen, leaving the activity's
		// default RESULT_CANCELED.
		finish();
		return true;
	}
}
