package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;

import java.util.Map;

/**
 * Script-facing view of a project, adding its URL and properties to the base name and id.
 */
public class ProjectWrapper extends WrapperBase {

    private final Project project;

    public ProjectWrapper(Project project) {
        super(project);
        this.project = project;
    }
    
    /**
     * @return the external URL of the project
     */
    public String getUrl() {
        return UrlHelper.getProjectUrl(project);
    }
    
    /**
     * @return a table of the properties (name=value) defined for the project 
     */
    public Map<String,String> getProperties() {
        // Values are resolved through ParameterResolver in WrapperBase.
        return getProperties(project);
    }
}
