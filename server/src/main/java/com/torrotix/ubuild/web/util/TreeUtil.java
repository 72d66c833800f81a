package com.torrotix.ubuild.web.util;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 *  Tree utility functions.
 */
public final class TreeUtil {

    /* Open tree levels are kept in the session
     * until they are closed or the session ends.
     */
    
    /**
     * Open a tree node.
     * @param request the HttpServletRequest from the JSP page.
     * @param project the Project to open.
     * @throws Exception on error.
     */
    public static void open(HttpServletRequest request, Project project) throws Exception {
        // Each node kind has its own session attribute, so a Project and a ProjectTemplate with
        // the same id never affect each other. The attribute key must match the one used by close
        // and isOpen for the same kind. The set is created on the first open and stored in the
        // session. Later opens add to that same object without setting the attribute again.
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenProjects");
        
        if ( treeIdSet == null ) {
            treeIdSet = new HashSet();
            request.getSession().setAttribute("treeOpenProjects",treeIdSet);    
        }
        // Opening an id that is already open has no effect.
        treeIdSet.add(project.getId());
    }
       
    /**
     * Open a tree node.
     * @param request the HttpServletRequest from the JSP page.
     * @param project the CodestationProject to open.
     * @throws Exception on error.
     */
    public static void open(HttpServletRequest request, CodestationProject project) throws Exception {
        // Same pattern as for Project, under the "treeOpenCodestationProjects" key.
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenCodestationProjects");
        
        if ( treeIdSet == null ) {
            treeIdSet = new HashSet();
            request.getSession().setAttribute("treeOpenCodestationProjects",treeIdSet);    
        }
        treeIdSet.add(project.getId());
    }
    
    /**
     * Open a tree node.
     * @param request the HttpServletRequest from the JSP page.
     * @param template the ProjectTemplate to open.
     * @throws Exception on error.
     */
    public static void open(HttpServletRequest request, ProjectTemplate template) throws Exception {
        // Same pattern as for Project, under the "treeOpenProjectTemplates" key.
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenProjectTemplates");
        
        if ( treeIdSet == null ) {
            treeIdSet = new HashSet();
            request.getSession().setAttribute("treeOpenProjectTemplates",treeIdSet);    
        }
        treeIdSet.add(template.getId());
    }
    
    /**
     * Close a tree node.
     * @param request the HttpServletRequest from the JSP page.
     * @param project the Project to close.
     * @throws Exception on error.
     */
    public static void close(HttpServletRequest request, Project project) throws Exception {
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenProjects");
        
        // Closing when nothing was ever opened, or closing an id that is not open, does nothing.
        // The set stays in the session even when it becomes empty.
        if ( treeIdSet != null ) {
            treeIdSet.remove(project.getId());
        }
    }
    
    /**
     * Close a tree node.
     * @param request the HttpServletRequest from the JSP page.
     * @param project the CodestationProject to close.
     * @throws Exception on error.
     */
    public static void close(HttpServletRequest request, CodestationProject project) throws Exception {
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenCodestationProjects");
        
        if ( treeIdSet != null ) {
            treeIdSet.remove(project.getId());
        }
    }
    
    /**
     * Close a tree node.
     * @param request the HttpServletRequest from the JSP page.
     * @param template the ProjectTemplate to close.
     * @throws Exception on error.
     */
    public static void close(HttpServletRequest request, ProjectTemplate template) throws Exception {
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenProjectTemplates");
        
        if ( treeIdSet != null ) {
            treeIdSet.remove(template.getId());
        }
    }
    
    /**
     * Check if a tree node is open.
     * @param request the HttpServletRequest from the JSP page.
     * @param project the Project to check.
     * @return true if the node is open.
     * @throws Exception on error.
     */
    public static boolean isOpen(HttpServletRequest request, Project project) throws Exception {
        // False when nothing of this kind has been opened in this session. Membership uses the
        // id's equals, so the id from getId must compare equal to the one stored by open.
        boolean isOpen = false;
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenProjects");
        
        if ( treeIdSet != null ) {
            isOpen = treeIdSet.contains(project.getId());
        }
        
        return isOpen;
    }

    /**
     * Check if a tree node is open.
     * @param request the HttpServletRequest from the JSP page.
     * @param projectTemplate the ProjectTemplate to check.
     * @return true if the node is open.
     * @throws Exception on error.
     */
    public static boolean isOpen(HttpServletRequest request, ProjectTemplate projectTemplate) throws Exception {
        boolean isOpen = false;
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenProjectTemplates");
        
        if ( treeIdSet != null ) {
            isOpen = treeIdSet.contains(projectTemplate.getId());
        }
        
        return isOpen;
    }
    
    /**
     * Check if a tree node is open.
     * @param request the HttpServletRequest from the JSP page.
     * @param project the CodestationProject to check.
     * @return true if the node is open.
     * @throws Exception on error.
     */
    public static boolean isOpen(HttpServletRequest request, CodestationProject project) throws Exception {
        boolean isOpen = false;
        Set treeIdSet = (Set) request.getSession().getAttribute("treeOpenCodestationProjects");
        
        if ( treeIdSet != null ) {
            isOpen = treeIdSet.contains(project.getId());
        }
        
        return isOpen;
    }

    /**
     * Do not construct.
     */
    private TreeUtil() {
        // do nothing
    }
}
