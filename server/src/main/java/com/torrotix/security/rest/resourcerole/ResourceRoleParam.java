package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;

/**
 * A resource role named in a REST path or body by its id or its name.
 */
public class ResourceRoleParam extends AbstractParam<SecurityResourceRole> {

    public ResourceRoleParam(String param) {
        super(param);
    }

    @Override
    protected SecurityResourceRole parse(String param) {
        SecurityResourceRole role = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(param);
        if (role == null) {
            role = SecurityConfiguration.getResourceRoleFactory().getResourceRoleByName(param);
        }
        return role;
    }
}
