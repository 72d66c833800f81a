package com.torrotix.ubuild.persistence;

import java.sql.Connection;

/**
 * This is a java.sql.Connection that is aware of its DataSource, etc.
 */
public interface UBuildConnection
extends Connection {
    /**
     * Returns the connection this one wraps.
     */
    public abstract Connection getWrappedConnection();
    
    /**
     * May be null. UBuildUnitOfWorkDataSource.toString prints it for each open connection.
     */
    public abstract String getCreationTrace();
    
    public abstract void markAsClosed();
}
