/*
 * Callback for passing a text status message to whoever registered for it.
 */
package com.telvatec.receive.main;

public interface SyncStatusListener {
    public void onMessage(String msg);
}
