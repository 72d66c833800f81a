/*
 * Stores and loads Dependency rows using SQL text fetched by key through getStatement, binding
 * parameters by position. Each endpoint, the dependent and the dependency, takes two nullable
 * columns: a build profile id for an AnthillProject or a codestation project id otherwise. Insert
 * and update fill at most one of the two, and restore reads the codestation column first. The rest
 * of the object goes into an XML DATA column; restore unmarshals it, then puts back id, version,
 * handles, trigger type, status and build life from their own columns. The list methods call
 * restore on one ResultSet until it returns null, since each call moves the cursor one row, and
 * then sort by name.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.status.Status;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DependencyDaoSql extends DaoSql<Dependency> {
    private static final Logger log = Logger.getLogger(DependencyDaoSql.class.getName());

    /**
     * Keys passed to getStatement to fetch the SQL for each query; the literals INSERT, UPDATE and
     * DELETE are passed the same way inline.
     */
    private static final String RESTORE_ALL_FOR_BUILD_PROFILE = "RESTORE_ALL_FOR_BUILD_PROFILE";
    private static final String RESTORE_ALL_FOR_STREAM = "RESTORE_ALL_FOR_STREAM";
    private static final String RESTORE_DEPENDENTS_FOR_CODESTATION_PROJECT = "RESTORE_DEPENDENTS_FOR_CODESTATION_PROJECT";
    private static final String LOOKUP_BUILD_PROFILE_ID = "LOOKUP_BUILD_PROFILE_ID";
    private static final String LOOKUP_CODESTATION_PROJECT_ID = "LOOKUP_CODESTATION_PROJECT_ID";
    private static final String RESTORE_DEPENDENTS_FOR_PROFILE = "RESTORE_DEPENDENTS_FOR_PROFILE";
    private static final String GET_DEPENDENT_NAMES_FOR_PROFILE = "GET_DEPENDENT_NAMES_FOR_PROFILE";
    private static final String DEPENDENCY_SUMMARY = "DEPENDENCY_SUMMARY";
    
    /**
     * Insert a new Dependency into the database.
     * @param target The Dependency to be inserted.
     * @exception PersistenceException If the insert cannot be performed.
     */
    public void insert(Dependency target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;
        try {
            // Each bind increments col first, so the binding order must match the INSERT
            // placeholders: id, version, dependent profile, dependent project, dependency profile,
            // dependency project, XML, trigger type, status, build life (ten parameters).
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);

            CodestationCompatibleProject dependent = target.getDependent();
            // A missing endpoint still binds both of its columns as NULL, so the later parameters
            // keep their positions.
            if (dependent == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else if (dependent instanceof AnthillProject) {
                AnthillProject antDepend = (AnthillProject)dependent;
                col++;
                stmt.setLong(col, antDepend.getBuildProfile().getId());
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else {
                CodestationProject codDepend = (CodestationProject)dependent;
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setLong(col, codDepend.getId());
            }

            CodestationCompatibleProject dependency = target.getDependency();
            if (dependency == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else if (dependency instanceof AnthillProject) {
                col++;
                // For an AnthillProject dependency, insert binds the id held in the Dependency's
                // dependencyHandle field rather than reading it from the project.
                stmt.setLong(col, target.dependencyHandle.getId());
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else {
                CodestationProject codDepend = (CodestationProject)dependency;
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setLong(col, codDepend.getId());
            }

            col++;
            // The whole object is serialized into the DATA column, which restore reads back with
            // the marshaller.
            DaoSqlHelper.setXml(stmt, col, target);
            
            col++;
            // The trigger type is stored as its numeric id, and restore maps it back with
            // DependencyTriggerType.getForId.
            stmt.setInt(col, target.getTriggerType().getId());

            if (target.getStatus() != null) {
                col++;
                stmt.setLong(col, target.getStatus().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            col++;
            // buildLifeId is a Long written through DaoSqlHelper.setLong and read back in restore
            // with DaoSqlHelper.readLong.
            DaoSqlHelper.setLong(stmt, col, target.buildLifeId);

            stmt.executeUpdate();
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
            // Runs on both success and failure, so the statement is always released.
            close(stmt);
        }
    }


    /**
     * Update a Dependency in the database.
     * @param target The Dependency to be updated.
     * @exception PersistenceException If the update cannot be performed.
     */
    public void update(Dependency target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking: with a stored version of 4, the statement writes 5 only where the
        // row still has the given id and version 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        Dependency myTarget = target;
        try {
            int col = 0;
            // Parameter order differs from insert: the new version comes first, then the same
            // eight data columns, then id and old version for the WHERE clause.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++;
            stmt.setLong(col, newVer);

            CodestationCompatibleProject dependent = myTarget.getDependent();
            if (dependent == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else if (dependent instanceof AnthillProject) {
                AnthillProject antDepend = (AnthillProject)dependent;
                col++;
                stmt.setLong(col, antDepend.getBuildProfile().getId());
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else {
                CodestationProject codDepend = (CodestationProject)dependent;
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setLong(col, codDepend.getId());
            }

            CodestationCompatibleProject dependency = myTarget.getDependency();
            if (dependency == null) {
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else if (dependency instanceof AnthillProject) {
                // The Anthill dependency id comes from the project's build profile here, not from
                // the dependencyHandle field that insert uses.
                AnthillProject antDepend = (AnthillProject)dependency;
                col++;
                stmt.setLong(col, antDepend.getBuildProfile().getId());
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            else {
                CodestationProject codDepend = (CodestationProject)dependency;
                col++;
                stmt.setNull(col, Types.NUMERIC);
                col++;
                stmt.setLong(col, codDepend.getId());
            }
            
            col++;
            DaoSqlHelper.setXml(stmt, col, myTarget);
            
            col++;
            stmt.setInt(col, myTarget.getTriggerType().getId());

            if (myTarget.getStatus() != null) {
                col++;
                stmt.setLong(col, myTarget.getStatus().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            col++;
            DaoSqlHelper.setLong(stmt, col, target.buildLifeId);
            
            // The last two parameters select the row, so a stale oldVer matches nothing.
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            // Zero rows means the row is gone or another writer changed the version. Throwing here
            // skips setVer, so the object keeps its old version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // update the edited object's version
            myTarget.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error updating object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Restore a Dependency from the database
     * given a ResultSet.
     * @param rs The ResultSet from which to restore the Dependency.
     * @return The restored Dependency.
     * @exception PersistenceException If the restore cannot be performed.
     */
    public Dependency restore(ResultSet rs) throws PersistenceException {
        // Reads at most one row per call by advancing the cursor once. It returns null when no
        // rows remain, which is what ends the callers' loops.
        Dependency result = null;

        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                // If the codestation column gives no handle, the Anthill profile column is tried,
                // so a row with neither yields a null handle.
                Handle dependentHandle = DaoSqlHelper.readHandle(rs, CodestationProject.class, "DEPENDENT_CS_PROJECT_ID");
                if (dependentHandle == null) {
                    dependentHandle = DaoSqlHelper.readHandle(rs, AnthillProject.class, "DEPENDENT_ANTHILL_PROFILE_ID");
                }
                Handle dependencyHandle = DaoSqlHelper.readHandle(rs, CodestationProject.class, "DEPENDENCY_CS_PROJECT_ID");
                if (dependencyHandle == null) {
                    dependencyHandle = DaoSqlHelper.readHandle(rs, AnthillProject.class, "DEPENDENCY_ANTHILL_PROFILE_ID");
                }
                
                DependencyTriggerType triggerType = DependencyTriggerType.getForId(rs.getInt("BUILD_CONDITION"));
                Handle statusHandle = DaoSqlHelper.readHandle(rs, Status.class, "STATUS_ID");
                Long buildLifeId = DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");

                // The reader is closed in the finally block even when loadFrom fails.
                Reader dr = rs.getCharacterStream("DATA");
                try {
                    result = this.getMarshaller(Dependency.class).loadFrom(dr);
                }
                finally {
                    dr.close();
                }
                // update the restored object's id and version
                result.setId(id);
                result.setVer(version);

                // These column values overwrite whatever the XML held for the same fields, so the
                // relational columns decide the handles, trigger type, status and build life.
                result.dependentHandle = dependentHandle;
                result.dependencyHandle = dependencyHandle;
                result.triggerType = triggerType;
                result.statusHandle = statusHandle;
                result.buildLifeId = buildLifeId;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        return result;
    }

    /**
     * Binds the profile handle's id to the single placeholder and restores every row. Only
     * SQLException is wrapped; a PersistenceException from restore propagates unchanged.
     */
    public Dependency[] restoreAllForBuildProfile(Handle handle)
            throws PersistenceException {
        List<Dependency> resultList = new ArrayList<Dependency>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_BUILD_PROFILE));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            Dependency target = null;
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }
            // Results come back in Persistent.NameComparator order, not in row order.
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e){
            PersistenceException ex = new PersistenceException("Error restoring object: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Closes both the result set and the statement whether or not the loop completed.
            close(rs, stmt);
        }
        return resultList.toArray(new Dependency[resultList.size()]);
    }
    
    /**
     * Delete a Dependency from the database.
     * @param target The Dependency to be deleted.
     * @exception PersistenceException If the delete cannot be performed.
     */
    public void delete(Dependency target) throws PersistenceException {
        // Deletes by id alone, with no version check, unlike update.
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            // Zero rows affected is reported as PersistenceException; it is not an SQLException,
            // so the catch below does not wrap it again.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record! ID: " + id);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error deleting object id: " + id + " in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Same read, sort and close steps as restoreAllForBuildProfile, using the statement keyed
     * RESTORE_DEPENDENTS_FOR_PROFILE.
     */
    public Dependency[]  restoreDependentsForProfile(Handle handle)
                throws PersistenceException {
        List<Dependency> resultList = new ArrayList<Dependency>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_DEPENDENTS_FOR_PROFILE));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            Dependency target = null;
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e){
            PersistenceException ex = new PersistenceException("Error restoring object: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        Dependency[] result = new Dependency[resultList.size()]; 
        resultList.toArray(result);
        return result;
        }

    /**
     * Returns one page of results plus the total row count. No parameters are bound, so the filter
     * only controls paging. SQLException propagates unwrapped.
     */
    public QueryResult<Dependency> restoreForFilter(QueryFilter filter) throws SQLException, PersistenceException {
        QueryResult<Dependency> result = new QueryResult<Dependency>(filter);
        
        List<Dependency> resultList = new ArrayList<Dependency>();
        
        String statement = getStatement(DEPENDENCY_SUMMARY);
        // A scroll-insensitive, read-only cursor is needed so absolute() and last() can move
        // freely after the page is read.
        PreparedStatement stmt = getConnection().prepareStatement(statement,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // Fetch size follows the page size but is capped at 1000 rows.
            rs.setFetchSize(Math.min(filter.getRowsPerPage(), 1000));
            
            // For example, page 3 with 20 rows per page gives 40, so absolute(40) makes the first
            // restore read row 41. Page 1 gives 0, which leaves the cursor before the first row.
            int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();
            
            if (firstRow > 0) {
                // The cursor is placed on one-based row firstRow, so the next() inside restore lands
                // on the first row of the page. When that target is below 1, the cursor goes before
                // the first row instead.
                int row = firstRow;
                if (row < 1) {
                    rs.beforeFirst();
                }
                else {
                    rs.absolute(row);
                }
            }
            
            // Reads up to rowsPerPage rows, each restore advancing the cursor by one.
            for (int i = 0; i < filter.getRowsPerPage(); i++) {
                Dependency dependency = restore(rs);
                // stop when the result set runs out before the page is full
                if (dependency == null) {
                    break;
                }
                resultList.add(dependency);
            }

            // Moving to the last row makes getRow return the full query row count, whatever the
            // page. An empty result gives 0.
            rs.last();
            
            result.setTotalRecords(rs.getRow());
            
            result.setResults(resultList);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    /**
     * Collects one name per row: the Anthill project name if it is present, otherwise the
     * codestation name. Rows where both are null are skipped, and duplicates are kept.
     */
    public String[] getDependentNamesForProfile(Handle handle)
            throws PersistenceException {
        List<String> resultList = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_DEPENDENT_NAMES_FOR_PROFILE));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                String projectName = rs.getString("ANTHILL_PROJECT_NAME");
                String csProjectName = rs.getString("CS_PROJECT_NAME");
                if (projectName != null) {
                    resultList.add(projectName);
                }
                else if (csProjectName != null) {
                    resultList.add(csProjectName);
                }
            }
            // Sorted in natural String order, which is case-sensitive.
            Collections.sort(resultList);
        }
        catch (SQLException e){
            PersistenceException ex = new PersistenceException("Error restoring object: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        String[] result = new String[resultList.size()]; 
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Same read, sort and close steps as the other list methods, keyed by the codestation project
     * handle's id.
     */
    public Dependency[]  restoreDependentsForCodestationProject(Handle handle)
            throws PersistenceException {
        List<Dependency> resultList = new ArrayList<Dependency>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_DEPENDENTS_FOR_CODESTATION_PROJECT));
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            Dependency target = null;
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e){
            PersistenceException ex = new PersistenceException("Error restoring object: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        Dependency[] result = new Dependency[resultList.size()]; 
        resultList.toArray(result);
        return result;
    }

    /**
     * Requires exactly one matching row. None gives "Unknown workflow or project specified", more
     * than one gives the multiple-match error, and otherwise the first column is returned.
     */
    public Long lookupBuildProfileId(String buildProfileName, String projectName)
            throws PersistenceException {
        Long buildProfileId = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getStatement(LOOKUP_BUILD_PROFILE_ID);
            stmt = getConnection().prepareStatement(sql);
            stmt.setString(1, buildProfileName);
            stmt.setString(2, projectName);
            
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new PersistenceException("Unknown workflow or project specified");
            }
            buildProfileId = rs.getLong(1);
            // A second row means the name pair is ambiguous, so no id is returned.
            if (rs.next()) {
                throw new PersistenceException("Could not resolve multiple matching workflows for workflow '"
                        + buildProfileName + "' and project '" + projectName + "'");
            }
        }
        catch (SQLException e){
            PersistenceException ex = new PersistenceException("Error looking up build profile id: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return buildProfileId;
    }

    /**
     * Same exactly-one-row rule as lookupBuildProfileId, keyed by project name only. The local
     * named buildProfileId holds the codestation project id.
     */
    public Long lookupCodestationProjectId(String projectName)
            throws PersistenceException {
        Long buildProfileId = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getStatement(LOOKUP_CODESTATION_PROJECT_ID);
            stmt = getConnection().prepareStatement(sql);
            stmt.setString(1, projectName);
            
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new PersistenceException("Unknown project specified");
            }
            buildProfileId = rs.getLong(1);
            if (rs.next()) {
                throw new PersistenceException("Could not resolve multiple matching workflows " +
                            "for codestation project '" + projectName + "'");
            }
        }
        catch (SQLException e){
            PersistenceException ex = new PersistenceException("Error looking up project id: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return buildProfileId;
    }

    /**
     * Restores all Dependencies within a stream.
     */
    public Dependency[] restoreAllForStream(Long streamId) throws PersistenceException {
        // streamId is unboxed by setLong, so a null streamId throws NullPointerException before
        // the query runs. Otherwise the steps match the other list methods.
        List<Dependency> resultList = new ArrayList<Dependency>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_STREAM));
            stmt.setLong(1, streamId);
            rs = stmt.executeQuery();
            Dependency target = null;
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }
            Collections.sort(resultList, new Persistent.NameComparator());
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring dependencies for stream: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return resultList.toArray(new Dependency[resultList.size()]);
    } 

}
