/*
 * Wraps a list of Dimensions. The list stays null until set, and the setter and getter pass the
 * same reference without copying.
 */
package com.telvatec.sqbx.utilities;

import java.util.ArrayList;

public class ParcelSet {
    private ArrayList<Dimensions> parcels;

    public ArrayList<Dimensions> getParcels() {
        return parcels;
    }

    public void setParcels(ArrayList<Dimensions> parcels) {
        this.parcels = parcels;
    }
}
