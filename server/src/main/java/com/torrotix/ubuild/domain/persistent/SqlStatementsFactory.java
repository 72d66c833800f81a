package com.torrotix.ubuild.domain.persistent;

import com.torrotix.ubuild.domain.InitializationException;

import org.springframework.beans.factory.InitializingBean;

/**
 * Used as a Spring bean. afterPropertiesSet loads configuration once, then createStatementsFor is
 * called per domain class by SqlStatements.getStatements, which caches the result.
 */
public abstract class SqlStatementsFactory
    implements InitializingBean {

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    /**
     * Constructor
     */
    protected SqlStatementsFactory() {
    }

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************
    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public abstract void afterPropertiesSet()
        throws InitializationException;

    /**
     * Creates the statements for the domain object class.
     * @param clazz The domain object class.
     * @return The SQL statements.
     */
    public abstract SqlStatements createStatementsFor(Class clazz);
}
