/*
 * Hibernate connection provider that looks up the Spring bean named dataSource on every request
 * and hands back its connections; configure and close do nothing.
 */
package com.torrotix.ubuild.persistence;

import com.torrotix.ubuild.spring.SpringSupport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

/**
 * Provides Hibernate with connections from the "dataSource" Spring bean.
 */
public class UBuildConnectionProvider
implements ConnectionProvider {
    public void close()
    throws HibernateException {
    }

    /**
     * Closing is delegated to the connection itself, so no state is kept here.
     */
    public void closeConnection(Connection connection)
    throws SQLException {
        connection.close();
    }

    public void configure(Properties props)
    throws HibernateException {
    }

    public Connection getConnection()
    throws SQLException {
        SpringSupport springSupport = SpringSupport.getInstance();
        DataSource dataSource = (DataSource) springSupport.getBean("dataSource");

        return dataSource.getConnection();
    }

    /**
     * False tells Hibernate not to release connections after each statement.
     */
    public boolean supportsAggressiveRelease() {
        return false;
    }
}
