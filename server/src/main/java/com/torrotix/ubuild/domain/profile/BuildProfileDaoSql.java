/*
 * Maps BuildProfile records to and from SQL rows through statements looked up by key with
 * getStatement, binding parameters in a fixed column order. Insert, update and delete first assert
 * PROJECT_EDIT on the profile's project, and update uses the version column for optimistic
 * locking. The list and single-row restore methods hand a statement key, or statement text with
 * security parameters, to base-class query helpers. Those helpers build each profile from a row
 * with restore(ResultSet). doPessimisticUpdate increments the trailing number of named Workflow or
 * Project property values in place, using updatable result sets.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.integration.origami.commons.util.MapEntryComparator;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.persistence.GenericDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BuildProfileDaoSql extends DaoSql<BuildProfile> {
    private static final Logger log = Logger.getLogger(BuildProfileDaoSql.class.getName());

    /**
     * Keys passed to getStatement to pick query text; the constants only name the queries, and the
     * SQL itself is resolved by the base class.
     */
    private static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_ACTIVE_FOR_PROJECT = "RESTORE_ALL_ACTIVE_FOR_PROJECT";
    private static final String RESTORE_ALL_EXECUTABLE_FOR_PROJECT = "RESTORE_ALL_EXECUTABLE_FOR_PROJECT";
    private static final String RESTORE_FOR_WORKFLOW = "RESTORE_FOR_WORKFLOW";
    private static final String RESTORE_FOR_PROJECT_AND_WORKFLOW = "RESTORE_FOR_PROJECT_AND_WORKFLOW";
    private static final String RESTORE_FOR_PROJECT_AND_WORKFLOW_IDS = "RESTORE_FOR_PROJECT_AND_WORKFLOW_IDS";
    private static final String RESTORE_ALL_FOR_INACTIVE_PROJECT = "RESTORE_ALL_FOR_INACTIVE_PROJECT";
    private static final String RESTORE_WORKFLOW_PROP_FOR_UPDATE = "RESTORE_WORKFLOW_PROP_FOR_UPDATE";
    private static final String RESTORE_PROJECT_PROP_FOR_UPDATE = "RESTORE_PROJECT_PROP_FOR_UPDATE";
    /**
     * Captures the final run of digits and any non-digit tail up to the end of input; for
     * "1.2.9-beta", group 1 is "9" and group 2 is "-beta", because earlier digit runs cannot reach
     * \z through non-digits alone.
     */
    private static final Pattern lastDigitsPtrn = Pattern.compile("(\\d+)(\\D*)\\z");

    @Override
    public void insert(BuildProfile target) throws PersistenceException {
        // Runs before the statement is prepared, so no row is written unless the permission
        // assertion returns normally.
        checkEditPermission(target);
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;

        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // Note: increment col before adding a column
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            
            col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            
            // Parameter order here is id, version, name, description, workflow id, project id,
            // trigger flag and strategy name, and must match the placeholders of the INSERT text.
            Handle workflowHandle = target.workflowHandle;
            col++;
            stmt.setLong(col, workflowHandle.getId());
            
            Handle projectHandle = target.projectHandle;
            col++;
            stmt.setLong(col, projectHandle.getId());
            
            col++;
            DaoSqlHelper.setBoolean(stmt, col, target.isTriggerOnlyDependencies());
            
            col++;
            // The strategy is stored by its name; restore turns it back into the enum with
            // ConflictStratEnum.getEnum.
            stmt.setString(col, target.getDependencyConflictStrategy().getName());

            stmt.executeUpdate();

            // Reached only after executeUpdate returns, so the source config list is fixated only
            // when the row was written.
            target.sourceConfigList.fixate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Runs on success and on every exception path, so the statement is released either
            // way.
            close(stmt);
        }
    }

    @Override
    public void update(BuildProfile target) throws PersistenceException {
        checkEditPermission(target);
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: "+ oldVer);
        // Optimistic locking: the row is written with oldVer+1 only where the stored version still
        // equals oldVer, e.g. loaded at 4 while another writer already saved 5 gives zero updated
        // rows.
        long newVer = oldVer+1;
        log.debug("id: " + id + ", oldVer: "+ oldVer + ", newVer: "+ newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        
        // Mirrors the bound values into the SQL text; it is only used in the SQLException message
        // so the failing statement can be read in the log.
        String stmtString = "";
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmtString = getStatement("UPDATE");

            col++;
            stmt.setLong(col, newVer);
            // replaceFirst swaps the leftmost remaining "?" each time, so the text follows the
            // same order as the setXxx calls.
            stmtString = stmtString.replaceFirst("\\?", ""+newVer);

            col++;
            stmt.setString(col, target.getName());
            // quoteReplacement keeps "$" or "\" in user text from being read as group references
            // by replaceFirst.
            stmtString = stmtString.replaceFirst("\\?", Matcher.quoteReplacement(""+target.getName()));
            
            col++;
            stmt.setString(col, target.getDescription());
            stmtString = stmtString.replaceFirst("\\?", Matcher.quoteReplacement(""+target.getDescription()));

            // Here project id is bound before workflow id, the reverse of insert; the order must
            // match the UPDATE text.
            Handle projectHandle = target.projectHandle;
            col++;
            stmt.setLong(col, projectHandle.getId());
            stmtString = stmtString.replaceFirst("\\?", ""+projectHandle.getId());
            
            Handle workflowHandle = target.workflowHandle;
            col++;
            stmt.setLong(col, workflowHandle.getId());
            stmtString = stmtString.replaceFirst("\\?", ""+workflowHandle.getId());
            
            col++;
            DaoSqlHelper.setBoolean(stmt, col, target.isTriggerOnlyDependencies());
            stmtString = stmtString.replaceFirst("\\?", ""+target.isTriggerOnlyDependencies());

            col++;
            stmt.setString(col, target.getDependencyConflictStrategy().getName());
            stmtString = stmtString.replaceFirst("\\?", ""+target.getDependencyConflictStrategy().getName());

            // id and oldVer are bound last, as the WHERE condition that selects the row and checks
            // its version.
            col++;
            stmt.setLong(col, id);
            stmtString = stmtString.replaceFirst("\\?", ""+id);
            
            col++;
            stmt.setLong(col, oldVer);
            stmtString = stmtString.replaceFirst("\\?", ""+oldVer);

            updateCount = stmt.executeUpdate();

            // Zero rows means the id/version pair no longer matches, so another save won the race.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            target.sourceConfigList.fixate();

            // The in-memory version moves to newVer only after the update succeeds, so on failure
            // the object keeps oldVer.
            target.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (SQLException sql) {
            PersistenceException ex = 
                new PersistenceException(
                    "Error updating object in database: " 
                    + sql.getMessage()
                    + " Statement: "
                    + stmtString, 
                sql);
            log.error(ex.getMessage(), sql);
            throw ex;
        }
        catch (Exception e) {
            PersistenceException ex = 
                new PersistenceException(
                    "Error updating object in database: " 
                    + e.getMessage(), 
                e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Reads at most one row by advancing the cursor itself; an empty result set yields null.
     */
    @Override
    public BuildProfile restore(ResultSet rs) throws PersistenceException {
        BuildProfile result = null;

        try {
            if (rs.next()) {
                result = new BuildProfile(false);
                // JDBC getLong returns 0 for SQL NULL, so a missing id is boxed as 0 rather than
                // null.
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                
                Long projectId = rs.getLong("PROJECT_ID");
                String projectName = rs.getString("PROJECT_NAME");
                NamedHandle projectHandle = new NamedHandle(Project.class, projectId, projectName);

                Long workflowId = rs.getLong("WORKFLOW_ID");
                String workflowName = rs.getString("WORKFLOW_NAME");
                NamedHandle workflowHandle = new NamedHandle(Workflow.class, workflowId, workflowName);
                
                boolean triggerOnlyDependencies = DaoSqlHelper.readBoolean(rs, "TRIGGER_ONLY_DEPS");
                
                BuildProfile.ConflictStratEnum conflictStrategy = BuildProfile.ConflictStratEnum.getEnum(rs.getString(
                    "DEP_CONFLICT_STRATEGY"));

                // Fields are assigned directly after all columns are read, so a failing column
                // read leaves no partly filled profile returned.
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = desc;
                result.projectHandle = projectHandle;
                result.workflowHandle = workflowHandle;
                result.triggerOnlyDependencies = triggerOnlyDependencies;
                result.conflictStrategy = conflictStrategy;
                
                // Source configs are not read here; the list holds a GenericDelegate naming
                // SourceConfig's restoreAllForBuildProfile with this profile id.
                result.sourceConfigList = new LazyPersistentArrayList<SourceConfig>(new GenericDelegate(
                    SourceConfig.class, "restoreAllForBuildProfile", 
                    new Class[] { Long.class }, id));
            }

            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }

    @Override
    public BuildProfile[] restoreAll() throws PersistenceException {
        // Both the statement text and its parameter list come from base-class helpers for the
        // viewable-project check, and are passed on together so placeholders and values line up.
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = getStatementWithSecurityParameters("RESTORE_ALL");
        
        return restoreAllForSQLQuery(sql, BuildProfile[].class, securityParams);
    }

    public BuildProfile[] restoreAllActive() throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = getStatementWithSecurityParameters(RESTORE_ALL_ACTIVE);
        
        return restoreAllForSQLQuery(sql, BuildProfile[].class, securityParams);
    }

    /**
     * Project overloads reduce the project to a Handle with Handle.valueOf and delegate to the
     * Handle variant.
     */
    public BuildProfile[] restoreAllForProject(Project project) throws PersistenceException {
        return restoreAllForProject(Handle.valueOf(project));
    }

    public BuildProfile[] restoreAllForProject(Handle handle) throws PersistenceException {
         return restoreAllForQuery(RESTORE_ALL_FOR_PROJECT, BuildProfile[].class, handle);
    }
    
    public BuildProfile[] restoreAllForInactiveProject(Handle handle) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_INACTIVE_PROJECT, BuildProfile[].class, handle);
   }

    public BuildProfile[] restoreAllActiveForProject(Project project) throws PersistenceException {
        return restoreAllActiveForProject(Handle.valueOf(project));
    }

    public BuildProfile[] restoreAllActiveForProject(Handle handle) throws PersistenceException {
         return restoreAllForQuery(RESTORE_ALL_ACTIVE_FOR_PROJECT, BuildProfile[].class, handle);
    }

    public BuildProfile[] restoreAllExecutableForProject(Project project) throws PersistenceException {
        return restoreAllExecutableForProject(Handle.valueOf(project));
    }

    /**
     * The statement is expanded with one slot per runnable workflow id, then run with the project
     * handle plus that id set.
     */
    public BuildProfile[] restoreAllExecutableForProject(Handle handle) throws PersistenceException {
        // get the set of ID values for Workflows that the user is allowed to run
        Set<String> idSet = getExecutableWorkflowResourceIdsForUser();
        
        // restore build profiles for Workflows with those IDs in the given Project
        String sql = getStatementWithSecurityParameters(RESTORE_ALL_EXECUTABLE_FOR_PROJECT, idSet.size());
        return restoreAllForSQLQuery(sql, BuildProfile[].class, handle, idSet);
    }

    /**
     * Single-row lookups go through restoreSingleForQuery with the statement key and the values
     * for its placeholders.
     */
    public BuildProfile restoreForWorkflow(Handle handle) throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_WORKFLOW, handle);
    }

    public BuildProfile restoreForProjectAndWorkflow(String projectName, String workflowName) 
    throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_PROJECT_AND_WORKFLOW, 
            projectName, workflowName);
    }
    
    public BuildProfile restoreForProjectAndWorkflowIds(Long projectId, Long workflowId) 
    throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_PROJECT_AND_WORKFLOW_IDS, 
            projectId, workflowId);
    }

    /**
     * Deletion requires the same PROJECT_EDIT permission as insert and update before the base
     * delete runs.
     */
    @Override
    public void delete(BuildProfile profile) throws PersistenceException {
        checkEditPermission(profile);
        super.delete(profile);
    }
    
    /**
     * Returns each property name mapped to its new value; params maps a property name to the
     * amount to add to the number at the end of its current value.
     */
    public HashMap<String, String> doPessimisticUpdate(WorkflowCase wcase, HashMap<String, Integer> params) 
    throws PersistenceException {
        HashMap<String, String> result = new HashMap<String, String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String workflowPropSql = getStatement(RESTORE_WORKFLOW_PROP_FOR_UPDATE);
        String projectPropSql = getStatement(RESTORE_PROJECT_PROP_FOR_UPDATE);
        
        try {
            // Entries are copied to an array and sorted with MapEntryComparator, so rows are
            // visited in the comparator's order rather than HashMap iteration order.
            Map.Entry<String, Integer>[] entries = new Map.Entry[params.size()];
            params.entrySet().toArray(entries);
            Arrays.sort(entries, new MapEntryComparator());
            // loop over all property updates
            for (Map.Entry<String, Integer> param : entries) {
                String propName = param.getKey();
                int incrBy = param.getValue();
                // propValue starts null, so the Workflow lookup always runs; the later null checks
                // decide whether the Project lookup and the failure apply.
                String propValue = null;
                
                // try to restore and update a Workflow Property
                if (propValue == null) {
                    // The statement from the previous property or branch is closed before a new
                    // one is prepared.
                    close(stmt);
                    // CONCUR_UPDATABLE lets updateString and updateRow write the new value back
                    // through the same cursor.
                    stmt = getConnection().prepareStatement(workflowPropSql,
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                        
                    stmt.setLong(1, wcase.getWorkflow().getId());
                    stmt.setString(2, propName);
                        
                    rs = stmt.executeQuery();
                        
                    // Only the first matching row is changed; no row leaves propValue null so the
                    // Project lookup runs next.
                    if (rs.next()) {
                        String currentVersion = rs.getString(1);
                        String newVersion = incrementValue(currentVersion, incrBy);
                        // incrementValue yields null when the value holds no digits, e.g. "none",
                        // which aborts the whole call.
                        if (newVersion == null) {
                            throw new PersistenceException("Did not find any numbers within value "
                                + currentVersion + " for " + propName);
                        }
                        rs.updateString(1, newVersion);
                        rs.updateRow();
                        propValue = newVersion;
                    }
                    rs.close();
                }
                
                // try to restore and update a Project Property
                if (propValue == null) {
                    close(stmt);
                    stmt = getConnection().prepareStatement(projectPropSql,
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                
                    stmt.setLong(1, wcase.getProject().getId());
                    stmt.setString(2, propName);
                
                    rs = stmt.executeQuery();
                
                    if (rs.next()) {
                        String currentVersion = rs.getString(1);
                        String newVersion = incrementValue(currentVersion, incrBy);
                        if (newVersion == null) {
                            throw new PersistenceException("Did not find any numbers within value "
                                + currentVersion + " for " + propName);
                        }
                        rs.updateString(1, newVersion);
                        rs.updateRow();
                        propValue = newVersion;
                    }
                    rs.close();
                }
                
                // could not find property in either Workflow or Project
                if (propValue == null) {
                    throw new PersistenceException("Did not find updatable property " + propName 
                        + " (updatable properties are Project and Workflow properties)");
                }

                result.put(propName, propValue);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring Versions: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Releases the last result set and statement on every path, including the exceptions
            // thrown inside the loop.
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Adds incrBy to the last digit run and keeps its width with leading zeros: "v007" with 1
     * gives "v008", "1.09-rc" with 1 gives "1.10-rc", and "build-7" with 2 gives "build-9".
     */
    private String incrementValue(String currentValue, int incrBy) {
        Matcher lastDigitsMtch = lastDigitsPtrn.matcher(currentValue);
        StringBuffer newVersion = new StringBuffer();
        if (lastDigitsMtch.find()) {
            String digits = lastDigitsMtch.group(1);
            // A digit run too large for int makes parseInt throw NumberFormatException.
            int currentDigits = Integer.parseInt(digits);
            int newDigits = currentDigits + incrBy;
            NumberFormat format = NumberFormat.getInstance();
            // Minimum integer digits equal to the old run length preserve zero padding; a longer
            // result, such as 99 to 100, simply grows.
            format.setMinimumIntegerDigits(digits.length());
            // Grouping is off so a result like 1000 is not written with a separator.
            format.setGroupingUsed(false);
            // appendReplacement copies everything before the match and then the new digits plus
            // the captured tail; quoteReplacement keeps "$" or "\" in that tail literal.
            lastDigitsMtch.appendReplacement(newVersion, Matcher.quoteReplacement(format.format(newDigits)
                + lastDigitsMtch.group(2)));
            // The match ends at \z, so appendTail adds nothing; it only completes the append
            // sequence.
            lastDigitsMtch.appendTail(newVersion);
            return newVersion.toString();
        }
        return null;
    }

    /**
     * Asserts PROJECT_EDIT on the profile's project handle; insert, update and delete call this
     * before any SQL.
     */
    protected void checkEditPermission(BuildProfile profile) {
        Authority.getInstance().assertPermission(
            profile.projectHandle, UBuildAction.PROJECT_EDIT);
    }
    
    /**
     * Gets the {@link Workflow} resource IDs that the currently logged-in user is allowed to run.
     * @return Set of Strings of parseable Long values indicating the Workflow resource IDs
     * @throws PersistenceException if a security exception occurs
     */
    private Set<String> getExecutableWorkflowResourceIdsForUser() throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_WORKFLOW;
            UBuildAction action = UBuildAction.WORKFLOW_RUN;
            // The id set is computed for the user held by the base class, not passed in by the
            // caller.
            return helper.getResourceIdsAccessibleForUser(resourceType, action, super.user);
        } catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException("Error getting Workflow objects the user can execute", e);
        }
    }
}
