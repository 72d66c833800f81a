package com.torrotix.ubuild.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This DataSource keeps track of the connections obtained from it that have not been closed yet.
 */
public class UBuildUnitOfWorkDataSource
extends UBuildDataSource {
    private static final Logger log = Logger.getLogger(UBuildUnitOfWorkDataSource.class);

    /**
     * This String is appended to the name of a Thread that has an open connection.
     */
    private static final String HAS_CONNECTION_MONIKER = "+DBC";

    /**
     * This List contains Connections from this DataSource that have not been closed.
     */
    private final List<Java6UBuildConnection> connections;

    /**
     * Default Constructor
     */
    public UBuildUnitOfWorkDataSource() {
        // Initialize instance Variables.
        connections = new ArrayList<Java6UBuildConnection>();
    }

    /**
     * Returns the connection of the current Unit of Work, creating and tracking a new one if it has none.
     */
    @Override
    public Connection getConnection()
    throws SQLException {
        // Inside a UnitOfWork, one connection is created and then reused for every call. Without
        // one, every call opens a new tracked connection that the caller must close.
        Connection connection = null;

        if (UnitOfWork.hasCurrent()) {
            UnitOfWork uow = UnitOfWork.getCurrent();
            connection = uow.getConnection();
            
            if (connection == null) {
                // The wrapper holds this data source so the connection can be removed from
                // connections once it is closed.
                Java6UBuildConnection uBuildConnection = new Java6UBuildConnection(this, super.getConnection());
                
                // The list is shared by all threads using this data source.
                synchronized (connections) {
                    connections.add(uBuildConnection);
                }
                
                connection = uBuildConnection;
                uow.setConnection(connection);
                
                final Thread thread = Thread.currentThread();
                // The suffix is appended once per new connection. For example, worker-1 becomes
                // worker-1+DBC, or worker-1+DBC+DBC with two open connections.
                thread.setName(thread.getName() + HAS_CONNECTION_MONIKER);
            }
        }
        else {
            Java6UBuildConnection uBuildConnection = new Java6UBuildConnection(this, super.getConnection());
            
            synchronized (connections) {
                connections.add(uBuildConnection);
            }
            
            connection = uBuildConnection;
            
            final Thread thread = Thread.currentThread();
            thread.setName(thread.getName() + HAS_CONNECTION_MONIKER);
        }

        return connection;
    }

    /**
     * Removes <i>connection</i> from <code>connections</code>.
     * @param connection The connection that was closed.
     */
    public void connectionClosed(Java6UBuildConnection connection) {
        synchronized (connections) {
            /*
             * Remove the moniker from the calling Thread's name if it ends with the moniker.
             */
            final Thread thread = Thread.currentThread();
            // Strips one suffix from whichever thread closes the connection, which may not be the
            // thread that opened it.
            final String threadName = thread.getName();
            
            if (threadName.endsWith(HAS_CONNECTION_MONIKER)) {
                thread.setName(threadName.substring(0, threadName.length() - HAS_CONNECTION_MONIKER.length()));
            }

            // An unknown connection only logs a warning, so closing twice does not throw.
            if (!connections.remove(connection)) {
                log.warn("connectionClosed() did not find " + connection);
            }
        }
    }

    /**
     * Returns a String containing every open Connection in <code>connections</code> as well as where they were created.
     * @return The result.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Held for the whole loop so other threads cannot change the list mid-iteration.
        synchronized (connections) {
            sb.append(getClass().getSimpleName()).append(" with ").append(connections.size()).append(" connections:");

            for (Java6UBuildConnection connection : connections) {
                if (connection == null) {
                    sb.append("\n\tnull connection!");
                }
                else {
                    sb.append("\n\t").append(connection.toString());
                    String creationException = connection.getCreationTrace();
                    if (creationException == null) {
                        sb.append("\n\t\tNo creation trace found.");
                    }
                    else {
                        // Extra tabs nest the trace lines under their connection.
                        creationException = creationException.replace("\t", "\t\t\t");
                        sb.append("\n\t\tCreation Trace: ").append(creationException);
                    }
                }
            }
        }
        return sb.toString();
    }
}
