/*
 * Package-private contract that turns a list of strings into one String.
 */
package com.telvatec.sqbx.utilities;

import java.util.ArrayList;

interface ListFormatter {
    String format(ArrayList<String> args);
}
