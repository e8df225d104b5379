/*
 * Mutable record of a printer's name, address, type and extra string, plus a map of named
 * attributes. Every accessor reads or writes these fields directly.
 */
package com.telvatec.sqbx.utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class PrinterProfile
{
    String name;
    String address;
    String type;
    String extra;

    /**
     * putAttribute replaces any earlier value under the same name. getAttributes returns this same
     * map, so changes a caller makes show up here.
     */
    HashMap<String, String> attributes;

    /**
     * Static and shared by every caller, and it starts empty.
     */
    public static ArrayList<PrinterProfile> instances = new ArrayList<>();

    public PrinterProfile()
    {
        attributes = new HashMap<>();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void putAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public HashMap<String, String> getAttributes()
    {
        return attributes;
    }
}
