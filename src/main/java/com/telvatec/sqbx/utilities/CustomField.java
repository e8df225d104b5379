/*
 * Describes configurable fields and keeps them in a shared static list that findField searches by
 * exact name, returning the first match or null. With sourceOnly, the found field's columnSpec is
 * overwritten from a lazily built table of three-string mappings. Names with no entry get a
 * {"customfield", name, name} fallback instead. The shared instance itself is changed, so every
 * later caller sees the new columnSpec. loadDefaultValue fills localizedName from an Android
 * string resource, falling back to name.
 */
package com.telvatec.sqbx.utilities;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomField
{
    /**
     * An empty or null list makes findField return null without touching any mapping.
     */
    public static ArrayList<CustomField> instances = new ArrayList<>();
    public String		name;
    public String		localizedName;
    public int 		type;
    public String 		hint;
    public String 		description;
    public int 		minLength;
    public int 		maxLength;
    public int			inputType;
    public int			sortOrder;
    public String[] 	columnSpec;

    public static CustomField findField(String name, boolean sourceOnly)
    {
        CustomField field = null;
        if (instances != null && instances.size() > 0)
        {
            for (int c = 0; c <instances.size() && field == null; c++)
                if (instances.get(c).name.equals(name))
                    field = instances.get(c);
            if (field != null && sourceOnly)
            {
                field.columnSpec = lookupMapping(name);
                if (field.columnSpec == null) field.columnSpec = new String[]{"customfield", field.getName(), field.getName()};
            }
        }
        return field;
    }

    public static Map<String, String[]> fieldMappings = null;
    /**
     * Builds the table on first use; keys match case-sensitively, so "Email" finds nothing while
     * "EMail" does, and unknown names give null.
     */
    public static String[] lookupMapping(String fieldName)
    {
        if (fieldMappings == null) fieldMappings = buildMappings();
        return (fieldMappings.containsKey(fieldName) ? fieldMappings.get(fieldName) : null);
    }

    private static Map<String, String[]> buildMappings()
    {
        // Each value holds three strings: a group ("package" or "contact"), a column expression,
        // and a third entry that is empty for every package field except Consignor.
        Map<String, String[]> mapping = new HashMap<>();

        mapping.put("Location"          ,   new String[] {"package", "p.recipient_location", ""});
        mapping.put("Recipient Name"    ,   new String[] {"package", "p.recipient_name", ""});
        mapping.put("Sender Email"      ,   new String[] {"package", "p.sender_email", ""});
        mapping.put("Sender Cell"       ,   new String[] {"package", "p.sender_cell", ""});
        mapping.put("Mailbox Number"    ,   new String[] {"package", "p.mailboxno", ""});
        mapping.put("Description"       ,   new String[] {"package", "p.description", ""});
        mapping.put("Damages"           ,   new String[] {"package", "p.damageinformation", ""});
        mapping.put("Consignor"         ,   new String[] {"package", "p.sender_name", "consignor"});

        mapping.put("Storage Location"  ,   new String[] {"package", "r.location", ""});
        mapping.put("Weight"            ,   new String[] {"package", "r.weight", ""});
        mapping.put("Charges"           ,   new String[] {"package", "r.charges", ""});

        mapping.put("EMail"             ,   new String[] {"contact", "email", "email"});
        mapping.put("Cell"              ,   new String[] {"contact", "cell", "cell"});

        return mapping;
    }

    public int getType() {return type;}
    public void setType(int type) {this.type = type;}

    public void loadDefaultValue(Resources resources)
    {
        // The resource name is the lowercased field name with spaces turned into underscores, so
        // "Sender Email" looks up default_custom_sender_email; getIdentifier returns 0 when no
        // such string exists, and then the plain name is used.
        int resourceId = resources.getIdentifier("default_custom_" + getName().toLowerCase().replace(" ", "_"), "string", "com.telvatec.sqbx");
        localizedName = (resourceId == 0 ? name : resources.getString(resourceId));
    }
    public void setName(String name) {this.name = name;
        }
    public String getLocalizedName() {return localizedName;}
    public void setHint(String hint) {this.hint = hint;}
    public void setMinLength(int minLength) {this.minLength = minLength;}
    public String getName() {return name;}
    public void setMaxLength(int maxLength) {this.maxLength = maxLength;}
    public void setDescription(String description) {this.description = description;}
    public String getHint() {return hint;}
    public String getDescription() {return description;}
    public int getMinLength() {return minLength;}
    public int getMaxLength() {return maxLength;}
    /**
     * Fields with maxLength 1 show their hint instead of their name.
     */
    public String getDisplayName() {return (this.maxLength == 1 ? this.hint : this.name);}
}
