/*
 * Wraps each request passing through this servlet filter in a persistence unit of work audited
 * against the logged-in user. The unit is committed only when the rest of the chain returns
 * normally, and it is closed in every case.
 */
package com.torrotix.ubuild.web.restlet;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.security.LoginTasks;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class UnitOfWorkFilter implements Filter {
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) 
            throws IOException, ServletException {
        // The request is cast to HttpServletRequest, so the filter has to be mapped only to HTTP
        // traffic.
        UBuildUser user = LoginTasks.getCurrentUser((HttpServletRequest)request);
        UnitOfWork uow = UnitOfWork.createAndAudit(user);
        try {
            filterChain.doFilter(request, response);
            // A PersistenceException from the chain or from the commit surfaces as a translated
            // ServletException. Any other exception from the chain skips the commit and propagates
            // once close has run.
            uow.commit();
        }
        catch (PersistenceException e) {
            throw new ServletException(TranslateMessage.translate("TransactionCommitError"), e);
        }
        finally {
            uow.close();
        }
    }

    public void destroy() {
    }
}
