/*
 * Gives scripts the stored server settings by calling the factory singleton's restore on every
 * call, with no caching in this class.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;

/*******************************************************************************
 * Helper class to look up the ServerSettings singleton.
 ******************************************************************************/
public final class ServerSettingsLookup {

    public static ServerSettings getCurrent() {
    	try {
            return ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            // Converts the checked PersistenceException into an unchecked
            // PersistenceRuntimeException, so callers need no throws clause.
            throw new PersistenceRuntimeException(e);
        }
    }

    private ServerSettingsLookup() {
        // private - cannot be instantiated.
    }
}
