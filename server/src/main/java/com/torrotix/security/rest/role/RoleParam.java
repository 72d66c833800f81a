package com.torrotix.security.rest.role;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;

/**
 * A role named in a REST path or body by its id or its name.
 */
public class RoleParam extends AbstractParam<Role> {

    public RoleParam(String param) {
        super(param);
    }

    @Override
    protected Role parse(String param) {
        Role role = SecurityConfiguration.getRoleFactory().getRoleById(param);
        if (role == null) {
            role = SecurityConfiguration.getRoleFactory().getRoleByName(param);
        }
        return role;
    }
}
