/*
 * Gives static and instance access to UBuildUser records through the current UnitOfWork. Most
 * lookups build a GenericDelegate that names a query method on UBuildUser, lists its parameter
 * types and carries the arguments, then run it with executeDelegate and cast the result. Many
 * array results are then sorted with Persistent.NameComparator. The system and guest users are
 * restored by fixed IDs, and a temporary UnitOfWork is opened for that when none is current. The
 * preference getters read from the current unit's user and fall back to defaults when that user is
 * null.
 */
package com.torrotix.ubuild.domain.security;

import com.google.inject.Inject;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.Validate;

public class UBuildUserFactory extends Factory {
    
    /**
     * Primary key that getSystemUser restores and caches as the system user.
     */
    public final static Long ANTHILL_USER_ID = 4L;
    /**
     * Primary key that getGuestUser restores on every call; unlike the system user, it is not
     * cached.
     */
    public final static Long GUEST_USER_ID = 5L;
    
    /**
     * Guice fills a static field only when static injection is requested for this class; otherwise
     * this default instance stays in use.
     */
    @Inject
    public static UBuildUserFactory instance = new UBuildUserFactory();
    
    /**
     * Every static helper below restores through this instance, so replacing the field changes
     * which factory they use.
     */
    public static UBuildUserFactory getInstance() {
        return instance;
    }
    
    /**
     * Shared cache for the system user. It is filled by the first restore that returns a non-null
     * user and is never cleared here.
     */
    private static UBuildUser systemUser = null;
    
    public static UBuildUser getSystemUser()
    throws PersistenceException {
        // If restore returns null, the field stays null and the next call queries again.
        if (systemUser == null) {
            boolean created = false;
            UnitOfWork uow;
            // Reusing the caller's unit of work lets the restore join it. Only a unit created here
            // is marked created, so only that unit is closed below.
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
            }
            else {
                uow = UnitOfWork.create(null);
                created = true;
            }
            
            // If you're lucky and you hit a race condition you'll do this query twice. 
            try {
                systemUser = getInstance().restore(ANTHILL_USER_ID);
            }
            finally {
                // The finally block closes the temporary unit even when restore throws, and it
                // leaves a caller's unit open.
                if (created) {
                    uow.close();
                }
            }
        }
        
