/*
 * Presents an XADataSource as a plain DataSource by tying each JDBC connection to the current JTA
 * transaction. getConnection starts a transaction when none is active, then looks up the
 * XAConnection recorded for that transaction in a static map. On the first request in a
 * transaction it opens an XAConnection, enlists its XAResource and registers
 * CleanupSynchronization, which removes and closes it after completion. Both the transaction
 * manager and the XA data source must be set before connections are requested.
 */
package com.torrotix.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapt a JDBC XADataSource to the JDBC DataSource interface. This allows XA-JDBC
 * datasources to be passed into persistence-layers expecting to connect through 
 * the JDBC interface (e.g. Hibernate) and alleviates the need for special
 * XA-JDBC code within the persistence layer.
 */
public class XADataSourceAdapter
        implements DataSource {
    
    private static final Logger log = LoggerFactory.getLogger(XADataSourceAdapter.class);
    
    /**
     * Static, so all adapter instances and threads share one transaction-to-connection table; the
     * concurrent map allows lookups, inserts and cleanup removals from different threads.
     */
    private static final Map<Transaction, XAConnection> xaConnMap 
            = new ConcurrentHashMap<Transaction, XAConnection>();
    
    private XADataSource xaDataSource;
    private TransactionManager transactionManager;
    
    public XADataSourceAdapter() {
    }
    public XADataSourceAdapter(XADataSource xaDataSource) {
        this.xaDataSource = xaDataSource;
    }
    
    public XADataSource getXaDataSource() {
        return xaDataSource;
    }
    public void setXaDataSource(XADataSource xaDataSource) {
        this.xaDataSource = xaDataSource;
    }
    
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
    
    public void setTransactionManager(TransactionManager txm) {
        this.transactionManager = txm;
    }
    
    @Override
    public Connection getConnection() 
    throws SQLException {
        // Passing two nulls makes the overload below call the credential-free getXAConnection.
        return getConnection(null, null);
    }

    @Override
    public Connection getConnection(String username, String password) 
    throws SQLException {
        Connection conn = null;
        
        TransactionManager txm = getTransactionManager();
        try {
            // Ensures there is a transaction to key the connection on; a transaction started here
            // is neither committed nor rolled back by this method.
            if (txm.getStatus() == Status.STATUS_NO_TRANSACTION) {
                txm.begin();
            }
            
            Transaction tx = txm.getTransaction();
            // A hit means an earlier call in this transaction already enlisted an XAConnection, so
            // that same XAConnection supplies the connection.
            XAConnection xaConn = xaConnMap.get(tx);
            if (xaConn == null) {
                // Credentials are used unless both are null, so getConnection("u", null) calls the
                // two-argument getXAConnection with a null password.
                if (username == null && password == null) {
                    xaConn = xaDataSource.getXAConnection();
                }
                else {
                    xaConn = xaDataSource.getXAConnection(username, password);
                }
                if (xaConn == null) {
                    throw new SQLException("Unable to get XAConnection from Datasource!");
                }
                // If enlistment or synchronization registration fails, the new XAConnection is
                // closed and never stored. A failure to close is only logged, so the enlistment
                // error is the one rethrown.
                try {
                    conn = enlist(tx, xaConn);
                }
                catch (SQLException e) {
                    try {
                        xaConn.close();
                    }
                    catch (SQLException ce) {
                        if (log.isErrorEnabled()) {
                            log.error(ce.toString(), ce);
                        }
                    }
                    throw e;
                }
                // Stored only after enlistment and registration succeed, so CleanupSynchronization
                // finds it when the transaction completes.
                xaConnMap.put(tx, xaConn);
            }
            else {
                conn = xaConn.getConnection();
            }
            return conn;
        }
        catch (Exception e) {
            // SQLExceptions pass through unchanged; anything else, such as a JTA SystemException,
            // is wrapped with its text as the message and kept as the cause.
            if (e instanceof SQLException) {
                throw (SQLException)e;
            }
            
            SQLException ex = new SQLException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
    
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return xaDataSource.getLogWriter();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return xaDataSource.getLoginTimeout();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        xaDataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        xaDataSource.setLoginTimeout(seconds);
    }
    

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return xaDataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Checks this adapter first, then the wrapped XADataSource; isWrapperFor applies the same
        // two tests, so the two methods agree.
        if (iface.isAssignableFrom(getClass())) {
            return (T) this;
        }
        if (iface.isAssignableFrom(xaDataSource.getClass())) {
            return (T) xaDataSource;
        }
        throw new SQLException("Unable to find a wrapped object which implements that interface.");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        if (iface.isAssignableFrom(getClass())) {
            return true;
        }
        if (iface.isAssignableFrom(xaDataSource.getClass())) {
            return true;
        }
        return false;
    }
    
    
    private Connection enlist(Transaction tx, XAConnection xaConnection)
    throws SQLException {
        try {
            // The synchronization is built before enlisting but registered only after
            // enlistResource succeeds; a false result from enlistResource becomes an SQLException.
            CleanupSynchronization sync = new CleanupSynchronization(tx);
            XAResource xaRes = xaConnection.getXAResource();
            if (!tx.enlistResource(xaRes)) {
                throw new SQLException("XA enlistment failed");
            }
            tx.registerSynchronization(sync);
    
            Connection result = new ConnectionWrapper(xaConnection);
            return result;
        }
        catch (SQLException e) {
            throw e;
        }
        catch (Exception e) {
            SQLException se = new SQLException();
            se.initCause(e);
            throw se;
        }
    }
    
    /**
     * Removes and closes the XAConnection held for the transaction once it completes.
     */
    private static final class CleanupSynchronization implements Synchronization {
        
        /**
         * The key under which getConnection stored the XAConnection, used to find it again at
         * completion.
         */
        final Transaction tx;
        CleanupSynchronization(Transaction tx)
        throws SQLException {
            this.tx = tx;
        }
        
        @Override
        public void afterCompletion(int status) {
            // Any failure, including one from close, is logged and swallowed, so nothing
            // propagates out of the completion callback.
            try {
                // Removing before closing keeps a closed connection out of the map; a missing
                // entry is logged as a warning.
                XAConnection xaConn = xaConnMap.remove(tx);
                if (xaConn == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unable to find XAConnection for Transaction.");
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Closing XAConnection");
                    }
                    xaConn.close();
                }
            }
            catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString(), e);
                }
            }
        }

        /**
         * Nothing happens before completion; afterCompletion ignores the status, so cleanup runs
         * whether the transaction committed or rolled back.
         */
        @Override
        public void beforeCompletion() {
        }
            
    }
}
