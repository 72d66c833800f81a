package com.torrotix.ds.rcl;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A License Service for RC Licensing
 */
public class RCLLicenseService implements LicenseService {

    private static final Logger log = Logger.getLogger(RCLLicenseService.class);

    /**
     * Relative paths, resolved against the process working directory.
     */
    private static final String SRC_BASE_PATH = "../ilmt";
    private static final String DEST_BASE_PATH = "../properties/version";

    /**
     * Path to the (.swtag file) which is used for PVU/VIRTUAL server licensing
     */
    private static final String ILMT_PVU_FILE_PATH = "IBM_TorroTix_Deploy_Virtual_Server-6.1.0.swtag";

    /**
     * Path to the (.swtag file) which is used for AUTHORIZED server licensing
     */
    private static final String ILMT_AUTHORIZED_FILE_PATH = "IBM_TorroTix_Deploy_Server-6.1.0.swtag";

    /**
     * Path to the (.swtag file) which is used for FLOATING server licensing
     */
    private static final String ILMT_FLOATING_FILE_PATH = "IBM_TorroTix_Deploy_Server-6.1.0.swtag";


    /**
     * Path to the (.swtag file) which is used for PATTERNS server licensing
     */
    private static final String ILMT_PATTERNS_FILE_PATH = "IBM_TorroTix_Deploy_Server-6.1.0.swtag";



    /**
     * Checks whether the server has a license type other than NONE.
     *
     * @return True if the server is licensed.
     */
    @Override
    public boolean isServerLicensed() {
        // Anything other than NONE counts, including DISABLED.
        return SystemConfiguration.getInstance().getServerLicenseType() != UCDLicenseType.NONE;
    }

    /**
     * Facilitates checking the primary server license type in association with the passed in agent
     * and detecting eval mode status if needed.
     *
     * @param requestId
     * @param agents
     *     the agent to be checked for licensing
     */
    @Override
    public void assertAgentsLicensed(UUID requestId, Agent... agents) {
        // Uses the primary license type and tries to license agents when floating.
        assertAgentsLicensed(requestId, false, Arrays.asList(agents), true);
    }

    /**
     * Checks whether the unlicensed server is still within its eval period.
     *
     * @return True if the server is currently in eval mode.
     */
    @Override
    public boolean isInEvalMode() {
        boolean result = false;
        if (!isServerLicensed()) {
            Date evalEndDate = getEvalEndDate();
            if (evalEndDate != null) {
                // Stays false when the end date is null, i.e. when the install date is unknown or
                // not yet past.
                result = new Date().before(evalEndDate);
            }
        }

        return result;
    }

    /**
     * Gets the date when eval mode ends for this server.
     *
     * @return The date when eval mode ends for this server, or null if the install date is unknown or in the future.
     */
    @Override
    public Date getEvalEndDate() {
        Date result = null;
        Date installDate = SystemConfiguration.getInstance().getServerInstallDate();
        if (installDate != null && installDate.before(new Date())) {
            // Long arithmetic is required: 60 days is 5,184,000,000 ms, which exceeds the int
            // maximum of 2,147,483,647.
            final long MS_PER_DAY = 24 * 60 * 60 * 1000L;
            result = new Date(installDate.getTime() + 60 * MS_PER_DAY);
        }

        return result;
    }

    /**
     * Facilitates checking the primary server license type in association with the passed in agent
     * and detecting eval mode status if needed.
     *
     * @param requestId
     * @param useSecondary
     * @param agents
     *     the agents to check licensing for
     */
    private void assertAgentsLicensed(UUID requestId, boolean useSecondary, List<Agent> agents) {
        assertAgentsLicensed(requestId, useSecondary, agents, true);
    }

    /**
     * Facilitates checking the primary server license type in association with the passed in agent
     * and detecting eval mode status if needed.
     *
     * @param requestId
     * @param useSecondary
     * @param agents
     *     the agents to check licensing for
     * @param attemptLicense
     */
    @Override
    public void assertAgentsLicensed(UUID requestId,
                                     boolean useSecondary,
                                     List<Agent> agents, boolean attemptLicense) {
        UCDLicenseType serverType;
        // useSecondary selects the backup license type, which the SERVER_PATTERNS branch relies
        // on.
        if(!useSecondary) {
            serverType = SystemConfiguration.getInstance().getServerLicenseType();
        }
        else {
            serverType = SystemConfiguration.getInstance().getServerLicenseBackupType();
        }

        // Nothing is licensed here. All unlicensed agents are listed in one exception instead of
        // failing at the first one.
        if (serverType == UCDLicenseType.SERVER_AUTHORIZED) {
            boolean allLicensed = true;
            StringBuilder builder = new StringBuilder();
            for (Agent agent : agents) {
                if (!agent.isLicensed()) {
                    allLicensed = false;
                    builder.append(agent.getName()).append(" - ").append(agent.getId()).append("\n");
                }
            }
            if (!allLicensed) {
                throw new TranslatableException("The following Agents are unlicensed:\n%s", builder.toString());
            }
        }
        else if (serverType == UCDLicenseType.SERVER_FLOATING) {
            // With attemptLicense false, floating mode neither checks nor licenses agents.
            if (attemptLicense) {
                for (Agent agent : agents) {
                    if (!agent.isLicensed()) {
                        UCDLicenseType desiredType;
                        if (agent.isZOSAgent()) {
                            desiredType = UCDLicenseType.ZOS_FLOATING;
                        }
                        else {
                            desiredType = UCDLicenseType.FLOATING;
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Licensing agent " + agent.getName() + " asynchronously");
                        }
                        // Licensing is queued to run only after the caller's transaction commits.
                        // This method returns without knowing whether it succeeded.
                        UDTxManagerLookup.get().queuePostCommitWork(
                                LicenseServiceLookup.getLicenseUtil().buildLicenser(agent, desiredType, requestId));
                    }
                }
            }
        }
        else if(serverType == UCDLicenseType.SERVER_PVU || serverType == UCDLicenseType.DISABLED) {
            // let it fly
        }
        else if (serverType == UCDLicenseType.SERVER_PATTERNS) {
            // Re-checks the same agents against the backup type, with licensing attempts enabled.
            assertAgentsLicensed(requestId, true, agents);
        }
        else if (useSecondary || isInEvalMode()) {
            if(useSecondary) {
                throw new TranslatableException("Server License Type does not support all agents. " +
                        "No Backup License Type found.");
            }
        } else {
            throw new TranslatableException("Server is not licensed!");
        }
    }

