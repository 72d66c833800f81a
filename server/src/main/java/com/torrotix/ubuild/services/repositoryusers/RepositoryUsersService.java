package com.torrotix.ubuild.services.repositoryusers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryCommitterComparator;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryCommitterNotFoundException;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryUsers;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryUsersFactory;
import com.torrotix.ubuild.domain.repositoryusers.events.RepositoryCommittersAddedEvent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.ServiceException;
import com.torrotix.ubuild.services.ServiceLifecycleException;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.license.rcl.LicenseStatus;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.services.license.rcl.RCLManager;
import com.torrotix.ubuild.services.license.rcl.UCBLicenseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Singleton
public class RepositoryUsersService {
    
    private static final Logger log = Logger.getLogger(RepositoryUsersService.class.getName());
    
    @Inject
    private static RepositoryUsersService instance = null; 
    
    /**
     * Throws until start has run, and again after stop.
     */
    public static synchronized RepositoryUsersService getInstance() {
        if (instance == null) {
            throw new ServiceException("RepositoryUsersService not started");
        }
        
        return instance;
    }
    
    
    
    /**
     * Service start
     * @throws ServiceLifecycleException
     */
    public static synchronized void start() throws ServiceLifecycleException {
        // Clearing first means a failed restore leaves no service rather than the previous one.
        stop();

        try {
            RepositoryUsersFactory factory = RepositoryUsersFactory.getInstance();
            UnitOfWork uow = UnitOfWork.getCurrent();
            
            RepositoryUsers repoUsers = factory.restore();
            // On first run there is no stored record yet, so one is created.
            if (repoUsers.isNew()) {
                repoUsers.store();
            }
            
            repoUsers.verifySourceConfigIdSet();
            
            instance = new RepositoryUsersService(repoUsers);
            uow.commit();
            // Each write in this class commits and then evicts repoUsers. The unit of work does
            // not keep tracking the object this service holds between calls.
            uow.evict(repoUsers);
        }
        catch (PersistenceException e) {
            throw new ServiceLifecycleException(e);
        }
    }

    /**
     * Service stop
     */
    public static synchronized void stop() {
        instance = null;
    }

    private RepositoryUsers repoUsers  = null;
    private boolean recoverUserData = false;
    
    /**
     * Constructor
     * @param repoUsers 
     */
    private RepositoryUsersService(RepositoryUsers repoUsers) {
        this.repoUsers = repoUsers;
        
        // When tampered with, every source config is queued for recovery. Otherwise, configs still
        // queued from an earlier run keep recovery mode on.
        if (repoUsers.getTamperedWith()) {
            log.warn("Repository user information has been tampered with. " +
                    "All 'Get Repository Users' steps will be modified to recover the data");
            recoverUserData();
        }
        else if (!repoUsers.isSourceConfigSetEmpty()) {
            log.warn("User data is not recovered. " +
                    "'Get Repository Users' steps will be modified to recover the data for " + 
                    repoUsers.getSourceConfigIdArray().length + " source configs.");
            recoverUserData = true;
        }
    }
    
    
    /**
     * Gets all source configs and persists them
     */
    private void recoverUserData() {
        // The flag is set before persisting, so recovery mode stays on even if the steps below
        // fail.
        synchronized (this) {
            recoverUserData = true;
        }
        
        try {
            SourceConfigFactory sourceConfigFactory = SourceConfigFactory.getInstance();
            SourceConfig[] sourceArray = sourceConfigFactory.restoreAll();
            // A null result adds nothing and commits nothing.
            if (sourceArray != null) {
                UnitOfWork uow = UnitOfWork.getCurrent();
                
                for (int i = 0; i < sourceArray.length; i++ ) {
                    log.debug("Adding source config " + sourceArray[i].getId() + " of type " + sourceArray[i].getClass().getSimpleName() + " to be recovered.");
                    repoUsers.addSourceConfig(sourceArray[i]);
                }
                
                uow.commit();
                uow.evict(repoUsers);
            }
            
        }catch (Exception e) {
            log.warn("Repository Users Service: Problems persisting source configs!", e);
        }
        
    }
    
