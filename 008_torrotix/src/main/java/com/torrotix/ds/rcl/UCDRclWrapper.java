/*
 * Holds one LicenseControl connection to the license server and offers license operations over it
 * by type, throwing or logging errors instead of filling status objects. init reads the server URL
 * from SystemConfiguration inside its own transaction and connects only when no control is held
 * yet. connect configures the library's logging, builds the control and stores it. Most other
 * methods first call assertConnected, so they throw until a control exists. Licenses are built by
 * getLicense, with getLicenseForServer and getLicenseForAgent choosing linger time and expiry,
 * then checked out and in by testing the checked-out vendor string.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.FeatureInfo;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class UCDRclWrapper {
    
    private final static int LINGER_TIME_FLOAT = 900;
    private final static int LINGER_TIME_AUTH = 0;
    private final static int EXPIRE_DAYS = 30;
    
    private static final Logger log = Logger.getLogger(UCDRclWrapper.class);
    
    /**
     * Null until connect completes. isConnected tests only that this is non-null, not that the
     * server still answers.
     */
    private LicenseControl control;
    
    public boolean isConnected() {
        return control != null; 
    }
    
    private void assertConnected() {
        if (!isConnected()) {
            throw new RuntimeException ("No RCL Connection");
        }
    }
    
    /**
     * Runs on every connect call, not once per wrapper.
     */
    private void configureLogging() {

        log.debug("Initializing RCL logging...");

        File confDir = new File(UDeployServer.getDir(), "conf");
        File serverConfDir = new File(confDir, "server");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Configuring RCL logging with: " + serverConfDir.getAbsolutePath()
                    + "/RCL_Log_Config.txt");
            }
            getUCDLicenseControlFactory().initializeRCLLogging(serverConfDir.getAbsolutePath());
        }
        catch (LicenseException e) {
            log.warn("Failed to initialize RCL Logging: " + e.getMessage(), e);
        }

    }

    /**
     * The transaction covers only the configuration read, and end runs in finally so it is closed
     * even when the read throws and commit is skipped. If connect fails, the error is logged and
     * control stays null, so later calls fail assertConnected.
     */
    public void init() {
        
        if (!isConnected()) {
        
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            
            String connectionString;
            try {
                connectionString = SystemConfiguration.getInstance().getRclServerUrl();
                txman.commit();
            }
            finally {
                txman.end();
            }
            
            try {
                connect(connectionString);
            } catch (LicenseException e) {
                log.error("Could not establish connection to RCL");
            }
        }
    }
    
    public void connect(String connectionString) throws LicenseException {
        configureLogging();
        getUCDLicenseControlFactory().ignoreRegistrySettings(true);
        LicenseControl licenseControl = getUCDLicenseControlFactory().
            getLicenseControl(connectionString); 
        // The connection string also serves as the control's license path.
        licenseControl.setLicensePath(connectionString);
        licenseControl.setRetryForever(true);
        // Assigned only after every earlier step succeeds, so a thrown LicenseException leaves any
        // previous control in place.
        control = licenseControl;
    }
    
    public int getAvailableLicenses(UCDLicenseType type) {
        assertConnected();
        // Returns 0 when the lookup throws, so a failed lookup looks the same as zero available
        // licenses.
        int result = 0;
        
        try {
            FeatureInfo featureInfo = control.getFeatureInfo(type.getFeatureString());
            result = featureInfo.isAvailable();
        }
        catch (LicenseException e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * False both when the license is not out and when the query throws.
     */
    public boolean isCheckedOut(License license) {
        assertConnected();
        boolean result = false;
        try {
            result = (license.Obtain_VendorString_CheckedOut_License() != null);
        }
        catch (LicenseException e) {
            log.error(e.getMessage(), e);
        }        
        
        return result;
    }
    
    /**
     * Performs the same check as isCheckedOut, but its error log names the license key.
     */
    public boolean isInUse(License license) {
        assertConnected();
        boolean result = false;
        try {
            result = (license.Obtain_VendorString_CheckedOut_License() != null);
        } catch (LicenseException e) {
            log.error("Failed to determine if license ( "+license.getKeyString()+ ") is in use", e);
        }
        
        return result;
    }
    
    public void checkin(License license) {
        assertConnected();
        try {
            // isInUse swallows its own errors, so a failing query skips the check-in. An error
            // from In_Name is logged, not thrown.
            if (isInUse(license)) {
                license.In_Name();
            }
        }
        catch (LicenseException e) {
            log.error("Unable to check-in license ("+license.getKeyString()+")", e);
        }
    }
    
    public void checkout(License license) throws LicenseException {
        assertConnected();
        // If the query fails, isInUse returns false and Out_Name is still attempted; an error from
        // Out_Name reaches the caller.
        if (!isInUse(license)) {
            license.Out_Name();
        }
    }
    
    /**
     * The lock mode and license type are passed as given, and the expiry days go in a one-element
     * array. SetNoLicenseWizard is called on the new license before it is returned.
     */
    public License getLicense(String id, String feature, int linger, int expDays) throws LicenseException {
        assertConnected();
        
        int lockMode    = 2;
        int licenseType = 1;
        int linger_time = linger;  
        int[] expyDays  = new int[1]; 
        expyDays[0]     = expDays;

        License nameLic = getUCDLicenseControlFactory().newLicense(feature, id, lockMode, licenseType, linger_time, expyDays);
        nameLic.SetNoLicenseWizard ();
        
        return nameLic;
    }
    
    public License getLicenseForServer(String id, UCDLicenseType type) throws LicenseException {
        // Server licenses always use linger 0 and 30 expiry days, whatever the type.
        return getLicense(id, type.getFeatureString(), LINGER_TIME_AUTH, EXPIRE_DAYS);
    }
    
    public License getLicenseForAgent(Agent agent, UCDLicenseType type) throws LicenseException {
        return getLicenseForAgent (agent.getId().toString(), type);
    }
    
    /**
     * Floating and z/OS floating types get a linger of 900. Every other type gets 0.
     */
    public License getLicenseForAgent(String id, UCDLicenseType type) throws LicenseException {
        assertConnected();
        int linger_time = LINGER_TIME_AUTH;
        if (UCDLicenseType.AUTHORIZED == type) {
            linger_time = LINGER_TIME_AUTH;
        } else if (UCDLicenseType.ZOS_AUTHORIZED == type) {
            linger_time = LINGER_TIME_AUTH;
        } else if (UCDLicenseType.FLOATING == type) {
        	linger_time = LINGER_TIME_FLOAT;
        } else if (UCDLicenseType.ZOS_FLOATING == type) {
        	linger_time = LINGER_TIME_FLOAT;
        }
       
        return getLicense(id, type.getFeatureString(), linger_time, EXPIRE_DAYS);
    }

    public boolean hasLicense(UCDLicenseType licenseType) {
        assertConnected();
        boolean result = false;
        
        try {
            // Errors are logged only at debug level and reported as false.
            result = control.isFeatureAvailable(licenseType.getFeatureString());
        }
        catch (LicenseException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not check RCL server for license", e);
            }
        }
        
        return result;
    }
    
    /**
     * Returns a new list that is empty when the server gives a null feature list.
     */
    public List<String> getAvailableFeatures() {
        assertConnected();
        if (!isConnected()) {
            throw new UnsupportedOperationException ("No RCL Connection");
        }
        
        List<String> result = new ArrayList<String>();
        String[] features = control.getFeatureList();
        if (features != null) {
            result.addAll(Arrays.asList(control.getFeatureList()));
        }
        
        return result;
    }
    
    public LicenseControl getLicenseControl() {
        assertConnected();
        return control;
    }
    
    private UCDLicenseControlFactory getUCDLicenseControlFactory() {
        // Looks up the factory singleton on each call instead of keeping a field.
        return UCDLicenseControlFactory.getInstance();
    }
}
