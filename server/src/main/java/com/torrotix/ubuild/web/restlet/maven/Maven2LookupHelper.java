package com.torrotix.ubuild.web.restlet.maven;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.vfs.PathEntry;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * Resolves Maven coordinates against build projects, originating workflows and Codestation
 * projects. It keeps no state, so every call reads everything again from the factories.
 */
public class Maven2LookupHelper implements Maven2Constants {
    /**
     * Generate a list of all potentially matching projects (Anthill
     * scheduled projects and Codestation projects).
     * @param groupId the group id to match
     * @param artifactId the artifact id to match
     * @return a list of all potentially matching projects (Anthill
     *         scheduled projects and Codestation projects)
     * @throws PersistenceException when anything goes wrong with data
     *         access
     */
    public CodestationCompatibleProject[] lookupProjects(String groupId,
            String artifactId) throws PersistenceException {

        ArrayList<CodestationCompatibleProject> projectList = 
            new ArrayList<CodestationCompatibleProject>();

        // Anthill matches are added before Codestation matches, so callers that walk the result
        // see Anthill projects first.
        Collections.addAll(projectList, lookupAnthillProjects(groupId, artifactId));
        Collections.addAll(projectList, lookupCodestationProject(groupId, artifactId));

        return projectList.toArray(new CodestationCompatibleProject[0]);
    }
    
    /**
     * Generate a list of Anthill scheduled projects for the specified
     * project group-Id and artifact-Id
     * @param groupId the group id to match
     * @param artifactId the artifact id to match
     * @return a list of Anthill scheduled projects
     * @throws PersistenceException when anything goes wrong with data
     *         access
     */
    public AnthillProject[] lookupAnthillProjects(String groupId, String artifactId)
            throws PersistenceException {
        ArrayList<AnthillProject> projectList = new ArrayList<AnthillProject>();

        // Restores every project on each call, so the cost grows with the number of projects.
        Project[] projects = ProjectFactory.getInstance().restoreAll();

        for (Project project : projects) {
            // look at properties on projects for matching group id & artifact id
            if (project.hasProperty("maven.groupId") 
                    && project.hasProperty("maven.artifactId")) {
                ProjectProperty groupIdProperty =
                    project.getProperty("maven.groupId");
                ProjectProperty artifactIdProperty = 
                    project.getProperty("maven.artifactId");
                
                // Matching ignores case. groupId and artifactId must be non-null, or this throws
                // NullPointerException.
                if (groupId.equalsIgnoreCase(groupIdProperty.getValue())
                        && artifactId.equalsIgnoreCase(artifactIdProperty.getValue())) {
                    // only active workflows are included
                    Workflow[] workflows = project.getBuildProcessArray();
                    // Adds one entry per active workflow, so a project with two active workflows
                    // gives two entries. This pass does no duplicate check.
                    for (Workflow workflow : workflows) {
                        if (workflow.isActive()) {
                            projectList.add(new AnthillProject(workflow.getBuildProfile()));
                        }
                    }
                }
            }
        }

        // match originating workflow properties for matching group id & artifact id
        Workflow[] workflows = WorkflowFactory.getInstance().restoreAll();

        for (Workflow workflow : workflows) {
            // Only originating workflows count, and they are matched on their own property values
            // rather than the project's.
            if (workflow.isOriginating()
                    && workflow.hasPropertyValue("maven.groupId")
                    && workflow.hasPropertyValue("maven.artifactId")) {
                PropertyValue groupIdProperty = workflow.getPropertyValue("maven.groupId");
                PropertyValue artifactIdProperty = workflow.getPropertyValue("maven.artifactId");

                if (groupId.equalsIgnoreCase(groupIdProperty.getValue())
                        && artifactId.equalsIgnoreCase(artifactIdProperty.getValue())) {
                    AnthillProject project = new AnthillProject(workflow.getBuildProfile());
                    // Skips profiles already found by the project pass. The check depends on how
                    // AnthillProject defines equals.
                    if (!projectList.contains(project)) {
                        projectList.add(project);
                    }
                }
            }
        }

        return projectList.toArray(new AnthillProject[0]);
    }

