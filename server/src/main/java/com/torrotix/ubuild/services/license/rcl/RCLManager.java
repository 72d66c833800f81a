package com.torrotix.ubuild.services.license.rcl;

import com.ibm.rcl.ibmratl.FeatureInfo;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.rcl.ibmratl.LicenseServerUnreachableException;
import com.torrotix.ubuild.main.server.ServerConstants;
import com.torrotix.ubuild.runtime.scripting.helpers.ServerSettingsLookup;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Singleton over the RCL license control library. Most methods report failure through a
 * LicenseStatus or a -1/null return instead of throwing.
 */
public class RCLManager {
    private static final Logger log = Logger.getLogger(RCLManager.class);
    private static RCLManager manager;

    public static final int EXPIRE_DAYS = 30;

    public static RCLManager getInstance() {
        if (manager == null) {
            manager = new RCLManager();
        }
        return manager;
    }

    /**
     * RCL logging is set up once, when the first instance is created.
     */
    private RCLManager() {
        configureLogging();
    }

    /**
     * Returns the license only when it is already checked out. Otherwise it returns null and
     * leaves the status unchanged, unless the check itself fails.
     */
    public License checkExisting(License license, LicenseStatus status) {
        License result = null;
        try {
            if (license.Obtain_VendorString_CheckedOut_License() != null) {
                status.setStatus(LicenseStatus.Status.SUCCESS);
                result = license;
            }
        }
        catch (LicenseException e) {
            status.setStatus(LicenseStatus.Status.ERROR);
            status.setMessage(e.getLicenseError());
            
            log.error("Could not check existing license with id '" + license.getKeyString() + "'", e);
        }

        return result;
    }

    /**
     * Returns all the features currently available on this server.
     *
     * @param Reference to the license control object that is mapped
     * to certain RCL server.
     * @return an array of strings that represents the list of currently
     * available features on this server.
     */
    public String[] checkServerFeatures(LicenseControl control) {
        return control.getFeatureList();
    }

    /**
     * Method to checkin a license. This method does not remove the license
     * reference from the repository; it simply returns control of the
     * license to the RCL server from the current client.
     *
     * @param license element that is to be returned to the license server.
     * @return the status of the checkin; left unset if the license was not checked out.
     */
    public LicenseStatus checkin(License license) {
        LicenseStatus status = new LicenseStatus();
        // Only a checked-out license is checked in; otherwise the returned status is left as newly
        // created, neither SUCCESS nor ERROR.
        if (checkExisting(license, status) != null) {
            try {
                license.In_Name();
                status.setStatus(LicenseStatus.Status.SUCCESS);
            }
            catch (LicenseException e) {
                status.setStatus(LicenseStatus.Status.ERROR);
                status.setMessage(e.getLicenseError());
                
                log.error("Could not checkin license with id '" + license.getKeyString() + "'", e);
            }
        }

        return status;
    }

    public LicenseStatus checkout(License license) {
        LicenseStatus status = new LicenseStatus();
        try {
            // Checks out only when not already checked out; an already held license leaves the
            // status as newly created.
            if (license.Obtain_VendorString_CheckedOut_License() == null) {
                license.Out_Name();
                status.setStatus(LicenseStatus.Status.SUCCESS);
            }
        }
        catch (LicenseException e) {
            status.setStatus(LicenseStatus.Status.ERROR);
            status.setMessage(e.getLicenseError());
            
            log.error("Could not checkout license with id '" + license.getKeyString() + "'", e);
        }

        return status;
    }

    private void configureLogging() {
        log.info("Initializing RCL logging...");

        File serverConfDir = ServerConstants.SERVER_CONF_DIR;

        try {
            log.info("Using "+serverConfDir.getAbsolutePath()+"/RCL_Log_Config.txt");
            LicenseControlFactory.initializeRCLLogging(serverConfDir.getAbsolutePath());
        }
        catch (LicenseException e) {
            // A logging setup failure is only warned about, and the manager is still created.
            log.warn("Failed to initialize RCL Logging: "+e.getMessage(), e);
        }
    }

    /**
     * Connects using the RCL license path from the current server settings.
     * @return a reference to the instance of License Control.
     */
    public LicenseControl connect(LicenseStatus status) {
        return connect(ServerSettingsLookup.getCurrent().getRclLicensePath(), status);
    }

    public LicenseControl connect(String connectionString, LicenseStatus status) {
        LicenseControl result = null;

        try {
            LicenseControlFactory.ignoreRegistrySettings(true);
            LicenseControl control = this.getLicenseControl(connectionString);
            result = control;
            // SUCCESS is set first and downgraded if the feature-list test fails. A null control
            // from getLicenseControl also ends as ERROR with a null result.
            status.setStatus(LicenseStatus.Status.SUCCESS);

            if (testConnection(control) == false) {
                status.setStatus(LicenseStatus.Status.ERROR);
            }
        }
        catch (LicenseException e) {
            status.setStatus(LicenseStatus.Status.ERROR);
            status.setMessage(e.getLicenseError());
            
            log.error("Error connecting to RCL server", e);
        }

        return result;
    }

