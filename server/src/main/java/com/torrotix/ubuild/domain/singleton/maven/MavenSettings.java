package com.torrotix.ubuild.domain.singleton.maven;

import com.torrotix.ubuild.domain.singleton.Singleton;

/**
 * Encapsulates the Maven settings.
 */
public class MavenSettings
        extends Singleton {
    /**
     * Auto-generated version identifier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public MavenSettings() {
        super();
    }

    /**
     * Constructor
     * @param isNew true if the object is new
     */
    public MavenSettings(boolean isNew) {
        // false is used when the settings are rebuilt from stored XML.
        super(isNew);
    }
}
