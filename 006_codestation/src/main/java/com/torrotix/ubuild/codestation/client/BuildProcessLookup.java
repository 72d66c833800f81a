/*
 * Fetches one build process for a project from the REST server and builds a BuildProcess holding
 * its artifact deliver patterns, each with a set name, a base directory and include and exclude
 * lists. BuildLife.lookupBuildConfig calls it with a build life's project and build config IDs.
 * Request setup matches BuildLifeLookup: an optional token header, basic credentials stored on the
 * shared client, and no redirects. A 204 reply yields null, while 404, 500 and any other status
 * throw.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildProcessLookup {
    private static final Logger log = Logger.getLogger(BuildProcessLookup.class);

    private final String url;
    
    /**
     * May be null, in which case no token or basic credentials are sent.
     */
    private final AuthenticationCredentials credentials;
    private final HttpClient httpClient;

    
    /**
     * Constructor.
     */
    BuildProcessLookup(String url, AuthenticationCredentials credentials,
            HttpClient httpClient) {
        
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }
    
    
    /**
     * Find the build process identified by the given project and process IDs.
     * @param projectId
     * @param processId
     * @return
     * @throws Exception
     */
    public BuildProcess findBuildConfig(String projectId, String processId) throws Exception {
        
        // create the build process URL
        String findUrl = UriBuilder.fromPath(url)
            .path("projects")
            .path(projectId)
            .path("buildProcesses")
            .path(processId)
            .build()
            .toString();
        
        // lookup the build process
        BuildProcess process = null;
        
        // The GET targets .../projects/{projectId}/buildProcesses/{processId} with no query
        // parameters.
        GetMethod method = new GetMethod(findUrl);
        try {
            // Not following redirects sends any 3xx status to the default branch, which throws.
            method.setFollowRedirects(false);
            
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }
                
                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
                    // Credentials go on the client's shared state for AuthScope.ANY, so they
                    // persist for later requests through the same HttpClient.
                    HttpState httpState = httpClient.getState();
                    httpState.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(username, password));
                }
            }
            
            int code = httpClient.executeMethod(method);
            switch (code) {
                case 200:
                    String body = method.getResponseBodyAsString();
                    JSONObject json = new JSONObject(body);
                    
                    // The IDs returned by the server, not the ones passed in, are stored in the
                    // BuildProcess.
                    String realBuildProcessId = json.getString("id");
                    String realProjectId = json.getString("projectId");
                    
                    JSONArray jsonArtifactPatterns = json.getJSONArray("artifactPatterns");
                    // Sized from the JSON array so every slot is filled; an empty artifactPatterns
                    // list gives a zero-length array.
                    ArtifactDeliverPattern[] artifactPatterns = new ArtifactDeliverPattern[jsonArtifactPatterns.length()];
                    for (int i = 0; i < jsonArtifactPatterns.length(); ++i) {
                        JSONObject jsonArtifactPattern = jsonArtifactPatterns.getJSONObject(i);
                        
                        // Each pattern needs set, dir, includes and excludes; a missing key throws
                        // a JSONException out of the method.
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
                // 204 gives null to the caller, but 404 is an error here, unlike the build life
                // lookups, where 404 also means null.
                case 204:
                    log.info("No build life found for project and build process " + projectId + " - " + processId);
                    break;
                case 404:
                    throw new Exception("Project or build process could not be found for " + projectId + " - " + processId);
                case 500:
                    throw new Exception("Server error looking up build life: " + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // Releases the connection whether parsing succeeded or threw.
            method.releaseConnection();
        }

        return process;
    }
    
    /**
     * Copies elements in order with getString; an empty JSON array gives an empty String array.
     */
    private String[] jsonArrayToStringArray(JSONArray jsonArray) throws JSONException {
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); ++i) {
            stringArray[i] = jsonArray.getString(i);
        }
        return stringArray;
    }
}
