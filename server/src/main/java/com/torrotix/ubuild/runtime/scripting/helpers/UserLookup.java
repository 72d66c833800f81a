package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Scripting helper that provides a number of ways to search for UBuildUsers.
 */
public final class UserLookup {
    
    private static Logger log = Logger.getLogger(UserLookup.class);
    
    private static UBuildUserFactory userFactory = UBuildUserFactory.getInstance();
    

    /**
     * The single instance that all public static methods delegate to; the private constructor
     * keeps it the only one.
     */
    private static UserLookup instance = new UserLookup();

    /**
     * Get a specific user based on their name
     * @param name the user name
     * @return a specific matching user
     */
    public static UBuildUser getUserForName(String name) { 
        return instance.getUserForName0(name);
    }

    /**
     * Get a specific user based on their name and their realm
     * @param name the user name
     * @param realmName the name of the realm
     * @return a specific matching user
     */
    public static UBuildUser getUserForNameAndRealm(String name, String realmName) { 
        return instance.getUserForNameAndRealm0(name, realmName);
    }
    
    /**
     * Get all UBuildUser's that match a list of names.
     * @param names the user names to match
     * @return the matching users
     */
    public static UBuildUser[] getUsersForNames(String[] names) { 
        return instance.getUsersForNames0(names);
    }

    /**
     * Get all UBuildUser's that match a list of names in a realm.
     * @param names the user names to match
     * @param realmName the name of the realm
     * @return the matching users
     */
    public static UBuildUser[] getUsersForNamesAndRealm(String[] names,
            String realmName) { 
        return instance.getUsersForNamesAndRealm0(names, realmName);
    }
    
    /**
     * Get all UBuildUser's that match a list of case sensitive names.
     * @param names the user names to match
     * @return the matching users
     */
    public static UBuildUser[] getUsersForCaseSensitiveNames(String[] names) { 
        return instance.getUsersForCaseSensitiveNames0(names);
    }
    
    /**
     * Get all UBuildUser's that match a list of case sensitive names in a realm.
     * @param names the user names to match
     * @param realmName the name of the realm
     * @return the matching users
     */
    public static UBuildUser[] getUsersForCaseSensitiveNamesAndRealm(String[] names, String realmName) { 
        return instance.getUsersForCaseSensitiveNamesAndRealm0(names, realmName);
    }

    /**
     * Get all UBuildUser's. Returns only active users.
     * @return all active users
     */
    public static UBuildUser[] getAll() {
        return instance.getAll0();
    }

    /**
     * Get all users with access to a project
     * @return an array of UBuildUsers who can access a particular project
     */
    public static UBuildUser[] getAllForProject(Project project) {
        // Validate.notNull throws a NullPointerException with this message before any lookup runs.
        Validate.notNull(project, "project is required");
        return instance.getAllForProject0(project);
    }
    
    /**
     * Get the list of Contributors for the given process instance
     */
    public static UBuildUser[] getAllContributors(WorkflowCase wcase) throws PersistenceException {
        Validate.notNull(wcase, "process instance is required");
        return instance.getAllContributors0(wcase);
    }
    
    /**
     * Get the list of Contributors and Dependent Contributors for the given
     * process instance
     */
    public static UBuildUser[] getAllContributorsAndDependentContributors(WorkflowCase wcase) {
        Validate.notNull(wcase, "process instance is required");
        return instance.getAllContributorsAndDependentContributors0(wcase);
    }
    
    /**
     * Get the list of Contributors and Dependent Contributors in the context
     * for the given process instance. Any projects not in the context
     * will not be considered.
     */
    public static UBuildUser[] getAllContributorsAndDependentContributorsInContext(WorkflowCase wcase) {
        Validate.notNull(wcase, "process instance is required");
        return instance.getAllContributorsAndDependentContributorsInContext0(wcase);
    }
    
    /**
     * Get the users for the given role name
     */
    public static List<UBuildUser> getAllForRole(String roleName) {
        Validate.notNull(roleName, "role is required");
        return instance.getAllForRole0(roleName);
    }
    
    /**
     * Constructor
     */
    private UserLookup() {
    }
    
    /**
     * Returns only users that are neither deleted nor inactive, in the order restoreAll gives
     * them; an empty array if none qualify.
     */
    private UBuildUser[] getAll0() {
        try {
            UBuildUser[] allUsers = userFactory.restoreAll();

            // remove deleted and inactive users
            ArrayList<UBuildUser> activUsers = new ArrayList<UBuildUser>();
            for (int i = 0; i < allUsers.length; i++) {
                if (!allUsers[i].isDeleted() 
                        && !allUsers[i].isInactive()) {
                    activUsers.add(allUsers[i]);
                }
            }
            
            return activUsers.toArray(new UBuildUser[activUsers.size()]);
        }
        catch (PersistenceException e) {
            // The checked failure is rethrown unchecked so script callers of the static helpers
            // need not handle PersistenceException.
            throw new PersistenceRuntimeException(e);
        }
    }
    
    private UBuildUser[] getUsersForNames0(String[] names) {
        try {
            return UBuildUserFactory.getInstance().restoreAllForNames(names);
        }
        catch (PersistenceException e) {
            e.printStackTrace();
            throw new PersistenceRuntimeException(e);
        }
    }
    
