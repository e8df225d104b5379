/*
 * Callback for passing a text notice to whoever registered for it.
 */
package com.telvatec.receive.main;

public interface SyncMessageListener {
    public void onNotice(String msg);
}
