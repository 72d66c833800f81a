/*
 * Turns security objects into links to their view pages in the admin UI. Each link is built the
 * same way: the matching admin Tasks object gives the URL of its view method, and an id (or a
 * report name) is added as a query parameter. For a generic SecurityResource, the resource-type
 * name chooses a private helper. The helper restores the domain object through its factory
 * singleton. Some types are gated on permissions from the current Authority instance. The result
 * is null when the type is unrecognised, a permission check fails, or a lookup leaves a null to be
 * dereferenced.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.web.admin.agentpool.AgentPoolTasks;
import com.torrotix.ubuild.web.admin.codestation2.CodestationTasks;
import com.torrotix.ubuild.web.admin.project.ProjectTasks;
import com.torrotix.ubuild.web.admin.project.template.ProjectTemplateTasks;
import com.torrotix.ubuild.web.admin.project.workflow.WorkflowTasks;
import com.torrotix.ubuild.web.admin.repository.RepositoryTasks;
import com.torrotix.ubuild.web.admin.security.RoleTasks;
import com.torrotix.ubuild.web.admin.security.TeamTasks;
import com.torrotix.ubuild.web.admin.security.UserTasks;
import com.torrotix.ubuild.web.reporting.ReportTasks;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.UReportConfiguration;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/*
 * A class for resolving security resources into the links to view them in the UI.
 *
 */
public class URLResolver {
	
	/**
	 * Resolve a SecurityResource into a URL 
	 * used for viewing it's configuration.
	 * @param resource The SecurityResource to resolve to a URL.
	 * @return A String with the URL, or null if the link can't be resolved.
	 */
	public static String resolveUrl(SecurityResource resource) throws PersistenceException { 
        
        // This check runs before the try block, so whatever it raises is not caught by the
        // NullPointerException handler below.
        Check.nonNull(resource, "resource");
        
        
		// This stays null for a type that matches no branch, and for a branch whose permission
		// check fails.
		String result = null;
        try {
            // The type name is compared with each UBuildResourceType name in turn, and only the
            // first matching branch runs.
            String resourceTypeName = resource.getResourceType().getName();

            if (UBuildResourceType.TYPE_PROJECT.getResourceType().getName().equals(resourceTypeName)) {
                // The project is looked up by its resource id, but the link carries the project's
                // own id.
                result = getProjectUrl(resource.getId());
            } else if (UBuildResourceType.TYPE_AGENT_POOL.getName().equals(resourceTypeName)) {
                // This yields null unless the user holds AGENT_POOL_EDIT on that pool; the check
                // is done inside the helper.
                result = getAgentPoolUrl(resource.getId());
            } else if (UBuildResourceType.TYPE_WORKFLOW.getName().equals(resourceTypeName)) {
                Workflow workflow = WorkflowFactory.getInstance().restoreForResourceId(resource.getId());
                Project project = workflow.getProject();
                // Permission is checked against the workflow's owning project, so a workflow link
                // appears only to users who can view that project.
                if (Authority.getInstance().hasPermission(project, UBuildAction.PROJECT_VIEW)) {
                    result = getWorkflowUrl(resource.getId()); 
                }
            } else if (UBuildResourceType.TYPE_PROJECT_TEMPLATE.getName().equals(resourceTypeName)) {
                result = getProjectTemplateUrl(resource.getId());
            } else if (UBuildResourceType.TYPE_CODESTATION.getName().equals(resourceTypeName)) {
                result = getCodestationUrl(resource.getId()); 
        
            } else if (UBuildResourceType.TYPE_REPOSITORY.getName().equals(resourceTypeName)) {
                // Repositories are gated on the global SYSTEM_TAB action rather than on a
                // permission tied to the repository itself.
                if (Authority.getInstance().hasPermission(UBuildAction.SYSTEM_TAB)) {
                    result = getRepositoryUrl(resource.getId());
                }
            } else if (UBuildResourceType.TYPE_REPORT.getName().equals(resourceTypeName)) {
                Authority authority = Authority.getInstance();
                // Holding any one of the three report actions is enough to get the link.
                if (authority.hasPermission(UBuildAction.REPORT_RUN)
                    || authority.hasPermission(UBuildAction.REPORT_EDIT)
                    || authority.hasPermission(UBuildAction.REPORT_CREATE)) {
                    // Reports are found by the resource's name rather than its id.
                    result = getReportUrl(resource.getName());
                }
            }
    		
    		return result;
        }
        catch (NullPointerException e) {
            return null;
        }
	}
	

    /**
     * Resolve a Role into a URL 
     * used for viewing it's configuration.
     * @param role The Role to resolve to a URL.
     * @return A String with the URL.
     */
	public static String resolveUrl(Role role) throws PersistenceException { 
        
        Check.nonNull(role, "role");
        

        // The role link is the viewRole method URL with the role's id appended, unencoded, as
        // roleId.
        RoleTasks rtasks = new RoleTasks();
        
        String url = rtasks.methodUrl("viewRole", false) 
            + "?" + "roleId" + "=" + role.getId();
        
        return url;
	}
    

