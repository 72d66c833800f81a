/*
 * Persists ArtifactDeliverPatterns rows over JDBC, binding fields to named SQL statements that the
 * DaoSql base class fetches by key. insert and update bind the same data columns in the same
 * order, and restore reads them back in that order, so the three methods and the statement text
 * must change together. Versioning is optimistic: update writes only when the row still carries
 * the version the object was read with, then advances the object's version. Set-level reads go
 * through the base class's restoreAll and restoreAllForQuery and come back typed as
 * ArtifactDeliverPatterns arrays.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ArtifactDeliverPatternsDaoSql extends DaoSql<ArtifactDeliverPatterns> {
    
    private static final Logger log = Logger
        .getLogger(ArtifactDeliverPatternsDaoSql.class.getName());
    
    /**
     * Keys of named statements passed to restoreAllForQuery; each statement takes a single id
     * parameter, bound by the methods below.
     */
    private static final String RESTORE_ALL_FOR_WORKFLOW_TEMPLATE = "RESTORE_ALL_FOR_WORKFLOW_TEMPLATE";
    private static final String RESTORE_ALL_FOR_ARTIFACT_SET = "RESTORE_ALL_FOR_ARTIFACT_SET";

    /**
     * Binds id, version, the two handles through DaoSqlHelper.setLong, and the three pattern
     * strings, in the order the INSERT statement's placeholders expect. The version is stored as
     * the object holds it and is not advanced here.
     */
    public void insert(ArtifactDeliverPatterns artifactDeliver) throws PersistenceException {
        long id = artifactDeliver.getId();
        long ver = artifactDeliver.getVer();
        
        PreparedStatement stmt = null;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.workflowTemplateHandle);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.artifactSetHandle);
            stmt.setString(++col, artifactDeliver.baseDirectory);
            stmt.setString(++col, artifactDeliver.artifactPatterns);
            stmt.setString(++col, artifactDeliver.artifactExcludePatterns);

            stmt.executeUpdate();
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unwrapped; only checked failures such as
            // SQLException are logged and wrapped in PersistenceException.
            throw e;
        }
        catch (Exception e) {
            String msg = "Error inserting object in database: " + e.getMessage();
            log.error(msg, e);
            throw new PersistenceException(msg, e);
        }
        finally {
            // Runs on every path, so the statement is released even when binding or execution
            // fails.
            close(stmt);
        }
    }

    public void update(ArtifactDeliverPatterns artifactDeliver) throws PersistenceException {
        long id = artifactDeliver.getId();
        long oldVer = artifactDeliver.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);

        // Example: an object read at version 3 writes version 4, and the write matches only a row
        // still at version 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(++col, newVer);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.workflowTemplateHandle);
            DaoSqlHelper.setLong(stmt, ++col, artifactDeliver.artifactSetHandle);
            stmt.setString(++col, artifactDeliver.baseDirectory);
            stmt.setString(++col, artifactDeliver.artifactPatterns);
            stmt.setString(++col, artifactDeliver.artifactExcludePatterns);

            // id and the old version are bound after the data columns, so the UPDATE text must
            // place their placeholders last.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            updateCount = stmt.executeUpdate();
            // Zero affected rows means no row had this id at oldVer, for example after another
            // writer advanced the version; this is reported as a ConcurrentModificationException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after a successful update, so a failed attempt
            // leaves the object at oldVer.
            artifactDeliver.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String msg = "Error updating object in database: " + e.getMessage();
            log.error(msg, e);
            throw new PersistenceException(msg, e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Reads at most one row: it advances the cursor once and returns null when no row remains.
     * Columns are read by position in the order insert binds them, and the two handle columns are
     * typed as WorkflowTemplate and ArtifactSet handles.
     */
    public ArtifactDeliverPatterns restore(ResultSet rs) throws PersistenceException {
        ArtifactDeliverPatterns result = null;
        try {
            if (rs.next()) {
                result = new ArtifactDeliverPatterns(false);
                
                int col = 0;
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);
                Handle workflowTemplateHandle = DaoSqlHelper.readHandle(rs, WorkflowTemplate.class, ++col);
                Handle setHandle = DaoSqlHelper.readHandle(rs, ArtifactSet.class, ++col);
                String baseDirectory = rs.getString(++col);
                String artifactPatterns = rs.getString(++col);
                String artifactExcludePatterns = rs.getString(++col);
                
                result.setId(id);
                result.setVer(ver);
                result.workflowTemplateHandle = workflowTemplateHandle;
                result.artifactSetHandle = setHandle;
                result.baseDirectory = baseDirectory;
                result.artifactPatterns = artifactPatterns;
                result.artifactExcludePatterns = artifactExcludePatterns;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String msg = "Error restoring object in database: " + e.getMessage();
            log.error(msg, e);
            throw new PersistenceException(msg, e);
        }
        return result;
    }
    /**
     * Narrows the base class's array to ArtifactDeliverPatterns[] so callers need no cast.
     */
    public ArtifactDeliverPatterns[] restoreAll() throws PersistenceException {
        return cloneArrayAs(super.restoreAll(), ArtifactDeliverPatterns[].class);
    }
    
    /**
     * Runs the named statement with the template id as its only parameter and returns the rows as
     * ArtifactDeliverPatterns[].
     */
    public ArtifactDeliverPatterns[] restoreAllForWorkflowTemplate(Long workflowTemplateId) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_TEMPLATE, ArtifactDeliverPatterns[].class, workflowTemplateId);
    }
    
    public ArtifactDeliverPatterns[] restoreAllForArtifactSet(Long setId) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_ARTIFACT_SET, ArtifactDeliverPatterns[].class, setId);
    }
}
