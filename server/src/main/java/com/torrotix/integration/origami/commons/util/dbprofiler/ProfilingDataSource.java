package com.torrotix.integration.origami.commons.util.dbprofiler;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Profiles database connections.
 * Connections obtained from the delegate data source are wrapped
 * in a {@link ProfilingConnection}.
 * <p>
 * To turn on profiling:
 * <code><pre>
 * ProfilingDataSource.startProfiling();
 * // ...do the code...
 * DbProfile profile = ProfilingDataSource.stopProfiling();
 * String status = profile.toString();
 * </pre></code>
 */
@BridgeMethodsAdded
public class ProfilingDataSource implements javax.sql.DataSource {
    
    private static final Logger log = Logger.getLogger(ProfilingDataSource.class);
    
    /**
     * Must be set through setDelegate before any connection or setting method is called, since
     * every instance method dereferences it.
     */
    private DataSource delegate;

    /**
     * Starts profiling database calls on the current thread.
     * Profiling calls on other threads are not affected.
     */
    public static void startProfiling() {
        // Session state belongs to the calling thread. Starting twice on one thread without
        // stopping throws IllegalStateException.
        DbProfileCounter.startProfiling();
    }
    
    /**
     * Stops profiling database calls on the current thread.
     * Profiling calls on other threads are not affected.
     * 
     * @return A {@link DbProfile} object containing statistics about the profiling session.
     */
    public static DbProfile stopProfiling() {
        // Throws IllegalStateException if this thread has no running session.
        return DbProfileCounter.stopProfiling();
    }
    
    /**
     * Sets the data source this class delegates most interface methods to.
     * @param delegate The delegate {@link DataSource} object.
     */
    public void setDelegate(DataSource delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("getConnection()");
        }
        // Every connection is wrapped, whether or not a session is running on this thread.
        return new ProfilingConnection(delegate.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("getConnection(String,String)");
        }
        return new ProfilingConnection(delegate.getConnection(username, password));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // The log writer and login timeout pass straight through to the delegate without wrapping.
        return delegate.getLogWriter();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate.getLoginTimeout();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate.setLoginTimeout(seconds);
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }
}
