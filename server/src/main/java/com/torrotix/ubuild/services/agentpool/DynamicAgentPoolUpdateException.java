/*
 * A checked exception for failures while building or updating the dynamic agent pool cache. Its
 * constructors are package-private, so only code in this package can create it.
 */
package com.torrotix.ubuild.services.agentpool;

public class DynamicAgentPoolUpdateException
        extends Exception {

    private static final long serialVersionUID = 1L;


    /**
     * @param message
     */
    DynamicAgentPoolUpdateException(String message) {
        super(message);
    }


    /**
     * @param e
     */
    DynamicAgentPoolUpdateException(Exception e) {
        super(e);
    }


    /**
     * @param message
     * @param e
     */
    DynamicAgentPoolUpdateException(String message, Exception e) {
        super(message, e);
    }
}
