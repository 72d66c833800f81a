/*
 * Serves one build life over REST. GET endpoints render it as basic or extended JSON, as JSON with
 * its dependency plan, as resolved artifact deliver patterns, or as Codestation project XML. A
 * POST resolves the dependencies of a submitted project against it. The other methods are JAX-RS
 * sub-resource locators: each hands the same build life to the resource for statuses, labels,
 * analytics, tests, coverage, issues, source changes, artifact sets or repositories, and that
 * resource serves the rest of the path. Both fields are final and are set only at construction.
 */
package com.torrotix.ubuild.web.rest.buildlife;

import com.torrotix.codestation2.server.CodestationServer;
import com.torrotix.ubuild.codestation.CodestationXmlHelper;
import com.torrotix.ubuild.codestation.DependencyPlan;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.Project;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.web.rest.buildlife.analytics.SourceAnalyticReportCollectionResource;
import com.torrotix.ubuild.web.rest.buildlife.analytics.SourceAnalyticSummaryReportCollectionResource;
import com.torrotix.ubuild.web.rest.buildlife.artifacts.ArtifactSetCollectionResource;
import com.torrotix.ubuild.web.rest.buildlife.artifacts.repository.ArtifactRepositoryCollectionResource;
import com.torrotix.ubuild.web.rest.buildlife.change.SourceChangeReportCollectionResource;
import com.torrotix.ubuild.web.rest.buildlife.codecoverage.CodeCoverageReportCollectionResource;
import com.torrotix.ubuild.web.rest.buildlife.issues.IssuesReportCollectionResource;
import com.torrotix.ubuild.web.rest.buildlife.label.BuildLifeCollectionLabelResource;
import com.torrotix.ubuild.web.rest.buildlife.status.BuildLifeCollectionStatusResource;
import com.torrotix.ubuild.web.rest.buildlife.tests.TestReportCollectionResource;
import com.torrotix.ubuild.web.rest.project.process.BuildProcessJSONRenderer;
import com.torrotix.ubuild.web.rest.project.process.buildlife.PersistentDependencyPlanJSONRenderer;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeResource {
    private final BuildLife buildLife;
    /**
     * Chooses between the extended and the basic JSON rendering in getBuildLife. The dependencies
     * endpoint ignores it and always uses the basic form.
     */
    private final boolean extended;

    public BuildLifeResource(BuildLife buildLife, boolean extended) {
        this.buildLife = buildLife;
        this.extended = extended;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildLife() throws Exception {
        JSONObject json;
        if (extended) {
            json = new BuildLifeJSONRenderer().toExtendedJSON(this.buildLife);
        }
        else {
            json = new BuildLifeJSONRenderer().toJSON(this.buildLife);
        }
        return Response.ok().entity(json).build();
    }

    @Path("/dependencies")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildLifeDependencies() throws Exception {
        JSONObject json = new BuildLifeJSONRenderer().toJSON(this.buildLife);

        PersistentDependencyPlan plan = this.buildLife.getDependencyPlan();
        if (plan != null) {
            JSONObject jsonDeps = new PersistentDependencyPlanJSONRenderer().toJSON(plan);
            json.put("dependencies", jsonDeps);
        }

        return Response.ok().entity(json).build();
    }

    @Path("/statuses")
    public BuildLifeCollectionStatusResource getBuildLifeStatuses() throws Exception {
        return new BuildLifeCollectionStatusResource(this.buildLife);
    }

    @Path("/labels")
    public BuildLifeCollectionLabelResource getBuildLifeLabels() throws Exception {
        return new BuildLifeCollectionLabelResource(this.buildLife);
    }

    @Path("/artifact-configs")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildLifeArtifactConfigs() throws Exception {
        JSONObject json = new JSONObject();
        BuildProfile buildProfile = this.buildLife.getProfile();
        LookupContext context = new LookupContext(
                buildProfile.getProject(), buildProfile.getWorkflow(), this.buildLife);
        context.setBuildRequest(this.buildLife.getOriginatingRequest());
        LookupContext.bind(context);
        try {
            JSONArray jsonArtifactConfigs = new BuildProcessJSONRenderer()
                    .resolvedArtifactDeliverPatternsToJSON(buildProfile);
            json.put("artifactPatterns", jsonArtifactConfigs);
        }
        finally {
            // Unbinding in finally releases the context even when rendering throws, so a failed
            // request does not leave it bound.
            LookupContext.unbind();
        }
        return Response.ok().entity(json).build();
    }

    @Path("/dependencies-xml")
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public Project getBuildLifeDependenciesXml() throws Exception {
        CodestationXmlHelper xmlHelper = new CodestationXmlHelper();
        // Hands the whole conversion of the build life to the helper. JAX-RS serializes the
        // returned Project as XML.
        Project project = xmlHelper.buildLifeToProjectConfigXml(this.buildLife, true);
        return project;
    }

    @Path("/dependencies")
    @POST
    @Produces(MediaType.APPLICATION_XML)
    public Project setBuildLifeDependenciesXml(Project projectXml) throws Exception {
        Project project = new Project();

        DependencyPlan depPlan = CodestationServer.getInstance().getDependencyPlan(
                projectXml, this.buildLife);

        CodestationXmlHelper xmlHelper = new CodestationXmlHelper();
        Dependencies dependencies = xmlHelper.dependencyPlanToDependenciesXml(depPlan);
        project.setDependencies(dependencies);

        return project;
    }

    @Path("/analytics")
    public SourceAnalyticReportCollectionResource getSourceAnalytics() {
        SourceAnalyticReportCollectionResource resource =
                new SourceAnalyticReportCollectionResource(this.buildLife);
        return resource;
    }

    @Path("/analyticSummaries")
    public SourceAnalyticSummaryReportCollectionResource getSourceAnalyticSummaries() {
        SourceAnalyticSummaryReportCollectionResource resource =
                new SourceAnalyticSummaryReportCollectionResource(this.buildLife);
        return resource;
    }

    @Path("/tests")
    public TestReportCollectionResource getTestReport() {
        TestReportCollectionResource resource =
                new TestReportCollectionResource(this.buildLife);
        return resource;
    }

    @Path("/codeCoverage")
    public CodeCoverageReportCollectionResource getCodeCoverageReport() {
        CodeCoverageReportCollectionResource resource =
                new CodeCoverageReportCollectionResource(this.buildLife);
        return resource;
    }

    @Path("/issues")
    public IssuesReportCollectionResource getIssuesReport() {
        IssuesReportCollectionResource resource =
                new IssuesReportCollectionResource(this.buildLife);
        return resource;
    }

    @Path("/sourceChange")
    public SourceChangeReportCollectionResource getSourceChangeReport() {
        SourceChangeReportCollectionResource resource =
                new SourceChangeReportCollectionResource(this.buildLife);
        return resource;
    }

    @Path("/artifactSets")
    public ArtifactSetCollectionResource getArtifacts() {
        ArtifactSetCollectionResource resource =
                new ArtifactSetCollectionResource(this.buildLife);
        return resource;
    }

    @Path("/artifactRepositories")
    public ArtifactRepositoryCollectionResource getArtifactRepositories() {
        ArtifactRepositoryCollectionResource resource =
                new ArtifactRepositoryCollectionResource(this.buildLife);
        return resource;
    }
}
