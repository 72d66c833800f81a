/*
 * Registers apps and looks them up by name or as a whole collection.
 */
package com.torrotix.air.devilfish.common;

import java.util.Collection;

public interface SaAppRegistry {
    public void addApp(SaApp app);

    public SaApp getAppForName(String appName);

    public Collection<SaApp> getAllApps();
}
