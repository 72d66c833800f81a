/*
 * Finds the id of the repository a build life belongs to by fetching the build life as JSON and
 * scanning its properties array for the entry named codestation.repo.id. The result is null when
 * the server answers 204 or 404 or when no property has that name; a 500 or any other status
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
import org.codehaus.jettison.json.JSONObject;

class RepositoryLookup {
    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);

    private final CodestationClient client;

    RepositoryLookup(CodestationClient client) {
        this.client = client;
    }

    String findBuildLifeRepository(BuildLife buildLife) throws Exception {
        UriBuilder uriBuilder = UriBuilder.fromPath(client.getUrl());
        
        // Codestation build lives are looked up under codestation-build-lives, and all others
        // under build-lives, with the same id segment in both cases.
        if (buildLife.isCodestation()) {
            uriBuilder.path("codestation-build-lives").path(buildLife.getId());
        }
        else {
            uriBuilder.path("build-lives").path(buildLife.getId());
        }
        
        // For a build life with id 42 that is not a Codestation one, this gives the base URL
        // followed by build-lives/42.
        String findUrl = uriBuilder.build().toString();

        String repositoryId = null;
        HttpGet method = client.createHttpGet(findUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() != null ? response.getEntity().getContent() : null;
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = IO.readText(content);
                    
                    JSONObject json = new JSONObject(body);
                    // Jettison's getJSONArray throws a JSONException when the body has no
                    // properties array, so such a 200 reply fails rather than returning null.
                    JSONArray jsonProps = json.getJSONArray("properties");
                    int i = 0;
                    // Stops at the first matching name; for properties [{name a}, {name
                    // codestation.repo.id, value r1}] it returns r1 on the second pass.
                    while (i < jsonProps.length()) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            // This break leaves only the while loop; the break after the loop ends
                            // the switch.
                            break;
                        }
                        i++;
                    }
                    break;
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No build life found for " + buildLife);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up build life: " + IO.readText(content));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        return repositoryId;
    }
}
