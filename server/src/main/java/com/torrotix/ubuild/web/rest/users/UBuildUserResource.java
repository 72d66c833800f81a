/*
 * Acts on a single user handed over by the users collection's {id} lookup. Each PUT sets the
 * user's inactive flag, false for activate and true for inactivate, and then commits the current
 * UnitOfWork. Repeating either call leaves the flag as it is.
 */
package com.torrotix.ubuild.web.rest.users;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;

public class UBuildUserResource  {
    private UBuildUser user = null;
    
    public UBuildUserResource(UBuildUser user) {
        this.user = user;
    }
    
    @PUT
    @Path("activate")
    public void activateUser() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        user.setInactive(false);
        uow.commit();
    }
    
    @PUT
    @Path("inactivate")
    public void inactivateUser() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        user.setInactive(true);
        uow.commit();
    }
}
