/*
 * Location types are read from the main database's locationtypes table, and findForLocation
 * fetches the one row whose id matches a DeliveryLocation's type id.
 */
package com.telvatec.sqbx.model;

import android.database.Cursor;

import com.telvatec.sqbx.database.DatabaseManager;

public class LocationType {
	public Integer locationTypeId = null;
	public String name = null;
	public Integer delivery = null;
	public String icon = null;
	public Integer pickup = null;
	public Integer logVisit = null;

	
	public LocationType() {
		this(false);
	}
	
	
	// useDefaults indicates that the instance should be created with
	// default field values.
	public LocationType(boolean useDefaults) {
		// Default instances use the icon name "loc_blank" and zero for the other integer fields.
		if (useDefaults) {
			this.locationTypeId = 0;
			this.name = "";
			this.delivery = 0;
			this.icon = "loc_blank";
			this.pickup = 0;
			this.logVisit = 0;
		}
	}
	
	
	public static LocationType fromCursor(Cursor c) {
		LocationType locationtype = new LocationType();
		locationtype.locationTypeId = c.getInt(c.getColumnIndexOrThrow("locationtypeid"));
		locationtype.name = c.getString(c.getColumnIndexOrThrow("name"));
		locationtype.delivery = c.getInt(c.getColumnIndexOrThrow("delivery"));
		locationtype.icon = c.getString(c.getColumnIndexOrThrow("icon"));
		locationtype.pickup = c.getInt(c.getColumnIndexOrThrow("pickup"));
		locationtype.logVisit = c.getInt(c.getColumnIndexOrThrow("logvisit"));
	
		return locationtype;
	}
	
	
	public static LocationType findForLocation(DeliveryLocation loc) {
		// A null location or a type id below 1 returns null without querying; an id with no
		// matching row also ends in null.
		if (loc == null || loc.locTypeId < 1) return null;
		
		LocationType locType = null;
		String where = "locationtypeid = ?";
		// The final argument limits the result to one row, so only the first row the database
		// returns is used.
		Cursor c = DatabaseManager.mainDb.query("locationtypes", null, where, new String[] { loc.locTypeId.toString() }, null, null, null, "1");
		if (c != null && c.moveToFirst() && !c.isAfterLast()) {
			locType = LocationType.fromCursor(c);
		}
		if (c != null) c.close();
		
		return locType;
	}
	
	
	@Override
	public String toString() {
		return this.name;
	}

}
