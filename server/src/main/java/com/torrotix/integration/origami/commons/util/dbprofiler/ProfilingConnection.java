/*
 * Wraps a JDBC connection so database time can be measured per thread: every statement it hands
 * out is a proxy that brackets its execute calls with the current thread's counter, and commit and
 * both rollback forms bracket the delegate's call the same way. The counter is looked up afresh on
 * each call through DbProfileCounter.getCounter, so work is charged to whichever thread makes the
 * call, not the one that built the connection. All other methods forward unchanged, so metadata,
 * savepoints and LOBs are the delegate's own objects.
 */
package com.torrotix.integration.origami.commons.util.dbprofiler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
 * A connection that counts and times, for the profiling session of the current thread, the
 * statements it executes and its commits and rollbacks. Everything else goes to the delegate.
 */
class ProfilingConnection implements Connection {

    /**
     * The real connection; every call ends up here, with or without timing around it.
     */
    private final Connection delegate;

    ProfilingConnection(Connection delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps the statement so that its execute methods are counted and timed.
     */
    private static <S extends Statement> S profile(final S statement, Class<S> type) {
        // Serves every method of the proxy, including toString, equals and hashCode, which
        // therefore also reach the wrapped statement.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only names beginning with execute are timed, which covers execute, executeQuery,
                // executeUpdate and executeBatch; setters, getResultSet and close pass through
                // untimed.
                boolean execute = method.getName().startsWith("execute");
                // Fetched once per call so that the start and end marks land on the same counter,
                // even for a call that fails.
                DbProfileCounter counter = DbProfileCounter.getCounter();
                if (execute) {
                    counter.startExecute();
                }
                try {
                    // Calls the real statement with the caller's arguments; the null args array
                    // the proxy passes for no-argument methods is accepted by Method.invoke.
                    return method.invoke(statement, args);
                }
                catch (InvocationTargetException e) {
                    // Rethrows the statement's own exception, such as a SQLException; left
                    // wrapped, the checked InvocationTargetException is declared by no Statement
                    // method and would reach callers as an UndeclaredThrowableException.
                    throw e.getCause();
                }
                finally {
                    // In finally so a failed execute is still closed off and the counter's start
                    // and end calls stay paired.
                    if (execute) {
                        counter.endExecute();
                    }
                }
            }
        };
        // The proxy implements only the requested interface, so it casts to that interface and its
        // supertypes but not to the driver's own statement class; a CallableStatement proxy also
        // passes as PreparedStatement and Statement.
        return type.cast(Proxy.newProxyInstance(ProfilingConnection.class.getClassLoader(),
                new Class<?>[] { type }, handler));
    }

/**
 * Forwarded untimed, like every method below except commit, the two rollbacks and the statement
 * factories.
 */
