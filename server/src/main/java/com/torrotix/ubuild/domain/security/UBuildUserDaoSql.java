/*
 * Reads and writes UBuildUser records through SQL looked up by key with getStatement, along with
 * the per-repository changelog names (UserRepoName rows) attached to each user. Query methods
 * prepare a statement and bind parameters in placeholder order. They then drain the ResultSet by
 * calling restore repeatedly, which advances one row per call and returns null once rows run out;
 * single-user lookups call it once and keep only the first row. insert and update run permission
 * and name-clash checks, write the user row, then sync the child rows through
 * storeUserRepoNameArray, while delete removes child rows before the user row. Methods that open
 * statements close them in finally and rethrow database failures as PersistenceException.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryResultsSorter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class UBuildUserDaoSql extends DaoSql<UBuildUser> {

    /**
     * Used only by the three UserRepoName helpers, which log the wrapped error before rethrowing
     * it.
     */
    private static Logger log = Logger
            .getLogger(UBuildUserDaoSql.class);

    /**
     * Keys passed to getStatement to fetch the SQL text for each operation; the multi-value keys
     * below hold SQL with a slot that is expanded at run time to fit the number of values.
     */
    private static final String RESTORE_ALL_FOR_SECURITY_USER_IDS = "RESTORE_ALL_FOR_SECURITY_USER_IDS";
    private static final String RESTORE_ALL_FOR_REALM = "RESTORE_ALL_FOR_REALM";
    private static final String RESTORE_ALL_INACTIVE_FOR_REALM = "RESTORE_ALL_INACTIVE_FOR_REALM";
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_FOR_SECURITY_USER_ID = "RESTORE_FOR_SECURITY_USER_ID";
    private static final String RESTORE_FOR_NAME_AND_REALM = "RESTORE_FOR_NAME_AND_REALM";
    private static final String RESTORE_FOR_CASE_NAME = "RESTORE_FOR_CASE_NAME";
    private static final String RESTORE_FOR_CASE_NAME_AND_REALM = "RESTORE_FOR_CASE_NAME_AND_REALM";
    private static final String RESTORE_ALL_FOR_NAMES = "RESTORE_ALL_FOR_NAMES";
    private static final String RESTORE_ALL_FOR_NAMES_AND_REALM = "RESTORE_ALL_FOR_NAMES_AND_REALM";
    private static final String RESTORE_ALL_FOR_CASE_NAMES_AND_REALM = "RESTORE_ALL_FOR_CASE_NAMES_AND_REALM";
    private static final String RESTORE_ALL_FOR_CHANGELOG_NAME = "RESTORE_ALL_FOR_CHANGELOG_NAME";
    private static final String RESTORE_USER_REPO_NAME_FOR_USER = "RESTORE_USER_REPO_NAME_FOR_USER";
    private static final String INSERT_USER_REPO_NAME = "INSERT_USER_REPO_NAME";
    private static final String UPDATE_USER_REPO_NAME = "UPDATE_USER_REPO_NAME";
    private static final String DELETE_USER_REPO_NAME = "DELETE_USER_REPO_NAME";
    private static final String DELETE_USER_REPO_NAME_ARRAY_FOR_USER = "DELETE_USER_REPO_NAME_ARRAY_FOR_USER";
    private static final String RESTORE_ALL_WITH_NOTIFICATIONS_DISABLED = "RESTORE_ALL_WITH_NOTIFICATIONS_DISABLED";
    /**
     * CREATE and RENAME are not statement keys; they are the checkType values checkUserExists uses
     * to choose the wording of its duplicate-name error.
     */
    private static final String CREATE = "CREATE";
    private static final String RENAME = "RENAME";

    /**
     * Loads every row the RESTORE_ALL statement returns; restoreAllWithNotificationsDisabled
     * filters this result in memory. Any exception from preparing, running or mapping is rethrown
     * as PersistenceException after finally has closed rs and stmt.
     */
    @Override
    public UBuildUser[] restoreAll() throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));

            rs = stmt.executeQuery();

            UBuildUser target = null;
            // restore moves the cursor one row per call and returns null past the last row, so
            // this loop ends exactly when the results are exhausted.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // Copying into an array sized from the list means no matches give a zero-length array, not
        // null.
        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Runs SQL built by UBuildUserQueryFilterQueryGenerator and binds one parameter per filter
     * column, in getFilterColumns order starting at index 1. The generated query therefore has to
     * place its placeholders in that same order. Sorting happens here in memory, after the rows
     * are loaded.
     */
    public UBuildUser[] restoreWithFilter(UBuildUserQueryFilter queryFilter)
            throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            UBuildUserQueryFilterQueryGenerator queryGenerator;
            queryGenerator = new UBuildUserQueryFilterQueryGenerator(queryFilter);
            String query = queryGenerator.generateQuery();

            stmt = getConnection().prepareStatement(query);

            int index = 1;
            List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String queryValue;
                String value = filterColumn.getValue();
                SortColumn column = filterColumn.getColumn();

                // Realm ids are bound unchanged, for an exact match.
                if (column.equals(SortColumn.AUTH_REALM_ID)) {
                    queryValue = value;
                }
                else if (column.equals(SortColumn.INACTIVE)) {
                    UBuildUserQueryFilter.ActiveFilter activeFilter;
                    // valueOf throws IllegalArgumentException for a value that names no
                    // ActiveFilter constant, and the catch below turns it into
                    // PersistenceException. INACTIVE binds "1" and every other constant binds "0",
                    // matching the int flag restore reads from INACTIVE.
                    activeFilter = UBuildUserQueryFilter.ActiveFilter.valueOf(value);
                    queryValue = activeFilter == UBuildUserQueryFilter.ActiveFilter.INACTIVE
                        ? "1" : "0";
                }
                else {
                    // Every other column is wrapped in % wildcards, e.g. a filter value "bob"
                    // binds as "%bob%", so any value containing the text matches.
                    queryValue = "%" + value + "%";
                }

                DaoSqlHelper.setString(stmt, index++, queryValue);
            }
            rs = stmt.executeQuery();

            UBuildUser target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }

            // Orders the loaded users according to the filter's sort settings; the SQL ordering is
            // not relied on.
            QueryResultsSorter.sort(resultList, queryFilter);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * An empty id list returns an empty array without touching the database. A null list fails at
     * isEmpty with a NullPointerException, which is outside the try and so is not wrapped.
     */
    public UBuildUser[] restoreAllForSecurityUserIds(List<String> securityUserIds) throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        if (!securityUserIds.isEmpty()) {
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                String sql = getStatement(RESTORE_ALL_FOR_SECURITY_USER_IDS);
                // Expands the $SEC_USER_IDS$ token according to the id count, e.g. three ids need
                // three parameters, so setStringCollection can bind each id from index 1 onward.
                sql = DaoSqlHelper.replaceWithParameters(sql, "$SEC_USER_IDS$", securityUserIds.size());
                stmt = getConnection().prepareStatement(sql);
                DaoSqlHelper.setStringCollection(stmt, 1, securityUserIds);

                rs = stmt.executeQuery();

                UBuildUser target = null;
                while ((target = restore(rs)) != null) {
                    resultList.add(target);
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Users from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Binds the realm's id as the only parameter; a null realm fails inside the try and surfaces
     * as PersistenceException.
     */
    public UBuildUser[] restoreAllForRealm(AuthenticationRealm realm)
            throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_REALM));

            DaoSqlHelper.setString(stmt, 1, realm.getId());
            rs = stmt.executeQuery();

            UBuildUser target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Same flow as restoreAllForRealm but with the inactive-users statement, so only the SQL
     * decides which rows count as inactive.
     */
    public UBuildUser[] restoreAllInactiveForRealm(AuthenticationRealm realm)
            throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_INACTIVE_FOR_REALM));

            DaoSqlHelper.setString(stmt, 1, realm.getId());
            rs = stmt.executeQuery();

            UBuildUser target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * @param username The name to search with.
     * @return The User with the given name. Null if the user is
     * not found.
     * @throws PersistenceException
     */
    public Persistent restoreForName(String username) throws PersistenceException {
        // Only the first matching row is mapped, because restore is called once; any further rows
        // are ignored, and null comes back when nothing matches.
        Persistent result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));

            pstmt.setString(1, username);

            rs = pstmt.executeQuery();
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Single-row lookup by security user id; like restoreForName it returns the first match or
     * null.
     */
    public Persistent restoreForSecurityUserId(String securityUserId) throws PersistenceException {
        Persistent result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_SECURITY_USER_ID));

            pstmt.setString(1, securityUserId);

            rs = pstmt.executeQuery();
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Username binds to parameter 1 and realm id to parameter 2, so the statement must use them in
     * that order. A null realm fails inside the try and becomes PersistenceException.
     */
    public UBuildUser restoreForNameAndRealm(String username, AuthenticationRealm realm)
        throws PersistenceException {
            UBuildUser result = null;

            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME_AND_REALM));

                pstmt.setString(1, username);
                pstmt.setString(2, realm.getId());

                rs = pstmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring user from database", e);
            }
            finally {
                close(rs, pstmt);
            }

            return result;
    }

    /**
     * @param username The case sensitive name to search with.
     * @return The User with the given name. Null if the user is
     * not found.
     * @throws PersistenceException
     */
    public Persistent restoreForCaseName(String username) throws PersistenceException {
        Persistent result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // The Java matches restoreForName except for the statement key, so any difference in
            // case handling comes entirely from the SQL text.
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_CASE_NAME));

            pstmt.setString(1, username);

            rs = pstmt.executeQuery();
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    /**
     * Case-sensitive counterpart of restoreForNameAndRealm with the same binding order: name
     * first, realm id second.
     */
    public UBuildUser restoreForCaseNameAndRealm(String username, AuthenticationRealm realm)
        throws PersistenceException {
            UBuildUser result = null;

            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_CASE_NAME_AND_REALM));

                pstmt.setString(1, username);
                pstmt.setString(2, realm.getId());

                rs = pstmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring user from database", e);
            }
            finally {
                close(rs, pstmt);
            }

            return result;
    }

    /**
     * Builds one "upper(?)" per name, comma separated, and substitutes the list into the
     * statement's {0} slot. For example, three names give "upper(?),upper(?),upper(?)", bound at
     * indexes 1 to 3. An empty array substitutes an empty string. Because the SQL passes through
     * MessageFormat, single quotes in its text act as MessageFormat quoting.
     */
    public UBuildUser[] restoreAllForNames(String [] usernames) throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            MessageFormat sql = new MessageFormat(getStatement(RESTORE_ALL_FOR_NAMES));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < usernames.length; i++) {
                sb.append("upper(?)");
                if (i < (usernames.length - 1)) {
                    sb.append(",");
                }
            }

            String s = sql.format(new String[] {sb.toString()});
            pstmt = getConnection().prepareStatement(s);

            for (int i = 0; i < usernames.length; i++) {
                pstmt.setString(i + 1, usernames[i]);
            }

            rs = pstmt.executeQuery();

            UBuildUser target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring users from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Same placeholder expansion as restoreAllForNames, with the realm id bound right after the
     * names. For example, two names bind at 1 and 2 and the realm at 3, so the {0} list must come
     * before the realm placeholder in the SQL.
     */
    public UBuildUser[] restoreAllForNamesAndRealm(String [] usernames, AuthenticationRealm realm)
        throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            MessageFormat sql = new MessageFormat(getStatement(RESTORE_ALL_FOR_NAMES_AND_REALM));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < usernames.length; i++) {
                sb.append("upper(?)");
                if (i < (usernames.length - 1)) {
                    sb.append(",");
                }
            }

            pstmt = getConnection().prepareStatement(sql.format(new String[] {sb.toString()}));
            for (int i = 0; i < usernames.length; i++) {
                pstmt.setString(i + 1, usernames[i]);
            }

            pstmt.setString(usernames.length + 1, realm.getId());
            rs = pstmt.executeQuery();

            UBuildUser target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring users from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Uses bare "?" placeholders with no upper() wrapper, so each name is bound exactly as given.
     * The realm id again follows the last name.
     */
    public UBuildUser[] restoreAllForCaseNamesAndRealm(String[] usernames, AuthenticationRealm realm)
        throws PersistenceException {
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            MessageFormat sql = new MessageFormat(getStatement(RESTORE_ALL_FOR_CASE_NAMES_AND_REALM));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < usernames.length; i++) {
                sb.append("?");
                if (i < (usernames.length - 1)) {
                    sb.append(",");
                }
            }

            pstmt = getConnection().prepareStatement(sql.format(new String[] {sb.toString()}));
            for (int i = 0; i < usernames.length; i++) {
                pstmt.setString(i + 1, usernames[i]);
            }

            pstmt.setString(usernames.length + 1, realm.getId());
            rs = pstmt.executeQuery();

            UBuildUser target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring users from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Retrieve all of the users which have a changelog name
     * for the specified repository that matches the
     * specified user name. This is useful for retrieving users when processing
     * all of the changelogs for a new build publisher.
     *
     * @param userName The changelog name to search for.
     * @param repoId The id of the repository to for which to retrieve
     *        changelog names.
     *
     * @return The array of users that have the matching changelog name set for
     *         the specified repository.
     *
     * @throws PersistenceException The retrieval of the users from the database fails.
     */
    public UBuildUser[] restoreAllForChangelogNameAndRepository(String userName,
                                                               Long repoId)
        throws PersistenceException {

        // Several users can share a changelog name, so every matching row is collected.
        List<UBuildUser> resultList = new ArrayList<UBuildUser>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_CHANGELOG_NAME));

            // The user name is bound twice, at 1 and 3, with the repository id between them at 2;
            // the statement's placeholders must follow that order. A null repoId fails on unboxing
            // in setLong and is wrapped as PersistenceException.
            int col = 0;
            pstmt.setString(++col, userName);
            pstmt.setLong(++col, repoId);
            pstmt.setString(++col, userName);

            rs = pstmt.executeQuery();

            UBuildUser target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }

        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        UBuildUser[] result = new UBuildUser[resultList.size()];
        resultList.toArray(result);

        return result;

    }

    /**
     * No dedicated SQL here: filters the users from restoreAll in memory. The contains check drops
     * repeats using UBuildUser equality and scans the result list for each candidate.
     */
    public List<UBuildUser> restoreAllWithNotificationsDisabled()
            throws PersistenceException {
        List<UBuildUser> result = new ArrayList<UBuildUser>();
        UBuildUser[] activeUsers = restoreAll();
        for (UBuildUser user : activeUsers) {
            if (!user.isReceiveNotifications()
                    && !result.contains(user)) {
                result.add(user);
            }
        }

        return result;
    }

    /* @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet) */
    @Override
    public UBuildUser restore(ResultSet rs) throws PersistenceException {
        UBuildUser result = null;
        try {
            // Advances the cursor one row; if none is left, the method returns null. The looping
            // callers use that null as their end-of-results signal.
            if (rs.next()) {
                long id = rs.getLong("ID");
                String name = rs.getString("NAME");
                String securityUserId = rs.getString("SEC_USER_ID");
                String authenticationRealmId = rs.getString("AUTH_REALM_ID");
                // CAN_DELETE and INACTIVE are stored as ints: any non-zero value reads as true and
                // 0 as false.
                boolean canDelete = (rs.getInt("CAN_DELETE") != 0);
                boolean inactive = (rs.getInt("INACTIVE") != 0);
                String actualName = rs.getString("ACTUAL_NAME");
                String timeZone = rs.getString("TIME_ZONE");
                String shortDateFormat = rs.getString("SHORT_DATE_FORMAT");
                // readBoolean yields a Boolean rather than a boolean, so use24HourTime can keep a
                // third, unset state.
                Boolean use24HourTime = DaoSqlHelper.readBoolean(rs, "USE_24_HOUR_TIME");
                String email = rs.getString("EMAIL");
                String imId = rs.getString("IM_ID");
                Reader dr = rs.getCharacterStream("DATA");

                // DATA holds the object serialized by setXml on insert or update. If the
                // marshaller produces null, a fresh UBuildUser(false) is used. The column values
                // assigned next overwrite the matching fields, so the dedicated columns win over
                // anything stored in DATA.
                result = getMarshaller(UBuildUser.class).loadFrom(dr);
                if (result == null) {
                    result = new UBuildUser(false);
                }
                result.setId(id);
                result.name = name;
                result.deleteable = canDelete;
                result.inactive = inactive;
                result.securityUserId = securityUserId;
                result.authenticationRealmId = authenticationRealmId;
                result.actualName = actualName;
                result.email = email;
                result.imId = imId;
                // A null TIME_ZONE leaves whatever time zone came from DATA or the constructor.
                // Note that TimeZone.getTimeZone returns GMT for an id it does not recognize.
                if (timeZone != null) {
                    result.timeZone = TimeZone.getTimeZone(timeZone);
                }
                result.shortDateFormat = shortDateFormat;
                result.use24HourTime = use24HourTime;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }

        return result;
    }

    /*
     * @see
     * com.torrotix.ubuild.domain.persistent.PersistenceDao#insert(com.torrotix.ubuild.domain.persistent.
     * Persistent)
     */
    @Override
    public void insert(UBuildUser usr) throws PersistenceException {
        // The permission check comes before the duplicate-name check, and both come before any
        // write. Their exceptions are thrown outside the try, so they reach the caller unwrapped.
        assertUserCreatePermission(usr);
        checkUserExists(usr, CREATE);

        PreparedStatement pstmt = null;
        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);

            int col = 0;
            // Binding order must match the INSERT placeholders: id, name, deleteable flag as 1/0,
            // security user id, realm id, actual name, time zone id, date format, 24-hour flag,
            // email, IM id, then the XML body.
            pstmt.setLong(++col, usr.getId());
            pstmt.setString(++col, usr.getName());
            pstmt.setInt(++col, (usr.isDeleteable() ? 1 : 0));
            pstmt.setString(++col, usr.securityUserId);
            pstmt.setString(++col, usr.authenticationRealmId);
            pstmt.setString(++col, usr.getActualName());
            // The time zone is stored by its id string, which restore turns back into a TimeZone.
            pstmt.setString(++col, usr.getTimeZone() == null ? null : usr.getTimeZone().getID());
            pstmt.setString(++col, usr.shortDateFormat);
            DaoSqlHelper.setBoolean(pstmt, ++col, usr.use24HourTime);
            pstmt.setString(++col, usr.getEmailAddress());
            pstmt.setString(++col, usr.getImId());

            DaoSqlHelper.setXml(pstmt, ++col, usr);
            pstmt.executeUpdate();

            // Child UserRepoName rows are written only after the user row, using the change sets
            // tracked in userRepoNames.
            storeUserRepoNameArray(usr.getId(), usr.userRepoNames);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing User in database", e);
        }
        finally {
            close(pstmt);
        }
    }

    /*
     * @see
     * com.torrotix.ubuild.domain.persistent.PersistenceDao#update(com.torrotix.ubuild.domain.persistent.
     * Persistent)
     */
    @Override
    public void update(UBuildUser usr) throws PersistenceException {
        // The name clash is checked under RENAME, so keeping the current name passes because the
        // match has the same id.
        checkUserExists(usr, RENAME);

        // ObjectUtils.equals treats two nulls as equal and does not throw on null. When usr equals
        // the DAO's user, editing it needs no extra permission; any other user needs
        // SECURITY_ADMIN or USER_MANAGE.
        if (!ObjectUtils.equals(user, usr)) {
            assertUserManagePermission();
        }

        PreparedStatement stmt = null;

        try {
            String sql = getStatement("UPDATE");
            stmt = getConnection().prepareStatement(sql);

            // Binding order for UPDATE: name, actual name, time zone id, date format, 24-hour
            // flag, email, IM id, XML, inactive flag, and the id last for the row match.
            // Deleteable, security user id and realm id are not among the bound values, so this
            // method leaves their stored columns unchanged.
            int col = 0;
            stmt.setString(++col, usr.getName());
            stmt.setString(++col, usr.getActualName());
            stmt.setString(++col, usr.getTimeZone() == null ? null : usr.getTimeZone().getID());
            stmt.setString(++col, usr.shortDateFormat);
            DaoSqlHelper.setBoolean(stmt, ++col, usr.use24HourTime);
            stmt.setString(++col, usr.getEmailAddress());
            stmt.setString(++col, usr.getImId());

            DaoSqlHelper.setXml(stmt, ++col, usr);

            DaoSqlHelper.setBoolean(stmt, ++col, usr.isInactive());

            stmt.setLong(++col, usr.getId());

            stmt.executeUpdate();

            storeUserRepoNameArray(usr.getId(), usr.userRepoNames);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating User in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /* @see com.torrotix.ubuild.domain.persistent.DaoSql#delete(com.torrotix.ubuild.domain.persistent. Persistent) */
    @Override
    public void delete(UBuildUser usr) throws PersistenceException {
        // Checked before any permission test, per the message, comparing usr with the DAO's user
        // value; even a security admin cannot delete a user equal to it.
        if (user.equals(usr)) {
            throw new PersistenceException("User can not delete their own user.");
        }

        // Users who do not have SECURITY_ADMIN! should not delete any of the
        // built in users.
        assertSecurityAdminPermission();

        // Rows stored with CAN_DELETE = 0 are refused regardless of the caller's permissions.
        if (usr.isDeleteable()) {
            // Child rows are removed before super.delete removes the user row itself.
            deleteUserRepoNameArray(usr.getId());

            super.delete(usr);
        }
        else {
            throw new PersistenceException("User cannot be deleted");
        }
    }

    /**
     * Holders of SECURITY_ADMIN may create users in any realm. Otherwise USER_MANAGE is required,
     * and the new user's realm must equal the realm of the DAO's user. For example, a USER_MANAGE
     * holder in realm A creating a user in realm B is rejected.
     */
    private void assertUserCreatePermission(UBuildUser createdUser) {
        if (!Authority.getInstance().hasPermission(UBuildAction.SECURITY_ADMIN)) {
            if (!Authority.getInstance().hasPermission(UBuildAction.USER_MANAGE)) {
                throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                        UBuildAction.SECURITY_ADMIN, UBuildAction.USER_MANAGE);
            }


            if (!createdUser.getAuthenticationRealm().equals(user.getAuthenticationRealm())) {
                throw new AuthorizationRuntimeException(
                        "You can only create users in the same authentication realm.");
            }
        }
    }

    /**
     * Either permission is enough; this is used by update when usr is not the DAO's user.
     */
    private void assertUserManagePermission() {
        Authority.getInstance().assertAtLeastOnePermission(
                UBuildAction.SECURITY_ADMIN, UBuildAction.USER_MANAGE);
    }

    /**
     * Required by delete before it checks whether the target is deleteable.
     */
    private void assertSecurityAdminPermission() {
        Authority.getInstance().assertPermission(UBuildAction.SECURITY_ADMIN);
    }

    /**
     * Builds a change-tracked list from the stored rows, and storeUserRepoNameArray later writes
     * only the differences from it. Argument checks throw IllegalArgumentException before any
     * database work. Only SQLException is caught, logged and wrapped.
     */
    public PersistentList<UserRepoName> lazyRestoreUserRepoNameForUser(UBuildUser user)
            throws PersistenceException {
        if (user == null) {
            throw new IllegalArgumentException(
                    "The parameter user must be non-null.");
        }

        if (user.getId() == null) {
            throw new IllegalArgumentException(
                    "The parameter user must have a non-null id.");
        }

        PersistentList<UserRepoName> result = new PersistentArrayList<UserRepoName>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_USER_REPO_NAME_FOR_USER));
            stmt.setLong(1, user.getId());

            rs = stmt.executeQuery();

            // For each user repo name returned.
            while (rs.next()) {
                // The REPO column becomes a Handle to the Repository rather than a loaded
                // Repository object.
                Handle repoHandle = DaoSqlHelper.readHandle(rs, Repository.class, "REPO");
                String repoUserName = rs.getString("NAME");

                UserRepoName userRepoName = new UserRepoName();
                userRepoName.repoHandle = repoHandle;
                userRepoName.name = repoUserName;
                userRepoName.setOwner(user);

                // Snapshots each entry as loaded, so later edits to it can be told apart from its
                // stored state.
                userRepoName.storeOriginalState();

                result.add(userRepoName);
            }

            // Set the user repo names created from the database into a state
            // indicating that they have not been modified.
            result.fixate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring who-when for a build!: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * This stores the user repo name collection for a given user.
     * It should be called by insert and update in this DAO.
     *
     * This will fix up the array to match what is in the database.
     *
     * @param userId - The id of the user to store UserRepoName objects for.
     * @param userRepoNameList the list of UserRepoName objects to store.
     *
     * @throws PersistenceException - If there is an error saving the UserRepoName objects.
     */
    private void storeUserRepoNameArray(long userId,
                                           PersistentList<UserRepoName> userRepoNameList)
            throws PersistenceException {

        // A null list writes nothing. Inserts use each entry's list index as its sequence, while
        // updates and deletes address rows by (userId, sequence). The phases run in the order
        // insert, update, delete, each on its own statement, which is closed before the next one
        // is prepared.
        if (userRepoNameList != null) {
            ListEntry<UserRepoName>[] newEntries = userRepoNameList
                    .getInsertedArray();

            ListEntry<UserRepoName>[] updatedEntries = userRepoNameList
                    .getUpdatedArray();

            ListEntry<UserRepoName>[] deletedEntries = userRepoNameList
                    .getDeletedArray();

            PreparedStatement stmt = null;

            try {
                // INSERT the new user repo names.
                stmt = getConnection().prepareStatement(getStatement(INSERT_USER_REPO_NAME));

                for (ListEntry<UserRepoName> newEntrie : newEntries) {
                    UserRepoName whoWhen = newEntrie.getTarget();
                    int seq = newEntrie.getIndex();
                    int col = 0;

                    stmt.setLong(++col, userId);
                    stmt.setInt(++col, seq);
                    // A null repository raises NullPointerException here; since only SQLException
                    // is caught, it escapes without being wrapped or logged.
                    stmt.setLong(++col, whoWhen.getRepository().getId());
                    stmt.setString(++col, whoWhen.getName());

                    stmt.executeUpdate();
                }

                close(stmt);

                // UPDATE the updated user repo names.
                stmt = getConnection().prepareStatement(getStatement(UPDATE_USER_REPO_NAME));

                for (ListEntry<UserRepoName> updatedEntrie : updatedEntries) {
                    UserRepoName urn = updatedEntrie.getTarget();
                    int seq = updatedEntrie.getIndex();
                    int col = 0;

                    stmt.setLong(++col, urn.getRepository().getId());
                    stmt.setString(++col, urn.getName());
                    stmt.setLong(++col, userId);
                    stmt.setInt(++col, seq);

                    stmt.executeUpdate();
                }

                close(stmt);

                // DELETE the deleted user repo names.
                stmt = getConnection().prepareStatement(getStatement(DELETE_USER_REPO_NAME));

                for (ListEntry<UserRepoName> deletedEntrie : deletedEntries) {
                    int seq = deletedEntrie.getIndex();
                    int col = 0;

                    stmt.setLong(++col, userId);
                    stmt.setInt(++col, seq);

                    stmt.executeUpdate();
                }

                // Resets change tracking and re-snapshots every entry, so the next store sees only
                // edits made after this save.
                userRepoNameList.fixate();

                for (UserRepoName userRepoName : userRepoNameList) {
                    userRepoName.storeOriginalState();
                }

            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                        "Error storing object in database: " + e.getMessage(),
                        e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(stmt);
            }
        }
    }


    /**
     * This removes the user repo names with the supplied id.
     *
     * @param userId - The id of the user to delete the user repo names for.
     *
     * @throws PersistenceException - If there is an error deleting the objects.
     */
    private void deleteUserRepoNameArray(long userId)
            throws PersistenceException {

        // One statement removes every repository name row for the user, whatever its sequence.
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_USER_REPO_NAME_ARRAY_FOR_USER));

            stmt.setLong(1, userId);
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error deleting object: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    private void checkUserExists(UBuildUser usr, String checkType) throws PersistenceException {
        String message = null;

        // Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
        // of the realm property gives case-insensitive matching.
        AuthenticationRealm authRealm = usr.getAuthenticationRealm();
        boolean isCaseSensitive = Boolean.valueOf(authRealm.getProperty("user-search-case-sensitive"));
        // The server setting picks the scope: with it on, a name must be unique across all realms;
        // with it off, only within the user's realm. Case sensitivity then selects one of four
        // UBuildUserFactory lookups.
        boolean uniqueNamesAcrossAuthRealms = ServerSettingsFactory.getInstance().restore().isUniqueNamesAcrossAllAuthRealms();

        UBuildUser existing = null;
        if (uniqueNamesAcrossAuthRealms) {
            if (isCaseSensitive) {
                existing = UBuildUserFactory.getInstance().restoreForCaseName(usr.getName());
            } else {
                existing = UBuildUserFactory.getInstance().restoreForName(usr.getName());
            }
        } else {
            if (isCaseSensitive) {
                existing = UBuildUserFactory.getInstance().restoreForCaseNameAndRealm(usr.getName(), authRealm);
            } else {
                existing = UBuildUserFactory.getInstance().restoreForNameAndRealm(usr.getName(), authRealm);
            }
        }

        // A match with the same id is the record being saved, such as an update that keeps its
        // name, so it is not a clash.
        if (existing != null && !existing.getId().equals(usr.getId())) {
            if (CREATE.equals(checkType)) {
                message = "Cannot create a new user with the name '" + usr.getName() + "'. ";
            } else if (RENAME.equals(checkType)) {
               message = "Cannot change the user's name to '" + usr.getName() + "'. ";
            }
            // Example: creating "bob" when an inactive "bob" exists in realm "LDAP" with per-realm
            // uniqueness gives "Cannot create a new user with the name 'bob'. An inactive user
            // already exists with that name for the authentication realm 'LDAP'".
            message += (existing.isInactive() ? "An inactive" : "A") + " user already exists with that name";
            if (!uniqueNamesAcrossAuthRealms) {
                message += " for the authentication realm '" + usr.getAuthenticationRealm().getName() + "'";
            }
            // Thrown as IllegalArgumentException rather than PersistenceException, and insert and
            // update call this outside their try blocks, so callers receive it unchanged.
            throw new IllegalArgumentException(message);
        }
    }

}
