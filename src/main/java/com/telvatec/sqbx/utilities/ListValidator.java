/*
 * Package-private contract that gives a yes/no verdict on a list of strings.
 */
package com.telvatec.sqbx.utilities;

import java.util.ArrayList;

interface ListValidator {
    boolean validate(ArrayList<String> prices);
}
