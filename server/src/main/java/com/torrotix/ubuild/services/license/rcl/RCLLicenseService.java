package com.torrotix.ubuild.services.license.rcl;

import com.ibm.rcl.ibmratl.License;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryCommitterNotFoundException;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.services.license.LicenseException;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Singleton that checks RCL licenses out and in per committer, and tracks eval and grace period
 * dates stored through RepositoryUsersService.
 */
public class RCLLicenseService {
    private static final Logger log= Logger.getLogger(RCLLicenseService.class.getName());

    // singleton
    private static RCLLicenseService instance;
    
    private static final int CORE_SIZE = 1;
    private static final int MAX_POOL_SIZE = 5;
    private static final long KEEP_ALIVE = 0; 

    /**
     * The length of the evaluation period in days. 
     */
    public static final int EVAL_PERIOD = 60;
    /**
     * The length of the grace period in days. 
     */
    public static final int GRACE_PERIOD = 60;
    
    private static final String NEW_LINE = "\r\n";
    
	/**
	 * @return the singleton instance
	 */
	public static RCLLicenseService getInstance() { 
        if (instance == null) {
            instance = new RCLLicenseService();
        }

        return instance;
    }
	
	/**
	 * Equals 86,400,000 ms; dividing by it truncates to whole days.
	 */
	final long msPerDay = 1000*60*60*24;

