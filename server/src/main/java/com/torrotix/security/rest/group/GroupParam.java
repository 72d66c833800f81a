package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;

/**
 * A group named in a REST body by its id.
 */
public class GroupParam extends AbstractParam<Group> {

    public GroupParam(String param) {
        super(param);
    }

    @Override
    protected Group parse(String param) {
        return SecurityConfiguration.getGroupFactory().getGroupById(param);
    }
}
