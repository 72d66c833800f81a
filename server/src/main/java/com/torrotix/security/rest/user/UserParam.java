package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

/**
 * A user named in a REST path or body by its id.
 */
public class UserParam extends AbstractParam<SecurityUser> {

    public UserParam(String param) {
        super(param);
    }

    @Override
    protected SecurityUser parse(String param) {
        return SecurityConfiguration.getUserFactory().getUserById(param);
    }
}