    /**
     * With an unbounded queue the pool never grows past CORE_SIZE, so tasks run one at a time in
     * submission order. The threads are daemons, so pending license work does not keep the JVM
     * running.
     */
    private ExecutorService executor = new ThreadPoolExecutor(CORE_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    t.setName("RCLLicense-" + t.getName());
                    t.setDaemon(true);
                    return t;
                }
            });
    
	private RCLLicenseService() {
	}
	
	
	/**
	 * Returns whether or not the server is still within the eval period.
	 * 
	 * @return true if the server is in eval mode, false otherwise. 
	 */
	public boolean isInEvalMode() {
		// Called before the settings check, so a missing install date is recorded even when RCL is
		// configured or in dev mode.
		Date evalEndDate = getEvalEndDate();
		
		ServerSettings settings = null;
		try {
		    settings = ServerSettingsFactory.getInstance().restore();
		}
		catch (PersistenceException e) {
		    throw new PersistenceRuntimeException("Could not restore server settings when determining if the server is in eval mode.");
		}
		
		if (settings != null) {
		    String rclLicensePath = settings.getRclLicensePath();
		    // Any non-blank path, including the dev mode marker, ends eval mode regardless of the
		    // install date.
		    if (StringUtils.equals(rclLicensePath, "#DEV_MODE#") || (StringUtils.isBlank(rclLicensePath) == false)) {
		        //The server has configured RCL or is in dev mode, so its not in "eval mode"
		        return false;
		    }
		}
		
		// Reached only when the path is blank or the settings are null.
		return new Date().before(evalEndDate);
	}
	
	/**
	 * Returns the date when the evaluation period ends. If no install date is recorded yet,
	 * the current date is stored as the install date.
	 * 
	 * @return The date when the evaluation period ends
	 */
	public Date getEvalEndDate() {
		RepositoryUsersService service = RepositoryUsersService.getInstance();
		Date originalInstallDate = service.getServerInstallDate();
		
		// The first call fixes the install date, and later calls reuse it, so the 60 day window
		// counts from that first call.
		if (originalInstallDate == null) {
			originalInstallDate = new Date();
			service.setServerInstallDate(originalInstallDate);
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(originalInstallDate);
		cal.add(Calendar.DATE, EVAL_PERIOD);

		return cal.getTime();
	}
	
	/**
	 * Returns the amount of time remaining in the evaluation period. If there are no days
	 * left in the evaluation period when called, this method returns 0.
	 * 
	 * @return The days remaining in the evaluation period, otherwise 0
	 */
	public int getEvalDaysRemaining() {
		int result  = 0;
		Date evalEndDate = getEvalEndDate();
		
		if (evalEndDate != null) {
			Date today = new Date();
			
			if (today.before(evalEndDate)) {
            // Any partial day counts as a full day. For example, 36 hours left gives 1 + 1 = 2,
            // and 10 minutes left gives 0 + 1 = 1.
            int days = (int) ((evalEndDate.getTime() - today.getTime()) / msPerDay);
				result = days + 1;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns whether or not the RCL license path is missing and we're past the
	 * eval period.
	 * @return True when the eval period is exceeded and no RCL license path is set. False otherwise.
	 */
	public boolean isEvalPeriodExceeded() {
	    boolean result = false;
	    ServerSettings settings = null;
        try {
            settings = ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Could not restore server settings when determining if the server has exceeded eval mode.");
        }
        
        if (settings!= null) {
            RCLLicenseService licenseService = RCLLicenseService.getInstance();
            String rclLicensePath = settings.getRclLicensePath();
            // The dev mode marker is not blank, so dev mode never counts as exceeded.
            result = StringUtils.isBlank(rclLicensePath) && (licenseService.isInEvalMode() == false);
        }
        
        return result;
	}
	
	/**
	 * Initiates the grace period. 
	 */
	public void initGracePeriod(){
		// No grace period starts while the server is in eval mode.
		if (isInEvalMode() == false) {
			RepositoryUsersService service = RepositoryUsersService.getInstance();
			Date originalDateExceeded = service.getUserLimitExceeded();
			
			// An existing start date is kept, so repeated calls do not restart the 60 days.
			if (originalDateExceeded == null) {
				service.setUserLimitExceeded(new Date());
			}
		}
	}
	
	public boolean isInGracePeriod() {
		boolean result  = false;
		// With no start date recorded, both this and isGracePeriodExceeded return false. At the
		// exact end instant both are false as well.
		Date gracePeriodEndDate = getGracePeriodEndDate();
		
		if (gracePeriodEndDate != null) {
			Date today = new Date();
			result = today.before(gracePeriodEndDate);
		}
		
		return result;
	}
	
	/**
	 * Returns the date when the grace period ends. If the start date is null, this method returns null.
	 * 
	 * @return The date when the grace period ends if started, otherwise null.
	 */
	public Date getGracePeriodEndDate() {
		Date result = null;
		RepositoryUsersService service = RepositoryUsersService.getInstance();
		Date originalDateExceeded = service.getUserLimitExceeded();
		
		if (originalDateExceeded != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(originalDateExceeded);
			cal.add(Calendar.DATE, GRACE_PERIOD);
			
			result = cal.getTime();
		}
		
		return result;
	}
	
	/**
	 * Returns the amount of time remaining in the grace period. If there are no days
	 * left in the grace period when called, this method returns 0.
	 * 
	 * @return The days remaining in the grace period, otherwise 0
	 */
	public int getGracePeriodDaysRemaining(){
		int result = 0;
		Date gracePeriodEndDate = getGracePeriodEndDate();
		
		if (gracePeriodEndDate != null) {
			Date today = new Date();
			
			if (today.before(gracePeriodEndDate)) {
				// Uses the same rounding as getEvalDaysRemaining, so a partial day counts as one.
				result = (int) ((gracePeriodEndDate.getTime() - today.getTime()) / msPerDay);
				result += 1;
			}
		}
		
		return result;
	}
	
	/**
	 * Resets the grace period. To be used when there becomes available licenses.
	 */
	public void resetGracePeriod() {
	    try {
	        // Checked before the start date is cleared below, because afterwards
	        // isGracePeriodExceeded would return false.
	        if (isGracePeriodExceeded()) {
	            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
	            settings.setServerInAdministrativeLock(false);
	        }
	    }
	    catch (PersistenceException e) {
	        // The start date is still cleared below, even when the settings cannot be restored.
	        log.error("Unable to restore server settings when resetting the grace period");
	    }
	    
		RepositoryUsersService service = RepositoryUsersService.getInstance();
		service.setUserLimitExceeded(null);
	}
	
	/**
	 * Returns whether the grace period is exceeded.
	 * @return True when the grace period is exceeded. False otherwise.
	 */
	public boolean isGracePeriodExceeded() {
		boolean result = false;
		Date gracePeriodEndDate = getGracePeriodEndDate();
		
		if (gracePeriodEndDate != null) {
			Date today = new Date();
			if (today.after(gracePeriodEndDate)) {
				result = true;
			}
		}
		
		return result;
	}
	
    /**
     * This will attempt to obtain a license and check it out if available
	 * Not intended to be called directly, but rather asynchronously with an executor
     *
     * @param committer
     *            The name of the committer to associate with the license.
     * @param licenseType
     *			  The type of license to associate with the committer
     */
    private void license(String committer, UCBLicenseType licenseType) {
    	
    	LicenseStatus status = new LicenseStatus();
    	
    	log.debug(String.format("Attempting to get license for committer: %s", committer));
    	// logLicenseError always throws, so a failed lookup stops here before the checkout.
    	License license = RCLManager.getInstance().getLicense(committer, licenseType.getFeatureString(), status);
    	
    	if (status.getStatus() == LicenseStatus.Status.ERROR || license == null) {
    		logLicenseError(committer, status);
    	}
    	
    	log.debug(String.format("Checking out a license for committer: %s", committer));
    	// checkout leaves the status as newly created when the license is already checked out;
    	// only ERROR is treated as a failure here.
    	status = RCLManager.getInstance().checkout(license);
    	
    	if (status.getStatus() == LicenseStatus.Status.ERROR) {
    		logLicenseError(committer, status);
    	}
    	
    }

    /**
     * This will attempt to checkin a license to make it available again
	 * Not intended to be called directly, but rather asynchronously with an executor
     *
     * @param committer
     *           The name of the committer to disassociate with the license.
     * @param licenseType
     * 			 The type of license to disassociate from the committer
     */
	private void unlicense(String committer, UCBLicenseType licenseType) {
		LicenseStatus status = new LicenseStatus();
		
		// Failures here and at checkin are thrown as an unchecked LicenseException, so the
		// committer records below stay unchanged.
		License license = RCLManager.getInstance().getLicense(committer, licenseType.getFeatureString(), status);

		if ( status.getStatus() == LicenseStatus.Status.ERROR || license == null) {
			throw new LicenseException("Unable to get license for committer %s", committer);
		}
		
		status = RCLManager.getInstance().checkin(license);

		if ( status.getStatus() == LicenseStatus.Status.ERROR ) {
			throw new LicenseException("Unable to checkin license for committer %s", committer);
		}
		
		RepositoryUsersService service = RepositoryUsersService.getInstance();
		// In-memory committers matching the name are marked NONE only after a successful checkin.
		List<RepositoryCommitter> committers = Arrays.asList(service.getCommitterArrayByName());
		
		for (RepositoryCommitter repositoryCommitter : committers) {
			if (repositoryCommitter.getName().equals(committer)) {
				repositoryCommitter.setLicenseType(UCBLicenseType.NONE);
			}
		}
	}
    
    /**
     * Obtains a license for this committer. May block for a while to obtain a
     * license and is run on a separate thread. 
     * 
     * @param committer
     *            The name of the committer to associate with the license.
     * @param licenseType
     *			  The type of license to associate with the committer	
     * @return A future object associated to the task running in the background.
     */
    public Future<?> licenseCommitterAsync(String committer, UCBLicenseType licenseType) {
    	// Any exception thrown by the task is held in the returned Future; nothing else reports
    	// it.
    	Runnable licenser = new CommitterLicenser(committer, licenseType, true);
    	return executor.submit(licenser);
    }
    
	/**
	 * Obtains a license for this committer. May block for a while to obtain a
	 * license.
	 * 
	 * @param committer
	 *            The name of the committer to associate with the license.
	 * @param licenseType
	 *            The type of license to associate with the committer
	 */
    public void licenseCommitter(String committer, UCBLicenseType licenseType) {
    	license(committer, licenseType);
    }

    /**
     * Checks-in a license associated with this committer on a separate thread.
     * 
     * @param committer
     *           The name of the committer to releasing a license.
     * @return A future object associated to the task running in the background.
     * 			Null if the task could not be created
     */
    public Future<?> unlicenseCommitterAsync(String committer) {
    	Future<?> result = null;
        try {
            // The license type is looked up at submit time, not when the task runs; an unknown
            // committer yields a null Future.
            UCBLicenseType licenseType = RepositoryUsersService.getInstance()
                    .findLicenseTypeForCommitter(committer);
            Runnable licenser = new CommitterLicenser(committer, licenseType, false);
            result = executor.submit(licenser);
        }
        catch (RepositoryCommitterNotFoundException e) {
            log.error("Unable to remove license from committer '"+committer+"'.", e);
        }
        return result;
    }
    
    /**
     * Checks-in a license associated with this committer.
     * 
     * @param committer
     *           The name of the committer to releasing a license.
     */
    public void unlicenseCommitter(String committer) {
        try {
            UCBLicenseType licenseType = RepositoryUsersService.getInstance()
                    .findLicenseTypeForCommitter(committer);
            unlicense(committer, licenseType);
        }
        catch (RepositoryCommitterNotFoundException e) {
            log.error("Unable to remove license from committer '"+committer+"'.", e);
        }
    }

    /**
     * Used to execute checkin and checkout asynchronously
     */
    private class CommitterLicenser implements Runnable {
    	private String committer;
    	private UCBLicenseType licenseType;
    	private boolean doLicense;
    	
    	/**
		 * doLicense is true when the licenser should checkout a license, false for checkin
		 */
    	CommitterLicenser(String committer, UCBLicenseType licenseType, boolean doLicense) {
    		this.committer = committer;
    		this.licenseType = licenseType;
    		this.doLicense = doLicense;
    	}

		public void run() {
			if (doLicense) {
				license(committer, licenseType);
			} else {
				unlicense(committer, licenseType);
			}
		}
    	
    }
    
    /**
     * Always throws, so this method never returns normally. The message parts are joined with
     * CRLF.
     */
    public void logLicenseError(String committer, LicenseStatus status) {
    	StringBuilder errorMessage = new StringBuilder();
    	
    	errorMessage.append(String.format("Unable to get license for committer %s.", committer));
    	
    	if (status.getMessage() != null) {
    		errorMessage.append(NEW_LINE).append(status.getMessage());
    	}
    	
    	errorMessage.append(NEW_LINE);
    	errorMessage.append(String.format(
    			"Please check the RCL Server settings are correct on the System Settings page, and that there are available licenses!"));
    	
    	throw new LicenseException(errorMessage.toString());
    }
}
