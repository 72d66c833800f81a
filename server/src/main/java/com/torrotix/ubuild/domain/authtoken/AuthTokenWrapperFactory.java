/*
 * Finds authentication tokens, either one by id through the token factory that the security
 * configuration supplies, or all of a user's tokens through a Hibernate criteria query on the
 * inherited session. One instance is built when the class loads and shared through getInstance.
 */
package com.torrotix.ubuild.domain.authtoken;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.hibernate.HibernateBaseFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;

import java.util.LinkedList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class AuthTokenWrapperFactory extends HibernateBaseFactory  {
    
    private static AuthTokenWrapperFactory instance;
    static {
        instance = new AuthTokenWrapperFactory();
    }
    public static AuthTokenWrapperFactory getInstance() {
        return instance;
    }
    
    /**
     * Asks the security configuration for its token factory on every call, then delegates the
     * lookup to it.
     */
    public AuthToken restore(String id) throws PersistenceException {
        AuthTokenFactory tokenFactory = SecurityConfiguration.getAuthTokenFactory();
        return tokenFactory.getAuthTokenById(id);
    }
    
    public List<AuthToken> restoreAllAuthTokensForUser(UBuildUser user) {
        List<AuthToken> result = new LinkedList<AuthToken>();
        SecurityUser secUser = user.getSecurityUser();
        Criteria criteria = getSession().createCriteria(AuthToken.class);
        // Tokens are matched on the user's security identity, not on the UBuild user object
        // itself.
        criteria.add(Restrictions.eq("user", secUser));
        result = criteria.list();
        
        return result;
    }

}
