package com.torrotix.transaction;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the TransactionUtil of this process: the JTA one where JNDI provides a UserTransaction
 * and a TransactionManager, else the one over the current Hibernate session.
 */
public class TransactionUtilFactory {

    private static final Logger log = LoggerFactory.getLogger(TransactionUtilFactory.class);

    private static TransactionUtil instance;

    public static synchronized TransactionUtil getInstance() {
        if (instance == null) {
            try {
                instance = new JTATransactionUtil();
            }
            catch (NamingException e) {
                log.debug("No JTA transactions found, using Hibernate transactions: " + e);
                instance = new HibernateTransactionUtil();
            }
        }
        return instance;
    }
}
