/*
 * Service rows for one carrier are read from the main database's carrierservice table, ordered by
 * baseservicecode, and turned into CarrierService objects. Each object's label is what gets
 * displayed, and listForCarrier shortens a label that starts with the carrier's name.
 */
package com.telvatec.sqbx.model;

import android.database.Cursor;

import com.telvatec.sqbx.database.DatabaseManager;

import java.util.ArrayList;

public class CarrierService {
	public Integer serviceId = null;
	public String serviceCode = null;
	public String description = null;
	public String receiptField = null;
	public String value = null;
	public String carrierCode = null;
	public String baseServiceCode = null;

	// This a derived property that is not stored in the DB
	// it is only used as the value displayed in the spinner
	// used for selecting service types.
	public String label = null;

	public CarrierService() {
		this(false);
	}


	public static CarrierService fromCursor(Cursor c){
		CarrierService carrierservice = new CarrierService();
		carrierservice.serviceId = c.getInt(c.getColumnIndexOrThrow("carrierserviceid"));
		carrierservice.serviceCode = c.getString(c.getColumnIndexOrThrow("servicecode"));
		carrierservice.description= c.getString(c.getColumnIndexOrThrow("description"));
		carrierservice.receiptField= c.getString(c.getColumnIndexOrThrow("receiptfield"));
		carrierservice.value= c.getString(c.getColumnIndexOrThrow("value"));
		carrierservice.carrierCode= c.getString(c.getColumnIndexOrThrow("carriercode"));
		carrierservice.baseServiceCode= c.getString(c.getColumnIndexOrThrow("baseservicecode"));
		// The label starts as the description, and listForCarrier may trim it.
		carrierservice.label = carrierservice.description;

		return carrierservice;
	}


	public static ArrayList<CarrierService> listForCarrier(Carrier carrier) {
		ArrayList<CarrierService> output = new ArrayList<CarrierService>();

		// A null carrier gives an empty list without querying.
		if (carrier == null) {
			return output;
		}

		Cursor c = DatabaseManager.mainDb.query("carrierservice",
				null,
				"carriercode = ?",
				new String[] { carrier.carrierCode },
				null, null,
				"baseservicecode");
		
		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				CarrierService carrierList = CarrierService.fromCursor(c);
				// The prefix test uses the display name, or the code when that is blank, and
				// compares both in lower case.
				String displayName = (carrier.displayName.isEmpty() ? carrier.carrierCode : carrier.displayName).toLowerCase();
				// Only the first word is removed: for carrier "Rail", "Rail Express" becomes
				// "Express". A label with no space is kept whole, since indexOf gives -1 and
				// substring(0) returns all of it.
				if (carrierList.label.toLowerCase().indexOf(displayName) == 0) {
					carrierList.label = carrierList.label.substring(carrierList.label.indexOf(" ") + 1);
				}
				output.add(carrierList);

				c.moveToNext();
			}
		}
		if (c != null) c.close();
		
		return output;
	}
	

	/**
	 * With useDefaults, every field, label included, is an empty string or zero.
	 */
	public CarrierService(boolean useDefaults) {
		if (useDefaults) {
			this.serviceId = 0;
			this.serviceCode = "";
			this.description = "";
			this.receiptField = "";
			this.value = "";
			this.carrierCode = "";
			this.baseServiceCode = "";
			this.label = "";
		}
	}
	

	@Override
	public String toString() {
		return this.label;
	}

}//class
