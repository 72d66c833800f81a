/*
 * Stores build lives (project, user, stamp, start date, description) in SQL tables, together with
 * their status entries and name/value properties in child tables. Every SQL statement is looked up
 * by key through getStatement. insert and update first reject a stamp that another build life of
 * the same project already uses. They then write the main row, the pending changes of the status
 * list, and a full replacement of the property rows. restore reads one row per call, so the list
 * queries call it in a loop until it returns null. delete removes the status and property rows
 * before the main row.
 */
package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.buildlife.CodestationCompatibleBuildLifeDaoSql;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SQL specific implementation of an CodestationBuildLifeDao
 *
 */
public class CodestationBuildLifeDaoSql extends CodestationCompatibleBuildLifeDaoSql<CodestationBuildLife> {
    private static final Logger log = Logger.getLogger(CodestationBuildLifeDaoSql.class.getName());
    /**
     * These constants are keys passed to getStatement, not SQL text. The statement text is looked
     * up by the string value, which is why a value may differ from its constant name.
     */
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    
    // build life status operations
    private static final String INSERT_STATUS = "INSERT_STATUS";
    /**
     * UPDATE_STATUS and DELETE_STATUS address one status row by build life id and list index. The
     * two array keys act on every status row of one build life.
     */
    private static final String UPDATE_STATUS = "UPDATE_STATUS";
    private static final String DELETE_STATUS = "DELETE_STATUS";
    /**
     * The lookup uses the string value, which carries the CODESTATION part that the constant name
     * leaves out.
     */
    private static final String RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE = "RESTORE_STATUS_ARRAY_FOR_CODESTATION_BUILD_LIFE";
    private static final String DELETE_STATUS_ARRAY_FOR_BUILD_LIFE = "DELETE_STATUS_ARRAY_FOR_CODESTATION_BUILD_LIFE";
    
    // build life property operations
    private static final String INSERT_PROPERTY = "INSERT_PROPERTY";
    /**
     * The restore key has no CODESTATION part, while the delete key below does. Each is used
     * exactly as written.
     */
    private static final String RESTORE_PROPERTIES_FOR_BUILD_LIFE = "RESTORE_PROPERTIES_FOR_BUILD_LIFE";
    private static final String DELETE_PROPERTIES_FOR_BUILD_LIFE = "DELETE_PROPERTIES_FOR_CODESTATION_BUILD_LIFE";
    
    /**
     * restoreMostRecentStatusForProjectAndStatusAndStampValue picks one of these four keys
     * depending on which of status and stamp it is given.
     */
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT = "RESTORE_MOST_RECENT_FOR_PROJECT";
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS = "RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS";
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT_AND_STAMP_VALUE = "RESTORE_MOST_RECENT_FOR_PROJECT_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS_AND_STAMP_VALUE = "RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS_AND_STAMP_VALUE";
    private static final String RESTORE_FOR_CODESTATION_BUILD_LIFE_PROPERTY = "RESTORE_FOR_CODESTATION_BUILD_LIFE_PROPERTY";
    
