/*
 * Queries a REST server over HTTP for a single build life, either a uBuild one or a CodeStation
 * one, by ID or as the latest match for a project and optional filters, and turns the JSON reply
 * into a BuildLife. The four public find methods only build a URL from the base url and hand it to
 * one of two private fetchers. Those fetchers share the same request setup and status handling but
 * read different JSON fields and call different BuildLife factories. The stored credentials and
 * HttpClient are reused for every call, and a reply of 204 or 404 yields null rather than an
 * error.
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
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeLookup {
    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);

    /**
     * Base REST address; every lookup appends its path to it as extra segments.
     */
    private final String url;
    
    /**
     * May be null, in which case requests carry neither the token header nor basic credentials.
     */
    private final AuthenticationCredentials credentials;
    /**
     * Shared client; the username and password are stored in its HttpState, so they stay in force
     * for later requests made through it, not just this lookup.
     */
    private final HttpClient httpClient;

    
    /**
     * Constructor.
     */
    BuildLifeLookup(String url, AuthenticationCredentials credentials,
            HttpClient httpClient) {
        
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }
    
    
    /**
     * Find the build life identified by the given ID.
     * @param buildLifeId
     * @return
     * @throws Exception
     */
    public BuildLife findBuildLife(String buildLifeId) throws Exception {
        String lookupUrl = UriBuilder.fromPath(url)
            .path("build-lives")
            .path(buildLifeId)
            .build()
            .toString();
        
        return lookupBuildLife(lookupUrl);
    }
    
    /**
     * Find the CodeStation build life identified by the given ID.
     * @param codestationBuildLifeId
     * @return
     * @throws Exception
     */
    public BuildLife findCodestationBuildLife(String codestationBuildLifeId) throws Exception {
        // Same shape as findBuildLife but under codestation/build-lives, and the reply is read
        // with the CodeStation field set.
        String lookupUrl = UriBuilder.fromPath(url)
            .path("codestation")
            .path("build-lives")
            .path(codestationBuildLifeId)
            .build()
            .toString();
        
        return lookupCodestationBuildLife(lookupUrl);
    }
    
    
    /**
     * Query for and return the latest build life that matches the given criteria.
     * @param projectId
     * @param processId
     * @param stampPattern
     * @param status
     * @param label
     * @return
     * @throws Exception
     */
    public BuildLife findLatestBuildLife(String projectId, String processId,
            String stampPattern, String status, String label) throws Exception {
        // Builds .../projects/{projectId}/buildProcesses/{processId}/buildLives/latest, leaving
        // the server to pick the newest match.
        UriBuilder uriBuilder = UriBuilder.fromPath(url)
            .path("projects")
            .path(projectId)
            .path("buildProcesses")
            .path(processId)
            .path("buildLives")
            .path("latest");
        
        // Only filters that pass the StringUtil.isEmpty check become query parameters, so stamp
        // 1.0 and status ok with no label give ?stamp=1.0&status=ok.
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
     * Query for and return the latest CodeStation build life that matches the given criteria.
     * @param codestationProjectId
     * @param stampPattern
     * @param status
     * @return
     * @throws Exception
     */
    public BuildLife findLatestCodestationBuildLife(String codestationProjectId,
            String stampPattern, String status) throws Exception {
        // CodeStation projects use a different path layout and accept no label filter, only stamp
        // and status.
        UriBuilder uriBuilder = UriBuilder.fromPath(url)
            .path("codestation-projects")
            .path(codestationProjectId)
            .path("build-lives")
            .path("latest");
        
        if (!StringUtil.isEmpty(stampPattern)) {
            uriBuilder.queryParam("stamp", stampPattern);
        }
        
        if (!StringUtil.isEmpty(status)) {
            uriBuilder.queryParam("status", status);
        }
        
        String lookupUrl = uriBuilder.build().toString();
        
        return lookupCodestationBuildLife(lookupUrl);
    }
    
    /**
     * Performs the GET for a uBuild build life and maps the reply to a BuildLife; returns null
     * when the server reports no match.
     */
    private BuildLife lookupBuildLife(String lookupUrl) throws Exception {
        BuildLife buildLife = null;
        
        GetMethod method = new GetMethod(lookupUrl);
        try {
            // Redirects are not followed, so a 3xx answer lands in the default branch and throws.
            method.setFollowRedirects(false);
            
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    // The token goes in a custom header on this one request.
                    method.addRequestHeader("Authorization-Token", authToken);
                }
                
                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
                    // Username and password must both be non-empty; they are registered for
                    // AuthScope.ANY, so the client offers them to any host and realm that asks.
                    HttpState httpState = httpClient.getState();
                    httpState.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(username, password));
                }
            }
            
            // executeMethod returns the HTTP status; the body is read below before
            // releaseConnection runs in the finally block.
            int code = httpClient.executeMethod(method);
            switch (code) {
                case 200:
                    String body = method.getResponseBodyAsString();
                    JSONObject json = new JSONObject(body);
                    
                    // getString throws a JSONException if id, projectId or buildConfigId is
                    // absent, and that exception leaves the method.
                    String buildLifeId = json.getString("id");
                    String projectId = json.getString("projectId");
                    String buildConfigId = json.getString("buildConfigId");
                    
                    String repositoryId = null;
                    // The properties array must be present; the repository ID is the value of the
                    // first entry named codestation.repo.id and stays null if no entry has that
                    // name.
                    JSONArray jsonProps = json.getJSONArray("properties");
                    for (int i = 0; i < jsonProps.length(); ++i) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            break;
                        }
                    }
                    
                    buildLife = BuildLife.newBuildLife(buildLifeId, repositoryId, projectId, buildConfigId);
                    break;
                // Both 204 and 404 mean no match: the method logs and returns null.
                case 204:
                case 404:
                    log.info("No build life found.");
                    break;
                case 500:
                    throw new Exception("Server error looking up build life: " + method.getResponseBodyAsString());
                default:
                    // Any other status, including redirects, fails with the code and the URL in
                    // the message.
                    throw new Exception("Unexpected response from server: " + code + " from " + lookupUrl);
            }
        }
        finally {
            // Runs on success and on every throw, handing the connection back to the client.
            method.releaseConnection();
        }
        
        return buildLife;
    }
    
    /**
     * Mirror of lookupBuildLife for CodeStation replies, which carry no buildConfigId, so only id,
     * projectId and the repository property are read.
     */
    private BuildLife lookupCodestationBuildLife(String lookupUrl) throws Exception {
        BuildLife buildLife = null;
        
        GetMethod method = new GetMethod(lookupUrl);
        try {
            method.setFollowRedirects(false);
            
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }
                
                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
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
                    
                    String codestationBuildLifeId = json.getString("id");
                    String codestationProjectId = json.getString("projectId");
                    
                    String repositoryId = null;
                    JSONArray jsonProps = json.getJSONArray("properties");
                    for (int i = 0; i < jsonProps.length(); ++i) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            break;
                        }
                    }
                    
                    // The resulting BuildLife reports isCodestation() as true and getId() returns
                    // this ID.
                    buildLife = BuildLife.newCodestationBuildLife(codestationBuildLifeId, repositoryId, codestationProjectId);
                    break;
                case 204:
                case 404:
                    log.info("No CodeStation build life found.");
                    break;
                case 500:
                    throw new Exception("Server error looking up CodeStation build life: " + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code + " from " + lookupUrl);
            }
        }
        finally {
            method.releaseConnection();
        }
        
        return buildLife;
    }
}
