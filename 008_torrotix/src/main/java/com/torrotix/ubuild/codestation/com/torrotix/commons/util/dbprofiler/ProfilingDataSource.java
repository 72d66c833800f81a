/*
 * Wraps another DataSource so that each connection it hands out comes back wrapped in a
 * ProfilingConnection, while the remaining DataSource calls go straight to the wrapped source.
 * setDelegate must be called before any instance method, since every one of them dereferences the
 * delegate. The static startProfiling and stopProfiling calls forward to DbProfileCounter to begin
 * a profiling run and later return its DbProfile.
 */
package com.torrotix.ubuild.codestation.com.torrotix.commons.util.dbprofiler;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class ProfilingDataSource implements DataSource {

    // Fields ===================================================================
    private static final Logger log = Logger.getLogger(ProfilingDataSource.class);

    /**
     * Stays null until setDelegate is called; any DataSource method called before then throws
     * NullPointerException.
     */
    private DataSource delegate;

    // Constructors =============================================================
    public ProfilingDataSource() {
        super();
    }

    // Static ===================================================================
    public static void startProfiling() {
        DbProfileCounter.startProfiling();
    }

    public static DbProfile stopProfiling() {
        return DbProfileCounter.stopProfiling();
    }

    // Accessors ================================================================
    public void setDelegate(DataSource delegate) {
        this.delegate = delegate;
    }

    // Public ===================================================================
    // DataSource Methods ==========================================================
    /**
     * @see javax.sql.DataSource#getConnection()
     */
    public Connection getConnection() throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("getConnection()");
        }

        // The raw connection is obtained first, so if the delegate throws SQLException no wrapper
        // is created and the exception reaches the caller unchanged.
        return new ProfilingConnection(delegate.getConnection());
    }

    /**
     * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
     */
    public Connection getConnection(String username, String password) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("getConnection(String,String)");
        }

        // Credentials are passed through untouched; only the returned connection is wrapped.
        return new ProfilingConnection(delegate.getConnection(username, password));
    }

    /**
     * @see javax.sql.DataSource#getLogWriter()
     */
    public PrintWriter getLogWriter() throws SQLException {
        return delegate.getLogWriter();
    }

    /**
     * @see javax.sql.DataSource#getLoginTimeout()
     */
    public int getLoginTimeout() throws SQLException {
        return delegate.getLoginTimeout();
    }

    /**
     * @see javax.sql.DataSource#setLogWriter(java.io.PrintWriter)
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate.setLogWriter(out);
    }

    /**
     * @see javax.sql.DataSource#setLoginTimeout(int)
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate.setLoginTimeout(seconds);
    }

    /**
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // This wrapper is checked before the delegate, so asking for ProfilingDataSource or
        // DataSource returns this object rather than the wrapped source.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return delegate.unwrap(iface);
    }

    /**
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Uses the same order as unwrap, so the two agree on which types can be unwrapped.
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }

    /**
     * @see javax.sql.CommonDataSource#getParentLogger()
     */
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // This is the delegate's java.util.logging logger, unrelated to the log4j logger used for
        // debug output here.
        return delegate.getParentLogger();
    }

}
