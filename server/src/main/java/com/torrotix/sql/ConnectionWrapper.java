package com.torrotix.sql;

import java.sql.SQLException;
import java.util.concurrent.Executor;

import javax.sql.XAConnection;

import org.apache.commons.dbcp.DelegatingConnection;

/**
 * The connection handle of an XAConnection. Closing it closes the handle only; the XAConnection
 * itself is closed when its transaction completes.
 */
class ConnectionWrapper extends DelegatingConnection {

    ConnectionWrapper(XAConnection xaConnection) throws SQLException {
        super(xaConnection.getConnection());
    }

    public void setSchema(String schema) throws SQLException {
        getDelegate().setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return getDelegate().getSchema();
    }

    public void abort(Executor executor) throws SQLException {
        getDelegate().abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        getDelegate().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return getDelegate().getNetworkTimeout();
    }
}
