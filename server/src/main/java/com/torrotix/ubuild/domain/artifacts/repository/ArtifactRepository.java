/*
 * Describes one artifact repository, configured by a property sheet id and tied to a build life,
 * and fetches its artifact list over HTTP. Each setting is resolved lazily from the property sheet
 * and cached in a field once it is non-null. URLs come from Groovy scripts evaluated with the
 * build life bound as the lookup context, and the credentials feed a single cached HTTP client.
 * getArtifacts drives the chain: client, list URL, GET request, JSON parse, then a formatter
 * script that reshapes the array.
 */
package com.torrotix.ubuild.domain.artifacts.repository;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class ArtifactRepository {
    private static final Logger log = Logger.getLogger(ArtifactRepository.class);

    private static final String ARTIFACT_REPOSITORY_LIST_ARTIFACTS_SCRIPT = "listArtifactsUrlScript";
    private static final String ARTIFACT_REPOSITORY_DOWNLOAD_SINGLE_SCRIPT = "downloadSingleArtifactUrlScript";
    private static final String ARTIFACT_REPOSITORY_DOWNLOAD_ALL_SCRIPT = "downloadAllArtifactsUrlScript";
    private static final String ARTIFACT_REPOSITORY_JSON_FORMATTER_SCRIPT = "jsonFormatterScript";

    private static final String ARTIFACT_REPOSITORY_BASE_URL = "url";

    private static final String ARTIFACT_REPOSITORY_USERNAME = "user";

    private static final String ARTIFACT_REPOSITORY_PASSWORD = "password";

    private static final String ARTIFACT_REPOSITORY_PASSWORD_SCRIPT = "passScript";

    private static final String ARTIFACT_REPOSITORY_AUTH_TOKEN = "authToken";

    /**
     * Identifies the property sheet from which every setting here is resolved.
     */
    private UUID id;

    private String name;

    private Handle buildLifeHandle;

    /**
     * Stays null until a list request succeeds, so after a failed request the next call tries
     * again.
     */
    private JSONArray artifacts;

    private String username, password, passwordScript, authToken;

    private String listArtifactsUrl, downloadSingleArtifactUrl, downloadAllArtifactsUrl, jsonFormatterScript;

    private String baseUrl;

    private HttpClient client;

    public ArtifactRepository(UUID id, Handle buildLifeHandle) {
        this.id = id;
        this.buildLifeHandle = buildLifeHandle;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        // Cached after the first lookup; the name is read from the property sheet itself rather
        // than through parameter resolution.
        if (name == null) {
            PropSheet propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(getId());
            name = propSheet.getName();
        }
        return name;
    }

    public Long getBuidLifeId() {
        return buildLifeHandle.getId();
    }

    public String getBaseUrl() {
        if (baseUrl == null) {
            // A null result is not cached, so a missing value is resolved again on every call; the
            // same holds for the other lazily read settings.
            baseUrl = getProperty(ARTIFACT_REPOSITORY_BASE_URL);
        }
        return baseUrl;
    }

    public String getUsername() {
        if (username == null) {
            username = getProperty(ARTIFACT_REPOSITORY_USERNAME);
        }

        if (authToken == null) {
            authToken = getProperty(ARTIFACT_REPOSITORY_AUTH_TOKEN);
        }

        String result;
        // A non-blank auth token takes precedence: the username becomes the fixed marker
        // "PasswordIsAuthToken" and getPassword returns the token. For example, user "ci" with
        // token "t1" yields the credentials ("PasswordIsAuthToken", "t1").
        if (StringUtils.isNotBlank(authToken)) {
            result = "PasswordIsAuthToken";
        } else {
            result = username;
        }

        return result;
    }

    public String getPassword() {
        if (password == null) {
            password = getProperty(ARTIFACT_REPOSITORY_PASSWORD);
        }

        if (passwordScript == null) {
            passwordScript = getProperty(ARTIFACT_REPOSITORY_PASSWORD_SCRIPT);
        }

        if (authToken == null) {
            authToken = getProperty(ARTIFACT_REPOSITORY_AUTH_TOKEN);
        }

        String result;
        // Precedence is the auth token, then the passScript property value, then the plain
        // password, with a blank value counting as absent at each step.
        if (StringUtils.isNotBlank(authToken)) {
            result = authToken;
        }
        else if (StringUtils.isNotBlank(passwordScript)) {
            result = passwordScript;
        }
        else {
            result = password;
        }

        return result;
    }

    public String getListArtifactsUrl() {
        if (listArtifactsUrl == null) {
            listArtifactsUrl = getUrl(ARTIFACT_REPOSITORY_LIST_ARTIFACTS_SCRIPT);
        }
        return listArtifactsUrl;
    }

    public String getDownloadSingleArtifactUrl() {
        if (downloadSingleArtifactUrl == null) {
            downloadSingleArtifactUrl = getUrl(ARTIFACT_REPOSITORY_DOWNLOAD_SINGLE_SCRIPT);
        }
        return downloadSingleArtifactUrl;
    }

    public String getDownloadAllArtifactsUrl() {
        if (downloadAllArtifactsUrl == null) {
            downloadAllArtifactsUrl = getUrl(ARTIFACT_REPOSITORY_DOWNLOAD_ALL_SCRIPT);
        }
        return downloadAllArtifactsUrl;
    }

    public String getJsonFormatterScript() {
        if (jsonFormatterScript == null) {
            jsonFormatterScript = getProperty(ARTIFACT_REPOSITORY_JSON_FORMATTER_SCRIPT);
        }
        return jsonFormatterScript;
    }

    /**
     * Triggers the HTTP fetch on first use; on a non-2xx response it returns null and logs an
     * error instead of throwing.
     */
    public JSONArray getArtifacts() throws IOException, JSONException {
        if (artifacts == null) {
            initArtifacts();
        }
        return artifacts;
    }

    private String getProperty(String property) {
        return ParameterResolver.resolveForIntegration(property, getId());
    }

    private String getUrl(String scriptProperty) {
        String result = null;
        UUID propSheetId = getId();
        // A blank script yields null without any evaluation, so unconfigured scripts produce null
        // URLs.
        String script = ParameterResolver.resolveForIntegration(scriptProperty, propSheetId);

        if (StringUtils.isNotBlank(script)) {
            // Scripts receive the property sheet id and the base URL as the parameters
            // "propSheetId" and "url", and must return a String or the cast fails.
            Map<String, String> params = new HashMap<String, String>();
            params.put("propSheetId", propSheetId.toString());
            params.put("url", getBaseUrl());

            BuildLife buildLife = (BuildLife) this.buildLifeHandle.dereference();
            // The caller's lookup context is saved so it can be rebound afterwards; script lookups
            // then see this build life without disturbing the caller.
            LookupContext existingContext = LookupContext.getCurrent();
            LookupContext createdContext = new LookupContext(buildLife);

            try {
                LookupContext.bind(createdContext);
                result = (String) ScriptEvaluator.evaluate(script, "groovy", params);
            }
            finally {
                // This runs even if evaluation throws, so the temporary context is unbound before
                // the call returns.
                LookupContext.unbind();
                LookupContext.bind(existingContext);
            }
        }

        return result;
    }

    private HttpClient getHttpClient() {
        // The client is built once with the credentials in effect at that time; later property
        // changes do not reach it.
        if (client == null) {
            HttpClientBuilder clientBuilder = new HttpClientBuilder();

            clientBuilder.setUsername(getUsername());
            clientBuilder.setPassword(getPassword());
            clientBuilder.setTrustAllCerts(false);

            client = clientBuilder.buildClient();
        }
        return client;
    }

    private void initArtifacts() throws IOException, JSONException {
        HttpClient client = getHttpClient();
        HttpGet get = new HttpGet(getListArtifactsUrl());
        HttpResponse httpResponse = client.execute(get);
        int responseCode = httpResponse.getStatusLine().getStatusCode();

        // Only 2xx status codes count as success; a 302 or a 404, for example, goes to the error
        // branch.
        if (responseCode >= 200 && responseCode < 300) {
            String artifactsJsonString = IO.readText(httpResponse.getEntity().getContent());
            JSONArray unformattedArtifactsJson = new JSONArray(artifactsJsonString);
            artifacts = formatJSON(unformattedArtifactsJson);
        }
        else {
            log.error("Unable to load artifacts from artifact repository '"
                    + getName() + "' on build life " + getBuidLifeId());
            // Aborting releases the request, since the response body is not read on this path.
            get.abort();
        }
    }

    private JSONArray formatJSON(JSONArray artifactsJson) {

        Map<String,String> params = new HashMap<String,String>();
        // The formatter script gets the raw array as JSON text under "artifactsJson" and must
        // return a JSONArray, or the cast fails with ClassCastException.
        params.put("artifactsJson", artifactsJson.toString());

        JSONArray result = (JSONArray) ScriptEvaluator.evaluate(getJsonFormatterScript(), "groovy", params);

        return result;
    }
}
