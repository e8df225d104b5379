/*
 * Loads label templates from the zpltemplates table of the main database and fills them in for a
 * receipt. findTemplate may prefix the requested name, depending on how many templates exist, and
 * matches it with or without a ".zpl" suffix. fillTemplate gathers values from the receipt's line
 * items, package record, route and the current time into an ordered tag map. It adds display
 * labels from the global custom field list, then replaces each bracketed tag in the template text
 * in map order.
 */
package com.telvatec.sqbx.model;

import android.content.res.Resources;
import android.database.Cursor;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.CustomField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class LabelTemplate {

    /*** Database Fields ***/

    public Integer templateId = null;
    /**
     * contents holds the template text with bracketed tags; fillTemplate reads it but does not
     * change it.
     */
    public String name = null, contents = null;


    // Constructor
    public LabelTemplate() {
        this(false);
    }

    /**
     * Without populate, all three fields stay null until fromCursor fills them.
     */
    public LabelTemplate(boolean populate) {
        // Default values for an empty template.
        if (populate) {
            templateId = 0;
            name = "";
            contents = "";
        }
    }


    // Recreate label template entity.
    public static LabelTemplate fromCursor(Cursor cursor) {
        // Expects the cursor on a row with templateid, name and contents columns; a missing column
        // throws.
        LabelTemplate template = new LabelTemplate();

        // Get values from cursor.
        template.templateId = cursor.getInt(cursor.getColumnIndexOrThrow("templateid"));
        template.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        template.contents = cursor.getString(cursor.getColumnIndexOrThrow("contents"));

        return template;
    }


    // Find label template entity by name in database.
    static public LabelTemplate findByName(String name) {
        // An empty prefix never changes the name, so this looks up the name exactly as given.
        return LabelTemplate.findTemplate(name, "", false);
    }

    // Find label template entity by name in database.
    static public LabelTemplate findTemplate(String name, String namePrefix, boolean forcePrefix) {
        LabelTemplate template = null;
        // A null or empty name returns null without querying the database.
        if (name == null || name.isEmpty()) return template;

        // Count the available templates.
        int numTemplates = 0;
        // The count is skipped when the prefix is forced, since it could not change the outcome.
        if (!forcePrefix) {
            Cursor cursor = DatabaseManager.mainDb.rawQuery("SELECT COUNT(1) AS count FROM zpltemplates", null);
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    numTemplates = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                }
                cursor.close();
            }
        }

        // Prefix the name unless exactly one template is available or the prefix is forced.
        if (forcePrefix || numTemplates != 1) {
            // Example: name "Small" with prefix "Store" and three templates gives "Store Small";
            // with exactly one template the name stays "Small". A count of 0, including a null
            // cursor, also adds the prefix.
            if (!namePrefix.isEmpty()) {
                name = namePrefix + " " + name;
            }
        }

        // Get template from database.
        Cursor cursor = DatabaseManager.mainDb.rawQuery("SELECT * FROM zpltemplates WHERE name = ? OR name = ?", new String[]{name, name + ".zpl"});
        // Matches the name alone or with ".zpl" appended; no match returns null.
        if (cursor != null && cursor.moveToFirst()) {
            // When several rows match, each overwrites the one before, so the last row read is
            // returned.
            while (!cursor.isAfterLast()) {
                template = fromCursor(cursor);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return template;
    }


    // Fill in a label template.
    public String fillTemplate(Receipt receipt, Route route, String trackBarcode, Resources resources) {
        // Get special fields.
        String[] userFields = {"", "", "", "", "", "", ""};
        // Seven userFields slots hold UserField1 to UserField7, and every value defaults to an
        // empty string.
        String myList = "", myList2 = "", PONumber = "", shipmentNumber = "";
        for (com.telvatec.sqbx.model.CustomField field : receipt.lineItems) {
            if (field.name.startsWith("UserField")) {
                // "UserField3" yields the suffix "3" and slot 2.
                userFields[Integer.parseInt(field.name.substring(9)) - 1] = field.value;
                continue;
            } else if (field.name.equals("My List")) {
                myList = field.value;
                continue;
            } else if (field.name.equals("My List2")) {
                myList2 = field.value;
                continue;
            } else if (field.name.equals("PO Number")) {
                PONumber = field.value;
                continue;
            } else if (field.name.equals("Shipment Number")) {
                shipmentNumber = field.value;
            }
        }

        // No null values.
        if (receipt.packageInfo == null) receipt.packageInfo = new PackageRecord(true);

        // Fill-in tags.
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, which fixes the order in which the replacements run
        // at the end.
        tags.put("[track_barcode]", trackBarcode);
        tags.put("[charges]", receipt.charges.toString());
        tags.put("[weight]", receipt.weight.toString());
        tags.put("[putawayloc]", receipt.location);
        tags.put("[description]", receipt.packageInfo.description);
        tags.put("[damageinfo]", receipt.packageInfo.damageInformation);
        tags.put("[recipientemail]", receipt.recipientEmail);
        tags.put("[recipientcell]", receipt.recipientCell);
        tags.put("[recipientname]", receipt.packageInfo.recipientName);
        tags.put("[mailboxno]", receipt.packageInfo.mailboxNumber);
        tags.put("[recipientlocation]", receipt.packageInfo.recipientLocation);
        tags.put("[consignor]", receipt.packageInfo.senderName);
        tags.put("[userfield1]", userFields[0]);
        tags.put("[userfield2]", userFields[1]);
        tags.put("[userfield3]", userFields[2]);
        tags.put("[userfield4]", userFields[3]);
        tags.put("[userfield5]", userFields[4]);
        tags.put("[userfield6]", userFields[5]);
        tags.put("[userfield7]", userFields[6]);
        tags.put("[mylistvalue]", myList);
        tags.put("[mylistvalue2]", myList2);
        tags.put("[ponumber]", PONumber);
        tags.put("[shipmentnumber]", shipmentNumber);
        tags.put("[carrier]", receipt.packageInfo.carrierName);
        tags.put("[trackingnumber]", receipt.packageInfo.trackingNumber);

        // Construct the tracking date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Uses the device time at the moment of filling, not a time stored on the receipt.
        tags.put("[track_date]", formatter.format(new Date()));

        // A null route fills the route tag with an empty string.
        if (route == null) tags.put("[track_route]", "");
        else tags.put("[track_route]", route.name);

        // Get custom field values.
        String charges_field = "", weight_field = "", putawayloc_field = "", description_field = "", damageinfo_field = "", recipientemail_field = "", recipientcell_field = "", recipientname_field = "", mailboxno_field = "", recipientlocation_field = "", consignor_field = "";
        // Every label defaults to empty, so the tag of a field absent from CustomField.instances
        // is removed from the template rather than left in it.
        String[] userFieldFields = {"", "", "", "", "", "", ""};
        String mylistvalue_field = "", mylistvalue2_field = "", shipmentnumber_field = "", carrier_field = "";
        for (int i = 0; i < CustomField.instances.size(); i++) {
            CustomField customField = CustomField.instances.get(i);

            // Get label.
            String label;
            // A field with a maximum length of 1 uses its hint as the label; every other field
            // uses its localized name.
            if (customField.getMaxLength() == 1) {
                label = customField.getHint();
            } else {
                label = customField.getLocalizedName();
            }

            // Update label.
            String name = customField.name;
            if (name.equals("Charges")) {
                charges_field = label;
            } else if (name.equals("Weight")) {
                weight_field = label;
            } else if (name.equals("Storage Location")) {
                putawayloc_field = label;
            } else if (name.equals("Description")) {
                description_field = label;
            } else if (name.equals("Damages")) {
                damageinfo_field = label;
            } else if (name.equals("EMail")) {
                recipientemail_field = label;
            } else if (name.equals("Cell")) {
                recipientcell_field = label;
            } else if (name.equals("Recipient Name")) {
                recipientname_field = label;
            } else if (name.equals("Mailbox Number")) {
                mailboxno_field = label;
            } else if (name.equals("Location")) {
                recipientlocation_field = label;
            } else if (name.equals("Consignor")) {
                consignor_field = label;
            } else if (name.startsWith("UserField")) {
                // Same slot rule as the line items: "UserField7" goes to slot 6.
                int fieldIdx = Integer.parseInt(name.substring(9)) - 1;
                userFieldFields[fieldIdx] = label;
            } else if (name.equals("My List")) {
                mylistvalue_field = label;
            } else if (name.equals("My List2")) {
                mylistvalue2_field = label;
            } else if (name.equals("PO Number")) {
                // PO Number has no field tag.
            } else if (name.equals("Shipment Number")) {
                shipmentnumber_field = label;
            } else if (name.equals("Carrier")) {
                carrier_field = label;
            }
        }

        // Add custom field values to tags.
        tags.put("[charges_field]", charges_field);
        tags.put("[weight_field]", weight_field);
        tags.put("[putawayloc_field]", putawayloc_field);
        tags.put("[description_field]", description_field);
        tags.put("[damageinfo_field]", damageinfo_field);
        tags.put("[recipientemail_field]", recipientemail_field);
        tags.put("[recipientcell_field]", recipientcell_field);
        tags.put("[recipientname_field]", recipientname_field);
        tags.put("[mailboxno_field]", mailboxno_field);
        tags.put("[recipientlocation_field]", recipientlocation_field);
        tags.put("[consignor_field]", consignor_field);
        tags.put("[userfield1_field]", userFieldFields[0]);
        tags.put("[userfield2_field]", userFieldFields[1]);
        tags.put("[userfield3_field]", userFieldFields[2]);
        tags.put("[userfield4_field]", userFieldFields[3]);
        tags.put("[userfield5_field]", userFieldFields[4]);
        tags.put("[userfield6_field]", userFieldFields[5]);
        tags.put("[userfield7_field]", userFieldFields[6]);
        tags.put("[mylistvalue_field]", mylistvalue_field);
        tags.put("[mylistvalue2_field]", mylistvalue2_field);
        tags.put("[shipmentnumber_field]", shipmentnumber_field);
        tags.put("[carrier_field]", carrier_field);

        // Add tracking number.
        tags.put("[trackingnumber_field]", resources.getString(R.string.receive_tracking_number));

        // Fill-in the tags.
        String filledTemplate = contents;
        // Each tag is replaced at every occurrence, in map order. A value that contains a tag
        // inserted later in the map gets that tag filled as well.
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            filledTemplate = filledTemplate.replace(tag.getKey(), tag.getValue());
        }
        return filledTemplate;
    }

}