        return systemUser;
    }
    
    public static UBuildUser getGuestUser()
    throws PersistenceException {
        UBuildUser guest = null;
        UnitOfWork uow = null;
        
        boolean created = false;
        // When a unit is already current, uow stays null and restore picks up that unit itself
        // through UnitOfWork.getCurrent().
        if (!UnitOfWork.hasCurrent()) {
            uow = UnitOfWork.create(null);
            created = true;
        }
        
        try {
            guest = getInstance().restore(GUEST_USER_ID);
        }
        finally {
            // Only the unit opened by this call is closed, on both normal return and exception.
            if (created && uow != null) {
                uow.close();
            }
        }
        return guest;
    }
    
    /**
     * The user bound to the current unit may be null; the preference getters below treat null as
     * no logged-in user.
     */
    public static UBuildUser getCurrent()
    throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.getUser();
    }
    
    /**
     * Each call to getCurrent re-reads the current unit. With no user the result is 10; otherwise
     * it is the user's own row count.
     */
    public static int getNumDashRows()
    throws PersistenceException {
        return (getCurrent() == null) ? 10 : getCurrent().getNumDashRows();
    }
    
    public static boolean getDashboardGraphVisibility()
    throws PersistenceException {
        // With no current user, this getter and the two graph-visibility getters below default to
        // true, which shows the graphs.
        return (getCurrent() == null) ? true : getCurrent().getDashboardGraphVisibility();
    }
    
    public static boolean getDashboardProjectGraphVisibility()
    throws PersistenceException {
        return (getCurrent() == null) ? true : getCurrent().getDashboardProjectGraphVisibility();
    }
    
    public static boolean getDashboardWorkflowGraphVisibility()
    throws PersistenceException {
        return (getCurrent() == null) ? true : getCurrent().getDashboardWorkflowGraphVisibility();
    }
    
    public static TimeZone getTimeZone()
    throws PersistenceException {
        // With no current user, this falls back to the JVM default time zone rather than returning
        // null.
        return (getCurrent() == null) ? TimeZone.getDefault() : getCurrent().getTimeZone();
    }
    
    /**
     * The constructor is protected, so callers obtain the factory through getInstance or a
     * subclass.
     */
    protected UBuildUserFactory() {}
    
    /**
     * Get all of the {@link UBuildUser}s for the given {@link Group}. This 
     * is a convenience method as it simply combines the {@link SecurityUser}s
     * for the group and returns the linked {@link UBuildUser} objects.
     * 
     * @param group The {@link Group} to search for
     * @throws PersistenceException
     */
    public UBuildUser[] restoreAllForGroup(Group group) throws PersistenceException {
        UBuildUser[] result = null;
        // This works from the group's SecurityUser objects, whose string IDs differ from
        // UBuildUser primary keys.
        Set<SecurityUser> usersInGroup = group.getUsers();
        List<String> securityUserIds = new ArrayList<String>();
        for (SecurityUser securityUser : usersInGroup) {
            securityUserIds.add(securityUser.getId());
        }
        // An empty group returns an empty array without running any delegate query.
        if (securityUserIds.isEmpty()) {
            result = new UBuildUser[0];
        } else {
            result = restoreAllForSecurityUserIds(securityUserIds);
        }
        return result;
    }
    
    /**
     * Get all of the {@link UBuildUser}s for the given {@link SecurityUser}s.
     * 
     * @param securityUsers The {@link SecurityUser}s to search for
     * @throws PersistenceException
     */
    public UBuildUser[] restoreAllForSecurityUsers(Collection<SecurityUser> securityUsers) 
    throws PersistenceException {
        // This method has no empty check, so an empty collection still reaches the delegate query.
        List<String> securityUserIds = new ArrayList<String>();
        for (SecurityUser securityUser : securityUsers) {
            securityUserIds.add(securityUser.getId());
        }
        return restoreAllForSecurityUserIds(securityUserIds);
    }
    
    /**
     * Get all of the {@link UBuildUser}s for the given {@link SecurityUser} IDs.
     * 
     * @param securityUserIds The IDs (not primary) of the {@link SecurityUser}s 
     *     to search for
     * @throws PersistenceException
     */
    public UBuildUser[] restoreAllForSecurityUserIds(List<String> securityUserIds)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The delegate carries the UBuildUser method name, its parameter types and the ID list,
        // and executeDelegate runs it in the current unit of work.
        GenericDelegate delegate = new GenericDelegate(UBuildUser.class, 
            "restoreAllForSecurityUserIds", 
            new Class[] {List.class}, securityUserIds);
        UBuildUser[] result = (UBuildUser[]) uow.executeDelegate(delegate);
        // The result is sorted in place by name, so callers get name order whatever order the
        // query produced.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAllForRealm(AuthenticationRealm realm)
            throws PersistenceException {
        // Inactive users in a realm are fetched by restoreAllInactiveForRealm below; both results
        // are sorted by name.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(UBuildUser.class, 
                "restoreAllForRealm", new Class[] {AuthenticationRealm.class}, realm);
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAllInactiveForRealm(AuthenticationRealm realm)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(UBuildUser.class,
                "restoreAllInactiveForRealm", new Class[] {AuthenticationRealm.class}, realm);
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAll()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // A new UBuildUser[] is filled by System.arraycopy instead of casting, because casting an
        // array whose runtime type is Persistent[] throws ClassCastException. Unlike the named
        // lookups, this result is left unsorted.
        Persistent[] allUsers = scope.restoreAll(UBuildUser.class);
        UBuildUser[] result = new UBuildUser[allUsers.length];
        System.arraycopy(allUsers, 0, result, 0, allUsers.length);
        return result;
    }
    
    public UBuildUser[] restoreWithFilter(UBuildUserQueryFilter queryFilter) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Validate.notNull throws NullPointerException with this message when the filter is null.
        // The result is returned unsorted, in the order the filtered query produced.
        Validate.notNull(queryFilter, "Filter can not be null");
        GenericDelegate delegate = new GenericDelegate(
                UBuildUser.class, 
                "restoreWithFilter", new Class[] { UBuildUserQueryFilter.class}, 
                queryFilter);
        return (UBuildUser[]) scope.executeDelegate(delegate);
    }
    
    public UBuildUser restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(UBuildUser.class, id);
    }
    
    public UBuildUser restoreForName(String username)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The case-named variants below differ from this one only in the UBuildUser method that
        // their delegate names.
        GenericDelegate delegate = 
                new GenericDelegate(
                        UBuildUser.class,
                        "restoreForName", 
                        new Class[] { String.class }, 
                        username);
        return (UBuildUser) scope.executeDelegate(delegate);
    }
    
    public UBuildUser restoreForNameAndRealm(String username, AuthenticationRealm realm)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreForNameAndRealm", 
                new Class[] { String.class, AuthenticationRealm.class }, 
                username, realm);
        return (UBuildUser) scope.executeDelegate(delegate);
    }
    
    public UBuildUser restoreForNameAndRealm(String username, String realmName)
    throws PersistenceException {
        // The realm is resolved by name first. An unknown name throws PersistenceException before
        // any unit of work is read or any query runs.
        AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
            .getAuthenticationRealmByName(realmName);
        
        if (realm == null) {
            throw new PersistenceException("Realm: " + realmName + " not found.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreForNameAndRealm", 
                new Class[] { String.class, AuthenticationRealm.class }, 
                username, realm);
        return (UBuildUser) scope.executeDelegate(delegate);
    }
    
    public UBuildUser restoreForCaseName(String username)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
                new GenericDelegate(
                        UBuildUser.class,
                        "restoreForCaseName", 
                        new Class[] { String.class }, 
                        username);
        return (UBuildUser) scope.executeDelegate(delegate);
    }
    
    public UBuildUser restoreForCaseNameAndRealm(String username, AuthenticationRealm realm)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreForCaseNameAndRealm", 
                new Class[] { String.class, AuthenticationRealm.class }, 
                username, realm);
        return (UBuildUser) scope.executeDelegate(delegate);
    }
    
    public UBuildUser[] restoreAllForNames(String[] usernames)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The array is wrapped in Object[] so that the varargs constructor receives it as one
        // argument. Passed bare, a String[] would be spread into one argument per name.
        GenericDelegate delegate = 
                new GenericDelegate(
                        UBuildUser.class,
                        "restoreAllForNames", 
                        new Class[] { String[].class }, 
                        new Object[] { usernames });
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAllForNamesAndRealm(String[] usernames, AuthenticationRealm realm)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Here the array sits beside a second argument, so the varargs call keeps it whole without
        // wrapping.
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreAllForNamesAndRealm", 
                new Class[] { String[].class, AuthenticationRealm.class }, 
                usernames, realm);
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * This behaves like the AuthenticationRealm overload after the realm name is resolved, and it
     * throws when the realm is not found.
     */
    public UBuildUser[] restoreAllForNamesAndRealm(String[] usernames, String realmName)
    throws PersistenceException {
        AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
            .getAuthenticationRealmByName(realmName);
        
        if (realm == null) {
            throw new PersistenceException("Realm: " + realmName + " not found.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreAllForNamesAndRealm", 
                new Class[] { String[].class, AuthenticationRealm.class }, 
                usernames, realm);
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAllForCaseNames(String[] usernames)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
                new GenericDelegate(
                        UBuildUser.class,
                        "restoreAllForCaseNames", 
                        new Class[] { String[].class }, 
                        new Object[] { usernames });
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAllForCaseNamesAndRealm(String[] usernames, AuthenticationRealm realm)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreAllForCaseNamesAndRealm", 
                new Class[] { String[].class, AuthenticationRealm.class }, 
                usernames, realm);
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAllForCaseNamesAndRealm(String[] usernames, String realmName)
    throws PersistenceException {
        AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
            .getAuthenticationRealmByName(realmName);
        
        if (realm == null) {
            throw new PersistenceException("Realm: " + realmName + " not found.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreAllForCaseNamesAndRealm", 
                new Class[] { String[].class, AuthenticationRealm.class }, 
                usernames, realm);
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public UBuildUser[] restoreAllForChangelogNameAndRepository(String username, Long repoId)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The delegate receives the changelog user name and the repository's Long ID as two
        // separate arguments.
        GenericDelegate delegate = 
                new GenericDelegate(
                        UBuildUser.class,
                        "restoreAllForChangelogNameAndRepository", 
                        new Class[] { String.class, Long.class}, 
                        username, repoId);
        UBuildUser[] result = (UBuildUser[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Package-private, so only classes in this package can load a user's repository names. It runs
     * a GenericNonPersistentDelegate and casts the result unchecked to
     * PersistentList<UserRepoName>.
     */
    PersistentList<UserRepoName> lazyRestoreUserRepoNameForUser(UBuildUser user)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
                new GenericNonPersistentDelegate(
                        UBuildUser.class,
                        "lazyRestoreUserRepoNameForUser", 
                        new Class[] { UBuildUser.class }, 
                        user);
        return (PersistentList<UserRepoName>) scope.executeDelegate(delegate);
    }
    
    /**
     * This looks up one user by the string ID of the linked SecurityUser, not by the UBuildUser
     * primary key.
     */
    public UBuildUser restoreForSecurityUserId(String securityUserId)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
                UBuildUser.class, 
                "restoreForSecurityUserId", 
                new Class[] { String.class }, 
                securityUserId);
        return (UBuildUser) scope.executeDelegate(delegate);
    }
    
    public List<UBuildUser> restoreAllForRole(Role role) 
            throws PersistenceException {
        List<SecurityUser> securityUserList = new ArrayList<SecurityUser>();
        // The users in the role come from the security layer's user factory and are then matched
        // to UBuildUsers by their security IDs.
        securityUserList = SecurityConfiguration.getUserFactory().getAllUsersInRole(role);
        // Arrays.asList returns a fixed-size list backed by the sorted array, so add or remove on
        // it throws UnsupportedOperationException.
        return Arrays.asList(restoreAllForSecurityUsers(securityUserList));
    }
    
    public List<UBuildUser> restoreAllWithNotificationsDisabled()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // This delegate has no parameter types or arguments, and its result is a List that is
        // returned without sorting.
        GenericDelegate delegate = 
            new GenericDelegate(
                UBuildUser.class,
                "restoreAllWithNotificationsDisabled");
        List<UBuildUser> result = (List<UBuildUser>) scope.executeDelegate(delegate);
        return result;
    }
}
