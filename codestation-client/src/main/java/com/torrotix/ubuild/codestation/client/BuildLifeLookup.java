/*
 * Looks up build lives by HTTP GET against the client's base URL and turns the JSON reply into
 * BuildLife objects. The four public finders only build a URL: two find a build life by ID, and
 * two find the latest one, with optional stamp, status and label filters. Each finder then passes
 * the URL to one of two private fetchers, one for each BuildLife shape. Both fetchers map 200 to a
 * BuildLife, map 204 and 404 to null with a log line, and turn 500 or any other code into an
 * Exception. Both release the connection on every path.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.InputStream;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Lookup methods that return null when no build life is found.
 */
public class BuildLifeLookup {
    private final static Logger log = Logger.getLogger(BuildLifeLookup.class); 
    
    private final CodestationClient client;
    
    BuildLifeLookup(CodestationClient client) {
        this.client = client;
    }
    
    public BuildLife findBuildLife(String buildLifeId) throws Exception {
        // Each path call adds one segment, so an ID of 42 gives <base>/build-lives/42.
        final String lookupUrl = UriBuilder.fromPath(client.getUrl()).path("build-lives").path(buildLifeId).build().toString();
        return lookupBuildLife(lookupUrl);
    }
    
    public BuildLife findCodestationBuildLife(String codestationBuildLifeId) throws Exception {
        final String lookupUrl = UriBuilder.fromPath(client.getUrl()).path("codestation-build-lives").path(codestationBuildLifeId).build().toString();
        return lookupCodestationBuildLife(lookupUrl);
    }
    
    public BuildLife findLatestBuildLife(String projectId, String processId, String stampPattern, String status, String label) throws Exception {
        // Project 7 and process 3 give <base>/projects/7/buildProcesses/3/buildLives/latest;
        // filters are then added as query parameters.
        UriBuilder uriBuilder = UriBuilder.fromPath(client.getUrl()).path("projects").path(projectId).path("buildProcesses").path(processId).path("buildLives").path("latest");
        
        // Null or empty filters are left off, so stamp "1.*" with status "success" and no label
        // gives ?stamp=1.*&status=success.
        if (!StringUtil.isEmpty(stampPattern)) {
            uriBuilder.queryParam("stamp", stampPattern);
        }
        if (!StringUtil.isEmpty(status)) {
            uriBuilder.queryParam("status", status);
        }
        if (!StringUtil.isEmpty(label)) {
            uriBuilder.queryParam("label", label);
        }
        final String lookupUrl = uriBuilder.build().toString();
        return lookupBuildLife(lookupUrl);
    }
    
    public BuildLife findLatestCodestationBuildLife(String codestationProjectId, String stampPattern, String status) throws Exception {
        // Follows the same pattern as findLatestBuildLife, but under codestation-projects and with
        // no label filter.
        UriBuilder uriBuilder = UriBuilder.fromPath(client.getUrl()).path("codestation-projects").path(codestationProjectId).path("build-lives").path("latest");
        
        if (!StringUtil.isEmpty(stampPattern)) {
            uriBuilder.queryParam("stamp", stampPattern);
        }
        if (!StringUtil.isEmpty(status)) {
            uriBuilder.queryParam("status", status);
        }
        final String lookupUrl = uriBuilder.build().toString();
        return lookupCodestationBuildLife(lookupUrl);
    }
    
    private BuildLife lookupBuildLife(String lookupUrl) throws Exception {
        BuildLife buildLife = null;
        
        HttpGet method = client.createHttpGet(lookupUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            // A response may have no entity, as with 204, so content can be null here.
            InputStream content = response.getEntity() != null ? response.getEntity().getContent() : null;
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = IO.readText(content);
                    JSONObject json = new JSONObject(body);
                    // getString throws a JSONException if id, projectId or buildConfigId is
                    // missing, and that exception reaches the caller. buildConfigId becomes the
                    // process ID.
                    String buildLifeId = json.getString("id");
                    String projectId = json.getString("projectId");
                    String processId = json.getString("buildConfigId");
                    
                    // The first property named codestation.repo.id supplies the repository; if
                    // none matches, the ID stays null. getJSONArray requires the properties key to
                    // be present.
                    String repositoryId = null;
                    JSONArray jsonProps = json.getJSONArray("properties");
                    for (int i = 0; i < jsonProps.length(); i++) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            break;
                        }
                    }
                    
                    // optString, unlike getString, does not throw when the key is absent, so an
                    // older reply without a conflict message still parses.
                    String dependencyConflictMsg = json.optString("dependencyConflictMsg"); 
                    
                    buildLife = BuildLife.newBuildLife(client, buildLifeId, repositoryId, projectId, processId, dependencyConflictMsg);
                    break;
                    
                // Both codes mean "not found": buildLife stays null, and null is returned.
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No build life found.");
                    break;
                    
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    // The server's body goes into the message to help diagnose the failure.
                    throw new Exception("Server error looking up build life: " + IO.readText(content));
                    
                default:
                    // Any other status, such as a redirect or an auth failure, ends up here, and
                    // the URL is added for context.
                    throw new Exception("Unexpected response from server: " + code + " from " + lookupUrl);
            }
        }
        finally {
            // This runs after a normal return and after a throw alike, so the connection is always
            // released.
            method.releaseConnection();
        }
        
        return buildLife;
    }
    
    private BuildLife lookupCodestationBuildLife(String lookupUrl) throws Exception {
        // Follows the same flow as lookupBuildLife, except that the JSON needs no buildConfigId,
        // no conflict message is read, and the result is a CodeStation build life.
        BuildLife buildLife = null;
        
        HttpGet method = client.createHttpGet(lookupUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() != null ? response.getEntity().getContent() : null;
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = IO.readText(content);
                    JSONObject json = new JSONObject(body);
                    String codestationBuildLifeId = json.getString("id");
                    // projectId here is the CodeStation project ID, stored as
                    // codestationProjectId.
                    String codestationProjectId = json.getString("projectId");
                    
                    String repositoryId = null;
                    JSONArray jsonProps = json.getJSONArray("properties");
                    for (int i = 0; i < jsonProps.length(); i++) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            break;
                        }
                    }
                    
                    // The result has no project or process ID, so its lookupBuildProcess later
                    // builds an empty process.
                    buildLife = BuildLife.newCodestationBuildLife(client, codestationBuildLifeId, repositoryId, codestationProjectId);
                    break;
                    
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No CodeStation build life found.");
                    break;
                    
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up CodeStation build life: " + IO.readText(content));
                    
                default:
                    throw new Exception("Unexpected response from server: " + code + " from " + lookupUrl);
            }
        }
        finally {
            // Released on every path, just as in lookupBuildLife.
            method.releaseConnection();
        }
        
        return buildLife;
    }
    
}
