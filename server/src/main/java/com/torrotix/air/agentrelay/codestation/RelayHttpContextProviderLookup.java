/*
 * Static holder for the single provider set by the service constructor; accessors are synchronized
 * and the class cannot be instantiated.
 */
package com.torrotix.air.agentrelay.codestation;

class RelayHttpContextProviderLookup {
    
    private static RelayHttpContextProvider provider;
    
    static synchronized RelayHttpContextProvider get() {
        return provider;
    }
    
    static synchronized void set(RelayHttpContextProvider prov) {
        provider = prov;
    }
    
    private RelayHttpContextProviderLookup() {
        throw new UnsupportedOperationException();
    }
}
