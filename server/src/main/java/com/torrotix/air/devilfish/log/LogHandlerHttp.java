package com.torrotix.air.devilfish.log;

import com.torrotix.air.devilfish.https.PropertiesEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.log4j.Logger;

/**
 * Strategy for handling the agent logs that uploads them to the server over HTTP.
 * 
 */
public class LogHandlerHttp implements LogHandlerStrategy {
    private static final Logger log = Logger.getLogger(LogHandlerHttp.class);
    
    public static final String LOGS_URL_PROP = "logsUrl";
    public static final String AUTH_TOKEN_HEADER_NAME_PROP = "authTokenHeader";
    public static final String AUTH_TOKEN_PROP = "authToken";
    
    /**
     * Read once at class load. A non-numeric value fails class initialization. Zero or less means
     * no upload is ever attempted and every file reports failure.
     */
    public static final int MAX_RETRIES = Integer.valueOf(System.getProperty("com.torrotix.air.devilfish.maxLogUploadAttempts", "3"));
    
    private final HttpClient httpClient;
    
    public LogHandlerHttp(HttpClient httpClient) {
        if (httpClient == null) {
            throw new IllegalArgumentException("HttpClient is required");
        }
        
        this.httpClient = httpClient;
    }

    /**
     * Deprecated: Use <code>postLogsToServer(File[], Map<String, Object>)</code>
     *
     * Sends the out/err to the server.
     * 
     * @param outLog
     *            output log; may be null
     * @param errLog
     *            error log; may be null
     * @param values
     * @return false if the transfer had any errors, true if successful
     */
    @Override
    @Deprecated
    public boolean postLogsToServer(
            File outLog,
            File errLog,
            Map<String, Object> values) {
        
        // A missing logsUrl makes the overload below throw NullPointerException.
        String logsUrl = (String) values.get(LOGS_URL_PROP);
        String authTokenHeaderName = (String) values.get(AUTH_TOKEN_HEADER_NAME_PROP);
        String authToken = (String) values.get(AUTH_TOKEN_PROP);
        
        return postLogsToServer(logsUrl, authTokenHeaderName, authToken, outLog, errLog);
    }

    /**
     * Sends log files to the server.
     * 
     * @param files
     *            individual log files; may be null
     * @param values
     * @return false if the transfer had any errors, true if successful
     */
    @Override
    public boolean postLogsToServer(File[] files, Map<String, Object> values) {
        String logsUrl = (String) values.get(LOGS_URL_PROP);
        String authTokenHeaderName = (String) values.get(AUTH_TOKEN_HEADER_NAME_PROP);
        String authToken = (String) values.get(AUTH_TOKEN_PROP);

        return postLogsToServer(logsUrl, authTokenHeaderName, authToken, files);
    }
    
    /**
     * Deprecated: Use <code>postLogsToServer(String, String, String, File[])</code>
     *
     * Sends the out/err to the server.
     * 
     * @param logsUrl
     * @param authTokenHeaderName
     * @param authToken
     * @param outLog
     *            output log; may be null
     * @param errLog
     *            error log; may be null
     * @return false if the transfer had any errors, true if successful
     */
    @Deprecated
    public boolean postLogsToServer(
            String logsUrl,
            String authTokenHeaderName,
            String authToken,
            File outLog, File errLog) {
        
        if (logsUrl == null) {
            throw new NullPointerException("Logs Url is null!");
        }
        
        boolean uploaded = postLogFileToServer(
                logsUrl, authTokenHeaderName, authToken, outLog, MAX_RETRIES);
        
        // The error log is only tried when the output log succeeded.
        uploaded = uploaded && postLogFileToServer(
                logsUrl, authTokenHeaderName, authToken, errLog, MAX_RETRIES);
        
        return uploaded;
    }
    
    /**
     * Sends the given logs to the server.
     * 
     * @param logsUrl
     * @param authTokenHeaderName
     * @param authToken
     * @param files
     *            log files; may be null
     * @return false if the transfer had any errors, true if successful
     */
    public boolean postLogsToServer(
            String logsUrl,
            String authTokenHeaderName,
            String authToken,
            File[] files) {

        boolean result = true;
        if (files == null) {
            return result;
        }
        
        // Every file is attempted even after an earlier failure; the result is false if any one
        // failed.
        for (File file : files) {
            boolean uploaded = postLogFileToServer(
                    logsUrl, authTokenHeaderName, authToken, file, MAX_RETRIES);
            
            // Once failed, always failed.
            if (!uploaded) {
                result = false;
            }
        }
        
        return result;
    }

