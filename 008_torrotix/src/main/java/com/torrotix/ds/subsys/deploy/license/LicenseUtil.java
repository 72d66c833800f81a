/*
 * Declares what a license provider offers for server and agent licensing. That covers its
 * connection to a license source, refreshing and finding server licenses, taking and giving back a
 * server license, releasing agent licenses, listing checked-out floating license ids, and building
 * a task that licenses one agent.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.Set;
import java.util.UUID;

/**
 * Defines a utility class for adding and returning licenses.
 */
public interface LicenseUtil {

    /**
     * Comma-separated list of architecture names held as a default value; this interface itself
     * never reads it.
     */
    public static final String UNSUPPORTED_ARCH_PROP_DEFAULT = "s390x,s390,ppc64le";

    public boolean isConnected();

    public void reconnect();

    public void refreshServerLicense();

    public void refreshAgentLicenses();

    public UCDLicenseType getServerPrimaryLicense(String serverId);

    public UCDLicenseType findServerLicenseType(String serverId);

    public UCDLicenseType findServerLicenseType(String serverId, UCDLicenseType currentLicense);

    public UCDLicenseType licenseServer(String serverId, UCDLicenseType newLicense);

    public void unlicenseServer(String serverId, UCDLicenseType oldLicense);

    public void unlicenseAgent(Agent agent);

    Set<UUID> getIdsForCheckedOutFloatingLicenses();

    Runnable buildLicenser(final Agent agent, final UCDLicenseType requiredType, final UUID requestId);

    /**
     * LicenseException is checked, so every caller of returnLicense must catch or declare it, even
     * with an implementation that never throws.
     */
    void returnLicense(UUID id, UCDLicenseType licenseType) throws LicenseException;
}
