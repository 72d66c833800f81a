/*
 * Builds the REST routing table for the build server. A single Router maps each URL template to
 * the resource class that serves it. Values in braces become request attributes that resources
 * read by name, such as buildLifeId, jobId or propName. Many resources are attached twice, once
 * with an extra trailing segment or query parameter and once without, so one class answers both
 * forms of the address.
 */
package com.torrotix.ubuild.web.restlet;

import com.torrotix.ubuild.web.restlet.agent.properties.AgentPropertiesResource;
import com.torrotix.ubuild.web.restlet.buildlife.artifacts.BuildLifeArtifactsResource;
import com.torrotix.ubuild.web.restlet.buildlife.dependencies.BuildLifeDependencyPlanResource;
import com.torrotix.ubuild.web.restlet.buildlife.issues.IssuesResource;
import com.torrotix.ubuild.web.restlet.buildlife.links.BuildLifeLinksResource;
import com.torrotix.ubuild.web.restlet.buildlife.properties.BuildLifePropertiesResource;
import com.torrotix.ubuild.web.restlet.buildlife.reports.BuildLifePublishedReportsResource;
import com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics.SourceAnalyticSummaryReportResource;
import com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics.SourceAnalyticsReportResource;
import com.torrotix.ubuild.web.restlet.buildlife.sourcechanges.SourceChangesResource;
import com.torrotix.ubuild.web.restlet.buildlife.testcoverage.TestCoverageResource;
import com.torrotix.ubuild.web.restlet.buildlife.tests.TestReportResource;
import com.torrotix.ubuild.web.restlet.job.JobPropertiesResource;
import com.torrotix.ubuild.web.restlet.job.WorkDirResource;
import com.torrotix.ubuild.web.restlet.job.step.StepInfoResource;
import com.torrotix.ubuild.web.restlet.job.step.StepPropertiesResource;
import com.torrotix.ubuild.web.restlet.maven.Maven2DevResource;
import com.torrotix.ubuild.web.restlet.maven.Maven2DistResource;
import com.torrotix.ubuild.web.restlet.originating.request.OriginatingRequestPropertiesResource;
import com.torrotix.ubuild.web.restlet.project.ProjectResource;
import com.torrotix.ubuild.web.restlet.request.RequestJobTraceListResource;
import com.torrotix.ubuild.web.restlet.request.RequestPropertiesResource;
import com.torrotix.ubuild.web.restlet.system.properties.SystemPropertiesResource;
import com.torrotix.ubuild.web.restlet.workflow.WorkflowDependencyListResource;
import com.torrotix.ubuild.web.restlet.workflow.WorkflowNameLookupResource;
import com.torrotix.ubuild.web.restlet.workflow.WorkflowNameResource;
import com.torrotix.ubuild.web.restlet.workflow.WorkflowResource;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.routing.Router;
import org.restlet.routing.Template;