    /**
     * Both keys are bound the same way: project id, build life id, then the build life's start
     * time.
     */
    private static final String RESTORE_NEXT_FOR_PROJECT = "RESTORE_NEXT_FOR_PROJECT";
    private static final String RESTORE_PREV_FOR_PROJECT = "RESTORE_PREV_FOR_PROJECT";
    
    
    /**
     * Writes a new build life with the id and version already set on the target. No id is
     * generated here.
     */
    @Override
    public void insert(CodestationBuildLife target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;

        try {
            // The stamp check runs before any write, so a conflicting stamp leaves nothing stored.
            // It also loads every build life of the project on each call.
            checkStampConflict(target);
            
            CodestationBuildLife myTarget = target;

            // col is incremented before each set, so parameters are bound as 1 to 7 in the order
            // id, ver, project, user, stamp, start date, description. The INSERT statement must
            // use that order.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            {
                // projectHandle and userHandle must be non-null. A null here raises an exception
                // that the catch below wraps.
                Handle projectHandle = myTarget.projectHandle;
                stmt.setLong(++col, projectHandle.getId());
            }

            {
                Handle userHandle = myTarget.userHandle;
                stmt.setLong(++col, userHandle.getId());
            }

            stmt.setString(++col, myTarget.getStamp());
            // A null start date is bound as an SQL NULL timestamp instead of failing.
            Timestamp startTime = null;
            if (myTarget.getStartDate() != null) {
                startTime = new Timestamp(myTarget.getStartDate().getTime());
            }
            stmt.setTimestamp(++col, startTime);

            stmt.setString(++col, myTarget.getDescription());

            // The main row is written before the status and property rows that reference its id.
            stmt.executeUpdate();
            
            {
                PersistentList<CodestationBuildLifeStatus> statusList = myTarget.statusList;
                if (statusList != null) {
                    // Only the list's pending inserts, updates and deletes are written. fixate is
                    // called only after all of them succeeded.
                    storeBuildLifeStatusArray(id, statusList);
                    statusList.fixate();
                }
            }
            
            // Properties are not diffed: storeBuildLifeProperties deletes every stored property of
            // this id and inserts the whole collection again.
            Collection<Property> properties = myTarget.getProperties();
            if (properties != null) {
                storeBuildLifeProperties(id, properties);
            }
            
        }
        catch (Exception e) {
            // Every failure is wrapped here, including the stamp-conflict IllegalArgumentException
            // and failures while writing child rows.
            throw new PersistenceException("Error storing object in database", e);
        }

