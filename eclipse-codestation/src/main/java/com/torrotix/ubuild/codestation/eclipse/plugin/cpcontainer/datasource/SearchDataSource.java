/*
 * Base for name-prefix lookups against a REST service over HTTP with user credentials. Subclasses
 * supply only the path to query and a marshaller for one item. matches() builds the URL, sends a
 * GET, and turns the JSON reply into a list of items or an IOException. One HTTP client is built
 * per source in the constructor and reused for every call.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource;

import com.google.gson.JsonStreamParser;
import com.torrotix.integration.origami.commons.httpcomponentsutil.CloseableHttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.ListMarshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.Marshaller;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class SearchDataSource<T extends Searchable> {

    private final CloseableHttpClient httpClient;
    private URI baseUri;

    public SearchDataSource(URI uri, Credentials credentials) {
        this.baseUri = uri;

        CloseableHttpClientBuilder clientBuilder = new CloseableHttpClientBuilder();
        clientBuilder.setTrustAllCerts(false);
        clientBuilder.setPreemptiveAuthentication(true);
        // The credentials must be UsernamePasswordCredentials. Any other Credentials type fails
        // here with a ClassCastException.
        UsernamePasswordCredentials creds = (UsernamePasswordCredentials) credentials;
        clientBuilder.setUsername(creds.getUserName());
        clientBuilder.setPassword(creds.getPassword());
        this.httpClient = clientBuilder.buildClient();
    }

    public List<T> matches(String prefix) throws IOException {
        // A trailing '*' turns the name into a prefix pattern. Prefix "core" queries
        // nameLike=core* and asks for page 1 with a page line count of 25.
        String pattern = prefix + "*";
        URI uri = UriBuilder.fromUri(baseUri)
            .path(getQueryPath())
            .queryParam("nameLike", pattern)
            .queryParam("pageNumber", "1")
            .queryParam("pageLineCount", "25")
            .build();

        HttpGet method = new HttpGet(uri);
        try {
            HttpResponse response = httpClient.execute(method);
            int status = response.getStatusLine().getStatusCode();

            // The body is read as a stream of JSON values. On a non-200 status its first value is
            // taken as the error text; otherwise that value is passed to ListMarshaller to build
            // the item list.
            JsonStreamParser parser = new JsonStreamParser(IO.reader(response.getEntity().getContent(), Charset.forName("UTF-8")));
            if (status != HttpStatus.SC_OK) {
                throw new IOException(parser.next().getAsString());
            }

            ListMarshaller<T> marshaller = new ListMarshaller<T>(getItemMarshaller());
            return marshaller.unmarshal(parser.next());
        }
        finally {
            // Runs whether parsing succeeded or threw, so the connection is handed back to the
            // shared client either way.
            method.releaseConnection();
        }
    }

    protected abstract String getQueryPath();

    protected abstract Marshaller<T> getItemMarshaller();
}
