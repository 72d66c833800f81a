/*
 * Finds build request log files under the "br" folder of the log directory, works out each request
 * id from the folders it sits in, and deletes the logs of ids that no longer restore from
 * persistence. buildRequestIds fills a set first, so each id is looked up once however many files
 * its folder holds. run then restores each id and removes its log file and, if left empty, that
 * file's folder. A persistence failure is rethrown unchecked and ends the run part way.
 */
package com.torrotix.ubuild.upgrade;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.services.logging.LogNamingHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DeletedBuildRequestLogCleanupUpgrade
implements InProcessOneTimeUpgrade {

    private static final Logger logger =
        Logger.getLogger(DeletedBuildRequestLogCleanupUpgrade.class);

    public void run() {
        logger.info("Starting '" + getName() + "'");

        String requestLogPath = LogNamingHelper.getInstance().getLogDirPath()
                + File.separator + "br";
        File requestLogDir = new File(requestLogPath);

        // Collect the ids of all build requests that have log files
        Set<Long> idSet = new HashSet<Long>();
        // Starting with an empty context means files lying directly in br give no id; only files
        // below at least one subfolder are counted.
        buildRequestIds(requestLogDir, "", idSet);
        logger.info("Found " + idSet.size() + " build request logs.");

        for (Long id : idSet) {
            BuildRequest request;

            try {
                request = BuildRequestFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }

            if (request == null) {
                logger.info("Request not found: " + id);
                // The path is rebuilt from the id by LogNamingHelper, not taken from the scan, so
                // only the file it names is removed and other files in the same folder stay.
                File requestLogFile = LogNamingHelper.getInstance()
                        .createAbsoluteRequestLogFile(id);
                logger.info("Deleting " + requestLogFile);

                File parentFile = requestLogFile.getParentFile();

                if (requestLogFile.exists()) {
                    logger.info("Deleting request log for request " + id);
                    requestLogFile.delete();
                }

                // list() returns null when the parent is not a readable directory, and delete is
                // still tried then. Only the immediate parent is removed, never emptied folders
                // above it.
                String[] children = parentFile.list();
                if (children == null || children.length == 0) {
                    // Delete the now empty folder.
                    parentFile.delete();
                }
            }
        }

        logger.info("Completed '" + getName() + "'");
    }

    public String getName() {
        return "5.0.1.0 - Deleted Build Request Log Cleanup";
    }

    public String getCompletionIdentifier() {
        return "5.0.1.0_DeletedBuildRequestLogCleanup";
    }

    private void buildRequestIds(
            File dir,
            String context,
            Set<Long> idSet) {

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Each folder name goes in front of the context built so far, so br/12/3/x.log
                    // gives "3" + "12" = "312": the id is the folder names read from the deepest
                    // up.
                    buildRequestIds(file, file.getName() + context, idSet);
                }
                else {
                    if (!StringUtils.isBlank(context)) {
                        // A non-numeric folder name makes new Long throw NumberFormatException,
                        // which ends the run; the set keeps one entry when several files give the
                        // same id.
                        idSet.add(new Long(context));
                    }
                }
            }
        }
    }
}
