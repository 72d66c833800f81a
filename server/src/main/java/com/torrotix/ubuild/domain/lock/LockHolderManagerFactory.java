package com.torrotix.ubuild.domain.lock;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.spring.SpringSupport;

import javax.sql.DataSource;

/**
 * LockHolderManagerFactory Class
 */
public class LockHolderManagerFactory extends Factory {

    /**
     * Singleton instance for this class.
     */
    private static LockHolderManagerFactory instance =
        new LockHolderManagerFactory();

    /**
     * Returns the singleton instance for this class.
     * @return  singleton instance
     */
    public static LockHolderManagerFactory getInstance() {
        return instance;
    }

    /** Datasource for database connection */
    private DataSource dataSource = null;

    /**
     * Protected constructor for LockHolderManagerFactory.
     */
    protected LockHolderManagerFactory() {
        // Looked up from the Spring bean "baseDataSource" when the singleton is created, which
        // happens when the class initializes.
        this.dataSource =
            (DataSource)SpringSupport.getInstance().getBean("baseDataSource");
    }

    /**
     * Sets the data source.
     * @param ds DataSource to use for connection.
     */
    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * @return new LockHolderManager object
     */
    public LockHolderManager create() {
        // Each manager gets the data source current at creation. A later setDataSource call does
        // not affect managers already created.
        LockHolderManager result = new LockHolderManager();
        result.setDataSource(this.dataSource);
        return result;
    }
}
