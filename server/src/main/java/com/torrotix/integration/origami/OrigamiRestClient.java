/*
 * Wraps a remote service's REST API over HTTP, returning raw response bodies, parsed JSON,
 * bookmark timestamps, or files written to disk. Public methods build a path such as {cloud
 * URL}/system/{name}/... and hand it to getStringFromOrigami or downloadToFile. Both of those go
 * through getHTTPResponseFromOrigami, which executes the request and rejects any status outside
 * 2xx. The constructor sets the one HttpClient and the base URL, and every call shares them; the
 * date formatter is static and so shared across all instances. getVersionMapFromOrigami parses
 * bookmark timestamps and getLatestBookmark compares them.
 */
package com.torrotix.integration.origami;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OrigamiRestClient {

    private static final Logger log = Logger.getLogger(OrigamiRestClient.class);


    private enum HTTPMethodType { GET, POST, PUT };

    // 2011-09-22T10:58:35.586-0400
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Built once in the constructor and reused for every request this instance makes.
     */
    private HttpClient httpClient;
    /**
     * Never ends in a slash. With the two-argument constructor it ends in /cloud/{cloudName},
     * which getBaseOrigamiURL and getCloudName split on.
     */
    private String baseUrl;

    public OrigamiRestClient(String baseUrl, String cloudName) {
        this(baseUrl);

        this.baseUrl = this.baseUrl + "/cloud/" + cloudName;
    }

    public OrigamiRestClient(String baseUrl) {
        this.baseUrl = baseUrl;
        while (this.baseUrl.endsWith("/")) {
            this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length()-1);
        }


        HttpClientBuilder builder = new HttpClientBuilder();
        httpClient = builder.buildClient();
    }

    public String getOrigamiCloudURL() {
        return baseUrl;
    }

    public String getBaseOrigamiURL() {
        return baseUrl.split("/cloud/")[0];
    }
    
    public String getCloudName() {
        // Requires a URL containing "/cloud/", as the two-argument constructor builds; otherwise
        // split returns one element and index 1 throws ArrayIndexOutOfBoundsException.
        return baseUrl.split("/cloud/")[1];
    }

    public String getLatestBookmark(String systemName) throws IOException {
        Date latestDate = null;
        String result = null;
        // One GET for the bookmark list; the scan below keeps the key with the greatest timestamp.
        Map<String, Date> versionMap = getVersionMapFromOrigami(systemName);
        for (Map.Entry<String, Date> ent : versionMap.entrySet()) {
            // Returns null when the system has no bookmarks. On equal timestamps the entry seen
            // first in HashMap iteration order wins, which is unspecified. A bookmark whose date
            // could not be parsed has a null date and is skipped.
            if ((ent.getValue() != null)
                    && ((latestDate == null) || (ent.getValue().getTime() > latestDate.getTime()))) {
                latestDate = ent.getValue();
                result = ent.getKey();
            }
        }

        return result;
    }

    /** Only gets the latest version instead of all versions of a given system! */
    public String getLatestBookmarkFromOrigami(String systemName) throws IOException {
        // Makes two requests: one to list bookmarks and pick the newest, then one to fetch that
        // bookmark's features.
        String latestBookmark = getLatestBookmark(systemName);



        return getBookmarkFromOrigami(systemName, latestBookmark);
    }

    public String getBookmarkFromOrigami(String systemName, String bookmark) throws IOException {
        // "*:*" is the default query, sent as the POST body.
        return getBookmarkFromOrigami(systemName, bookmark, "*:*");
    }

    public String getFeaturesFromOrigami(String systemName) throws IOException {
        return getFeaturesFromOrigami(systemName, "*:*");
    }

    /**
     * POSTs the query string as the request body to .../features; any failure, including a non-2xx
     * status, is rethrown as IOException keeping the message and cause.
     */
    public String getFeaturesFromOrigami(String systemName, String queryString) throws IOException {
        StringBuilder featureUrlBuilder = new StringBuilder();
        featureUrlBuilder.append(getOrigamiCloudURL()).append("/system/").append(systemName);
        featureUrlBuilder.append("/features");
        String featureUrl = featureUrlBuilder.toString();


        String rawString = null;
        try {
            rawString = getStringFromOrigami(featureUrl, HTTPMethodType.POST,
                    queryString);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }

        return rawString;
    }

    /**
     * Same pattern as getFeaturesFromOrigami, but the path adds /bookmark/{bookmark}, so the query
     * runs against that bookmark.
     */
    public String getBookmarkFromOrigami(String systemName, String bookmark, String queryString)
        throws IOException {
        StringBuilder featureUrlBuilder = new StringBuilder();
        featureUrlBuilder.append(getOrigamiCloudURL()).append("/system/").append(systemName);
        featureUrlBuilder.append("/features/bookmark/").append(bookmark);
        String featureUrl = featureUrlBuilder.toString();


        String rawString = null;
        try {
            rawString = getStringFromOrigami(featureUrl, HTTPMethodType.POST,
                    queryString);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }

        return rawString;
    }

    public String getDiffFromOrigami(String systemName, String startVersion, String endVersion) throws IOException {
        return getDiffFromOrigami(systemName, startVersion, endVersion, "*:*");
    }

    /**
     * Path is .../diff/{start}/{end}, sent as GET.
     */
    public String getDiffFromOrigami(String systemName, String startVersion, String endVersion, String queryString) throws IOException {
        StringBuilder diffUrlBuilder = new StringBuilder();
        diffUrlBuilder.append(getOrigamiCloudURL()).append("/system/").append(systemName);
        diffUrlBuilder.append("/diff/").append(startVersion).append("/").append(endVersion);

        String rawString = null;
        String diffUrl = diffUrlBuilder.toString();

        try {
            rawString = getStringFromOrigami(diffUrl, HTTPMethodType.GET, queryString);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }

        return rawString;
    }

    /**
     * GETs .../bookmark and expects a JSON object whose "bookmarks" member maps each bookmark name
     * to a timestamp string. A null body or a missing "bookmarks" key yields an empty map.
     */
    public Map<String, Date> getVersionMapFromOrigami(String systemName) throws IOException {
        StringBuilder versionUrlBuiler = new StringBuilder();
        versionUrlBuiler.append(getOrigamiCloudURL());
        versionUrlBuiler.append("/system/").append(systemName);
        versionUrlBuiler.append("/bookmark");
        String versionUrl = versionUrlBuiler.toString();

        String resultString;
        try {
            resultString = getJSONStringFromOrigami(versionUrl);
        } catch (Exception e) {
            // Wraps transport and status failures; the original exception is kept as the cause.
            throw new IOException("Error getting versions from Origami server!", e);
        }

            Map<String, Date> versionMap = new HashMap<String, Date>();
            if (resultString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(resultString);
                    if (jsonObj.has("bookmarks")) {
                        JSONObject bookmarkObj = jsonObj.getJSONObject("bookmarks");
                        Iterator<String> iter = bookmarkObj.keys();
                        while (iter.hasNext()) {
                            String versionName = iter.next();

                            Date dateObject = null;
                            try {
                                String dateString = bookmarkObj.getString(versionName);
                                // Keeps the text through the dot plus three digits, then takes the
                                // zone from seven characters past the dot with colons removed. For
                                // example, "2011-09-22T10:58:35.586123-04:00" becomes
                                // "2011-09-22T10:58:35.586" plus "-0400", matching dateFormat.
                                String finalDateString = dateString.substring(0, dateString.indexOf(".") + 4);
                                String timeZoneString = dateString.substring(dateString.indexOf(".") + 7,
                                    dateString.length()).replace(":", "");
                                finalDateString = finalDateString + timeZoneString;
                                dateObject = dateFormat.parse(finalDateString);
                            } catch (ParseException e) {
                                log.error("Error parsing date from Origami!", e);
                            }
                            versionMap.put(versionName, dateObject);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON surfaces as IOException so callers handle a single checked
                    // type.
                    throw new IOException(e.getMessage(), e);
                }


            }

        return versionMap;
    }

    public String createSystem(String systemName) throws IOException {
        String result = null;
        
        String createSystemUrl = getOrigamiCloudURL() + "/system/" + systemName;
        // POSTs with an empty body. The service's reply may be a JSON string literal, so one
        // surrounding quote is stripped from each end, e.g. "\"abc\"" becomes abc.
        result = getStringFromOrigami(createSystemUrl, HTTPMethodType.POST, "");

        if (result.startsWith("\"")) {
            result = result.substring(1);
        }
        if (result.endsWith("\"")) {
            result = result.substring(0, result.length()-1);
        }

        return result;
    }

    public void downloadAgentFiles(File agentDirectory, String systemName) throws IOException {
        // Downloads agent.conf, origami_agent and update_agent, in that order. Files written
        // before a failing download stay on disk.
        if (agentDirectory.isDirectory()) {
            downloadAgentConfigFile(agentDirectory, systemName);
            downloadInternalAgentFile(agentDirectory, "origami_agent", systemName);
            downloadInternalAgentFile(agentDirectory, "update_agent", systemName);
        }
        else {
            throw new IOException(agentDirectory.getAbsolutePath() + " is not a directory or doesn't exist!");
        }

    }

    /**
     * Uses the base URL without the cloud segment and moves the cloud name into the path, so this
     * needs an instance built with a cloud name.
     */
    private void downloadAgentConfigFile(File directory, String systemName) throws IOException {
        File endLocation = new File(directory, "agent.conf");

        // GET {base}/internal/agent/config/cloud/{cloud}/system/{system}
        StringBuilder urlBuilder = new StringBuilder()
            .append(this.getBaseOrigamiURL()).append("/internal/agent/config")
            .append("/cloud/").append(getCloudName())
            .append("/system/").append(systemName);

        downloadToFile(urlBuilder.toString(), HTTPMethodType.GET, null, endLocation);
    }

    public void downloadInternalAgentFile(File directory, String fileName, String systemName) throws IOException {
        // fileName becomes both the URL segment and the local file name, so it overwrites any
        // same-named file in directory.
        File endLocation = new File(directory, fileName);

        // GET {base}/internal/agent/file/{fileName}/cloud/{cloud}/system/{system}
        StringBuilder urlBuilder = new StringBuilder()
            .append(this.getBaseOrigamiURL()).append("/internal/agent/file/")
            .append(fileName)
            .append("/cloud/").append(getCloudName())
            .append("/system/").append(systemName);

        downloadToFile(urlBuilder.toString(), HTTPMethodType.GET, null, endLocation);
    }

    public JSONObject describeSystem(String systemName) throws IOException, JSONException {
        String resultString = null;

        String describeSystemUrl = getOrigamiCloudURL() + "/system/" + systemName;
        // GETs the system resource; the body must be a JSON object or the JSONObject constructor
        // throws JSONException.
        resultString = getStringFromOrigami(describeSystemUrl, HTTPMethodType.GET, "");

        return new JSONObject(resultString);
    }

    public long getUpdateCountForSystem(String systemName) throws IOException, JSONException {
        JSONObject system = describeSystem(systemName);
        // getLong throws JSONException when "update_count" is absent.
        return system.getLong("update_count");
    }

    public void createBookmark(String systemName) throws IOException {
        // Names the bookmark with the current epoch milliseconds, e.g. "1316703515586"; two calls
        // within the same millisecond produce the same name.
        String bookmarkName = String.valueOf((new Date()).getTime());
        createBookmark(systemName, bookmarkName);
    }

    /**
     * The response body is read and discarded; only failure matters here.
     */
    public void createBookmark(String systemName, String bookmark) throws IOException {
        //POST {base}/cloud/{cloud}/system/{system}/bookmark/{bookmark}
        String createBookmarkUrl = getOrigamiCloudURL() + "/system/" + systemName + "/bookmark/" + bookmark;
        getStringFromOrigami(createBookmarkUrl, HTTPMethodType.POST, "");
    }

    public List<String> getSystemList() throws JSONException, IOException {
        List<String> result = new ArrayList<String>();

        String resultString = null;
        StringBuilder systemUrlBuiler = new StringBuilder();
        systemUrlBuiler.append(getOrigamiCloudURL());
        systemUrlBuiler.append("/system");
        String systemUrl = systemUrlBuiler.toString();

        try {
            // Expects a JSON array of objects, each with a "system_name"; names are returned in
            // array order.
            resultString = getJSONStringFromOrigami(systemUrl);
        } catch (Exception e) {
            throw new IOException("Error getting versions from Origami server!", e);
        }

            JSONArray systemArray = new JSONArray(resultString);
            for (int i = 0; i < systemArray.length(); i++) {
                JSONObject curSystem = systemArray.getJSONObject(i);
                result.add(curSystem.getString("system_name"));
            }

        return result;
    }

    private void downloadToFile(String url, HTTPMethodType methodType, String data, File fileLocation) throws IOException {
        // Fails before writing anything if the status is not 2xx.
        HttpResponse resp = getHTTPResponseFromOrigami(url, methodType, data);

        // Streams the response entity straight into the file rather than buffering it as text.
        IO.copy(resp.getEntity().getContent(), fileLocation);
    }

    private String getStringFromOrigami(String url, HTTPMethodType methodType, String data) throws IOException {
        String jsonString = null;

        // Reads the whole body as text; callers decide whether to parse it as JSON.
        HttpResponse resp = getHTTPResponseFromOrigami(url, methodType, data);

        InputStream is = resp.getEntity().getContent();
        jsonString = IO.readText(is);

        return jsonString;
    }

    private HttpResponse getHTTPResponseFromOrigami(String url, HTTPMethodType methodType, String data)
            throws UnsupportedEncodingException, IOException,
            ClientProtocolException {
        HttpResponse resp = null;

        HttpRequestBase method = null;

        // Only GET and POST construct a request; a request body is attached only for POST.
        switch (methodType) {
            case GET:
                // Guarded so the URL concatenation is skipped unless trace logging is on.
                if (log.isTraceEnabled()) {
                    log.trace("Calling GET on url " + url);
                }
                method = new HttpGet(url);
                break;
            case POST:
                method = new HttpPost(url);
                // A null data means a POST with no entity, while "" attaches an empty
                // StringEntity.
                if (data != null) {
                    StringEntity entity = new StringEntity(data);
                    ((HttpPost)method).setEntity(entity);
                }
                if (log.isTraceEnabled()) {
                    log.trace("Calling POST on url " + url + " with data ");
                    log.trace(data);
                }
                break;
            case PUT:
                break;
            default:
                throw new IllegalArgumentException("Unknown method type!");
        }


        HttpClient client = httpClient;

        // On success the response is returned unconsumed; each caller reads the entity itself.
        resp = client.execute(method);

        int statusCode = resp.getStatusLine().getStatusCode();
        // Any status outside 200–299 fails. Aborting the request releases the connection without
        // reading the error body, and the exception message carries the URL, method and status.
        if ((statusCode < 200) || (statusCode >= 300)) {
            String errorMessage = "Error getting information from Origami server : "
                + url + " : " + methodType.toString() + " : " + statusCode;
            log.debug(errorMessage);
            method.abort();
            throw new IOException(errorMessage);
        }

        return resp;
    }

    private String getJSONStringFromOrigami(String url) throws IOException, ClientProtocolException {
        // GET sends no body, so data is null.
        return getStringFromOrigami(url, HTTPMethodType.GET, null);
    }

}
