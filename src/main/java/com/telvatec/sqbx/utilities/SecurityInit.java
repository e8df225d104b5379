package com.telvatec.sqbx.utilities;

import java.security.Security;

import org.conscrypt.Conscrypt;

/**
 * Puts Conscrypt first among the security providers, once, so random keys and TLS connections come
 * from it. Safe to call any number of times.
 */
public class SecurityInit {
    public static synchronized void init() {
        if (Security.getProvider("Conscrypt") == null) {
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
    }
}
