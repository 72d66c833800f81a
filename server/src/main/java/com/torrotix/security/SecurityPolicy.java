package com.torrotix.security;

/**
 * Optional application rules on placing resources in teams, checked for users that do not hold
 * all permissions.
 */
public interface SecurityPolicy {

    public void assertUserCanAddResourceToTeam(SecurityUser user, SecurityResource resource,
            TeamSpace team, SecurityResourceRole resourceRole) throws AirSecurityException;

    public void assertUserCanRemoveResourceFromTeam(SecurityUser user, SecurityResource resource,
            TeamSpace team, SecurityResourceRole resourceRole) throws AirSecurityException;
}
