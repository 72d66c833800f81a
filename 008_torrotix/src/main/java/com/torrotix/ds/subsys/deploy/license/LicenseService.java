package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface LicenseService {

    /**
     * Length of the evaluation period. The unit is not stated here.
     */
    public static final int EVAL_PERIOD = 60;

    /**
     * Returns true if a server/floating license is available.
     * @return True if a server/floating license is available.
     */
    boolean isServerLicensed();

    /**
     * A version of {@link #assertAgentsLicensed(UUID, boolean, java.util.List, boolean)}
     * that supports varargs or single values.
     */
    void assertAgentsLicensed(UUID requestId, Agent... agents);

    /**
     * Returns true if UCD is running in evaluation mode
     * @return
     */
    boolean isInEvalMode();

    /**
     * Gets the deadline for the eval date
     * @return
     */
    Date getEvalEndDate();

    /**
     * Checks licensing for the given agents under one request id. The deploy request runner passes
     * false for both requireVM and requireZ.
     */
    void assertAgentsLicensed(UUID requestId, boolean requireVM, List<Agent> authAgents, boolean requireZ);

    void assertServerLicensed();

    /**
     * Takes the server license type whose record should be written.
     */
    void updateServerIlmtFile(UCDLicenseType licenseType);

    /**
     * Updates the server's license to the specified new value.  Will make all
     * required checks to ensure that the license is properly entered and
     * will return the new value.
     *
     * @param licenseType The new value requested
     * @return The actual value that the server is now licensed as.
     */
    UCDLicenseType updateServerLicense(UCDLicenseType licenseType);
}
