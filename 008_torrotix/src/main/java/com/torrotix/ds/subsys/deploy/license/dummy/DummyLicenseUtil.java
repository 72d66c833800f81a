/*
 * A LicenseUtil that checks out nothing. Every lookup or licensing call answers DISABLED, whatever
 * server id or requested type it gets. Every release, return and agent refresh does nothing. Both
 * reconnect and refreshServerLicense write DISABLED as the primary and the backup server license
 * type into the shared SystemConfiguration singleton. isConnected always reports false, even right
 * after reconnect, so a caller that tests the connection never sees this one as connected.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * This implementation of LicenseUtil doesn't actually check anything out, it is specifically for
 * when UCD is running without the intention of doing license checks.
 *
 */
public class DummyLicenseUtil implements LicenseUtil {


    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void reconnect() {
        // Opens no connection; it only resets both stored license types, exactly as
        // refreshServerLicense does.
        SystemConfiguration.getInstance().setServerLicenseType(UCDLicenseType.DISABLED);
        SystemConfiguration.getInstance().setServerLicenseBackupType(UCDLicenseType.DISABLED);
    }

    @Override
    public void refreshServerLicense() {
        SystemConfiguration.getInstance().setServerLicenseType(UCDLicenseType.DISABLED);
        SystemConfiguration.getInstance().setServerLicenseBackupType(UCDLicenseType.DISABLED);
    }

    @Override
    public void refreshAgentLicenses() {
        // no op
    }

    @Override
    public UCDLicenseType getServerPrimaryLicense(String serverId) {
        return UCDLicenseType.DISABLED;
    }

    @Override
    public UCDLicenseType findServerLicenseType(String serverId) {
        return UCDLicenseType.DISABLED;
    }

    @Override
    public UCDLicenseType findServerLicenseType(String serverId, UCDLicenseType currentLicense) {
        return UCDLicenseType.DISABLED;
    }

    @Override
    public UCDLicenseType licenseServer(String serverId, UCDLicenseType newLicense) {
        // newLicense is ignored, including when it is null, so the caller always learns the server
        // is DISABLED.
        return UCDLicenseType.DISABLED;
    }

    @Override
    public void unlicenseServer(String serverId, UCDLicenseType oldLicense) {
        // no op
    }

    @Override
    public void unlicenseAgent(Agent agent) {
        // no op
    }

    @Override
    public Set<UUID> getIdsForCheckedOutFloatingLicenses() {
        // The empty set from Collections.emptySet is immutable, so a caller that tries to add to
        // it gets UnsupportedOperationException.
        return Collections.emptySet();
    }

    @Override
    public Runnable buildLicenser(Agent agent, UCDLicenseType desiredType, UUID requestId) {
        // The agent, type and request id are not captured, and running the returned task has no
        // effect.
        return () -> {
            // no op
        };
    }

    @Override
    public void returnLicense(UUID id, UCDLicenseType licenseType) throws LicenseException {
        // no op
    }
}