    /**
     * Removes the given source config from the list of source configs
     * @param config
     */
    public synchronized void sourceConfigDeleted(SourceConfig config) {
        if (config != null) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                // The store comes before the change here, the same order used in addUsers.
                repoUsers.store();
                repoUsers.removeSourceConfig(config);
                
                uow.commit();
                uow.evict(repoUsers);
            }
            catch (Exception e) {
                log.warn("Repository Users Service: Problems removing source config!", e);
            }
        }
    }
    
    /**
     * Determines whether the given SourceConfig is needing recovery
     * @param config the source config to check
     * @return true if the given source config is needing recovery
     */
    public synchronized boolean isRecoveringUserDataForSourceConfig(SourceConfig config) {
        boolean result = false;
        
        if (config != null && recoverUserData) {
            if (repoUsers.containsSourceConfig(config)) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Adds users to RepositoryUsers object
     * @param config the config to add users from
     * @param userCommitDateMap 
     */
    public void addUsers(SourceConfig config, Map<String, Date> userCommitDateMap) {
        List<String> committers = new ArrayList<String>();
        
        // Only the persistence work runs under the lock. The event is sent after the lock is
        // released.
        synchronized (this) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                repoUsers.store();
                
                // A queued config leaves recovery once it reports its users. Recovery mode ends
                // when the last queued config is removed.
                if (recoverUserData && 
                        config != null && 
                        repoUsers.containsSourceConfig(config)) {
                    repoUsers.removeSourceConfig(config);
                    if (repoUsers.isSourceConfigSetEmpty()) {
                        
                        recoverUserData = false;
                    }
                }
                
                log.debug("ADDED USERS!");
                
                committers = repoUsers.addCommitters(config.getRepository(), userCommitDateMap);
                
                uow.commit();    
                uow.evict(repoUsers);
            }
            catch (Exception e) {
                log.warn("Repository Users Service: Problems adding users!", e);
            }
        }
        
        // The event is sent even when the work above failed, in that case with an empty list.
        sendRepositoryCommittersAddedEvent(committers);
    }
    
    /**
     * Adds users to RepositoryUsers object for a given Repository
     * @param repo the Repository to add users from
     * @param userCommitDateMap
     */
    public void addUsers(Repository repo, Map<String, Date> userCommitDateMap) {
        List<String> committers = new ArrayList<String>();
        
        synchronized (this) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                repoUsers.store();
                
                log.debug("ADDED USERS!");
                
                committers = repoUsers.addCommitters(repo, userCommitDateMap);

                uow.commit();
                uow.evict(repoUsers);
            }
            catch (Exception e) {
                log.warn("Repository Users Service: Problems adding users!", e);
            }
        }
        
        // As above, a failed store still sends the event with an empty list.
        sendRepositoryCommittersAddedEvent(committers);
    }
    
    /**
     * Gets the InstallDate of this server.
     * @return the serverInstallDate
     */
    public synchronized Date getServerInstallDate() {
        return repoUsers.getServerInstallDate();
    }

    /**
     * Sets the InstallDate of this server.
     * @param serverInstallDate the serverInstallDate to set
     */
    public synchronized void setServerInstallDate(Date serverInstallDate) {
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            
            repoUsers.setServerInstallDate(serverInstallDate);
            
            uow.commit();
            uow.evict(repoUsers);
        }
        catch (Exception e) {
            log.warn("Unable to set the initial server startup date.", e);
        }
    }
    
    /**
     * Gets the Date the user limit was last exceeded, if ever
     * @return
     */
    public synchronized Date getUserLimitExceeded() {
        return repoUsers.getUserLimitExceeded();
    }

    /**
     *  Sets the Date the user limit was last exceeded, if ever
     * @param date
     */
    public synchronized void setUserLimitExceeded(Date date) {
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            
            repoUsers.setUserLimitExceeded(date);
            
            uow.commit();
            uow.evict(repoUsers);
        }
        catch (Exception e) {
            log.warn("Unable to set the user limit exceeded date.", e);
        }
    }
    
    /**
     * @return Array containing all RepositoryCommitters, sorted by Name
     */
    public synchronized RepositoryCommitter[] getCommitterArrayByName() {
        RepositoryCommitter[] committers = repoUsers.getCommitterArray();
        Arrays.sort(committers, RepositoryCommitterComparator.createNameComparator());
        return committers;
    }
    
    /**
     * @return Array containing all RepositoryCommitters, sorted by Commit Date
     */
    public synchronized RepositoryCommitter[] getCommitterArrayByDate() {
        RepositoryCommitter[] committers = repoUsers.getCommitterArray();
        Arrays.sort(committers, RepositoryCommitterComparator.createDateComparator());
        return committers;
    }
    
    /**
     * @return Array containing all RepositoryCommitters, sorted by whether a license is needed
     */
    public synchronized RepositoryCommitter[] getCommitterArrayByLicenseNeeded() {
        RepositoryCommitter[] committers = repoUsers.getCommitterArray();
        Arrays.sort(committers, RepositoryCommitterComparator.createLicenseNeededComparator());
        return committers;
    }
    
    /**
     * @return a list of RepositoryCommitters holding licenses
     */
    public List<RepositoryCommitter> getCommittersHoldingSeats() {
        // This depends on the license-needed comparator putting committers that need a license
        // first. The loop stops at the first one that doesn't.
        List<RepositoryCommitter> result = new ArrayList<>();
        
        // Goes through getInstance, so this throws if the service has been stopped.
        RepositoryCommitter[] committers = getInstance().getCommitterArrayByLicenseNeeded();
        for (RepositoryCommitter committer : committers) {
            if (!committer.isLicenseNeeded()) {
                break;
            }
            result.add(committer);
        }
        
        return result;
    }
    
    /**
     * Sends a Repository Committers Added Event.
     * @param committers the List of committers who were added
     */
    private void sendRepositoryCommittersAddedEvent(List<String> committers) {
        EventService eventService = EventService.getInstance();
        
        RepositoryCommittersAddedEvent event = new RepositoryCommittersAddedEvent(committers); 
        
        eventService.sendEvent(event);
    }
    
    /**
     * @return a list of RepositoryCommitters whose licenses have expired
     * already
     */
    public List<RepositoryCommitter> getCommittersWithExpiredLicenses() {
        List<RepositoryCommitter> committers = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        // The cutoff is 30 days before now. Licensed committers whose last commit is older than
        // that are returned.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        Date licenseLimit = cal.getTime();
        
        for (RepositoryCommitter committer : getCommitterArrayByDate()) {
            if (committer.isLicensed() && committer.getLastCommitDate().before(licenseLimit)) {
                committers.add(committer);
            }
        }
        
        return committers;
    }
    
    /**
     * Updates all repository committer licenses to reflect their last commit data. 
     * The method only updates licenses if the repository committers have 
     * a committ later within the last 30 days.
     */
    public void resetCommitterLicenses() {
        // 86,400,000 ms fits in an int, so this product does not overflow.
        final long msPerDay = 1000 * 60 * 60 * 24;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        Date licenseLimit = cal.getTime();
        
        Map<String, UCBLicenseType> committerLicensesToUpdate = new HashMap<>();
        RCLManager manager = RCLManager.getInstance();
        RCLLicenseService licenseService = RCLLicenseService.getInstance();
        for (RepositoryCommitter committer : getCommitterArrayByDate()) {
            Date lastCommitDate = committer.getLastCommitDate();
            if (lastCommitDate.after(licenseLimit)) {
                // Days left in the 30-day window, plus one. For a last commit 10 days ago: (now -
                // 10d) - (now - 30d) = 20 days, giving 21. Partial days are dropped by integer
                // division.
                int daysRemaining = (int) ((lastCommitDate.getTime() - licenseLimit.getTime()) / msPerDay) + 1;
    
                LicenseStatus status = new LicenseStatus();
                // Committers without a license are requested as COMMITTER.
                UCBLicenseType licenseType = (committer.isLicensed())
                    ? committer.getLicenseType()
                    : UCBLicenseType.COMMITTER;
                License license = manager.getLicense(committer.getName(),
                    licenseType.getFeatureString(), status, daysRemaining);
                
                log.debug("Expiry days for license with id '" + license.getKeyString() + "': " + license.getExpiryDays()[0]);
                
                // A failed checkout records NONE. A failed lookup only logs, so that committer is
                // left out of the map and keeps its current type.
                if (status.isOK()) {
                    LicenseStatus checkoutStatus = manager.checkout(license);
                    if (checkoutStatus.isOK()) {
                        
                        committerLicensesToUpdate.put(committer.getName(), licenseType);
                    }
                    else {
                        committerLicensesToUpdate.put(committer.getName(),  UCBLicenseType.NONE);
                    }
                }
                else {
                    licenseService.logLicenseError(committer.getName(), status);
                }
            }
        }
        
        // All changes are applied in one synchronized call. This method itself holds no lock while
        // checking licenses.
        updateRepositoryCommitterLicenses(committerLicensesToUpdate);
    }
    
    /**
     * Finds the license type for a given committer.
     * @param committer the committer for which a license type is needed.
     * @return the UCBLicenseType for the given committer.
     * @throws RepositoryCommitterNotFoundException if no committer with the given name could be found.
     */
    public UCBLicenseType findLicenseTypeForCommitter(String committer) throws RepositoryCommitterNotFoundException {
        UCBLicenseType licenseType = null;
        
        RepositoryCommitter[] committers = getCommitterArrayByName();
        for (RepositoryCommitter repoCommitter : committers) {
            if (StringUtils.equals(repoCommitter.getName(), committer)) {
                licenseType = repoCommitter.getLicenseType();
                break;
            }
        }
        
        // A committer found with a null license type also ends here and is reported as not found.
        if (licenseType == null) {
            throw new RepositoryCommitterNotFoundException("Could not find committer with name '" + 
                committer + "'. No license type could be determined.");
        }
        
        return licenseType;
    }

    /**
     * Updates all repository committer licenses based on the provided UCBLicenseTypes
     * attached to specific users.
     * @param committerLicenses the mapping between user names and UCBLicenseType
     */
    public synchronized void updateRepositoryCommitterLicenses(Map<String, UCBLicenseType> committerLicenses) {
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            for (Map.Entry<String, UCBLicenseType> entry : committerLicenses.entrySet()) {
                String committerToFind = entry.getKey();
                UCBLicenseType licenseType = entry.getValue();
                for (RepositoryCommitter committer : repoUsers.getCommitterArray()) {
                    // Only the first same-named committer whose type differs is updated.
                    // Committers already holding the requested type are left unchanged.
                    if (StringUtils.equals(committer.getName(), committerToFind) && 
                        !committer.getLicenseType().equals(licenseType)) {
    
                        log.debug("Updating committer '" + committer.getName() + "' license to UCBLicenseType." + 
                            licenseType.name());
                        committer.setLicenseType(licenseType);
                        break;
                    }
                }
            }
            
            boolean setAdminLock = false;
            RCLLicenseService licenseService = RCLLicenseService.getInstance();
            RCLManager manager = RCLManager.getInstance();
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            String rclLicensePath = settings.getRclLicensePath();
            // If the application does not have a license file set, check to make sure that it is in Evaluation
            // mode. If not, lock down the application.
            if (!StringUtils.isBlank(rclLicensePath)) {
                // This value skips the seat count and grace period checks entirely.
                if (!StringUtils.equals(rclLicensePath, "#DEV_MODE#")) {
                    LicenseControl control = manager.getLicenseControl(rclLicensePath);
                    // The number of committers is compared to the licenses available to determine
                    // if a grace period should be set. If the grace period has already been set,
                    // and the amount of commitersHoldingSeats is no longer greater than
                    // COMMITTER licenses available, reset the grace period.
                    int committersHoldingSeats = getInstance().getCommittersHoldingSeats().size();
                    int availableLicenses = manager.getAvailableLicenses(UCBLicenseType.COMMITTER.getFeatureString(), control);
                    // When seats equal available licenses, neither branch runs and the grace
                    // period state is unchanged.
                    if ((licenseService.isInGracePeriod() || licenseService.isGracePeriodExceeded()) &&
                        committersHoldingSeats < availableLicenses) {
                        licenseService.resetGracePeriod();
                    }
                    else if (committersHoldingSeats > availableLicenses) {
                        // Called on every update while over the limit. The lock is only set once
                        // the grace period has run out.
                        licenseService.initGracePeriod();
                        
                        if (licenseService.isGracePeriodExceeded()) {
                            setAdminLock = true;
                        }
                    }
                }
            }
            else if (!licenseService.isInEvalMode()) {
                // The system is not in evaluation mode nor does it have an active license.
                setAdminLock = true;
            }
            
            // The lock is only ever set here, never cleared.
            if (setAdminLock) {
                settings.setServerInAdministrativeLock(true);
            }
            // Committers were changed in place, so repoUsers is marked dirty before it is stored.
            repoUsers.setDirty();
            
            repoUsers.store();
            uow.commit();
            uow.evict(repoUsers);
        }
        catch (PersistenceException e) {
            log.warn("Problems updating committer licenses.", e);
        }
        
    }
    
}