    /**
     * Resolve a TeamSpace into a URL 
     * used for viewing it's configuration.
     * @param teamSpace The TeamSpace to resolve to a URL.
     * @return A String with the URL.
     */
	public static String resolveUrl(TeamSpace teamSpace) throws PersistenceException { 
        
        Check.nonNull(teamSpace, "team");
        
        TeamTasks ttasks = new TeamTasks();
        
        String url = ttasks.methodUrl("viewTeam", false)
            + "?" + "teamSpaceId" + "=" + teamSpace.getId();
        return url;
	}
	
    
    /**
     * Resolve a SecurityUser into a URL 
     * used for viewing it's configuration.
     * @param secUser The SecurityUser to resolve to a URL.
     * @return A String with the URL, or null if the link can't be resolved.
     */
    public static String resolveUrl(SecurityUser secUser) throws PersistenceException { 
        
        Check.nonNull(secUser, "user");
        
        // The link uses the uBuild user's id, not the security user's id. The method returns null
        // when no uBuild user is restored for that security user.
        UBuildUser user = UBuildUserFactory.getInstance().restoreForSecurityUserId(secUser.getId());
        if (user == null) {
            return null;
        }
        
        UserTasks utasks = new UserTasks();
        String url = utasks.methodUrl("viewUser", false)
            + "?" + "userId" + "=" + user.getId();
        return url;
    }
    
    
	/**
	 * Restores the project by resource id and returns the viewProject URL with projectId set. No
	 * permission check is made here.
	 */
	private static String getProjectUrl(String resourceId) throws PersistenceException {
		String result = null;
		Project project = ProjectFactory.getInstance().restoreForResourceId(resourceId);
		ProjectTasks ptasks = new ProjectTasks();
        String url = ptasks.methodUrl("viewProject", false);
        result = url + "?" + "projectId" + "=";
        result += project.getId();
		return result;
	}

	/**
	 * The pool and the base URL are obtained before the permission check. The method returns null
	 * unless the caller has AGENT_POOL_EDIT on this pool.
	 */
	private static String getAgentPoolUrl(String resourceId) throws PersistenceException {
		String result = null;
		AgentPool agentPool = AgentPoolFactory.getInstance().restoreForResourceId(resourceId);
		AgentPoolTasks ptasks = new AgentPoolTasks();
        String url = ptasks.methodUrl("viewAgentPool", false);
        if (Authority.getInstance().hasPermission(agentPool, UBuildAction.AGENT_POOL_EDIT)) { 
            result = url + "?" + "agentPoolId" + "=";
            result += agentPool.getId();
        }
		return result;
	}
	
	/**
	 * Restores the workflow again by resource id and returns the viewWorkflow URL with its
	 * workflowId.
	 */
	private static String getWorkflowUrl(String resourceId) throws PersistenceException {
		Workflow workflow = WorkflowFactory.getInstance().restoreForResourceId(resourceId);
		WorkflowTasks wtasks = new WorkflowTasks();
        String url = wtasks.methodUrl("viewWorkflow", false);
		url += "?workflowId=";
		url += workflow.getId();
		return url;
	} 
	
	/**
	 * Returns the viewProjectTemplate URL carrying the template's own id, found from the resource
	 * id.
	 */
	private static String getProjectTemplateUrl(String resourceId) throws PersistenceException {
		String result = null;
		ProjectTemplate projectTemplate = ProjectTemplateFactory.getInstance().restoreForResourceId(resourceId);
		ProjectTemplateTasks ptasks = new ProjectTemplateTasks();
        String url = ptasks.methodUrl("viewProjectTemplate", false);
        result = url + "?" + "projectTemplateId" + "=";
        result += projectTemplate.getId();
		return result;
	} 
    
    /**
     * Returns the viewCodestationProject URL carrying the codestation project's id, found from the
     * resource id.
     */
    private static String getCodestationUrl(String resourceId) throws PersistenceException {
        String result = null;
        CodestationProject codestation = CodestationProjectFactory.getInstance().restoreForResourceId(resourceId);
        CodestationTasks ctasks = new CodestationTasks();
        String url = ctasks.methodUrl("viewCodestationProject", false);
        result = url + "?" + "codestationProjectId" + "=";
        result += codestation.getId();
        return result;
    }
    
    /**
     * Returns the viewRepository URL carrying the repository's id. The SYSTEM_TAB check is made by
     * the caller.
     */
    private static String getRepositoryUrl(String resourceId) throws PersistenceException {
        String result = null;
        Repository repository = RepositoryFactory.getInstance().restoreForResourceId(resourceId);
        RepositoryTasks rtasks = new RepositoryTasks();
        String url = rtasks.methodUrl("viewRepository", false);
        result = url + "?" + "repositoryId" + "=";
        result += repository.getId();
        return result;
    }
    
    /**
     * Returns null when the report factory has no report with this name.
     */
    private static String getReportUrl(String reportName) throws PersistenceException {
        ReportFactory reportFactory = UReportConfiguration.getInstance().getReportFactory();
        Report report = reportFactory.getReportByName(reportName);
        
        if (report == null) {
            return null;
        }
        
        ReportTasks reportTasks = new ReportTasks();
        String url = reportTasks.methodUrl("viewReport", false);
        // Only the report name is URL-encoded, because it is free text; for example "Build
        // Summary" becomes reportName=Build+Summary. The other links add their ids as they are.
        url += "?reportName=" + URLEncoder.encode(reportName, StandardCharsets.UTF_8);
        return url;
    }
}
