/*
 * Maps artifact sets to SQL statements that the base DAO looks up by key. Every write first
 * asserts the system-tab permission and then rejects a name already held by a different set, both
 * before any statement is prepared. Updates use optimistic locking: the row must still carry the
 * version the object was read with, and the object gets the new version only after a matching row
 * changes. Rows are read back column by column into objects built with the non-new constructor,
 * with fields assigned directly.
 */
package com.torrotix.ubuild.domain.artifacts;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class ArtifactSetDaoSql 
extends DaoSql<ArtifactSet> {
    private static final Logger log = Logger.getLogger(ArtifactSetDaoSql.class.getName()); 

    /**
     * These are keys into the DAO's statement table, not SQL text.
     */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";

    public ArtifactSetDaoSql() {
        super();
    }

    @Override
    public void insert(ArtifactSet artifactSet) throws PersistenceException {
        long id = artifactSet.getId();
        long ver = artifactSet.getVer();
        
        PreparedStatement stmt = null;

        // This call sits outside the try, so anything it throws is not wrapped in
        // PersistenceException.
        this.checkPermission();
        
        try {
            this.checkNameConflict(artifactSet);
            
            int col = 0;

            // Parameters are bound in the order id, version, name, description, and the INSERT
            // statement text must use the same order.
            stmt = this.getConnection().prepareStatement(this
                    .getStatement("INSERT"));

            // id
            col++; 
            stmt.setLong(col, id);

            // ver
            col++; 
            stmt.setLong(col, ver);

            // name
            col++;
            stmt.setString(col, artifactSet.getName());
            
            // description
            col++;
            stmt.setString(col, artifactSet.getDescription());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any failure here, including a name conflict's IllegalArgumentException or a
            // blank-name validation error, reaches callers as a PersistenceException.
            throw new PersistenceException("Error storing Artifact Set in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(ArtifactSet artifactSet) throws PersistenceException {
        long id = artifactSet.getId();
        long oldVer = artifactSet.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);

        // Example: a set read at version 4 is written with version 5, and only where its id and
        // version 4 still match.
        long newVer = oldVer + 1L;

        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        this.checkPermission();
        
        try {
            this.checkNameConflict(artifactSet);
            
            // PREPARE
            int col = 0;
            
            stmt = this.getConnection().prepareStatement(this
                    .getStatement("UPDATE"));

            // ver
            col++;
            stmt.setLong(col, newVer);

            // name
            col++;
            stmt.setString(col, artifactSet.getName());
            
            // description
            col++;
            stmt.setString(col, artifactSet.getDescription());
            
            // inactive
            col++;
            // The inactive column is written as 1 when the object's flag is set, otherwise 0.
            stmt.setInt(col, artifactSet.inactive ? 1 : 0);

            // Where id == id
            col++;
            stmt.setLong(col, id);

            // AND version == oldVer
            col++;
            stmt.setLong(col, oldVer);

            // EXECUTE
            updateCount = stmt.executeUpdate();

            // Check update count
            if (updateCount == 0) {
                // No row matched, which means the stored version differs from oldVer or the id is
                // absent; the catch below wraps this exception in turn.
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after a successful update, so a failed write
            // leaves the object at its old version.
            artifactSet.setVer(newVer);
        }
        catch (Exception sqle) {
            throw new PersistenceException(
                    "Error updating Artifact Set in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public ArtifactSet restore(ResultSet rs) throws PersistenceException {
        ArtifactSet result = null;

        try {
            // Reads only the cursor's next row and returns null when there is none; the column
            // order is id, version, name, description, inactive.
            if (rs.next()){
                int col = 0;
                col++; 
                Long id = rs.getLong(col);
                
                col++;
                long ver = rs.getLong(col);
                
                col++;
                String name = rs.getString(col);

                col++;
                String description = rs.getString(col);
                
                col++;
                int inactive = rs.getInt(col);
                
                result = new ArtifactSet(false);
                result.setId(id);
                result.setVer(ver);
                // Fields are assigned directly rather than through the setters, so a freshly
                // restored object is not marked dirty.
                result.name = name;
                result.description = description;
                // Only the value 1 means inactive; 0 or any other number reads as active.
                result.inactive = (inactive == 1);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException(
                "Error restoring Artifact Set from database", e);
        }
    }
    
    @Override
    public void delete(ArtifactSet target) throws PersistenceException {
        this.checkPermission();
        super.delete(target);
    }
    
    public ArtifactSet restoreForName(String name) throws PersistenceException {
        // Validate throws IllegalArgumentException for null, empty or whitespace names. The lookup
        // uses the trimmed name, so " core " finds "core".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        return this.restoreSingleForSQLQuery(
                this.getStatement(RESTORE_FOR_NAME), 
                name.trim());
    }
    
    public ArtifactSet[] restoreAllActive() throws PersistenceException {
        // Uses the base class's security-parameterised form of the active-sets statement.
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_ACTIVE);
        return super.restoreAllForSQLQuery(sql, ArtifactSet[].class);
    }

    protected void checkPermission() {
        Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    private void checkNameConflict(ArtifactSet artifactSet) throws Exception {
        String name = artifactSet.getName();
        
        ArtifactSet conflict = this.restoreForName(name);
        // A match on the set itself is allowed, so saving a set without changing its name passes;
        // a different set already holding the trimmed name causes rejection.
        if ((conflict != null) && !conflict.equals(artifactSet)) {
            throw new IllegalArgumentException(
                "There is already an artifact set with the name " + name);
        }
    }
}
