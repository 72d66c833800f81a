package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Updates the license file in the agent's properties/version directory.
 */
public class LicenseFileUpdater {

    private static final Logger log = Logger.getLogger(LicenseFileUpdater.class);

    private String licenseFilename;
    private String licenseText;

    /**
     * Constructor
     * 
     * @param licenseFilename the license filename
     * @param licenseText the license text
     */
    public LicenseFileUpdater(String licenseFilename, String licenseText) {
        this.licenseFilename = licenseFilename;
        this.licenseText = licenseText;
    }

    /**
     * Clears the license directory and writes the license file, if one was given.
     * Errors are logged, not thrown.
     */
    public void updateLicenseFile() {
        try {
            String agentHomeString = System.getenv("AGENT_HOME");
            if (StringUtil.isEmpty(agentHomeString)) {
                // Thrown only so the catch below logs it. It never leaves this method.
                throw new NullPointerException(
                        "Could not find environment variable 'AGENT_HOME'");
            }
            File agentHome = new File(agentHomeString);
            File licenseDir = new File(agentHome, "properties/version");
            
            if (!licenseDir.exists()) {
                // The mkdirs result is ignored. A failure shows up in the delete or write below.
                licenseDir.mkdirs();
            }
            
            // Files are cleared before the empty-input check. A call with no filename or text
            // therefore leaves the directory empty.
            FileUtils.deleteDirectoryFilesSafely(licenseDir);
            
            if (StringUtil.isEmpty(licenseFilename) || StringUtil.isEmpty(licenseText)) {
                // no license file was provided; nothing to do
                return;
            }
            
            // The filename is resolved relative to the properties/version directory.
            File licenseFile = new File(licenseDir, licenseFilename);
            IO.writeTextFile(licenseFile, licenseText);
        }
        catch (Exception e) {
            log.error("Failed to update license file: " + e.getMessage(), e);
        }
    }
}
