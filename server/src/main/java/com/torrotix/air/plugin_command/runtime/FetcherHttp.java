package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Fetches plug-in zips from the server's web application, which serves the plug-in directory
 * (where each version is kept as <code>&lt;pluginId&gt;_&lt;version&gt;.zip</code>) under
 * <code>plugin-files/</code>. The server's address is the <code>server.url</code> system property.
 */
public class FetcherHttp implements Fetcher {

    private static final Logger log = Logger.getLogger(FetcherHttp.class);

    private final File pluginStorageDir;
    private final HttpClient httpClient;

    /**
     * The header the server marks its answers with, or null. A failed answer without it may have
     * come from a proxy instead of the server.
     */
    private final String serverHeaderName;

    public FetcherHttp(File pluginStorageDir, HttpClient httpClient, String serverHeaderName) {
        this.pluginStorageDir = pluginStorageDir;
        this.httpClient = httpClient;
        this.serverHeaderName = serverHeaderName;
    }

    @Override
    public File getPluginStorageDir() {
        return pluginStorageDir;
    }

    @Override
    public void fetch(String pluginId, long pluginVersion, File zipFile) throws IOException {
        String serverUrl = System.getProperty("server.url");
        if (serverUrl == null || serverUrl.trim().length() == 0) {
            throw new IOException("The server.url property is not set, so plugin " + pluginId
                    + " cannot be fetched.");
        }
        serverUrl = serverUrl.trim();
        String url = serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "plugin-files/" + pluginId
                + "_" + pluginVersion + ".zip";
        log.info("Fetching plugin " + pluginId + " version " + pluginVersion + " from " + url);
        HttpResponse response = httpClient.execute(new HttpGet(url));
        try {
            if (response.getStatusLine().getStatusCode() != 200) {
                boolean fromServer = serverHeaderName == null || response.getFirstHeader(serverHeaderName) != null;
                throw new IOException("Unable to fetch plugin " + pluginId + " version " + pluginVersion
                        + " from " + url + ": " + response.getStatusLine()
                        + (fromServer ? "" : " (the answer lacks " + serverHeaderName + "; it may come from a proxy)"));
            }
            OutputStream out = new FileOutputStream(zipFile);
            try {
                response.getEntity().writeTo(out);
            }
            finally {
                out.close();
            }
        }
        finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