    /**
     * Facilitates checking the license validity for a server.
     *
     * @throws TranslatableException The server is neither licensed nor in eval mode.
     */
    @Override
    public void assertServerLicensed() {
        if (!isServerLicensed() && !isInEvalMode()) {
            throw new TranslatableException("The server is currently not licensed.");
        }
    }

    /**
     * Copies (inits) the ILMT file to the server ilmt dir based on supplied license type.
     *
     * @param licenseType the type of license.
     */
    private void copyServerIlmtFile(UCDLicenseType licenseType) {
        final File srcBase = new File(SRC_BASE_PATH);
        final File destBase = new File(DEST_BASE_PATH);
        String srcFilePath = null;

        // AUTHORIZED, FLOATING and PATTERNS use the same tag file, and only PVU differs. DISABLED
        // and NONE copy nothing, so after a clean the directory stays empty.
        switch (licenseType) {
        case SERVER_AUTHORIZED:
            srcFilePath = ILMT_AUTHORIZED_FILE_PATH;
            break;
        case SERVER_FLOATING:
            srcFilePath = ILMT_FLOATING_FILE_PATH;
            break;
        case SERVER_PVU:
            srcFilePath = ILMT_PVU_FILE_PATH;
            break;
        case SERVER_PATTERNS:
            srcFilePath = ILMT_PATTERNS_FILE_PATH;
            break;
        case DISABLED:
        case NONE:
            log.debug("no ILMT file needed for mode: " + licenseType.toString());
            break;
        default:
            throw new RuntimeException("Server cannot be of type " + licenseType.toString());
        }

        if (srcFilePath != null) {
            File srcFile = new File(srcBase, srcFilePath);
            File destFile = new File(destBase, srcFilePath);
            // A missing source file is skipped silently, and a failed copy is only logged.
            if (srcFile.exists()) {
                try {
                    FileUtils.copyFile(srcFile, destFile);
                } catch (IOException e) {
                    log.error("Could not copy ILMT file", e);
                }
            }
        }
    }

    /**
     * Empties all files from the ("../properties/version") for use with ilmt.
     */
    private void cleanServerIlmtFileDir() {
        final File path = new File(DEST_BASE_PATH);
        // Deletes every file in the directory, not only tag files.
        Iterator<File> itr = FileUtils.getDirectoryFiles(path);
        while (itr.hasNext()) {
            File toDelete = itr.next();
            log.debug("Deleting file: " + toDelete.getAbsolutePath());
            FileUtils.deleteFile(toDelete);
        }
    }

    /**
     * Updates the ServerIlmt file for a given license type.
     *
     * @param licenseType The license type for which to update the ILMT file.
     */
    @Override
    public void updateServerIlmtFile(UCDLicenseType licenseType) {
        // Cleaning first leaves only the file for the new type in place.
        cleanServerIlmtFileDir();
        copyServerIlmtFile(licenseType);
    }

    @Override
    public UCDLicenseType updateServerLicense(UCDLicenseType newLicense) {
        String serverId = SystemConfiguration.getInstance().getServerUniqueId();
        // The server is unlicensed for every new type before any checkout.
        LicenseServiceLookup.getLicenseUtil().unlicenseServer(serverId, newLicense);
        // Only these three types check out a license here. Other types are returned unchanged.
        if (newLicense == UCDLicenseType.SERVER_AUTHORIZED
                || newLicense == UCDLicenseType.SERVER_PVU
                || newLicense == UCDLicenseType.SERVER_PATTERNS) {
            try {
                RCLManager.getInstance().getAndCheckoutLicense(serverId, newLicense.getFeatureString());
            }
            catch (UCDLicenseException e) {
                // The failure is recorded in its own transaction. The server is already unlicensed
                // by this point, so the caller gets NONE. If writing the log entry throws, that
                // exception escapes instead of a return value.
                try {
                    TxManager txman = UDTxManagerLookup.get();
                    txman.begin();
                    try {
                        getLicenseFactory().createLicenseLogEntry(
                                "Unable to license server: " + serverId + "\r\n"
                                        + e.getMessage());
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }
                }
                finally {
                    log.error(e);
                    newLicense = UCDLicenseType.NONE;
                }
            }
        }

        return newLicense;
    }

    private LicenseFactory getLicenseFactory() {
        return FactoryLookup.getLicenseFactory();
    }
}
