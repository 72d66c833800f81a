/*
 * Fetches the FileStore and RepositoryFactory instances from the ServiceRegistry when the
 * container initialises this servlet, and publishes them as servlet context attributes for other
 * servlets to read.
 */
package com.torrotix.ubuild.web.servlet;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.store.FileStore;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Looks up singleton services from the service registry and shares them with other servlets
 * through the servlet context.
 */
public class InitServlet
    extends HttpServlet {
    private static final long serialVersionUID = 1L;
    

    public void init() throws ServletException {
        FileStore fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
        RepositoryFactory repositoryFactory = ServiceRegistry.getInstance().getInstance(RepositoryFactory.class);
        
        ServletContext context = this.getServletContext();
        // Each attribute is keyed by the fully qualified class name, so readers look it up with
        // FileStore.class.getName() or RepositoryFactory.class.getName().
        context.setAttribute(FileStore.class.getName(), fileStore);
        context.setAttribute(RepositoryFactory.class.getName(), repositoryFactory);
    }
}
