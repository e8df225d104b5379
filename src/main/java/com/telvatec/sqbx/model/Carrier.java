/*
 * Carrier rows from the main database's carrier table become Carrier objects. The "other" carrier
 * is given a localized name, and blank display names are replaced by the code. loadCarriers
 * returns the full list and adds a synthetic Other entry when the table has none. findCarrier and
 * hasCarrier search that list by code or display name.
 */
package com.telvatec.sqbx.model;

import android.content.res.Resources;
import android.database.Cursor;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.receive.main.MainActivity;

import java.util.ArrayList;

public class Carrier {
	public Integer carrierId = null;
	public String carrierCode = null;
	public Integer shipVia = null;
	public String displayName = null;

	
	public Carrier() {
		this(false);
	}
	
	
	// useDefaults indicates that the instance should be created with
	// default field values.
	public Carrier(boolean useDefaults) {
		if (useDefaults) {
			this.carrierId = 0;
			this.carrierCode = "";
			this.shipVia = 0;
			this.displayName = "";
		}
	}
	
	
	public static Carrier fromCursor(Cursor c) {
		Carrier carrier = new Carrier();
		carrier.carrierId = c.getInt(c.getColumnIndexOrThrow("carrierid"));
		carrier.carrierCode = c.getString(c.getColumnIndexOrThrow("carriercode"));
		carrier.shipVia = c.getInt(c.getColumnIndexOrThrow("shipvia"));
		carrier.displayName = c.getString(c.getColumnIndexOrThrow("displayname"));

		// Normalize the "other" carrier to the code "Other" and the
		// localized display name.
		Resources res = MainActivity.appContext.getResources();
		// Example: code "OTHER" with display name "" becomes code "Other" with the localized name,
		// while code "other" with a different, non-empty display name is left as it is.
		if (carrier.carrierCode.equalsIgnoreCase("other") && (carrier.displayName.equalsIgnoreCase("other") || carrier.displayName.isEmpty())) {
			carrier.carrierCode = "Other";
			carrier.displayName = res.getString(R.string.common_other);
		}

		if (carrier.displayName.isEmpty()) {
			carrier.displayName = carrier.carrierCode;
		}
	
		return carrier;
	}


	public static Carrier findCarrier(String carrierName) {
		// An empty name, or no exact, case-sensitive match on code or display name, gives a
		// carrier with empty code and name instead of null.
		if (carrierName.equals(""))
			return new Carrier(true);

		ArrayList<Carrier> carriers = loadCarriers();
		for (int i = 0; i < carriers.size(); i++) {
			Carrier carrier = carriers.get(i);
			if (carrier.carrierCode.equals(carrierName) || carrier.displayName.equals(carrierName)) {
				return carrier;
			}
		}

		return new Carrier(true);
	}
	
	
	// Get carriers; an "Other" carrier is added if the table has none.
	public static ArrayList<Carrier> loadCarriers() {
		ArrayList<Carrier> output = new ArrayList<Carrier>();
		boolean hasOtherCarrier = false;
		int largestCarrierId = 0;

		Cursor tc = DatabaseManager.mainDb.query("customers",null,null,null,null,null,null);
		tc.moveToFirst();
		tc.close();

		Cursor c = DatabaseManager.mainDb.rawQuery("SELECT * FROM carrier", new String[]{});
		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				Carrier carrier = Carrier.fromCursor(c);
				output.add(carrier);

				// The test ignores case, so a stored "OTHER" also suppresses the synthetic entry.
				if (carrier.carrierCode.equalsIgnoreCase("other")) {
					hasOtherCarrier = true;
				}

				if (carrier.carrierId > largestCarrierId) {
					largestCarrierId = carrier.carrierId.intValue();
				}

				c.moveToNext();
			}
		}
		if (c != null) c.close();

		if (!hasOtherCarrier) {
			Carrier carrier = new Carrier();
			// The synthetic id follows the highest id read: ids 3 and 7 give 8, and an empty table
			// gives 1.
			carrier.carrierId = largestCarrierId + 1;
			carrier.carrierCode = "Other";
			carrier.shipVia = 0;
			carrier.displayName = MainActivity.appContext.getResources().getString(R.string.common_other);
			output.add(carrier);
		}

		return output;
	}

	
	// Find out if the specified carrier exists in the database
	// having the name and caption supplied.
	public static boolean hasCarrier(String name, String caption) {
		boolean has = false;
		
		ArrayList<Carrier> carriers = loadCarriers();
		for (int i = 0; i < carriers.size(); i++) {
			Carrier carrier = carriers.get(i);
			// Both arguments must fit the same carrier, and each may be either its code or its
			// display name.
			if ((carrier.carrierCode.equals(name) || carrier.displayName.equals(name)) && (carrier.carrierCode.equals(caption) || carrier.displayName.equals(caption))) {
				has = true;
				break;
			}
		}
		
		return has;
	}

	
	@Override
	public String toString() {
		// Falls back to the code when the display name is empty.
		if (this.displayName.equals("")) {
			return this.carrierCode;
		}
		return this.displayName; 
	}

}//class
