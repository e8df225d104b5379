/*
 * Declares one package-private action that takes no arguments and returns nothing.
 */
package com.telvatec.sqbx.utilities;

interface Callback {
    void run();
}
