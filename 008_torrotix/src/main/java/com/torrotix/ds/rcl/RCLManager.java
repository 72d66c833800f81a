/*
 * Wraps the licensing library's LicenseControl and License calls behind IManager and reports
 * outcomes through an ILicenseStatus instead of throwing. One shared instance is made lazily by
 * getInstance, and its constructor points the library's logging at the server's conf/server
 * directory. A typical sequence is connect, which also records whether the server answered a
 * feature-list request, then getLicense to build a License for a feature and agent, then checkout
 * and later checkin. Status-based methods set status 2 with the library's error text on failure,
 * and set status 3 on the paths that do their work. The count queries return -1 when the lookup
 * fails.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.FeatureInfo;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.rcl.ibmratl.LicenseServerUnreachableException;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rcl.ILicenseStatus;
import com.torrotix.security.rcl.IManager;

import java.io.File;

import org.apache.log4j.Logger;

@Deprecated
public class RCLManager implements IManager {
    
    private static final Logger log = Logger.getLogger(RCLManager.class);
    
    private static RCLManager manager;
    
    /**
     * Linger time given to newLicense for the two floating feature strings; every other feature
     * uses LINGER_TIME_AUTH.
     */
    public static final int LINGER_TIME_FLOAT = 1800;
    public static final int LINGER_TIME_AUTH = 0;
    /**
     * Passed to newLicense as the single element of the expiry-days array.
     */
    public static final int EXPIRE_DAYS = 30;
    
    /**
     * Result of the most recent testConnection(LicenseControl), which connect also calls; it is
     * read back by testConnection().
     */
    private boolean cachedConnected;
    
    @Deprecated
    public static RCLManager getInstance() {
        // The instance is created on the first call, and that same object is returned on every
        // later call.
        if (manager == null) {
            manager = new RCLManager();
        }
        
        return manager;
    }
    
    private RCLManager() {
        // Runs once per instance, and there is only one instance, so the library's logging is set
        // up once.
        configureLogging();
    }

    /**
     * Turns the status-based calls into exceptions. It builds a license, then checks it out, and
     * throws UCDLicenseException if either step reports status 2. A null license also fails even
     * when no error status was set.
     */
    public void getAndCheckoutLicense(String agentId, String licenseType) {
        ILicenseStatus status = new LicenseStatus();
        License license = getInstance().getLicense(agentId, licenseType, status);
        // status 2 marks an error
        if (status.getStatus() == 2 || license == null) {
            throw new UCDLicenseException ("Unable to get license for " + agentId);
        }
        
        // The status from getLicense is replaced here, so only checkout's outcome is tested below.
        status = getInstance().checkout(license);
        if (status.getStatus() == 2) {
            throw new UCDLicenseException (status.getMessage());
        }
    }

    /**
     * Returns the same license with status 3 when the library reports a checked-out vendor string
     * for it. Otherwise it returns null and leaves status untouched, unless the query throws,
     * which sets status 2.
     */
    @Deprecated
    @Override
    public License checkExisting(License license, ILicenseStatus status) {
        License result = null;
        
        try {

            if (license.Obtain_VendorString_CheckedOut_License() != null) {
                status.setStatus(3);
                result = license;
            }
        }
        catch (LicenseException e) {
            status.setStatus(2);
            status.setMessage(e.getLicenseError());
            log.error("Could not check existing license", e);
        }
        
        return result;
    }

    @Deprecated
    @Override
    public String[] checkServerFeatures(LicenseControl client) {
        // No LicenseException handling here; the call passes straight through.
        return client.getFeatureList();
    }

    /**
     * Calls In_Name only for licenses that checkExisting finds checked out; otherwise the fresh
     * status comes back as it was created. An error from either the check or In_Name sets status
     * 2.
     */
    @Deprecated
    @Override
    public ILicenseStatus checkin(License license) {
        ILicenseStatus status = new LicenseStatus();
        License existing = checkExisting(license, status);
        if (existing != null) { 
            try {
                existing.In_Name();
                status.setStatus(3);
            } 
            catch (LicenseException e) {
                status.setStatus(2);
                status.setMessage(e.getLicenseError());
                log.error("Could not checkin license", e);
            }
        }
        
        return status;
    }

    @Deprecated
    @Override
    public ILicenseStatus checkout(License license) {
        ILicenseStatus status = new LicenseStatus();
        try {
            if (license.Obtain_VendorString_CheckedOut_License() == null) {
                license.Out_Name();
                status.setStatus(3);
            }
        } 
        catch (LicenseException e) {
            status.setStatus(2);
            status.setMessage(e.getLicenseError());
            log.error("Could not checkout license", e);
        }
        
        return status;
    }
    
    @SuppressWarnings("deprecation")
    @Deprecated
    public LicenseControl connect(ILicenseStatus status) {
        String rclUrl = SystemConfiguration.getInstance().getRclServerUrl();
        return connect(rclUrl, status);
       
    }
    
    @Deprecated
    private void configureLogging() {
        log.info("Initializing RCL logging...");

        // Resolves to <server dir>/conf/server, the directory logged as holding
        // RCL_Log_Config.txt. A failure is only a warning, so construction still succeeds.
        File confDir = new File(UDeployServer.getDir(), "conf");
        File serverConfDir = new File(confDir, "server");
        try {
            log.info("Using " + serverConfDir.getAbsolutePath()
                + "/RCL_Log_Config.txt");
            LicenseControlFactory.initializeRCLLogging(serverConfDir
                .getAbsolutePath());
        }
        catch (LicenseException e) {
            log.warn("Failed to initialize RCL Logging: " + e.getMessage(), e);
        }

    }

    @Deprecated
    @Override
    public LicenseControl connect(String url, ILicenseStatus status) {
        LicenseControl result = null;
            
        try {
            LicenseControlFactory.ignoreRegistrySettings(true);
            LicenseControl control = LicenseControlFactory.getLicenseControl(url);
            control.setRetryForever(true);
            status.setStatus(3);
            result = control;
            cachedConnected = testConnection(control);
        }
        catch (LicenseException e) {
            status.setStatus(2);
            status.setMessage(e.getLicenseError());
            log.error("Error connecting to RCL server", e);
        }
        
        return result;
    }
    
    @Override
    public int getAvailableLicenses(String feature, LicenseControl licenseControl) {
        int result = 0;
        FeatureInfo info;
        try {
            info = licenseControl.getFeatureInfo(feature);
            result = info.isAvailable();
        } 
        catch (LicenseException e) {
            // -1 separates a failed lookup from a real count of zero available licenses.
            result = -1;
            log.error("Error when checking for availble licenses", e);
        }
        
        return result;
    }

    @Deprecated
    @Override
    public License getLicense(String agentId, String feature, ILicenseStatus status) {
        License result = null;
        
        int linger_time = LINGER_TIME_AUTH;
        if (UCDLicenseType.AUTHORIZED.getFeatureString().equals (feature)) {
            linger_time = LINGER_TIME_AUTH;
        } else if (UCDLicenseType.ZOS_AUTHORIZED.getFeatureString().equals (feature)) {
            linger_time = LINGER_TIME_AUTH;
        } else if (UCDLicenseType.FLOATING.getFeatureString().equals (feature)) {
        	linger_time = LINGER_TIME_FLOAT;
        } else if (UCDLicenseType.ZOS_FLOATING.getFeatureString().equals (feature)) {
        	linger_time = LINGER_TIME_FLOAT;
        }
        
        int[] expyDays = { EXPIRE_DAYS }; 

        try {
            // lock mode 5, license type 1
            result = LicenseControlFactory.newLicense(feature, agentId, 
                5, 
                1,
                linger_time, 
                expyDays);
            
            if (result != null) {
                status.setStatus(3);
            }
        }
        catch (LicenseException e) {
            status.setStatus(2);
            status.setMessage(e.getLicenseError());
            log.error("Could not get license", e);
        }
        
        return result;
    }

    @Override
    public int getLicenseExpiration(String feature, LicenseControl control) {
        // Stays -1 when the feature lookup throws.
        int result = -1;
        FeatureInfo info;
        try {
            info = control.getFeatureInfo(feature);
            result = info.getExpiryDays();
        } 
        catch (LicenseException e) {
            log.error("Could not get license expiration", e);
        }
        
        return result;
    }

    @Override
    public int getUsedLicenses(String feature, LicenseControl control) {
        int result = -1;
        FeatureInfo info;
        try {
            info = control.getFeatureInfo(feature);
            result = info.isUsed();
        }
        catch (LicenseException e) {
            log.error("Could not get used licenses", e);
        }
        
        return result;
    }

    @Deprecated
    @Override
    public boolean reserve(SecurityUser item, LicenseControl control, String feature) {
        // Reservation is unsupported: both reserve and unreserve always throw.
        throw new IllegalStateException("Cannot reserve");
    }

    @Deprecated
    @Override
    public boolean unreserve(SecurityUser item) {
        throw new IllegalStateException("Cannot unreserve");
    }

    /**
     * Returns the cached value without contacting the server; it is false until connect or
     * testConnection(client) has run.
     */
    public boolean testConnection() {
        return cachedConnected;
    }
    
    /**
     * A non-null feature list counts as a reachable server. A null list raises
     * LicenseServerUnreachableException instead of setting result.
     */
    public boolean testConnection(LicenseControl client) {
        boolean result = false;
        try {
            if (client != null) {
                String[] features = client.getFeatureList();
                if (features == null) {
                    throw new LicenseServerUnreachableException (
                        "Connection could not be established to License Server");
                }
                result = true;
            }
        }
        catch (LicenseException e) {
            log.error(e.getMessage());
        }

        // A null client also ends here, storing false.
        cachedConnected = result;
        return result;
    }
}