    /**
     * Uploads the properties to the server.
     * 
     * @param outputPropsServletUrl
     * @param authTokenHeaderName
     * @param authToken
     * @param props
     * @return false if the transfer had any errors, true if successful
     */
    @Override
    public boolean postOutputPropsToServer(
            String outputPropsServletUrl,
            String authTokenHeaderName,
            String authToken,
            Properties props) {
        
        boolean uploaded = true;
        log.debug("Uploading output properties to " + outputPropsServletUrl);
        PropertiesEntity propEntity = new PropertiesEntity(props);
        // A single attempt; unlike log files, properties are not retried.
        uploaded = postToServer(outputPropsServletUrl, authTokenHeaderName, authToken, propEntity);

        if (!uploaded) {
            log.error("Transfer of output properties to server was not successful.");
        }
        else if (log.isDebugEnabled()) {
            log.debug("Output properties posted successfully");
        }
        
        return uploaded;
    }

    private boolean postLogFileToServer(String logServletUrl, String authTokenHeaderName,
            String authToken, File file, int retryCount) {
        
        // Only false results are retried; a RuntimeException from postToServer escapes on the
        // first attempt.
        for (int i = 0; i < retryCount; i++) {
            boolean uploaded = postLogFileToServer(
                    logServletUrl, authTokenHeaderName, authToken, file);

            // Return on first success.
            if (uploaded) {
                return true;
            }
        }

        return false;
    }

    private boolean postLogFileToServer(String logServletUrl, String authTokenHeaderName,
            String authToken, File file) {

        boolean uploaded = true;

        // A null, missing or empty file sends no request and counts as success.
        if ((file != null) && file.exists() && (file.length() > 0)) {
            String urlString = logServletUrl;
            if (!urlString.endsWith("/")) {
                urlString += "/";
            }
            
            // encode the url 
            try {
                // URLEncoder uses form encoding, so a file named "out log.txt" is appended as
                // "out+log.txt" after a single separating slash.
                urlString += URLEncoder.encode(file.getName(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            log.debug("Uploading '" + file + "' to " + urlString);

            FileEntity fileEntity = new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM);
            uploaded = postToServer(urlString, authTokenHeaderName, authToken, fileEntity);

            if (!uploaded) {
                log.error("Log '" + file + "' could not be transferred to server.");
            }
            else if (log.isDebugEnabled()) {
                log.debug("Log '" + file + "' posted successfully");
            }
        }

        return uploaded;
    }

    private boolean postToServer(String url, String authTokenHeaderName,
            String authToken, HttpEntity entity) {
        
        boolean uploaded = false;
        int status = HttpURLConnection.HTTP_OK;

        try {
            // At most two POSTs in total: the original and one redirect. A second redirect ends
            // the loop with a 3xx status, which counts as failure.
            final int MAX_REDIRECTS = 2;

            int tryCount = 0;
            while (url != null && tryCount++ < MAX_REDIRECTS) {
                HttpPost method = new HttpPost(url);

                try {
                    log.debug("Uploading attempt " + tryCount + " to " + url);
                    if (authTokenHeaderName != null) {
                        method.addHeader(authTokenHeaderName, authToken);
                    }
    
                    // The same entity is sent again after a redirect, so it must be readable more
                    // than once.
                    method.setEntity(entity);
    
                    HttpResponse response = httpClient.execute(method);
                    status = response.getStatusLine().getStatusCode();

                    // Only 302, 301 and 307 responses that carry a Location header are followed;
                    // any other response ends the loop.
                    Header locationHeader = response.getFirstHeader("location");
                    if ((status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == 307)
                                && locationHeader != null) {
                        url = locationHeader.getValue();
                    }
                    else {
                        url = null;
                    }
                }
                finally {
                    // Runs even when execute throws, so the connection is never left held.
                    method.releaseConnection();
                }
            }
            
            // Only 2xx counts as success.
            uploaded = status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE;
            log.debug("Upload " + (uploaded ? "succeeded" : "failed"));
        }
        catch (RuntimeException e) {
            log.error("Unable to upload to server at " + url + " : " + e);
            // Runtime failures propagate to the caller after logging; only checked exceptions
            // become a false result.
            throw e;
        }
        catch (Exception e) {
            // Checked failures such as I/O errors are reported as status 500 in the log below.
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            log.error("Unable to upload to server at " + url + " : " + e, e);
            uploaded = false;
        }

        if (!uploaded) {
            log.error("Transfer to server was not successful. Server returned status '" +
                status + "'.");
        }
            
        return uploaded;
    }
}