        finally {
            close(stmt);
        }
    }
    
    /**
     * Uses the version for optimistic locking. The row is updated with the version increased by
     * one, and the id and old version are bound as the last two parameters.
     */
    @Override
    public void update(CodestationBuildLife target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // For example, a target at version 3 binds 4 as the new version and 3 as the old version.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;

        int col = 0;

        try {
            checkStampConflict(target);
            
            CodestationBuildLife myTarget = target;
           
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // The new version is bound first, the column values next, and id and old version last.
            // The UPDATE statement must keep this parameter order.
            stmt.setLong(++col, newVer);
            {
                Handle projectHandle = myTarget.projectHandle;
                stmt.setLong(++col, projectHandle.getId());
            }

            {
                Handle userHandle = myTarget.userHandle;
                stmt.setLong(++col, userHandle.getId());
            }

            stmt.setString(++col, myTarget.getStamp());
            Timestamp startTime = null;
            if (myTarget.getStartDate() != null) {
                startTime = new Timestamp(myTarget.getStartDate().getTime());
            }
            stmt.setTimestamp(++col, startTime);
            
            stmt.setString(++col, myTarget.getDescription());

            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            // Zero updated rows is reported as a concurrent modification. The target's version
            // then stays unchanged and no status or property rows are written.
            if (stmt.executeUpdate() == 0) {
                throw new ConcurrentModificationException();
            }

            // The version is advanced only after the main row was updated. If a later child write
            // fails, the target keeps the new version.
            target.setVer(newVer);
            
            { 
                PersistentList<CodestationBuildLifeStatus> statusList = myTarget.statusList;
                if (statusList != null) {
                    storeBuildLifeStatusArray(id, statusList);
                    statusList.fixate();
                }
            }
            
            Collection<Property> properties = myTarget.getProperties();
            if (properties != null) {
                storeBuildLifeProperties(id, properties);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating object in database", e);
        }

        finally {
            close(stmt);
        }
    }

    
    /**
     * Reads at most one row per call and returns null once the cursor is exhausted. The list
     * methods rely on that to end their loops.
     */
    @Override
    public CodestationBuildLife restore (ResultSet rs) throws PersistenceException {
        CodestationBuildLife result = null;

        try {
            if (rs.next()) {

                // Columns are read by position in the order id, ver, project, user, stamp, start
                // date, description. Every query passed here must select them in that order.
                int col = 0;

                // getLong returns 0 for an SQL NULL, so a NULL id, project or user becomes a
                // handle with id 0.
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);

                Long projectId = rs.getLong(++col);
                Handle projectHandle = new Handle(CodestationProject.class, projectId);

                Long userId = rs.getLong(++col);
                Handle userHandle = new Handle(UBuildUser.class, userId);

                String stamp = rs.getString(++col);
                Timestamp startDate = rs.getTimestamp(++col);
                String desc = rs.getString(++col);

                result = new CodestationBuildLife(false);
                result.setId(id);
                result.setVer(ver);
                // The fields are assigned directly rather than through setters.
                result.startDate = startDate;
                result.projectHandle = projectHandle;
                result.userHandle = userHandle;
                result.stamp = stamp;
                result.description = desc;
                
                // Properties are not read from this row. They get a LazyPersistentArrayList backed
                // by a delegate that names restorePropertyListForBuildLife and carries this build
                // life's handle.
                GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(CodestationBuildLife.class, 
                        "restorePropertyListForBuildLife", new Class[] { Handle.class }, new Handle(result));
                result.properties = new LazyPersistentArrayList<Property>(delegate, result);
            }

            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    public CodestationBuildLife[] restoreAllForProject(Long projectId) 
    throws PersistenceException {
        // Returns an empty array when the project has no build lives. It never returns null.
        List<CodestationBuildLife> resultList = new ArrayList<CodestationBuildLife>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CodestationBuildLife target = null;
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_FOR_PROJECT));
            stmt.setLong(1, projectId);
            rs = stmt.executeQuery();

            // Each call to restore advances the cursor one row, so the loop stops at the first
            // call that finds no row.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object",  e);
        }

        finally {
            close(rs, stmt);
        }
        return (resultList.toArray(new CodestationBuildLife[resultList.size()]));
    }

    public CodestationBuildLife restoreMostRecentStatusForProjectAndStatusAndStampValue(
            Handle projectHandle, Handle statusHandle, String stampValue)
            throws PersistenceException {
        CodestationBuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // replace user pattern chars with SQL pattern chars
            if (stampValue != null) {  
                // For example, a stamp pattern "1.2.?-*" becomes "1.2._-%".
                stampValue = stampValue.replace('?', '_');
                stampValue = stampValue.replace('*', '%');
            }
            
            // projectHandle is used in all four branches, so it must be non-null. The other two
            // arguments are optional and decide which statement runs.
            if ((statusHandle != null) && (stampValue != null)) {
                // case 1: by project status and stamp
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS_AND_STAMP_VALUE));
                stmt.setLong(1, projectHandle.getId());  
                stmt.setLong(2, statusHandle.getId()); 
                stmt.setString(3, stampValue);
            }
            else if (statusHandle != null) {
                // case 2: by project status
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_MOST_RECENT_FOR_PROJECT_AND_STATUS));
                stmt.setLong(1, projectHandle.getId());  
                stmt.setLong(2, statusHandle.getId());
            }
            else if (stampValue != null) {
                // case 3: by stamp
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_MOST_RECENT_FOR_PROJECT_AND_STAMP_VALUE));
                stmt.setLong(1, projectHandle.getId());  
                stmt.setString(2, stampValue);
            }
            else {
                // case 4: no status or stamp
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_MOST_RECENT_FOR_PROJECT));
                stmt.setLong(1, projectHandle.getId());  
            }
            rs = stmt.executeQuery();
            // Only the first row the query returns is restored. The result is null when no build
            // life matches.
            result = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object",  e);
        }

        finally {
            close(rs, stmt);
        }
        return result;
    }
    
    
    public CodestationBuildLife restoreForCodestationBuildLifeProperty(String name, String value) 
    throws PersistenceException {
        CodestationBuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This exception is thrown inside the try, so callers receive it as a
            // PersistenceException with the unknown-error message.
            if (name == null || value == null) {
                throw new IllegalArgumentException("Property name and value cannot be null");
            }
            
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_CODESTATION_BUILD_LIFE_PROPERTY));
            stmt.setString(1, name);
            stmt.setString(2, value);

            rs = stmt.executeQuery();
            // Only the first matching build life is returned, even if several carry the same
            // property name and value.
            result = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object",  e);
        }

        finally {
            close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Removes the status rows and then the property rows of one build life. The main row is left
     * in place.
     */
    public void deleteDependentsForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        long id = buildLifeHandle.getId();

        deleteBuildLifeStatusArray(id);
        // Reuses storeBuildLifeProperties with an empty list: its delete statement runs and its
        // insert loop has nothing to do.
        deleteAllPropertiesForBuildLife(id);
    }
    
    @Override
    public void delete(CodestationBuildLife target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // Dependent rows are deleted before the main row. A failure there stops the method
            // before the main row is touched.
            deleteDependentsForBuildLife(new Handle(target));
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            // Unlike update, the row count is not checked, so deleting an id that has no row does
            // not raise an error.
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error removing build life: " + target.getId() + " object in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Restores up to 'amount' build lives of the same project
     * that follow the given build life
     */
    public CodestationBuildLife[] restoreNextBuildLivesForProject(CodestationBuildLife buildLife,
            Integer amount) throws PersistenceException {
        // Returns at most amount build lives, in the order the RESTORE_NEXT_FOR_PROJECT query
        // returns them.
        List<CodestationBuildLife> buildLifeList = new LinkedList<CodestationBuildLife>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_NEXT_FOR_PROJECT));
            // The build life needs a project and a start date. A null in either raises an
            // exception that is wrapped below.
            stmt.setLong(1, buildLife.getProject().getId());  
            stmt.setLong(2, buildLife.getId());  
            stmt.setTimestamp(3, new Timestamp(buildLife.getStartDate().getTime()));
            rs = stmt.executeQuery();

            CodestationBuildLife next;
            // amount is unboxed here, so a null amount fails and is wrapped in a
            // PersistenceException. Zero or a negative amount gives an empty array.
            int limit = amount;
            for (int i = 0; i < limit; i++) {
                // For example, with amount 3 and five matching rows, three are restored. With two
                // rows, the third call to restore returns null and the loop stops.
                if ((next = restore(rs)) == null) {
                    break;
                } else {
                    buildLifeList.add(next);
                }
            }
            
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object",  e);
        }

        finally {
            close(rs, stmt);
        }

        return (buildLifeList.toArray(new CodestationBuildLife[buildLifeList.size()]));
    }
    
    public CodestationBuildLife[] restorePreviousBuildLivesForProject(CodestationBuildLife buildLife,
            Integer amount) throws PersistenceException {
        // Mirrors restoreNextBuildLivesForProject with the RESTORE_PREV_FOR_PROJECT statement and
        // the same binding order and limit rules.
        List<CodestationBuildLife> buildLifeList = new LinkedList<CodestationBuildLife>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PREV_FOR_PROJECT));
            stmt.setLong(1, buildLife.getProject().getId());  
            stmt.setLong(2, buildLife.getId());  
            stmt.setTimestamp(3, new Timestamp(buildLife.getStartDate().getTime()));
            rs = stmt.executeQuery();

            CodestationBuildLife previous;
            // As in the next-lives method, a null amount fails on unboxing and a non-positive
            // amount returns an empty array.
            int limit = amount;
            for (int i = 0; i < limit; i++) {
                if ((previous = restore(rs)) == null) {
                    break;
                } else {
                    buildLifeList.add(previous);
                }
            }
            
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object",  e);
        }

        finally {
            close(rs, stmt);
        }

        return (buildLifeList.toArray(new CodestationBuildLife[buildLifeList.size()]));
    }

    /**
     * Reads every property row of one build life by column name and returns an empty list when
     * there are none.
     */
    public List<Property> restorePropertyListForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        List<Property> result = new ArrayList<Property>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_PROPERTIES_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String value = rs.getString("VALUE");
                // A NULL in VALUE means the value is held in the LONG_VALUE CLOB. This is the read
                // side of DaoSqlHelper.setShortAndLongValues in storeBuildLifeProperties.
                if (value == null) { 
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                
                Property property = new Property(name,description,value, false);
                // Each loaded property gets storeOriginalState, just as storeBuildLifeProperties
                // calls it after inserting a property.
                property.storeOriginalState();
                result.add(property);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring properties for a build life!", e);
        }
        finally {
            close(rs,stmt);
        }
        
        return result;
        
    }
    
    private void deleteAllPropertiesForBuildLife(long buildLifeId) throws PersistenceException {
        storeBuildLifeProperties(buildLifeId, new ArrayList<Property>());
    }
    
    /**
     * Replaces the full property set: it deletes every property row of the build life, then
     * inserts each element of properties. An empty collection therefore just clears them.
     */
    private void storeBuildLifeProperties(long buildLifeId, Collection<Property> properties) throws PersistenceException {
        PreparedStatement stmt = null;
        
        // properties must be non-null. The callers in this class check for null before calling.
        log.trace("propList:"+properties.size());
        try {
            // first delete all properties for the current build life
            stmt = getConnection().prepareStatement(getStatement(DELETE_PROPERTIES_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeId);
            stmt.execute();
            
            // The delete statement is closed before stmt is reassigned to the insert statement.
            // The close in finally only sees the last statement.
            close(stmt);
            
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY));
            Iterator<Property> itr = properties.iterator();
            while (itr.hasNext()) {
                Property target = itr.next();
                log.debug("inserting:"+target.getName());
                
                int col = 0;

                stmt.setLong(++col, buildLifeId);
                stmt.setString(++col, target.getName());
                stmt.setString(++col, target.getDescription());
                // The value is handed to DaoSqlHelper with the next column index and a length of
                // 255. The column index it returns is kept in col.
                col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, target.getValue(), 255);
                stmt.executeUpdate();
                // storeOriginalState is called only after the row was inserted, so a property
                // whose insert failed is not marked.
                target.storeOriginalState();
            }
            
            close(stmt);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }

        finally {
            close(stmt);
        }
    }
    
    /**
     * Returns the status entries of one build life as an array, empty when there are none. It
     * never returns null on success.
     */
    public CodestationBuildLifeStatus[] restoreStatusArrayForBuildLife(Handle buildLifeHandle) throws PersistenceException {
        CodestationBuildLifeStatus[] result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CodestationBuildLifeStatus> list = new ArrayList<CodestationBuildLifeStatus>();

        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getLong yields 0 for a NULL STATUS_ID, so such a row gets a status handle with
                // id 0.
                Long statusId = rs.getLong("STATUS_ID");
                Handle statusHandle = new Handle(Status.class, statusId);
                Long userId = rs.getLong("USER_ID");
                Handle userHandle = new Handle(UBuildUser.class, userId);
                // wasNull refers to the last column read, USER_ID, so a NULL user gives a null
                // user handle. This matches the setNull used when storing.
                if(rs.wasNull()) {
                    userHandle = null;
                }
                Timestamp timeAssigned = rs.getTimestamp("DATE_ASSIGNED");
                // DATE_ASSIGNED must not be NULL, because getTime on a null Timestamp throws and
                // the whole restore fails.
                Date dateAssigned = new Date(timeAssigned.getTime());
                
                CodestationBuildLifeStatus bls = new CodestationBuildLifeStatus(statusHandle, userHandle);
                bls.dateAssigned = dateAssigned;
                bls.storeOriginalState();
                      
                list.add(bls);
            }
            
            result = new CodestationBuildLifeStatus[list.size()];
            list.toArray(result);

        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring status for a build life!", e);
        }
        finally {
            close(rs,stmt);
        }

        return result;

    }

    /**
     * Writes only the pending changes of the list: inserts first, then updates, then deletes. Each
     * group reuses one prepared statement, and each row is keyed by build life id and list index.
     */
    private void storeBuildLifeStatusArray(long buildLifeId, PersistentList<CodestationBuildLifeStatus> statusList) throws PersistenceException {
        ListEntry<CodestationBuildLifeStatus>[] newEntries = statusList.getInsertedArray();
        ListEntry<CodestationBuildLifeStatus>[] updatedEntries = statusList.getUpdatedArray();
        ListEntry<CodestationBuildLifeStatus>[] deletedEntries = statusList.getDeletedArray();

        PreparedStatement stmt = null;

        try {
            /* insert into status table */
            stmt = getConnection().prepareStatement(getStatement(INSERT_STATUS));
            // Each insert binds build life id, list index, status id, user id (or NULL), then date
            // assigned.
            for (ListEntry<CodestationBuildLifeStatus> newEntrie : newEntries) {
                int col = 0;
                CodestationBuildLifeStatus status = newEntrie.getTarget();

                // buildLifeId
                stmt.setLong(++col, buildLifeId);
                // index
                stmt.setInt(++col, newEntrie.getIndex());
                // status id
                stmt.setLong(++col, status.statusHandle.getId());
                // user id
                if (status.userHandle != null) {
                    stmt.setLong(++col, status.userHandle.getId());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                // date
                stmt.setTimestamp(++col, new Timestamp(status.dateAssigned.getTime()));

                stmt.executeUpdate();

                status.storeOriginalState();
            }

            close(stmt);

            /* update status table */
            stmt = getConnection().prepareStatement(getStatement(UPDATE_STATUS));
            // Updates bind the new status, user and date first, then the build life id and index
            // that pick the row.
            for (ListEntry<CodestationBuildLifeStatus> updatedEntrie : updatedEntries) {
                int col = 0;
                CodestationBuildLifeStatus status = updatedEntrie.getTarget();

                stmt.setLong(++col, status.statusHandle.getId());
                if (status.userHandle != null) {
                    stmt.setLong(++col, status.userHandle.getId());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                stmt.setTimestamp(++col, new Timestamp(status.dateAssigned.getTime()));

                stmt.setLong(++col, buildLifeId);
                stmt.setInt(++col, updatedEntrie.getIndex());

                stmt.executeUpdate();

                status.storeOriginalState();
            }

            close(stmt);

            /* delete from status table */
            stmt = getConnection().prepareStatement(getStatement(DELETE_STATUS));
            // Deletes address the row only by build life id and index. The removed status object
            // itself is not read.
            for (ListEntry<CodestationBuildLifeStatus> deletedEntrie : deletedEntries) {
                int col = 0;
                stmt.setLong(++col, buildLifeId);
                stmt.setInt(++col, deletedEntrie.getIndex());

                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Removes every status row of the build life, whatever the state of an in-memory status list.
     */
    private void deleteBuildLifeStatusArray(long buildLifeId) throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(
                    DELETE_STATUS_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeId);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            // The stack trace is printed in addition to being wrapped, so this failure appears
            // twice.
            e.printStackTrace();
            throw new PersistenceException("Error deleting object", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Checks to see if this build life's stamp already exists
     * in some other build life for the provided project
     * @throws Exception if stamp conflict found
     */
    private void checkStampConflict(CodestationBuildLife buildLife) throws Exception {
        // The build life must have a project and a stamp. A null project fails here, before any
        // query runs.
        CodestationProject project = buildLife.getProject();
        String stamp = buildLife.getStamp();
        
        // restoreAllForProject returns an empty array rather than null when the project has no
        // build lives, and then the loop finds no conflict.
        CodestationBuildLife[] conflict = restoreAllForProject(project.getId());
        if(conflict != null) {
            for(CodestationBuildLife check : conflict) {
                // Stamps are compared with String.equals, so the match is exact and
                // case-sensitive, and the target itself is skipped when check.equals(buildLife)
                // holds. For example, if a project holds stamps "1.0" and "1.1", saving another
                // build life stamped "1.1" throws.
                if(check.getStamp().equals(stamp) && !check.equals(buildLife)) {
                    throw new IllegalArgumentException(
                            "There is already a codestation build life with the stamp " + 
                            stamp + " for the project " + project.getName());
                }
            }
        }
    }

}
