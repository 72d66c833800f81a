/*
 * Resolves the server's base directories at startup and publishes them as system properties under
 * the server/... keys declared here. The root is the parent of the working directory. The var,
 * logs and temp paths each come from an override system property or from a default nested under an
 * earlier result, so they must be resolved in the order root, var, logs, temp.
 */
package com.torrotix.ubuild.main;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DefaultConfiguration {

    private static final Logger log = Logger.getLogger(DefaultConfiguration.class);

    public static final String ROOT_DIR   = "server/root.dir";
    public static final String VAR_DIR    = "server/var.dir";
    public static final String LOGS_DIR   = "server/logs.dir";
    public static final String TEMP_DIR   = "server/temp.dir";
    public static final String WORK_DIR   = "server/work.dir";
    public static final String SHELL      = "server/shell";
    public static final String ARTIFACTS_DIR = "server/artifact.repository.dir";
    public static final String CODESTATION_DIR = "server/codestation.repository.dir";
    public static final String PUBLISH_DIR = "server/publish.dir";
    public static final String REPORTS_DIR = "server/reports.dir";
    public static final String MAVEN_CACHE_DIR = "server/mavencache.dir";

    
    public DefaultConfiguration() {
        super();
    }
    
    public void setDefaultVariables() {
        try {
            // Base directories
            String rootDir = "../".replace('/', File.separatorChar);
            // Example: started from /opt/srv/bin, ../ resolves canonically to /opt/srv, and var
            // then defaults to /opt/srv/var.
            File rootDirFile = new File(rootDir).getCanonicalFile();
            rootDir = rootDirFile.getCanonicalPath();
            System.setProperty(ROOT_DIR, rootDir);
            log.debug(ROOT_DIR + " = " + rootDir);
            
            String varPath = getDirectoryPath("server.var.dir", rootDir + "/var/");
            System.setProperty(VAR_DIR, varPath);
            log.debug(VAR_DIR + " = " + varPath);
            
            
            // Some sub directories
            String logsDir = getDirectoryPath("server.logs.dir", varPath + "/log/");
            System.setProperty(LOGS_DIR, logsDir);
            log.debug(LOGS_DIR + " = " + logsDir);

            String tempPath = getDirectoryPath("server.temp.dir", varPath + "/temp/");
            System.setProperty(TEMP_DIR, tempPath);
            log.debug(TEMP_DIR + " = " + tempPath);
        }
        catch (Exception e) {
            // Any failure is logged as fatal and swallowed. Properties set before the failing step
            // stay set, and the later ones are left unset.
            log.fatal("Unable to configure default variables", e);
        }
    }
    
    
    protected String getDirectoryPath(String systemProperty, String defaultPath) throws IOException {
        // An empty override counts as unset. Only the default has its slashes converted to the
        // platform separator. Either path is passed to FileUtils.assertDirectory before being made
        // canonical, which also drops the trailing separator.
        String path = System.getProperty(systemProperty, "");
        if (path.length() == 0) {
            path = defaultPath.replace('/', File.separatorChar);
        }

        File pathDir = new File(path);
        FileUtils.assertDirectory(pathDir);
        path = pathDir.getCanonicalPath();

        return path;
    }
}
