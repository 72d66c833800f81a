/*
 * Hands out Long identities from blocks reserved in a database table. Each reservation reads the
 * sequence row's HI_VAL under a row lock, raises it by grabSize and commits. The generator then
 * serves hi+1 through hi+grabSize from memory. The hi and lo counters are shared by all callers
 * and guarded by the instance lock. A failed reservation throws PersistenceException.
 */
package com.torrotix.ubuild.domain.persistent;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class HiLoIdentityGenerator extends IdentityGenerator {
    private static final Logger log = Logger.getLogger(HiLoIdentityGenerator.class.getName());
    
    private String tableName = "HI_LO_SEQ";
    private String seqName = null;
    private DataSource dataSource = null;
    private int grabSize = 10;
    
    /**
     * A hi of -1 means no block has been reserved yet. lo is the next 1-based offset into the
     * current block.
     */
    private long hi = -1;
    private int lo = 1;
    
    public HiLoIdentityGenerator() {
    }
    
    public synchronized void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    public synchronized void setSequenceName(String seqName) {
        this.seqName = seqName;
    }
    
    public synchronized void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }
    
    public synchronized void setGrabSize(int grabSize) {
        this.grabSize = grabSize;
    }

    @Override
    public void assignIdentity(Persistent object) throws PersistenceException {
        object.setId((Long) generateIdentity());
    }

    public synchronized Serializable generateIdentity() throws PersistenceException {
        Serializable result = null;

        // Example with grabSize 10 and a stored HI_VAL of 100: the first call grabs, sets hi to
        // 100 and lo to 1, and returns 101. Later calls return up to 110, and the next call sees
        // lo at 11 and grabs again.
        if (hi < 0 || lo > grabSize) {
            log.trace("HiLoIdentityGenerator.assignIdentity() need to grab()");
            grab();
        }

        log.trace("HiLoIdentityGenerator.assignIdentity() lo: " + lo + ", hi: " + hi + ", grabSize: " + grabSize);
        // The long sum is autoboxed to Long, which assignIdentity casts back.
        result = hi + lo++;

        return result;
    }

    private synchronized void grab() throws PersistenceException {
        // SELECT ... FOR UPDATE locks the sequence row until commit, so another generator on the
        // same row waits and then reads the already raised HI_VAL.
        String selectSql = "select HI_VAL, SEQ_NAME from " + tableName
            + " where SEQ_NAME=? for update";
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            // Auto-commit is turned off so the locking read and the update form one transaction,
            // which ends at the commit.
            conn.setAutoCommit(false);
            // The updatable result set lets HI_VAL be changed through updateLong and updateRow,
            // with no separate UPDATE statement.
            stmt = conn.prepareStatement(selectSql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_UPDATABLE);
            stmt.setString(1, seqName);
            rs = stmt.executeQuery();
            
            if (rs.next() == false) {
                throw new PersistenceException("Did not find sequence named: " + seqName);
            }
            long newHi = rs.getLong(1);
            log.trace("hi: " + newHi + ", grabSize: " + grabSize);
            rs.updateLong(1, newHi + grabSize);
            rs.updateRow();
            rs.close();
            conn.commit();
            // hi and lo are set only after the commit has succeeded. A failed grab leaves the
            // previous state in place.
            hi = newHi;
            lo = 1;
        }
        catch (SQLException e) {
            log.debug(e.getMessage(), e);
            // The rollback releases the row lock. A rollback failure is only logged, so the
            // original SQLException is the one that surfaces, wrapped.
            if (conn != null) {
                try {
                    conn.rollback();
                }
                catch (SQLException e2) {
                    log.warn(e2.getMessage(), e2);
                }
            }
            throw new PersistenceException(e);
        }
        finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception ignore) { log.warn("Unable to close result set: " + ignore.getMessage(), ignore); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception ignore) { log.warn("Unable to close statement: " + ignore.getMessage(), ignore); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception ignore) { log.warn("Unable to close connection: " + ignore.getMessage(), ignore); }
            }
        }
    }
}
