package com.telvatec.sqbx.model;

import android.database.Cursor;

import com.telvatec.sqbx.database.DatabaseManager;

import java.util.ArrayList;

/**
 * A receipt with its package, custom fields and contacts, read from the "receipt", "package",
 * "customfield" and "contact" tables of the receipts database.
 */
public class Receipt {

    /*** Database Fields ***/

    // The receipt's "id" column: the server's number, or "disconnected<N>" for one made offline.
    public String receiptId = null;
    public String location = null;
    // Charges are stored in hundredths and read back as the amount, like the receive screen shows.
    public Double charges = null, weight = null;
    public String recipientEmail = "", recipientCell = "";
    public PackageRecord packageInfo = null;
    public ArrayList<CustomField> lineItems = null;


    // Load a receipt by its internalid; null when there is none.
    public static Receipt loadById(Integer receiptInternalId) {
        Receipt receipt = null;
        Cursor cursor = DatabaseManager.receiptsDb.rawQuery("SELECT id, location, charges, weight FROM receipt WHERE internalid = ?", new String[] {receiptInternalId.toString()});
        if (cursor != null && cursor.moveToFirst()) {
            receipt = new Receipt();
            receipt.receiptId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            receipt.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
            receipt.charges = cursor.getDouble(cursor.getColumnIndexOrThrow("charges")) / 100;
            receipt.weight = cursor.getDouble(cursor.getColumnIndexOrThrow("weight"));
            receipt.packageInfo = PackageRecord.findByInternalId(receiptInternalId);
            receipt.lineItems = CustomField.listForReceipt(receiptInternalId);

            // Contact rows are typed 'email' or 'cell'.
            Cursor contacts = DatabaseManager.receiptsDb.rawQuery("SELECT type, content FROM contact WHERE receipt_internalid = ?", new String[] {receiptInternalId.toString()});
            if (contacts != null) {
                while (contacts.moveToNext()) {
                    String type = contacts.getString(contacts.getColumnIndexOrThrow("type"));
                    if ("email".equals(type)) receipt.recipientEmail = contacts.getString(contacts.getColumnIndexOrThrow("content"));
                    else if ("cell".equals(type)) receipt.recipientCell = contacts.getString(contacts.getColumnIndexOrThrow("content"));
                }
                contacts.close();
            }
        }
        if (cursor != null) cursor.close();
        return receipt;
    }
}
