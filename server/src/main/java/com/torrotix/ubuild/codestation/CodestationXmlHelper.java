package com.torrotix.ubuild.codestation;

import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.server.CodestationServer;
import com.torrotix.ubuild.codestation.xml.BuildLifeCriteria;
import com.torrotix.ubuild.codestation.xml.CodestationProjectInfo;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.DependencyDelivery;
import com.torrotix.ubuild.codestation.xml.Project;
import com.torrotix.ubuild.codestation.xml.ProjectInfo;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlanArtifactResolve;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Helper class for converting UbuildProjects,
 * BuildProfiles,BuildLives, and DependencyPlans to
 * the equivalent Codestation XML project configurations.
 *
 */
public class CodestationXmlHelper {

    /**
     * Converts the specified {@link BuildLife} to an equivalent Codestation XML project
     * configuration if {@code createPlanIfNeeded} is {@code true}, and BuildLife will be
     * converted by giving the details of it's {@link BuildProfile}, {@link UbuildProject},
     * {@link PersistentDependencyPlan}.
     * @param buildLife The {@code BuildLife} to be converted (must be an "originating" life).
     * @param createPlanIfNeeded Should Codestation XML object will be created with it's
     *          {@link Dependency}.
     * @return The Codestation XML object converted from the given {@link BuildLife}.
     * @throws RuntimeException on Codestation XML conversion error.
     */
    public Project buildLifeToProjectConfigXml(BuildLife buildLife, boolean createPlanIfNeeded) {
        // The project and process names and ids come from the build life's profile. Only the
        // source of the dependency plan depends on createPlanIfNeeded.
        Project projectXml = new Project();

        projectXml.setName(buildLife.getProfile().getProject().getName());
        projectXml.setProjectId(buildLife.getProfile().getProject().getId());
        projectXml.setProcess(buildLife.getProfile().getWorkflow().getName());
        projectXml.setProcessId(buildLife.getProfile().getWorkflow().getId());
        Dependencies depsXml;
        // True asks the Codestation server for a fresh plan. False uses the plan stored on the
        // build life. If that stored plan is null, the result holds an empty Dependencies element.
        if (createPlanIfNeeded) {
            CodestationServer codestation = CodestationServer.getInstance();
            final DependencyPlan depPlan;
            try {
                depPlan = codestation.getDependencyPlan(buildLife);
            }
            catch (Exception e) {
                // Any failure from the server, checked or not, is rethrown unchecked with the
                // original cause kept.
                throw new RuntimeException("Error determining build life dependencies", e);
            }
            depsXml = dependencyPlanToDependenciesXml(depPlan);
        }
        else {
        // get the cached dependency plan
            final PersistentDependencyPlan depPlan = buildLife.getDependencyPlan();
            depsXml = persistentDependencyPlanToDependenciesXml(depPlan);
        }
        // set the dependencies
        projectXml.setDependencies(depsXml);

        return projectXml;
    }

    /**
     * Converts the specified {@link Workflow} to an equivalent Codestation XML project
     * configuration if the {@link Workflow} is an originating one. If not then the method
     * will build a Codestation XML project without it dependencies.
     * @param workflow The {@link Workflow} to be converted.
     * @return The Codestation XML object converted from the given {@link Workflow}.
     * @throws RuntimeException on Codestation XML conversion error.
     */
    public Project processToProjectConfigXml(Workflow workflow) {
        // Only originating processes get dependencies. For any other process, setDependencies is
        // never called.
        Project projectXml = new Project();

        projectXml.setName(workflow.getProject().getName());
        projectXml.setProjectId(workflow.getProject().getId());
        projectXml.setProcess(workflow.getName());
        projectXml.setProcessId(workflow.getId());

        if (workflow.isOriginating()) {
            Dependency[] dependencyArray = workflow.getBuildProfile().getDependencyArray();
            Arrays.sort(dependencyArray, new Dependency.DependencyComparator());

            CodestationServer codestation = CodestationServer.getInstance();
            final DependencyPlan depPlan;
            try {
                depPlan = codestation.getDependencyPlan(workflow.getBuildProfile());
            }
            catch (Exception e) {
                throw new RuntimeException("Error determining dependencies for process '"
                        + workflow.getName() + "'", e);
            }
            Dependencies depsXml = dependencyPlanToDependenciesXml(depPlan);

            // set the dependencies
            projectXml.setDependencies(depsXml);
        }

        return projectXml;
    }

