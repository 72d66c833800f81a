/*
 * Lists the artifact deliver patterns (set, base directory, includes, excludes) that apply to one
 * build life. For a CodeStation build life it builds one catch-all pattern for each active
 * artifact set on the server. For other build lives it reads the build life's artifact-configs
 * reply. Unlike the build life lookups, a missing build life here is an error, not a null result.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.IO;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds only the CodestationClient used for the base URL and HTTP requests.
 */
class ArtifactDeliverPatternLookup {
    private final CodestationClient client;

    ArtifactDeliverPatternLookup(CodestationClient client) {
        this.client = client;
    }
    
    /**
     * CodeStation build lives have no process configuration, so they take the artifact set route
     * and never query artifact-configs.
     */
    ArtifactDeliverPattern[] findArtifactDeliverPatterns(BuildLife buildLife) throws Exception {
        if (buildLife.isCodestation()) {
            return findArtifactSetPatterns();
        }
        String findUrl = UriBuilder.fromPath(client.getUrl()).
                path("build-lives").
                path(buildLife.getId()).
                path("artifact-configs").
                
                build().toString();
        // This empty array is replaced on a 200 reply; every other status throws, so a returned
        // array always has one pattern per JSON entry.
        ArtifactDeliverPattern[] artifactPatterns = new ArtifactDeliverPattern[0];
        HttpGet method = client.createHttpGet(findUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() == null ? null : response.getEntity().getContent();
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = IO.readText(content);
                    JSONObject json = new JSONObject(body);
                    JSONArray jsonArtifactPatterns = json.getJSONArray("artifactPatterns");
                    
                    artifactPatterns = new ArtifactDeliverPattern[jsonArtifactPatterns.length()];
                    for (int i = 0; i < jsonArtifactPatterns.length(); i++) {
                        JSONObject jsonArtifactPattern = jsonArtifactPatterns.getJSONObject(i);
                        // The keys set, dir, includes and excludes are required; a missing one
                        // throws JSONException and fails the whole lookup.
                        String artifactSet = jsonArtifactPattern.getString("set");
                        String baseDirectory = jsonArtifactPattern.getString("dir");
                        
                        JSONArray jsonIncludes = jsonArtifactPattern.getJSONArray("includes");
                        String[] includes = jsonArrayToStringArray(jsonIncludes);
                        JSONArray jsonExcludes = jsonArtifactPattern.getJSONArray("excludes");
                        String[] excludes = jsonArrayToStringArray(jsonExcludes);
                        
                        artifactPatterns[i] = new ArtifactDeliverPattern(artifactSet, baseDirectory, includes, excludes);
                    }
                    break;
                // Here 204 and 404 throw, because patterns are asked for a build life already
                // known to exist.
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Build life not found to read artifact configurations: " + buildLife.getId());
                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error looking up build life: " + IO.readText(content));
                }
                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            method.releaseConnection();
        }
        
        return artifactPatterns;
    }

    /**
     * An artifact build life has no process: its sets are the server's active artifact sets, each
     * stored under its name in the build life's repository. Each set takes all files of the folder
     * of its name under the base directory.
     */
    private ArtifactDeliverPattern[] findArtifactSetPatterns() throws Exception {
        List<ArtifactDeliverPattern> artifactPatterns = new ArrayList<ArtifactDeliverPattern>();
        HttpGet method = client.createHttpGet(UriBuilder.fromPath(client.getUrl()).path("artifactsets").build().toString());
        try {
            HttpResponse response = client.executeHttpMethod(method);
            // The body is read before the status is checked, so an error message can include what
            // the server sent.
            String body = IO.readText(response.getEntity().getContent());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("Unexpected response from server looking up artifact sets: "
                        + response.getStatusLine().getStatusCode() + " " + body);
            }
            // The reply is a top-level JSON array. Inactive sets are skipped, e.g.
            // [{name:"lib",active:true},{name:"docs",active:false}] gives one pattern for set
            // "lib" only.
            JSONArray jsonSets = new JSONArray(body);
            for (int i = 0; i < jsonSets.length(); i++) {
                JSONObject jsonSet = jsonSets.getJSONObject(i);
                if (jsonSet.getBoolean("active")) {
                    String name = jsonSet.getString("name");
                    artifactPatterns.add(new ArtifactDeliverPattern(name, name, new String[] {"**/*"}, new String[0]));
                }
            }
        }
        finally {
            method.releaseConnection();
        }
        return artifactPatterns.toArray(new ArtifactDeliverPattern[0]);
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
