/*
 * Fetches one build process by project and process id and builds a BuildProcess holding its
 * artifact deliver patterns. A 200 reply is parsed, 204 gives null with a log line, 404 throws,
 * and 500 or any other status throws. The connection is released whether the call returns or
 * throws.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.IO;

import java.io.InputStream;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds only the CodestationClient used for the base URL and HTTP requests.
 */
public class BuildProcessLookup {
    private static final Logger log = Logger.getLogger(BuildProcessLookup.class);
    private final CodestationClient client;

    BuildProcessLookup(CodestationClient client) {
        this.client = client;
    }

    /**
     * Requests <url>/projects/<projectId>/buildProcesses/<processId>; the result is null only on a
     * 204 reply.
     */
    public BuildProcess findBuildProcess(String projectId, String processId) throws Exception {
        String findUrl = UriBuilder.fromPath(client.getUrl()).
                path("projects").
                path(projectId).
                path("buildProcesses").
                path(processId).
                build().toString();
        BuildProcess process = null;
        HttpGet method = client.createHttpGet(findUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() == null ? null : response.getEntity().getContent();
            switch (code) {
                // 204 is logged and yields null, while 404 below throws, so callers can tell
                // "nothing there" apart from an unknown project or process.
                case HttpStatus.SC_NO_CONTENT:
                    log.info("No build life found for project and build process " + projectId + " - " + processId);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Project or build process could not be found for " + 
                            projectId + " - " + processId);
                case HttpStatus.SC_OK:
                    String body = IO.readText(content);
                    JSONObject json = new JSONObject(body);
                    
                    // The ids stored in the BuildProcess come from the reply, not from the
                    // arguments.
                    String realBuildProcessId = json.getString("id");
                    String realProjectId = json.getString("projectId");

                    // Each pattern has the same shape as in the artifact-configs reply; a missing
                    // set, dir, includes or excludes key throws JSONException.
                    JSONArray jsonArtifactPatterns = json.getJSONArray("artifactPatterns");
                    ArtifactDeliverPattern[] artifactPatterns = new ArtifactDeliverPattern[jsonArtifactPatterns.length()];
                    for (int i = 0; i < jsonArtifactPatterns.length(); i++) {
                        JSONObject jsonArtifactPattern = jsonArtifactPatterns.getJSONObject(i);
                        String artifactSet = jsonArtifactPattern.getString("set");
                        String baseDirectory = jsonArtifactPattern.getString("dir");
                        
                        JSONArray jsonIncludes = jsonArtifactPattern.getJSONArray("includes");
                        String[] includes = jsonArrayToStringArray(jsonIncludes);
                        JSONArray jsonExcludes = jsonArtifactPattern.getJSONArray("excludes");
                        String[] excludes = jsonArrayToStringArray(jsonExcludes);
                        
                        artifactPatterns[i] = new ArtifactDeliverPattern(artifactSet, baseDirectory, includes, excludes);
                    }
                    process = new BuildProcess(realProjectId, realBuildProcessId, artifactPatterns);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up build life: " + IO.readText(content));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // Frees the connection even when a status or parse error is thrown.
            method.releaseConnection();
        }
        
        return process;
    }

    /**
     * Copies each element with getString in order; an empty JSON array gives an empty String
     * array.
     */
    private String[] jsonArrayToStringArray(JSONArray jsonArray) throws JSONException {
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }
        return stringArray;
    }
}