@Override
    public void abort(Executor arg0) throws SQLException {
        delegate.abort(arg0);
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        // Closing is not timed and needs no extra step, since this connection keeps no state
        // beyond the delegate.
        delegate.close();
    }

    @Override
    public void commit() throws SQLException {
        // The counter is taken before the commit starts and endCommit runs in finally, so a commit
        // that throws is still counted and timed.
        DbProfileCounter counter = DbProfileCounter.getCounter();
        counter.startCommit();
        try {
            delegate.commit();
        }
        finally {
            counter.endCommit();
        }
    }

    @Override
    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        return delegate.createArrayOf(arg0, arg1);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return delegate.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return delegate.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return delegate.createSQLXML();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Each overload of createStatement, prepareStatement and prepareCall wraps the delegate's
        // result with the matching interface type, so callers get profiled statements whatever
        // form they use.
        return profile(delegate.createStatement(), Statement.class);
    }

    @Override
    public Statement createStatement(int arg0, int arg1) throws SQLException {
        return profile(delegate.createStatement(arg0, arg1), Statement.class);
    }

    @Override
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        return profile(delegate.createStatement(arg0, arg1, arg2), Statement.class);
    }

    @Override
    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        return delegate.createStruct(arg0, arg1);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return delegate.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return delegate.getClientInfo();
    }

    @Override
    public String getClientInfo(String arg0) throws SQLException {
        return delegate.getClientInfo(arg0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Returned as is, so queries made through the metadata object run on the delegate and are
        // not profiled.
        return delegate.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return delegate.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return delegate.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return delegate.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    @Override
    public boolean isValid(int arg0) throws SQLException {
        return delegate.isValid(arg0);
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return delegate.isWrapperFor(arg0);
    }

    @Override
    public String nativeSQL(String arg0) throws SQLException {
        return delegate.nativeSQL(arg0);
    }

    @Override
    public CallableStatement prepareCall(String arg0) throws SQLException {
        // Wrapped as CallableStatement so the callable-specific methods stay reachable through the
        // proxy.
        return profile(delegate.prepareCall(arg0), CallableStatement.class);
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        return profile(delegate.prepareCall(arg0, arg1, arg2), CallableStatement.class);
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return profile(delegate.prepareCall(arg0, arg1, arg2, arg3), CallableStatement.class);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0) throws SQLException {
        // The delegate prepares the SQL before wrapping, so preparation itself is not counted as
        // execute time.
        return profile(delegate.prepareStatement(arg0), PreparedStatement.class);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        return profile(delegate.prepareStatement(arg0, arg1), PreparedStatement.class);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        return profile(delegate.prepareStatement(arg0, arg1), PreparedStatement.class);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        return profile(delegate.prepareStatement(arg0, arg1), PreparedStatement.class);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        return profile(delegate.prepareStatement(arg0, arg1, arg2), PreparedStatement.class);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return profile(delegate.prepareStatement(arg0, arg1, arg2, arg3), PreparedStatement.class);
    }

    @Override
    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        delegate.releaseSavepoint(arg0);
    }

    @Override
    public void rollback() throws SQLException {
        DbProfileCounter counter = DbProfileCounter.getCounter();
        // The savepoint form below makes the same startRollback and endRollback calls, so the
        // counter cannot tell full and partial rollbacks apart.
        counter.startRollback();
        try {
            delegate.rollback();
        }
        finally {
            counter.endRollback();
        }
    }

    @Override
    public void rollback(Savepoint arg0) throws SQLException {
        DbProfileCounter counter = DbProfileCounter.getCounter();
        counter.startRollback();
        try {
            delegate.rollback(arg0);
        }
        finally {
            counter.endRollback();
        }
    }

    @Override
    public void setAutoCommit(boolean arg0) throws SQLException {
        // Auto-commit is read and set on the delegate untouched; only explicit calls to commit on
        // this connection are counted as commits.
        delegate.setAutoCommit(arg0);
    }

    @Override
    public void setCatalog(String arg0) throws SQLException {
        delegate.setCatalog(arg0);
    }

    @Override
    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        delegate.setClientInfo(arg0);
    }

    @Override
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        delegate.setClientInfo(arg0, arg1);
    }

    @Override
    public void setHoldability(int arg0) throws SQLException {
        delegate.setHoldability(arg0);
    }

    @Override
    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        delegate.setNetworkTimeout(arg0, arg1);
    }

    @Override
    public void setReadOnly(boolean arg0) throws SQLException {
        delegate.setReadOnly(arg0);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Setting and releasing savepoints are not timed; only rolling back to one is.
        return delegate.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String arg0) throws SQLException {
        return delegate.setSavepoint(arg0);
    }

    @Override
    public void setSchema(String arg0) throws SQLException {
        delegate.setSchema(arg0);
    }

    @Override
    public void setTransactionIsolation(int arg0) throws SQLException {
        delegate.setTransactionIsolation(arg0);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        delegate.setTypeMap(arg0);
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        // Unwrapping returns the delegate's answer, so anything unwrapped bypasses profiling.
        return delegate.unwrap(arg0);
    }
}
