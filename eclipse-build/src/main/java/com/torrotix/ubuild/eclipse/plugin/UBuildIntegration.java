/*
 * Talks to the build server's REST API over HTTP for the plugin. It lists projects, a project's
 * build processes, a process's runtime properties and its activity history, and it starts builds.
 * Every public call first runs configure, which reads the URL, user and password from the plugin
 * and replaces the shared HTTP client, so preference changes apply on the next request. Each call
 * then builds a URL under the base URL's rest2 path, sends the request, and turns the status code
 * into a result or an Exception. The connection is released in a finally block, and results are
 * plain lists built from JSON arrays.
 */
package com.torrotix.ubuild.eclipse.plugin;

import com.torrotix.integration.origami.commons.httpcomponentsutil.CloseableHttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.eclipse.plugin.ui.Property;
import com.torrotix.ubuild.eclipse.plugin.ui.PropertyHelper;
import com.torrotix.ubuild.eclipse.plugin.views.Project;
import com.torrotix.ubuild.eclipse.plugin.views.Workflow;
import com.torrotix.ubuild.eclipse.plugin.views.WorkflowActivity;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class UBuildIntegration {
    /**
     * Created lazily by getInstance and kept for the life of the class; its creation is not
     * synchronized.
     */
    private static UBuildIntegration instance = null;
    
    /**
     * Replaced on every public call by configure, which closes the previous client first.
     */
    CloseableHttpClient client;
    /**
     * Taken from the plugin on each configure call; the plugin's getUrl adds a trailing slash when
     * one is missing.
     */
    private String baseUrl; 

    /**
     * Returns the same instance on every call after the first.
     */
    public static UBuildIntegration getInstance() {
        if (instance == null) {
            instance = new UBuildIntegration();
        }
        return instance;
    }
    

    private void configure() {

        UBuildPlugin plugin = UBuildPlugin.getInstance();
        
        baseUrl = plugin.getUrl();
        
        CloseableHttpClientBuilder clientBuilder = new CloseableHttpClientBuilder();
        // Certificate checking stays on. The credentials are read fresh from the plugin on every
        // call, so a changed password is used straight away.
        clientBuilder.setTrustAllCerts(false);
        clientBuilder.setUsername(plugin.getUser());
        clientBuilder.setPassword(plugin.getPassword());
        // The old client is closed before the new one is built so that its connections are freed.
        // An IOException while closing is ignored because the field is overwritten next.
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                // the previous client is no longer used
            }
        }
        client = clientBuilder.buildClient();
    }

    public List<Project> getProjects() throws Exception {
        
        configure();

        // Example: with base URL "<base>/" this yields "<base>/rest2/projects".
        String url = UriBuilder.fromPath(baseUrl).path("rest2").path("projects").build().toString();
        
        List<Project> projects = new ArrayList<Project>();
        HttpGet method = new HttpGet(url);
        try {
            HttpResponse response = client.execute(method);
            // The body is read before the status is checked, so the 500 branch can put the
            // server's text into the exception message.
            String responseBody = IO.readText(
                    response.getEntity().getContent(), Charset.forName("UTF-8"));
            int code = response.getStatusLine().getStatusCode();
            // Only 200 gives a result. A 500 throws with the response body, and any other code
            // throws with just the number. A 200 whose body is not a JSON array makes the
            // JSONArray constructor throw.
            switch (code) {
                case HttpStatus.SC_OK:
                    JSONArray jsonProjects = new JSONArray(responseBody);
                    PropertyHelper helper = PropertyHelper.getInstance();
                    for (int i = 0; i < jsonProjects.length(); i++) {
                        JSONObject jsonProject = jsonProjects.getJSONObject(i);
                        String id = helper.getJSONString(jsonProject, "id");
                        String name = helper.getJSONString(jsonProject, "name");
                        // Project takes the name first and the id second, the reverse of the order
                        // they are read in.
                        projects.add(new Project(name, id));
                    }
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception(
                            "Server error retrieving projects: " + responseBody);
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // Runs whether parsing succeeded or an exception was thrown, freeing the connection
            // for the next request.
            method.releaseConnection();
        }

        return projects;
    }
    
    public List<Workflow> getWorkflows(String projectId) throws Exception {
        
        configure();
        
        // projectId becomes a path segment, giving
        // "<base>/rest2/projects/<projectId>/buildProcesses".
        String url = UriBuilder.fromPath(baseUrl).path("rest2").path("projects").path(projectId)
                .path("buildProcesses").build().toString();
        
        List<Workflow> workflows = new ArrayList<Workflow>();
        HttpGet method = new HttpGet(url);
        try {
            HttpResponse response = client.execute(method);
            String responseBody = IO.readText(
                    response.getEntity().getContent(), Charset.forName("UTF-8"));
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
                case HttpStatus.SC_OK:
                    JSONArray jsonWorkflows = new JSONArray(responseBody);
                    PropertyHelper helper = PropertyHelper.getInstance();
                    for (int i = 0; i < jsonWorkflows.length(); i++) {
                        JSONObject jsonWorkflow = jsonWorkflows.getJSONObject(i);
                        String id = helper.getJSONString(jsonWorkflow, "id");
                        String name = helper.getJSONString(jsonWorkflow, "name");
                        workflows.add(new Workflow(name, id));
                    }
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception(
                            "Server error retrieving build processes: " + responseBody);
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        return workflows;
    }
    
    public List<Property> getProcessProperties(
            String projectId, String workflowId) throws Exception {
        
        configure();
        
        String url = UriBuilder.fromPath(baseUrl).path("rest2").path("projects").path(projectId)
                .path("buildProcesses").path(workflowId).path("runtimeProperties")
                .build().toString();

        List<Property> properties = new ArrayList<Property>();
        HttpGet method = new HttpGet(url);
        try {
            HttpResponse response = client.execute(method);
            String responseBody = IO.readText(
                    response.getEntity().getContent(), Charset.forName("UTF-8"));
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
                case HttpStatus.SC_OK:
                    JSONArray propertiesJson = new JSONArray(responseBody);
                    for (int i = 0; i < propertiesJson.length(); i++) {
                        JSONObject propertyJson = propertiesJson.getJSONObject(i);
                        // Parsing of each element is left to PropertyHelper.parsePropertyJson, and
                        // the list keeps the server's order.
                        Property property = PropertyHelper.getInstance().parsePropertyJson(propertyJson);
                        properties.add(property);
                    }
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception(
                            "Server error retrieving build process '" + workflowId +
                            "' on project '" + projectId + "': " + responseBody);
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        return properties;
    }

    public List<WorkflowActivity> getActivities(
            int numActivities, int pageNum, String projectId, String workflowId) throws Exception {
        configure();
        
        // Page size and page number are sent twice, as path segments and as query parameters, and
        // results are asked for newest first. Example: 10 and 2 give
        // ".../activity/10/2?numPerPage=10&pagNumber=2&sortType=desc".
        URI uri = UriBuilder.fromPath(baseUrl).path("rest2").path("projects").path(projectId)
                        .path("buildProcesses").path(workflowId).path("activity")
                        .path(String.valueOf(numActivities)).path(String.valueOf(pageNum))
                        .queryParam("numPerPage", numActivities)
                        .queryParam("pagNumber", pageNum)
                        .queryParam("sortType", "desc")
                        .build();
        
        List<WorkflowActivity> activities = new ArrayList<WorkflowActivity>();
        // Built from a URI object rather than a string, unlike the other requests.
        HttpGet method = new HttpGet(uri);
        try {
            HttpResponse response = client.execute(method);
            String responseBody = IO.readText(
                    response.getEntity().getContent(), Charset.forName("UTF-8"));
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
                case HttpStatus.SC_OK:
                    JSONArray jsonActivities = new JSONArray(responseBody);
                    PropertyHelper helper = PropertyHelper.getInstance();
                    for (int i = 0; i < jsonActivities.length(); i++) {
                        JSONObject jsonActivity = jsonActivities.getJSONObject(i);
                        String buildLifeId = helper.getJSONString(jsonActivity, "buildLifeId");
                        String workflowCaseId = helper.getJSONString(jsonActivity, "workflowCaseId");
                        String latestStamp = helper.getJSONString(jsonActivity, "latestStamp");
                        // The JSON key "status" is what fills latestStatus.
                        String latestStatus = helper.getJSONString(jsonActivity, "status");
                        WorkflowActivity activity =
                                new WorkflowActivity(
                                        buildLifeId, workflowCaseId, latestStamp, latestStatus);
                        activities.add(activity);
                    }
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception(
                            "Server error retrieving build processes: " + responseBody);
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        return activities;
    }
    
    public void buildWorkflow(
            String projectId, String workflowId, boolean forced,
            Map<Property, String> propToValue) throws Exception {

        configure();
        
        // Starts a build by POSTing to "<base>/rest2/processRequests" with a JSON body that
        // carries processId, forced and properties.
        String url = UriBuilder.fromPath(baseUrl).path("rest2").path("processRequests")
                .build().toString();
        HttpPost method = new HttpPost(url);
        try {
            PropertyHelper helper = PropertyHelper.getInstance();
            JSONObject json = new JSONObject();
            helper.put(json, "processId", workflowId);
            helper.put(json, "forced", forced);
    
            // Converts the chosen property values into a JSON array through the helper; the map
            // may be empty.
            JSONArray properties = PropertyHelper.getInstance().getPropertiesJson(propToValue);
            
            helper.put(json, "properties", properties);
            // Declares the body as JSON so the server parses it as such.
            method.setHeader("Content-Type", "application/json");
            method.setEntity(new StringEntity(json.toString()));
    
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            // 201 and 302 both count as accepted. The body is read only for a 500, and any other
            // code throws with its number.
            switch (code) {
                case HttpStatus.SC_CREATED:
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    // request accepted
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    String responseBody = IO.readText(
                            response.getEntity().getContent(), Charset.forName("UTF-8"));
                    throw new Exception(
                            "Server error initiating build process: " + responseBody);
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }
}
