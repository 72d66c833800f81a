/*
 * Sets system properties for the server's storage directories after the inherited defaults have
 * been applied. Each path comes from getDirectoryPath, given a lookup key and a default. The
 * artifacts, codestation, published, reports, mavencache and changelog defaults sit under the var
 * directory, and the plugin default sits under the root directory. Each chosen path is published
 * as a system property and logged. Any exception is logged as fatal and then swallowed, so
 * properties set before the failure remain and later ones stay unset.
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.ubuild.main.DefaultConfiguration;

import org.apache.log4j.Logger;

/**
 * Controls what defaults to set for the server.
 */
public class DefaultServerConfiguration
extends DefaultConfiguration {
    private static final Logger log = Logger.getLogger(DefaultServerConfiguration.class);

    /**
     * Public names of the changelog and plugin properties set below.
     */
    public static final String CHANGELOG_DIR = "server/changelog.dir";
    public static final String PLUGIN_DIR = "server/plugin.dir";

    @Override
    public void setDefaultVariables() {

        try {
            // The base defaults run first; if they throw, none of the server paths below are set.
            super.setDefaultVariables();

            // If either property is unset, the concatenations below build defaults such as
            // "null/artifacts/".
            String rootDir = System.getProperty("server/root.dir");
            String varDir = System.getProperty("server/var.dir");

            // One variable is reused for every directory; each value is stored in its property
            // before the next call overwrites it.
            String repositoryPath;
            repositoryPath = getDirectoryPath("server.artifacts.dir", varDir + "/artifacts/");
            System.setProperty("server/artifact.repository.dir", repositoryPath);
            log.info("server/artifact.repository.dir="+repositoryPath);

            repositoryPath = getDirectoryPath("server.codestation.dir", varDir + "/codestation/");
            System.setProperty("server/codestation.repository.dir", repositoryPath);
            log.info("server/codestation.repository.dir="+repositoryPath);

            repositoryPath = getDirectoryPath("server.publish.dir", varDir + "/published/");
            System.setProperty("server/publish.dir", repositoryPath);
            log.info("server/publish.dir="+repositoryPath);

            repositoryPath = getDirectoryPath("server.reports.dir", varDir + "/reports/");
            System.setProperty("server/reports.dir", repositoryPath);
            log.info("server/reports.dir="+repositoryPath);

            repositoryPath = getDirectoryPath("server.mavencache.dir", varDir + "/mavencache/");
            System.setProperty("server/mavencache.dir", repositoryPath);
            log.info("server/mavencache.dir="+repositoryPath);

            repositoryPath = getDirectoryPath("server.changelog.dir", varDir + "/changelog/");
            System.setProperty(CHANGELOG_DIR, repositoryPath);
            log.info(CHANGELOG_DIR + "=" + repositoryPath);

            repositoryPath = getDirectoryPath("server.plugin.dir", rootDir + "/plugin/");
            System.setProperty(PLUGIN_DIR, repositoryPath);
            log.info(PLUGIN_DIR + "=" + repositoryPath);
        }
        catch (Exception e) {
            // The exception is not rethrown, so startup continues with only the properties set
            // before the failure.
            log.fatal("Unable to configure default variables", e);
        }
    }
}
