package com.torrotix.ubuild.domain.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.ubuild.domain.notification.NotificationMediumEnum;
import com.torrotix.ubuild.domain.notification.NotificationRecipient;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * When developing this class and any of the other classes that refer this class, it is
 * vital that equals(object) does not become inconsistent from one execution to another.
 * If equals(object) does become inconsistent, when you persist this object within a
 * hash set or call any of its methods that may use hash sets, it is possible for the
 * hashcode of the object to change despite actual object equality.
 */
@XMLSerializableElement(name = "user")
public class UBuildUser 
extends AbstractPersistent
implements Principal, NotificationRecipient {
    // **********************************************************************
    // Variables and Constants Section
    // **********************************************************************
    
    /** serialVersionUID */
    private static final long serialVersionUID = 200476991983119888L;
    
    /** 
     * log4j logger.
     * Must be static and transient so logger is not persisted with this object.
     */
    private static transient Logger log = Logger.getLogger(UBuildUser.class);

    /**
     * number of rows in activity table on the dashboard
     */
    public static final int DEFAULT_ACTIVITY_ROWS = 10;
    
    /**
     * Each built-in account is recognised by an id and name pair. Both parts must match, so a user
     * that only shares the name does not qualify.
     */
    private static final Long adminId = new Long(3);
    private static final String adminName = "admin";

    private static final Long uBuildId = new Long(4);
    private static final String uBuildName = "ubuild";

    private static final String LOCALE_LANGUAGE = "localeLanguage";
    private static final String LOCALE_COUNTRY = "localeCountry";
    private static final String LOCALE_VARIANT = "localeVariant";
    
    protected String securityUserId;
    protected String authenticationRealmId;

    /** username */
    protected String name;

    /** If true, this user may be deleted */
    protected boolean deleteable = true;
    
    /** True if the user cannot login. */
    protected boolean inactive = false;
    
    /** user's real name */
    protected String actualName;
    
    protected String shortDateFormat; 
    protected Boolean use24HourTime;
    /**
     * Defaults to the JVM time zone when the object is created.
     */
    protected TimeZone timeZone = TimeZone.getDefault();
    
    protected String email;
    protected String imId;
    
    /** number of rows in activity table on dashboard */
    @XMLBasicElement (name = "num-dash-rows")
    private Integer numDashRows = DEFAULT_ACTIVITY_ROWS;
    
    @XMLBasicElement (name = "graphs-visibility-main")
    private boolean dashboardGraphVisibility = true;
    
    @XMLBasicElement (name = "graphs-visibility-project")
    private boolean dashboardProjectGraphVisibility = true;
    
    @XMLBasicElement (name = "graphs-visibility-workflow")
    private boolean dashboardWorkflowGraphVisibility = true;
    
    /** user's notification preference */
    @XMLBasicElement (name = "receive-notifications")
    protected boolean receiveNotifications = true;
    
    protected PersistentList<UserRepoName> userRepoNames;
    
    // **********************************************************************
    // Construction Section
    // **********************************************************************
    
    /**
     * Checks user management permissions when a new user is created.
     */
    protected UBuildUser(boolean newObj) {
        super(newObj);
        
        // Only newly created users are checked. Users restored with newObj false skip the check,
        // so loading existing users needs no management permission.
        if (newObj) {
            if (!Authority.getInstance()
                .hasPermission(UBuildAction.SECURITY_ADMIN)
                && !Authority.getInstance()
                .hasPermission(UBuildAction.USER_MANAGE)) {
                throw new AuthorizationRuntimeException(
                    "You do not have the permissions required to manage users. "
                    + "Either " + UBuildAction.SECURITY_ADMIN 
                    + " or " + UBuildAction.USER_MANAGE + " is required.");
            }
        }
    }

    /**
     * Constructor
     * @param securityUser
     */
    public UBuildUser(SecurityUser securityUser) {
        // Always builds a new object, so this throws AuthorizationRuntimeException before any
        // field is copied when the caller lacks both permissions.
        this(true);
        
        securityUserId = securityUser.getId();
        authenticationRealmId = securityUser.getAuthenticationRealmId();
        setName(securityUser.getName());
        setActualName(securityUser.getActualName());
        setEmailAddress(securityUser.getEmail());
    }


    // **********************************************************************
    // Getter/Setter Section
    // **********************************************************************

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null, empty or whitespace-only names throw IllegalArgumentException. The stored value is
        // trimmed, so " bob " is kept as "bob".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        String trimmedName = name.trim();
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
        }
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        if (!ObjectUtil.isEqual(this.actualName, actualName)) {
            setDirty();
            this.actualName = actualName;
        }
    }
    
    public boolean isDeleteable() {
        return deleteable;
    }
    
    /**
     * Check to see if this user is in the specified group
     * 
     * @param group The group in question
     * @return true if this user is a member of group, false otherwise
     */
    public boolean hasGroup(Group group) {
        // Membership is read from the group factory on every call, and the result depends on Group
        // equals.
        return SecurityConfiguration.getGroupFactory().getGroupsForUser(getSecurityUser()).contains(group);
    }
    
    /**
     * Add this user to the specified group, synchronizing both ends of the 
     * relationship
     * 
     * @param group The group in question
     */
    public void addGroup(Group group) {
        // The user is added through the group, so membership is stored on the group side.
        group.addUser(getSecurityUser());
    }

    /**
     * Add the specified groups to this user
     * 
     * @param groupArray Array of groups in question
     */
    public void addGroups(Group[] groupArray) {
        for (Group g : groupArray) {
            g.addUser(getSecurityUser());
        }
    }

    /**
     * Remove this user from the specified group, synchronizing both ends
     * of the relationship
     *  
     * @param group The group in question
     */
    public void removeGroup(Group group) {
        group.removeUser(getSecurityUser());
    }

    /**
     * Removes user from all groups.
     */
    public void removeAllGroups() {
        List<Group> userGroups = SecurityConfiguration.getGroupFactory().getGroupsForUser(getSecurityUser());
        for (Group g : userGroups) {
            // Removes each group from a list fetched once before the loop starts.
            removeGroup(g);
        }
    }

    /**
     * Get the groups to which this user belongs
     * 
     * @return array of groups to which this user belongs
     */
    public Group[] getGroups() {
        Group[] result = null;
        List<Group> userGroups = SecurityConfiguration.getGroupFactory().getGroupsForUser(getSecurityUser());
        result = userGroups.toArray(new Group[userGroups.size()]);
        return result;
    }

    public Set<Group> getGroupSet() {
        // The HashSet drops duplicate groups according to Group equals and hashCode.
        Set<Group> result = new HashSet<Group>();
        List<Group> userGroups = SecurityConfiguration.getGroupFactory().getGroupsForUser(getSecurityUser());
        result.addAll(userGroups);
        return result;
    }
    
    /**
     * Return if user is inactive.
     */
    public boolean isInactive() {
        return inactive;
    }
    
    /**
     * Set user's inactivation state.  When deactivating without security admin
     * permission, user cannot be a member of any teams.  This method is idempotent.
     */
    public void setInactive(boolean inactive) {
        // Does nothing when the state is unchanged, so repeated calls never repeat the permission
        // checks or the group and team removals.
        if (this.inactive != inactive) {
            SecurityUser user = getSecurityUser();
            // Security admins may change any user. Deactivating removes the user from every group
            // and team, and reactivating restores neither.
            if (Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)) {
                if (inactive && user != null) {
                    UserFactory factory = SecurityConfiguration.getUserFactory();
                    factory.removeUserFromAllGroups(user);
                    factory.removeUserFromAllTeams(user);
                }
            }
            else if (Authority.getInstance().hasPermission(UBuildAction.USER_MANAGE)) {
                // User Manage can't de/activate users from a different auth realm than current user
                UBuildUser currentUser = UnitOfWork.getCurrent().getUser();
                // A user manager may only change users in their own realm. Deactivation is refused
                // while the target belongs to any team, and only group memberships are removed.
                if (!this.getAuthenticationRealm().equals(currentUser.getAuthenticationRealm())) {
                    throw new AuthorizationRuntimeException(
                            "You can only activate/deactivate users in the same authentication realm.");
                }
                if (inactive && user != null) {
                    TeamFactory factory = SecurityConfiguration.getTeamFactory();
                    if (!factory.getAllTeamsForUser(user).isEmpty()) {
                        throw new AuthorizationRuntimeException(
                            "You can only deactivate users that are not a team.");
                    }
                    SecurityConfiguration.getUserFactory().removeUserFromAllGroups(user);
                }
            }
            else {
                // Without either permission this throws before any state changes.
                throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                    UBuildAction.SECURITY_ADMIN,
                    UBuildAction.USER_MANAGE);
            }
            
            // With no security user record, only the local flag below changes.
            if (user != null) {
                user.setEnabled(!inactive);
            }
            
            // Every exception path above leaves inactive unchanged, because the field is assigned
            // only at the end.
            setDirty();
            
            this.inactive = inactive;
        }
    }
    
    /**
     * Looks the record up again on every call rather than caching it, so methods that call this
     * several times fetch it several times.
     */
    public SecurityUser getSecurityUser() {
        log.debug("restoring security user for " + securityUserId);
        return SecurityConfiguration.getUserFactory().getUserById(securityUserId);
    }
    
    public String getSecurityUserId() {
        return securityUserId;
    }
    
    public AuthenticationRealm getAuthenticationRealm() {
        return SecurityConfiguration.getAuthenticationRealmFactory()
            .getAuthenticationRealmById(authenticationRealmId);
    }
    
    public boolean isAdmin() {
        boolean isAdmin = (adminId.equals(this.getId()) && adminName.equals(this.name));
        boolean isSystem = (uBuildId.equals(this.getId()) && uBuildName.equals(this.name));
        // Counts as built-in only when both the fixed id and the fixed name match and the object
        // is persisted and unmodified. Id 3 with name "admin" gives true, but after
        // setName("root") the user is dirty and this gives false even before saving.
        return (isAdmin || isSystem) && (!this.isDirty() && !this.isNew());
    }
    
    public boolean isSecondaryAuthRequired() {
        return false;
    }
    
    public boolean isGuest() {
        // Decided by name alone, with no id or dirty-state check, unlike isAdmin.
        return "guest".equals(getName());
    }
    
    /**
     * Same rule as the system branch of isAdmin. The account must also be persisted and
     * unmodified.
     */
    public boolean isUBuild() {
        return uBuildId.equals(this.getId()) && uBuildName.equals(this.name)
            && (!this.isDirty() && !this.isNew());
    }

    public void setEmailAddress(String emailAddress) {
        if (!ObjectUtil.isEqual(this.email, emailAddress)) {
            setDirty();
            this.email = emailAddress;
        }
    }
    
    public String getEmailAddress() {
        return email;
    }
    
    public void setImId(String imId) {
        if (!ObjectUtil.isEqual(this.imId, imId)) {
            setDirty();
            this.imId = imId;
        }
    }
    
    public String getImId() {
        return imId;
    }
    
    /**
     * Sets timezone preference for user
     * @param timeZone Timezone to display UBuild times in.
     */
    public void setTimeZone(TimeZone timeZone) {
        if (!ObjectUtil.isEqual(timeZone, this.timeZone)) {
            setDirty();
            this.timeZone = timeZone;
        }
    }
    
    /**
     * Returns users's timezone preference.
     * @return UBuild user's timezone preference.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }
    
    /**
     * Returns user's short date format preferences.
     * @return user's short date preference.
     */
    public String getShortDateFormat() {
        return shortDateFormat;
    }
    
    /**
     * Sets user's short date format preferences.
     * @param shortDateFormat One of available formats for short date.
     */
    public void setShortDateFormat(String shortDateFormat) {
        if (!ObjectUtil.isEqual(this.shortDateFormat, shortDateFormat)) {
            setDirty();
            this.shortDateFormat = shortDateFormat;
        }
    }
    
    /**
     * Gets user's time display preference (either 12h or 24h).
     * @return User's time display preference.
     */
    public Boolean getUse24HourTime() {
        return use24HourTime;
    }
    
    /**
     * Set user's time display preference (either 12h or 24h).
     * @param use24HourTime TRUE if user prefers 24h time, FALSE is user prefers 12h.
     */
    public void setUse24HourTime(Boolean use24HourTime) {
        if (!ObjectUtil.isEqual(this.use24HourTime, use24HourTime)) {
            setDirty();
            this.use24HourTime = use24HourTime;
        }
    }

    public void setNumDashRows(int numDashRows) {
        // The int argument is boxed for the comparison with the stored Integer, so equal values
        // never mark the user dirty.
        if (!ObjectUtil.isEqual(numDashRows, this.numDashRows)) {
            setDirty();
            this.numDashRows = numDashRows;
        }
    }

    public int getNumDashRows() {
        return numDashRows;
    }
    
    public void setDashboardGraphVisibility(boolean dashboardGraphVisibility) {
        if (this.dashboardGraphVisibility != dashboardGraphVisibility) {
            setDirty();
            this.dashboardGraphVisibility = dashboardGraphVisibility;
        }
    }

    public boolean getDashboardGraphVisibility() {
        return dashboardGraphVisibility;
    }
    
    public void setDashboardProjectGraphVisibility(boolean dashboardProjectGraphVisibility) {
        if (this.dashboardProjectGraphVisibility != dashboardProjectGraphVisibility) {
            setDirty();
            this.dashboardProjectGraphVisibility = dashboardProjectGraphVisibility;
        }
    }

    public boolean getDashboardProjectGraphVisibility() {
        return dashboardProjectGraphVisibility;
    }
    
    public void setDashboardWorkflowGraphVisibility(boolean dashboardWorkflowGraphVisibility) {
        if (this.dashboardWorkflowGraphVisibility != dashboardWorkflowGraphVisibility) {
            setDirty();
            this.dashboardWorkflowGraphVisibility = dashboardWorkflowGraphVisibility;
        }
    }

    public boolean getDashboardWorkflowGraphVisibility() {
        return dashboardWorkflowGraphVisibility;
    }
    
    /**
     * Get array of UserRepoName objects
     * @return UserRepoName array
     */
    public UserRepoName[] getUserRepoNameArray() {
        initUserRepoNames();
        
        UserRepoName[] result = new UserRepoName[userRepoNames.size()];
        userRepoNames.toArray(result);
        return result;
    }
    
    private void initUserRepoNames() {
        // Loads the list once, on first use. The checked PersistenceException is rethrown
        // unchecked so that accessors need not declare it.
        if (userRepoNames == null) {
            try {
                userRepoNames = 
                    UBuildUserFactory.getInstance()
                        .lazyRestoreUserRepoNameForUser(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * Add a UserRepoName object to the user
     * @param urn the object to add
     */
    public void addUserRepoName(UserRepoName urn) {
        initUserRepoNames();
        // Null is ignored. The user is marked dirty and takes ownership only when the list reports
        // that the element was added.
        if (urn != null) {
            if (userRepoNames.add(urn)) {
                setDirty();
                urn.setOwner(this);
            }
        }
    }
    
    /**
     * Remove a UserRepoName object from the user
     * @param index the index of the item to remove
     */
    public void removeUserRepoName(int index) {
        initUserRepoNames();
        // An out-of-range index is ignored without error. With two entries, index 2 or -1 changes
        // nothing.
        if (0 <= index && index < userRepoNames.size()) {
            if (userRepoNames.remove(index) != null) {
                setDirty();
            }
        }
    }

    public boolean isPasswordChangeAllowed() {
        return new SecurityHelper().isPasswordChangeAllowed(this);
    }
    
    public boolean isUserManagementAllowed() {
        return new SecurityHelper().isUserManagementAllowed(this);
    }

    public boolean isGroupManagementAllowed() {
        return new SecurityHelper().isGroupManagementAllowed(this);
    }
    
    public boolean isSecurityAdmin() {
        return Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN);
    }
    
    public boolean inAuthRealmWithUser(UBuildUser user) {
        return (user.getAuthenticationRealm() == this.getAuthenticationRealm()); 
    }
    
    public boolean hasUserManagePermission() {
        return Authority.getInstance().hasPermission(UBuildAction.USER_MANAGE);
    }
    
    public boolean isInTeam() {
        SecurityHelper helper = new SecurityHelper();
        return !helper.getAllTeamsForUser(this).isEmpty();
    }
    
    /**
     * Reactivation needs no team check, unlike canDeactivateUser.
     */
    public boolean canReactivateUser(UBuildUser user) {
        return this.isSecurityAdmin()
            || (this.hasUserManagePermission()
            &&  this.inAuthRealmWithUser(user));
    }
    
    /**
     * Matches the rules setInactive enforces. A user manager may deactivate only users in the same
     * realm who belong to no team.
     */
    public boolean canDeactivateUser(UBuildUser user) {
        return this.isSecurityAdmin()
            || (this.hasUserManagePermission()
            &&  this.inAuthRealmWithUser(user)
            && !user.isInTeam());
    }
    
    public void setReceiveNotifications(boolean receiveNotifications) {
	    // Marks the user dirty only when the flag actually changes.
	    if (this.receiveNotifications != receiveNotifications) {
	        this.receiveNotifications = receiveNotifications;
	        setDirty();
        }
    }

    public boolean isReceiveNotifications() {
	    return receiveNotifications;
    }

    public void setLocale(Locale locale) {
        // The locale is stored as three properties on the security user, not on this object, so
        // this method never calls setDirty.
        Locale userLocale = getLocale(); 
        if (!ObjectUtil.isEqual(userLocale, locale)) {
            SecurityUser user = getSecurityUser();
            
            String language = null;
            String country = null;
            String variant = null;
            
            // A null locale clears all three properties, so getLocale then returns null. A Locale
            // with no country or variant reports them as empty strings, so those are stored as
            // empty strings, not null.
            if (locale != null) {                
                language = locale.getLanguage();
                country  = locale.getCountry();
                variant  = locale.getVariant();
            }
            
            user.setPropertyValue(LOCALE_LANGUAGE, language);
            user.setPropertyValue(LOCALE_COUNTRY, country);
            user.setPropertyValue(LOCALE_VARIANT, variant);
            
            UBuildUser currentUser = new SecurityHelper().getCurrentUser();
            // The translation locale changes only when users edit their own record.
            // ObjectUtils.equals also tolerates a null current user.
            if (ObjectUtils.equals(this, currentUser)) {
                TranslateUtil.getInstance().setCurrentLocale(locale);
            }
        }
    }
    
    public Locale getLocale() {
        SecurityUser user = getSecurityUser();
        
        Locale result = null;
        
        String language = user.getPropertyValue(LOCALE_LANGUAGE);
        String country = user.getPropertyValue(LOCALE_COUNTRY);
        String variant = user.getPropertyValue(LOCALE_VARIANT);
        
        // Builds the locale from whichever leading parts are present. "en", "US" and a null
        // variant give Locale("en", "US"). A null language gives null even when a country is
        // stored.
        if (language != null) {
            if (country != null) {
                if (variant != null) {
                    result = new Locale(language, country, variant);
                }
                else {
                    result = new Locale(language, country);
                }
            }
            else {
                result = new Locale(language);
            }
        }
        
        return result;
    }
    
    // **********************************************************************
    // Public Methods Section
    // **********************************************************************

    public String toString() {
        return name;
    }
    
    public void delete() {
        // Users not marked deleteable are left in place without error.
        if (isDeleteable()) {
            super.delete();
        }
    }
    
    /**
     * A user can only send notifications through two mediums: email and IM
     */
    public String getNotificationMediumValue(NotificationMediumEnum medium) {
        // Any medium other than EMAIL or IM, including null, yields null.
        String value = null;
        
        if (NotificationMediumEnum.EMAIL.equals(medium)) {
            value = getEmailAddress();
        }
        else if (NotificationMediumEnum.IM.equals(medium)) {
            value = getImId();
        }
        
        return value;
    }
}
