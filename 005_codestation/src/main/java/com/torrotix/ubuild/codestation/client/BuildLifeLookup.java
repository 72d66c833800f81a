/*
 * Looks up build lives on the server at the client's URL and turns the JSON replies into BuildLife
 * objects. Four public finders build URLs: two fetch by id, and two fetch the latest build life
 * with optional query filters. Each finder hands its URL to one of two private readers, one for
 * process build lives and one for CodeStation build lives. Both readers map 204 and 404 to a null
 * result and 200 to a BuildLife whose repository id comes from the "codestation.repo.id" property.
 * A 500 or any other status throws, and the connection is released in every case.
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
 * Holds only the CodestationClient, which supplies the base URL, creates requests and executes
 * them.
 */
public class BuildLifeLookup {
    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);
    private final CodestationClient client;
    
    BuildLifeLookup(CodestationClient client) {
        this.client = client;
    }
    
    /**
     * Requests <url>/build-lives/<id>; returns null when the server reports no such build life.
     */
    public BuildLife findBuildLife(String buildLifeId) throws Exception {
        String lookupUrl = UriBuilder.fromPath(client.getUrl()).path("build-lives").path(buildLifeId).build().toString();
        return lookupBuildLife(lookupUrl);
    }

    /**
     * Requests <url>/codestation/build-lives/<id> and parses the reply with the CodeStation
     * reader, which expects no build configuration id.
     */
    public BuildLife findCodestationBuildLife(String codestationBuildLifeId) throws Exception {
        String lookupUrl = UriBuilder.fromPath(client.getUrl()).path("codestation").path("build-lives").
                path(codestationBuildLifeId).build().toString();
        return lookupCodestationBuildLife(lookupUrl);
    }
    
    /**
     * Each filter becomes a query parameter only when it is non-empty, e.g. stamp "1.*" with empty
     * status and label gives .../buildLives/latest?stamp=1.* and no other parameters.
     */
    public BuildLife findLatestBuildLife(String projectId, String processId, String stampPattern, String status, String label) throws Exception {
        UriBuilder uriBuilder = UriBuilder.fromPath(client.getUrl()).path("projects").path(projectId).
                path("buildProcesses").path(processId).
                path("buildLives").path("latest");
        if (!StringUtil.isEmpty(stampPattern)) {
            uriBuilder.queryParam("stamp", stampPattern);
        }
        if (!StringUtil.isEmpty(status)) {
            uriBuilder.queryParam("status", status);
        }
        if (!StringUtil.isEmpty(label)) {
            uriBuilder.queryParam("label", label);
        }
        String lookupUrl = uriBuilder.build().toString();
        return lookupBuildLife(lookupUrl);
    }
    
    /**
     * Unlike findLatestBuildLife this takes no label filter, and the path starts at
     * codestation-projects instead of projects/buildProcesses.
     */
    public BuildLife findLatestCodestationBuildLife(String codestationProjectId, String stampPattern, 
            String status) throws Exception {
        UriBuilder uriBuilder = UriBuilder.fromPath(client.getUrl()).path("codestation-projects").path(codestationProjectId).
                path("build-lives").path("latest");
        if (!StringUtil.isEmpty(stampPattern)) {
            uriBuilder.queryParam("stamp", stampPattern);
        }
        if (!StringUtil.isEmpty(status)) {
            uriBuilder.queryParam("status", status);
        }
        String lookupUrl = uriBuilder.build().toString();
        return lookupCodestationBuildLife(lookupUrl);
    }
    
    private BuildLife lookupBuildLife(String lookupUrl) throws Exception {
        BuildLife buildLife = null;
        HttpGet method = client.createHttpGet(lookupUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            // A reply may have no entity, as with 204, so content can be null; it is read only in
            // the branches that need a body.
            InputStream content = response.getEntity() == null ? null : response.getEntity().getContent();
            switch (code) {
                // Both "no content" and "not found" mean no build life; the method returns null
                // rather than throwing.
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No build life found.");
                    break;
                case HttpStatus.SC_OK:
                    String body = IO.readText(content);
                    JSONObject json = new JSONObject(body);
                    
                    // getString throws JSONException when a key is absent, so a reply missing id,
                    // projectId or buildConfigId fails the lookup.
                    String buildLifeId = json.getString("id");
                    String projectId = json.getString("projectId");
                    // The server's buildConfigId field is taken as the build process id.
                    String processId = json.getString("buildConfigId");
                    
                    //look up the repository id
                    String repositoryId = null;
                    // The first property named codestation.repo.id wins; if none matches, the
                    // build life gets a null repository id.
                    JSONArray jsonProps = json.getJSONArray("properties");
                    for (int i = 0; i < jsonProps.length(); i++) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            break;
                        }
                    }
                    buildLife = BuildLife.newBuildLife(client, buildLifeId, repositoryId, projectId, processId);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error looking up build life: " + IO.readText(content));
                }
                default: {
                    // The URL goes into the message so an unexpected status can be traced to the
                    // exact request.
                    throw new Exception("Unexpected response from server: " + code + " from " + lookupUrl);
                }
            }
        }
        finally {
            // Runs on success and on every throw, so the connection is always freed for later
            // requests.
            method.releaseConnection();
        }
        
        return buildLife;
    }

    /**
     * Mirrors lookupBuildLife for CodeStation build lives: the reply has no buildConfigId, and the
     * result is built with newCodestationBuildLife.
     */
    private BuildLife lookupCodestationBuildLife(String lookupUrl) throws Exception {
        BuildLife buildLife = null;
        HttpGet method = client.createHttpGet(lookupUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() == null ? null : response.getEntity().getContent();
            switch (code) {
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No CodeStation build life found.");
                    break;
                case HttpStatus.SC_OK:
                    String body = IO.readText(content);
                    JSONObject json = new JSONObject(body);
                    
                    String codestationBuildLifeId = json.getString("id");
                    String codestationProjectId = json.getString("projectId");
                    
                    //look up the repository id
                    String repositoryId = null;
                    JSONArray jsonProps = json.getJSONArray("properties");
                    for (int i = 0; i < jsonProps.length(); i++) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            break;
                        }
                    }
                    buildLife = BuildLife.newCodestationBuildLife(client, codestationBuildLifeId, 
                            repositoryId, codestationProjectId);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error looking up CodeStation build life: " + IO.readText(content));
                }
                default: {
                    throw new Exception("Unexpected response from server: " + code + " from " + lookupUrl);
                }
            }
        }
        finally {
            method.releaseConnection();
        }
        
        return buildLife;
    }
}