    private UBuildUser[] getUsersForNamesAndRealm0(String[] names, String realmName) {
        try {
            return UBuildUserFactory.getInstance().restoreAllForNamesAndRealm(names, realmName);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    private UBuildUser[] getUsersForCaseSensitiveNames0(String[] names) {
        try {
            return UBuildUserFactory.getInstance().restoreAllForCaseNames(names);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    private UBuildUser[] getUsersForCaseSensitiveNamesAndRealm0(String[] names, String realmName) {
        try {
            return UBuildUserFactory.getInstance().restoreAllForCaseNamesAndRealm(names, realmName);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    private UBuildUser getUserForName0(String name) {
        UBuildUser result = null;
        
        try {
            result = userFactory.restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        return result;
    }
    
    private UBuildUser getUserForNameAndRealm0(String name, String realm) {
        UBuildUser result = null;
        
        try {
            result = userFactory.restoreForNameAndRealm(name, realm);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        return result;
    }
    
    /**
     * Users holding PROJECT_VIEW on the project, minus deleted and inactive ones, left in the
     * order Authority returns them rather than sorted by name.
     */
    private UBuildUser[] getAllForProject0(Project project) {
        
        UBuildUser[] authUsers;
        try {
            authUsers = Authority.getInstance()
                    .getUsersWithPermissionToPersistent(
                            project, UBuildAction.PROJECT_VIEW);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Error getting users with access to the project", e);
        }

        // remove deleted and inactive users
        ArrayList<UBuildUser> projUsers = new ArrayList<UBuildUser>();
        for (int i = 0; i < authUsers.length; i++) {
            if (!authUsers[i].isDeleted() 
                    && !authUsers[i].isInactive()) {
                projUsers.add(authUsers[i]);
            }
        }

        return projUsers.toArray(new UBuildUser[projUsers.size()]);
    }
    
    /**
     * A case with no build life yields an empty array. Users are collected into a HashSet, so a
     * contributor with several change sets appears once.
     */
    private UBuildUser[] getAllContributors0(WorkflowCase wcase) throws PersistenceException {
        HashSet<UBuildUser> userSet = new HashSet<UBuildUser>();
        
        BuildLife buildLife = wcase.getBuildLife();
        if (buildLife != null) {
            List<SourceChange> sourceChangeList = 
                    SourceChangeReportingFactory.getInstance()
                            .getSourceChangesForBuildLife(buildLife);

            // One entry is added per source change, so a change set with several changes is looked
            // up more than once; the user set absorbs the repeats.
            List<ChangeSet> changeSetList = new ArrayList<ChangeSet>();
            for (SourceChange sc : sourceChangeList) {
                changeSetList.add(sc.getChangeSet());
            }
            
            collectActiveUsersForChangeSets(userSet, changeSetList);
        }
        
        UBuildUser[] userArray = userSet.toArray(new UBuildUser[userSet.size()]);
        // HashSet iteration order is undefined; sorting by name gives callers a stable order.
        Arrays.sort(userArray, new Persistent.NameComparator());
        return userArray;
    }
    
    /**
     * Like getAllContributors0, but the change sets come from ChangeSetHelper and include those of
     * dependencies; the result is again deduplicated and sorted by name.
     */
    private UBuildUser[] getAllContributorsAndDependentContributors0(WorkflowCase wcase) {
        HashSet<UBuildUser> userSet = new HashSet<UBuildUser>();
        
        BuildLife buildLife = wcase.getBuildLife();
        if (buildLife != null) {
            Set<ChangeSet> changeSets = 
                    ChangeSetHelper.getChangeSetsWithDependencies(buildLife);
            collectActiveUsersForChangeSets(userSet, changeSets);
        }
        
        UBuildUser[] userArray = userSet.toArray(new UBuildUser[userSet.size()]);
        Arrays.sort(userArray, new Persistent.NameComparator());
        return userArray;
    }

    /**
     * Same as the dependent-contributor lookup, but ChangeSetHelper limits the change sets to
     * projects in the context.
     */
    private UBuildUser[] getAllContributorsAndDependentContributorsInContext0(WorkflowCase wcase) {
        HashSet<UBuildUser> userSet = new HashSet<UBuildUser>();
        
        BuildLife buildLife = wcase.getBuildLife();
        if (buildLife != null) {
            Set<ChangeSet> changeSets = 
                    ChangeSetHelper.getChangeSetsWithDependenciesInContext(buildLife);
            collectActiveUsersForChangeSets(userSet, changeSets);
        }
        
        UBuildUser[] userArray = userSet.toArray(new UBuildUser[userSet.size()]);
        Arrays.sort(userArray, new Persistent.NameComparator());
        return userArray;
    }
    
    /**
     * A helper to get all the users from a list of change sets.
     * @param users A collection of users that will be populated with the result.
     * @param changeSets The list of change sets to get users for.
     */
    private void collectActiveUsersForChangeSets(Collection<UBuildUser> users,
        Collection<ChangeSet> changeSets) {

        // Each change set is matched by repository user name and repository id. A change set with
        // no match only logs a warning and adds nobody. The first persistence failure ends the
        // loop, and users added before it stay in the caller's collection.
        for (ChangeSet changeSet : changeSets) {
            try {
                String username = changeSet.getRepositoryUser().getRepositoryUserName();
                Long repoId = Long.valueOf(changeSet.getRepositoryUser().getRepositoryUserId());
                UBuildUser[] namedUsers =
                        userFactory.restoreAllForChangelogNameAndRepository(username, repoId);
                if (namedUsers.length == 0) {
                    log.warn("Did not find a user matching change set user name " + username);
                }
                for (UBuildUser user : namedUsers) {
                    // Deleted and inactive users are dropped here, so every contributor lookup
                    // returns only active users.
                    if (!user.isDeleted() && !user.isInactive()) {
                        users.add(user);
                    }
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    private List<UBuildUser> getAllForRole0(String roleName) {
        try {
            Role role = SecurityConfiguration.getRoleFactory().getRoleByName(roleName);
            List<UBuildUser> userList = 
                    UBuildUserFactory.getInstance().restoreAllForRole(role);
            
            // The list returned by the factory is sorted by name in place before it is returned.
            Collections.sort(userList, new Persistent.NameComparator());
            return userList;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
