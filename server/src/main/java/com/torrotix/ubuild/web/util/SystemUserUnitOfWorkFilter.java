package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter that provides System user access to the domain objects.
 */
public class SystemUserUnitOfWorkFilter implements Filter {
    /**
     * {@inheritDoc}
     */
    public void init(FilterConfig filterConfig) {
    }

    /**
     * {@inheritDoc}
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) 
            throws IOException, ServletException {
        // Each request runs in its own system unit of work, bound to the thread for the whole
        // filter chain. Persistence errors surface as ServletException.
        try {
            UnitOfWork uow = createUnitOfWork();
            uow.bindThread();
            
            try {
                boolean successful = false;
                try {
                    filterChain.doFilter(request, response);
                    // The flag is set before commitAndClose, so a failing commit is not followed
                    // by cancel and close. Only an exception from the chain itself triggers them.
                    successful = true;
                    uow.commitAndClose();
                }
                finally {
                    if (!successful) {
                        uow.cancel();
                        uow.close();
                    }
                }
            }
            finally {
                // Unbinding always runs, so the thread carries no unit of work into its next
                // request.
                uow.unbindThread();
            }
        }
        catch (PersistenceException e) {
            throw new ServletException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void destroy() {
    }
    
    /**
     * Creates a system unit of work.
     * @return the created system unit of work.
     * @throws PersistenceException if there is an error creating the unit of work.
     */
    protected UnitOfWork createUnitOfWork() throws PersistenceException {
        return UnitOfWork.createSystemUnitOfWork();
    }
}
