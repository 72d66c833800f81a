/*
 * Runs each registered one-time upgrade unless a properties file already records it as done, and
 * marks it done in that file once it finishes without throwing. run walks the list from
 * getInProcessOneTimeUpgrades; for each upgrade, runUpgradeIfNeeded reads the file and checks the
 * key from getCompletionIdentifier. If the key is unset it runs the upgrade inside a system
 * UnitOfWork, then rereads the file and rewrites it with the key set to true. A missing file reads
 * as empty, so every upgrade runs.
 */
package com.torrotix.ubuild.upgrade;

import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InProcessUpgrade implements Runnable {
    
    private static final Logger logger = Logger.getLogger(InProcessUpgrade.class);
    private final File upgradeTrackingFile;
    
    public InProcessUpgrade(File upgradeTrackingFile) {
        this.upgradeTrackingFile = upgradeTrackingFile;
    }

    public void run() {
        List<InProcessOneTimeUpgrade> upgrades = getInProcessOneTimeUpgrades();
        // Upgrades run one after another in list order; a failure in one is logged and the next
        // still runs.
        for(InProcessOneTimeUpgrade upgrade : upgrades) {
            runUpgradeIfNeeded(upgrade);
        }
    }

    private void runUpgradeIfNeeded(InProcessOneTimeUpgrade upgrade) {
        
        Properties upgradeTrackingProperties = null;
        try {
            upgradeTrackingProperties = loadProperties();
        }
        catch (IOException e) {
            logger.error("Failed to read in-process upgrade tracking file: " + upgradeTrackingFile, e);
            // When the file can't be read the upgrade is skipped and left unmarked, so it is tried
            // again on a later run.
            return;
        }
            
        String propName = upgrade.getCompletionIdentifier();
        // Boolean.valueOf is true only for "true" in any case; a missing key gives null, which
        // reads as false, so the upgrade runs.
        boolean upgradeCompleted = Boolean.valueOf(upgradeTrackingProperties.getProperty(propName));
        if (!upgradeCompleted) {
            try {
                runUpgradeInUnitOfWork(upgrade);
                
                //upgrade was successful, save property value
                try {
                    // The file is read again just before writing, so the save starts from its
                    // current contents and adds only this key.
                    upgradeTrackingProperties = loadProperties();
                    upgradeTrackingProperties.setProperty(propName, String.valueOf(Boolean.TRUE));
                    writeProperties(upgradeTrackingProperties);
                }
                catch (IOException e) {
                    // A write failure is only logged; the key stays unset, so the upgrade runs
                    // again next time and must cope with being repeated.
                    logger.error("Failed to write in-process upgrade tracking file: " + upgradeTrackingFile, e);
                }
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught here; the upgrade stays unmarked and is
                // retried on a later run.
                logger.error("Error executing in-process upgrade: " + upgrade.getName(), e);
            } 
        }
    }

    private void runUpgradeInUnitOfWork(InProcessOneTimeUpgrade upgrade) {
        try {
            // The unit of work is closed in finally whether or not the upgrade throws; a
            // PersistenceException from opening or closing it becomes a
            // PersistenceRuntimeException, which runUpgradeIfNeeded catches and logs.
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            try {
                upgrade.run();
            }
            finally {
                uow.close();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
    }

    private List<InProcessOneTimeUpgrade> getInProcessOneTimeUpgrades() {
        List<InProcessOneTimeUpgrade> upgrades = new ArrayList<InProcessOneTimeUpgrade>();
        
        // Upgrades are registered here, and list order is run order.
        upgrades.add(new DeletedBuildRequestLogCleanupUpgrade());
        
        return upgrades;
    }

    private Properties loadProperties()
    throws IOException {
        Properties upgradeTrackingProperties = new Properties();
        if (upgradeTrackingFile.exists()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(upgradeTrackingFile);
                upgradeTrackingProperties.load(input);
            }
            finally {
                if (input != null) {
                    IO.closeNoThrow(input);
                }
            }
        }
        return upgradeTrackingProperties;
    }
    
    private void writeProperties(Properties upgradeTrackingProperties)
    throws IOException {
        FileOutputStream output = null;
        try {
            // FileOutputStream truncates the file, so store rewrites it with exactly the keys in
            // the Properties passed in.
            output = new FileOutputStream(upgradeTrackingFile);
            upgradeTrackingProperties.store(output, null);
        }
        finally {
            if (output != null) {
                IO.closeNoThrow(output);
            }
        }
    }

}