    /**
     * Generate a list of all potentially matching Codestation projects.
     * @param groupId the group id to match
     * @param artifactId the artifact id to match
     * @return a list of Codestation projects
     * @throws PersistenceException when anything goes wrong with data
     *         access
     */
    public CodestationProject[] lookupCodestationProject(
                String groupId, String artifactId) throws PersistenceException {
        // Only CodestationProject instances are added, so converting to a CodestationProject[] on
        // return cannot throw ArrayStoreException.
        ArrayList<CodestationCompatibleProject> projectList = new ArrayList<CodestationCompatibleProject>();
        CodestationProject[] csProjects = CodestationProjectFactory.getInstance().restoreAllCodestation();
        
        for (CodestationProject csProject : csProjects) {
            // When a project lacks the property, equalsIgnoreCase receives null and returns false,
            // so that project never matches.
            if (groupId.equalsIgnoreCase(csProject.getPropertyValue("maven.groupId"))
                    && artifactId.equalsIgnoreCase(csProject.getPropertyValue("maven.artifactId"))) {
                projectList.add(csProject);
            }
        }
        
        return projectList.toArray(new CodestationProject[0]);
    }

    
    /**
     * Lookup the most recent build life for the identified <code>version</code>
     * of the specified project
     * @param project the project in question
     * @param version the project version in question
     * @return the BuildLife for the most recent build of that project
     *         version
     * @throws PersistenceException when anything goes wrong with data
     *         access
     */
    public CodestationCompatibleBuildLife lookupBuildLife(CodestationCompatibleProject project, String version) 
            throws PersistenceException {
        // Stays null when no build matches, so callers must handle a null result.
        CodestationCompatibleBuildLife buildLife = null;
        
        if (project instanceof CodestationProject) {
            CodestationProject csProject = (CodestationProject) project;
            // For Codestation projects, the version is matched against the build life's stamp
            // value.
            buildLife = CodestationBuildLifeFactory.getInstance().restoreMostRecentForProjectAndStampValue(csProject, version);
        }
        else if (project instanceof AnthillProject) {
            AnthillProject ahProject = (AnthillProject) project;
            
            Properties searchProps = new Properties();
            // For Anthill projects, the version is matched through the maven.version property, and
            // only completed build lives count.
            searchProps.setProperty("maven.version", version);
            buildLife = BuildLifeFactory.getInstance().restoreMostRecentCompletedForProfileAndProperties(ahProject.getBuildProfile(), searchProps);
        }
        else {
            // A null project also reaches this branch, and getClass then throws
            // NullPointerException instead of IllegalArgumentException.
            throw new IllegalArgumentException(TranslateMessage.translate("UnknownTypeOfCodestationCompatibleProjectError", project.getClass().getName()));
        }
        
        return buildLife;
    }

    
    /**
     * Look up the Maven ArtifactSet if it is published on the specified build life 
     * @param buildLife
     * @return the Maven ArtifactSet if it is published on the specified build
     *         life.  Otherwise null 
     * @throws Exception 
     */
    public CodestationCompatibleArtifactSet lookupPublishedMavenArtifactSet(CodestationCompatibleBuildLife buildLife)
        throws Exception {

        CodestationCompatibleArtifactSet matchingSet = null;
        
        CodestationCompatibleArtifactSet mavenArtifactSet = 
            lookupMavenArtifactSet(buildLife.getCodestationProject());
        // Null means no Maven artifact set is configured, and the method then returns null.
        if (mavenArtifactSet != null) {
            CodestationFileAccess codestation = new CodestationFileAccess();
            for (String publishedSet : codestation.getPublishedArtifactSets(buildLife)) {
                // Set names are compared exactly, with case, unlike the coordinate matching above.
                if (mavenArtifactSet.getName().equals(publishedSet)) {
                    matchingSet = mavenArtifactSet;
                    break;
                }
            }
        }
        
        return matchingSet;
    }    
    
    /**
     * Look up the Maven ArtifactSet configured in the server settings 
     * @param project
     * @return the Maven ArtifactSet from the server settings
     */
    public CodestationCompatibleArtifactSet lookupMavenArtifactSet(CodestationCompatibleProject project) {
        ServerSettings settings; 
        try {
            // Server settings are read again on every call. The checked error becomes a runtime
            // exception, so this method needs no throws clause.
            settings = ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(TranslateMessage.translate("MavenArtifactSetSettingsRestoreError"), e);
        }
        
        return settings.getMavenArtifactSet();
    }

    
    /**
     * Look up the path entry for the specified file using the specified
     * build life and artifact set
     * @param buildLife
     * @param set
     * @param filePath
     * @return the path entry of the file
     * @throws FileNotFoundException
     * @throws Exception
     */
    public PathEntry lookupArtifact(CodestationCompatibleBuildLife buildLife, 
                                    CodestationCompatibleArtifactSet set,
                                    String filePath)
        throws FileNotFoundException, Exception {
        
        CodestationFileAccess codestation = new CodestationFileAccess();
        // set must be non-null.
        return codestation.getPathEntry(buildLife, set.getName(), filePath);
    }
}
