/*
 * Custom field name and value pairs attached to a receipt are read from the receipts database, not
 * the main one, and returned as one list per receipt id.
 */
package com.telvatec.sqbx.model;

import android.database.Cursor;

import com.telvatec.sqbx.database.DatabaseManager;

import java.util.ArrayList;

public class CustomField {
	public Integer internalId = null;
	public Integer receiptInternalId = null;
	public String name = null;
	public String value = null;

	public CustomField() {
		this(false);
	}

	/**
	 * useDefaults gives empty strings and zero ids; otherwise every field stays null.
	 */
	public CustomField(boolean useDefaults) {
		if (useDefaults) {
			this.internalId = 0;
			this.receiptInternalId = 0;
			this.name = "";
			this.value = "";
		}
	}

	public static CustomField fromCursor(Cursor c) {
		CustomField customfield = new CustomField();
		customfield.internalId = c.getInt(c.getColumnIndexOrThrow("internalid"));
		customfield.receiptInternalId = c.getInt(c.getColumnIndexOrThrow("receipt_internalid"));
		customfield.name = c.getString(c.getColumnIndexOrThrow("name"));
		customfield.value = c.getString(c.getColumnIndexOrThrow("value"));

		return customfield;
	}

	public static ArrayList<CustomField> listForReceipt(Integer receiptId) {
		ArrayList<CustomField> output = new ArrayList<CustomField>();

		// A null, zero or negative id returns an empty list without running a query.
		if (receiptId == null || receiptId < 1) return output;

		String rawSql = "SELECT * FROM customfield WHERE receipt_internalid = ?";
		Cursor c = DatabaseManager.receiptsDb.rawQuery(rawSql, new String[] { receiptId.toString() });
		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				output.add(CustomField.fromCursor(c));
				c.moveToNext();
			}
		}
		if (c != null) c.close();

		return output;
	}

}
