/*
 * Persists notification schemes over JDBC, together with their ordered who/when entries and each
 * entry's ordered medium-template rows, using SQL fetched by key through getStatement. insert and
 * update write the scheme row after a name-conflict check, then storeWhoWhenArray writes only the
 * entries the PersistentList reports as inserted, updated or deleted, and each of those cascades
 * into storeMediumTemplateArray. restore rebuilds a scheme from the first row of a result set and
 * then queries its who/when rows, each of which queries its own medium templates. delete removes
 * medium templates, then who/when rows, then the scheme row, so no child row outlives its scheme
 * id.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.template.Template;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.log4j.Logger;

public class NotificationSchemeDaoSql
extends DaoSql<NotificationScheme> {
    
    /**
     * Used only for debug traces in update and for error logging before a wrapped exception is
     * rethrown.
     */
    private static final Logger log = 
        Logger.getLogger(NotificationSchemeDaoSql.class);



    /**
     * Keys of SQL texts looked up through getStatement; the key strings are the same as the
     * constant names.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    /**
     * Who/when rows are keyed by scheme id plus the entry's list index, which acts as a sequence
     * number.
     */
    private static final String INSERT_WHO_WHEN = "INSERT_WHO_WHEN";
    private static final String UPDATE_WHO_WHEN = "UPDATE_WHO_WHEN";
    private static final String DELETE_WHO_WHEN = "DELETE_WHO_WHEN";
    private static final String RESTORE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME = 
        "RESTORE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME";
    private static final String DELETE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME = 
        "DELETE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME";

    /**
     * Medium-template rows are keyed by scheme id, owning who/when sequence and their own list
     * index.
     */
    private static final String INSERT_MEDIUM_TEMPLATE = "INSERT_MEDIUM_TEMPLATE";
    private static final String UPDATE_MEDIUM_TEMPLATE = "UPDATE_MEDIUM_TEMPLATE";
    private static final String DELETE_MEDIUM_TEMPLATE = "DELETE_MEDIUM_TEMPLATE";
    private static final String RESTORE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN = "RESTORE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN";
    private static final String DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN = "DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN";
    private static final String DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_SCHEME = "DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_SCHEME";

    /**
     * Package-visible, unlike the other keys; its query yields a PROJECT_NAME column read by
     * getActiveProjectNamesForNotificationScheme.
     */
    static final String GET_PROJECT_NAMES_FOR_NOTIFICATION_SCHEME = "GET_PROJECT_NAMES_FOR_NOTIFICATION_SCHEME";

    
    
    /**
     * Writes a new scheme row with the object's existing id and version unchanged, then its
     * who/when entries; a duplicate name stops it before anything is written.
     */
    @Override
    public void insert(NotificationScheme o) 
    throws PersistenceException {
        
        long id = o.getId();
        long ver = o.getVer();
        
        PreparedStatement stmt = null;
        try {
            // Runs before the statement is prepared, so a name clash throws
            // IllegalArgumentException and leaves the database untouched.
            checkNameConflict(o);

            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // Parameter order must match the INSERT text: id, version, name, description; null
            // strings are bound as VARCHAR NULL.
            int col = 0;
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            
            if (o.getName() != null) {
                stmt.setString(++col, o.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (o.getDescription() != null) {
                stmt.setString(++col, o.getDescription());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }

            stmt.executeUpdate();
            
            // A null list skips child storage entirely; otherwise only entries the list reports as
            // changed are written.
            PersistentList<NotificationSchemeWhoWhen> whoWhenList = o.whoWhenList;
            if (whoWhenList != null) {
                storeWhoWhenArray(id, whoWhenList);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing object in database: " 
                + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    
    /**
     * Optimistic locking: the row is updated only if its stored version still equals the object's
     * version, and the version then goes up by one.
     */
    @Override
    public void update(NotificationScheme o) 
    throws PersistenceException {
        long id = o.getId();
        long oldVer = o.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Example: a scheme loaded at version 3 is written with version 4, and the WHERE clause
        // matches id plus version 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            checkNameConflict(o);

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Parameter order: new version, name, description, then id and old version for the
            // WHERE clause.
            int col = 0;
            stmt.setLong(++col, newVer);
            if (o.getName() != null) {
                stmt.setString(++col, o.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            if (o.getDescription() != null) {
                stmt.setString(++col, o.getDescription());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            
            updateCount = stmt.executeUpdate();
            // Zero rows means another writer has already bumped the version, or the row is gone;
            // no child rows are touched in that case.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // Set only after a successful row update, so a failed update leaves the in-memory
            // version matching the database.
            o.setVer(newVer);
            
            PersistentList<NotificationSchemeWhoWhen> whoWhenList = o.whoWhenList;
            if (whoWhenList != null) {
                storeWhoWhenArray(id, whoWhenList);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating object in database: " 
                + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    
    /**
     * Reads at most one row: an empty result set returns null, and any further rows are ignored.
     */
    @Override
    public NotificationScheme restore(ResultSet rs)
    throws PersistenceException {
        NotificationScheme result = null;
        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                
                result = new NotificationScheme(false);
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = description;
                
                // Child rows are loaded by a separate query on the scheme id, so the scheme's id
                // must be set first.
                NotificationSchemeWhoWhen[] whoWhenArray = restoreWhoWhenArrayForNotificationScheme(result);
                // Each restored entry is re-owned by the new scheme; the list is fixated once all
                // entries are added.
                for (int i = 0; i < whoWhenArray.length; i++) {
                    (result.whoWhenList).add(whoWhenArray[i]);
                    whoWhenArray[i].setOwner(result);
                }
                (result.whoWhenList).fixate();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database: " 
                + e.getMessage(), e);
        }
        
        return result;
    }
    
    
    
    /**
     * Returns the scheme with exactly this name, or null when the name is null (no query is run)
     * or no row matches.
     */
    public Persistent restoreForName(String name)
    throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_NAME"));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                // restore consumes only the first row, so if several rows share the name, only the
                // first is returned.
                result = restore(rs);
            }
            catch (SQLException e) {
                throw new PersistenceException("Error restoring object from database: " 
                    + e.getMessage(), e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }
    
    
    
    /**
     * Children go first: deleteDependents clears medium templates and who/when rows before the
     * scheme row is removed.
     */
    @Override
    public void delete(NotificationScheme scheme)
    throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            deleteDependents(new Handle(scheme));
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, scheme.getId());
            int deleteCount = stmt.executeUpdate();
            // Zero deleted rows means no scheme row had this id; this is reported as a failure
            // even though the child deletes already ran.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
        }
        catch (SQLException e) {
            String message = "Error removing notification scheme: " 
                + scheme.getId() + " object in database: "
                + e.getMessage();
            throw new PersistenceException(message, e);
        }
        finally {
            close(stmt);
        }
    }



    /**
     * Collects every PROJECT_NAME from the query, in result order; no match gives an empty array,
     * and a null schemeId fails when it is unboxed for setLong.
     */
    public String[] getActiveProjectNamesForNotificationScheme(Long schemeId) throws PersistenceException {

        ArrayList<String> resultList = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("GET_PROJECT_NAMES_FOR_NOTIFICATION_SCHEME"));
            stmt.setLong(1, schemeId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("PROJECT_NAME"));
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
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
     * Takes a Handle so only the id is needed; all dependent rows are removed through
     * deleteWhoWhenArray.
     */
    private void deleteDependents(Handle notificationSchemeHandle) 
    throws PersistenceException {
        long id = notificationSchemeHandle.getId();
        
        // who/when array
        deleteWhoWhenArray(id);
    }
    
    
    
    
    /**
     * Rebuilds the who/when entries of one scheme in query order, each with its medium templates
     * restored and its original state recorded.
     */
    private NotificationSchemeWhoWhen[] restoreWhoWhenArrayForNotificationScheme
    (NotificationScheme buildProfile)
    throws PersistenceException {
        NotificationSchemeWhoWhen[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<NotificationSchemeWhoWhen> list = new ArrayList<NotificationSchemeWhoWhen>();
        try {
            stmt = getConnection().prepareStatement(
                getStatement("RESTORE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME"));
            stmt.setLong(1, buildProfile.getId());
            
            rs = stmt.executeQuery();
            
            // Column layout after the three key columns: class/id pairs for who, cc, bcc and when,
            // in that order (columns 4 to 11).
            while (rs.next()) {
                int col = 0;
                
                // skip the leading key columns
                col++;
                col++;
                col++;

                // getLong returns 0 for SQL NULL, so the class column alone decides whether a
                // handle is built; a null class gives a null handle.
                String whoClass = rs.getString(++col);
                Long whoId = rs.getLong(++col);
                Handle whoHandle = null;
                if (whoClass != null) {
                    whoHandle = new Handle(whoClass, whoId);
                }
                
                String whoCcClass = rs.getString(++col);
                Long whoCcId = rs.getLong(++col);
                Handle whoCcHandle = null;
                if (whoCcClass != null) {
                    whoCcHandle = new Handle(whoCcClass, whoCcId);
                }
                
                String whoBccClass = rs.getString(++col);
                Long whoBccId = rs.getLong(++col);
                Handle whoBccHandle = null;
                if (whoBccClass != null) {
                    whoBccHandle = new Handle(whoBccClass, whoBccId);
                }
                
                String whenClass = rs.getString(++col);
                Long whenId = rs.getLong(++col);
                Handle whenHandle = null;
                if (whenClass != null) {
                    whenHandle = new Handle(whenClass, whenId);
                }

                NotificationSchemeWhoWhen whoWhen = new NotificationSchemeWhoWhen();
                whoWhen.whoHandle = whoHandle;
                whoWhen.whoCcHandle = whoCcHandle;
                whoWhen.whoBccHandle = whoBccHandle;
                whoWhen.whenHandle = whenHandle;
                
                // The sequence passed is the number of rows already read, so the first row asks
                // for templates under sequence 0, the second under 1, and so on.
                NotificationSchemeWhoWhenMedium[] mediumTemplateArray =
                    restoreMediumTemplateArrayForWhoWhen(buildProfile, list.size());
                for (int j = 0; j < mediumTemplateArray.length; j++) {
                    // The caller sets each template's owner to this entry, replacing the scheme
                    // owner set inside restoreMediumTemplateArrayForWhoWhen.
                    whoWhen.mediumTemplateList.add(mediumTemplateArray[j]);
                    mediumTemplateArray[j].setOwner(whoWhen);
                }
                (whoWhen.mediumTemplateList).fixate();
                
                // storeOriginalState runs after all fields and children are set, so the restored
                // values become the baseline for later change tracking.
                whoWhen.setOwner(buildProfile);
                whoWhen.storeOriginalState();
                list.add(whoWhen);
            }
            
            result = new NotificationSchemeWhoWhen[list.size()];
            list.toArray(result);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring who-when for a build: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    
    
    /**
     * Writes only the list's tracked changes in three passes: inserts, then updates, then deletes,
     * each reusing a single prepared statement.
     */
    private void storeWhoWhenArray
    (long notificationSchemeId, PersistentList<NotificationSchemeWhoWhen> whoWhenList)
    throws PersistenceException {
        ListEntry<NotificationSchemeWhoWhen>[] newEntries = whoWhenList.getInsertedArray();
        ListEntry<NotificationSchemeWhoWhen>[] updatedEntries = whoWhenList.getUpdatedArray();
        ListEntry<NotificationSchemeWhoWhen>[] deletedEntries = whoWhenList.getDeletedArray();
        
        PreparedStatement stmt = null;

        try {
            // Inserts...
            stmt = getConnection().prepareStatement(getStatement("INSERT_WHO_WHEN"));
            // For each new entry, its medium templates are stored before its own row, keyed by the
            // entry's list index as sequence.
            for (int i = 0; i < newEntries.length; i++) {
                NotificationSchemeWhoWhen whoWhen = newEntries[i].getTarget();
                int whoWhenSeq = newEntries[i].getIndex();
                
                // medium templates
                storeMediumTemplateArray(notificationSchemeId, whoWhenSeq, whoWhen.mediumTemplateList);
                
                int col = 0;
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                
                // Who and when generators must be non-null, since their class name and id are
                // always bound; the database stores the class name and id as a pair.
                stmt.setString(++col, whoWhen.getWhoGenerator().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhoGenerator().getId());

                // Absent cc or bcc generators are stored as a NULL pair, which restore reads back
                // as a null handle.
                if (whoWhen.getWhoCcGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoCcGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoCcGenerator().getId());
                }
                
                if (whoWhen.getWhoBccGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoBccGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoBccGenerator().getId());
                }
                
                stmt.setString(++col, whoWhen.getWhenSelector().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhenSelector().getId());
                
                stmt.executeUpdate();
                
                // Records the just-written values so later change tracking starts from the stored
                // state.
                whoWhen.storeOriginalState();
            }
            // Closed between passes so each pass prepares its own statement on the same
            // connection.
            close(stmt);

            // Updates...
            stmt = getConnection().prepareStatement(getStatement("UPDATE_WHO_WHEN"));
            for (int i = 0; i < updatedEntries.length; i++) {
                NotificationSchemeWhoWhen whoWhen = updatedEntries[i].getTarget();
                int whoWhenSeq = updatedEntries[i].getIndex();
                
                // medium templates
                storeMediumTemplateArray(notificationSchemeId, whoWhenSeq, whoWhen.mediumTemplateList);
                
                // Update parameter order: the four class/id pairs first, then scheme id and
                // sequence for the WHERE clause.
                int col = 0;
                stmt.setString(++col, whoWhen.getWhoGenerator().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhoGenerator().getId());
                
                if (whoWhen.getWhoCcGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoCcGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoCcGenerator().getId());
                }

                if (whoWhen.getWhoBccGenerator() == null) {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.BIGINT);
                }
                else {
                    stmt.setString(++col, whoWhen.getWhoBccGenerator().getClass().getName());
                    stmt.setLong(++col, whoWhen.getWhoBccGenerator().getId());
                }
                
                stmt.setString(++col, whoWhen.getWhenSelector().getClass().getName());
                stmt.setLong(++col, whoWhen.getWhenSelector().getId());
                
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                
                stmt.executeUpdate();

                whoWhen.storeOriginalState();
            }
            close(stmt);

            // Deletes...
            stmt = getConnection().prepareStatement(getStatement("DELETE_WHO_WHEN"));
            // Medium templates under a sequence are deleted before the who/when row at that
            // sequence.
            for (int i = 0; i < deletedEntries.length; i++) {
                int whoWhenSeq = deletedEntries[i].getIndex();
                
                // delete medium templates
                deleteMediumTemplateArray(notificationSchemeId, whoWhenSeq);
                
                int col = 0;
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, deletedEntries[i].getIndex());
                
                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                "Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
        
        // Reached only when all three passes finish; an SQLException skips fixate and leaves the
        // list's change tracking as it was.
        whoWhenList.fixate();
    }
    
    
    
    /**
     * Removes every who/when row of a scheme in one statement, after first removing every medium
     * template of that scheme.
     */
    private void deleteWhoWhenArray
    (long notificationSchemeId)
    throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            //First delete all medium template array for scheme
            deleteAllMediumTemplateArrayForScheme(notificationSchemeId);

            stmt = getConnection().prepareStatement(
                getStatement("DELETE_WHO_WHEN_ARRAY_FOR_NOTIFICATION_SCHEME"));
            stmt.setLong(1, notificationSchemeId);
            
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error deleting object", e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    
    /**
     * Loads the medium templates stored under one scheme id and who/when sequence, in query order.
     */
    private NotificationSchemeWhoWhenMedium[] restoreMediumTemplateArrayForWhoWhen
    (NotificationScheme buildProfile, int whoWhenSeq)
    throws PersistenceException {
        NotificationSchemeWhoWhenMedium[] result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<NotificationSchemeWhoWhenMedium> list = 
            new ArrayList<NotificationSchemeWhoWhenMedium>();
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement("RESTORE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN"));
            stmt.setLong(1, buildProfile.getId());
            stmt.setInt(2, whoWhenSeq);
            
            rs = stmt.executeQuery();
            
            // Column layout after the four key columns: medium name, then template id.
            while (rs.next()) {
                int col = 0;
                
                // skip the leading key columns
                col++;
                col++;
                col++;
                col++;

                String mediumName = rs.getString(++col);
                NotificationMediumEnum mediumEnum = null;
                if (mediumName != null) {
                    // A null medium name leaves the enum null rather than calling getEnum.
                    mediumEnum = NotificationMediumEnum.getEnum(mediumName);
                }

                Long templateId = rs.getLong(++col);
                Handle templateHandle = new Handle(Template.class, templateId);
                // wasNull is needed because getLong returns 0 for SQL NULL; a NULL template id
                // yields a null handle rather than a handle to id 0.
                if (rs.wasNull()) {
                    templateHandle = null;
                }
                
                NotificationSchemeWhoWhenMedium mediumTemplate = 
                    new NotificationSchemeWhoWhenMedium();
                mediumTemplate.mediumEnum = mediumEnum;
                mediumTemplate.templateHandle = templateHandle;
                mediumTemplate.setOwner(buildProfile);
                list.add(mediumTemplate);
                mediumTemplate.storeOriginalState();
            }
            
            result = new NotificationSchemeWhoWhenMedium[list.size()];
            list.toArray(result);
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring who-when for a build: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }

    
    
    /**
     * Writes one who/when entry's tracked medium-template changes; the row key is scheme id, the
     * owning who/when sequence and the template's own list index.
     */
    private void storeMediumTemplateArray
    (long notificationSchemeId, int whoWhenSeq,
      PersistentList<NotificationSchemeWhoWhenMedium> mediumTemplateList)
    throws PersistenceException {
        
        ListEntry<NotificationSchemeWhoWhenMedium>[] newEntries = 
            mediumTemplateList.getInsertedArray();
        ListEntry<NotificationSchemeWhoWhenMedium>[] updatedEntries = 
            mediumTemplateList.getUpdatedArray();
        ListEntry<NotificationSchemeWhoWhenMedium>[] deletedEntries = 
            mediumTemplateList.getDeletedArray();

        PreparedStatement stmt = null;

        try {
            // Inserts...
            stmt = getConnection().prepareStatement(getStatement("INSERT_MEDIUM_TEMPLATE"));
            for (int i = 0; i < newEntries.length; i++) {
                int col = 0;
                NotificationSchemeWhoWhenMedium mediumTemplate = newEntries[i].getTarget();
                
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                stmt.setInt(++col, newEntries[i].getIndex());
                // Medium enum and template must be non-null here, since their name and id are
                // bound directly.
                stmt.setString(++col, mediumTemplate.getMediumEnum().getName());
                stmt.setLong(++col, mediumTemplate.getTemplate().getId());
                
                stmt.executeUpdate();
                
                mediumTemplate.storeOriginalState();
            }
            close(stmt);

            // Updates...
            stmt = getConnection().prepareStatement(getStatement("UPDATE_MEDIUM_TEMPLATE"));
            for (int i = 0; i < updatedEntries.length; i++) {
                int col = 0;
                NotificationSchemeWhoWhenMedium mediumTemplate = updatedEntries[i].getTarget();

                // Update parameter order: medium name and template id, then the three key values
                // for the WHERE clause.
                stmt.setString(++col, mediumTemplate.getMediumEnum().getName());
                stmt.setLong(++col, mediumTemplate.getTemplate().getId());
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                stmt.setInt(++col, updatedEntries[i].getIndex());
                
                stmt.executeUpdate();
                
                mediumTemplate.storeOriginalState();
            }
            close(stmt);

            // Deletes...
            stmt = getConnection().prepareStatement(getStatement("DELETE_MEDIUM_TEMPLATE"));
            for (int i = 0; i < deletedEntries.length; i++) {
                int col = 0;
                
                stmt.setLong(++col, notificationSchemeId);
                stmt.setInt(++col, whoWhenSeq);
                stmt.setInt(++col, deletedEntries[i].getIndex());
                
                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
        
        // Like the who/when store, fixate is reached only after all three passes succeed.
        mediumTemplateList.fixate();
    }
    
    
    
    /**
     * Removes all medium templates of one who/when sequence; called before that who/when row is
     * deleted.
     */
    private void deleteMediumTemplateArray(long notificationSchemeId, int whoWhenSeq)
    throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement("DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_WHO_WHEN"));
            stmt.setLong(1, notificationSchemeId);
            stmt.setInt(2, whoWhenSeq);
            
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error deleting object: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }



    /**
     * Removes medium templates of every sequence of a scheme in one statement; any exception, not
     * only SQLException, is wrapped and logged.
     */
    private void deleteAllMediumTemplateArrayForScheme(long notificationSchemeId) throws PersistenceException {

        PreparedStatement stmt = null;
        try {

            stmt = getConnection().prepareStatement(getStatement(DELETE_MEDIUM_TEMPLATE_ARRAY_FOR_SCHEME));
            stmt.setLong(1, notificationSchemeId);

            stmt.executeUpdate();

        }
        catch (Exception ex) {
            PersistenceException pe = new PersistenceException("Error deleting object: " + ex.getMessage(), ex);
            log.error(pe.getMessage(), ex);
            throw pe;
        }
        finally {
            close(stmt);
        }

    }
    
    
    
    
    /**
     * A stored scheme with the same name conflicts unless it equals o, which lets update keep an
     * object's own name; a null name never conflicts because restoreForName returns null.
     */
    private void checkNameConflict(NotificationScheme o)
    throws PersistenceException {
        NotificationScheme conflict = (NotificationScheme) restoreForName(o.getName());
        if (conflict != null && !conflict.equals(o)) {
            throw new IllegalArgumentException(
                "Name " + o.getName() + " is already in use.");
        }
    }
}