public class UBuildRestletApplication extends Application  {
    /**
     * Creates a root Restlet that will receive all incoming calls.
     */
    public synchronized Restlet createRoot() {
        // Create a router Restlet that defines routes.
        Router router = new Router(getContext());
        
        // Property routes come in pairs. Without {propName} the resource serves all properties of
        // the agent, and with it a single named value. AgentPropertiesResource tells the two forms
        // apart by whether the propName attribute is null.
        router.attach("/agent/{agentId}/properties", AgentPropertiesResource.class);
        router.attach("/agent/{agentId}/properties/{propName}", AgentPropertiesResource.class);
        router.attach("/buildlife/{buildLifeId}/artifacts", BuildLifeArtifactsResource.class);
        router.attach("/buildlife/{buildLifeId}/dependencyplan", BuildLifeDependencyPlanResource.class);
        router.attach("/buildlife/{buildLifeId}/issues", IssuesResource.class);
        router.attach("/buildlife/{buildLifeId}/links", BuildLifeLinksResource.class);
        router.attach("/buildlife/{buildLifeId}/properties", BuildLifePropertiesResource.class);
        router.attach("/buildlife/{buildLifeId}/properties/{propName}", BuildLifePropertiesResource.class);
        router.attach("/buildlife/{buildLifeId}/publishedReports", BuildLifePublishedReportsResource.class);
        router.attach("/buildlife/{buildLifeId}/sourceanalytics/{reportName}", SourceAnalyticsReportResource.class).setMatchingQuery(true);
        // Report resources accept the report name either as a path segment or as a reportName
        // query parameter. setMatchingQuery(true) makes the template match the query string as
        // well, so this form can bind the variable. For example,
        // /buildlife/7/sourceanalytics?reportName=pmd yields buildLifeId 7 and reportName pmd.
        router.attach("/buildlife/{buildLifeId}/sourceanalytics?reportName={reportName}", SourceAnalyticsReportResource.class).setMatchingQuery(true);
        router.attach("/buildlife/{buildLifeId}/sourceanalyticsummaries/{reportName}", SourceAnalyticSummaryReportResource.class).setMatchingQuery(true);
        router.attach("/buildlife/{buildLifeId}/sourceanalyticsummaries?reportName={reportName}", SourceAnalyticSummaryReportResource.class).setMatchingQuery(true);
        router.attach("/buildlife/{buildLifeId}/sourcechanges",  SourceChangesResource.class);
        router.attach("/buildlife/{buildLifeId}/testcoverage/{reportName}", TestCoverageResource.class).setMatchingQuery(true);
        router.attach("/buildlife/{buildLifeId}/testcoverage?reportName={reportName}", TestCoverageResource.class).setMatchingQuery(true);
        router.attach("/buildlife/{buildLifeId}/tests/{reportName}", TestReportResource.class).setMatchingQuery(true);
        router.attach("/buildlife/{buildLifeId}/tests?reportName={reportName}", TestReportResource.class).setMatchingQuery(true);
        router.attach("/job/{jobId}/properties", JobPropertiesResource.class);
        router.attach("/job/{jobId}/properties/{propName}", JobPropertiesResource.class);
        router.attach("/job/{jobId}/step/{stepIndex}/info", StepInfoResource.class);
        router.attach("/job/{jobId}/step/{stepIndex}/properties", StepPropertiesResource.class);
        router.attach("/job/{jobId}/step/{stepIndex}/properties/{propName}", StepPropertiesResource.class);
        router.attach("/job/{jobId}/workdir", WorkDirResource.class);
        // These originating-request routes are keyed by a build life id, not by a request id like
        // the /request routes below.
        router.attach("/originating/request/{buildLifeId}/properties", OriginatingRequestPropertiesResource.class);
        router.attach("/originating/request/{buildLifeId}/properties/{propName}", OriginatingRequestPropertiesResource.class);
        router.attach("/project/{projectId}/workflows", ProjectResource.class);
        router.attach("/request/{requestId}/jobTraces", RequestJobTraceListResource.class);
        router.attach("/request/{requestId}/properties", RequestPropertiesResource.class);
        router.attach("/request/{requestId}/properties/{propName}", RequestPropertiesResource.class);
        router.attach("/system/properties", SystemPropertiesResource.class);
        router.attach("/system/properties/{propName}", SystemPropertiesResource.class);
        // Both variables are bound from the query string, so
        // /workflow/nameLookup?projectName=core&workflowName=nightly carries projectName core and
        // workflowName nightly. Because the template includes the query literally, the two
        // parameters have to appear in this order to match.
        router.attach("/workflow/nameLookup?projectName={projectName}&workflowName={workflowName}", WorkflowNameLookupResource.class).setMatchingQuery(true);
        router.attach("/workflow/{workflowId}/buildlives", WorkflowResource.class);
        router.attach("/workflow/{workflowId}/dependencies", WorkflowDependencyListResource.class);
        router.attach("/workflow/{workflowId}/name", WorkflowNameResource.class);
        // The Maven repository routes use starts-with matching, so any deeper path reaches the
        // same resource class, such as /maven2/group/artifact/1.0/artifact-1.0.jar. /maven2dist/
        // does not begin with /maven2/, so the two prefixes never overlap.
        router.attach("/maven2/", Maven2DevResource.class).setMatchingMode(Template.MODE_STARTS_WITH);
        router.attach("/maven2dist/", Maven2DistResource.class).setMatchingMode(Template.MODE_STARTS_WITH);
        // The router becomes the root Restlet, and it answers a request that matches no template
        // with a not-found status.
        return router;
    }
}