    /**
     * Method to get the number of available licenses for a feature.
     *
     * @param Desired feature to get available licenses for
     * @param Reference to the LicenseControl object of connected server
     * @return Returns number of available licenses, or -1 on error
     */
    public int getAvailableLicenses(String feature, LicenseControl licenseControl) {
        // -1 marks an error, so it stays distinct from 0 available licenses.
        int result = 0;
        try {
            FeatureInfo info = licenseControl.getFeatureInfo(feature);
            result = info.isAvailable();
        }
        catch (LicenseException e) {
            result = -1;
            
            log.error("Error when checking for available licenses", e);
        }

        return result;
    }

    /**
     * Method to get the <i>default expiration (30 days)</i> for a licence that is generated in this module.
     *
     * @param name of the user
     * @param string feature that this licenses unlocks
     * @return License object that can be checkedOut or checkedIn
     */
    public License getLicense(String id, String type, LicenseStatus status) {
        return getLicense(id, type, status, RCLManager.EXPIRE_DAYS);
    }

    /**
     * Method to get the expiration defined by "expireDays" for a licence that is generated in this module.
     *
     * @param name of the user
     * @param string feature that this licenses unlocks
     * @param number of days after which the license expires.
     * @return License object that can be checkedOut or checkedIn
     */
    public License getLicense(String id, String type, LicenseStatus status, int expireDays) {
        License license = null;
        try {
            // The expiry is passed as a one-element array of days, for example {30} for the
            // default.
            int[] expyDays = {expireDays};
            license = LicenseControlFactory.newLicense(type, id, 5, 1, 0, expyDays);
            // When newLicense returns null without throwing, the status is left as given, so
            // callers must also check for a null license.
            if (license != null) {
                license.SetNoLicenseWizard();
                status.setStatus(LicenseStatus.Status.SUCCESS);
            }
        }
        catch (LicenseException e) {
            status.setStatus(LicenseStatus.Status.ERROR);
            status.setMessage(e.getLicenseError());
            
            log.error("Could not get license", e);
        }

        return license;
    }

    /**
     * licenseControl should be connected to a server at this point.
     * Returns the number of days until the licenses for this feature expires
     */
    public int getLicenseExpiration(String feature, LicenseControl control) {
        // -1 means the expiration could not be read.
        int result = -1;
        try {
            FeatureInfo info = control.getFeatureInfo(feature);
            result = info.getExpiryDays();
        }
        catch (LicenseException e) {
            log.error("Could not get license expiration", e);
        }

        return result;
    }

    /**
     * licenseControl should be connected to a server at this point.
     * Returns the number of licenses currently used
     */
    public int getUsedLicenses(String feature, LicenseControl control) {
        // -1 means the used count could not be read.
        int result = -1;
        try {
            FeatureInfo info = control.getFeatureInfo(feature);
            result = info.isUsed();
        }
        catch (LicenseException e) {
            log.error("Could not get used licenses", e);
        }

        return result;
    }

    /**
     * Method to test the connection by get the list of features that are available to this connection
     */
    protected boolean testConnection(LicenseControl control) {
        boolean result = false;

        if (control != null) {
            try {
                // A null feature list is treated as unreachable by throwing into the handler
                // below, so it ends in the same logged false result.
                if (control.getFeatureList() == null) {
                    throw new LicenseServerUnreachableException("Connection could not be established to License Server");
                }
                else {
                    result = true;
                }
            }
            catch (LicenseException e) {
                log.error("Could not connect to RCL", e);
            }
        }

        return result;
    }

    /**
     * Given a connection string (file URI or protocol containing URI) register a license control instance.
     *
     * @param connectionString
     * @return License Control object or null
     */
    public LicenseControl getLicenseControl(String connectionString) {
        LicenseControl result = null;
        try {
            result = LicenseControlFactory.getLicenseControl(connectionString);
            result.setRetryForever(true);
        }
        catch (LicenseException e) {
            log.error("Could not get license control for connection string '" + connectionString + "'", e);
        }

        return result;
    }

    public void updateLicenseControl(String connectionString) {
        try {
            LicenseControl control = getLicenseControl(connectionString);
            // Nothing is updated when no control is returned for the string.
            if (control != null) {
                control.setLicensePath(connectionString);
            }
        }
        catch (LicenseException e) {
            log.error("Could not get license control for connection string '" + connectionString + "'", e);
        }
    }

}
