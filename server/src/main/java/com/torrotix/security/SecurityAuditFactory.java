package com.torrotix.security;

/**
 * Records an audit entry for a change made to the security data.
 */
public interface SecurityAuditFactory {

    /**
     * @param user the user who acted, may be null
     * @param action the translated action, e.g. CREATE
     * @param description what was done
     * @param type the simple class name of the changed object
     * @param name the name of the changed object
     * @param id the id of the changed object, may be null
     * @param status Success or Failure
     */
    public void createAuditEntry(SecurityUser user, String action, String description,
            String type, String name, String id, String status);
}
