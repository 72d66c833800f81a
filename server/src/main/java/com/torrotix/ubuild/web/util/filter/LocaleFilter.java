package com.torrotix.ubuild.web.util.filter;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.security.LoginTasks;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Detects locale from either application user or request header and sets the
 * locale for the user so their messages will be more relevant to the remote
 * caller's locale.
 */
public class LocaleFilter
implements Filter {

    public LocaleFilter() {
        super();
    }
    
    
    public void init(FilterConfig config) throws ServletException {
    }


    @Override
    public void doFilter(
            ServletRequest req, 
            ServletResponse response, 
            FilterChain chain)
            throws IOException, ServletException {
        
        // Stays null unless a logged-in user supplies a locale or the Accept-Language header
        // yields one.
        Locale userLocale = null;
        HttpServletRequest request = (HttpServletRequest)req;
        
        // Anonymous requests give no user and go straight to the header fallback. The user is the
        // one the sign-in filters ahead of this one put in the session: this filter signs in no
        // one, so a sign-in request reaches LoginTasks.authenticate with its session (and the page
        // asked for) unchanged and its password checked once.
        UBuildUser user = LoginTasks.getSessionUser(request);

        if (user != null) {

            // Need to have a unit of work for each thread that handles
            // UBuild objects.  Then the unit of work has to be closed.
            boolean createUow = (UnitOfWork.hasCurrent() == false);

            try {
                UnitOfWork uow = (createUow ? UnitOfWork.create(null) :
                    UnitOfWork.getCurrent());
                userLocale = user.getLocale();
            }
            finally {
                // Only a unit of work opened by this filter is closed; one already current on the
                // thread is left open for its owner.
                if ((createUow == true) && (UnitOfWork.getCurrent().isClosed() == false)) {
                    UnitOfWork.getCurrent().close();
                }
            }
        }

        // Reached both when there is no user and when the user has no stored locale.
        if (userLocale == null) {
            String acceptLanguageHeader = request.getHeader("Accept-Language");
            userLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        }
        
        // If neither the user nor the header produced a locale, the container's request locale is
        // used.
        Locale responseLocale = ObjectUtils.defaultIfNull(userLocale, request.getLocale());
        
        TranslateUtil.getInstance().setCurrentLocale(responseLocale);
        // Set before the chain runs so downstream output is rendered with this locale.
        response.setLocale(responseLocale);

        chain.doFilter(req, response);
    }


    @Override
    public void destroy() {
    }
}