    /**
     * Converts the specified {@link PersistentDependencyPlan} to an equivalent Codestation XML
     * object.
     * @param plan The plan to be converted (must be in an "originating" context).
     * @return The Codestation XML object converted from the given {@link PersistentDependencyPlan}.
     */
    public Dependencies persistentDependencyPlanToDependenciesXml(PersistentDependencyPlan plan) {
        // Resolves are grouped by dependency project: one Dependency element per distinct project,
        // with one delivery per resolve. For example, resolves on A, B, A give two elements, A
        // with two deliveries and B with one, in order of first appearance.
        Dependencies dependencies = new Dependencies();

        if (plan != null) {
            // Grouping works only if equal projects match as map keys.
            final Map<CodestationCompatibleProject, com.torrotix.ubuild.codestation.xml.Dependency>
                    project2depMap =
                    new HashMap<CodestationCompatibleProject,
                    com.torrotix.ubuild.codestation.xml.Dependency>();
            for (PersistentDependencyPlanArtifactResolve depResolve
                    : plan.getResolvesToTransfer()) {
                CodestationCompatibleProject depProject = depResolve.getLife().getCodestationProject();
                com.torrotix.ubuild.codestation.xml.Dependency depXml =
                        project2depMap.get(depProject);
                // Project info and criteria are taken from the first resolve seen for a project.
                // Later resolves for the same project only add deliveries, so their build life id
                // is not recorded.
                if (depXml == null) {
                    depXml = new com.torrotix.ubuild.codestation.xml.Dependency();
                    project2depMap.put(depProject, depXml);
                    dependencies.getDependency().add(depXml);

                    // Anthill projects take project and process from their build profile. Any
                    // other project is cast to CodestationProject, so another kind fails with
                    // ClassCastException.
                    if (depProject instanceof AnthillProject) {
                        AnthillProject ahProject = (AnthillProject)depProject;

                        ProjectInfo projectInfoXml = new ProjectInfo();
                        projectInfoXml.setName(ahProject.getBuildProfile().getProject().getName());
                        projectInfoXml.setProjectId(ahProject.getBuildProfile().getProject().getId());
                        projectInfoXml.setProcess(ahProject.getBuildProfile().getWorkflow().getName());
                        projectInfoXml.setProcessId(ahProject.getBuildProfile().getWorkflow().getId());
                        UUID repositoryId = depResolve.getLife().getCodestationRepositoryId();
                        // The repository id is optional and is left unset when the build life has
                        // none.
                        if (repositoryId != null) {
                            projectInfoXml.setRepositoryId(repositoryId.toString());
                        }
                        depXml.setProject(projectInfoXml);
                    }
                    else {
                        CodestationProject csProject = (CodestationProject)depProject;

                        CodestationProjectInfo csProjectInfoXml = new CodestationProjectInfo();
                        csProjectInfoXml.setName(csProject.getName());
                        csProjectInfoXml.setProjectId(csProject.getId());
                        UUID repositoryId = depResolve.getLife().getCodestationRepositoryId();
                        if (repositoryId != null) {
                            csProjectInfoXml.setRepositoryId(repositoryId.toString());
                        }
                        depXml.setCsProject(csProjectInfoXml);
                    }

                    BuildLifeCriteria criteriaXml = new BuildLifeCriteria();
                    criteriaXml.setBuildLifeId(depResolve.getLife().getId());
                    depXml.setCriteria(criteriaXml);
                }

                DependencyDelivery deliveryXml = new DependencyDelivery();
                deliveryXml.setArtifactSet(depResolve.getSet().getName());
                deliveryXml.getDirectory().add(depResolve.getDirectory());
                // The transitive flag is written only when the plan enables transitivity.
                // Otherwise the delivery keeps its default.
                if (plan.isTransitiveEnabled()) {
                    deliveryXml.setTransitive(depResolve.isTransitive());
                }
                depXml.getDelivery().add(deliveryXml);
            }
        }

        return dependencies;
    }

    /**
     * Converts the specified {@link DependencyPlan} to an equivalent Codestation XML object.
     * @param plan The plan to be converted (must be in an "originating" context).
     * @return The Codestation XML object converted from the given {@link DependencyPlan}.
     */
    public Dependencies dependencyPlanToDependenciesXml(DependencyPlan plan) {
        // There is no grouping here: each config becomes its own Dependency element, and each map
        // entry becomes one delivery that may list several directories.
        Dependencies dependencies = new Dependencies();

        if (plan != null) {
            for (DependencyConfig dependencyConfig : plan.getDependenciesToTransfer()) {
                com.torrotix.ubuild.codestation.xml.Dependency depXml =
                        new com.torrotix.ubuild.codestation.xml.Dependency();
                dependencies.getDependency().add(depXml);

                // A non-null project id selects the project/process form. Otherwise the config is
                // written as a Codestation project using its Codestation project id.
                if (dependencyConfig.getProjectId() != null) {
                    ProjectInfo projectInfoXml = new ProjectInfo();
                    projectInfoXml.setName(dependencyConfig.getProjectName());
                    projectInfoXml.setProjectId(dependencyConfig.getProjectId());
                    projectInfoXml.setProcess(dependencyConfig.getProcessName());
                    projectInfoXml.setProcessId(dependencyConfig.getProcessId());
                    UUID repositoryId = dependencyConfig.getBuildLife().getCodestationRepositoryId();
                    if (repositoryId != null) {
                        projectInfoXml.setRepositoryId(repositoryId.toString());
                    }
                    depXml.setProject(projectInfoXml);
                }
                else {
                    CodestationProjectInfo csProjectInfoXml = new CodestationProjectInfo();
                    csProjectInfoXml.setName(dependencyConfig.getProjectName());
                    csProjectInfoXml.setProjectId(dependencyConfig.getCodestationProjectId());
                    UUID repositoryId = dependencyConfig.getBuildLife().getCodestationRepositoryId();
                    if (repositoryId != null) {
                        csProjectInfoXml.setRepositoryId(repositoryId.toString());
                    }
                    depXml.setCsProject(csProjectInfoXml);
                }

                BuildLifeCriteria criteriaXml = new BuildLifeCriteria();
                criteriaXml.setBuildLifeId(dependencyConfig.getBuildLifeId());
                depXml.setCriteria(criteriaXml);

                for (DependencyMapEntry depEntry : dependencyConfig.getEntries()) {
                    DependencyDelivery deliveryXml = new DependencyDelivery();
                    deliveryXml.setArtifactSet(depEntry.getArtifactSetName());
                    Collections.addAll(deliveryXml.getDirectory(), depEntry.getDirs());
                    // Unlike the persistent plan variant, the transitive flag is always set, and
                    // it comes from the config rather than the entry.
                    deliveryXml.setTransitive(dependencyConfig.isTransitive());
                    depXml.getDelivery().add(deliveryXml);
                }
            }
        }

        return dependencies;
    }
}
