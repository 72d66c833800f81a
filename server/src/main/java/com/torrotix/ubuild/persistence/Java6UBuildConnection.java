/*
 * Wraps one JDBC connection for a UBuildUnitOfWorkDataSource, and at construction keeps the text
 * of a stack trace that names the creating thread. close() leaves the wrapper open while it is the
 * current unit of work's connection; otherwise it closes the wrapped connection and then calls
 * markAsClosed, which notifies the data source. The closed flag is the only mutable state, and it
 * is read and written under the wrapper's lock. Every other method forwards to the wrapped
 * connection unchanged, including the JDBC 4.1 ones near the end.
 */
package com.torrotix.ubuild.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection of a {@link UBuildUnitOfWorkDataSource} (JDBC 4 and later): it passes every
 * call to the connection it wraps, remembers where it was made, and tells the data source once
 * it is closed (by close(), or by markAsClosed() when the wrapped connection was closed apart).
 */
public class Java6UBuildConnection implements UBuildConnection {

    /**
     * Receives connectionClosed(this) at most once, from markAsClosed.
     */
    private final UBuildUnitOfWorkDataSource dataSource;
    /**
     * Target of every forwarded call, fixed for the wrapper's life.
     */
    private final Connection connection;
    /**
     * Set once in the constructor and never changed.
     */
    private final String creationTrace;
    /**
     * Goes from false to true once, in markAsClosed, and is never reset.
     */
    private boolean closed = false;

    public Java6UBuildConnection(UBuildUnitOfWorkDataSource dataSource, Connection connection) {
        this.dataSource = dataSource;
        this.connection = connection;
        StringWriter trace = new StringWriter();
        // The Throwable is never thrown; printing it only records the constructor's call stack, so
        // each new connection costs one stack walk.
        new Throwable("Connection created by thread " + Thread.currentThread().getName())
            .printStackTrace(new PrintWriter(trace));
        this.creationTrace = trace.toString();
    }

    /**
     * Calls made directly on the returned connection bypass this wrapper, so closing it there does
     * not set the flag or tell the data source until markAsClosed is called.
     */
    public Connection getWrappedConnection() {
        return connection;
    }

    public String getCreationTrace() {
        return creationTrace;
    }

    /**
     * The synchronized check-and-set means two threads closing at once still notify the data
     * source only once; later calls do nothing.
     */
    public synchronized void markAsClosed() {
        if (!closed) {
            closed = true;
            dataSource.connectionClosed(this);
        }
    }

    public void close() throws SQLException {
        // The connection of the current unit of work stays open for its next statements; the
        // unit of work closes it itself (UnitOfWork.closeConnection).
        if (UnitOfWork.hasCurrent() && UnitOfWork.getCurrent().getConnection() == this) {
            // Nothing is marked here, so isClosed keeps following the wrapped connection's own
            // state.
            return;
        }
        // If the wrapped close throws, the finally block still marks the wrapper closed and tells
        // the data source before the exception propagates.
        try {
            connection.close();
        }
        finally {
            markAsClosed();
        }
    }

    public synchronized boolean isClosed() throws SQLException {
        // True in either case: after markAsClosed even if the wrapped connection is still open, or
        // when the wrapped one was closed elsewhere while the flag is false; the flag is checked
        // first, so the wrapped connection is not queried once it is set.
        return closed || connection.isClosed();
    }

    /**
     * The statement belongs to the wrapped connection, so its getConnection() returns that
     * connection rather than this wrapper.
     */
    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String arg0) throws SQLException {
        return connection.prepareStatement(arg0);
    }

    public CallableStatement prepareCall(String arg0) throws SQLException {
        return connection.prepareCall(arg0);
    }

    public String nativeSQL(String arg0) throws SQLException {
        return connection.nativeSQL(arg0);
    }

    /**
     * None of the forwarding methods checks the closed flag; each call reaches the wrapped
     * connection, whose own state decides the outcome.
     */
    public void setAutoCommit(boolean arg0) throws SQLException {
        connection.setAutoCommit(arg0);
    }

    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    public void setReadOnly(boolean arg0) throws SQLException {
        connection.setReadOnly(arg0);
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public void setCatalog(String arg0) throws SQLException {
        connection.setCatalog(arg0);
    }

    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    public void setTransactionIsolation(int arg0) throws SQLException {
        connection.setTransactionIsolation(arg0);
    }

    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    public Statement createStatement(int arg0, int arg1) throws SQLException {
        return connection.createStatement(arg0, arg1);
    }

    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        return connection.prepareStatement(arg0, arg1, arg2);
    }

    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        return connection.prepareCall(arg0, arg1, arg2);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        connection.setTypeMap(arg0);
    }

    public void setHoldability(int arg0) throws SQLException {
        connection.setHoldability(arg0);
    }

    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    /**
     * Savepoints come from the wrapped connection and are handed back to it unchanged by
     * rollback(Savepoint) and releaseSavepoint.
     */
    public Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String arg0) throws SQLException {
        return connection.setSavepoint(arg0);
    }

    public void rollback(Savepoint arg0) throws SQLException {
        connection.rollback(arg0);
    }

    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        connection.releaseSavepoint(arg0);
    }

    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        return connection.createStatement(arg0, arg1, arg2);
    }

    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return connection.prepareStatement(arg0, arg1, arg2, arg3);
    }

    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return connection.prepareCall(arg0, arg1, arg2, arg3);
    }

    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        return connection.prepareStatement(arg0, arg1);
    }

    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        return connection.prepareStatement(arg0, arg1);
    }

    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        return connection.prepareStatement(arg0, arg1);
    }

    /**
     * The wrapped connection creates the LOB objects, so they are tied to it rather than to this
     * wrapper.
     */
    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    public boolean isValid(int arg0) throws SQLException {
        return connection.isValid(arg0);
    }

    /**
     * Declares SQLClientInfoException, as the Connection interface does for both setters.
     */
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        connection.setClientInfo(arg0, arg1);
    }

    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        connection.setClientInfo(arg0);
    }

    public String getClientInfo(String arg0) throws SQLException {
        return connection.getClientInfo(arg0);
    }

    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        return connection.createArrayOf(arg0, arg1);
    }

    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        return connection.createStruct(arg0, arg1);
    }

    /**
     * setSchema, getSchema, abort and the network timeout methods belong to JDBC 4.1, so the
     * wrapped driver must implement them for these calls to work.
     */
    public void setSchema(String arg0) throws SQLException {
        connection.setSchema(arg0);
    }

    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    /**
     * Does not call markAsClosed, so the data source is not told here and the closed flag stays
     * false; isClosed then depends on the wrapped connection.
     */
    public void abort(Executor arg0) throws SQLException {
        connection.abort(arg0);
    }

    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        connection.setNetworkTimeout(arg0, arg1);
    }

    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    /**
     * Both are answered by the wrapped connection about its own interfaces; for example
     * isWrapperFor(UBuildConnection.class) is not answered from this class.
     */
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        return connection.unwrap(arg0);
    }

    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return connection.isWrapperFor(arg0);
    }
}
